/*
 * Lays out a horizontal row with a gray caption naming the link type, followed by a column figure
 * that loads and lists that type's links for the resource.
 */
package com.ibm.rdm.integration.calm.ui.figures;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.integration.calm.CalmMessages;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Control;

public class CalmDashboardDetailsFigure extends Figure {
	
	public CalmDashboardDetailsFigure(OSLCLinkType linkType, URL resourceUrl, Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks, Control control, ResourceManager resourceManager) {
		
		// A horizontal toolbar layout puts the caption to the left of the link column.
		setLayoutManager(new ToolbarLayout(true));
		
		String text = null;
		// Only ImplementedBy and ValidatedBy set a caption; for any other type the text stays
		// null.
		switch (linkType) {
			case ImplementedBy: text = CalmMessages.Implemented_By + ":"; break;
			case ValidatedBy: text = CalmMessages.Validated_By + ":"; break;
		}
		
		Label label = new Label(text);
		
		label.setForegroundColor(ColorConstants.gray);
		
		add(label);
		
		// Every argument is passed through unchanged; the column fetches its own links when it is
		// first attached.
		add( new CalmDashboardColumnFigure(linkType, resourceUrl, filteredLinks, control, resourceManager) );
		
	}
}
