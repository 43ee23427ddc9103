/*
 * Declares a callback that receives two values of the same type at once.
 */
package io.pristine.eyesight.api.callback;

public interface Listeners<T> {

    interface PairListener<T> {
        void onPair(T t1, T t2);
    }
}
