/*
 * Defines tokens that select which parts of an edit part a refresh updates; since equals is not
 * overridden, list lookups such as contains match only these exact instances.
 */
package com.ibm.rdm.ui.gef.editparts;

public class VisualProperty {
	
	public static final VisualProperty APPEARANCE = new VisualProperty();
	public static final VisualProperty CONSTRAINT = new VisualProperty();
	public static final VisualProperty SOURCE_CONNECTIONS = new VisualProperty();
	public static final VisualProperty TARGET_CONNECTIONS = new VisualProperty();
	public static final VisualProperty CHILDREN = new VisualProperty();
	public static final VisualProperty LAYOUT = new VisualProperty();
	public static final VisualProperty LAYOUT_PROPERTIES = new VisualProperty();
}
