package com.ibm.rdm.fronting.server.rrs.repurpose.referenceFixUp;

import com.ibm.rdm.fronting.server.internal.xhtmlstream.IDataTransformService;
import com.ibm.rdm.fronting.server.rrs.repurpose.IIdCorrelator;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.Stack;
import java.util.UUID;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Fixes up self referencing attachment urls
 */
@SuppressWarnings("nls")
public class XhtmlLinkImportReplaceFilter extends AbstractXhtmlLinkReplaceFilter {


	/**
	 * Separator placed between a generated unique prefix and the source wrapper id when building
	 * an img id, so a caption can find its image by the id suffix.
	 */
	public static final String ALT_IMG_FOR_SEPARATOR = "_ALT_IMG_FOR_";	
	
	protected static final String PARAM_ELEMENT = "param";
	protected static final String OBJECT_ELEMENT = "object";
	protected static final String CITE_ELEMENT = "cite";
	
	protected static final String DATA_ATTRIBUTE = "data";
	protected static final String TYPE_ATTRIBUTE = "type";	
	
	
	/**
	 * Only read through isSimplified(); nothing in this filter sets it.
	 */
	protected boolean isSimplified = false;

	/*
	 * This is a multi hop lookup
	 * 
	 * first the id of the attachment is looked up, this results in a string
	 * id of the attachment wrapped resource of this asset
	 * 
	 * second, the the id of the attachment (this time the ID used as the starting
	 * point) is looked up and the binary native wrapper resource is the result
	 */
	private final IIdCorrelator<String> sourceToTargetIdCorrelator;
	

	
	//track reference to which object a param belongs
	protected int inObject = 0;
	
	/**
	 * Appended to every generated img src that points at a native binary resource.
	 */
	private static String ACCEPT_PRIVATE_SUFFIX = "?accept=none&private";

	// maintain a stack of html cite tags
	private final Stack<String> citeTagStack = new Stack<String>(); 

	private Stack<String> dataAttributeStack;
	private Stack<String> typeAttributeStack;
	private final IIdCorrelator<String> sourceWrappedToSourceWrapperIDCorrelator;
	private final IIdCorrelator<String> sourceWrapperIdToTargetWrappedId;
	
	
	
	/**
	 * Any correlator may be null; only sourceWrappedToSourceWrapperIDCorrelator is checked for
	 * null, in getWrapperId, which then turns off all object rewriting.
	 */
	public XhtmlLinkImportReplaceFilter(String referenceURL, String oldLocation, IDataTransformService.LinkStyle linkStyle, IIdCorrelator<String> sourceToTargetIdCorrelator, IIdCorrelator<String> sourceWrappedToSourceWrapperIDCorrelator, IIdCorrelator<String> sourceWrapperIdToTargetWrappedId) {
		super(referenceURL, oldLocation, linkStyle);
		this.sourceToTargetIdCorrelator = sourceToTargetIdCorrelator;
		this.sourceWrappedToSourceWrapperIDCorrelator = sourceWrappedToSourceWrapperIDCorrelator;
		this.sourceWrapperIdToTargetWrappedId = sourceWrapperIdToTargetWrappedId;
	}
	
	/**
	 * Created lazily; holds one data value per object element that carried a data attribute.
	 */
	private Stack<String> getDataQueue(){
		if(dataAttributeStack == null){
			dataAttributeStack = new Stack<String>();
		}
		return dataAttributeStack;
	}

	private Stack<String> getTypeStack(){
		if(typeAttributeStack == null){
			typeAttributeStack = new Stack<String>();
		}
		return typeAttributeStack;		
	}

