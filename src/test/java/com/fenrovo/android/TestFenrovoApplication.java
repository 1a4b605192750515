package com.fenrovo.android;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.fenrovo.stubserver.BackendServer;

import org.robolectric.Shadows;

/**
 * The app as the tests run it: before anything of the app loads, the backend stand-in is started on a free port
 * and the app's server setting points at it. The Play billing binding gets the billing stand-in (answers unpaid).
 */
public class TestFenrovoApplication extends FenrovoApplication {

    public static final BackendServer SERVER = BackendServer.start(0);

    static {
        System.setProperty("fenrovo.server", SERVER.baseUrl());
    }

    @Override
    public void onCreate() {
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new IInAppBillingService.Stub());
        super.onCreate();
    }
}
