/*
 * Builds a draw2d figure tree straight from a rich-text model tree without edit parts, reusing the
 * static figure and visual helpers of the edit part classes. buildFigure binds a factory to a
 * resource manager and calls build. build creates a node's figure, adds it to the parent and
 * recurses into container children through the content pane. Table rows get no figure of their
 * own, so their cells land directly in the table figure with cell constraints. Inline font figures
 * derive their font from the parent figure, so each parent must be added and have a font before
 * its children are built.
 */
package com.ibm.rdm.ui.richtext.editparts;

import com.ibm.rdm.draw2d.text.BlockFlow;
import com.ibm.rdm.draw2d.text.FlowTable;
import com.ibm.rdm.draw2d.text.TableCell;
import com.ibm.rdm.draw2d.text.TextFlow;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Bold;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.Italics;
import com.ibm.rdm.richtext.model.LineBreak;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.Span;
import com.ibm.rdm.richtext.model.StrikeThrough;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.richtext.model.Underline;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.richtext.actions.RichTextActionIds;
import com.ibm.rdm.ui.richtext.figures.ResizableImageFigure;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;

public class RichTextFigureFactory {
	protected ResourceManager rsrcMgr;
	
	public RichTextFigureFactory(ResourceManager mgr) {
		rsrcMgr = mgr;
	}

	public static IFigure buildFigure(FlowType model, IFigure parent, ResourceManager mgr) {
		return new RichTextFigureFactory(mgr).build(model, parent);
	}
	
	/**
	 * Returns the figure made for this node, or null for rows and unhandled types; the caller's
	 * parent receives the figure as a side effect.
	 */
	protected IFigure build(FlowType model, IFigure parent) {
		IFigure fig = createFigure(model, parent);
		if(fig != null) {
			parent.add(fig);
			// The cell constraint is set after add, because the parent here is the table figure
			// whose layout places cells by row and column.
			if (model instanceof TableData) {
				parent.setConstraint(fig, TableDataPart.getConstraintForCell(
						(TableData) model, (TableCell) fig, parent));
			}
			if (model instanceof FlowContainer) {
				List<FlowType> children = ((FlowContainer) model).getChildren();
				// An empty Paragraph gets a new TextRun added to the model itself, not only to the
				// figure, so it still produces a text figure to hold a caret.
				if (children.size() == 0 && (model instanceof Paragraph)) {
					children.add(RichtextFactory.eINSTANCE.createTextRun());
				}
				IFigure contentPane = findContentPane(model, fig);

				for (int i = 0; i < children.size(); i++) {
					build(children.get(i), contentPane);
				}
			}

		} else if (model instanceof TableRow) {
			// A row has no figure, so its cells are built into the parent (the table figure), and
			// findContentPane returns that parent unchanged since a row is not a Body.
			List<FlowType> children = ((FlowContainer) model).getChildren();
			IFigure contentPane = findContentPane(model, parent);

			for (int i = 0; i < children.size(); i++) {
				build(children.get(i), contentPane);
			}
		}
		
		return fig;
	}

