/*
 * Maps archive entry names of the form "<digits>.dac/<rest>" to target paths, using an
 * index-to-directory table parsed from newline-separated mapping lines. Any name that does not
 * match the pattern, or whose index has no entry, maps to null, which RestoreArchiveProcessor
 * treats as an entry to skip.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

import com.ibm.rdm.fronting.server.exception.RRSException;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.osgi.util.NLS;

public class SuppliedDirectoryListResourceNameMapper implements IResourceNameMapper {
	
	private static final String ARROW = Messages.getString("SuppliedDirectoryListResourceNameMapper.ARROW"); //$NON-NLS-1$
	private static final Pattern DAC_PATTERN = Pattern.compile("^(\\d+)\\.dac\\/(.*)$"); //$NON-NLS-1$
	
	private Map<String, String> map;
	
	public SuppliedDirectoryListResourceNameMapper() {
		map = new HashMap<String, String>();
	}
	
	/**
	 * Null input leaves the table unchanged. Blank lines are ignored, and each other line is split
	 * at the first occurrence of the arrow. Both sides are trimmed, a repeated key keeps its last
	 * value, and repeated calls add to the same table.
	 */
	public void setMapping(String mappingString) throws RRSException {
		if (mappingString != null) {
			StringTokenizer st = new StringTokenizer(mappingString, "\n"); //$NON-NLS-1$
			while (st.hasMoreTokens()) {
				String mapping = st.nextToken().trim();
				if (mapping.length() > 0) {
					int arrowIdx = mapping.indexOf(ARROW);			
					if (arrowIdx < 0) {
						String msg = NLS.bind(Messages.getString("SuppliedDirectoryListResourceNameMapper.DidNotFindArrowInMappingLine"),  //$NON-NLS-1$
								ARROW, mapping);
						// The whole call fails on the first line that lacks an arrow; entries from
						// earlier lines stay in the table.
						throw new RRSException(msg);
					}
					String from = mapping.substring(0, arrowIdx).trim();
					String to = mapping.substring(arrowIdx + ARROW.length() + 1).trim();
					map.put(from, to);
				}
			}
		}
	}
	
	
	/**
	 * Example: with index "3" mapped to "proj/dirA", the name "3.dac/mod/f.txt" becomes
	 * "proj/dirA/mod/f.txt". The name "3.dac/" yields an empty rest, giving "proj/dirA/", which is
	 * then trimmed to "proj/dirA".
	 */
	public String mapResourceName(String name) throws RRSException {
		Matcher matcher = DAC_PATTERN.matcher(name);
		if (matcher.find()) {
			String index = matcher.group(1);
			String file = matcher.group(2);
			String dir = map.get(index);
			if (dir == null) {
				return null;
			}
			else {
				String mappedName = dir + "/" + file; //$NON-NLS-1$
				// Strips every trailing slash, so directory entries and empty rests end without
				// one.
				while (mappedName.endsWith("/")) { //$NON-NLS-1$
					mappedName = mappedName.substring(0, mappedName.length() - "/".length()); //$NON-NLS-1$
				}
				return mappedName;
			}
		}
		else {
			return null;
		}
	}

}
