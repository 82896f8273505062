/*
 * Lays out the folder path figure and the tags figure side by side in a horizontal toolbar. It
 * routes tag and folder events to them, reacting only to the event type codes it checks for, and
 * ignores any other type.
 */
package com.ibm.rdm.ui.tag.figures;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.FolderEvent;
import com.ibm.rdm.tag.util.TagEvent;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.RGB;

public class CommonHeaderGeneralFigure extends Figure {
	
	private static final ColorDescriptor FOREGROUND_COLOR = ColorDescriptor.createFrom(new RGB(46, 106, 194));

	CommonHeaderFolderFigure folderFigure;
	CommonHeaderActionTagsFigure tagsFigure;

	Entry resource;

	ResourceManager rsrcMgr;

	GraphicalEditPart parentEditPart;

	public CommonHeaderGeneralFigure(Entry resource, GraphicalEditPart parent) {
		this.resource = resource;
		this.parentEditPart = parent;

		rsrcMgr = parent.getViewer().getResourceManager();

		// Foreground
		setForegroundColor(rsrcMgr.createColor(FOREGROUND_COLOR));

		// Layout
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setSpacing(10);
		layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
		setLayoutManager(layout);

		createSections();
	}

	/**
	 * Width is the two children's preferred widths plus the 10-pixel spacing, with 20 more once
	 * the total passes 125. Example: 80 + 60 + 10 = 150, which exceeds 125, so the result is 170.
	 */
	public Dimension getPreferredSize(int w, int h) {
		Dimension d = super.getPreferredSize(w, h);
		d.width = folderFigure.getPreferredSize(w, h).width
				+ tagsFigure.getPreferredSize(w, h).width + 10;

		if (d.width > 125)
			d.width += (20); // Deal with 'more' control
		return d;
	}

	protected void createSections() {

		// folder figure
		folderFigure = new CommonHeaderFolderFigure(resource, parentEditPart) {
			// resist being squished, will disappear otherwise
			public Dimension getMinimumSize(int w, int h) {
				return getPreferredSize();
			}
		};
		add(folderFigure);

		// tags figure
		tagsFigure = new CommonHeaderActionTagsFigure(resource, parentEditPart);
		add(tagsFigure);

	}

	public void updateTags(TagEvent tagEvent) {
		if (tagsFigure != null) {
			// Types 5 and 6 add or remove tags only when this resource's URL, compared as a
			// string, is among the event's resources. Types 0 and 1 update or remove the single
			// tag on the event without checking the resource.
			if (tagEvent.eventType == 5) {
				for (URL resourceURL : tagEvent.getResources()) {
					if (resourceURL.toString().equals(resource.getUrl().toString())) {
						tagsFigure.addTags(tagEvent.getTags());
						break;
					}
				}
			} else if (tagEvent.eventType == 6) {
				for (URL resourceURL : tagEvent.getResources()) {
					if (resourceURL.toString().equals(resource.getUrl().toString())) {
						tagsFigure.removeTags(tagEvent.getTags());
						break;
					}
				}
			} else if (tagEvent.eventType == 0) {
				tagsFigure.updateTag(tagEvent.getTag());
			} else if (tagEvent.eventType == 1) {
				tagsFigure.removeTags(Arrays.asList(tagEvent.getTag()));
			}
		}
	}
	
	public void updateFolders(FolderEvent event) {
		if (folderFigure != null) {
			// Only type 7 is handled, and only when this resource is in the event's URL list; the
			// folder figure then recomputes its path from the event's folder.
			if (event.eventType == 7) {
				for(URL resourceURL : event.getResourceUrls()) {
					if (resourceURL.toString().equals(resource.getUrl().toString())) {
						folderFigure.forceRefresh(event.getFolder());
						break;
					}
				}
			}
		}
	}

	public List<Tag> getTags() {
		return tagsFigure.getTags();
	}

}
