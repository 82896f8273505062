/*
 * Turns a list of BaseItems into text and back for the LRU cache, writing one item per line as the
 * project area id, a '|' and the id.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.enumeration;

import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.workitem.service.internal.oslc.trs.resources.enumeration.AbstractProcessBaseCollection.BaseItem;
import com.ibm.team.workitem.service.internal.oslc.util.ILRUCacheValueSerializer;

import java.util.ArrayList;
import java.util.List;

public class BaseItemCollectionSerializer implements
		ILRUCacheValueSerializer<List<BaseItem>, String> {

	/***** Static members *****/

	/** This must be a character that can't show up in a project area ID */
	private static final char SERIALIZED_VALUE_SEPARATOR_CHARACTER = '|';
	private static final String SERIALIZED_LINE_SEPARATOR_STRING = "\n";
	private static final String EMPTY_STRING = "";

	/***** Constructors *****/

	public BaseItemCollectionSerializer()
	{
	}

	/***** Queries *****/

	public List<BaseItem> deserialize(String serializedString) {

		if (serializedString == null)
			return null;

		List<BaseItem> result = new ArrayList<BaseItem>();
		// Splitting on newlines drops the trailing empty string, so "p1|e1\np2|e2\n" yields two
		// items; an empty input gives one empty line, which is logged and skipped.
		String[] lines = serializedString.split(SERIALIZED_LINE_SEPARATOR_STRING);
		for (String line : lines) {
			String tokens[] = getTokens(line);
			if (tokens.length == 2) {
				BaseItem item = new BaseItem(tokens[0], tokens[1]);
			
				result.add(item);
			} else {
				FoundationLog.getLog(getClass().getName()).warn("Error deserializing TRS BaseItem: " + line, null);
			}
		}

		return result;
	}

	private String[] getTokens(String line) {
		int index = line.indexOf(SERIALIZED_VALUE_SEPARATOR_CHARACTER);
		// Splits only at the first '|', so an id may contain '|'; a line with no separator, or
		// with it first, yields one token and is rejected by the caller.
		if (index > 0) {
			String[] result = new String[2];
			result[0] = line.substring(0, index);
			result[1] = line.substring(index + 1);
			return result;
		} else {
			return new String[] { line };
		}
	}

	/***** Mutations *****/

	public String serialize(List<BaseItem> baseItems) {
		if (baseItems == null)
			return EMPTY_STRING;

		StringBuffer buffer = new StringBuffer();

		for (BaseItem baseItem : baseItems) {
			buffer.append(baseItem.getProjectAreaId());
			buffer.append(SERIALIZED_VALUE_SEPARATOR_CHARACTER);
			
			// check for null String
			String id = (baseItem.getId() == null) ? EMPTY_STRING : baseItem.getId();
			buffer.append(id);
						
			buffer.append(SERIALIZED_LINE_SEPARATOR_STRING);
		}

		return buffer.toString();
	}
}
