/*
 * Shows a referenced rich-text artifact inline, read-only, as one block inside a text viewer.
 * createFigure checks that the model's URI exists and can be viewed. If so, it builds a nested
 * block from the artifact's body through ExtendedRichTextFigureFactory and adds a tooltip;
 * otherwise it shows a broken-reference placeholder. A dependency listener, added in activate and
 * removed in deactivate, rebuilds the figures through refreshFigures when the referenced URI
 * changes. Dragging selects the embed as a range in the surrounding text instead of entering it.
 */
package com.ibm.rdm.ui.richtext.ex.editparts;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.dependency.DependencyPlugin;
import com.ibm.rdm.core.dependency.IDependencyListener;
import com.ibm.rdm.draw2d.text.BlockFlow;
import com.ibm.rdm.draw2d.text.CaretInfo;
import com.ibm.rdm.draw2d.text.FlowAdapter;
import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.repository.client.utils.DefaultFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.URLRedirectorFactory;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ex.EmbeddedRichtext;
import com.ibm.rdm.ui.SetImageTooltipJob;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.editparts.VisualProperty;
import com.ibm.rdm.ui.gef.figures.BrokenReferenceFigure;
import com.ibm.rdm.ui.gef.figures.TooltipFigure;
import com.ibm.rdm.ui.richtext.editparts.AnchorEditPart;
import com.ibm.rdm.ui.richtext.editparts.FlowContainerPart;
import com.ibm.rdm.ui.richtext.editparts.Opener;
import com.ibm.rdm.ui.richtext.ex.Messages;
import com.ibm.rdm.ui.richtext.ex.figures.EmbeddedBackgroundBorder;
import com.ibm.rdm.ui.richtext.fonts.FontPreferences;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.TreeSearch;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.Request;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class EmbeddedRichtextEditPart extends FlowContainerPart<EmbeddedRichtext> {

	/**
	 * Copied onto every CaretInfo that getCaretPlacement returns; true by default.
	 */
	protected boolean caretVisibility = true;
	/**
	 * Reacts only when one of the affected URIs equals the model's URI. The rebuild is queued with
	 * asyncExec so figures change on the display thread. The break means at most one rebuild is
	 * queued per notification, even if the URI is listed twice.
	 */
	protected IDependencyListener listener = new IDependencyListener() {

		public void notifyAffected(URI[] affectedURIs) {
			for (URI uri : affectedURIs) {
				if (uri.equals(getModel().getUri())) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							refreshFigures();
						}
					});
					break;
				}
			}
		}
	};

	
	/**
	 * Passed on to the background border and to the figure factory for the body's children.
	 */
	protected IFetchPropertiesHelper fetchPropertiesHelper;
	protected URLRedirectorFactory urlRedirectorFactory;

	/**
	 * Uses the default fetch helper and a null redirector factory.
	 */
	public EmbeddedRichtextEditPart(EObject embed) {
		this(embed, DefaultFetchPropertiesHelper.INSTANCE, null);
	}

	/**
	 * @param fetchPropertiesHelper The fetchPropertiesHelper to set.
	 */
	public EmbeddedRichtextEditPart(EObject embed, IFetchPropertiesHelper fetchPropertiesHelper, URLRedirectorFactory urlRedirectorFactory) {
		super(embed);
		this.fetchPropertiesHelper = fetchPropertiesHelper;
		this.urlRedirectorFactory = urlRedirectorFactory;
	}
	
	public void activate() {
		super.activate();
		// Registered after the superclass activates; deactivate must remove it, or the listener
		// keeps this part reachable and keeps queuing refreshes.
		DependencyPlugin.getService().addDependencyListener(listener);
	}

	protected IFigure createBrokenReferenceFigure () {
		BrokenReferenceFigure fig = new BrokenReferenceFigure();
		// The error message names only the last URI segment; for a URI ending in "/spec/intro",
		// that is "intro".
		String name = getModel().getUri().lastSegment();
		fig.setErrorMessage(NLS.bind(Messages.EmbeddedRichtextEditPart_Not_found, name));
		return fig;
	}
	
	protected IFigure createBrokenReferenceAdapter () {
		FlowAdapter adapter = new FlowAdapter();
		adapter.setLayoutManager(new StackLayout());
		adapter.add(createBrokenReferenceFigure());
		// Adds 20 pixels of margin on the left and right, none on the top or bottom.
		adapter.setBorder(new MarginBorder(0, 20, 0, 20));
		return adapter;
	}
	
	protected IFigure createFigure () {
		// Returning null from findDescendantAtExcluding stops hit-testing from reaching child
		// figures, so mouse events land on the block itself.
		BlockFlow figure = new BlockFlow(){
			protected IFigure findDescendantAtExcluding(int x, int y,
					TreeSearch search) {
				return null;
			}
		};
		URI uri = getModel().getUri();
		
		// If the artifact is missing or cannot be viewed, the placeholder adapter is returned
		// instead of the BlockFlow, and no tooltip is attached.
		if ( DocumentUtil.exists(uri) && DocumentUtil.canViewArtifact(uri) ){
			// The rich-text block is child 0, and refreshFigures replaces it by that index.
			figure.add(createRichtextFigure());	
			createToolTip(figure);
		}
		else {
			return createBrokenReferenceAdapter ();
		}

		return figure;
	}

	protected IFigure createRichtextFigure () {
		BlockFlow figure = new BlockFlow(){
			protected IFigure findDescendantAtExcluding(int x, int y,
					TreeSearch search) {
				return null;
			}
		};
		IFigure parentFigure = getTextParent().getFigure();

		figure.setFont(FontPreferences.getInstance().getBodyFont());
		// Sets the left and right values of the insets reported by the parent's border to zero; a
		// null border or null insets skips this.
		Border parentBorder = parentFigure.getBorder();
		if (parentBorder != null) {
			Insets i = parentBorder.getInsets(parentFigure);
			if (i != null) {
				i.left = 0;
				i.right = 0;
			}
		}
		figure.setBorder(new EmbeddedBackgroundBorder(figure, getModel().getUri(), getViewer().getResourceManager(),fetchPropertiesHelper));
		figure.setOpaque(false);
		// Attaches an Opener for this part to the block's mouse events.
		figure.addMouseListener(new Opener(this));
		
		// Builds each child flow of the embedded body into this block, with the text parent as
		// edit parent. A nested embedded rich text comes back into this class through the factory.
		for (FlowType fig : getModel().getBody().getChildren()){
			ExtendedRichTextFigureFactory.buildFigure(fig, figure, getTextParent(), fetchPropertiesHelper, urlRedirectorFactory);
		}
		return figure;
	}
	
	protected void createToolTip (IFigure figure) {
		final TooltipFigure toolTip = new TooltipFigure(getResourceManager());
		
		// The override adds the shared footer line after the base tooltip content.
		SetImageTooltipJob job = new SetImageTooltipJob(toolTip, getModel().getUri()) {
			protected void constructTooltip(Object... values) {
				super.constructTooltip(values);
				toolTip.addLine(null, AnchorEditPart.TOOLTIP_FOOTER);
			}			
		};
		job.updateURI(getModel().getUri());
		figure.setToolTip(toolTip);
	}
	
	public void deactivate() {
		// Removed first, so no rebuild is queued while the part shuts down; the tooltip lines are
		// cleared afterwards.
		DependencyPlugin.getService().removeDependencyListener(listener);
		super.deactivate();
		if (this.getFigure().getToolTip() instanceof TooltipFigure) {
			((TooltipFigure) this.getFigure().getToolTip()).clearLines();
		}
	}
	
	public CaretInfo getCaretPlacement (int offset, boolean trailing) {
		CaretInfo info = super.getCaretPlacement(offset,trailing);
		info.setVisible(caretVisibility);
		return info;
	}

	public DragTracker getDragTracker(Request request) {
		return new DragEditPartsTracker (this) {
			// Turns every conditional selection into a plain selection.
			protected void performConditionalSelection() {
				performSelection();
			}
			
			protected void performSelection() {
				// The selection runs from the end of the preceding leaf to the start of the
				// following leaf, so it spans exactly the embed. If either neighbour is missing,
				// the selection stays unchanged.
				TextEditPart part1 = getPrecedingLeafNode(false, true);
				TextEditPart part2 = getFollowingLeafNode(false, true);
				if (part1 != null && part2 != null) {
					TextLocation begin = new TextLocation(part1, part1.getLength());
					TextLocation end = new TextLocation(part2, 0);
					((GraphicalTextViewer)getCurrentViewer()).setSelectionRange(new SelectionRange(begin, end, true, false)); 
				}
			}
		};
	}	

	/* (non-Javadoc)
	 * @see org.eclipse.gef.editparts.AbstractEditPart#getModelChildren()
	 */
	public List getModelChildren() {
		// Has no child edit parts; the content exists only as figures.
		return Collections.EMPTY_LIST;
	}

	protected TextEditPart getTextParent () {
		// The parent must be a TextEditPart, or the cast throws ClassCastException.
		return (TextEditPart)getParent(); 
	}

	public void performOpen () {
		EObject source = getModel().getBody();
		// An unresolved proxy body means the artifact could not be loaded, so a message is shown
		// instead of opening an editor.
		if ( source.eIsProxy() ){
			MessageDialog.openInformation(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					Messages.EmbeddedRichtextEditPart_OpenFailed,
					Messages.EmbeddedRichtextEditPart_ArtifactNotFound);
		}
		else {
			// Shows a wait cursor while the editor opens, then resets the cursor to null, the
			// viewer default.
			getViewer().setCursor(Cursors.WAIT);
			EditorInputHelper.openEditor(source.eResource().getURI());
			getViewer().setCursor(null);
		}
	}
	
	protected void refreshFigures() {
		// Does nothing on an inactive part, which covers notifications queued before deactivate.
		if (isActive()) {
			try {
				if (ResourceUtil.exists(new URL(getModel().getUri().toString()), true)){
					// If the resource exists, only child 0, the rich-text block, is swapped for a
					// fresh build.
					getFigure().remove((IFigure)getFigure().getChildren().get(0));
					getFigure().add(createRichtextFigure());
				} else {
					FlowAdapter adapter = new FlowAdapter();
					adapter.setLayoutManager(new StackLayout());
					adapter.add(createBrokenReferenceFigure());
					adapter.setBorder(new MarginBorder(0, 20, 0, 20));
					// If it is missing, all children are cleared and a placeholder like the one
					// createBrokenReferenceAdapter builds is added.
					getFigure().getChildren().clear();
					getFigure().add(adapter);
				}
			} catch (MalformedURLException e) {
				// A URI that does not form a valid URL is logged, and the figures are left as they
				// are.
				RDMPlatform.log("com.ibm.rdm.ui.richtext.ex", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * always readonly
	 */
	public boolean isReadOnly() {
		return true ;
	}

	public void refreshVisuals(List<VisualProperty> features) {
		super.refreshVisuals(features);
		// A null feature list means a full refresh, so the figures are rebuilt; a specific list
		// only refreshes those properties.
		if (features == null) {
			refreshFigures();
		}
	}
}
