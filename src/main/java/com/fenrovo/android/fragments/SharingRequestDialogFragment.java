/*
 * Shows the first of a list of pending sharing requests in a dialog, with a label, an optional
 * logo and accept and reject buttons, and sends the answer to the server. newInstance stores the
 * list in the arguments, onCreateDialog reads it back, and onCreateView shows element 0. A tap
 * posts the answer on a background thread and removes that request; if any remain, a fresh
 * instance is shown for the rest before this one is dismissed, so requests are answered one at a
 * time in list order.
 */
package com.fenrovo.android.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.model.SharingRequest;
import com.fenrovo.android.utils.FenrovoQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SharingRequestDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Read from the arguments in onCreateDialog; onCreateView calls get(0), so the list must not
     * be empty.
     */
    private List<SharingRequest> requests;
    /**
     * Set to element 0 in onCreateView; onClick answers it and then removes it from the list.
     */
    private SharingRequest currentRequest;

    /**
     * The framework re-creates fragments through this empty constructor, which is why the list
     * travels in the arguments and not through a constructor.
     */
    public SharingRequestDialogFragment() {
    }

    public static SharingRequestDialogFragment newInstance(List<SharingRequest> requests) {
        SharingRequestDialogFragment frag = new SharingRequestDialogFragment();
        Bundle args = new Bundle();
        // The cast means callers must pass an ArrayList, or it throws ClassCastException.
        args.putSerializable("requestList", (ArrayList<SharingRequest>) requests);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Read here because onCreateDialog runs before onCreateView, which needs the list.
        requests = (ArrayList<SharingRequest>) getArguments().getSerializable("requestList");

        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_sharing_request, container);
        currentRequest = requests.get(0);
        // PRO requests show their logo, when present, stretched to fill the image view; FRIEND
        // requests hide the image; any other type keeps the label and image from the layout.
        switch (currentRequest.getType()) {
            case PRO:
                ((TextView) v.findViewById(R.id.share_request_label)).setText(currentRequest.getName() + " would like to monitor your activity");
                if (currentRequest.getProLogo() != null) {
                    ((ImageView) v.findViewById(R.id.share_image)).setImageBitmap(currentRequest.getProLogo());
                    ((ImageView) v.findViewById(R.id.share_image)).setScaleType(ImageView.ScaleType.FIT_XY);
                    ((ImageView) v.findViewById(R.id.share_image)).setAdjustViewBounds(true);
                }
                break;
            case FRIEND:
                ((TextView) v.findViewById(R.id.share_request_label)).setText(currentRequest.getName() + " would like add you as a friend");
                v.findViewById(R.id.share_image).setVisibility(View.GONE);
                break;
        }
        v.findViewById(R.id.tv_reject_share).setOnClickListener(this);
        v.findViewById(R.id.tv_accept_share).setOnClickListener(this);
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    @Override
    public void onClick(View view) {
        // PRO maps accept to ACCEPT and reject to DELETE, while FRIEND uses SET with state
        // "Accepted" or "Declined".
        if (view.getId() == R.id.tv_accept_share) {
            switch (currentRequest.getType()) {
                case PRO:
                    launchTask("ACCEPT", "PRO", currentRequest.getShareId(), null);
                    break;
                case FRIEND:
                    launchTask("SET", "FRIEND", currentRequest.getShareId(), "Accepted");
                    break;
                default:
                    break;
            }
        } else if (view.getId() == R.id.tv_reject_share) {
            switch (currentRequest.getType()) {
                case PRO:
                    launchTask("DELETE", "PRO", currentRequest.getShareId(), null);
                    break;
                case FRIEND:
                    launchTask("SET", "FRIEND", currentRequest.getShareId(), "Declined");
                    break;
                default:
                    break;
            }
        }

        // The shared list loses the answered head, so the next instance shows the following
        // request as its element 0.
        requests.remove(currentRequest);
        if (!requests.isEmpty()) {
            // The new dialog is shown before this one is dismissed, under the same tag.
            newInstance(requests).show(getFragmentManager(), "SHARE_REQUEST");
        }
        dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
    }

    private void launchTask(final String action, final String type, final int id, final String friendVal) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The id key depends on the type, for example accepting friend 12 sends
                    // {"type":"FRIEND","friendId":12,"action":"SET","state":"Accepted"}.
                    JSONObject params = new JSONObject().put("type", type).put(type.equals("PRO") ? "proId" : "friendId", id).put("action", action);
                    if (type.equals("FRIEND")) {
                        params.put("state", friendVal);
                    }
                    // The call is fire-and-forget: the dialog is already gone, and a failure is
                    // only printed.
                    FenrovoQuery.apiV2("set_sharing_item", params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
