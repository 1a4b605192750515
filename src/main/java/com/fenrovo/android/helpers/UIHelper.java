/*
 * Builds and shows toasts, alert dialogs and small text popups. Most message dialogs go through
 * builder, which adds a title only when it is non-empty and an icon only when it is non-zero, and
 * then showOk adds a single OK button. The shorter showMessageDialogWithCallback overloads all
 * pass on to the eight-argument one, with a null title and cancelable true. deleteUsageDispaly
 * reads usage counts from a JSON reply to choose between a plain delete and a retire-or-delete
 * choice. The popups wrap a padded white TextView in a PointerPopup on a dark gray background.
 */
package com.fenrovo.android.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Toasts, message dialogs and small popups; call on the UI thread.
 */
public class UIHelper {

    /** A popup shown under the view it points at. */
    public static class PointerPopup extends PopupWindow {
        PointerPopup(View content) {
            // The final true makes the window focusable, and WRAP_CONTENT sizes it to its content.
            super(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
            // A touch outside the popup window dismisses it.
            setOutsideTouchable(true);
        }

        public void showAsPointer(View anchor) {
            // Places the popup with its top-left corner at the anchor's bottom-left corner.
            showAsDropDown(anchor);
        }
    }

    public static void showToast(Context ctx, String msg) {
        // Uses the short toast duration.
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    /** Builder with title (if any), message and icon (if non-zero). */
    private static AlertDialog.Builder builder(Context ctx, String title, String msg, int iconRes) {
        // The message is always set; the title and icon are only added when given.
        AlertDialog.Builder b = new AlertDialog.Builder(ctx).setMessage(msg);
        if (title != null && title.length() > 0)
            b.setTitle(title);
        if (iconRes != 0)
            b.setIcon(iconRes);
        return b;
    }

    private static void showOk(Context ctx, String title, String msg, int iconRes, DialogInterface.OnClickListener onOk) {
        // A null onOk leaves the OK button only closing the dialog.
        builder(ctx, title, msg, iconRes).setPositiveButton("OK", onOk).show();
    }

    public static void showMessageDialog(Context ctx, String msg) {
        // A null title and icon 0 make builder skip both.
        showOk(ctx, null, msg, 0, null);
    }

    public static void showMessageDialogWithTitle(Context ctx, String title, String msg) {
        showOk(ctx, title, msg, 0, null);
    }

    public static void showMessageDialogWithIcon(Context ctx, String title, String msg, int iconRes) {
        showOk(ctx, title, msg, iconRes, null);
    }

    public static void showErrorDialog(Context ctx, String title, String msg) {
        // Error and warning dialogs use the same platform alert icon.
        showOk(ctx, title, msg, android.R.drawable.ic_dialog_alert, null);
    }

    public static void showErrorDialog(Context ctx, String title, String msg, DialogInterface.OnClickListener onOk) {
        showOk(ctx, title, msg, android.R.drawable.ic_dialog_alert, onOk);
    }

    public static void showWarningDialog(Context ctx, String title, String msg) {
        showOk(ctx, title, msg, android.R.drawable.ic_dialog_alert, null);
    }

    /** The negative button only dismisses. */
    public static void showMessageDialogWithPositiveButtonCallback(Context ctx, String title, String msg, String pos,
                                                                   String neg, int iconRes, DialogInterface.OnClickListener onPos) {
        builder(ctx, title, msg, iconRes).setPositiveButton(pos, onPos).setNegativeButton(neg, null).show();
    }

    /** With a dismiss-only Cancel button. */
    public static void showMessageDialogWithCallback(Context ctx, String msg, String pos, DialogInterface.OnClickListener onPos) {
        // Defaults to no title, a Cancel button with no listener, and cancelable true so Back
        // closes the dialog.
        showMessageDialogWithCallback(ctx, null, msg, pos, "Cancel", onPos, null, true);
    }

    public static void showMessageDialogWithCallback(Context ctx, String msg, String pos, String neg,
                                                     DialogInterface.OnClickListener onPos, DialogInterface.OnClickListener onNeg) {
        showMessageDialogWithCallback(ctx, null, msg, pos, neg, onPos, onNeg, true);
    }

    public static void showMessageDialogWithCallback(Context ctx, String title, String msg, String pos, String neg,
                                                     DialogInterface.OnClickListener onPos, DialogInterface.OnClickListener onNeg) {
        showMessageDialogWithCallback(ctx, title, msg, pos, neg, onPos, onNeg, true);
    }

    /** An empty neg gives no negative button. */
    public static void showMessageDialogWithCallback(Context ctx, String title, String msg, String pos, String neg,
                                                     DialogInterface.OnClickListener onPos, DialogInterface.OnClickListener onNeg,
                                                     boolean cancelable) {
        // With cancelable false, Back and taps outside do not close the dialog, so the user must
        // press a button.
        AlertDialog.Builder b = builder(ctx, title, msg, 0).setPositiveButton(pos, onPos).setCancelable(cancelable);
        // A null or empty neg leaves only the positive button, and onNeg is then unused.
        if (neg != null && neg.length() > 0)
            b.setNegativeButton(neg, onNeg);
        b.show();
    }

    /**
     * Asks how to remove a food, given its food_stats reply: an unused food can be deleted; a used
     * one can also be retired (hidden, existing entries kept).
     */
    public static void deleteUsageDispaly(JSONObject stats, Context ctx, String foodName,
                                          DialogInterface.OnClickListener onDelete,
                                          DialogInterface.OnClickListener onRetire) throws JSONException {
        // getBoolean and getInt throw JSONException when a key is missing or has the wrong type,
        // so the caller must handle an incomplete reply.
        boolean usedByOthers = stats.getBoolean("used_by_others");
        int ingredients = stats.getInt("ingredients");
        int servings = stats.getInt("servings");
        AlertDialog.Builder b = new AlertDialog.Builder(ctx).setTitle("Delete " + foodName + "?")
                .setNegativeButton("Cancel", null);
        // Only a food with no uses gets the single Delete button; e.g. 2 servings, 0 ingredients
        // and no other users give "used in 2 diary entries and 0 recipes." with Retire as positive
        // and Delete as neutral.
        if (!usedByOthers && ingredients == 0 && servings == 0) {
            b.setMessage("This food is not used anywhere.").setPositiveButton("Delete", onDelete);
        } else {
            b.setMessage("This food is used in " + servings + " diary entries and " + ingredients + " recipes"
                    + (usedByOthers ? ", and by other users" : "")
                    + ".\nRetire it to hide it from your foods and keep those entries, or delete it.")
                    .setPositiveButton("Retire", onRetire).setNeutralButton("Delete", onDelete);
        }
        b.show();
    }

    public static void setViewWeight(View v, float weight) {
        // The cast requires the view's parent to be a LinearLayout; any other layout params throw
        // ClassCastException.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        lp.weight = weight;
        // Setting the params again makes the view request a new layout, so the new weight takes
        // effect.
        v.setLayoutParams(lp);
    }

    public static PointerPopup createPopup(String title, double kcal, Context ctx) {
        // kcal is rounded to the nearest whole number: "Lunch" with 412.6 shows "Lunch" and "413
        // kcal" on the next line.
        return popup(ctx, title + "\n" + Math.round(kcal) + " kcal");
    }

    public static PointerPopup createPopup(String title, double kcal, double totalKcal, Context ctx) {
        // The share is rounded too: 412.6 of 2000 gives 20.63, shown as 21%. A totalKcal of 0
        // gives Infinity, or NaN when kcal is also 0, which Math.round turns into Long.MAX_VALUE
        // or 0.
        return popup(ctx, title + "\n" + Math.round(kcal) + " kcal (" + Math.round(100 * kcal / totalKcal) + "%)");
    }

    private static PointerPopup popup(Context ctx, String text) {
        TextView tv = new TextView(ctx);
        // 8 dp of padding on each side, cut to whole pixels; at density 1.5 that is 12 px.
        int pad = (int) ScreenHelper.dpToPx(ctx, 8);
        tv.setPadding(pad, pad, pad, pad);
        tv.setTextColor(Color.WHITE);
        tv.setText(text);
        return new PointerPopup(tv);
    }
}
