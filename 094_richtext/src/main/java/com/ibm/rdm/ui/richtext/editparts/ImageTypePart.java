/*
 * Shows an image element of the rich-text model as a leaf in the text flow. The leaf spans caret
 * offsets 0 (before the image) and 1 (after it), and its figure is a flow adapter holding a
 * resizable image figure. refreshVisuals turns the model URI into an image descriptor, creates the
 * image through the part's resource manager and sets a location tooltip. Caret searches are
 * answered inside those two offsets and passed to the parent text part once they leave the image.
 * When the selection covers just this image, the caret is hidden and resize handles go on the
 * handle layer; control-click opens the URI in an editor.
 */
package com.ibm.rdm.ui.richtext.editparts;

import com.ibm.icu.text.BreakIterator;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.draw2d.text.CaretInfo;
import com.ibm.rdm.draw2d.text.FlowAdapter;
import com.ibm.rdm.gef.text.CaretRequest;
import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.gef.text.SearchResult;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.figures.TooltipFigure;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.actions.RichTextActionIds;
import com.ibm.rdm.ui.richtext.editpolicies.ResizeImageEditPolicy;
import com.ibm.rdm.ui.richtext.figures.DebugTagBorder;
import com.ibm.rdm.ui.richtext.figures.ImageTypeFlowAdapter;
import com.ibm.rdm.ui.richtext.figures.ResizableImageFigure;
import com.ibm.rdm.ui.richtext.handles.HandleKit;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;

/**
 * An editpart representing a top level image url in the model.
 * 
 * 
 */
public class ImageTypePart<TEObject extends ImageType> extends FlowTypePart<TEObject> {

	/**
	 * Set in createFigure. Later steps use it to set the image, and deactivate disposes it.
	 */
	protected ResizableImageFigure imgFig;

	/**
	 * The descriptor now shown. setImageDescriptor compares it by identity to skip reloads, and it
	 * is released when replaced and in removeNotify.
	 */
	protected ImageDescriptor descriptor;

	public ImageTypePart(EObject model) {
		super(model);
	}

	protected TooltipFigure createTooltipFigure() {
		return new TooltipFigure(getResourceManager());
	}

	/**
	 * Created on first use and reused; refreshTooltip clears its lines before adding new ones.
	 */
	private TooltipFigure tooltip;

	protected TooltipFigure getTooltipFigure() {
		if (tooltip == null)
			tooltip = createTooltipFigure();
		return tooltip;
	}

