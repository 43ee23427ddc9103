/*
 * A device model built from a JSON object with string keys "identifier" and "type". The identifier
 * is fixed for the model's life, while the type sits in an observable field so bound views follow
 * changes. copyFrom refreshes the type from a newer model only when both identifiers match, which
 * is how Session.copyFrom merges its device in place.
 */
package io.pristine.eyesight.api.model;

import android.databinding.BaseObservable;
import android.databinding.ObservableField;

import org.json.JSONException;
import org.json.JSONObject;

public class Device extends BaseObservable implements Copyable<Device> {
    public final String identifier;
    public final ObservableField<String> type;

    /**
     * json.getString throws JSONException when either key is absent, so a Device is never built
     * with a missing identifier or type.
     */
    public Device(JSONObject json) throws JSONException {
        identifier = json.getString("identifier");
        type = new ObservableField<>(json.getString("type"));
    }

    @Override public String toString() {
        return "Device{"
                + "identifier='"
                + identifier
                + '\''
                + ", type='"
                + type
                + '\''
                + '}';
    }

    @Override public void copyFrom(Device newDevice) {
        // Always make sure that identifiers match before copying over models; otherwise the data is corrupted.
        if (!identifier.equals(newDevice.identifier)) {
            return;
        }

        // Only the type can change, since identifier is final; the ObservableField set notifies
        // any bound observers.
        type.set(newDevice.type.get());
    }
}
