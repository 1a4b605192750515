/*
 * Shows a popup of actions on diary entries (copy, paste, explode a recipe, delete all, make a
 * recipe from a group, show a nutrition summary), making visible only the rows that fit the
 * selection type and contents. The constructor attaches every row to onClick, then commonItems
 * decides which rows to show and sets canShow. show() refuses to display a popup with no visible
 * rows. Copy fills the caller's copyBuffer list in place, and paste later reads from it. Delete,
 * explode and paste first dismiss this popup and open a progress dialog, then pass defaultCallback
 * to a Utils method.
 */
package com.fenrovo.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.googlefit.GoogleFitManager;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.Diary;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.DiaryGroup;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

import java.util.List;

public class DiaryItemDialog extends Dialog implements View.OnClickListener {

    /**
     * ITEM_RECIPE adds the explode row to the ITEM rows. GROUP and MULTI can add the
     * recipe-from-group row. GROUP relabels copy and delete as "All" and pastes into the selected
     * entries' group, while MULTI never shows paste.
     */
    public enum DiaryItemType {
        ITEM,ITEM_RECIPE,GROUP,MULTI
    }

    private Activity context;
    /**
     * Set to true by commonItems as soon as any row is made visible, and read by show().
     */
    private boolean canShow = false;
    private Diary diary;
    /**
     * copyBuffer belongs to the caller and is cleared and refilled here, so the copied entries
     * outlive this dialog. selectedEntries are the entries every action works on.
     */
    private List<DiaryEntry> copyBuffer,selectedEntries;
    private Utils.GeneralCallback callBack;
    private TextView deleteText;
    private ProgressDialog progressDialog;
    private TextView copyText;
    private DiaryItemType type;
    private DiaryEntry selectedEntry;
    private String groupName;

