/*
 * Turns a server JSON payload of pending "pros" and "friends" entries into SharingRequest objects,
 * dropping entries that are already verified or accepted. buildSharingRequests walks both arrays
 * and passes each entry to the matching factory, which returns null for entries to drop. The pro
 * logo bitmap is transient and goes through Java serialization as PNG bytes written after the
 * default fields, so writeObject and readObject must keep the same order.
 */
package com.fenrovo.android.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenrovo.android.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SharingRequest implements Serializable {

    public enum SharingRequestType implements Serializable {
        PRO,
        FRIEND
    }

    private int shareId;
    private SharingRequestType type;
    private String name;
    /**
     * Default serialization skips this field; writeObject and readObject carry it as PNG bytes.
     */
    private transient Bitmap proLogo;

    private SharingRequest(SharingRequestType type, String name, int shareId) {
        this.type = type;
        this.name = name;
        this.shareId = shareId;
    }

    public int getShareId() {
        return shareId;
    }

    public SharingRequestType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Bitmap getProLogo() {
        return proLogo;
    }

    /**
     * Writes the default fields first, then either the PNG bytes or null, so readObject can always
     * read the logo slot.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        byte[] logo = null;
        if (proLogo != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            proLogo.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            logo = bytes.toByteArray();
        }
        out.writeObject(logo);
    }

    /**
     * Reads the default fields, then the nullable byte array; proLogo stays null when null was
     * written.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        byte[] logo = (byte[]) in.readObject();
        if (logo != null) {
            proLogo = BitmapFactory.decodeByteArray(logo, 0, logo.length);
        }
    }

    public static SharingRequest createProSharingRequest(JSONObject jo) throws Exception {
        SharingRequest request;
        // A missing key makes getBoolean throw, and buildSharingRequests catches that; a verified
        // pro returns null so the caller skips it.
        if (jo.getBoolean("clientVerified")) {
            // this pro is already added to your account
            request = null;
        }
        else {
            request = new SharingRequest(SharingRequestType.PRO, jo.getString("name"), jo.getInt("proId"));
            if (jo.has("logoURL")){
                request.proLogo = Utils.getBitmapFromURL(jo.getString("logoURL"));
            }
        }
        return request;
    }

    /**
     * Any status other than exactly "Accepted" gives a FRIEND request keyed by "id", where pros
     * use "proId".
     */
    public static SharingRequest createFriendSharingRequest(JSONObject jo) throws Exception {
        return jo.getString("userStatus").equals("Accepted") ? null :
                new SharingRequest(SharingRequestType.FRIEND, jo.getString("name"), jo.getInt("id"));
    }

    public static List<SharingRequest> buildSharingRequests(JSONObject jo) {
        List<SharingRequest> requests = null;
        try {
            // Proceeds only when both keys exist and at least one array is non-empty; e.g.
            // {"pros":[],"friends":[]} returns null, while one accepted friend and no pros returns
            // an empty list.
            if (jo != null && jo.has("pros") && jo.has("friends") &&
                    !(((jo.has("pros") && jo.getJSONArray("pros").length() == 0) || !jo.has("pros")) &&
                    ((jo.has("friends") && jo.getJSONArray("friends").length() == 0) || !jo.has("friends")))) {
                requests = new ArrayList<>();
                SharingRequest r;
                for (int i = 0; i < jo.getJSONArray("pros").length(); i++) {
                    r = createProSharingRequest(jo.getJSONArray("pros").getJSONObject(i));
                    if (r != null)
                        requests.add(r);
                }
                for (int x = 0; x < jo.getJSONArray("friends").length(); x++) {
                    r = createFriendSharingRequest(jo.getJSONArray("friends").getJSONObject(x));
                    if (r != null)
                        requests.add(r);
                }
            }
        }
        catch (Exception e) {
            // A failure in any entry discards the requests built so far and returns null instead
            // of a partial list.
            e.printStackTrace();
            return null;
        }
        return requests;
    }
}
