/*
 * Names the MIME types the server reads and writes as enum constants, each wrapping one literal
 * media type string. getMimeType gives the string for a constant, and findByMimeTypeLiteral maps a
 * string back to the first constant whose literal equals it exactly.
 */
package com.ibm.rdm.fronting.server.common;

public enum HttpContentTypes {
	
		
	/**
	 * Wildcard that matches any media type.
	 */
	Any("*/*"), //$NON-NLS-1$
	ApplicationXml("application/xml"), //$NON-NLS-1$
	/**
	 * Comment and RRCComment carry the same literal, so findByMimeTypeLiteral always returns
	 * Comment for it and never RRCComment.
	 */
	Comment("application/x-com.ibm.rdm.comment+xml"), //$NON-NLS-1$
	CommentsFeed("x-com.ibm.rdm.commentfeed/rdf+xml"), //$NON-NLS-1$
	HTML("text/html"), //$NON-NLS-1$
	Jar("application/java-archive"), //$NON-NLS-1$
	JazzCompactRendering("application/x-jazz-compact-rendering"), //$NON-NLS-1$
	OslcCompactrendering("application/x-oslc-compact+xml"), //$NON-NLS-1$
	OslcDiscServiceProviderCatalog("application/x-oslc-disc-service-provider-catalog+xml"), //$NON-NLS-1$
	OslcRmServiceDescription("application/x-oslc-rm-service-description+xml"), //$NON-NLS-1$
	OslcRmRequirement("application/x-oslc-rdm-requirement+xml"), //$NON-NLS-1$
	OslcRmRequirementCollection("application/x-oslc-rdm-requirement-collection+xml"), //$NON-NLS-1$
	OslcRm10ServiceDescription("application/x-oslc-rm-service-description-1.0+xml"),
	OslcRm10Requirement("application/x-oslc-rm-requirement-1.0+xml"),
	OslcRm10RequirementCollection("application/x-oslc-rm-requirement-collection-1.0+xml"),
	/**
	 * The charset parameter is part of the literal, with no space after the semicolon, so a lookup
	 * must use exactly this string; "application/sparql-query; charset=UTF-8" finds nothing.
	 */
	SparqlUtf8("application/sparql-query;charset=UTF-8"),
	RdfXml("application/rdf+xml"), //$NON-NLS-1$
	Json("application/json"), //$NON-NLS-1$
	RRCActor("application/x-com.ibm.rdm.ba.actor+xml"), //$NON-NLS-1$
	RRCBaseline("application/x-com.ibm.rdm.baseline+xml"), //$NON-NLS-1$
	RRCCollection("x-com.ibm.rdm.collection/rdf+xml"), //$NON-NLS-1$
	RRCBusinessProcessDiagram("application/x-com.ibm.rdm.ba.process+xml"), //$NON-NLS-1$
	/**
	 * Shares its literal with RRCBusinessProcessDiagram, which is declared first and is therefore
	 * the one findByMimeTypeLiteral returns.
	 */
	RRCSimpleFlowDiagram("application/x-com.ibm.rdm.ba.process+xml"), //$NON-NLS-1$
	RRCFolder("application/x-com.ibm.rdm.folder+xml"), //$NON-NLS-1$
	RRCFolders("application/x-com.ibm.rdm.folders+xml"), //$NON-NLS-1$
	RRCComment("application/x-com.ibm.rdm.comment+xml"), //$NON-NLS-1$
	RRCComments("application/x-com.ibm.rdm.comments+xml"), //$NON-NLS-1$
	RRCGlossary("application/x-com.ibm.rdm.ba.glossary+xml"), //$NON-NLS-1$
	RRCPart("application/x-com.ibm.sid.part+xml"), //$NON-NLS-1$
	RRCParticipantResult("x-com.ibm.rdm.review.result/rdf+xml"), //$NON-NLS-1$
	RRCRequirement("application/x-com.ibm.rdm.requirement+xml"), //$NON-NLS-1$
	RRCReview("x-com.ibm.rdm.review/rdf+xml"), //$NON-NLS-1$
	RRCRichText("application/x-com.ibm.rdm.richtext+xml"), //$NON-NLS-1$
	RRCSavedFilter("x-com.ibm.rdm.saved-filter/rdf+xml"), //$NON-NLS-1$
	RRCScreenFlow("application/x-com.ibm.sid.screenFlow+xml"), //$NON-NLS-1$
	RRCSketch("application/x-com.ibm.sid.sketch+xml"), //$NON-NLS-1$
	RRCStoryboard("application/x-com.ibm.sid.storyboard+xml"), //$NON-NLS-1$
	RRCTagCount("application/x-com.ibm.rdm.tag.count+xml"), //$NON-NLS-1$
	RRCTags("application/x-com.ibm.rdm.tags+xml"), //$NON-NLS-1$
	RRCTerm("application/x-com.ibm.rdm.ba.term+xml"), //$NON-NLS-1$
	RMType("x-com.ibm.rm.type/rdf+xml"), //$NON-NLS-1$
	RRCUseCase("application/x-com.ibm.rdm.ba.usecase+xml"), //$NON-NLS-1$
	RRCUseCaseDiagram("application/x-com.ibm.rdm.ba.usecase.diagram+xml"), //$NON-NLS-1$
	RRCWrapperResource("x-com.ibm.rdm.reference/rdf+xml"), //$NON-NLS-1$
	
	TextJson("text/json"), //$NON-NLS-1$
	TextPlain("text/plain"), //$NON-NLS-1$
	TextCsv("text/csv"), //$NON-NLS-1$
	/**
	 * As with SparqlUtf8, the charset is part of the literal, so a bare
	 * "application/x-www-form-urlencoded" does not map to this constant.
	 */
	WWWFormUtf8("application/x-www-form-urlencoded;charset=UTF-8"), //$NON-NLS-1$
	WWWMultipartForm("multipart/form-data"), //$NON-NLS-1$
	XAML("application/xaml+xml"), //$NON-NLS-1$
	XHTML("application/xhtml+xml"), //$NON-NLS-1$
	AtomXml("application/atom+xml"); //$NON-NLS-1$
	
	private final String mimeTypeString;
		
	private HttpContentTypes(String mimeTypeString) {
		this.mimeTypeString = mimeTypeString;
	}
	
	public String getMimeType(){
		return mimeTypeString;
	}
	
	/**
	 * Linear, case-sensitive scan in declaration order. The argument must not be null, since
	 * equals is called on it. An unmatched string, including one with added parameters such as
	 * "application/json;charset=UTF-8", yields null.
	 */
	public static HttpContentTypes findByMimeTypeLiteral(String mimeTypeLiteral) {
		for (HttpContentTypes httpContentTypes : values()) {
			if (mimeTypeLiteral.equals(httpContentTypes.getMimeType())) {
				return httpContentTypes;
			}
		}
		return null;
	}

}
