/*
 * Gathers resource ids from this package's R into nested holder classes grouped by kind, so
 * callers reach them through one class. Every field is a plain int copied from the matching R id.
 * The holders carry no logic, and the outer class and all nested classes are final.
 */
package io.pristine.resources;

/**
 * The resource ids the api layer reads: preference file and keys, status texts, notification art
 * and sounds.
 */
public final class AppResources {
    /**
     * Besides the preference file and keys, this group also holds the ids of the presence and call
     * texts, from offline through incoming_call.
     */
    public static final class PrefKeys {
        public static final int SHARED_PREFERENCES = R.string.shared_preferences, ID_TOKEN = R.string.id_token,
                SELF_CLIENT = R.string.self_client, offline = R.string.offline, online = R.string.online,
                away = R.string.away, busy = R.string.busy, Requested_a_Call = R.string.requested_a_call,
                incoming_call = R.string.incoming_call;
    }

    /**
     * Messages about network, live connection and session status.
     */
    public static final class Strings {
        public static final int no_internet = R.string.no_internet, connected_to_internet = R.string.connected_to_internet,
                no_websockets = R.string.no_websockets, poor_network = R.string.poor_network,
                live_connection = R.string.live_connection, creating_session = R.string.creating_session,
                connecting_websockets = R.string.connecting_websockets,
                logging_in_production = R.string.logging_in_production, invalid_token = R.string.invalid_token;
    }

    /**
     * One status icon per presence, named like the presence strings in PrefKeys; a set named after
     * combinations of wearable, mobile and web; and the remaining notification art.
     */
    public static final class Drawables {
        public static final int contact_offline = R.drawable.contact_offline, contact_online = R.drawable.contact_online,
                contact_away = R.drawable.contact_away, contact_busy = R.drawable.contact_busy,
                wearable_mobile_web = R.drawable.wearable_mobile_web, wearable_mobile = R.drawable.wearable_mobile,
                wearable_web = R.drawable.wearable_web, mobile_web = R.drawable.mobile_web,
                wearable = R.drawable.wearable, mobile = R.drawable.mobile, web = R.drawable.web,
                small_call_request_icon = R.drawable.small_call_request_icon, phone = R.drawable.phone,
                eyesight_path_white = R.drawable.eyesight_path_white;
    }

    public static final class Colors {
        public static final int pristine_blue = R.color.pristine_blue, pristine_red = R.color.pristine_red;
    }

    /**
     * Raw audio resources. incoming_call here is an R.raw id, separate from
     * PrefKeys.incoming_call, which is an R.string id.
     */
    public static final class Sounds {
        public static final int alert = R.raw.alert, incoming_call = R.raw.incoming_call;
    }
}
