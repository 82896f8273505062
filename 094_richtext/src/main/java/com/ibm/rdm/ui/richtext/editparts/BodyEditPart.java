package com.ibm.rdm.ui.richtext.editparts;

import com.ibm.rdm.draw2d.text.FlowPage;
import com.ibm.rdm.gef.text.CaretRequest;
import com.ibm.rdm.gef.text.SearchResult;
import com.ibm.rdm.richtext.model.BlockMixedContainer;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.ui.gef.editparts.VisualProperty;
import com.ibm.rdm.ui.richtext.editpolicies.BodyEditPolicy;
import com.ibm.rdm.ui.richtext.fonts.FontPreferences;

import java.util.List;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;

/**
 * The edit part corresponding to a Body node in the model, and the figure
 * encapsulates the root figure for the tree of blocks (inlines, etc...)
 *
 */
public class BodyEditPart extends FlowContainerPart<Body> {

	public static final int DEFAULT_MARGIN = 5;
	public static final int MARGIN = 20;
	
	private boolean ignoreRefresh = false;
	private int margin;
	private boolean marginSet = false;
	
	/**
	 * Creates a new BodyEditPart around a Body
	 * @param model - a body instance
	 */
	public BodyEditPart(EObject model) {
		super(model);
	}

	/**
	 * @see com.ibm.rdm.ui.gef.editparts.EMFEditPart#createEditPolicies()
	 */
	@Override
	protected void createEditPolicies() {
		installEditPolicy("textEditing", new BodyEditPolicy());
	}
	
	protected IFigure createFigure() {
		IFigure figure = createFig(getMargin());
		// The cast chain relies on the layout built by createFig: root figure, then the page layer
		// at child 0, then the FlowPage at its child 0. Changing that nesting breaks this lookup.
		this.contentPane = (FlowPage)((Figure)figure.getChildren().get(0)).getChildren().get(0);
		return figure;		
	}
	
	public int getMargin() {
		return this.marginSet ? this.margin : MARGIN;
	}

	public void setMargin(int margin) {
		this.margin = margin;
		// A negative margin clears the override, so getMargin falls back to MARGIN (20) and no
		// insets are touched.
		this.marginSet = margin >= 0;
		
		if (this.marginSet) {
			IFigure figure = getFigure();
			if (figure != null) {
				Border b = getContentPane().getBorder();
				if (b != null) {
					// The insets are edited in place, so this works only if the border returns its
					// live Insets object rather than a copy. With margin 10 both sides become 15.
					Insets i = b.getInsets(getContentPane());
					// The body pane keeps DEFAULT_MARGIN on top of the requested margin, matching
					// createFig: margin 20 gives 25 pixels per side.
					i.left = DEFAULT_MARGIN + margin;
					i.right = DEFAULT_MARGIN + margin;
				}					
			}
			
			for (EditPart part : (List<EditPart>)getChildren()) {
				if (part instanceof BlockContainerPart) {
					BlockContainerPart blockPart = (BlockContainerPart) part;
					IFigure fig = blockPart.getFigure();
					if (fig != null) {
						Border b = fig.getBorder();
						if (b != null) {
							Insets i = b.getInsets(fig);
							// Block figures take the raw margin with no DEFAULT_MARGIN added.
							i.left = margin;
							i.right = margin;
						}
					}
				}				
			}
			
		}

	}
	
	protected static IFigure createFig() {
		return createFig(MARGIN);
	}
	
	protected static IFigure createFig(int margin) {
		// the root figure holds a stacked layer with one entry. The entry is
		// the flow figure that renders the content.
		Figure figure = new Figure();

		BorderLayout layout = new BorderLayout();		
		figure.setLayoutManager(layout);		
		Layer page = new Layer();
		
		page.setFont(FontPreferences.getInstance().getBodyFont());

		page.setLayoutManager(new StackLayout());
		Figure contentPane = new FlowPage();
		
		// Horizontal padding is DEFAULT_MARGIN plus margin on each side; with the default MARGIN
		// that is 5 + 20 = 25.
		contentPane.setBorder(new MarginBorder(0,DEFAULT_MARGIN + margin,0,DEFAULT_MARGIN + margin));
		contentPane.setBackgroundColor(ColorConstants.white);
		contentPane.setOpaque(true);
		
		page.add(contentPane);		
		
		figure.add(page, BorderLayout.CENTER);	
		return figure;
	}
	
	/**
	 * Returns the flow figure rendering the block contents
	 */
	public IFigure getContentPane() {
		return this.contentPane;
	}	
	
	protected FlowPage contentPane;

	/**
	 * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#getModelChildren()
	 */
	@Override
	protected List getModelChildren() {
		List<FlowType> children = getModel().getChildren();
		// make sure that the last element in the list is a BlockMixedContainer, if it
		// is not, then add one
		if (children.isEmpty() || !(children.get(children.size() - 1) instanceof BlockMixedContainer)) {
			Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
			para.getChildren().add(RichtextFactory.eINSTANCE.createTextRun());
			
			try {
				
				// The add fires model notifications that would reach refreshVisuals while children
				// are still being computed; the flag suppresses that reentrant refresh.
				ignoreRefresh = true; // Adding a paragraph should not refresh visuals
				children.add(para);
				
			} finally {
				ignoreRefresh = false; //Unset in a finally to be safe.				
			}
		}

		return children;
	}
	
	@Override
	public void getTextLocation(CaretRequest search, SearchResult result) {

		// A document search is turned into a reversed, recursive column search into the body
		if (search.getType() == CaretRequest.DOCUMENT) {
			search.isInto = true;
			// The direction is flipped because the search now starts from the body and looks
			// inward.
			search.isForward = !search.isForward;
			search.isRecursive = true;
			search.setType(CaretRequest.COLUMN);
		}		
		
		super.getTextLocation(search, result);
	}

	@Override
	protected  boolean inDebugMode() {
		return getModel().isDebug();
	}

	@Override
	public void refreshVisuals(List<VisualProperty> features) {		
		//No refresh while the trailing paragraph is being added
		if (!ignoreRefresh) {
			super.refreshVisuals(features);			
		}
	}	
	
}
