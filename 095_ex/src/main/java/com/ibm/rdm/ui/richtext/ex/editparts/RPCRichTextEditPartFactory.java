/*
 * Maps rich-text model objects to edit parts and hands each one the shared fetch-properties helper
 * and, where used, the URL redirector factory. Checks run in a fixed order. Body and Anchor come
 * first, then embedded collections and rich text. Stories and diagrams come next, through a
 * platform adapter. Any other ImageType, or a story or diagram with no adapter, becomes an
 * RPCImageTypePart; everything else goes to the superclass.
 */
package com.ibm.rdm.ui.richtext.ex.editparts;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.DefaultFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.URLRedirectorFactory;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.ex.EmbeddedCollection;
import com.ibm.rdm.richtext.model.ex.EmbeddedDiagram;
import com.ibm.rdm.richtext.model.ex.EmbeddedRichtext;
import com.ibm.rdm.richtext.model.ex.EmbeddedStory;
import com.ibm.rdm.ui.richtext.editparts.RichTextEditPartFactory;
import com.ibm.rdm.ui.richtext.ex.parts.RPCImageTypePart;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;

public class RPCRichTextEditPartFactory extends RichTextEditPartFactory {

	/**
	 * Never null after construction, because a null argument is replaced by
	 * DefaultFetchPropertiesHelper.INSTANCE; the redirector factory may stay null.
	 */
	private IFetchPropertiesHelper fetchPropertiesHelper;
	private URLRedirectorFactory urlRedirectorFactory;

	public RPCRichTextEditPartFactory() {
		this(null, null);
	}
	
	public RPCRichTextEditPartFactory(IFetchPropertiesHelper fetchPropertiesHelper, URLRedirectorFactory urlRedirectorFactory) {
		this.fetchPropertiesHelper = fetchPropertiesHelper == null ? 
				DefaultFetchPropertiesHelper.INSTANCE : fetchPropertiesHelper;
		this.urlRedirectorFactory = urlRedirectorFactory;

	}
	
	/**
	 * obj must be an EObject or the cast fails. Because ImageType is tested last, an
	 * EmbeddedDiagram with no registered adapter still falls through and, if it is an ImageType,
	 * becomes an RPCImageTypePart.
	 */
	public EditPart createEditPart(EditPart context, Object obj) {
		EObject model = (EObject) obj;
		
		if (obj instanceof Body) {

			return new RPCBodyEditPart(model);

		} else if (obj instanceof Anchor) {

		    return new RPCAnchorEditPart(model, fetchPropertiesHelper);

		} else if (obj instanceof EmbeddedCollection) {

            return new EmbeddedCollectionEditPart(model, fetchPropertiesHelper, urlRedirectorFactory);

		} else if (obj instanceof EmbeddedRichtext) {

		    return new EmbeddedRichtextEditPart(model, fetchPropertiesHelper, urlRedirectorFactory);

		} else if (obj instanceof EmbeddedStory || obj instanceof EmbeddedDiagram) {

            EditPart editPart = getExternalEmbeddedEditPart(model);

		    if (editPart != null) {
		        if (editPart instanceof EmbeddedDiagramEditPart) {
                    EmbeddedDiagramEditPart diagramEditPart = (EmbeddedDiagramEditPart)editPart;
                    diagramEditPart.setFetchPropertiesHelper(fetchPropertiesHelper);
                    try {
                        // A redirector is created from the model's image URI only when a factory
                        // was supplied; a malformed URI is logged and the part is returned without
                        // one.
                        diagramEditPart.setURLRedirector(urlRedirectorFactory == null ? null : urlRedirectorFactory.create(new URL(((ImageType)model).getUri().toString())));
                    } catch (MalformedURLException e) {
                        RDMPlatform.log("com.ibm.rdm.ui.richtext.ex", e);
                    }
		        }

                return editPart;
		    }

		}
		
		if (model instanceof ImageType){
			return new RPCImageTypePart(model);
		} else {
			return super.createEditPart(context, obj);
		} 
	}

    private EditPart getExternalEmbeddedEditPart(EObject model) {
        // Asks the Eclipse adapter manager, which may load the contributing plug-in, for an
        // EditPart adapter; null when none is registered.
        return (EditPart)Platform.getAdapterManager().loadAdapter(model, EditPart.class.getName());
    }
	
}
