/*
 * Builds an RDF/XML description of a requirements-management service by joining strings taken from
 * fields that the setters fill in. Callers set the title, description, URLs and size hints in any
 * order, then call one of the two serializers. Nothing is checked, so the output reflects whatever
 * was set at the moment of the call. getOSLCV1RdfXmlString writes three dialogs and a factory,
 * while getRdfXmlString writes two selection dialogs and the link-creation services. Every value
 * passes through escapeXml, so a field left unset appears as the text "null".
 */
package com.ibm.rdm.fronting.server.common.discovery;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class ServiceDescriptor 
{
	/**
	 * Only getOSLCV1RdfXmlString reads this, as the rdf:about value; getRdfXmlString does not use
	 * it.
	 */
	private String about;
	private String dcTitle;
	private String dcDescription;
	private String webAppReqPickerUrl;
	/**
	 * Hints are kept as plain strings and copied into the XML after escaping only, so no numeric
	 * format or unit is enforced; "600" and "600px" both pass straight through.
	 */
	private String webAppReqPickerHeightHint;
	private String webAppReqPickerWidthHint;
	private String webAppCollectionPickerUrl;
	private String webAppCollectionPickerHeightHint;
	private String webAppCollectionPickerWidthHint;
	/**
	 * The two link-factory URLs are only written by getRdfXmlString; getOSLCV1RdfXmlString does
	 * not output them.
	 */
	private String createImplementedByLinksUrl;
	private String createValidatedByLinksUrl;
	/**
	 * The creation-dialog URL, its hints and requirementFactoryUrl are only written by
	 * getOSLCV1RdfXmlString.
	 */
	private String webAppReqCreationUrl;
	private String webAppReqCreationHeightHint;
	private String webAppReqCreationWidthHint;
	private String requirementFactoryUrl;
		
	public void setAboutURL(String aboutUrl)
	{
		this.about = aboutUrl;
	}

	public void setWebAppReqPickerUrl(String webAppReqPickerUrl)
	{
		this.webAppReqPickerUrl = webAppReqPickerUrl;
	}

	/**
	 * Takes width before height, matching the assignments below, so swapped arguments swap
	 * hintWidth and hintHeight in the output. It sets only the requirement picker's hints; the
	 * collection and creation dialogs have their own setters.
	 */
	public void setWebPickerSizeHints(String widthHint, String heightHint) 
	{
		this.webAppReqPickerWidthHint = widthHint;
		this.webAppReqPickerHeightHint = heightHint;
	}
	
	public void setWebAppCollectionPickerUrl(String webAppCollectionPickerUrl)
	{
		this.webAppCollectionPickerUrl = webAppCollectionPickerUrl;
	}

	public void setWebCollectionPickerSizeHints(String widthHint, String heightHint) 
	{
		this.webAppCollectionPickerWidthHint = widthHint;
		this.webAppCollectionPickerHeightHint = heightHint;
	}

	public void setWebAppReqCreationUrl(String webAppReqCreationUrl)
	{
		this.webAppReqCreationUrl = webAppReqCreationUrl;
	}

	public void setWebReqCreationSizeHints(String widthHint, String heightHint) 
	{
		this.webAppReqCreationWidthHint = widthHint;
		this.webAppReqCreationHeightHint = heightHint;
	}
	
	public String getWebAppReqCreationUrl() 
	{
		return webAppReqCreationUrl;
	}
	
	public String getWebAppReqPickerUrl() 
	{
		return webAppReqPickerUrl;
	}

	public String getWebAppCollectionPickerUrl() 
	{
		return this.webAppCollectionPickerUrl;
	}
	public void setRequirementFactoryUrl(String requirementFactoryUrl) 
	{
		this.requirementFactoryUrl = requirementFactoryUrl;
	}
	public String getRequirementFactoryUrl() 
	{
		return this.requirementFactoryUrl;
	}
	
	/**
	 * Pairs with getCreateImplementedByServiceUrl, whose name differs, but both read and write
	 * createImplementedByLinksUrl.
	 */
	public void setCreateImplementedByLinksServiceUrl(String linksServiceUrl)
	{
		this.createImplementedByLinksUrl = linksServiceUrl;
	}

	public String getCreateImplementedByServiceUrl()
	{
		return createImplementedByLinksUrl;
	}

	public void setCreateValidatedByLinksUrl(String createValidatedByLinksUrl)
	{
		this.createValidatedByLinksUrl = createValidatedByLinksUrl;
	}

	public String getCreateValidatedByLinksUrl()
	{
		return createValidatedByLinksUrl;
	}

	public void setTitle(String title) 
	{
		this.dcTitle = title;
	}

	public String getTitle() 
	{
		return this.dcTitle;
	}
	
	public void setDescription(String description)
	{
		this.dcDescription = description;
	}
	
	public String getDescription()
	{
		return this.dcDescription;
	}
	
	/**
	 * Writes the element tree in a fixed order: header, title, description, then the requirement,
	 * collection and creation dialogs, then the factory. Each dialog has a title, a widget URL and
	 * a width and height hint. The oslc_rm prefix comes from XmlNamespaces.OSLC_RM, so changing
	 * that value changes the output of both serializers.
	 */
	public String getOSLCV1RdfXmlString() 
	{
		StringBuffer xmlContent = new StringBuffer();
		xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<oslc_rm:ServiceDescriptor\n"+
				"\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n"+
				"\txmlns:dc=\"http://purl.org/dc/terms/\"\n"+
				"\txmlns:oslc_rm=\""+XmlNamespaces.OSLC_RM.getURL()+"\"\n"+
				"\trdf:about=\""+escapeXml(about)+"\">\n");
		// A null title or description still produces the element, containing "null", because
		// escapeXml returns null and concatenation prints it.
		xmlContent.append("\t<dc:title>"+escapeXml(dcTitle)+"</dc:title>\n");
		xmlContent.append("\t<dc:description>"+escapeXml(dcDescription)+"</dc:description>\n");
		xmlContent.append("\t<oslc_rm:requirementSelectionDialog>\n");
		xmlContent.append("\t\t<oslc_rm:Dialog>\n");
		xmlContent.append("\t\t\t<dc:title>Requirements Selection</dc:title>\n");
		xmlContent.append("\t\t\t<oslc_rm:widget rdf:resource=\""+escapeXml(webAppReqPickerUrl)+"\" />\n");
		// These elements are named hintWidth and hintHeight here but widthHint and heightHint in
		// getRdfXmlString, so each format keeps its own element names.
		xmlContent.append("\t\t\t<oslc_rm:hintWidth>"+escapeXml(webAppReqPickerWidthHint)+"</oslc_rm:hintWidth>\n");
		xmlContent.append("\t\t\t<oslc_rm:hintHeight>"+escapeXml(webAppReqPickerHeightHint)+"</oslc_rm:hintHeight>\n");
		xmlContent.append("\t\t</oslc_rm:Dialog>\n");
		xmlContent.append("\t</oslc_rm:requirementSelectionDialog>\n");
		xmlContent.append("\t<oslc_rm:requirementCollectionSelectionDialog>\n");
		xmlContent.append("\t\t<oslc_rm:Dialog>\n");
		// The collection dialog uses the same fixed title, "Requirements Selection", as the
		// requirement picker; the fixed dialog titles are literals and do not come from any field.
		xmlContent.append("\t\t\t<dc:title>Requirements Selection</dc:title>\n");
		xmlContent.append("\t\t\t<oslc_rm:widget rdf:resource=\""+escapeXml(webAppCollectionPickerUrl)+"\" />\n");
		xmlContent.append("\t\t\t<oslc_rm:hintWidth>"+escapeXml(webAppCollectionPickerWidthHint)+"</oslc_rm:hintWidth>\n");
		xmlContent.append("\t\t\t<oslc_rm:hintHeight>"+escapeXml(webAppCollectionPickerHeightHint)+"</oslc_rm:hintHeight>\n");
		xmlContent.append("\t\t</oslc_rm:Dialog>\n");
		xmlContent.append("\t</oslc_rm:requirementCollectionSelectionDialog>\n");
		xmlContent.append("\t<oslc_rm:requirementCreationDialog>\n");
		xmlContent.append("\t\t<oslc_rm:Dialog>\n");
		xmlContent.append("\t\t\t<dc:title>Requirement Creation</dc:title>\n");
		xmlContent.append("\t\t\t<oslc_rm:widget rdf:resource=\""+escapeXml(webAppReqCreationUrl)+"\" />\n");
		xmlContent.append("\t\t\t<oslc_rm:hintWidth>"+escapeXml(webAppReqCreationWidthHint)+"</oslc_rm:hintWidth>\n");
		xmlContent.append("\t\t\t<oslc_rm:hintHeight>"+escapeXml(webAppReqCreationHeightHint)+"</oslc_rm:hintHeight>\n");
		xmlContent.append("\t\t</oslc_rm:Dialog>\n");
		xmlContent.append("\t</oslc_rm:requirementCreationDialog>\n");
		xmlContent.append("\t<oslc_rm:requirementFactory>\n");
		xmlContent.append("\t\t<oslc_rm:Factory>\n");
		xmlContent.append("\t\t\t<dc:title>Requirement Factory</dc:title>\n");
		// The factory is written as a resource reference with no hints, unlike the dialogs.
		xmlContent.append("\t\t\t<oslc_rm:factory rdf:resource=\""+escapeXml(requirementFactoryUrl)+"\" />\n");
		xmlContent.append("\t\t</oslc_rm:Factory>\n");
		xmlContent.append("\t</oslc_rm:requirementFactory>\n");

		// Every element opened above is closed, innermost first, before this root closing tag; any
		// new section has to be appended before this line to stay inside the root.
		xmlContent.append("</oslc_rm:ServiceDescriptor>\n");
		return xmlContent.toString();
	}

	/**
	 * Writes the other shape: rdf:about is not taken from the about field, requirements and
	 * collections each wrap one selection dialog, and the two link factories share a links
	 * section. The creation dialog and the requirement factory are not written.
	 */
	public String getRdfXmlString() 
	{
		StringBuffer xmlContent = new StringBuffer();
		xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<oslc_rm:ServiceDescriptor\n"+
				"\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n"+
				"\txmlns:dc=\"http://purl.org/dc/terms/\"\n"+
				"\txmlns:oslc_rm=\""+XmlNamespaces.OSLC_RM.getURL()+"\"\n"+
				"\trdf:about=\"\">\n");
		xmlContent.append("\t<dc:title>"+escapeXml(dcTitle)+"</dc:title>\n");
		xmlContent.append("\t<dc:description>"+escapeXml(dcDescription)+"</dc:description>\n");
		xmlContent.append("\t<oslc_rm:requirements>\n");
		xmlContent.append("\t\t<oslc_rm:SelectionDialog>\n");
		xmlContent.append("\t\t\t<dc:title>Requirements Selection</dc:title>\n");
		xmlContent.append("\t\t\t<oslc_rm:widget rdf:resource=\""+escapeXml(webAppReqPickerUrl)+"\" />\n");
		// These use widthHint and heightHint, unlike hintWidth and hintHeight in
		// getOSLCV1RdfXmlString.
		xmlContent.append("\t\t\t<oslc_rm:widthHint>"+escapeXml(webAppReqPickerWidthHint)+"</oslc_rm:widthHint>\n");
		xmlContent.append("\t\t\t<oslc_rm:heightHint>"+escapeXml(webAppReqPickerHeightHint)+"</oslc_rm:heightHint>\n");
		xmlContent.append("\t\t</oslc_rm:SelectionDialog>\n");
		xmlContent.append("\t</oslc_rm:requirements>\n");
		xmlContent.append("\t<oslc_rm:collections>\n");
		xmlContent.append("\t\t<oslc_rm:CollectionSelectionDialog>\n");
		xmlContent.append("\t\t\t<dc:title>Requirements Selection</dc:title>\n");
		xmlContent.append("\t\t\t<oslc_rm:widget rdf:resource=\""+escapeXml(webAppCollectionPickerUrl)+"\" />\n");
		xmlContent.append("\t\t\t<oslc_rm:widthHint>"+escapeXml(webAppCollectionPickerWidthHint)+"</oslc_rm:widthHint>\n");
		xmlContent.append("\t\t\t<oslc_rm:heightHint>"+escapeXml(webAppCollectionPickerHeightHint)+"</oslc_rm:heightHint>\n");
		xmlContent.append("\t\t</oslc_rm:CollectionSelectionDialog>\n");
		xmlContent.append("\t</oslc_rm:collections>\n");
		xmlContent.append("\t<oslc_rm:links>\n");
			xmlContent.append("\t\t<oslc_rm:LinkCreationServices>\n");
				// Both link-factory URLs sit under one LinkCreationServices node; if either is
				// unset, its rdf:resource attribute becomes "null".
				xmlContent.append("\t\t\t<oslc_rm:implementedByLinkFactory rdf:resource=\""+escapeXml(createImplementedByLinksUrl)+"\" />\n");
				xmlContent.append("\t\t\t<oslc_rm:validatedByLinkFactory rdf:resource=\""+escapeXml(createValidatedByLinksUrl)+"\" />\n");
			xmlContent.append("\t\t</oslc_rm:LinkCreationServices>\n");
		xmlContent.append("\t</oslc_rm:links>\n");
		// The leading newline only puts a blank line before the closing root tag; it has no effect
		// on the parsed content.
		xmlContent.append("\n</oslc_rm:ServiceDescriptor>\n");
		
		return xmlContent.toString();
	}

	/**
	 * Escapes the five XML special characters so a value can sit in either element text or a
	 * double-quoted attribute. A null input returns null, and string concatenation then writes the
	 * literal text "null" into the document, so unset fields appear as "null" rather than being
	 * omitted. For example, "a<b & \"c\"" becomes "a&lt;b &amp; &quot;c&quot;".
	 */
	private static String escapeXml(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
