/*
 * Shows three Gold subscription plans, marks the one the user already holds, and starts a
 * subscription purchase when a plan box is tapped. onClick maps each box to a plan string, and
 * purchaseSubscription sends it to the billing service, either as a new purchase or as a
 * replacement of the current plan; the buy intent is launched with request code 1002.
 * onActivityResult picks up that request code and parses the returned purchase data. On a
 * background thread it then reports the purchase to the server and relaunches the app.
 */
package com.fenrovo.android.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

public class GoldActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "GOLD";
    /**
     * The three plan boxes are both the click targets and the display of current-plan state;
     * buildLayout must run before any of them is used.
     */
    private LinearLayout monthlyBox;
    private LinearLayout annualBox;
    private LinearLayout biAnnualBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Crondroid.setScreenOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gold);
        buildLayout();
    }

    @SuppressWarnings("deprecation")
    void buildLayout() {
        monthlyBox = (LinearLayout) findViewById(R.id.monthlyBox);
        annualBox = (LinearLayout) findViewById(R.id.annualBox);
        biAnnualBox = (LinearLayout) findViewById(R.id.biannualBox);

        biAnnualBox.setOnClickListener(this);
        annualBox.setOnClickListener(this);
        monthlyBox.setOnClickListener(this);

        //Mark the current plan and label the others -- if user is on subscription already.
        String subscription = Utils.getActiveSubscription(getPackageName());
        // With no active subscription the boxes keep their layout look and labels; everything
        // below runs only for a subscriber.
        if(subscription != null) {
            ((TextView)monthlyBox.findViewById(R.id.monlthlyChangeText)).setVisibility(View.VISIBLE);
            ((TextView)biAnnualBox.findViewById(R.id.biannualChangeText)).setVisibility(View.VISIBLE);
            ((TextView)annualBox.findViewById(R.id.annualChangeText)).setVisibility(View.VISIBLE);
            // The cases match the plan strings onClick passes to purchaseSubscription. In the
            // order monthly, biannual, annual, the held plan gets the selected background and YOUR
            // PLAN, plans before it read DOWNGRADE and plans after it UPGRADE. Any other value
            // leaves every background untouched, while the labels made visible above keep their
            // layout text.
            switch(subscription) {
                case "gold":
                    monthlyBox.setBackground(ContextCompat.getDrawable(this,R.drawable.gold_display_item_selected));
                    ((TextView)monthlyBox.findViewById(R.id.monlthlyChangeText)).setText("YOUR PLAN");
                    ((TextView)biAnnualBox.findViewById(R.id.biannualChangeText)).setText("UPGRADE");
                    ((TextView)annualBox.findViewById(R.id.annualChangeText)).setText("UPGRADE");
                    break;
                case "gold_biannual":
                    biAnnualBox.setBackground(ContextCompat.getDrawable(this,R.drawable.gold_display_item_selected));
                    ((TextView)biAnnualBox.findViewById(R.id.saveText)).setTextColor(ContextCompat.getColor(this,R.color.white));
                    ((TextView)monthlyBox.findViewById(R.id.monlthlyChangeText)).setText("DOWNGRADE");
                    ((TextView)biAnnualBox.findViewById(R.id.biannualChangeText)).setText("YOUR PLAN");
                    ((TextView)annualBox.findViewById(R.id.annualChangeText)).setText("UPGRADE");
                    break;
                case "gold_annual":
                    annualBox.setBackground(ContextCompat.getDrawable(this,R.drawable.gold_display_item_selected));
                    ((TextView)annualBox.findViewById(R.id.saveTextAnn)).setTextColor(ContextCompat.getColor(this,R.color.white));
                    ((TextView)monthlyBox.findViewById(R.id.monlthlyChangeText)).setText("DOWNGRADE");
                    ((TextView)biAnnualBox.findViewById(R.id.biannualChangeText)).setText("DOWNGRADE");
                    ((TextView)annualBox.findViewById(R.id.annualChangeText)).setText("YOUR PLAN");
                    break;
            }
            // Converts 15 dp to whole pixels, rounding half up: at density 2.0, 15 * 2.0 + 0.5 =
            // 30.5 truncates to 30; at 1.5, 22.5 + 0.5 = 23.0 gives 23. Only subscribers get this
            // side padding.
            final float scale = this.getResources().getDisplayMetrics().density;
            int pixels = (int) (15 * scale + 0.5f);
            monthlyBox.setPadding(pixels,0,pixels,0);
            biAnnualBox.setPadding(pixels,0,pixels,0);
            annualBox.setPadding(pixels,0,pixels,0);
        }
    }

    /**
     * Starts the purchase flow for sku. It looks up the active subscription again instead of
     * reusing what buildLayout saw, and picks one of two billing calls accordingly; both tag the
     * purchase with the current user id as a string.
     */
    private void purchaseSubscription(final String sku) {
        try {


            Bundle response;

            String sub = Utils.getActiveSubscription(getPackageName());

            // When a plan is already active, its name goes into a skusToReplace list in the extra
            // params, so the purchase is requested as a switch away from that plan.
            if(sub != null) {
                Bundle results = new Bundle();
                ArrayList<String> upgrades = new ArrayList<>();
                upgrades.add(sub);
                results.putStringArrayList("skusToReplace",upgrades);
                response = FenrovoApplication.get().getBillingService()
                        .getBuyIntentExtraParams(6, getPackageName(), sku, "subs", FenrovoApplication.get().getUser_2().getUserId() + "",results);

            }
            else {
                response = FenrovoApplication.get().getBillingService().getBuyIntent(3, getPackageName(),
                        sku, "subs", FenrovoApplication.get().getUser_2().getUserId() + "");
            }

            Log.i("reponse", "RESPONSE CODE " + response.getInt("RESPONSE_CODE"));


            PendingIntent pendingIntent = response.getParcelable("BUY_INTENT");
            int code = response.getInt("RESPONSE_CODE");

            // Only response code 0 launches the buy intent; any other code ends here after the log
            // line, with nothing shown to the user. Request code 1002 is the one onActivityResult
            // checks for.
            if (code == 0) {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1002, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));

            }
        }  catch (Exception e){

            // Crashlytics logging is wrapped on its own so a failure there cannot stop the
            // user-facing message below; it records only whether a session key exists, not the key
            // itself.
            try {
                Crashlytics.getInstance().core.log("sessionKey= " + (FenrovoApplication.get().getUser_2().getSessionKey() == null ? "null" : "set") + " userid= " + FenrovoApplication.get().getUser_2().getUserId());
                Crashlytics.getInstance().core.logException(e);
            } catch (Exception inner) {
                // ignored
            }

            // A message starting with null gets a generic dialog; any other exception goes to
            // Crondroid.handleError with its raw message.
            if (e != null && e.getMessage() != null && e.getMessage().startsWith("null")) {
                UIHelper.showMessageDialog(GoldActivity.this, "Sorry, an error occurred - if it persists, please " +
                        "force close/start app or contact support.");
            } else {
                Crondroid.handleError(this, e.getMessage(), e);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled purchases and other request codes are ignored without feedback.
        if (resultCode == RESULT_OK){

            if (requestCode == 1002) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");


                try {
                    // Any problem here, such as null purchase data or a missing productId,
                    // purchaseToken or orderId, lands in the catch below and shows the error
                    // toast; nothing is sent to the server then.
                    JSONObject jo = new JSONObject(purchaseData);
                    final String sku = jo.getString("productId");
                    final String token = jo.getString("purchaseToken");
                    final String orderId = jo.getString("orderId");
                    // The price lookup, server report and relaunch run off the UI thread; failures
                    // there go to Crondroid.handleError rather than the toast.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String price = Utils.getPrice(sku, getPackageName());

                                JSONObject extras = new JSONObject().put("token", token).put("orderId", orderId);
                                // A missing price is sent as an empty string, so the price key is
                                // always present in the payload.
                                if(price == null) {
                                    price = "";
                                }
                                extras.put("price",price)
                                          .put("plan",sku).put("packageName",getPackageName());
                                FenrovoQuery.apiV2("android_subscription", extras);
                                Answers.getInstance().logPurchase(new PurchaseEvent()
                                          .putItemName("Gold Subscription")
                                          .putItemType("Subscription")
                                          .putItemId("sku")
                                          .putSuccess(true));
                                //Refresh app when sub has been modified.
                                Context context = getBaseContext();
                                // The launch activity is started with FLAG_ACTIVITY_CLEAR_TOP, so
                                // if it is already in the task the activities above it, this one
                                // included, are cleared.
                                Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            } catch (Exception e) {
                                Crondroid.handleError(GoldActivity.this, e.getMessage(), e);
                            }
                        }
                    }).start();

                } catch (Exception e){
                    Toast toast = Toast.makeText(GoldActivity.this, "Error upgrading app!", Toast.LENGTH_SHORT);
                    toast.show();
                    e.printStackTrace();
                }

            }
        }


    }

    @Override
    public void onClick(View view) {
        // Each box id maps to a plan string that buildLayout's switch recognises; clicks on other
        // views do nothing.
        switch (view.getId()) {
            case R.id.annualBox:
                purchaseSubscription("gold_annual");
                break;
            case R.id.biannualBox:
                purchaseSubscription("gold_biannual");
                break;
            case R.id.monthlyBox:
                purchaseSubscription("gold");
                break;
        }
    }
}
