/*
 * Lets code that holds a screen re-sort that screen's client list with any Comparator, without
 * knowing the screen's class.
 */
package io.pristine.eyesight.presentation.utils;

import io.pristine.eyesight.api.model.Client;

import java.util.Comparator;

/**
 * A screen whose list of clients can be sorted.
 */
public interface Sortable {
    void sort(Comparator<Client> comparator);
}
