/*
 * Rewrites the links in an incoming XML comment body while copying it to a Result that the caller
 * supplies. A namespace-aware SAX parser reads the stream, and its events pass through a
 * CommentURXMLLFilter chained on top of it. An identity Transformer then pulls the filtered events
 * and writes them out. Problems come back as a list instead of being thrown: a fatal parse error
 * wrapped by the transformer comes first, then the errors the processing listener gathered.
 */
package com.ibm.rdm.fronting.server.services.comments.internal;

import com.ibm.rdm.fronting.server.core.request.xhtml.internal.XhtmlLinkFilter;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.XmlProcessingErrorListener;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.XmlValidationError;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;

import org.apache.commons.lang.NullArgumentException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class CommentsURLTransformer {

	/**
	 * Failures while setting up the parser or transformer still throw. Only problems met during
	 * the transform become XmlValidationError entries, and an empty list means none were seen.
	 */
	public List<XmlValidationError> transform(InputStream requestContenStream, 
			String baseResourceUrl, 
			XhtmlLinkFilter.LinkStyle requiredLinkStyle,
			Result result) 
			throws ParserConfigurationException, SAXException,
			TransformerConfigurationException {

		// The three null checks run before any parser is built, so a missing argument fails fast
		// with NullArgumentException; requiredLinkStyle is passed on unchecked.
		if (requestContenStream == null) {
			throw new NullArgumentException("requestContenStream");
		}
		if (baseResourceUrl == null) {
			throw new NullArgumentException("baseResourceUrl");
		}
		if (result == null) {
			throw new NullArgumentException("result");
		}
		
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		
		// turn on namespace support
		saxParserFactory.setNamespaceAware(true);
		
	    // guard against XML external entity attacks
	    saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    saxParserFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
	    
	    SAXParser saxParser = saxParserFactory.newSAXParser();

		XMLReader parser = saxParser.getXMLReader();
	    
	    CommentURXMLLFilter linkFilter = new CommentURXMLLFilter(baseResourceUrl, requiredLinkStyle);
	    
	    // With the parser set as its parent, the filter calls it to parse and receives its events,
	    // so every element reaches the output only after link rewriting.
	    linkFilter.setParent(parser); 
		
		XmlProcessingErrorListener xmlProcessingErrorListener = new XmlProcessingErrorListener();

		XMLReader errorFilter = linkFilter;
		
		// Identity transformer that copies the filtered content to the result
		SAXTransformerFactory stf = (SAXTransformerFactory) TransformerFactory.newInstance();
		Transformer contentTransform = stf.newTransformer();
		// The listener records what the transformer reports to it; those records are appended
		// after any fatal parse error.
		contentTransform.setErrorListener(xmlProcessingErrorListener);		
		
		// Prepare the input 
		InputSource contentSrc = new InputSource(requestContenStream);

		// Use the SAXSource which uses linkFilter as the Reader and contentSrc as the InputSource
		SAXSource transformSource = new SAXSource(errorFilter, contentSrc);

		List<XmlValidationError> errors = new ArrayList<XmlValidationError>();
		
		try {
			// Transforming a SAXSource makes the transformer call parse on the filter, which
			// drives the whole chain in one pass.
			contentTransform.transform(transformSource, result);
		} catch (TransformerException e) {
			Throwable t = e.getException();
			// Only a parse failure wrapped inside the TransformerException becomes an entry here.
			if (t instanceof SAXParseException ) {
				errors.add(new XmlValidationError(e));
			}
		}
		
		errors.addAll(xmlProcessingErrorListener.getErrors());
		
		return errors;
	}
}
