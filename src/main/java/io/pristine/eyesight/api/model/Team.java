/*
 * Holds a team or domain parsed from server JSON as observable fields so data-bound views update
 * in place. syncTeams reconciles a live map and list with a fresh set of teams: it drops stale
 * ids, copies new values into surviving instances, adds newcomers, and re-sorts the list
 * case-insensitively by name. Existing Team objects are updated rather than replaced, so views
 * bound to them keep working.
 */
package io.pristine.eyesight.api.model;

import android.databinding.BaseObservable;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Team extends BaseObservable implements Copyable<Team> {

    public final String id;
    public final ObservableBoolean domain;
    public final ObservableField<String> name;
    public final ObservableField<String> type;

    private JSONObject json;

    public Team(JSONObject json) throws JSONException {
        this.json = json;

        // A teamId marks an ordinary team; otherwise domainId is required and the entry is flagged
        // as a domain, and a missing domainId throws JSONException.
        if (json.has("teamId")) {
            this.domain = new ObservableBoolean(false);
            this.id = json.getString("teamId");
        } else {
            this.id = json.getString("domainId");
            this.domain = new ObservableBoolean(true);
        }

        if (json.has("type")) {
            this.type = new ObservableField<>(json.getString("type"));
        } else {
            // When type is absent the field holds null, which toString prints as "null".
            this.type = new ObservableField<>();
        }


        String teamName;
        if (json.has("name")) {
            teamName = json.getString("name");
        } else {
            // An absent name becomes the empty string, so the name comparator never sees a null
            // from this constructor.
            teamName = "";
        }
        this.name = new ObservableField<>(teamName);
    }

    @Override
    public String toString() {
        return "Team{" +
                "teamId='" + id + '\'' +
                "name='" + name.get() + '\'' +
                "type='" + type.get() + '\'' +
                '}';
    }

    /**
     * teamInfo is the authoritative snapshot; teamMap and teamList are mutated to match it and
     * must hold the same instances. Removal from the list relies on object equality with the
     * instance held in the map.
     */
    public static final void syncTeams(Map<String, Team> teamInfo, Map<String, Team> teamMap, List<Team> teamList) {
        Set<String> idCopy = new HashSet<>(teamMap.keySet());
        idCopy.removeAll(teamInfo.keySet());
        for (String id : idCopy) {
            Team inlineTeam = teamMap.remove(id);
            teamList.remove(inlineTeam);
        }

        idCopy = new HashSet<>(teamInfo.keySet());
        idCopy.retainAll(teamMap.keySet());
        for (String id : idCopy) {
            Team inlineTeam = teamMap.get(id);
            if (inlineTeam == null) {
                continue;
            }
            Team newTeam = teamInfo.get(id);
            // A null value in teamInfo ends the whole method here, so the additions and the final
            // sort are skipped.
            if (newTeam == null) {
                return;
            }
            inlineTeam.copyFrom(newTeam);
        }

        idCopy = new HashSet<>(teamInfo.keySet());
        idCopy.removeAll(teamMap.keySet());
        for (String id : idCopy) {
            Team inlineTeam = teamInfo.get(id);
            teamMap.put(id, inlineTeam);
            teamList.add(inlineTeam);
        }
        // Sorting runs after all three passes, so newly added teams are placed by name.
        Collections.sort(teamList, Team.nameComparator());

    }

    public static Comparator<Team> nameComparator() {
        return new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByName((Team) lhs, (Team) rhs);
            }

            public int compareByName(Team lhs, Team rhs) {
                // The comparison ignores case, so "alpha" and "Alpha" compare equal and keep their
                // relative order under Collections.sort, which is stable.
                return lhs.name.get().compareToIgnoreCase(rhs.name.get());
            }

        };
    }

    @Override
    public void copyFrom(Team copy) {
        // A copy with a different id is ignored, so only matching ids overwrite name, type and
        // domain.
        if (this.id.equals(copy.id)) {
            name.set(copy.name.get());
            type.set(copy.type.get());
            domain.set(copy.domain.get());
        }
    }
}
