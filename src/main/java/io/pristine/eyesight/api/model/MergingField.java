/*
 * An ObservableField whose set copies a Copyable value into the current Copyable value, keeping
 * the held instance, while setRaw always replaces it.
 */
package io.pristine.eyesight.api.model;

import android.databinding.ObservableField;

public class MergingField<T> extends ObservableField<T> {
    @Override
    public void set(T value) {
        if (value instanceof Copyable && get() != null && get() instanceof Copyable) {
            Copyable copyable = (Copyable) get();
            copyable.copyFrom((Copyable) value);
        }
        else {
            super.set(value);
        }
    }

    public void setRaw(T value) {
        super.set(value);
    }
}