	protected void createEditPolicies() {
		super.createEditPolicies();
		// Taking the primary drag role lets a drag on the selection handles resize the image.
		installEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE, new ResizeImageEditPolicy());
	}

	protected IFigure createFigure() {
		IFigure figure = createFig(getResourceManager());

		// The cast depends on createFig adding the ResizableImageFigure as the adapter's first
		// child.
		imgFig = (ResizableImageFigure) figure.getChildren().get(0);

		return figure;
	}

	protected static IFigure createFig(ResourceManager mgr) {
		ImageTypeFlowAdapter fig = new ImageTypeFlowAdapter();
		// StackLayout gives the image figure the adapter's client area.
		fig.setLayoutManager(new StackLayout());

		IFigure imgFig = new ResizableImageFigure(mgr);
		fig.add(imgFig);
		fig.setCursor(Cursors.ARROW);
		return fig;
	}

	/**
	 * Handles come off the handle layer before deactivation so none are left behind; the image
	 * figure is disposed last.
	 */
	public void deactivate() {
		removeSelectionHandles();

		super.deactivate();
		imgFig.dispose();
	}

	protected boolean caretVisibility = true;

	/**
	 * The trailing argument is ignored and false is always passed. Visibility follows
	 * caretVisibility, which setSelection turns off while the image itself is selected.
	 */
	public CaretInfo getCaretPlacement(int offset, boolean trailing) {
		CaretInfo info = getFigure().getCaretPlacement(offset, false);
		info.setVisible(caretVisibility);
		return info;
	}

	protected String getDebugText() {
		return "img"; //$NON-NLS-1$
	}

	@Override
	public DragTracker getDragTracker(Request request) {
		// Control plus button 1 opens the image instead of selecting it. Any other press marks the
		// figure as a single selection, and selection runs on every press rather than only
		// conditionally.
		return new ImageDragTracker(this) {

			protected void performConditionalSelection() {
				performSelection();
			}

			protected boolean handleButtonDown(int button) {
				if (getCurrentInput().isControlKeyDown() && button == 1) {
					performOpen();
					return true;
				}
				ImageTypePart.this.getFigure().setSingleSelection(true);
				return super.handleButtonDown(button);
			}

			protected void performSelection() {
				// The range 0 to 1 begins and ends in this part with begin different from end,
				// which is the case setSelection checks before it shows handles.
				TextLocation begin = new TextLocation(ImageTypePart.this, 0);
				TextLocation end = new TextLocation(ImageTypePart.this, 1);
				((GraphicalTextViewer) getCurrentViewer()).setSelectionRange(new SelectionRange(begin, end, true, false));
			}

		};
	}

	public ImageTypeFlowAdapter getFigure() {
		return (ImageTypeFlowAdapter) super.getFigure();
	}

	public TextEditPart getParent() {
		return (TextEditPart) super.getParent();
	}

	/**
	 * Request types not listed here go straight to the parent text part.
	 */
	public void getTextLocation(CaretRequest search, SearchResult result) {
		if (search.getType() == CaretRequest.LINE_BOUNDARY)
			searchLineBoundary(search, result);
		else if (search.getType() == CaretRequest.COLUMN)
			searchColumn(search, result);
		else if (search.getType() == CaretRequest.ROW)
			searchRow(search, result);
		else if (search.getType() == CaretRequest.WORD_BOUNDARY)
			searchWordBoundary(search, result);
		else if (search.getType() == CaretRequest.LOCATION)
			searchLocation(search, result);
		else
			getParent().getTextLocation(search, result);
	}

	/**
	 * A width and height both at or below 1 count as unset, and the preferred size is cleared to
	 * null. For example, 0x0 or 1x1 clears it, while 200x1 sets 200x1.
	 */
	protected void refreshConstraint() {
		int height = ((ImageType) getModel()).getHeight();
		int width = ((ImageType) getModel()).getWidth();
		if (width <= 1 && height <= 1)
			imgFig.setPreferredSize(null);
		else
			imgFig.setPreferredSize(width, height);
	}

	protected void performOpen() {
		getViewer().setCursor(Cursors.WAIT);
		EditorInputHelper.openEditor(((ImageType) getModel()).getUri());
		getViewer().setCursor(null);
	}

	protected void refreshImage() {
		setImageDescriptor(calculateDescriptor((ImageType) getModel()));
	}

	/**
	 * A null URI removes the tooltip entirely.
	 */
	protected void refreshTooltip(URI uri) {
		if (uri != null) {
			TooltipFigure tooltipFigure = getTooltipFigure();
			tooltipFigure.clearLines();

			tooltipFigure.addLine(Messages.ImageTypePart_Location, uri.toString());
			getFigure().setToolTip(tooltipFigure);
		} else {
			getFigure().setToolTip(null);
		}
	}

	/**
	 * The adapter manager may supply a descriptor for the URL; otherwise one is made from the URL
	 * directly. A malformed URI throws MalformedURLException, an IOException, which is logged. A
	 * null URI or a failed lookup falls back to the not-found icon, so the result is never null.
	 */
	public static final ImageDescriptor calculateDescriptor(ImageType model) {
		ImageDescriptor desc = null;
		URI uri = model.getUri();
		try {
			if (uri != null) {

				URL url = new URL(uri.toString());
				desc = (ImageDescriptor) Platform.getAdapterManager().loadAdapter(url, ImageDescriptor.class.getName());
				if (desc == null)
					desc = ImageDescriptor.createFromURL(url);
			}
		} catch (IOException e) {
			RDMPlatform.log("com.ibm.rdm.ui.richtext", e); //$NON-NLS-1$
		}

		if (desc == null)
			desc = RichTextActionIds.ICON_IMAGE_NOT_FOUND;
		return desc;
	}

	/**
	 * The debug border is added only when the figure has no border, and any border is removed when
	 * debug mode is off.
	 */
	protected void refreshVisuals() {
		super.refreshVisuals();
		refreshImage();
		refreshTooltip(((ImageType) getModel()).getUri());

		boolean debug = inDebugMode();
		if (debug && getFigure().getBorder() == null) {
			getFigure().setBorder(new DebugTagBorder(getDebugText()));
		} else if (!debug && getFigure().getBorder() != null) {
			getFigure().setBorder(null);
		}
	}

	/**
	 * Releases the descriptor through the resource manager and empties the tooltip's lines.
	 */
	public void removeNotify() {
		super.removeNotify();

		if (descriptor != null)
			getResourceManager().destroy(descriptor);

		if (getFigure().getToolTip() instanceof TooltipFigure) {
			((TooltipFigure) getFigure().getToolTip()).clearLines();
		}

	}

	/**
	 * In a recursive search that enters the image, forward travel lands at 0 and backward at 1,
	 * with trailing opposite to the direction. In a recursive search that does not enter it, the
	 * caret lands on the far side. A non-recursive search moves within the image, for example
	 * forward from 0 to 1. From 1 going forward it defers to the parent, which continues past the
	 * image.
	 */
	private void searchColumn(CaretRequest search, SearchResult result) {
		result.trailing = search.isForward;
		if (search.isRecursive) {
			if (search.isInto) {
				result.trailing = !search.isForward;
				if (search.isForward)
					result.location = new TextLocation(this, 0);
				else
					result.location = new TextLocation(this, 1);
				result.bestMatchFound = true;
			} else {
				// TODO think about trailing
				if (search.isForward)
					result.location = new TextLocation(this, 1);
				else
					result.location = new TextLocation(this, 0);
				result.bestMatchFound = true;
			}
		} else {
			if (search.isForward && search.where.offset < 1) {
				result.location = new TextLocation(this, 1);
				result.bestMatchFound = true;
			} else if (!search.isForward && search.where.offset > 0) {
				result.location = new TextLocation(this, 0);
				result.bestMatchFound = true;
			} else {
				getParent().getTextLocation(search, result);
			}
		}
	}

	/**
	 * The location is set only when the point's y, in figure coordinates, equals the figure's
	 * baseline; otherwise the result is left unchanged.
	 */
	private void searchLineBoundary(CaretRequest search, SearchResult result) {
		if (search.isRecursive) {
			Point where = search.getLocation().getCopy();
			FlowAdapter flow = getFigure();
			flow.translateToRelative(where);

			result.trailing = search.isForward;
			if (where.y == flow.getBaseline())
				result.location = new TextLocation(this, search.isForward ? 1 : 0);

		} else
			getParent().getTextLocation(search, result);
	}

	/**
	 * Returns 0 when y lies within the rectangle's vertical span. With rect.y=10 and height 20
	 * (bottom 30), y=5 gives 5, y=20 gives 0 and y=35 gives 5.
	 */
	private int vDistanceBetween(Rectangle rect, int y) {
		if (y < rect.y)
			return rect.y - y;

		return Math.max(0, y - rect.bottom());
	}

	private void searchLocation(CaretRequest search, SearchResult result) {
		Point pt = search.getLocation().getCopy();
		FlowAdapter fig = getFigure();
		fig.translateToRelative(pt);

		// If an earlier match exists and this image is vertically farther than that match's
		// proximity height, the search is marked finished.
		if (result.location != null) {
			if (vDistanceBetween(fig.getBoxBounds(), pt.y) > result.proximity.height) {
				result.bestMatchFound = true;
				return;
			}
		}

		// A hit counts as the best match only when both proximity values are 0 after getOffset has
		// been given them.
		int offset = fig.getOffset(pt, result.proximity);
		if (offset != -1) {
			result.trailing = offset == 1;
			result.location = new TextLocation(this, offset);
			result.bestMatchFound = result.proximity.width == 0 && result.proximity.height == 0;
			if (result.bestMatchFound)
				return;
		}
		// A non-recursive search restarts from this part's end when moving forward, or its start
		// when moving backward, and continues in the parent.
		if (!search.isRecursive) {
			search.setReferenceTextLocation(this,
					search.isForward ? getLength() : 0);
			getParent().getTextLocation(search, result);
		}
	}

	private void searchRow(CaretRequest search, SearchResult result) {
		if (search.isRecursive) {
			Point where = search.getLocation().getCopy();
			FlowAdapter fig = getFigure();
			fig.translateToRelative(where);

			// Only a recursive search is handled here. The caret's baseline distance from the
			// search point is compared with the best match so far.
			int offset = fig.getLineOffset(where, search.isForward);
			if (offset != -1) {
				CaretInfo info = getCaretPlacement(offset, offset == 1);

				int vDistance = Math.abs(info.getBaseline() - search.getLocation().y);
				// A candidate farther away than the best row ends the search. A closer row wins,
				// and on the same row the smaller horizontal distance wins. For example, with
				// proximity (10, 4), a candidate at v=4, h=6 replaces the match, but one at v=4,
				// h=12 does not.
				if (vDistance > result.proximity.height) {
					result.bestMatchFound = true;
				} else {
					int hDistance = Math.abs(info.getX() - search.getLocation().x);
					if (vDistance < result.proximity.height
							|| (vDistance == result.proximity.height && hDistance < result.proximity.width)) {
						result.trailing = offset == 1;
						result.location = new TextLocation(this, offset);
						result.proximity.width = hDistance;
						result.proximity.height = vDistance;
					}
				}
			}

		} else
			getParent().getTextLocation(search, result);
	}

	private void searchWordBoundary(CaretRequest search, SearchResult result) {
		// Entering the image lands at its start when moving forward, or at its text length when
		// moving backward.
		if (search.isInto) {
			result.bestMatchFound = true;
			if (search.isForward) {
				result.trailing = false;
				result.location = new TextLocation(this,
						0);
			} else {
				result.trailing = true;
				result.location = new TextLocation(this, ((ImageType) getModel()).getTextLength());
			}
			return;
		}
		// Past this point only a caret already inside this image is handled. Stepping back from
		// offset 1 stops at 0, just before the image.
		if (search.where.part != this)
			return;
		if (search.where.offset == 1 && !search.isForward) {
			result.location = new TextLocation(this, 0);
			result.trailing = false;
			result.bestMatchFound = true;
			return;
		}
		FlowContainer block = ((ImageType) getModel()).getContainingBlock();
		// The containing block's text is scanned without its last character.
		int blockLength = block.getTextLength() - 1;
		StringBuilder builder = new StringBuilder();
		block.getText(builder, 0, blockLength);

		// Shares the static word iterator, creating it lazily; its text is reset on every call.
		if (AbstractFlowLeafPart.wordIterator == null)
			AbstractFlowLeafPart.wordIterator = BreakIterator.getWordInstance();
		String text = builder.toString();
		AbstractFlowLeafPart.wordIterator.setText(text);

		// The caret offset is converted to be relative to the block, so the iterator's boundaries
		// line up with the scanned text.
		int offset = AbstractFlowLeafPart.makeRelative(search.where.offset,
				(FlowType) getModel(), block);
		// skip over word boundaries that land on whitespace
		do {
			offset = search.isForward ? AbstractFlowLeafPart.following(
					AbstractFlowLeafPart.wordIterator, offset, blockLength) : AbstractFlowLeafPart
					.preceding(AbstractFlowLeafPart.wordIterator, offset, blockLength);
		} while (offset > 0 && offset < blockLength && Character.isWhitespace(text.charAt(offset)));
		if (offset != -1) {
			// update where to new offset just found
			ModelLocation loc = block.mapToModel(offset, offset < blockLength);
			result.bestMatchFound = true;
			result.location = new TextLocation(
					(TextEditPart) getViewer().getEditPartRegistry().get(loc.model),
					loc.offset);
			result.trailing = false;
			return;
		}

		// Reached only when no boundary was found (offset -1).
		if (!search.isRecursive)
			getParent().getTextLocation(search, result);
	}

	/**
	 * The identity check stops repeated refreshVisuals calls from recreating the same image. The
	 * old descriptor is released before the new one is stored.
	 */
	protected void setImageDescriptor(ImageDescriptor desc) {
		if (descriptor == desc)
			return;

		if (descriptor != null)
			getResourceManager().destroyImage(descriptor);

		// replace with broken image icon
		if (desc == null) {
			desc = RichTextActionIds.ICON_IMAGE_NOT_FOUND;
		}

		descriptor = desc;
		Image img = null;
		// If the resource manager or SWT fails to create the image, the not-found icon's image is
		// used, while descriptor still holds the requested one.
		try {
			img = getResourceManager().createImage(descriptor);
		} catch (DeviceResourceException e) {
			img = getResourceManager().createImage(RichTextActionIds.ICON_IMAGE_NOT_FOUND);
		} catch (SWTException e) {
			img = getResourceManager().createImage(RichTextActionIds.ICON_IMAGE_NOT_FOUND);
		}

		setImage(img);
	}

	protected void setImage(Image image) {
		imgFig.setImage(image);
	}

	/**
	 * Existing handles are removed first, so calling this twice never leaves duplicate figures on
	 * the handle layer.
	 */
	private void addSelectionHandles() {
		removeSelectionHandles();
		IFigure layer = getLayer(LayerConstants.HANDLE_LAYER);
		handles = new ArrayList();
		HandleKit.addHandles(this, handles);
		for (int i = 0; i < handles.size(); i++) {
			layer.add((IFigure) handles.get(i));
		}
	}

	protected void removeSelectionHandles() {
		if (handles == null)
			return;
		IFigure layer = getLayer(LayerConstants.HANDLE_LAYER);
		for (int i = 0; i < handles.size(); i++) {
			layer.remove((IFigure) handles.get(i));
		}
		// Setting the list to null marks that no handles are shown, which makes later calls
		// no-ops.
		handles = null;
	}

	protected List handles;

	public void setSelection(int begin, int end) {
		if (isActive()) {
			SelectionRange range = ((GraphicalTextViewer) getViewer()).getSelectionRange()
					.getContracted();
			// The image is selected as an object only when the contracted range lies wholly in
			// this part and begin differs from end. In that case the caret is hidden, handles are
			// shown and the superclass is skipped; any other selection restores the caret and
			// normal text selection.
			if (range != null && range.begin.part == this && range.end.part == this && begin != end) {
				caretVisibility = false;
				addSelectionHandles();
			} else {
				caretVisibility = true;
				removeSelectionHandles();
				super.setSelection(begin, end);
			}
		}
	}
}
