/*
 * Builds a horizontal row of count icons for a highlighted part and keeps it placed by a Locator.
 * The constructor asks the editor for an ExtendedActions adapter. It adds an invisible
 * placeholder, then one HighlightImageFigure for each supported decorator action among COMMENT,
 * LINK and REQUIREMENT; the diagram kinds get no icon. updateHighlightImages pushes each request's
 * counts into those icons. The container revalidates, and so relocates, whenever the owner
 * HighlightFigure moves, through a listener held only while the container is in a figure tree.
 */
package com.ibm.rdm.ui.gef.highlight;

import com.ibm.rdm.ui.gef.actions.ExtendedActions;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.ButtonBorder;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class HighlightImageContainer extends Figure {
	private static final ImageDescriptor LINKS_IMAGE = AbstractUIPlugin.imageDescriptorFromPlugin("com.ibm.rdm.ui.gef", "icons/etool16/add_link.gif"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final ImageDescriptor COMMENTS_IMAGE = AbstractUIPlugin.imageDescriptorFromPlugin("com.ibm.rdm.ui.gef", "icons/etool16/add_comment.gif"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final ImageDescriptor REQUIREMENTS_IMAGE = AbstractUIPlugin.imageDescriptorFromPlugin("com.ibm.rdm.ui.gef", "icons/etool16/add_requirement.gif"); //$NON-NLS-1$ //$NON-NLS-2$

	private HighlightFigure ownerFigure;

	private Locator locator;

	/**
	 * Holds only the kinds that have an icon; lookups for other kinds return null.
	 */
	private Map<Highlight, HighlightImageFigure> highlightFigureMap = new EnumMap<Highlight, HighlightImageFigure>(
			Highlight.class);

	/**
	 * A move of the owner only triggers revalidate; the relocation itself happens in validate.
	 */
	private FigureListener figureListener = new FigureListener() {
		public void figureMoved(IFigure source) {
			revalidate();
		}
	};

	public HighlightImageContainer(GraphicalEditPart owner, HighlightFigure ownerFigure) {
		this.ownerFigure = ownerFigure;
		// Requires the viewer's edit domain to be a DefaultEditDomain, otherwise the cast throws
		// ClassCastException.
		IEditorPart editor = ((DefaultEditDomain) owner.getViewer()
				.getEditDomain()).getEditorPart();
		ExtendedActions extendedActions = editor
				.getAdapter(ExtendedActions.class);
		// Falls back to the platform adapter manager, which may load the adapter's plug-in, when
		// the editor itself returns no adapter.
		if (extendedActions == null) {
			extendedActions = (ExtendedActions) Platform.getAdapterManager()
					.loadAdapter(editor, ExtendedActions.class.getName());
		}

		// With no adapter the container gets no icons but still receives its layout and border.
		if (extendedActions != null) {
			
			// Invisible placeholder figure ahead of the visible images
			Image img = owner.getViewer().getResourceManager().createImage(COMMENTS_IMAGE);
			HighlightImageFigure imgFigure = new HighlightImageFigure(img);
			imgFigure.setInsets(ButtonBorder.TOOLBAR.getInsets(imgFigure));
			add(imgFigure);
			imgFigure.setVisible(false);
			
			// Each icon is added only when the editor lists its action id, so the row order is
			// comments, links, requirements.
			if (extendedActions.getDecoratorActionIds().contains(Highlight.COMMENT.getActionId())) {
				img = owner.getViewer().getResourceManager().createImage(COMMENTS_IMAGE);
				imgFigure = new HighlightImageFigure(img);
				imgFigure.setInsets(ButtonBorder.TOOLBAR.getInsets(imgFigure));
				add(imgFigure);
				highlightFigureMap.put(Highlight.COMMENT, imgFigure);
			}
			if (extendedActions.getDecoratorActionIds().contains(Highlight.LINK.getActionId())) {
				img = owner.getViewer().getResourceManager().createImage(LINKS_IMAGE);
				imgFigure = new HighlightImageFigure(img);
				imgFigure.setInsets(ButtonBorder.TOOLBAR.getInsets(imgFigure));
				add(imgFigure);
				highlightFigureMap.put(Highlight.LINK, imgFigure);
			}
			if (extendedActions.getDecoratorActionIds().contains(Highlight.REQUIREMENT.getActionId())) {
				img = owner.getViewer().getResourceManager().createImage(REQUIREMENTS_IMAGE);
				imgFigure = new HighlightImageFigure(img);
				imgFigure.setInsets(ButtonBorder.TOOLBAR.getInsets(imgFigure));
				add(imgFigure);
				highlightFigureMap.put(Highlight.REQUIREMENT, imgFigure);
			}
		}
			
		// Horizontal row with no gaps between icons, aligned to the bottom-right on the minor
		// axis.
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setSpacing(0);
		layout.setMinorAlignment(ToolbarLayout.ALIGN_BOTTOMRIGHT);		
		setLayoutManager(layout);
		
		// Margins are top 6, left 2, bottom 1, right 5.
		setBorder(new MarginBorder(6, 2, 1, 5));
	}
	
	public void addNotify() {
		super.addNotify();
		ownerFigure.addFigureListener(figureListener);
	}

	public void removeNotify() {
		ownerFigure.removeFigureListener(figureListener);
		super.removeNotify();
	}

	public void updateHighlightImages(HighlightRequest request) {
		for (Highlight highlight : Highlight.values()) {
			HighlightImageFigure imgFigure = highlightFigureMap.get(highlight);
			if (imgFigure != null) {
				// A count of zero or less hides the icon, because HighlightImageFigure.setCount
				// makes it invisible in that case.
				int count = request.getHighlightInfo(highlight);
				imgFigure.setCount(count);
			}
		}
	}

	public void setLocator(Locator locator) {
		this.locator = locator;
		revalidate();
	}

	/**
	 * Relocates on every call, even when already valid, and before super.validate, so the children
	 * are laid out in the new bounds.
	 */
	public void validate() {
		if (locator != null) {
			locator.relocate(this);
		}
		super.validate();
	}

}
