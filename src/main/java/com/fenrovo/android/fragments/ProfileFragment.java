/*
 * Profile screen that reads the signed-in user's stored profile values, shows them with derived
 * figures (pounds, feet and inches, BMI, BMR), and routes each tap to an editor, a screen or an
 * account action. Slow work such as profile and nutrient fetches, password changes and birthdate
 * saves runs on plain background threads, and views are touched only inside runnables posted back
 * to the UI thread. Edit dialogs are given this fragment as target with request code
 * PROFILE_FRAGMENT, and onActivityResult re-runs showData for those results. The shared `dialog`
 * field holds whichever progress dialog is showing, and onDestroy dismisses it.
 */
package com.fenrovo.android.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.ChangePasswordActivity;
import com.fenrovo.android.activities.DeviceActivity;
import com.fenrovo.android.activities.GoldActivity;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.activities.SharingActivity;
import com.fenrovo.android.dialogs.ActivityLevelDialogFragment;
import com.fenrovo.android.dialogs.BMRDialogFragment;
import com.fenrovo.android.dialogs.ChangeEmailDialogFragment;
import com.fenrovo.android.dialogs.GenderDialogFragment;
import com.fenrovo.android.dialogs.HeightDialogFragment;
import com.fenrovo.android.dialogs.WeightDialogFragment;
import com.fenrovo.android.googlefit.GoogleFitManager;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.SharePref;
import com.fenrovo.android.utils.Utils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * One onClick serves every view registered in setupViews, dispatching on the view id, so any newly
 * registered view needs a matching case there.
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener
{

    private TextView tvEmail;
    private TextView tvChangePassword;

    private TextView tvAge;
    private TextView tvWeight;
    private TextView tvHeight;
    private TextView tvBMI;
    private TextView tvBMR;
    private TextView tvGender;
    private TextView tvGold;
    private ImageView goldSubIcon;
    private TextView tvActivityLevel;
    private TextView lastWeightText;

    private RelativeLayout goldLayout;
    private LinearLayout weightLayout;
    private LinearLayout activityLayout;
    private LinearLayout editDiaryGroupLayout;
    private LinearLayout ageLayout;
    private LinearLayout heightLayout;
    private LinearLayout genderLayout;
    private LinearLayout googleFitLayout;
    private TextView tvConnectGoogleFit;

    private LinearLayout bmrLayout;
    private RelativeLayout emailLayout;
    private LinearLayout lastWeightLayout;

    private TextView tvLogoutButton;
    private LinearLayout tvEditMacroTargets;
    private LinearLayout tvLinkFitnessDevices;

    private LinearLayout nutrientTargetsLayout;
    private LinearLayout sharingLayout;
    private LinearLayout helpLayout;

    private static final int REQUEST_OAUTH = 34;
    /**
     * Request code shared by every profile edit dialog; onActivityResult refreshes on RESULT_OK
     * for it.
     */
    private static final int PROFILE_FRAGMENT = 1;
    /**
     * Request codes passed to ActivityCompat.requestPermissions, one for each permission that
     * checkPermissions can ask for.
     */
    private static final int PERMISSION_ACCESS_FINE_LOCATION_REQUEST_CODE = 1;
    private static final int PERMISSION_BODY_SENSORS_REQUEST_CODE = 2;
    /**
     * Key under which authInProgress is kept in the saved instance state.
     */
    private static final String AUTH_PENDING = "auth_state_pending";
    /**
     * Restored in onCreate and written back in onSaveInstanceState, so the flag survives
     * recreation; this class never sets it to true itself.
     */
    private boolean authInProgress = false;

    /**
     * Log tag shared by the Play Services check and the static buildFitnessClient callbacks.
     */
    static final String TAG = "PROFILEFRAG";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation there is no saved state and the flag stays false.
        if (savedInstanceState != null) {
            authInProgress = savedInstanceState.getBoolean(AUTH_PENDING);
        }
    }

    @Override
        public void onResume() {
        // Refreshing on every resume picks up changes made in screens or activities opened from
        // here.
        super.onResume();

        // Read current configuration
        showData();
    }

    @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_profile, container,  false );
        // Must run before the visibility check below, which uses fields that setupViews assigns.
        setupViews(rootView);


        // Nutrient data is prefetched without waiting for it; any failure is only printed and the
        // screen is built regardless.
        new Thread(new Runnable(){
                public void run(){
                try{
                FenrovoQuery.getNutrients();
            } catch(Exception e)
            {
                e.printStackTrace();
            }
                };
        }).start();

        // Runs on the UI thread right away and does not depend on the prefetch above.
        if(FenrovoQuery.isNutrientInformationHidden()) {
            tvEditMacroTargets.setVisibility(View.GONE);
            nutrientTargetsLayout.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode)
        {
            case Crondroid.CHANGE_PASSWORD:
                // A cancelled password screen leaves nothing to do; on RESULT_OK the extras "new"
                // and "old" carry the passwords.
                if(resultCode!= Activity.RESULT_OK) break;
                final String newPwd = intent.getExtras().getString("new");
                final String oldPwd = intent.getExtras().getString("old");
                // onActivityResult already runs on the UI thread, so this runs at once and the
                // progress dialog exists before the worker starts.
                getHomeActivity().runOnUiThread(new Runnable(){
                        public void run(){
                            dialog = ProgressDialog.show(getHomeActivity(),"","Changing Password ...");
                        }
                });

                // The server call runs off the UI thread; its boolean result picks the success or
                // failure dialog posted back to the UI thread.
                final Thread t = new Thread(new Runnable(){
                        public void run(){
                            try{
                                final boolean result = FenrovoQuery.changePassword(newPwd,oldPwd);
                                getHomeActivity().runOnUiThread(new Runnable(){
                                        public void run(){
                                            Crondroid.dismiss(dialog);
                                            if(result)
                                                UIHelper.showMessageDialogWithIcon(
                                                        getHomeActivity(), 
                                                        getString(R.string.app_name), 
                                                        "Password changed successfully.", 
                                                        R.mipmap.ic_launcher);
                                            else
                                                UIHelper.showErrorDialog(getHomeActivity(), getString(R.string.app_name),
                                                        "Change Password failed."); 
                                        }
                                });
                            } catch (Exception e)
                            {
                                // An exception from changePassword skips the posted runnable, so
                                // the dialog is dismissed and the error reported here in the
                                // catch.
                                Crondroid.dismiss(dialog);
                                Crondroid.handleError(getHomeActivity(), "", e);
                            }
                        }
                });
                t.start();
                break;
            case PROFILE_FRAGMENT:
                // A profile dialog saved a change, so refresh the shown values.
                if(resultCode== Activity.RESULT_OK)
                    showData();
                break;
            // Other codes, including WEB_LOGIN from launchFitnessIntegration, are handled only by
            // the superclass call above.
            default:
        }
    }

    /**
     * Caches every view the class later reads or updates, then registers this fragment as their
     * click listener.
     */
    void setupViews(View rootView)
    {
        lastWeightText = (TextView) rootView.findViewById(R.id.weightDateText);
        editDiaryGroupLayout = (LinearLayout) rootView.findViewById(R.id.profile_layout_edit_diary_groups);
        lastWeightLayout = (LinearLayout) rootView.findViewById(R.id.lastweightLayout);
        tvEmail = (TextView) rootView.findViewById(R.id.tv_email);
        tvChangePassword = (TextView) rootView.findViewById(R.id.tv_change_password);
        tvAge = (TextView) rootView.findViewById(R.id.tv_age);
        tvWeight = (TextView) rootView.findViewById(R.id.tv_weight);
        tvHeight = (TextView) rootView.findViewById(R.id.tv_height);
        tvBMI = (TextView) rootView.findViewById(R.id.tv_bmi);
        tvBMR = (TextView) rootView.findViewById(R.id.tv_bmr);
        tvGender = (TextView) rootView.findViewById(R.id.tv_gender);
        bmrLayout = (LinearLayout) rootView.findViewById(R.id.bmr_layout);
        activityLayout = (LinearLayout) rootView.findViewById(R.id.activity_layout);
        weightLayout = (LinearLayout) rootView.findViewById(R.id.weightLayout);
        tvLogoutButton = (TextView) rootView.findViewById(R.id.tv_logout_button);
        tvEditMacroTargets = (LinearLayout) rootView.findViewById(R.id.profile_edit_macro_targets);
        tvLinkFitnessDevices = (LinearLayout) rootView.findViewById(R.id.profile_fitness_devices);
        tvConnectGoogleFit = (TextView) rootView.findViewById(R.id.profile_connect_google_fit);
        tvGold = (TextView) rootView.findViewById(R.id.tv_gold);
        tvActivityLevel = (TextView) rootView.findViewById(R.id.tv_activityLevel);
        heightLayout = (LinearLayout)rootView.findViewById(R.id.heightLayout);
        ageLayout = (LinearLayout)rootView.findViewById(R.id.ageLayout);
        genderLayout = (LinearLayout)rootView.findViewById(R.id.genderLayout);
        nutrientTargetsLayout = (LinearLayout) rootView.findViewById(R.id.profile_nutrient_targets);
        sharingLayout = (LinearLayout) rootView.findViewById(R.id.profile_sharing);
        googleFitLayout =  (LinearLayout) rootView.findViewById(R.id.profile_layout_connect_googlefit);
        emailLayout = (RelativeLayout) rootView.findViewById(R.id.emailLayout);
        goldLayout = (RelativeLayout) rootView.findViewById(R.id.goldLayout);
        goldSubIcon = (ImageView)rootView.findViewById(R.id.gold_sub_icon);
        helpLayout = (LinearLayout) rootView.findViewById(R.id.profile_layout_get_help);

        activityLayout.setOnClickListener(this);
        editDiaryGroupLayout.setOnClickListener(this);
        tvChangePassword.setOnClickListener(this);
        tvLinkFitnessDevices.setOnClickListener(this);
        tvLogoutButton.setOnClickListener(this);
        tvEditMacroTargets.setOnClickListener(this);
        bmrLayout.setOnClickListener(this);
        weightLayout.setOnClickListener(this);
        heightLayout.setOnClickListener(this);
        ageLayout.setOnClickListener(this);
        genderLayout.setOnClickListener(this);
        googleFitLayout.setOnClickListener(this);
        nutrientTargetsLayout.setOnClickListener(this);
        sharingLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        goldLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);

        // The policy and terms links are never updated later, so they are registered without being
        // kept in fields.
        rootView.findViewById(R.id.tvPP).setOnClickListener(this);
        rootView.findViewById(R.id.tvTOS).setOnClickListener(this);

    }

    /**
     * Loads the profile on a worker thread, reads the stored preferences there, then fills every
     * view in one UI-thread runnable.
     */
    void showData()
    {
        Thread t = new Thread(new Runnable(){
                public void run(){
                    try{
                        // Runs before the preference reads below, so they see whatever this fetch
                        // stores.
                        FenrovoQuery.getProfile();
                        String birthdayStr = FenrovoQuery.getPref("birthdate",Day.today().toString());
                        final Day birthday = new Day(birthdayStr);
                        // A missing height yields "0", which later gives a height of 0 cm.
                        final String cmStr = FenrovoQuery.getPref("heightInCM","0");
                        final String email = FenrovoQuery.getPref("email","");
                        // A stored "age" value wins; otherwise the age is computed from the
                        // birthday, which itself defaults to today.
                        final String age = FenrovoQuery.getPref("age",String.valueOf(birthday.getAge()));
                        final String activityLevel = Utils.getStringActivityLevel();
                        String lastWeightDate = FenrovoQuery.getPref("weightDate",null);
                        // Kept in a final local so the inner Runnable can capture it; a null here
                        // means no weigh-in date is stored.
                        final String innerDate = lastWeightDate;
                        getHomeActivity().runOnUiThread(new Runnable(){
                                public void run(){
                                    Date goldExpiry = FenrovoQuery.getGoldExpiry();
                                    tvActivityLevel.setText(activityLevel);
                                    // Both branches of the expiry test give "Subscribed", so the
                                    // label depends only on isGold.
                                    tvGold.setText(FenrovoQuery.isGold() ? (goldExpiry==null ? "Subscribed" : "Subscribed") :"Not Subscribed");
                                    goldSubIcon.setVisibility((FenrovoQuery.isGold()) ? View.VISIBLE : View.GONE);

                                    tvGender.setText((FenrovoQuery.isMale() ? "Male " : "Female ")+"- "+FenrovoQuery.getPref("status",""));
                                    tvAge.setText(age);
                                    double kg = FenrovoQuery.getDoublePref("weightInKG", 0);
                                    // Kilograms to pounds: 70 kg / 0.45359237038 ≈ 154.3 lbs, so
                                    // the label reads "70.0 kg / 154.3 lbs".
                                    double pound = kg / 0.45359237038;
                                    tvWeight.setText(String.format("%.1f kg / %.1f lbs", kg, pound));
                                    double cm = 0;
                                    try{
                                        // A height that does not parse is printed and left at 0
                                        // cm.
                                        cm = Double.valueOf(cmStr);
                                    } catch(NumberFormatException nfe)
                                    {
                                        nfe.printStackTrace();
                                    }
                                    // Worked example: 180 cm / 2.54 ≈ 70.87, rounded to 71 inches;
                                    // 71 / 12 = 5 feet, leaving 11 inches, shown as "180.0 cm / 5'
                                    // 11"".
                                    int inches = (int)Math.round(cm / 2.53999996);
                                    int feet = inches / 12;
                                    inches -= (feet*12);
                                    tvHeight.setText(String.format("%.1f cm / %d' %d\"", cm,feet,inches));
                                    // BMI is kg divided by metres squared: 70 kg at 1.8 m gives 70
                                    // / 3.24 ≈ 21.6. With a height of 0 the power is Infinity, so
                                    // the text becomes "Infinity", or "NaN" when the weight is
                                    // also 0.
                                    double bmi = kg * Math.pow(cm/100.0,-2);
                                    tvBMI.setText(String.format("%.1f", bmi));
                                    // A stored "bmr" wins; otherwise the Mifflin-St Jeor estimate
                                    // is used, and either value is truncated to whole kcal.
                                    final int bmr = (int)FenrovoQuery.getDoublePref("bmr",FenrovoQuery.getBMRStJeor());
                                    tvBMR.setText(String.format("%d kcal", bmr));

                                    tvEmail.setText(email);
                                    // The label shows the action a tap will perform, the opposite
                                    // of the current connection state.
                                    if(FenrovoApplication.get().getUser_2().isConnectedToGoogleFit()){
                                        tvConnectGoogleFit.setText("Disconnect Google Fit");
                                    } else {
                                        tvConnectGoogleFit.setText("Connect Google Fit");
                                    }
                                    // The last-weight row is shown only when a weigh-in date is
                                    // stored, formatted as abbreviated month, day and year.
                                    if (innerDate != null) {
                                        lastWeightLayout.setVisibility(View.VISIBLE);
                                        lastWeightText.setText("Last Updated on " +
                                                new SimpleDateFormat("MMM d, yyyy").format(new Day(innerDate).toDate()));

                                    } else {
                                        lastWeightLayout.setVisibility(View.GONE);
                                    }
                                }
                        });
                    } catch(Exception e)
                    {
                        // Any failure in the fetch or reads is reported here, and no view is
                        // updated for that refresh.
                        Crondroid.handleError(getHomeActivity(), "", e);
                    }
                }
        });
        t.start();
    }

    @Override
        public void onClick(View v) {
        // Each dialog case passes PROFILE_FRAGMENT as the target request code, so saved edits
        // reach the refresh case in onActivityResult.
        switch (v.getId()) {
            case R.id.activity_layout:
                ActivityLevelDialogFragment actFrag = ActivityLevelDialogFragment.newInstance();
                actFrag.setTargetFragment(this, PROFILE_FRAGMENT);
                actFrag.show(getHomeActivity().getSupportFragmentManager(), "ACTIVITY_LEVEL");
                break;
            case R.id.ageLayout:
                // Age is edited through a date picker for the birthdate instead of a dialog
                // fragment.
                getBirthDate();
                break;
            case R.id.bmr_layout:
                BMRDialogFragment bmrFrag = BMRDialogFragment.newInstance();
                bmrFrag.setTargetFragment(this, PROFILE_FRAGMENT);
                bmrFrag.show(getHomeActivity().getSupportFragmentManager(), "BMR_CHANGE");
                break;
            case R.id.emailLayout:
                ChangeEmailDialogFragment changeEmailFrag = ChangeEmailDialogFragment.newInstance();
                changeEmailFrag.setTargetFragment(this, PROFILE_FRAGMENT);
                changeEmailFrag.show(getHomeActivity().getSupportFragmentManager(), "EMAIL_CHANGE");
                break;
            case R.id.genderLayout:
                GenderDialogFragment changeGender = GenderDialogFragment.newInstance(true);
                changeGender.setTargetFragment(this, PROFILE_FRAGMENT);
                changeGender.show(getHomeActivity().getSupportFragmentManager(), "GENDER_CHANGE");
                break;
            case R.id.heightLayout:
                HeightDialogFragment changeWeight = HeightDialogFragment.newInstance(true);
                changeWeight.setTargetFragment(this,PROFILE_FRAGMENT);
                changeWeight.show(getHomeActivity().getSupportFragmentManager(),"HEIGHT_CHANGE");
                break;
            case R.id.weightLayout:
                WeightDialogFragment changeHeight = WeightDialogFragment.newInstance(true);
                changeHeight.setTargetFragment(this,PROFILE_FRAGMENT);
                changeHeight.show(getHomeActivity().getSupportFragmentManager(),"WEIGHT_CHANGE");
                break;
            case R.id.profile_fitness_devices:
                launchFitnessIntegration();
                break;
            case R.id.profile_edit_macro_targets:
                DietSettingsFragment dietSettingsFragment = new DietSettingsFragment();
                // Marked before the transaction so the diet settings screen knows it was opened
                // from the profile.
                dietSettingsFragment.setFromProfile();
                beginFragmentTransaction(dietSettingsFragment);
                break;
            case R.id.profile_nutrient_targets:
                beginFragmentTransaction(new NutrientTargetCategorySelectionFragment());
                break;
            case R.id.profile_sharing:
                // Makes sure nutrient data is loaded before SharingActivity opens; the fetch
                // happens only when the cached list is null or empty.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            if(NutrientInfo.getNutrients() == null || NutrientInfo.getNutrients().isEmpty())
                                FenrovoQuery.getNutrients();
                            // Utils.safeRunOnUiThread gets the fragment itself rather than its
                            // activity.
                            Utils.safeRunOnUiThread(ProfileFragment.this, new Runnable() {
                                @Override
                                public void run() {
                                    Intent i = new Intent(getHomeActivity(), SharingActivity.class);
                                    getHomeActivity().startActivity(i);
                                }
                            });
                        }catch (Exception e){
                            Crondroid.handleError(getHomeActivity(), "", e);
                        }
                    }
                }).start();

                break;
            case R.id.tv_logout_button:
                // Logout is handled entirely by MainActivity.
                getHomeActivity().logout();
                break;
            case R.id.tv_change_password:
                Intent myIntent = new Intent(getHomeActivity(),ChangePasswordActivity.class);
                // Started from the fragment so the result comes back to this class's
                // onActivityResult under CHANGE_PASSWORD; the transition override must follow the
                // start call to take effect.
                startActivityForResult(myIntent, Crondroid.CHANGE_PASSWORD);
                getHomeActivity().overridePendingTransition(R.anim.move_in_up, R.anim.move_out_fade);
                break;
            case R.id.profile_layout_edit_diary_groups:
                beginFragmentTransaction(new DiaryGroupEditFragment());
                break;
            case R.id.goldLayout:
                // The Play Store branch is taken for a Play subscription ("android") or for no
                // gold at all. For example, with no goldType and no gold, both inner tests fail
                // when the Play account has no active subscription, so GoldActivity opens. An
                // active subscription owned by a different user id, or a Play-type gold with no
                // active subscription, shows a sign-in message instead.
                if(FenrovoQuery.getPref("goldType", "").equals("android") || !FenrovoQuery.isGold()){
                    if(FenrovoQuery.getPref("goldType", "").equals("android") && Utils.getActiveSubscription(getHomeActivity().getPackageName()) == null){
                        UIHelper.showMessageDialog(getHomeActivity(), "To change your subscription settings, please ensure you are signed into your play account");
                        break;
                    } else if(Utils.getActiveSubscription(getHomeActivity().getPackageName()) != null && Utils.getActiveSubscriptionOwner(getHomeActivity().getPackageName()) != FenrovoApplication.get().getUser_2().getUserId() ) {
                        UIHelper.showMessageDialog(getHomeActivity(), "To change your subscription settings, please ensure you are signed into your play account");
                    } else {
                        //Google Play
                        Intent i = new Intent(getHomeActivity(), GoldActivity.class);
                        getHomeActivity().startActivity(i);
                    }
                } else if(FenrovoQuery.isBorrowingSubscription()) {
                    UIHelper.showMessageDialog(getHomeActivity(), "To change settings, login with the account that setup the google play subscription");
                } else {
                    // Subscription managed outside Google Play
                    if(FenrovoQuery.getPref("goldType", "").equals("other")) {
                        UIHelper.showMessageDialog(getHomeActivity(), "To change gold subscription settings, please visit our website");
                    } else if(FenrovoQuery.getPref("goldType", "").equals("apple")) {
                        UIHelper.showMessageDialog(getHomeActivity(), "To change gold subscription settings, please visit your apple app");
                    } else if(FenrovoQuery.getPref("goldType", "").equals("pro")) {
                        UIHelper.showMessageDialog(getHomeActivity(), "You are subscribed to our Gold Membership because you are a professional. Your subscription will last as long as you are a pro");
                    } else if(FenrovoQuery.getPref("goldType", "").equals("client")) {
                        UIHelper.showMessageDialog(getHomeActivity(), "You are subscribed to our Gold Membership because you were invited by a professional. Your subscription will last as long as you are their client");
                    }
                }
                break;
            case R.id.profile_layout_get_help:
                beginFragmentTransaction(new HelpFragment(), "Help");
                break;
            case R.id.profile_layout_connect_googlefit:
                // Disconnecting only clears the stored flag and the user's flag and resets the
                // label.
                if(FenrovoApplication.get().getUser_2().isConnectedToGoogleFit()){
                    SharePref.putBoolean(getContext(), "google_fit_connect", false);
                    FenrovoApplication.get().getUser_2().setConnectedToGoogleFit(false);
                    tvConnectGoogleFit.setText("Connect Google Fit");
                }
                else {
                    // On Android 6 and later, checkPermissions may start a permission request and
                    // return false; this tap then stops without connecting.
                    if(Build.VERSION.SDK_INT >= 23) {
                        if (!checkPermissions()) {
                            break;
                        }
                    }
                    // Connecting marks the user connected, disconnects and forgets any existing
                    // API client, then starts Google Fit. When buildFitnessClient drives the
                    // callback, the new client is assigned to `client` before onCreated stores it.
                    if(checkGooglePlayServices()) {
                        FenrovoApplication.get().getUser_2().setConnectedToGoogleFit(true);
                        Utils.disconnectGoogleAPIClient(getHomeActivity(), FenrovoApplication.get().getGoogleAPIClient());
                        FenrovoApplication.get().setGoogleAPIClient(null);
                        FenrovoApplication.get().executeGoogleFit(new GoogleFitManager.GoogleFitConnectCallback() {
                            @Override
                            public void onCreated() {
                                FenrovoApplication.get().setGoogleAPIClient(client);
                            }

                            @Override
                            public void onConnect() {

                            }
                        });
                    }
                }
                break;
            case R.id.tvPP:
                // Both links open URLs stored as string resources through Utils.webLaunch.
                Utils.webLaunch(getActivity(), getResources().getString(R.string.privacy_policy_url));
                break;
            case R.id.tvTOS:
                Utils.webLaunch(getActivity(), getResources().getString(R.string.tos_url));
                break;
        }

    }

    /**
     * Convenience overload that passes a null tag.
     */
    private void beginFragmentTransaction(Fragment fragment){
        beginFragmentTransaction(fragment, null);
    }

    /**
     * Replaces the tab content container and adds a back-stack entry named "Profile", so Back
     * returns to this screen. executePendingTransactions makes the commit take effect before the
     * method returns.
     */
    private void beginFragmentTransaction(Fragment fragment, String tag){
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack("Profile");
        transaction.replace(R.id.realtabcontent, fragment, "Profile");

        transaction.commit();
        getFragmentManager().executePendingTransactions();
    }

    /**
     * Results for WEB_LOGIN have no case in onActivityResult and reach only the superclass.
     */
    private void launchFitnessIntegration() {
        Intent intent = new Intent(getActivity(), DeviceActivity.class);
        startActivityForResult(intent, Crondroid.WEB_LOGIN);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected MainActivity getHomeActivity() {
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        return (MainActivity) super.getHomeActivity();
    }

    /**
     * Asks for at most one permission per call, location before body sensors, and returns false
     * whenever it starts a request. For example, with location granted but body sensors denied it
     * requests BODY_SENSORS with code 2 and returns false. Below API 23 it always returns true.
     */
    public boolean checkPermissions() {
        // Android 6 +
        boolean flag = true;

        if(Build.VERSION.SDK_INT >= 23) {
            boolean granted = true;
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_ACCESS_FINE_LOCATION_REQUEST_CODE);
                granted = false;
                flag = false;
            } else if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{
                                android.Manifest.permission.BODY_SENSORS},
                        PERMISSION_BODY_SENSORS_REQUEST_CODE);
                granted = false;
                flag = false;
            }
            if (granted) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * isGooglePlayServicesAvailable returns 0 (ConnectionResult.SUCCESS) only when the services
     * are usable; any other code is logged as an error, and success is logged too.
     */
    private boolean checkGooglePlayServices() {
        /*
         * Google Play Services SDK might not be available
         */
        boolean flag = false;

        int googlePlayServicesCheck = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (googlePlayServicesCheck != 0) {
            Log.e(TAG, GooglePlayServicesUtil.getErrorString(googlePlayServicesCheck));
            flag = false;
        } else {
            Log.i(TAG, GooglePlayServicesUtil.getErrorString(googlePlayServicesCheck));
            flag = true;
        }

        return flag;
    }

    /**
     * Builds a Google sign-in request for the email plus three Fitness write scopes, and a
     * GoogleApiClient with the sign-in, config, history and sessions APIs. The client is
     * auto-managed by the activity, so it connects and disconnects with the activity's lifecycle.
     * It is handed to the callback and the sign-in screen is then started. Google Play services
     * allows one auto-managed client per id in an activity, and this uses id 0.
     */
    public static void buildFitnessClient(FragmentActivity activity, final GoogleFitManager.GoogleFitConnectCallback callback) {
        final String scopes[] = {
                "https://www.googleapis.com/auth/fitness.activity.write",
                "https://www.googleapis.com/auth/fitness.nutrition.write",
                "https://www.googleapis.com/auth/fitness.body.write"
        };

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(scopes[0]), new Scope(scopes[1]), new Scope(scopes[2])).build();

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Fitness.CONFIG_API)
                .addApi(Fitness.HISTORY_API)
                .addApi(Fitness.SESSIONS_API)
                .addConnectionCallbacks(
                        new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                Log.i(TAG, "Connected!!!");
                                // Connection success is passed on to the caller's callback;
                                // suspensions and failures are only logged.
                                callback.onConnect();
                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                                // Log why the connection was lost.
                                if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                                    Log.i(TAG, "Connection lost.  Cause: Network Lost.");
                                } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                                    Log.i(TAG, "Connection lost.  Reason: Service Disconnected");
                                }
                            }
                        }
                )
                .enableAutoManage(activity, 0, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.i(TAG, "Google Play services connection failed. Cause: " +
                                result.toString());
                    }
                })
                .build();
        // The client is set before onCreated so that the callback can read it there, as the
        // connect flow in onClick does.
        callback.client = googleApiClient;
        callback.onCreated();

        // Started from the activity, not a fragment, so the sign-in result arrives in the
        // activity's onActivityResult with REQUEST_FIT_ACCESS.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        activity.startActivityForResult(signInIntent, Crondroid.REQUEST_FIT_ACCESS);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Pairs with the restore in onCreate.
        outState.putBoolean(AUTH_PENDING, authInProgress);
        super.onSaveInstanceState(outState);
    }

    /**
     * Expose the Google Fit row and its label so code outside this class can update them.
     */
    public LinearLayout getGoogleFitConnectButton(){
        return googleFitLayout;
    }

    public TextView getGoogleFitTextView() {
        return tvConnectGoogleFit;
    }

    /**
     * Opens the same password screen with "force_set" set; its result returns under
     * CHANGE_PASSWORD and goes through the same change-password handling.
     */
    public void launchForgotPassword() {
        Intent myIntent = new Intent(getHomeActivity(), ChangePasswordActivity.class);
        myIntent.putExtra("force_set", true);
        startActivityForResult(myIntent, Crondroid.CHANGE_PASSWORD);
    }

    /**
     * Holds the one progress dialog in use at a time; it is replaced in the birthdate flow and
     * dismissed by workers and by onDestroy.
     */
    ProgressDialog dialog;
    /**
     * Opens a date picker set to the stored birthdate, or today when none is stored. A chosen date
     * is saved locally and on the server in the background, targets are re-suggested, and the
     * screen then refreshes.
     */
    private void getBirthDate(){
        final Calendar c = Calendar.getInstance();
        long currentDateMS = new Day(FenrovoQuery.getPref("birthdate",Day.today().toString())).getTime();
        c.setTimeInMillis(currentDateMS);
        DatePickerDialog d = new DatePickerDialog(getHomeActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, month);
                c.set(Calendar.DAY_OF_MONTH, day);
                // Any dialog still showing is dismissed before the field is overwritten, so no
                // dialog is left without a reference.
                Crondroid.dismiss(dialog);
                dialog = ProgressDialog.show(getActivity(),"","Saving..",true);
                new Thread(new Runnable(){
                    public void run(){
                        try {
                            Day day = new Day(c.getTimeInMillis());
                            JSONObject birthdateJSON = new JSONObject();
                            // Year, month and day are joined with dashes and no zero padding, for
                            // example 1990, 5 and 3 give "1990-5-3".
                            birthdateJSON.put("birthdate", day.getYear() + "-" + day.getMonth() + "-" + (int)day.getDay());
                            // The local preference changes before the server call, so a failing
                            // API call leaves the new date stored locally.
                            FenrovoApplication.get().getUser_2().addPref("birthdate", day.getYear() + "-" + day.getMonth() + "-" + (int)day.getDay());
                            FenrovoQuery.apiV2("edit_birthdate", birthdateJSON);
                            FenrovoQuery.suggestTargets();
                            // On failure the stack trace is printed, the "Saving.." dialog is
                            // dismissed and the error is reported.
                            ProfileFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Crondroid.dismiss(dialog);
                                    showData();
                                }
                            });
                        } catch (Exception e){
                            Crondroid.dismissProgressAndHandleError(dialog, getHomeActivity(), "", e);
                        }
                    }
                }).start();
            }
        },c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
        // Month values are passed to and from the picker unchanged because both DatePickerDialog
        // and Calendar count months from 0.
        d.show();
    }


    @Override
        public void onDestroy() {
            super.onDestroy();
            // Dismissing here keeps a progress dialog from outliving the fragment.
            Crondroid.dismiss(dialog);
        }

}