	/**
	 * Picks a figure by the same kind of ordered instanceof chain as the edit part factory and
	 * applies the matching part's static refresh so the figure looks as it would under an edit
	 * part.
	 */
	protected IFigure createFigure(FlowType model, IFigure parent){
		if(model instanceof TextRun || model instanceof LineBreak){
			TextFlow tf = AbstractFlowLeafPart.createFig();
			AbstractFlowLeafPart.refreshVisuals(tf,(FlowLeaf) model);
			return tf;
		}
		else if(model instanceof Bold || model instanceof Italics || model instanceof Span){
			IFigure fig = InlineContainerPart.createFig();
			// The font is derived from the parent figure's font, so the parent must already report
			// a font here.
			refreshFont(fig, model, parent);
			FontStyleEditPart.refreshVisuals(fig, model);
			return fig;
		}
		else if(model instanceof Body)
			return BodyEditPart.createFig();
		else if(model instanceof ListItem){
				BlockFlow flow = ListItemEditPart.createFig((ListItem) model);
				ListItemEditPart.refreshVisuals(flow,(ListItem) model);
				return flow;
		}
		else if(model instanceof Table)
			return TablePart.createFig(model);
		else if(model instanceof TableData)
			return TableDataPart.createFig((TableData)model);
		else if(model instanceof BlockEntity){
			BlockFlow figure = BlockContainerPart.createFig((FlowContainer)model);
			BlockContainerPart.refreshVisuals(figure, model);
			return figure;
		}
		else if(model instanceof Anchor) {
			final Anchor anchor = (Anchor)model;
			IFigure figure = AnchorEditPart.createFig();
			InlineContainerPart.refreshBorder(figure);
			AnchorEditPart.refreshVisuals(figure, anchor);
			figure.addMouseListener(new MouseListener.Stub() {
				@Override
				public void mousePressed(MouseEvent me) {
					// getState must equal CTRL exactly, so a left press with any other modifier
					// also held is left to other handlers.
					if (me.button == 1 && me.getState() == SWT.CTRL) {
						me.consume();						
					}
				}
				// On release the state still includes the released button, which is why the test
				// combines CTRL with BUTTON1 instead of reading me.button.
				@Override
				public void mouseReleased(MouseEvent me) {
					// Ctrl+click on the link opens its target
					if (me.getState() == (SWT.CTRL | SWT.BUTTON1)) {
						EditorInputHelper.openEditor(anchor.getHref());
						me.consume();
					}
				}
			});
			return figure;
		}
		else if(model instanceof ImageType) {
			IFigure figure = ImageTypePart.createFig(getResourceManager());
			// The image figure is expected as the first child of the figure that ImageTypePart
			// builds.
			ResizableImageFigure imgFig = (ResizableImageFigure)figure.getChildren().get(0);
			try {
				// If the model's descriptor cannot be turned into an image, the catch below shows
				// the not-found icon in its place.
				imgFig.setImage(getResourceManager().createImage(ImageTypePart.calculateDescriptor((ImageType)model)));
			} catch (DeviceResourceException e) {
				// fall back to the image-not-found icon
				imgFig.setImage(getResourceManager().createImage(RichTextActionIds.ICON_IMAGE_NOT_FOUND));
			}
			return figure;
		}
		else if(model instanceof StrikeThrough) {
			IFigure figure = InlineContainerPart.createFig();
			StrikeThroughEditPart.refreshBorder(figure);
			return figure;
		}
		else if(model instanceof Underline) {
			IFigure fig = InlineContainerPart.createFig();
			InlineContainerPart.refreshBorder(fig);
			return fig;
		}
		return null;
	}
	
	/**
	 * A Body's children belong two levels down, in the first child of its first child; every other
	 * figure is its own content pane.
	 */
	protected IFigure findContentPane(FlowType model, IFigure fig) {
		if (model instanceof Body) {
			List children = fig.getChildren();
			return (IFigure) ((IFigure) children.get(0)).getChildren().get(0);
		}
		return fig;
		
	}
	
	protected ResourceManager getResourceManager() {
		return rsrcMgr;
	}
	/**
	 * Starts from the first FontData of the parent's font, then ORs in SWT.BOLD or SWT.ITALIC, or
	 * for a Span takes its font height if set and its font name if non-null. For example, a parent
	 * font of Arial 10 normal gives Arial 10 bold under Bold, and Arial 14 normal under a Span
	 * whose height is 14 and whose name is null. The font comes from JFace's shared resource
	 * manager, not rsrcMgr.
	 */
	protected void refreshFont(IFigure fig,Object model,IFigure parent){
		FontData data =parent.getFont().getFontData()[0];
		int style=data.getStyle();
		int height=data.getHeight();
		String name=data.getName();
		
		if(model instanceof Bold)
			style|=SWT.BOLD;
		else if(model instanceof Italics)
			style|=SWT.ITALIC;
		else if(model instanceof Span){
			Span span=(Span) model;
			if(span.eIsSet(RichtextPackage.Literals.SPAN__FONT_HEIGHT))
				height=span.getFontHeight();
			if(span.getFontName()!=null)
				name=span.getFontName();
		}
	
		FontData newData=new FontData(name,height, style);
		ResourceManager mgr=JFaceResources.getResources();
		if (data != null) {
			FontDescriptor fontdesc= FontDescriptor.createFrom(newData);
			try {
				// If the font cannot be created, the figure's own font stays unset.
				fig.setFont(mgr.createFont(fontdesc));
			} catch (DeviceResourceException e) {

			}
		}
	}

}
