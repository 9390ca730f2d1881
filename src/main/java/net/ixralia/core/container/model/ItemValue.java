package net.ixralia.core.container.model;

/** A stored value with the uid of its item. */
public class ItemValue<T> {

	public String uid;
	public T value;

	/**
	 * Fields are set as passed, with no check, so value may be null.
	 */
	public static <T> ItemValue<T> create(String uid, T value) {
		ItemValue<T> itemValue = new ItemValue<>();
		itemValue.uid = uid;
		itemValue.value = value;
		return itemValue;
	}
}
