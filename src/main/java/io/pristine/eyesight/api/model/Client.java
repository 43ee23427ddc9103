/*
 * Builds a user's profile from a server JSON object and exposes its fields as data-binding
 * observables. The constructor reads the identity fields and indexes teams and sessions. It folds
 * the session states into one Presence, picks the platform and status icons, takes the first
 * session alert and builds a two-line styled summary. copyFrom later pushes a freshly parsed
 * Client with the same userId into these observables, so bound views update in place; equals and
 * hashCode go by userId alone. Static comparators and indexByUserId sort and index lists, and the
 * remaining helpers format the alert age and fill in NotificationCompat builders.
 */
package io.pristine.eyesight.api.model;

import android.content.Context;
import android.databinding.ObservableArrayList;
import android.databinding.ObservableArrayMap;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.pristine.resources.AppResources;
import io.pristine.eyesight.api.logging.FileLogger;

/**
 * POJO representing a user's profile details
 */
public class Client implements Copyable<Client> {
	/**
	 * Case-insensitive order by display name. Because name falls back to email, users without a
	 * name sort by their email.
	 */
	public static Comparator<Client> nameComparator = new Comparator<Client>() {
		@Override public int compare(Client lhs, Client rhs) {
			return lhs.name.get().compareToIgnoreCase(rhs.name.get());
		}
	};

	public static Comparator<Client> statusComparator = new Comparator<Client>() {
		@Override
		public int compare(Client lhs, Client rhs) {
			// Enum compareTo follows declaration order of Presence, so users group by state and
			// ties fall back to name order.
			int result =
					lhs.status.get().compareTo(rhs.status.get());
			return (result == 0) ? nameComparator.compare(lhs, rhs) : result;
		}
	};

	/**
	 * Orders by the creation time of each user's alert message. Both users need a non-null alert
	 * with a non-null created date.
	 */
	public static Comparator<Client> lastSeenComparator = new Comparator<Client>() {
		@Override
		public int compare(Client lhs, Client rhs) {
			return lhs.presence.get().getCreated().compareTo(rhs.presence.get().getCreated());
		}
	};

	/**
	 * Drawable id for the set of device types that have an away or online session, or 0 when there
	 * are none.
	 */
	public final ObservableInt platformIcon;
	public final ObservableInt statusIcon;
	public final ObservableField<String> statusText;
	public final String userId;
    public final ObservableField<String> email;
    public final ObservableField<String> role;
    public final ObservableField<String> sessionHash;
	public final ObservableField<Domain> domain;
	/**
	 * Kept sorted by team name. teamsById holds the same Team objects keyed by id, and copyFrom
	 * updates both together through Team.syncTeams.
	 */
	public final List<Team> teams;
	public final Map<String, Team> teamsById;
	public final Map<String, Session> sessionsById;
	public final ObservableField<String> name;
	public final ObservableField<String> picture;
	public final ObservableField<Presence> status;
	/**
	 * Holds the alert message of the first session that has one, or null. lastSeenText and
	 * lastSeenComparator read its created date.
	 */
	public final ObservableField<Message2> presence;
	public final String referrerId;
	public final ObservableField<Spannable> summary;

	/**
	 * Source object kept as passed. getJson returns it, and copyFrom does not replace it.
	 */
	private JSONObject json;

