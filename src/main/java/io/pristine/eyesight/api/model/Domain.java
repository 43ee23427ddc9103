/*
 * Domain parses a JSON object with required "domainId" and "name" and an optional "configuration"
 * that nests surveys, then user, then url and minCallDurationInMin. getMinCallDuration and getUrl
 * walk that chain and return a fallback as soon as a link is absent. copyFrom merges a newer
 * Domain into this one, setting the name fields and merging the configuration in place through
 * Configuration.copyFrom. DomainUser holds its user in a MergingField, so setting a new UserUrl
 * over an existing one copies its values into the current instance.
 */
package io.pristine.eyesight.api.model;

import android.databinding.BaseObservable;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.databinding.ObservableFloat;
import android.databinding.ObservableInt;

import org.json.JSONException;
import org.json.JSONObject;

public class Domain extends BaseObservable implements Copyable<Domain> {
    public ObservableField<String> domainId;
    public ObservableField<String> name;

    public Domain(JSONObject json) throws JSONException {
        this.domainId = new ObservableField(json.getString("domainId"));
        this.name = new ObservableField(json.getString("name"));
        // The configuration field's initializer runs before this body, so the field is already
        // non-null here. A missing or malformed "configuration", or a nested "surveys" object
        // without "user", throws inside Configuration or DomainUser, and the catch leaves the
        // field empty instead of failing the whole Domain.
        try {
            configuration.set(new Configuration(json.getJSONObject("configuration")));
        }
        catch (JSONException e) {
        }
    }

    private final ObservableField<Configuration> configuration = new ObservableField<Configuration>();

    /**
     * Reads the minimum call duration in minutes from configuration, surveys and user in turn, and
     * returns the fixed constant below whenever any of them is absent.
     */
    public float getMinCallDuration(){
        if(configuration == null ||
                configuration.get() == null ||
                configuration.get().surveys == null ||
                configuration.get().surveys.get() == null ||
                configuration.get().surveys.get().user.get() == null ||
                configuration.get().surveys.get().user.get().minCallDurationInMin == null)
        {
            // Fallback when no survey duration is configured
            return 1.7014117E38F;
        }
        return configuration.get().surveys.get().user.get().minCallDurationInMin.get();
    }

    public String getName(){
        return this.name.get();
    }
    /**
     * Follows the same chain as getMinCallDuration and returns null when no survey URL is
     * configured.
     */
    public String getUrl(){
        if(configuration == null ||
        configuration.get() == null ||
        configuration.get().surveys == null ||
        configuration.get().surveys.get() == null ||
        configuration.get().surveys.get().user.get() == null ||
        configuration.get().surveys.get().user.get().url == null)
        {
            return null;
        }
        return configuration.get().surveys.get().user.get().url.get();
    }

    @Override
    public void copyFrom(Domain newDomain) {
        // The existing observable fields are set rather than replaced, so views bound to this
        // Domain see the new values.
        this.domainId.set(newDomain.domainId.get());
        this.name.set(newDomain.name.get());
        // The configuration is merged into the existing object, so observers bound to it keep the
        // same instance. A missing incoming configuration leaves the current one in place, and a
        // domain without one takes the incoming one.
        if (newDomain.configuration != null && newDomain.configuration.get() != null) {
            if (this.configuration.get() == null) {
                this.configuration.set(newDomain.configuration.get());
            } else {
                this.configuration.get().copyFrom(newDomain.configuration.get());
            }
        }
    }

    @Override
    public String toString() {
        return "Domain{"
                + "domainId='"
                + domainId
                + '\''
                + ", name='" + name
                + '\''
                + ", configuration=" + configuration
                + '}';
    }

    /**
     * Built from a "surveys" object whose "user" object is required; getJSONObject throws when it
     * is absent, and that exception reaches the catch in the Domain constructor.
     */
    class DomainUser implements Copyable<DomainUser> {
        private final MergingField<DomainUser.UserUrl> user = new MergingField<>();

        public DomainUser(JSONObject json) throws JSONException {
            JSONObject data = json.getJSONObject("user");
            user.set(new UserUrl(data));
        }

        @Override
        public void copyFrom(DomainUser newDomain) {
            // Because user is a MergingField, an incoming UserUrl is copied into the current one
            // when both exist, so the held instance stays the same.
            this.user.set(newDomain.user.get());
        }

        /**
         * Both "url" and "minCallDurationInMin" are required; a missing key throws JSONException
         * up through DomainUser and Configuration.
         */
        class UserUrl implements Copyable<UserUrl> {
            private final ObservableField<String> url;
            private final ObservableFloat minCallDurationInMin;

            public UserUrl(JSONObject json) throws JSONException {
                String tmpUrl = json.getString("url");
                // The JSON number is read as a double and narrowed to float, so it keeps only
                // float precision.
                float tmpMinCallDurationInMin = (float) json.getDouble("minCallDurationInMin");
                url = new ObservableField(tmpUrl);
                minCallDurationInMin = new ObservableFloat(tmpMinCallDurationInMin);
            }

            @Override
            public void copyFrom(UserUrl newDomain) {
                this.url.set(newDomain.url.get());
                this.minCallDurationInMin.set(newDomain.minCallDurationInMin.get());
            }
        }
    }

    /**
     * Absent "disabled" and "tokenTimeoutSeconds" keys fall back to the observable defaults, false
     * and 0, while surveys stays empty unless a "surveys" object is present.
     */
    class Configuration extends BaseObservable implements Copyable<Configuration> {
        public final ObservableField<DomainUser> surveys = new ObservableField<DomainUser>();
        public final ObservableBoolean disabled;
        public final ObservableInt tokenTimeoutSeconds;

        public Configuration(JSONObject json) throws JSONException {
            if (json.has("disabled")) {
                disabled = new ObservableBoolean(json.getBoolean("disabled"));
            }
            else {
                disabled = new ObservableBoolean();
            }
            if (json.has("tokenTimeoutSeconds")) {
                tokenTimeoutSeconds = new ObservableInt(json.getInt("tokenTimeoutSeconds"));
            }
            else {
                tokenTimeoutSeconds = new ObservableInt();
            }
            if (json.has("surveys")){
                JSONObject data = json.getJSONObject("surveys");
                surveys.set(new DomainUser(data));
            }
            if (json.has("humanLimits")){
                json.getJSONObject("humanLimits");
            }
            if (json.has("nonHumanLimits")){
                json.getJSONObject("nonHumanLimits");
            }
        }

        @Override
        public String toString() {
            // The text shows the flag and the timeout only; surveys is left out.
            return "Configuration{"
                    + "disabled="
                    + disabled
                    + ", tokenTimeoutSeconds="
                    + tokenTimeoutSeconds
                    + '}';
        }

        @Override
        public void copyFrom(Configuration newConfiguration) {
            this.disabled.set(newConfiguration.disabled.get());
            this.tokenTimeoutSeconds.set(newConfiguration.tokenTimeoutSeconds.get());
            // surveys is a plain ObservableField, so the incoming DomainUser instance replaces the
            // current one, and an incoming configuration without surveys clears it.
            this.surveys.set(newConfiguration.surveys.get());
        }
    }
}
