package com.ibm.rdm.fronting.server.internal.xhtmlstream.internal;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.hp.hpl.jena.vocabulary.DC;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.IDataTransformService.LinkStyle;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.IDataTransformService.URIStyle;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A SAX filter that rewrites link and RDF attribute values, and selected element text, between JPI
 * and URL forms according to direction and linkStyle.
 */
public class JPIandURILinkFilter extends XMLFilterImpl {

	protected static Log logger = LogFactory.getLog( JPIandURILinkFilter.class );
	protected URIStyle direction;

	private String rdfPrefix;

    private final IJPIMappingService jpiMappingService;
    private final LinkStyle linkStyle;
    private final IConfig config;
    private boolean processTextContent;
	private StringBuffer textContent;
	private static final String EXPECTED_PROCESS_RELATIVE_PATH = "../process"; //$NON-NLS-1$
	private static final String RELATIVE_PATH = ".."; //$NON-NLS-1$

	public JPIandURILinkFilter(DataTransformService transformService, URIStyle direction, LinkStyle linkStyle) {
		this.direction = direction;
        this.linkStyle = linkStyle;
        jpiMappingService= (IJPIMappingService)ServiceManager.getService(transformService, IJPIMappingService.class 
        		);
        config = (IConfig)ServiceManager.getService(transformService, IConfig.class);
	}

	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {

		//without a mapping service there is nothing to convert: pass the element through unchanged
		if (jpiMappingService == null) {
			super.startElement(uri, localName, name, atts);
			return;
		}
		
		// rdfPrefix is fixed to "rdf" whatever prefix the document declares. Before an RDF element
		// is seen it is null, so the RDF attribute checks below look for names like "null:about".
		if (localName.equalsIgnoreCase("RDF") &&
				uri.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#")){ //$NON-NLS-1$
			rdfPrefix = "rdf"; //$NON-NLS-1$
		}

		if (localName.equalsIgnoreCase( XhtmlCodec.Element.A.getValue()) ||
				localName.equalsIgnoreCase( XhtmlCodec.Element.IMG.getValue())) {

			AttributesImpl newAtts = new AttributesImpl(atts);
			
			// Both calls run on every A or IMG element. Each one only changes the attribute when
			// the element name matches, so only href on A and src on IMG are rewritten.
			processLinkElement(localName, newAtts, XhtmlCodec.Element.A.getValue(), XhtmlCodec.Attribute.HREF.getValue());
			processLinkElement(localName, newAtts, XhtmlCodec.Element.IMG.getValue(), XhtmlCodec.Attribute.SRC.getValue());

			super.startElement(uri, localName, name, newAtts);
		} else if (atts.getIndex(rdfPrefix + ":about") >= 0 || //$NON-NLS-1$
				atts.getIndex(rdfPrefix + ":resource") >= 0 || //$NON-NLS-1$
				atts.getIndex(rdfPrefix + ":ID") >= 0 || //$NON-NLS-1$
				atts.getIndex(rdfPrefix + ":datatype") >= 0) { //$NON-NLS-1$
			
			
			//FIXME: this is a minor problem.  only certain rdf attributes with this prefix should be mapped
			//else we would likely clobber something.  
			AttributesImpl newAtts = new AttributesImpl(atts);
			
			processLinkElement("*", newAtts, "*", rdfPrefix + ":" + "about"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			// The generic rdf:resource mapping runs only when this element is not rm:processArea
			// with the attribute, so process area links are not converted twice.
			if (!processLinkElement(name, newAtts, "rm:processArea", rdfPrefix + ":" + "resource")){ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				processLinkElement("*", newAtts, "*", rdfPrefix + ":" + "resource"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			processLinkElement("*", newAtts, "*", rdfPrefix + ":" + "ID"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			processLinkElement("*", newAtts, "*", rdfPrefix + ":" + "datatype"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

			super.startElement(uri, localName, name, newAtts);
		}else {
			if (shouldProcessTextContent(uri, localName)){
				// A new buffer is made for each intercepted element. Nested intercepted elements
				// would share the one flag.
				textContent = new StringBuffer();
				processTextContent = true;
				super.startElement(uri, localName, name, atts);				
			}else{
				super.startElement(uri, localName, name, atts);
			}
		}
		
	}
	
	/**
	 * Give subclasses that might override who will be intercepted to preserve text content.
	 * We guarantee this happens only if the URIStyle is not "preserve"
	 */
	protected boolean shouldProcessTextContent(String uri, String localName){
		
		
		// Text is never buffered when the service has no mappings or when direction is PRESERVE.
		if (!hasMappings() || URIStyle.PRESERVE == direction){
			return false;
		}
		
		if (uri.equals(XmlNamespaces.RRS30.getURL()) && localName.equals("attributeOrdering")) //$NON-NLS-1$
			return true;
		else if(uri.equals(XmlNamespaces.RRMReviews.getURL()) && localName.equals(RRMReviews.artifactId.getLocalName()) || 
				uri.equals(XmlNamespaces.RRMReviews.getURL()) && localName.equals(RRMReviews.owner.getLocalName()) ||
				uri.equals(DC.getURI()) && localName.equals(DC.format.getLocalName()) ||
				uri.equals(XmlNamespaces.RRS30.getURL()) && localName.equals( RRMType.ofType.getLocalName()))
			return true;
		else
			return false;
		
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException{
	        if(processTextContent) {
	        	//in case of escape issues in xml, concatenate and only process on the end element call
	            textContent.append(ch,start,length);
	        }else{
	        	super.characters(ch, start, length);
	        }


	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {

        if(processTextContent) {
            processTextContent = false;
            
            
            // Empty entries are dropped and whitespace is trimmed, so "a, ,b" is written back as
            // "a,b" even when nothing is converted.
            Iterable<String>split = Splitter.on(',').omitEmptyStrings().trimResults().split(textContent.toString());
            List<String> pList = Lists.newArrayList();
            for (String s :split){
            	pList.add(convertURI(s));
            }
                        
            char[] processed = Joiner.on(',').join(pList).toCharArray();
            // The rewritten text is emitted once, just before the end tag, in place of the
            // buffered characters.
            super.characters(processed, 0, processed.length);
            
        }

		super.endElement(uri, localName, qName);
    }


	protected boolean processLinkElement(String localName, Attributes atts, String elementName, String attributeQName) {
		// The return value is true whenever the attribute exists with a value, even if the
		// conversion left it unchanged.
		boolean changedValue = false;
		// The caller must pass an AttributesImpl. The value is set in place.
		AttributesImpl newAtts = (AttributesImpl) atts;
		if (localName.equalsIgnoreCase(elementName)) {
			int i = newAtts.getIndex(attributeQName);
			if (i >= 0) {
				String match = newAtts.getValue(i);
				if (match != null) {
					changedValue = true;

                    if (this.linkStyle == LinkStyle.PRESERVE) {
						match = convertURI(match);
                    } else if (this.linkStyle == LinkStyle.ABSOLUTE) {
						//TODO: if we pick this style we don't check if they are relative at all
						match = convertURI(match);
                    } else if (this.linkStyle == LinkStyle.RELATIVE) {
                        String pubURI = this.config.getRDMFrontSideURL();

                        //@TODO for now we are assuming that all links are already relative or are in ReqMan
                        if (!match.startsWith(pubURI)) {
							match = convertURI(match);
                        }
                    }
					
					
                    
                    //in URI mode, process area links not already relative to ../process are rewritten
                    //from the shared JFS server URL or the JTS path to the front side URL
					
					if (elementName.equalsIgnoreCase("rm:processArea") && URIStyle.URI == direction) { //$NON-NLS-1$
						// The shared JFS URL is checked before the JTS path, and the bare JTS path
						// before "..", followed by the JTS path. Only the first prefix that
						// matches is replaced.
						if (!match.startsWith(EXPECTED_PROCESS_RELATIVE_PATH)){
							if (match.startsWith(config.getSharedJFSServerURL())) {
								match = match.replace(config.getSharedJFSServerURL(), this.config.getRDMFrontSideURL());
	                        } else if (match.startsWith(config.getJtsURI().path)) {
	                        	match = match.replace(config.getJtsURI().path, this.config.getRDMFrontSideURL());
	                        } else if(match.startsWith(RELATIVE_PATH.concat(config.getJtsURI().path))){
	                        	match = match.replace(RELATIVE_PATH.concat(config.getJtsURI().path), this.config.getRDMFrontSideURL());
	                        }
						}
					}
				}
				newAtts.setValue(i, match);
			}
		}
		return changedValue;
	}
	
	private String convertURI(String uri){
		try {
			String result;
			// Only values starting with "http", in any case, are converted. Other strings pass
			// through unchanged.
			if (uri.toLowerCase().startsWith("http")){ //$NON-NLS-1$
				if (URIStyle.JPI == direction){
					result = jpiMappingService.urlToJpi(uri);
				}else if (URIStyle.URI == direction){
					result = jpiMappingService.jpiToUrl(uri);
				}else{				
					result = uri;
				}
				
				if (!result.startsWith("http")){ //$NON-NLS-1$
					//the conversion did not yield an http URL, likely because the input was
					//already converted; keep the original text
					logger.debug("XHTML parser was asked to parse URL with unsupported scheme likely because it was already converted: " + result); //$NON-NLS-1$
					result = uri;
				}
			}else{
				result = uri;
			}
			return result;
		} catch (TeamRepositoryException e) {
			// A mapping failure aborts the parse instead of leaving a link half converted.
			throw new RuntimeException(
					"Fatal error while invoking JPI/URL conversion", e); //$NON-NLS-1$
		}
	}
	
	private boolean hasMappings(){
		try {
			return jpiMappingService.hasMappings();
		} catch (TeamRepositoryException e) {
			// A failing lookup counts as having no mappings, which turns off text buffering.
			return false;
		}
	}
}