	public boolean isSimplified() {
		return isSimplified;
	}
	
	
	/**
	 * Multi-hop lookup to get target id or uri correlating to source resource.
	 * 
	 * @param uriOrId
	 *            uri or id depending on link style at the time of original
	 *            lookup of original id's
	 * @return uri or id depending on link style
	 */
	protected String getOrCreateCorrespondingIdOrUri(String uriOrId) {
		// Returns null when the id is neither correlated nor shaped like a ReqIF id.
		String uri = sourceToTargetIdCorrelator.get(uriOrId); // do multi-hop			
		if (uri == null && matchesReqifIdPattern(uriOrId)) {
			// not found in model, but does look like an id so generate a link
			uri = Config.getInstance().getRDMFrontSideURL();
			// A plain id is appended to the front-side base, so id "abc" gives "<base>/abc".
			uri  = uri + '/' + uriOrId;
		}

		return uri;
	}	
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		// Text inside an object is held back and later becomes the link text of the generated
		// anchor.
		if (inObject == 0) {
			super.characters(ch, start, length);
		} else {
			// to accumulate anything else inside the object block
			textContent.append(ch, start, length);
		}
	}

	protected void sendCharacters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
	}
	
	protected boolean shouldProcessStart(String localName, String attrName,
			String attrValue, AttributesImpl writeableAttributes) {
		return true;
	}

	
	
	
	/**
	 * Only the last path segment is looked up, so "a/b/file.png" is looked up as "file.png"; a
	 * value without a slash is used whole.
	 */
	protected String getWrapperId(String filename) {
		if(sourceWrappedToSourceWrapperIDCorrelator == null){
			return null;
		}
		int lastIndexOf = filename.lastIndexOf("/");
		if (lastIndexOf != -1) {
			filename = filename.substring(lastIndexOf+1);
		}
		return sourceWrappedToSourceWrapperIDCorrelator.get(filename);
	}
	
	
	public void endElement(final String uri, final String localName, final String qName) 
		throws SAXException {
		
		// Param elements are dropped entirely, matching startElement, which never forwards them.
		if(localName.equalsIgnoreCase(PARAM_ELEMENT) && xhtmlNs.equals(uri)) {
			return;
		} else if(localName.equalsIgnoreCase(OBJECT_ELEMENT) && xhtmlNs.equals(uri)) {
			// Decremented before the replacement markup below is built, so inObject==1 there means
			// this object sat inside one outer object.
			inObject--;
		} else if(localName.equalsIgnoreCase(CITE_ELEMENT) && xhtmlNs.equals(uri)){
			// Closes whatever startElement opened for this cite (u, del or cite), keeping start
			// and end tags balanced.
			if(!citeTagStack.isEmpty()) {
				String poppedTag = citeTagStack.pop();
				super.endElement(uri, poppedTag, poppedTag);
			} else {
				// Shouldn't happen, but, just in case ...
				super.endElement(uri, localName, qName);
			}
		}
		else {
			super.endElement(uri, localName, qName);
		}

		// The object element itself is never forwarded; this block emits replacement markup for it
		// instead.
		if (localName.equalsIgnoreCase(OBJECT_ELEMENT) && xhtmlNs.equals(uri)) {
			AttributesImpl opAttributes = new AttributesImpl();
			// Pops assume the object carried both data and type attributes; one without them
			// leaves the stacks out of step or raises EmptyStackException.
			String data = getDataQueue().pop(); // take the data attribute of the object being closed
			String type = getTypeStack().pop();
			String id = getWrapperId(data);
			if(id != null) {
				// so we have the source ID of the document wrapped resource (from embedded attachment)
				String wrappedResourceThatWasCreatedForAttachmentURL = sourceToTargetIdCorrelator.get(id);
				
				// so we have the source ID of the native attachment (from embedded attachment), note this is a different id
				// than the one above the native id has the wrapped resource of the source as a key. The target document wrapped
				// id should have this native as a value pair
				String binaryWrappedResourceURI = sourceWrapperIdToTargetWrappedId.get(id);
				
				
				if (wrappedResourceThatWasCreatedForAttachmentURL != null) {

					// An object nested in another object with a PNG type becomes a hidden img plus
					// br; other nested types emit nothing.
					if (inObject==1) { // "inline" content
						if (type != null && type.contains("image/png")) {
							// its an inlined image
							//Assemble the newline/br that was lost in flow into the attachment object tag and assemble the img tag.
		
							//get to the native binary@src attribute
							if (binaryWrappedResourceURI != null) {
								opAttributes.addAttribute(uri, "src", "src", "", binaryWrappedResourceURI + ACCEPT_PRIVATE_SUFFIX);
								opAttributes.addAttribute(uri , "alt", "alt", "", "Embedded image");
		
								// set the associated image element id if required. If there is a previous tag on the stack then this must be for 
								// the image that we will produce
								if(!getDataQueue().isEmpty()){
									String dataPrev = getDataQueue().peek();
									if (dataPrev != null) {
										// Looked up with the closed object's own data, not
										// dataPrev; the peeked value is only checked for null.
										String idPrev = sourceWrappedToSourceWrapperIDCorrelator.get(data);
										if (idPrev != null) {
											// add this alt text id as it is referenced by a figure caption
											String pUUID = '_' + UUID.randomUUID().toString();
											// For example "_" + a random UUID + "_ALT_IMG_FOR_" +
											// wrapper id, unique per emitted image.
											pUUID = pUUID + ALT_IMG_FOR_SEPARATOR + idPrev;
		
											opAttributes.addAttribute(uri, "id", "id", "", pUUID);
										}
									}
								}
		
								opAttributes.addAttribute(uri, "class", "class", "", "hidden");

								// send an image tag
								super.startElement(uri, "img", "img", opAttributes);						
								super.endElement(uri, "img", "img");
								super.characters(("\n").toCharArray(), 0, ("\n").length());
								
								super.startElement(uri, "br", "br", new AttributesImpl());
								super.endElement(uri, "br", "br");
							}
	
						}				
					} else if (type != null && !type.startsWith("image/")) {			
												
						/*Instead of a hyperlink around the supplied text, the source ID hyperlink is wrapped in a span styled to embed the content.*/															
						AttributesImpl spanAttributes = new AttributesImpl();							
						spanAttributes.addAttribute(uri, "class", "class", "", "com-ibm-rdm-editor-EmbeddedResourceDecorator showContent");
						super.startElement(uri, "span", "span", spanAttributes);
						//send the href link w/attachment URI added here since it will be used to create the embedded content
						
						//send an a for this attachment, with text
						opAttributes.addAttribute(uri, "href", "href", "", wrappedResourceThatWasCreatedForAttachmentURL);						
						opAttributes.addAttribute(uri, "class", "class", "", "embedded");
						String linkText = textContent.toString().trim();
						super.startElement(uri, "a", "a", opAttributes);
						String defaultLinkText = "Embedded attachment";
						// Empty or whitespace-only object text falls back to a fixed label.
						if(linkText==null || linkText.length()==0)
							linkText=defaultLinkText;
						super.characters(linkText.toCharArray(), 0, linkText.length());						
						super.endElement(uri, "a", "a");
						super.endElement(uri, "span", "span");
						super.characters(("\n").toCharArray(), 0, ("\n").length());
											
					} else if (type != null && type.contains("image/png") && binaryWrappedResourceURI != null) {
							//This is an out of line image resource (see above), no link is needed
							//Assemble the newline that was lost in flow into the attachment object tag and assemble the img tag.
							//get to the native binary@src attribute
							opAttributes.addAttribute(uri, "src", "src", "", binaryWrappedResourceURI + ACCEPT_PRIVATE_SUFFIX);
							opAttributes.addAttribute(uri , "alt", "alt", "", "Embedded image");
							// send an image tag
							super.startElement(uri, "img", "img", opAttributes);							
						
							super.endElement(uri, "img", "img");
							super.characters(("\n").toCharArray(), 0, ("\n").length());
					
					} else {
						// Any other type, including non-PNG images and a null type, becomes a
						// plain link.
						opAttributes.addAttribute(uri, "href", "href", "", wrappedResourceThatWasCreatedForAttachmentURL);
						
						String linkText = textContent.toString().trim();
						super.startElement(uri, "a", "a", opAttributes);
						String defaultLinkText = "Embedded attachment";
						if(linkText==null || linkText.length()==0)
							linkText=defaultLinkText;
						super.characters(linkText.toCharArray(), 0, linkText.length());						
						super.endElement(uri, "a", "a");
						super.characters(("\n").toCharArray(), 0, ("\n").length());
					}
				}
			}
			textContent = new StringBuffer();
		}
	}

	public void startElement(final String uri, final String localName, final String name, final Attributes attributes) 
		throws SAXException	{

		if(localName.equalsIgnoreCase(PARAM_ELEMENT) && xhtmlNs.equals(uri)) {
			return;
		}
		boolean addedCiteReplacement = false;
		if(localName.equalsIgnoreCase(OBJECT_ELEMENT) && xhtmlNs.equals(uri)) {
			inObject++;
			// Pushes happen per attribute, so the data and type stacks line up only when each
			// object has both.
			for (int i = 0; i < attributes.getLength(); i++) {
				String attrName = attributes.getLocalName(i);
				if(attrName.equalsIgnoreCase(DATA_ATTRIBUTE)) {
					String data = attributes.getValue(i);
					getDataQueue().push(data);
				} else if (attrName.equalsIgnoreCase(TYPE_ATTRIBUTE)) {
					String type = attributes.getValue(i);
					getTypeStack().push(type);
				}
			}
		} else if(localName.equalsIgnoreCase(CITE_ELEMENT) && xhtmlNs.equals(uri)) { 
			for (int i = 0; i < attributes.getLength(); i++) {
				String attrName = attributes.getLocalName(i);
				if(attrName.equalsIgnoreCase("style")) {				
					String styleType = attributes.getValue(i);
					// Only the first style attribute matching underline or line-through is
					// converted; the cite tag itself is then suppressed.
					if(styleType!=null && styleType.contains("text-decoration:underline")){
						AttributesImpl opAttributes = new AttributesImpl();
						super.startElement(uri, "u", "u", opAttributes);
						addedCiteReplacement = true;
						citeTagStack.push("u");
						break;
					} else if(styleType!=null && styleType.contains("text-decoration:line-through")){
						AttributesImpl opAttributes = new AttributesImpl();
						super.startElement(uri, "del", "del", opAttributes);
						addedCiteReplacement = true;
						citeTagStack.push("del");
						break;
					}
				}					
			}
			// if we didn't add a start tag, then push 'cite' onto stack to balance start/end tags
			if(!addedCiteReplacement) {
				// Plain cites push their own name so endElement always has a matching entry to
				// pop.
				citeTagStack.push(CITE_ELEMENT); 
			}
		}
		// Elements inside an object, and converted cites, are not forwarded as-is.
		if (inObject==0 && !addedCiteReplacement) {
			super.startElement(uri, localName, name, attributes);
		}	
	}
	
}