	/**
	 * Throws JSONException when userId, email, role, picture, domain, teams or sessions is
	 * missing. The name, sessionHash and referringUserId fields are optional.
	 */
	public Client(JSONObject jdata, Context context) throws ParseException,JSONException {
		this.json = jdata;
		userId = json.getString("userId");
	    email = new ObservableField<>(json.getString("email"));
	    role = new ObservableField<>(json.getString("role"));
	    if (json.has("name")) {
		    name = new ObservableField<>(json.getString("name"));
	    } else {
		    // Reuses the email observable itself. Without a name field, name and email are the
		    // same ObservableField, and setting either changes both.
		    name = email;
	    }
	    picture = new ObservableField<>(json.getString("picture"));
	    sessionHash = new ObservableField<>();
	    if (json.has("sessionHash")) {
		    sessionHash.set(json.getString("sessionHash"));
	    }
		domain = new ObservableField<>(new Domain(json.getJSONObject("domain")));

        JSONArray teamArray = json.getJSONArray("teams");
        teamsById = new ObservableArrayMap<>();
        teams = new ObservableArrayList<>();
        for (int i = 0; i < teamArray.length(); i++) {
            Team team = new Team(teamArray.getJSONObject(i));
            teamsById.put(team.id, team);
            teams.add(team);
        }
	    // Sorting happens after indexing, so teamsById is unaffected and only the list order bound
	    // to views changes.
	    Collections.sort(teams, Team.nameComparator());

		JSONArray sessionArray = json.getJSONArray("sessions");
		sessionsById = new ObservableArrayMap<>();
		boolean wearable = false;
		boolean mobile = false;
		boolean webapp = false;
		// Starts at OFFLINE and folds every session's state in through combine.
		Presence combined = Presence.OFFLINE;

		// Every session is indexed and combined, even after all three device flags are set. The
		// continue below skips only the device-type check.
		for (int i = 0; i < sessionArray.length(); i++) {
			Session session = new Session(sessionArray.getJSONObject(i), userId);
			sessionsById.put(session.sessionId, session);
			combined = combined.combine(session.state.get());

			String presence = session.presence.get();
			if (wearable && mobile && webapp) continue;
			// Only away or online sessions count toward the platform icon. For example, an online
			// mobile session plus an away web session set mobile and webapp, so platformIconFor
			// returns mobile_web.
			if (presence.equalsIgnoreCase("away") || presence.equalsIgnoreCase("online")) {
				String type = session.device.get().type.get();
				if (type.equalsIgnoreCase("wearable")) {
					wearable = true;
				} else if (type.equalsIgnoreCase("mobile")) {
					mobile = true;
				} else if (type.equalsIgnoreCase("web")) {
					webapp = true;
				}
			}
		}
		status = new ObservableField<>(combined);
		platformIcon = new ObservableInt(platformIconFor(wearable, mobile, webapp));

		// These defaults cover OFFLINE and any Presence value that has no case of its own in the
		// switch.
		int icon = AppResources.Drawables.contact_offline;
		String text = context.getString(AppResources.PrefKeys.offline);

		switch (combined) {
			case ONLINE:
				icon = AppResources.Drawables.contact_online;
				text = context.getString(AppResources.PrefKeys.online);
				break;
			case AWAY:
				icon = AppResources.Drawables.contact_away;
				text = context.getString(AppResources.PrefKeys.away);
				break;
			case BUSY:
				icon = AppResources.Drawables.contact_busy;
				text = context.getString(AppResources.PrefKeys.busy);
				break;
		}
		statusIcon = new ObservableInt(icon);
		statusText = new ObservableField<>(text);
		// find alert for user
		Message2 alert = null;
		// Takes the alert of the first session in the map's iteration order that has one. Alerts
		// on later sessions are ignored.
		for (Session session : sessionsById.values()) {
			Message2 sessionAlert = session.getAlertMessage();
			if (sessionAlert != null) {
				alert = sessionAlert;
				break;
			}
		}
		presence = new ObservableField<>(alert);
		if (json.has("referringUserId")) {
			referrerId = json.getString("referringUserId");
		} else {
			referrerId = null;
		}

		// build the entire summary
		String partOne = name.get() + "\n";
		String partTwo = statusText.get();
		Spannable area = new SpannableString(partOne + partTwo);
		// For example, name "Ana" and status "Online" give "Ana\nOnline". The spans then cover
		// characters 4 to 10, so only the status line is resized and recolored.
		int start = partOne.length();
		int end = start + partTwo.length();
		area.setSpan(new RelativeSizeSpan(0.6364617f), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		area.setSpan(new ForegroundColorSpan(Color.parseColor("#BCBEC0")), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		summary = new ObservableField<>(area);
	}

	/**
	 * Indexes a list of users by user id, skipping the user with the given id
	 */
	public static final ArrayMap<String, Client> indexByUserId(List<Client> clients, String excludeId) {
		// A null excludeId keeps every client. If user ids repeat, the last client in list order
		// wins.
		ArrayMap<String, Client> index = new ArrayMap<>();
		for (Client client : clients) {
			if (excludeId != null && client.userId.equals(excludeId)) {
				continue;
			}
			index.put(client.userId, client);
		}
		return index;
	}

	/**
	 * Collects the team ids addressed by the alerts of this user's sessions
	 */
	public Set<String> teamIds() {
		// Reads the teamIds entry of each alert's recipients map, which is cast to a List. Ids
		// repeated across sessions collapse in the set, and the set is empty when no alert names
		// teams.
		Set<String> ids = new HashSet<>();
		for (Session session : sessionsById.values()) {
			Message2 alert = session.getAlertMessage();
			if (alert != null) {
				Map recipients = alert.getRecipients();
				if (recipients != null && recipients.containsKey("teamIds")) {
					ids.addAll((List)recipients.get("teamIds"));
				}
			}
		}
		return ids;
	}

	/**
	 * Identity is userId alone, matching hashCode, so a re-parsed Client equals the old instance
	 * and can find it in lists and sets.
	 */
	@Override public boolean equals(Object rhs) {
		return rhs instanceof Client && ((Client) rhs).userId.equals(userId);
	}

	@Override public String toString() {
		// The observables are concatenated through their own toString, not their current values.
		return "Client{" +
				"userId='" + userId +
				"'email='" + email +
				"'role='" + role +
				"'sessionHash='" + sessionHash +
				"'domain=" + domain +
				"teams=" + teamsById +
				"sessions=" + sessionsById +
				"name='" + name +
				"'picture='" + picture +
				"'}";
	}

	@Override
	public int hashCode() {
		return userId.hashCode();
	}

	/**
	 * Wider combinations are tested first, so wearable and mobile both true yield wearable_mobile
	 * rather than wearable. Returns 0 when no type was seen.
	 */
	private int platformIconFor(boolean wearable, boolean mobile, boolean webapp) {
		if (wearable && mobile && webapp) {
			return AppResources.Drawables.wearable_mobile_web;
		} else if (wearable && mobile) {
			return AppResources.Drawables.wearable_mobile;
		} else if (wearable && webapp) {
			return AppResources.Drawables.wearable_web;
		} else if (mobile && webapp) {
			return AppResources.Drawables.mobile_web;
		} else if (wearable) {
			return AppResources.Drawables.wearable;
		} else if (mobile) {
			return AppResources.Drawables.mobile;
		} else if (webapp) {
			return AppResources.Drawables.web;
		} else {
			return 0;
		}
	}

	public JSONObject getJson() {return json;}

	/**
	 * Updates the observables in place instead of replacing this object, so bound views refresh. A
	 * null source is ignored, and a different userId is logged and ignored. userId and referrerId
	 * are final and stay unchanged.
	 */
	@Override public void copyFrom(Client cp) {
		if (cp == null) return;
		if (!userId.equals(cp.userId)) {
			FileLogger.wtf("[ CO ]", "Wrong user id to copy properties from");
			return;
		}
		name.set(cp.name.get());
		picture.set(cp.picture.get());
		email.set(cp.email.get());
		role.set(cp.role.get());
		statusText.set(cp.statusText.get());
		status.set(cp.status.get());
		statusIcon.set(cp.statusIcon.get());
		platformIcon.set(cp.platformIcon.get());
		sessionHash.set(cp.sessionHash.get());
		// The domain is copied into the existing Domain instance rather than swapped, which keeps
		// bindings to it.
		domain.get().copyFrom(cp.domain.get());
		// Syncs from the source's map into this object's map and sorted list.
		Team.syncTeams(cp.teamsById, teamsById, teams);
		Session.syncSessions(cp.sessionsById, sessionsById);
		presence.set(cp.presence.get());
		summary.set(cp.summary.get());
	}

	/**
	 * Elapsed time runs from the alert's created date. Without an alert it runs from now, which
	 * gives "Just Now".
	 */
	public String lastSeenText() {

		StringBuffer lastSeen  = new StringBuffer();

		Calendar date = GregorianCalendar.getInstance();

		Date currentDate = new Date();
		date.setTime(presence != null && presence.get() != null && presence.get().getCreated() != null ? presence.get().getCreated() : currentDate) ;

		Calendar calendar = GregorianCalendar.getInstance();

		java.util.Date now = calendar.getTime();
		// Only the largest nonzero unit is reported. For example, 1,530 minutes gives 25 hours and
		// 1 day, so "Yesterday"; 125 minutes gives 2 hours, so "2 Hours Ago".
		long minutes = (now.getTime() - date.getTime().getTime()) / 1000 / 60;
		long seperatedMinutes = minutes >= 60 ? minutes % 60 : minutes;
		long hours = minutes / 60;
		long seperatedHours = hours >= 24 ? hours % 24 : hours;
		long days = hours / 24;
		long seperatedDays = days;

		if (seperatedDays > 0) {
			if (seperatedDays == 1) {
				lastSeen.append("Yesterday");
			} else {
				// Two or more days show the month and day of the alert, in the default locale and
				// time zone.
				lastSeen.append(new SimpleDateFormat("MMM dd").format(date.getTime()));
			}
		} else {
			if (seperatedHours > 0) {
				if (seperatedHours == 1) {
					lastSeen.append("An Hour Ago");
				} else {
					lastSeen.append(seperatedHours + " Hours Ago");
				}
			} else  {
				if (seperatedMinutes > 0) {
					if (seperatedMinutes == 1) {
						lastSeen.append("A Minute Ago");
					} else {
						lastSeen.append(seperatedMinutes + " Minutes Ago");
					}
				} else {
					lastSeen.append("Just Now");
				}
			}
		}

		return lastSeen.toString();
	}

	/**
	 * Configures the builder without posting it, so the caller still builds and issues the
	 * notification. createdDate supplies the displayed timestamp.
	 */
	public void showCallRequest(NotificationCompat.Builder notification, Context context, Date createdDate) {
		notification.setColor(ContextCompat.getColor(context, AppResources.Colors.pristine_blue));
		notification.setSmallIcon(AppResources.Drawables.small_call_request_icon);
		notification.setContentTitle(name.get());
		notification.setContentText(context.getString(AppResources.PrefKeys.Requested_a_Call));
		notification.setWhen(createdDate.getTime());
		notification.setShowWhen(true);
		notification.setCategory(NotificationCompat.CATEGORY_ALARM);
		notification.setPriority(NotificationCompat.PRIORITY_MAX);
		notification.setLights(ContextCompat.getColor(context, AppResources.Colors.pristine_blue), 100, 100);
		notification.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + AppResources.Sounds.alert));
		notification.setVibrate(new long[]{0, 50, 100, 50, 100, 50, 100, 400, 100,
				300, 100, 350, 50, 200, 100, 100, 50, 600});
		NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
		wearableExtender.setContentIcon(AppResources.Drawables.small_call_request_icon);
		wearableExtender.setContentIntentAvailableOffline(false);
		wearableExtender.setHintHideIcon(true);
		notification.extend(wearableExtender);
	}