    /**
     * The callback may be invoked off the main thread, so it posts to the activity's UI thread
     * before hiding the progress dialog and passing completion on to the caller's callBack.
     */
    private Utils.GeneralCallback defaultCallback = new Utils.GeneralCallback() {
        @Override
        public void onFinished() {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Crondroid.dismiss(progressDialog);
                    if (callBack != null)
                    callBack.onFinished();
                }
            });
        }
    };

    public DiaryItemDialog(Activity context, DiaryItemType type, Diary diary, List<DiaryEntry> copyBuffer, List<DiaryEntry> selectedEntries, Utils.GeneralCallback callBack, DiaryEntry selectedEntry) {
        super(context);
        // Android requires requestFeature to be called before setContentView, so this order must
        // be kept.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_diary_item_action);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        this.context = context;
        this.diary = diary;
        this.copyBuffer = copyBuffer;
        this.selectedEntries = selectedEntries;
        this.callBack = callBack;
        this.type = type;
        this.selectedEntry = selectedEntry;

        final LinearLayout copyLayout = (LinearLayout) findViewById(R.id.copyLayout);
        final LinearLayout pasteLayout = (LinearLayout) findViewById(R.id.pasteLayout);
        final LinearLayout expolodeLayout = (LinearLayout) findViewById(R.id.explodeLayout);
        final LinearLayout deleteLayout = (LinearLayout) findViewById(R.id.deleteAllLayout);
        final LinearLayout recipeFromGroup = (LinearLayout) findViewById(R.id.recipeFromGroupLayout);
        final LinearLayout showNutritionSummary = (LinearLayout) findViewById(R.id.showNutritionSummaryLayout);
        deleteText = (TextView) findViewById(R.id.deleteText);
        copyText = (TextView) findViewById(R.id.copyText);

        copyLayout.setOnClickListener(this);
        pasteLayout.setOnClickListener(this);
        expolodeLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        recipeFromGroup.setOnClickListener(this);
        showNutritionSummary.setOnClickListener(this);

        switch (type) {
            // ITEM_RECIPE has no break on purpose: it shows the explode row and then falls through
            // to the same common rows as ITEM.
            case ITEM_RECIPE:
                expolodeLayout.setVisibility(View.VISIBLE);
            case ITEM:
                commonItems(copyLayout, pasteLayout, showNutritionSummary, deleteLayout);
                break;
            case GROUP:
            case MULTI:
                boolean recipe = false;
                // The recipe-from-group row appears if at least one selected entry is a Serving;
                // the loop stops at the first one.
                for (DiaryEntry entry : selectedEntries) {
                    if (entry instanceof Serving) recipe = true;
                    if (recipe) break;
                }
                if (recipe) recipeFromGroup.setVisibility(View.VISIBLE);
                commonItems(copyLayout, pasteLayout, showNutritionSummary, deleteLayout);
                break;
        }

        // This check runs after commonItems, so a hidden-nutrients setting overrides the summary
        // row that commonItems may have shown.
        if (FenrovoQuery.isNutrientInformationHidden())
            showNutritionSummary.setVisibility(View.GONE);
    }

    /**
     * Copy and delete need one or more entries, except in GROUP mode, which needs at least two; a
     * group holding a single entry gets neither row. Paste needs a non-empty copyBuffer and is
     * never offered for MULTI. The summary row needs at least one Serving.
     */
    private void commonItems(LinearLayout copyLayout, LinearLayout pasteLayout, LinearLayout showNutritionSummary, LinearLayout deleteLayout) {
        if ((type != DiaryItemType.GROUP && !selectedEntries.isEmpty()) ||
                (type == DiaryItemType.GROUP && selectedEntries.size() > 1)) {
            copyLayout.setVisibility(View.VISIBLE);
            deleteLayout.setVisibility(View.VISIBLE);
            if (type == DiaryItemType.GROUP) {
                copyText.setText("Copy All");
                deleteText.setText("Delete All");
            }
            canShow = true;
        }
        if (!copyBuffer.isEmpty() && type != DiaryItemType.MULTI) {
            pasteLayout.setVisibility(View.VISIBLE);
            canShow = true;
        }
        boolean valid = false;
        for (DiaryEntry entry : selectedEntries) {
            if (entry instanceof Serving) {
                valid = true;
                // For group operations the group name is taken from the first serving
                if (type == DiaryItemType.GROUP) {
                    // The preference key uses the 1-based group number, so group 0 reads "DG01"
                    // and falls back to GROUP_DEFAULTS[0].
                    groupName = FenrovoQuery.getPref("DG0" + (DiaryGroup.getGroup(entry) + 1),
                            Diary.GROUP_DEFAULTS[DiaryGroup.getGroup(entry)]);
                }
                break;
            }
        }
        if (valid) {
            showNutritionSummary.setVisibility(View.VISIBLE);
            canShow = true;
        }
    }

    @Override
    public void show() {
        // When commonItems made no row visible, the dialog is dismissed instead of being shown
        // empty.
        if (canShow)
            super.show();
        else dismiss();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.copyLayout:
                // The buffer is cleared before removeGoogleFitEntries runs on selectedEntries, so
                // copyBuffer receives that list as the call leaves it. The caller is notified
                // directly rather than through defaultCallback, because no progress dialog is
                // open.
                copyBuffer.clear();
                GoogleFitManager.removeGoogleFitEntries(selectedEntries);
                copyBuffer.addAll(selectedEntries);
                dismiss();
                callBack.onFinished();
                break;
            case R.id.deleteAllLayout:
                dismiss();
                progressDialog = ProgressDialog.show(context,"",
                        "Deleting...");
                progressDialog.show();
                Utils.deleteEntries(selectedEntries,context,defaultCallback);
                break;
            case R.id.explodeLayout:
                dismiss();
                progressDialog = ProgressDialog.show(context, "",
                        "Exploding...");
                progressDialog.show();
                // Only the first selected entry is exploded, and it is cast to Serving. The
                // explode row is made visible only for ITEM_RECIPE.
                Utils.explodeRecipe((Serving) selectedEntries.get(0),context,defaultCallback);
                break;
            case R.id.pasteLayout:
                dismiss();
                progressDialog = ProgressDialog.show(context, "",
                        "Pasting...");
                progressDialog.show();
                // ITEM and ITEM_RECIPE paste into the diary's active group, and GROUP pastes into
                // the group of the first selected entry. MULTI never reaches this branch because
                // its paste row stays hidden.
                Utils.pasteEntries(copyBuffer, FenrovoApplication.getCurDay(),type != DiaryItemType.GROUP ?
                        diary.getActiveGroupId() : DiaryGroup.getGroup(selectedEntries.get(0)),
                        defaultCallback, selectedEntry, false);
                break;
            case R.id.recipeFromGroupLayout:
                dismiss();
                // Users without gold get a message dialog instead of a new recipe.
                if (FenrovoQuery.isGold())
                    Utils.createRecipeFromItems(selectedEntries, context);
                else UIHelper.showMessageDialog(context, "Creating a recipe from group requires a gold subscription");
                break;
            case R.id.showNutritionSummaryLayout:
                dismiss();
                // The group name is passed only in GROUP mode; commonItems filled it in from the
                // first Serving.
                Utils.showNutritionSummary(selectedEntries,context,type == DiaryItemType.GROUP ? groupName : null);
                break;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Crondroid.dismiss(progressDialog);
    }
}
