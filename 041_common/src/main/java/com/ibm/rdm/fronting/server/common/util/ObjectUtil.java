package com.ibm.rdm.fronting.server.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A place to put useful miscellaneous object-related utility methods. 
 */
public final class ObjectUtil {

	/**
	 * Renders entries as "key=<value>" joined by ", " inside brackets, expanding arrays and
	 * collections element by element.
	 */
	public static String renderMap(Map<?,?> map) {
		if (map == null) return "null";
		
		StringBuilder b = new StringBuilder("[");

		List<Map.Entry<?, ?>> entries = new ArrayList<Map.Entry<?,?>>(map.entrySet());
		for (int i = 0; i < entries.size(); i++) {
			Map.Entry<?, ?> e = entries.get(i);
			b.append(e.getKey()).append("=<");
			Object v = e.getValue();
			if (v == null) {
				b.append("null");
			} else if (v.getClass().isArray()) {
				// Wrapping lets deepToString render primitive arrays as well as object
				// arrays; the outer brackets of the wrapper are then dropped.
				String s = Arrays.deepToString(new Object[] { v });
				b.append(s, 1, s.length() - 1);
			} else if (v instanceof Collection<?>) {
				b.append(Arrays.deepToString(((Collection<?>) v).toArray(new Object[((Collection<?>) v).size()])));
			} else {
				b.append(e.getValue());
			}
			b.append(">");
			
			if (i < entries.size() - 1) {
				b.append(", ");
			}
		}
		
		b.append("]");
		return b.toString();
	}
}
