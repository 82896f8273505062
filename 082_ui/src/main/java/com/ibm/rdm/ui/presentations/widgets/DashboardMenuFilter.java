/*
 * Hides every viewer element that is not a String containing a match for a wildcard pattern built
 * from the filter text.
 */
package com.ibm.rdm.ui.presentations.widgets;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class DashboardMenuFilter extends ViewerFilter {
	
	protected Pattern pattern;
	protected String filterString;

	public DashboardMenuFilter(String filter) {
		super();
		
		// Each asterisk becomes .* and all other characters stay regex syntax, so "req*doc"
		// compiles to "req.*doc", and find() accepts "my req_x doc" because the match may sit
		// anywhere.
		this.filterString = filter.replaceAll("\\*", ".*");
		pattern = Pattern.compile(filterString);
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof String) {
			String str = (String) element;
			Matcher match = pattern.matcher(str);
			if (match.find())
				return true;
		}
		return false;
	}
}
