package com.ibm.rdm.tag.util;

/**
 * Singleton util class for code consuming the ExtendedTag data
 */
public class ExtendedTagUtil {

	private static ExtendedTagUtil instance;
	
	private ExtendedTagUtil() {
	}

	/**
	 * Lazy creation is not synchronized; two threads may each create an instance.
	 */
	public static ExtendedTagUtil getInstance() {
		if (instance == null) {
			instance = new ExtendedTagUtil();
		}
		return instance;
	}
}
