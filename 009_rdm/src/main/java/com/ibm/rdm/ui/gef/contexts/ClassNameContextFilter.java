package com.ibm.rdm.ui.gef.contexts;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * IContextFilter implementation which hides contexts with class names
 * in the list specified on creation
 *
 */
public class ClassNameContextFilter implements IContextFilter {

	private Set<String> classList;
	
	public ClassNameContextFilter(String... classesToHide){
		// Duplicate names collapse into one; an empty argument list hides nothing.
		classList = new HashSet<String>((Collection) Arrays.asList(classesToHide));
	}
	
	@Override
	public boolean hideContext(UIContext context) {
		// Matching uses the exact runtime class name, so subclasses of a hidden class still show.
		return classList.contains(context.getClass().getName());
	}

}
