/*
 * A list figure whose grouping is fixed by a GroupBy value passed at construction. Every value
 * other than noGroup counts as grouped, and that decides whether removing an entry strips the
 * separator from the new last one. It also caches colours created from the resource manager.
 */
package com.ibm.rdm.ui.search.figures;

import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;

public class ArtifactDetailsFigure extends AbstractListFigure {
	

	/**
	 * A separate copy of the manager, because the superclass field is private.
	 */
	private ResourceManager resourceManager;
	
	/**
	 * Each RGB is created through the manager only once per figure; later calls return the same
	 * Color.
	 */
	private Map<RGB, Color> colors = new HashMap<RGB, Color>();
	
	protected Color getColor(RGB rgb) {
		Color color = colors.get(rgb);
		if (color == null) {
			color = resourceManager.createColor(rgb);
			colors.put(rgb, color);
		}
		return color;
	}
	
	protected GroupBy groupBy;
	
	
	public ArtifactDetailsFigure(GroupBy groupBy, ResourceManager resourceManager) {
		this(groupBy, resourceManager, null);
	}

	
	
	/**
	 * The selector control is handed to the superclass, which forwards it to the contents factory.
	 */
	protected ArtifactDetailsFigure(GroupBy groupBy, ResourceManager resourceManager, Control selectorpart) {
		super(resourceManager, selectorpart);
		this.resourceManager = resourceManager;
		this.groupBy = groupBy;
	}

	
	/**
	 * Returns true for every grouping except noGroup.
	 */
	protected boolean hasGroups() {
		if (GroupBy.noGroup != groupBy) {
			return true;
		}
		return false;
	}

	
}
