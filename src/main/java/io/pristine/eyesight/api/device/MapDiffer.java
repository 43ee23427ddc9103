/*
 * Merges a new keyed map into an old one in place, then applies the same difference to a list of
 * values. The constructor splits keys into old-only, new-only and shared. It drops old-only
 * entries from oldMap, copies new contents into the shared old objects through copyFrom and adds
 * the new-only entries. sortAndReplace then edits and reorders a list to match.
 */
package io.pristine.eyesight.api.device;

import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.pristine.eyesight.api.model.Copyable;

public class MapDiffer<Key, Value extends Copyable<Value>> {

    public MapDiffer(ArrayMap<Key, Value> oldMap, ArrayMap<Key, Value> newMap) {

        // All key sets and value sets are taken before oldMap is changed. Taken after the
        // removeAll or put calls, they would see the already merged map.
        leftOnlyKeys = new HashSet<>(oldMap.keySet());
        leftOnlyKeys.removeAll(newMap.keySet());
        leftOnlyValues = new HashSet<>(leftOnlyKeys.size());
        for (Key key : leftOnlyKeys) {
            leftOnlyValues.add(oldMap.get(key));
        }

        newMap.keySet();
        rightOnlyKeys = new HashSet<>(newMap.keySet());
        rightOnlyKeys.removeAll(oldMap.keySet());
        rightOnlyValues = new HashSet<>(rightOnlyKeys.size());
        for (Key key : rightOnlyKeys) {
            rightOnlyValues.add(newMap.get(key));
        }

        commonKeys = new HashSet<>(oldMap.keySet());
        commonKeys.removeAll(leftOnlyKeys);
        commonKeys.removeAll(rightOnlyKeys);
        commonValues = new HashSet<>(commonKeys.size());
        for (Key key : commonKeys) {
            commonValues.add(oldMap.get(key));
        }

        oldMap.removeAll(leftOnlyKeys);

        for (Key key : commonKeys) {
            // Shared keys keep the old Value object and take only the new contents, so anything
            // holding that object sees the update.
            oldMap.get(key).copyFrom(newMap.get(key));
        }

        ArrayMap<Key, Value> aggregate = new ArrayMap<>(rightOnlyKeys.size());
        for (Key key : rightOnlyKeys) {
            aggregate.put(key, newMap.get(key));
            oldMap.put(key, newMap.get(key));
        }

        oldMap.toString();
    }

    private Set<Key> leftOnlyKeys;
    private Set<Value> leftOnlyValues;
    private Set<Key> rightOnlyKeys;
    private Set<Value> rightOnlyValues;
    private Set<Key> commonKeys;
    private Set<Value> commonValues;

    public void sortAndReplace(List<Value> list, Comparator<Value> comp) {
        // Uses the Values' equals and hashCode. For example, [A, B] with old-only {B} and new-only
        // {C} becomes [A, C] before sorting.
        list.removeAll(leftOnlyValues);
        list.addAll(rightOnlyValues);
        sort(list, comp);
    }

    /**
     * Sorts through the list's own set, so an observable list tells its observers of a new order.
     */
    public static <V> void sort(List<V> list, Comparator<? super V> comp) {
        List<V> sorted = new ArrayList<>(list);
        Collections.sort(sorted, comp);
        for (int i = 0; i < sorted.size(); i++) {
            // Compares references, so only slots holding a different object are written. [b, a]
            // takes two set calls; an already sorted list takes none.
            if (list.get(i) != sorted.get(i)) {
                list.set(i, sorted.get(i));
            }
        }
    }

    public Set<Key> getLeftOnlyKeys() {
        return leftOnlyKeys;
    }

}
