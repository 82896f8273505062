/*
 * Wraps rich text anchors, images and embedded rich text documents as link adapters, so the
 * linking framework can read and edit their target URI, relation, display text and ID. doAdapt
 * picks the adapter class by model type. Anchors and embeds get a fixed or mime-type-dependent
 * alternative string when they are built, while images take theirs from their own alt value.
 */
package com.ibm.rdm.ui.richtext.ex.linking;

import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.linking.adapter.EObjectAdapter;
import com.ibm.rdm.linking.adapter.EObjectILinkAdapterFactory;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.ex.Embed;
import com.ibm.rdm.richtext.model.ex.EmbeddedDiagram;
import com.ibm.rdm.richtext.model.ex.EmbeddedRichtext;
import com.ibm.rdm.richtext.model.ex.EmbeddedStory;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.richtext.ex.Messages;

import org.eclipse.emf.common.util.URI;
import org.eclipse.osgi.util.NLS;

public class RPCRichTextILinkAdapterFactory extends EObjectILinkAdapterFactory {

	
	/**
	 * Adapts an Anchor; the alternative field holds a message pattern rather than finished text.
	 */
	static class AnchorLinkAdapter extends EObjectAdapter<Anchor> {

		private String alternative;
		
		public AnchorLinkAdapter(Anchor anchor, String alternative) {
			super(anchor);
			setAlternative(alternative);
		}

		public void setHref(URI uri) {
			obj.setHref(uri);
		}

		public String getHREF() {
			return obj.getHref().toString();
		}
		
		public URI getHref() {
			return obj.getHref();
		}

		public void setHREF(String href) {
			obj.setHref(href == null ? null : URI.createURI(href));
		}
		
		public String getRelation() {			
			return obj.getRelationship();
		}
		
		public void setRelation(String relation) {
			obj.setRelationship(relation);
		}



		public String getAlternative() {
			// The stored pattern is filled with the anchor's text by NLS.bind, so a pattern
			// containing {0} has the anchor text put in place of that marker.
			return NLS.bind(alternative, obj.getText());
		}

		public void setAlternative(String alternative) {
			this.alternative = alternative;
		}

		@Override
		public String getID() {
			// Reads the ID from the containing block, so it matches what setID writes.
			return obj.getContainingBlock().getId();
		}

		/**
		 * Intentionally does NOT set the ID on the anchor,
		 * but rather sets the ID on the containing FlowType  
		 */
		@Override
		public void setID(String id) {
			obj.getContainingBlock().setId(id);
		}
	}

	/**
	 * Adapts an image and keeps the alt text and ID on the image itself, with type-dependent
	 * defaults for story and diagram images.
	 */
	static class ImageTypeLinkAdapter extends EObjectAdapter<ImageType> {		
		
		public ImageTypeLinkAdapter(ImageType image) {
			super(image);
		}

		public void setHref(URI uri) {
			// Relative URIs are stored in the relative-path feature and absolute ones in the uri
			// feature; getHref reads only the uri feature.
			if (uri.isRelative()) {					
				obj.eSet(RichtextPackage.Literals.IMAGE_TYPE__RELATIVE_PATH, uri);
			}
			else {
				obj.setUri(uri);
			}
		}

		public String getHREF() {
			return getHref().toString();
		}
		
		public URI getHref() {
			// The fragment is dropped, so a uri such as doc/pic#part is reported as doc/pic.
			return obj.getUri().trimFragment();
		}

		public void setHREF(String href) {
			setHref(URI.createURI(href));
		}

		public String getAlternative() {
			String alt = obj.getAlt();
			
			// An explicit alt value always wins; a type-based default is used only when it is
			// null, and plain images are the last case.
			if (alt != null){
				return alt;
			}
			
			// the default alternate text depends on the type of image
			
			if(obj instanceof EmbeddedStory)
				return Messages.RPCRichTextILinkAdapterFactory_StoryboardAlternative;
			if(obj instanceof EmbeddedDiagram)
				return Messages.RPCRichTextILinkAdapterFactory_DiagramAlternative;
			// Otherwise
			return Messages.RPCRichTextILinkAdapterFactory_ImageAlternative;
		}
		
