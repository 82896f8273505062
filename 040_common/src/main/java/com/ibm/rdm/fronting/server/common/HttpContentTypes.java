/*
 * Lists the media types the server reads or writes, each constant carrying the exact string used
 * in Content-Type or Accept headers. getMimeType returns that string unchanged, so callers compare
 * or send it as is. The enum does no parsing or matching of types.
 */
package com.ibm.rdm.fronting.server.common;

public enum HttpContentTypes {
	/**
	 * Wildcard that matches any media type in an Accept header.
	 */
	Any("*/*"),
	ApplicationXml("application/xml"),
	HTML("text/html"),
	JazzCompactRendering("application/x-jazz-compact-rendering"),
	OslcDiscServiceProviderCatalog("application/x-oslc-disc-service-provider-catalog+xml"),
	OslcRmServiceDescription("application/x-oslc-rm-service-description+xml"),
	/**
	 * These entries embed a charset parameter in the string, so a header built from them already
	 * declares UTF-8.
	 */
	SparqlUtf8("application/sparql-query;charset=UTF-8"),
	RdfXml("application/rdf+xml"),
	
	RRCActor("application/x-com.ibm.rdm.ba.actor+xml"),
	RRCBaseline("application/x-com.ibm.rdm.baseline+xml"),
	/**
	 * Several RRC types use a bare x-... top-level type instead of application/..., and the string
	 * is returned exactly as written.
	 */
	RRCCollection("x-com.ibm.rdm.collection/rdf+xml"),
	RRCBusinessProcessDiagram("application/x-com.ibm.rdm.ba.process+xml"),
	RRCFolders("application/x-com.ibm.rdm.folders+xml"),
	RRCComments("application/x-com.ibm.rdm.comments+xml"),
	RRCGlossary("application/x-com.ibm.rdm.ba.glossary+xml"),
	RRCPart("application/x-com.ibm.sid.part+xml"),
	RRCParticipantResult("x-com.ibm.rdm.review.result/rdf+xml"),
	RRCRequirement("application/x-com.ibm.rdm.requirement+xml"),
	RRCReview("x-com.ibm.rdm.review/rdf+xml"),
	RRCRichText("application/x-com.ibm.rdm.richtext+xml"),
	RRCSavedFilter("x-com.ibm.rdm.saved-filter/rdf+xml"),
	RRCScreenFlow("application/x-com.ibm.sid.screenFlow+xml"),
	RRCSketch("application/x-com.ibm.sid.sketch+xml"),
	RRCStoryboard("application/x-com.ibm.sid.storyboard+xml"),
	RRCTagCount("application/x-com.ibm.rdm.tag.count+xml"),
	RRCTags("application/x-com.ibm.rdm.tags+xml"),
	RRCTerm("application/x-com.ibm.rdm.ba.term+xml"),
	RRCUseCase("application/x-com.ibm.rdm.ba.usecase+xml"),
	RRCUseCaseDiagram("application/x-com.ibm.rdm.ba.usecase.diagram+xml"),
	RRCWrapperResource("x-com.ibm.rdm.reference/rdf+xml"),
	
	/**
	 * Same string as HTML, so the two constants give equal getMimeType values while remaining
	 * distinct enum constants.
	 */
	TextHtml("text/html"),
	TextPlain("text/plain"),
	WWWFormUtf8("application/x-www-form-urlencoded;charset=UTF-8"),
	XAML("application/xaml+xml"),
	XHTML("application/xhtml+xml");
	
	private HttpContentTypes(final String mimeTypeString) {
		this.mimeTypeString = mimeTypeString;
	}
	
	public String getMimeType(){
		return mimeTypeString;
	}
	
	private final String mimeTypeString;
}
