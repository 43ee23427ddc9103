package io.pristine.eyesight.api.model;

/**
 * Objects that can copy their properties from another instance
 * @param <T>	object type which can be copied from
 */
public interface Copyable<T> {
	/**
	 * Copies cp's properties into this instance in place, so holders of existing references see
	 * the new values.
	 */
	void copyFrom(T cp);
}