		public void setAlternative(String alternative) {
			obj.setAlt(alternative);
		}

		public String getID() {
			return obj.getId();
		}

		public void setID(String id) {
			obj.setId(id);
			
		}		
	}
	
	/**
	 * Adapts an embedded rich text document; doAdapt fixes the alternative string when it is
	 * built, based on the embed's mime type.
	 */
	static class EmbeddedRichtextLinkAdapter extends EObjectAdapter<EmbeddedRichtext> {

		private String alternative;
		
		public EmbeddedRichtextLinkAdapter(EmbeddedRichtext embed, String alternative) {
			super(embed);
			setAlternative(alternative);
		}

		public void setHref(URI uri) {
			obj.setUri(uri);
		}

		public String getHREF() {
			return getHref().toString();
		}
		
		public URI getHref() {
			return obj.getUri();
		}

		public void setHREF(String href) {
			setHref(href == null ? null : URI.createURI(href));
		}
		
		public String getAlternative() {
			return alternative;
		}

		public void setAlternative(String alternative) {
			this.alternative = alternative;
		}

		@Override
		public String getID() {
			return obj.getId();
		}

		public String getRelation(){
			
			// Embeds whose content type is a requirement report the reqArtifact relation, the same
			// value RequirementSourceHelper forces on requirement links; other types fall back to
			// the superclass relation.
			String resourceType = EditorInputHelper.getContentType( obj.getUri() );
			
			if ( MimeTypeRegistry.REQUIREMENT.getMimeType().equals( resourceType ) ) {
				return "reqArtifact";
			}
			
			return super.getRelation();
		}
		
		@Override
		public void setID(String id) {
			obj.setId(id);
			
		}		
	}
	
	
	/**
	 * Chooses an adapter by runtime type, checking Anchor, then EmbeddedRichtext, then ImageType;
	 * the first match wins.
	 */
	@Override
	public com.ibm.rdm.linking.adapter.EObjectAdapter doAdapt(Object obj) {
		if (obj instanceof Anchor) {
			return new AnchorLinkAdapter((Anchor)obj, Messages.RPCRichTextILinkAdapterFactory_AnchorAlternative);
		}
		else if (obj instanceof EmbeddedRichtext) {
			
			EmbeddedRichtext embedded = (EmbeddedRichtext) obj;
			// The content type comes from the embed URI. Actor, use case, requirement and
			// collection types get their own alternative, and any unmatched value keeps the
			// generic rich text one.
			String mimetype = EditorInputHelper.getContentType(embedded.getUri());
			String alt_text = Messages.RPCRichTextILinkAdapterFactory_RichtextAlternative;
			
			if(MimeTypeRegistry.ACTOR.getMimeType().equals(mimetype)){
				alt_text = Messages.RPCRichTextILinkAdapterFactory_ActorAlternative;				}
			else if(MimeTypeRegistry.USECASE.getMimeType().equals(mimetype)){
				alt_text = Messages.RPCRichTextILinkAdapterFactory_UseCaseAlternative;				}
			else if(MimeTypeRegistry.REQUIREMENT.getMimeType().equals(mimetype)){
				alt_text = Messages.RPCRichTextILinkAdapterFactory_RequirementAlternative;				}
			else if(MimeTypeRegistry.COLLECTION.getMimeType().equals(mimetype)){
				alt_text = CollectionUIMessages.NewCollectionWizard_Collection;				}
			
			return new EmbeddedRichtextLinkAdapter((EmbeddedRichtext)obj, alt_text);
		}
		else if (obj instanceof ImageType) {
			return new ImageTypeLinkAdapter((ImageType)obj);
		}

		// Objects of any other type get no adapter.
		return null;
	}

	@Override
	public boolean canAdapt(Object obj) {
		return obj instanceof Anchor
			|| obj instanceof ImageType
			|| obj instanceof Embed;
	}
	
	

	
}
