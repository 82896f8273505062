package com.ibm.rdm.repository.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Path of a resource within its project, as the segments between the project and the resource. A
 * resource at the root of the repository has no segments.
 */
public class Path {

	private List<String> segments = new ArrayList<String>();

	/**
	 * Splits a path such as "/teams/Project/folder" at the slashes; empty segments are dropped.
	 */
	public Path(String path) {
		if (path != null) {
			// Leading, trailing and doubled slashes give empty segments, which are dropped:
			// "/a//b/" gives [a, b] and toString "/a/b". Null or "" gives no segments and toString
			// "".
			for (String segment : path.split("/")) { //$NON-NLS-1$
				if (segment.length() > 0) {
					segments.add(segment);
				}
			}
		}
	}

	public List<String> getSegments() {
		return Collections.unmodifiableList(segments);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String segment : segments) {
			sb.append('/').append(segment);
		}
		return sb.toString();
	}
}
