package com.fenrovo.android.utils;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.exceptions.QueryException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** FenrovoQuery's own calls against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FenrovoQueryTest {

    @Test
    public void logsInWithEmailAndPasswordAndRefusesAWrongOne() throws Exception {
        String email = TestSession.readyUser();
        FenrovoQuery.login(email, TestSession.PASSWORD);
        assertTrue(FenrovoApplication.get().getUser_2().isLoggedIn());
        assertTrue(FenrovoQuery.getBooleanPref(FenrovoQuery.USER_PREF_EMAIL_VALIDATED, false));
        try {
            FenrovoQuery.login(email, "wrong");
            fail();
        } catch (QueryException e) {
            assertTrue(e.isPasswordError());
        }
    }
}
