/*
 * Builds and refreshes the BlockFlow figure for block-level rich-text containers such as
 * paragraphs, headings, quotes and lists. The figure's font and border are chosen from the model's
 * type and its parent. The side margin comes from the nearest BodyEditPart. getModelChildren gives
 * empty mixed containers and list items a placeholder text run, and ignoreRefresh keeps
 * refreshVisuals quiet while that run is added.
 */
package com.ibm.rdm.ui.richtext.editparts;

import com.ibm.rdm.draw2d.text.BlockFlow;
import com.ibm.rdm.richtext.model.AlignmentEnum;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.BlockMixedContainer;
import com.ibm.rdm.richtext.model.BlockQuote;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Heading1;
import com.ibm.rdm.richtext.model.Heading2;
import com.ibm.rdm.richtext.model.Heading3;
import com.ibm.rdm.richtext.model.Heading4;
import com.ibm.rdm.richtext.model.ListEntity;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.ui.gef.editparts.VisualProperty;
import com.ibm.rdm.ui.gef.handles.ShapeDecorationLocator;
import com.ibm.rdm.ui.gef.highlight.HighlightEditPolicy;
import com.ibm.rdm.ui.richtext.figures.BlockUnderlineBorder;
import com.ibm.rdm.ui.richtext.fonts.FontPreferences;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.swt.graphics.Font;

