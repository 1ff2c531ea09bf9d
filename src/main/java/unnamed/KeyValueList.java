package unnamed;

import java.util.Vector;

/**
 * Keys and values are kept in two parallel vectors, and index i of each forms one pair. Duplicate
 * keys are kept as separate pairs.
 */
public final class KeyValueList {

	private Vector keys;
	private Vector values;
	public String name;

	/**
	 * Full constructor
	 */
	public KeyValueList(String name) {

		this.name = name;
		keys = new Vector();
		values = new Vector();
	}

	/*
	 * Return number of key/value pairs
	 */
	public final int count() {
		return values.size();
	}

    /**
     * Add a new element
     */
	public final void put(String key, String value) {
		// Both vectors must always grow together, or keyAt and valueAt stop matching.
		values.addElement(value);
		keys.addElement(key);
	}

	/**
	 * Get key name with specified index
	 */
	public final String keyAt(int index) {
		return (String) keys.elementAt(index);
	}

	/**
	 * Get value with specified index
	 */
	public final String valueAt(int index) {
		return (String) values.elementAt(index);
	}

}
