package net.ixralia.core.container.model;

/** Identifies a stored item by its uid. */
public class Item {

	/**
	 * Public, unchecked fields; a null uid is kept as given.
	 */
	public String uid;
	public long id;

	public static Item create(String uid, long id) {
		Item item = new Item();
		item.uid = uid;
		item.id = id;
		return item;
	}
}
