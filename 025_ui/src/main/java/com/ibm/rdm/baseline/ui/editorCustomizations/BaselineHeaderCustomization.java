/*
 * Changes the editor header for baseline content. It adds a clickable snapshot strip beside the
 * revision text, overlays the main image and hides restore actions. It also makes history open the
 * baseline revision and returns the shared fetch helper, so header data is read through the
 * baseline.
 */
package com.ibm.rdm.baseline.ui.editorCustomizations;

import com.ibm.rdm.baseline.ui.BaselineLoader;
import com.ibm.rdm.baseline.ui.Icons;
import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.ui.actions.ActionFactory;
import com.ibm.rdm.ui.actions.OpenHistoryAction;
import com.ibm.rdm.ui.header.customizations.DefaultHeaderCustomization;
import com.ibm.rdm.ui.header.figures.HeaderFigure;
import com.ibm.rdm.ui.search.figures.ResourceNameFigure;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbenchPart;

public class BaselineHeaderCustomization extends DefaultHeaderCustomization {

	/**
	 * Static colours shared by every instance; the snapshot link and strip text both use the
	 * foreground.
	 */
	public static Color SNAPSHOT_LINK_FOREGROUND = new Color(null, 107, 107, 97);
	public static Color SNAPSHOT_LINK_BACKGROUND = new Color(null, 208, 208, 208);

	private BaselineLoader baselineLoader;
	private IFetchPropertiesHelper fetchPropertiesHelper;
	
	
	/**
	 * Instances are made only through create, which returns them typed as Object.
	 */
	private BaselineHeaderCustomization(BaselineLoader baselineLoader, IFetchPropertiesHelper fetchPropertiesHelper) {
		this.baselineLoader = baselineLoader;
		this.fetchPropertiesHelper = fetchPropertiesHelper;
	}

	public static Object create(BaselineLoader baselineLoader, IFetchPropertiesHelper fetchPropertiesHelper) {
		return new BaselineHeaderCustomization(baselineLoader, fetchPropertiesHelper);
	}
	
	/**
	 * Builds a vertical stack with the revision label on top and a horizontal strip below. The
	 * strip holds the snapshot label and a link showing the baseline name and creation date.
	 */
	@Override
	public void createRevisionLabel(HeaderFigure figure, Color foregroundColor,
			ResourceManager resourceManager, String revisionText) {
		
		BaselineEntry baseline = baselineLoader.getBaseline();
		IFigure snapshotLinkFigure = new Figure();
		Label label = new Label(Messages.BaselineHeaderCustomization_projectSnapshot);

		snapshotLinkFigure.add(label);
		ResourceNameFigure nameDescriptionClickable = BaselineUtil.createBaselineLink(baseline,
				BaselineUtil.getBaselineNameAndCreationDateString(baseline), SNAPSHOT_LINK_FOREGROUND);
		
		String description = baseline.getDescription();
		// The tooltip is added only for a non-null, non-empty description, so an empty string
		// shows no tooltip.
		if (description != null && description.length() != 0) {
			nameDescriptionClickable.setToolTip(new Label(description));
		}
		snapshotLinkFigure.add(nameDescriptionClickable);
		
		snapshotLinkFigure.setFont(EditorUtil.createFont(JFaceResources.getDialogFont(),
				resourceManager, SWT.BOLD, 1));

		// Opaque is needed so the grey background is actually painted behind the strip.
		snapshotLinkFigure.setOpaque(true);
		snapshotLinkFigure.setForegroundColor(SNAPSHOT_LINK_FOREGROUND);
		snapshotLinkFigure.setBackgroundColor(SNAPSHOT_LINK_BACKGROUND);
		snapshotLinkFigure.setBorder(new MarginBorder(2, 4, 2, 4));
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setSpacing(5);
		snapshotLinkFigure.setLayoutManager(layout);
		
		IFigure revisionAndSnapshotLinkFigure = new Figure();
		ToolbarLayout lm = new ToolbarLayout();
		lm.setSpacing(3);
		lm.setStretchMinorAxis(false);
		revisionAndSnapshotLinkFigure.setLayoutManager(lm);
		revisionAndSnapshotLinkFigure.setForegroundColor(foregroundColor);
		// The large left margin shifts the whole stack to the right within the header's top centre
		// area.
		revisionAndSnapshotLinkFigure.setBorder(new MarginBorder(7, 100, 0, 0));
		label = new Label(revisionText);
		label.setBorder(new MarginBorder(0,4, 0, 0));
		revisionAndSnapshotLinkFigure.add(label);
		revisionAndSnapshotLinkFigure.add(snapshotLinkFigure);
		
		figure.addTopCenter(revisionAndSnapshotLinkFigure);
	}

	/**
	 * Returns a new image from the resource manager with the baseline overlay in the top-left
	 * corner; the image passed in is only the base.
	 */
	@Override
	public Image decorateMainImage(Image retImage, ResourceManager resourceManager) {
		DecorationOverlayIcon headerDesc = new DecorationOverlayIcon(
				retImage,	// base image
				Icons.HEADER_BASELINE_OVERLAY,	// overlay image
				IDecoration.TOP_LEFT			// quadrant
				);
		
		retImage = resourceManager.createImage(headerDesc);
		return retImage;
	}

	/**
	 * Matching is on the exact runtime class name, so a subclass with a different name is not
	 * hidden.
	 */
	@Override
	public boolean filterOutAction(IAction action) {

		// hide the restore version actions in baselines
		if ("com.ibm.rdm.ui.versioning.RestoreVersionAction".equals(action.getClass().getName()) //$NON-NLS-1$
				|| "com.ibm.rdm.ui.versioning.RestoreWrapperVersionAction".equals(action.getClass().getName())) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	/**
	 * Adds a single history action whose group and ID are both null.
	 */
	@Override
	public List<ActionFactory> getAdditionalActionFactories() {
		// open version history of baseline artifact, not just latest version of member artifact
		return Arrays.asList( new ActionFactory[] { new ActionFactory() {
			public IAction createAction(IWorkbenchPart part, ISelectionProvider selectionProvider) {
				return new OpenHistoryAction(part, selectionProvider) {
					@Override
					protected URL getUrlForOpen(URL url) {
						Entry baselineArtifact = baselineLoader.getBaselineArtifact(url);
						try {
							if (baselineArtifact == null) {
								return url;
							}
							
							StringBuffer sb = new StringBuffer();
							sb.append(baselineArtifact.getResourceUrl());
							sb.append('?');
							BaselineUtil.appendRevision(sb, baselineArtifact
									.getProperty(ResourceProperties.RESOURCE_REVISION));
							return new URL( sb.toString() );
						} catch (MalformedURLException e) {
							RDMPlatform.log("com.ibm.rdm.baseline.ui", e); //$NON-NLS-1$
							return url;
						}
					}
				};
			}

			public String getGroup() { return null; }

			public String getID() { return null; }
		} 
		});
	}
	
	/**
	 * Always true for baseline editors.
	 */
	@Override
	public boolean shouldConvertLinksForCopyToRPC() {
		return true;
	}

	/**
	 * Returns the helper passed to create, the same one the factory puts in its array.
	 */
	@Override
	public IFetchPropertiesHelper getFetchPropertiesHelper() {
		return fetchPropertiesHelper;
	}
}
