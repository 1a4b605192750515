/*
 * Tests ValidationActivity for a user who has just signed up. The screen shows the address the
 * link was sent to and lets the user resend the link to another address. It goes back to
 * SplashActivity once the link is followed, or when the user backs out. The test follows the
 * mailed link over HTTP against the test server and relies on the screen's own polling to notice
 * the validation.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.TestFenrovoApplication;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.utils.FenrovoQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Resend the validation link to another address; following it, or leaving, leads back to the start. */
@RunWith(RobolectricTestRunner.class)
public class ValidationActivityTest {

    @Test
    public void resentLinkValidatesAndReturnsToTheStart() throws Exception {
        String email = TestSession.signUp();
        FenrovoQuery.setPref(FenrovoQuery.USER_PREF_LICENSE_KEY, "true");
        final Activity validation = Robolectric.buildActivity(ValidationActivity.class).setup().get();
        assertEquals(email, ((TextView) validation.findViewById(R.id.tv_email_to)).getText().toString());
        assertTrue(validation.findViewById(R.id.tv_linksent).isShown());
        assertTrue(validation.findViewById(R.id.tv_email_to).isShown());
        // The address field stays hidden until resend is tapped.
        assertFalse(validation.findViewById(R.id.edtUserName).isShown());

        String other = "other." + email;
        // Resend swaps the link-sent text for an address form and hides its own button.
        validation.findViewById(R.id.resendButton).performClick();
        assertFalse(validation.findViewById(R.id.resendButton).isShown());
        ((EditText) validation.findViewById(R.id.edtUserName)).setText(other);
        assertTrue(validation.findViewById(R.id.sendLinkButton).isShown());
        validation.findViewById(R.id.sendLinkButton).performClick();
        // The label changes only after the send request completes, so the test waits rather than
        // asserting at once.
        TestSession.waitFor(() -> other.equals(((TextView) validation.findViewById(R.id.tv_email_to)).getText().toString()));

        // The text from the first "http" onward is taken as the link, so the link must be the
        // mail's last part.
        String mail = TestFenrovoApplication.SERVER.lastMail(other);
        try (InputStream in = new URL(mail.substring(mail.indexOf("http"))).openStream()) {
            // The body is read to its end so the server handles the whole request before polling
            // checks the account.
            while (in.read() >= 0) { }
        }
        // The screen's polling learns of it and goes back to the start.
        assertEquals(SplashActivity.class.getName(), TestSession.nextStartedActivity().getComponent().getClassName());

        // Back leaves the resend form, then logs out and goes back to the start.
        validation.onBackPressed();
        // The first back only closes the resend form.
        assertTrue(validation.findViewById(R.id.tv_linksent).isShown());
        // The second back logs out as well as leaving, as the check of isLoggedIn below confirms.
        validation.onBackPressed();
        assertEquals(SplashActivity.class.getName(), TestSession.nextStartedActivity().getComponent().getClassName());
        assertFalse(FenrovoApplication.get().getUser_2().isLoggedIn());
    }
}
