/*
 * Shows one recent artifact as an icon, chosen from its mime type and name, beside a hyperlink
 * label with its name. A click on the label opens the artifact in an editor. The resource manager
 * passed to the constructor creates the icon image.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.impl.RecentArtifactInfo;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.explorer.figures.HyperlinkLabel;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.net.URL;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class MyRecentArtifactEditPart 
       extends AbstractGraphicalEditPart {

	private ResourceManager manager;

	public MyRecentArtifactEditPart(RecentArtifactInfo entry, ResourceManager manager) {
		setModel(entry);
		this.manager = manager;
	}

	protected IFigure createFigure() {
		final RecentArtifactInfo model = (RecentArtifactInfo) getModel();

		Figure figure = new Figure();

		BorderLayout layout = new BorderLayout();
		layout.setHorizontalSpacing(5);
		figure.setLayoutManager(layout);

		String ext = MimeTypeRegistry.findExtensionForMimeType(model.getMimeType());
		String name = model.getName();
		// The extension is added only to the name used for the icon lookup: for the name "Spec"
		// and the extension "txt", the lookup uses "Spec.txt" while the label still shows "Spec".
		// Nothing is added when the name already ends with the extension.
		if (ext != null && !name.endsWith(ext)) {
			name += '.' + ext;
		}
		
		ImageDescriptor desc = DocumentUtil.lookupImageDescriptor(model.getMimeType(), name);
		
		ImageFigure image = new ImageFigure(manager.createImage(desc));
		figure.add(image, BorderLayout.LEFT);

		HyperlinkLabel label = new HyperlinkLabel(model.getName());
		label.setLabelAlignment(PositionConstants.LEFT);
		
		// Wraps the label in a Clickable so a click fires an action. It takes no focus, is skipped
		// by keyboard traversal, and has rollover enabled.
		Clickable hyperlink = new Clickable(label);
		hyperlink.setCursor(Cursors.HAND);
		hyperlink.setRequestFocusEnabled(false);
		hyperlink.setFocusTraversable(false);
		hyperlink.setRolloverEnabled(true);

		hyperlink.addActionListener(new  ActionListener() {
			public void actionPerformed(ActionEvent event) {
				navigateLink(model.getUrl());
			}}
		);
		figure.add(hyperlink, BorderLayout.CENTER);

		return figure;
	}
	/**
	 * Turns the artifact URL into an EMF URI and opens it in the active workbench window, passing
	 * IWorkbenchPage.MATCH_INPUT as the match flag.
	 */
	void navigateLink(URL url) {
		URI uri = URI.createURI(url.toString());

		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();

		DocumentUtil.openEditor(window, uri, IWorkbenchPage.MATCH_INPUT, null);
	}
	protected void createEditPolicies() {}
}
