/*
 * Escapes the five XML special characters in a string so it can go into element text or a quoted
 * attribute value; every other character is copied unchanged.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.util;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class XMLUtil {

	public static String escapeStringForXML(String inputString){
		StringBuilder result = new StringBuilder();
		StringCharacterIterator iterator = new StringCharacterIterator(inputString);
		// Reading current() before the loop handles the empty string: the iterator returns DONE at
		// once and the result is empty. A null input fails in the iterator constructor. Example:
		// a<b & 'c' becomes a&lt;b &amp; &#039;c&#039;.
		char xmlTextChar = iterator.current();

		while (xmlTextChar != CharacterIterator.DONE) {
			if (xmlTextChar == '<') {
				result.append("&lt;");
			} else if (xmlTextChar == '>') {
				result.append("&gt;");
			} else if (xmlTextChar == '"') {
				result.append("&quot;");
			} else if (xmlTextChar == '\'') {
				result.append("&#039;");
			} else if (xmlTextChar == '&') {
				result.append("&amp;");
			} else {
				// the char is not a special one add it to the result as is
				result.append(xmlTextChar);
			}
			xmlTextChar = iterator.next();
		}
		return result.toString();
	}
}