	/**
	 * Mirrors showCallRequest with the call category, red color and incoming-call sound. streamId
	 * is passed directly to setWhen, so it is shown as the notification time.
	 */
	public void showIncomingCall(NotificationCompat.Builder notification, Context context, long streamId) {
		notification.setColor(ContextCompat.getColor(context, AppResources.Colors.pristine_red));
		notification.setSmallIcon(AppResources.Drawables.phone);
		notification.setContentTitle(name.get());
		notification.setContentText(context.getString(AppResources.PrefKeys.incoming_call));
		notification.setWhen(streamId);
		notification.setShowWhen(true);
		notification.setPriority(NotificationCompat.PRIORITY_MAX);
		notification.setLights(ContextCompat.getColor(context, AppResources.Colors.pristine_red), 100, 100);
		notification.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + AppResources.Sounds.incoming_call));
		notification.setVibrate(new long[]{0, 50, 100, 50, 100, 50, 100, 400, 100,
				300, 100, 350, 50, 200, 100, 100, 50, 600});
		NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
		wearableExtender.setContentIcon(AppResources.Drawables.phone);
		notification.setCategory(NotificationCompat.CATEGORY_CALL);
		wearableExtender.setContentIntentAvailableOffline(false);
		wearableExtender.setHintHideIcon(true);
		notification.extend(wearableExtender);
	}
}
