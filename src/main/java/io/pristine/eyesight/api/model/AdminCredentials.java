/*
 * Parses an admin's credentials from a server JSON object, stamps them with this device's
 * Build.SERIAL as "identifier", and keeps a JSON copy of the result. toString prints that copy in
 * full, while toSafeJson returns a copy without the auth token.
 */
package io.pristine.eyesight.api.model;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import io.pristine.eyesight.api.logging.FileLogger;

public class AdminCredentials {

    private String role;
    private String name;
    private String adminAuthToken;
    private String serial;
    private JSONObject json;

    /**
     * role and name are required, so a missing key throws JSONException. adminAuthToken is
     * optional and stays null when absent; org.json drops a key whose value is put as null, so
     * json then holds no token entry.
     */
    public AdminCredentials(JSONObject adminCredentials) throws JSONException {
        this.role = adminCredentials.getString("role");
        this.name = adminCredentials.getString("name");
        if (adminCredentials.has("adminAuthToken")) {
            this.adminAuthToken = adminCredentials.getString("adminAuthToken");
        }
        this.serial = Build.SERIAL;

        this.json = new JSONObject();
        this.json.put("role",role);
        this.json.put("name",name);
        this.json.put("identifier",serial);
        this.json.put("adminAuthToken", adminAuthToken);
    }

    public JSONObject toSafeJson() {
        JSONObject adminCredentials = null;
        try {
            String[] filter = {"role","name","identifier"};
            // This constructor copies only the named keys, so the token never reaches the returned
            // object; if copying fails the error is logged and null is returned.
            adminCredentials = new JSONObject(this.json, filter);
        } catch (JSONException e) {
            FileLogger.error("[WUI ]", "Error copying JSON object!", e);
        }
        return adminCredentials;
    }

    public String getAdminAuthToken() {
        return this.adminAuthToken;
    }

    @Override
    public String toString() {
    	return json.toString();
    }
}
