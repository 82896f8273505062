/*
 * Extends the base rich-text figure factory so embedded elements found in a body are drawn by
 * creating an edit part for each, taking its figure and then deactivating it. buildFigure is the
 * static entry point that EmbeddedRichtextEditPart uses for each child flow. A nested embedded
 * rich text recurses back here through that edit part's createRichtextFigure. Other model types
 * fall through to the base factory.
 */
package com.ibm.rdm.ui.richtext.ex.editparts;

import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.URLRedirectorFactory;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ex.EmbeddedCollection;
import com.ibm.rdm.richtext.model.ex.EmbeddedDiagram;
import com.ibm.rdm.richtext.model.ex.EmbeddedRichtext;
import com.ibm.rdm.richtext.model.ex.EmbeddedStory;
import com.ibm.rdm.ui.richtext.editparts.RichTextFigureFactory;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.EditPart;

public class ExtendedRichTextFigureFactory extends RichTextFigureFactory {

	private EditPart editParent;
	private IFetchPropertiesHelper fetchPropertiesHelper;
	private URLRedirectorFactory urlRedirectorFactory;

	public ExtendedRichTextFigureFactory(EditPart part, IFetchPropertiesHelper fetchPropertiesHelper, URLRedirectorFactory urlRedirectorFactory) {
		// The given part must already belong to a viewer, because its resource manager is read
		// here.
		super((part.getViewer()).getResourceManager());
		this.editParent = part;
		this.fetchPropertiesHelper = fetchPropertiesHelper;
		this.urlRedirectorFactory = urlRedirectorFactory;
	}

	public static IFigure buildFigure(FlowType model, IFigure parent, EditPart editParent, IFetchPropertiesHelper fetchPropertiesHelper, URLRedirectorFactory urlRedirectorFactory) {
		return new ExtendedRichTextFigureFactory(editParent, fetchPropertiesHelper, urlRedirectorFactory).build(model, parent);
	}

	protected IFigure createFigure(FlowType model, IFigure parent) {

		if (model instanceof EmbeddedCollection) {
			EmbeddedCollectionEditPart editPart = new EmbeddedCollectionEditPart(model, fetchPropertiesHelper, urlRedirectorFactory);
			// Parenting to editParent lets the new part resolve its viewer and text parent when it
			// builds its figure.
			editPart.setParent(editParent);

			// The parent figure must have a border, or this throws NullPointerException; its
			// reported left and right insets are set to zero.
			Insets i = parent.getBorder().getInsets(parent);
			if (i != null) {
				i.left = 0;
				i.right = 0;
			}
			IFigure fig = editPart.getFigure();
			// Only the figure is kept; the temporary edit part is deactivated and not stored.
			editPart.deactivate();
			return fig;
		} else if (model instanceof EmbeddedRichtext) {
			EmbeddedRichtextEditPart editPart = new EmbeddedRichtextEditPart(model, fetchPropertiesHelper, urlRedirectorFactory);
			editPart.setParent(editParent);
			
			Insets i = parent.getBorder().getInsets(parent);
			if (i != null) {
				i.left = 0;
				i.right = 0;
			}
			IFigure fig = editPart.getFigure();
			editPart.deactivate();
			return fig;
		} else if (model instanceof EmbeddedDiagram || model instanceof EmbeddedStory) {
			// Diagrams and stories are created through RPCRichTextEditPartFactory and cast to
			// EmbeddedDiagramEditPart. They are made non-editable and refreshed, so the figure
			// matches the model before the part is deactivated.
			EmbeddedDiagramEditPart editPart = (EmbeddedDiagramEditPart) new RPCRichTextEditPartFactory(fetchPropertiesHelper, urlRedirectorFactory).createEditPart(editParent, model);
			editPart.setParent(editParent);
			editPart.setEditable(false);
			IFigure fig = editPart.getFigure();
			editPart.refresh();
			editPart.deactivate();
			return fig;
		}
		return super.createFigure(model, parent);
	}

}
