/*
 * Drives sign-up end to end from the splash screen. The Sign up tap starts
 * CreateAccountActivityV2, and each Next walks on through gender, weight, birthday and height
 * dialogs, a goal choice and the credentials page. The test then checks the closing dialog, the
 * route to the licence screen and the profile values the server hands back on login. The next
 * helper is the shared step for the fragment dialogs, and calls must follow the wizard's order
 * because each Next opens the page after the one before.
 */
package com.fenrovo.android.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.TestSession;
import com.fenrovo.android.utils.FenrovoQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Splash's Sign up, the three-step wizard with its vitals dialogs, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class CreateAccountActivityV2Test {

    /**
     * Returns null when no SIGNUP fragment exists, its dialog is absent or it has been dismissed.
     * Callers that ignore the result use it only to advance. Idling the looper lets the fragment
     * transaction commit before the lookup.
     */
    private static View next(CreateAccountActivityV2 a) {
        a.findViewById(R.id.nextText).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("SIGNUP");
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getView();
    }

    @Test
    public void signsUpThroughTheWizardAndRoutesOn() throws Exception {
        android.app.Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Runs the splash screen's posted main-looper work, up to three seconds of it, before Sign
        // up is tapped.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        splash.findViewById(R.id.splash_signup).performClick();
        // The wizard is built from the intent the splash tap queued, so it starts with whatever
        // extras the splash screen passed.
        CreateAccountActivityV2 signup = Robolectric.buildActivity(CreateAccountActivityV2.class, TestSession.nextStartedActivity()).setup().get();

        View gender = next(signup);
        gender.findViewById(R.id.maleRadio).performClick();
        gender.findViewById(R.id.change_gender_button).performClick();
        View weight = next(signup);
        // The US locale offers pounds.
        ((EditText) weight.findViewById(R.id.weight_edt)).setText("176.4");
        weight.findViewById(R.id.change_weight_button).performClick();
        // 176.4 lb × 0.4536 ≈ 80.0 kg, which is the weightInKG value checked within 0.1 at the
        // end.
        assertEquals("176.4 lbs", ((TextView) signup.findViewById(R.id.weightText)).getText().toString());
        signup.findViewById(R.id.nextText).performClick();
        // The birthday step is a plain DatePickerDialog rather than a SIGNUP fragment, so it is
        // taken from the latest shown dialog instead of through next.
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 3 is April, which is why the label reads
        // 1985-4-2.
        birthday.updateDate(1985, 3, 2);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1985-4-2", ((TextView) signup.findViewById(R.id.bdayText)).getText().toString());
        // Checking metric makes the centimetre field the one used, and 180 is checked unchanged as
        // heightInCM at the end.
        View height = next(signup);
        ((RadioButton) height.findViewById(R.id.metric)).setChecked(true);
        ((EditText) height.findViewById(R.id.cm_edt)).setText("180");
        height.findViewById(R.id.change_height_button).performClick();
        next(signup);

        // The lose choice is what comes back as a weightGoal of -1 below.
        signup.findViewById(R.id.loseLayout).performClick();
        next(signup);
        ((EditText) signup.findViewById(R.id.edtUserName)).setText("wizard" + System.nanoTime() + "@test.example");
        ((EditText) signup.findViewById(R.id.edtPassword)).setText("longsecret");
        ((EditText) signup.findViewById(R.id.edtConfirmPassword)).setText("longsecret");
        signup.findViewById(R.id.licenseCheck).performClick();
        // All three credential fields are filled and the licence box is ticked before the bar
        // holding Next is asserted visible.
        assertTrue(signup.findViewById(R.id.nextBar).isShown());
        signup.findViewById(R.id.nextText).performClick();

        // The final Next creates the account. Its dialog is found by text, and its positive button
        // leads to LicenseAgreementActivity.
        Dialog shown = TestSession.dialogShowing("personalized nutrition targets have been configured");
        ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LicenseAgreementActivity.class.getName(), TestSession.nextStartedActivity().getComponent().getClassName());

        // What the stand-in stored, as the login reply brings it back.
        assertEquals("Male", FenrovoQuery.getPref("gender", ""));
        assertEquals("1985-4-2", FenrovoQuery.getPref("birthdate", ""));
        // The 0.1 tolerance covers rounding in the pound-to-kilogram conversion. Height was
        // entered in centimetres, so it gets only 0.01.
        assertEquals(80.0, Double.parseDouble(FenrovoQuery.getPref("weightInKG", "0")), 0.1);
        assertEquals(180.0, Double.parseDouble(FenrovoQuery.getPref("heightInCM", "0")), 0.01);
        assertEquals(-1.0, Double.parseDouble(FenrovoQuery.getPref("weightGoal", "0")), 0.0);
    }
}
