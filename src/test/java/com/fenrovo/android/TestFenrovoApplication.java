package com.fenrovo.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.fenrovo.stubserver.BackendServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Shadows;
import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The app as the tests run it: the backend stand-in is started on a free port and, before anything of the app
 * loads, the app's server setting points at it. The Play billing binding gets the billing stand-in (answers unpaid).
 * After each test the activities it left resumed are paused, as leaving them would, so their polling timers stop.
 */
public class TestFenrovoApplication extends FenrovoApplication implements TestLifecycleApplication {

    public static final BackendServer SERVER = BackendServer.start(0);

    private final List<Activity> resumed = new ArrayList<>();

    @Override
    public void onCreate() {
        // Set for each test: a test of another Robolectric sandbox (own class loader, own server) may have run between.
        System.setProperty("fenrovo.server", SERVER.baseUrl());
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new IInAppBillingService.Stub());
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { resumed.add(a); }
            @Override public void onActivityPaused(Activity a) { resumed.remove(a); }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        for (Activity a : new ArrayList<>(resumed)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        }
    }
}
