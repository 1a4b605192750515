/*
 * Holds process-wide state for every activity: the user, a diary created on first use, the day
 * being viewed, and the metric and nutrient caches. onCreate stores the instance first, because
 * the static accessors read through it, then loads the caches, starts binding the in-app billing
 * service and tracks the resumed activity. executeGoogleFit uses the stored GoogleApiClient and
 * that tracked activity to connect Google Fit or call back once it is available.
 */
package com.fenrovo.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.fenrovo.android.fragments.ProfileFragment;
import com.fenrovo.android.googlefit.GoogleFitManager;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Diary;
import com.fenrovo.android.model.User;
import com.fenrovo.android.model.caches.MetricsCache;
import com.fenrovo.android.model.caches.NutrientsCache;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Singleton instance of the application that extends Application object and used to maintain diary, user and day
 * currently being viewed across all the activities.
 *
 */

public class FenrovoApplication extends MultiDexApplication {

    /**
     * Returns null until onCreate has run.
     */
    public static FenrovoApplication get() {
        return instance;
    }

    private static FenrovoApplication instance;

    private User user;

    private Diary diary;

    /**
     * Volatile so a day set on one thread is seen by reads on other threads.
     */
    private volatile Day day;

    /**
     * The first call creates an empty Diary, and later calls return that same object.
     */
    public static Diary getDiary() {
        if (instance.diary == null) {
            instance.diary = new Diary();
        }
        return instance.diary;
    }

    public static Day getCurDay() {
        return instance.day;
    }

    public static void setCurDay(Day day) {
        instance.day = day;
    }

    private MetricsCache metricsCache;
    private NutrientsCache nutrientsCache;
    /**
     * Set when an activity resumes and cleared when it pauses, so it is null while switching
     * activities or while the app is in the background.
     */
    private Activity activeActivity;


    private GoogleApiClient googleAPIClient;


    /**
     * Set to true as soon as binding is requested, not when the connection arrives, so
     * getBillingService can still return null while this is true.
     */
    public volatile boolean inAppServinceBound = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the other setup calls, since the static getters all read through
        // instance.
        instance = this;
        user = new User();
        setupCaches();
        setInAppBillingSettings(getPackageName(), this);
        setupActivityListener();
    }

    private void setupActivityListener() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                activeActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                activeActivity = null;
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    /**
     * mService stays null until onServiceConnected turns the binder into an IInAppBillingService.
     * It goes back to null on disconnect, so callers must check getBillingService for null.
     */
    public void setInAppBillingSettings(String packageName, Application app) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
                inAppServinceBound = false;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        app.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        inAppServinceBound = true;
    }

    public IInAppBillingService getBillingService() {
        return mService;
    }

    public User getUser_2() {
        return user;
    }

    public MetricsCache getMetricsCache() {
        return metricsCache;
    }

    public NutrientsCache getNutrientsCache() {
        return nutrientsCache;
    }

    private void setupCaches() {
        metricsCache = new MetricsCache();
        metricsCache.loadMetrics();
        nutrientsCache = new NutrientsCache();
        nutrientsCache.loadNutrients();
    }

    public Activity getActiveActivity() {
        return activeActivity;
    }

    public GoogleApiClient getGoogleAPIClient() {
        return googleAPIClient;
    }

    public void setGoogleAPIClient(GoogleApiClient googleAPIClient) {
        this.googleAPIClient = googleAPIClient;
    }

    /**
     * There are four cases. A connected client runs the callback at once. An idle client is asked
     * to connect and the callback is not run. A client that is already connecting runs the
     * callback. With no client, connectGoogleFit tries to build one.
     */
    public void executeGoogleFit(GoogleFitManager.GoogleFitConnectCallback callback) {
        if (googleAPIClient != null && googleAPIClient.isConnected()) {
            callback.onConnect();
        } else if (googleAPIClient != null && !googleAPIClient.isConnected() && !googleAPIClient.isConnecting()) googleAPIClient.connect();
        else if (googleAPIClient != null && (googleAPIClient.isConnected() || googleAPIClient.isConnecting())) {
            callback.onConnect();
        } else connectGoogleFit(callback);
    }

    /**
     * A client is built only for a user marked as connected to Google Fit and only when none
     * exists yet. The active activity is cast to FragmentActivity, and any exception from this is
     * logged under "MAIN" and not rethrown.
     */
    private void connectGoogleFit(GoogleFitManager.GoogleFitConnectCallback callback) {
        if (get().getUser_2().isConnectedToGoogleFit() && googleAPIClient == null) {
            try {
                ProfileFragment.buildFitnessClient((FragmentActivity) activeActivity, callback);
            } catch (Exception e) {
                Log.e("MAIN", e.getMessage());
            }
        }
    }

}
