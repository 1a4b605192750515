/*
 * Covers Gold subscriptions: the plans screen reached from the profile, a plan tap by a non-gold
 * user, the purchase result handed back to GoldActivity, and the gate that note photos lead to.
 * Each test starts from TestSession.readyUser. Gold state is checked by calling
 * FenrovoQuery.getProfile and then isGold, so the answer follows what the server holds after the
 * flow. SERVER.setPurchaseVerified decides whether the server accepts a purchase for an account.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.fragments.GoldGateFragment;
import com.fenrovo.android.fragments.ProfileFragmentTest;
import com.fenrovo.android.utils.FenrovoQuery;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.fenrovo.android.TestFenrovoApplication.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Gold: the subscription screen, its purchase through Play billing, and the gate. */
@RunWith(RobolectricTestRunner.class)
public class GoldActivityTest {

    @Test
    public void aPlanTappedByANonGoldUserIsAnsweredUnpaid() throws Exception {
        TestSession.readyUser();
        // A fresh user's profile shows Not Subscribed, and tapping the gold row opens
        // GoldActivity.
        MainActivity main = ProfileFragmentTest.openProfile();
        assertEquals("Not Subscribed", ((TextView) main.findViewById(R.id.tv_gold)).getText().toString());
        main.findViewById(R.id.goldLayout).performClick();
        Intent plans = TestSession.nextStartedActivity();
        assertEquals(GoldActivity.class.getName(), plans.getComponent().getClassName());

        GoldActivity gold = Robolectric.buildActivity(GoldActivity.class, plans).setup().get();
        assertNotNull(FenrovoApplication.get().getBillingService());
        // Drains every activity started for result so far, so the check after the plan tap sees
        // only what that tap started.
        while (shadowOf(gold).getNextStartedActivityForResult() != null) { } // the screens started so far
        // findText matches only shown TextViews whose whole text is the plan name.
        for (String plan : new String[]{"Monthly", "Six Months", "Annual"}) assertNotNull(NewFoodActivityTest.findText(gold, plan));
        gold.findViewById(R.id.monthlyBox).performClick();
        ShadowLooper.idleMainLooper();
        // For a non-gold user the tap must start nothing and leave no dialog showing, and the
        // account stays non-gold.
        assertNull(shadowOf(gold).getNextStartedActivityForResult());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        FenrovoQuery.getProfile();
        assertFalse(FenrovoQuery.isGold());
    }

    @Test
    public void aPurchasePlayReturnsIsVerifiedByTheServerAndTheAppRestarts() throws Exception {
        String email = TestSession.readyUser();
        GoldActivity gold = Robolectric.buildActivity(GoldActivity.class).setup().get();
        // The INAPP_PURCHASE_DATA extra holds a JSON string with productId, purchaseToken and
        // orderId, the shape onActivityResult reads.
        Intent bought = new Intent().putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("productId", "gold_annual")
                .put("purchaseToken", "token-1").put("orderId", "order-1").toString());

        // Request code 1002 with RESULT_OK delivers the purchase. The server does not yet accept
        // it, so a could-not-be-verified dialog shows and isGold stays false.
        shadowOf(gold).callOnActivityResult(1002, Activity.RESULT_OK, bought);
        TestSession.dialogShowing("could not be verified");
        FenrovoQuery.getProfile();
        assertFalse(FenrovoQuery.isGold());

        // Once the server accepts the purchase, the same result is delivered again. This time
        // SplashActivity is started and the profile reports gold with goldType android.
        SERVER.setPurchaseVerified(email, true);
        shadowOf(gold).callOnActivityResult(1002, Activity.RESULT_OK, bought);
        Intent restart = TestSession.nextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        FenrovoQuery.getProfile();
        assertTrue(FenrovoQuery.isGold());
        assertEquals("android", FenrovoQuery.getPref("goldType", ""));

        // Plan changes need the Play account that bought it; none is signed in on this device.
        MainActivity main = ProfileFragmentTest.openProfile();
        assertEquals("Subscribed", ((TextView) main.findViewById(R.id.tv_gold)).getText().toString());
        // For a subscriber, the gold row leads to a dialog about the Play account.
        main.findViewById(R.id.goldLayout).performClick();
        TestSession.dialogShowing("signed into your play account");
    }

    @Test
    public void aNonGoldUserMeetsTheGateOnNotePhotosAndItLeadsToThePlans() throws Exception {
        TestSession.readyUser();
        // AddNoteActivity gets today's Day, order 0 and FromWhere 13 as extras; the photo button
        // is the control that meets the gate.
        Intent add = new Intent().putExtra("day", com.fenrovo.android.model.Day.today()).putExtra("order", 0).putExtra("FromWhere", 13);
        AddNoteActivity note = Robolectric.buildActivity(AddNoteActivity.class, add).setup().get();
        note.findViewById(R.id.addPhotoButton).performClick();
        Intent gate = TestSession.nextStartedActivity();
        assertEquals(GoldGateActivity.class.getName(), gate.getComponent().getClassName());

        GoldGateActivity g = Robolectric.buildActivity(GoldGateActivity.class, gate).setup().get();
        // The gate screen hosts GoldGateFragment in goldContainer, and its subscribe button starts
        // GoldActivity.
        assertTrue(g.getSupportFragmentManager().findFragmentById(R.id.goldContainer) instanceof GoldGateFragment);
        g.findViewById(R.id.gate_subscribe).performClick();
        assertEquals(GoldActivity.class.getName(), TestSession.nextStartedActivity().getComponent().getClassName());
    }
}
