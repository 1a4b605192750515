// Stand-in for Crashlytics Answers (not served): com.crashlytics.android.answers.Answers. Records and sends nothing.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
    }

    public void logPurchase(PurchaseEvent event) {
    }

    public void logSignUp(SignUpEvent event) {
    }

    public void logSearch(SearchEvent event) {
    }
}
