/*
 * Draws a breadcrumb for a folder: a project link, one link per ancestor folder, and then the
 * current folder's name in plain banner-font text. Each part is followed by a "|" separator.
 * Clicking a link opens the folder editor or project editor on that item's URL. refreshPath
 * rebuilds the whole breadcrumb from the stored folder, so the breadcrumb reflects the hierarchy
 * as fetched at that moment.
 */
package com.ibm.rdm.ui.explorer.figures;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.util.ArrayList;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.JFaceResources;

public class PathHeaderFigure extends Figure {

	FolderTag folder;

	public PathHeaderFigure(FolderTag folder) {
		super();
		this.folder = folder;
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setSpacing(2);
		setLayoutManager(layout);
		IFigure path = createPathFigure(folder);
		add(path, BorderLayout.TOP);
	}

	public void refreshPath() {
		// Clears the old breadcrumb so that only one path box is shown at a time.
		if (getChildren() != null && !getChildren().isEmpty()) {
			removeAll();
		}
		IFigure path = createPathFigure(folder);
		add(path, BorderLayout.TOP);
	}

	protected IFigure createPathFigure(final FolderTag folder) {
		Figure box = new Figure();
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setSpacing(10);
		box.setLayoutManager(layout);

		// A Project is built from the folder's repository and project name; it supplies the first
		// link's text and URL.
		final Project project = Factory.createProject(folder.getRepository(), folder.getProjectName());
		ArrayList<FolderTag> pathFolders = new ArrayList<FolderTag>();
		// A folder with no parent gets no middle segments, so its breadcrumb is just "project |
		// folder". Otherwise the utility fills pathFolders starting from the parent's URL, and the
		// loop shows them in the order they were filled.
		if (folder.getParent() != null)
			FolderUtil.getFolderTagHierarchy(pathFolders, project, folder.getParent().getURL().toString(), null, null);

		HyperlinkLabel projectLabel = new HyperlinkLabel(project.getName());
		// The label is the Clickable's contents, so HyperlinkLabel can read this Clickable's model
		// for its hover and armed painting.
		Clickable clickableProjectLink = new Clickable(projectLabel);
		clickableProjectLink.setCursor(Cursors.HAND);
		clickableProjectLink.setRequestFocusEnabled(false);
		clickableProjectLink.setFocusTraversable(false);
		clickableProjectLink.setRolloverEnabled(true);
		projectLabel.setForegroundColor(ColorConstants.blue);
		clickableProjectLink.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				navigateLink(project);
			}
		});
		box.add(clickableProjectLink);
		Label seperatorLabel = new Label("|");
		seperatorLabel.setForegroundColor(ColorConstants.black);
		seperatorLabel.setFont(JFaceResources.getBannerFont());
		box.add(seperatorLabel);

		// Each ancestor adds a link and then a separator, so a "|" always comes before the current
		// folder. For example, two ancestors A and B give "project | A | B | current".
		for (int i = 0; i < pathFolders.size(); i++) {
			// A new final variable on each pass lets each listener open its own segment.
			final FolderTag pathSegment = pathFolders.get(i);

			HyperlinkLabel label = new HyperlinkLabel(pathSegment.getName());
			Clickable clickabeLink = new Clickable(label);
			clickabeLink.setCursor(Cursors.HAND);
			clickabeLink.setRequestFocusEnabled(false);
			clickabeLink.setFocusTraversable(false);
			clickabeLink.setRolloverEnabled(true);
			label.setForegroundColor(ColorConstants.blue);
			clickabeLink.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					navigateLink(pathSegment);
				}
			});
			box.add(clickabeLink);
			seperatorLabel = new Label("|");
			seperatorLabel.setForegroundColor(ColorConstants.black);
			seperatorLabel.setFont(JFaceResources.getBannerFont());
			box.add(seperatorLabel);
		}

		// The current folder is a plain Label, not a Clickable, so it cannot be clicked.
		Label currentNodeLabel = new Label(folder.getName());
		currentNodeLabel.setForegroundColor(ColorConstants.blue);
		currentNodeLabel.setFont(JFaceResources.getBannerFont());
		box.add(currentNodeLabel);

		return box;
	}

	/**
	 * Converts the folder URL to an EMF URI and opens it in the folder editor.
	 */
	void navigateLink(FolderTag pathFolder) {
		URI uri = URI.createURI(pathFolder.getURL().toString());
		EditorInputHelper.openEditor(uri, "com.ibm.rdm.ui.explorer.FolderEditor"); //$NON-NLS-1$
	}

	/**
	 * Same as the folder case, but the project URL opens in the project editor.
	 */
	void navigateLink(Project project) {
		URI uri = URI.createURI(project.getURL().toString());
		EditorInputHelper.openEditor(uri, "com.ibm.rdm.ui.explorer.ProjectEditor"); //$NON-NLS-1$
	}

}
