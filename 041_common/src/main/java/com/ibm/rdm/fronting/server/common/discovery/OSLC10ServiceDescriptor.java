package com.ibm.rdm.fronting.server.common.discovery;

import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

/**
 * OSLC Architecture-specific implementation of ServiceDescriptor
 *
 */
public class OSLC10ServiceDescriptor extends ServiceDescriptor {
	@Override
	public String getContentType() {
		
		// The media type is the OSLC RM 1.0 service description, the format that getRdfXmlString
		// builds.
		return HttpContentTypes.OslcRm10ServiceDescription.getMimeType();
	}

	/**
	 * Builds the descriptor by hand as RDF/XML. Every inserted value passes through safeXML.
	 */
	@Override
	public String getRdfXmlString() {
		StringBuffer xmlContent = new StringBuffer();

		// The prolog declares UTF-8, so whoever writes the returned string out must encode it as
		// UTF-8 for the declaration to match the bytes.
		xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + //$NON-NLS-1$
				"<oslc_rm:ServiceDescriptor\n"+ //$NON-NLS-1$
				"	xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n"+ //$NON-NLS-1$
				"	xmlns:dc=\"http://purl.org/dc/terms/\"\n"+ //$NON-NLS-1$
				"	xmlns:oslc_rm=\"" + XmlNamespaces.OSLC_RM.getURL() + "\"\n"+ //$NON-NLS-1$ //$NON-NLS-2$
				"	rdf:about=\"" + (about == null ? null : safeXML(about)) + "\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Elements are emitted in a fixed order: title, description, the three dialog blocks, then
		// the factory.
		xmlContent.append("	<dc:title>" + safeXML(dcTitle) + "</dc:title>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		xmlContent.append("	<dc:description>" + safeXML(dcDescription) + "</dc:description>\n");  //$NON-NLS-1$ //$NON-NLS-2$
		

		// The selection, collection selection and creation blocks share one shape. They differ
		// only in wrapper element, title message and the fields they read.
		xmlContent.append("	<oslc_rm:requirementSelectionDialog>\n"); //$NON-NLS-1$

		xmlContent.append("		<oslc_rm:Dialog>\n"); //$NON-NLS-1$

		// Each dialog block is title, widget URL, then width and height hints; the hints are
		// strings, so any unit text passes through unchanged.
		xmlContent.append("			<dc:title>" + safeXML(CommonMessages.OSLC10ServiceDescriptor_2) + "</dc:title>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		xmlContent.append("			<oslc_rm:widget rdf:resource=\"" +  safeXML(webAppReqPickerUrl) + "\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$
		xmlContent.append("			<oslc_rm:hintWidth>" + safeXML(webAppReqPickerWidthHint) + "</oslc_rm:hintWidth>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		xmlContent.append("			<oslc_rm:hintHeight>" + safeXML(webAppReqPickerHeightHint) + "</oslc_rm:hintHeight>\n"); //$NON-NLS-1$ //$NON-NLS-2$

		xmlContent.append("		</oslc_rm:Dialog>\n"); //$NON-NLS-1$

		xmlContent.append("	</oslc_rm:requirementSelectionDialog>\n"); //$NON-NLS-1$
		xmlContent.append("	<oslc_rm:requirementCollectionSelectionDialog>\n"); //$NON-NLS-1$

		xmlContent.append("		<oslc_rm:Dialog>\n"); //$NON-NLS-1$

		xmlContent.append("			<dc:title>" + safeXML(CommonMessages.OSLC10ServiceDescriptor_5) + "</dc:title>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		xmlContent.append("			<oslc_rm:widget rdf:resource=\"" + safeXML(webAppCollectionPickerUrl) + "\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$
		xmlContent.append("			<oslc_rm:hintWidth>" + safeXML(webAppCollectionPickerWidthHint) + "</oslc_rm:hintWidth>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		xmlContent.append("			<oslc_rm:hintHeight>" + safeXML(webAppCollectionPickerHeightHint) + "</oslc_rm:hintHeight>\n"); //$NON-NLS-1$ //$NON-NLS-2$

		xmlContent.append("		</oslc_rm:Dialog>\n"); //$NON-NLS-1$

		xmlContent.append("	</oslc_rm:requirementCollectionSelectionDialog>\n"); //$NON-NLS-1$
		xmlContent.append("	<oslc_rm:requirementCreationDialog>\n"); //$NON-NLS-1$

		xmlContent.append("		<oslc_rm:Dialog>\n"); //$NON-NLS-1$

		xmlContent.append("			<dc:title>" + safeXML(CommonMessages.OSLC10ServiceDescriptor_8) + "</dc:title>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		xmlContent.append("			<oslc_rm:widget rdf:resource=\"" + safeXML(webAppReqCreationUrl) + "\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$
		xmlContent.append("			<oslc_rm:hintWidth>" + safeXML(webAppReqCreationWidthHint) + "</oslc_rm:hintWidth>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		xmlContent.append("			<oslc_rm:hintHeight>" + safeXML(webAppReqCreationHeightHint) + "</oslc_rm:hintHeight>\n"); //$NON-NLS-1$ //$NON-NLS-2$

		xmlContent.append("		</oslc_rm:Dialog>\n"); //$NON-NLS-1$

		xmlContent.append("	</oslc_rm:requirementCreationDialog>\n"); //$NON-NLS-1$
		// The factory block carries only a title and the URL to post new requirements to, with no
		// size hints.
		xmlContent.append("	<oslc_rm:requirementFactory>\n"); //$NON-NLS-1$

		xmlContent.append("		<oslc_rm:Factory>\n"); //$NON-NLS-1$

		xmlContent.append("			<dc:title>" + safeXML(CommonMessages.OSLC10ServiceDescriptor_13) + "</dc:title>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		xmlContent.append("			<oslc_rm:factory rdf:resource=\"" + safeXML(requirementFactoryUrl) + "\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$

		xmlContent.append("		</oslc_rm:Factory>\n"); //$NON-NLS-1$

		xmlContent.append("	</oslc_rm:requirementFactory>\n"); //$NON-NLS-1$
		xmlContent.append("</oslc_rm:ServiceDescriptor>\n"); //$NON-NLS-1$
		
		return xmlContent.toString();
	}

	/**
	 * Escapes text for both element content and quoted attributes. A null argument throws, so all
	 * fields used above must be set first.
	 */
	public static String safeXML(final String s){
		// String.replace returns a new string each time, so the argument itself is never changed.
		String safe = new String(s);
		// The ampersand must be replaced first; otherwise the "&" inside entities added by later
		// steps would be escaped again, turning "<" into "&amp;lt;".
		safe = safe.replace("&","&amp;");
		// Escaping ">" keeps the sequence "]]>" out of element content, where XML forbids it.
		safe = safe.replace("<","&lt;");
		safe = safe.replace(">","&gt;");
		// Carriage returns are kept as a character reference because XML parsers would otherwise
		// normalise them away.
		safe = safe.replace("\r","&#13;");
		// Both quote kinds are escaped so the result fits attribute values quoted either way,
		// though this class only uses double quotes. For example, a<b & "c" becomes a&lt;b &amp;
		// &quot;c&quot;.
		safe = safe.replace("\"","&quot;");
		safe = safe.replace("'","&apos;");
		// Newlines and tabs are left as they are, so inside an attribute value an XML parser reads
		// each of them as a space.
		return safe;
	}
}