public class BlockContainerPart<TEObject extends FlowContainer> extends
		FlowContainerPart<TEObject> {
	/**
	 * Set only inside getModelChildren; refreshVisuals(List) returns at once while it is true.
	 */
	private boolean ignoreRefresh = false;

	public BlockContainerPart(EObject model) {
		super(model);
	}

	@Override
	protected void createEditPolicies() {
		// Strips the feedback insets and the image border, and places the decoration at the host
		// figure's area inside its insets, moved 5 pixels down.
		installEditPolicy("Highlight", new HighlightEditPolicy() { //$NON-NLS-1$
					@Override
					protected IFigure createFeedbackFigure() {
						IFigure result = super.createFeedbackFigure();
						feedback.setInsets(IFigure.NO_INSETS);
						imgContainer.setBorder(null);
						imgContainer
								.setLocator(new ShapeDecorationLocator(
										getHostFigure()) {
									protected Rectangle processBounds(
											IFigure fig) {
										return fig.getBounds().getCropped(
												fig.getInsets()).translate(0, 5);
									}
								});
						return result;
					}
				});
	}

	protected IFigure createFigure() {
		return createFig((FlowContainer) this.getModel(), getMargin());
	}

	/**
	 * Returns the nearest ancestor that is a <code>BodyEditPart</code>.
	 * @return the nearest ancestor that is a <code>BodyEditPart</code>, or <code>null</code>.
	 */
	private BodyEditPart getBodyEditPart() {
		// Walks up the parent chain from this part; the result is null when no BodyEditPart lies
		// above it.
		BodyEditPart part = null;
		EditPart currPart = this;
		while (currPart != null && !(currPart instanceof BodyEditPart))
			currPart = currPart.getParent();
		if (currPart instanceof BodyEditPart)
			part = (BodyEditPart) currPart;
		return part;
	}

	/**
	 * Falls back to 20 when there is no body ancestor, the same value the single-argument
	 * createFig uses.
	 */
	private int getMargin() {
		BodyEditPart part = getBodyEditPart();
		if (part == null)
			return 20;
		return getBodyEditPart().getMargin();
	}

	protected static BlockFlow createFig(FlowContainer model) {
		return createFig(model, 20);
	}

	/**
	 * The left margin applies to every styled type, the right margin only when the parent is a
	 * Body or TableData, and the vertical spacing depends on the type. With margin 20, a Paragraph
	 * in a Body gets 8/20/8/20 and a BlockQuote in a Body gets 0/60/0/60. A BlockMixedContainer
	 * directly in a ListItem gets no border, except a Heading2, which keeps its underline border
	 * with zero vertical spacing. BlockQuote and ListEntity ignore that rule. Types not listed get
	 * no border.
	 */
	protected static BlockFlow createFig(FlowContainer model, int margin) {
		BlockFlow fig = new BlockFlow();
		//ListItem children do not need extra margin if they are blocks (would be 2 levels below Body)
		boolean noMargin = (model instanceof BlockMixedContainer && model.getParent() instanceof ListItem);
		// Only apply the right margin if the parent is a Body or a TableData.
		int rightMargin = ((model.getParent() != null && model.getParent() instanceof Body) || model.getParent() instanceof TableData) ? margin
				: 0;
		if (model instanceof Heading1) {
			fig.setFont(FontPreferences.getInstance().getHeading1Font());
			if (!noMargin)
				fig.setBorder(new MarginBorder(14, margin, 14, rightMargin));

		} else if (model instanceof Heading2) {
			fig.setFont(FontPreferences.getInstance().getHeading2Font());
			if (noMargin)
				fig.setBorder(new BlockUnderlineBorder(0, margin, 0,
						rightMargin));
			else
				fig.setBorder(new BlockUnderlineBorder(10, margin, 10,
						rightMargin));
		} else if (model instanceof Heading3) {
			fig.setFont(FontPreferences.getInstance().getHeading3Font());
			if (!noMargin)
				fig.setBorder(new MarginBorder(10, margin, 10, rightMargin));
		} else if (model instanceof Heading4) {
			fig.setFont(FontPreferences.getInstance().getHeading4Font());
			if (!noMargin)
				fig.setBorder(new MarginBorder(8, margin, 8, rightMargin));
		} else if (model instanceof BlockQuote) {
			fig.setBorder(new MarginBorder(0, 40 + margin, 0, 40 + rightMargin));
		} else if (model instanceof Paragraph) {
			if (!noMargin)
				fig.setBorder(new MarginBorder(8, margin, 8, rightMargin));
		} else if (model instanceof ListEntity) {
			// Nested lists get no extra vertical spacing.
			if (model.getParent() instanceof ListEntity)
				fig.setBorder(new MarginBorder(0, margin, 0, rightMargin));
			else
				fig.setBorder(new MarginBorder(8, margin, 8, rightMargin));
		}
		return fig;
	}

	protected Font getFontForModel() {
		return FontPreferences.getInstance()
				.getFontForModel((FlowType) getModel());
	}

	public BlockFlow getFigure() {
		return (BlockFlow) super.getFigure();
	}

	/**
	 * Only models still attached to a resource get the placeholder, so a container that has been
	 * deleted is not refilled. The run is added to the list returned by the superclass.
	 */
	protected List getModelChildren() {
		List children = super.getModelChildren();
		if (children.isEmpty()) {
			Object _model = getModel();
			if (((FlowContainer) _model).eResource() != null
					&& (_model instanceof BlockMixedContainer || _model instanceof ListItem)) {
				// add a text run. This is to make all containers
				// not empty so users can add text to them
				// if the model is destroyed (e.g., body level deletion) then
				// don't do this action
				try {
					this.ignoreRefresh = true;
					children.add(RichtextFactory.eINSTANCE.createTextRun());
				} finally {
					ignoreRefresh = false;
				}
			}
		}
		return children;
	}

	/**
	 * Alignments other than left, center or right, null included, map to 0.
	 */
	public static void refreshVisuals(BlockFlow figure, Object model) {
		AlignmentEnum alignment = ((BlockEntity) model).getAlignment();
		int val = 0;
		if (alignment == AlignmentEnum.LEFT) {
			val = PositionConstants.ALWAYS_LEFT;
		} else if (alignment == AlignmentEnum.CENTER) {
			val = PositionConstants.CENTER;
		} else if (alignment == AlignmentEnum.RIGHT) {
			val = PositionConstants.ALWAYS_RIGHT;
		}
		figure.setHorizontalAligment(val);
	}
	@Override
	public void refreshVisuals(List<VisualProperty> features) {
		if (ignoreRefresh)
			return;
		// A null preference font leaves the figure's current font in place; the font is set before
		// the superclass refresh and the alignment update.
		Font font = getFontForModel();
		if (font != null)
			getFigure().setFont(font);
		super.refreshVisuals(features);
		refreshVisuals(getFigure(), getModel());
	}

}
