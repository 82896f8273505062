/*
 * Lists the publishable resource kinds and the fixed data each carries: a schema file, a property
 * name, singular and plural names, a child type, a format string, a rich-text parent element name
 * and an optional aggregated-content processor. Other classes read these fields directly;
 * PubStoryboards uses UISKETCH.format and PubTerms uses TERM.singular. Several constants hold the
 * same data. _USECASE and USECASE match in every field except their separate processor instances.
 * TEXT and DOCUMENT are identical. USECASECONTEXT and USECASEDIAGRAM differ only in singular.
 * _TEXT and _DEFINITIONS differ from TEXT and DEFINITIONS only in singular and plural.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

public enum PubType {

	ACTOR("actor.xsd", "com.ibm.rrc.publish.actor.schema", "actor", "actors", null, 
			"application/x-com.ibm.rdm.ba.actor+xml", "details", null),
	ATTRIBUTE("", "", "attribute", "attributes", null, null, null, null),
	RESOURCE("resources.xsd", "com.ibm.rrc.publish.resource.schema", "resource", "resources", null, 
			"application/x-com.ibm.rdm.ba.resource+xml", null, null),
	COLLECTION("collections.xsd", "com.ibm.rrc.publish.collection.schema", "collection", "collections", null, 
			"x-com.ibm.rdm.collection/rdf+xml", null, null),
	TERM("term.xsd", "com.ibm.rrc.publish.term.schema", "term", "terms", null, 
			"application/x-com.ibm.rdm.ba.term+xml", "definition", null),
	/**
	 * A childPubType can name only a constant declared above it, because using a later constant by
	 * simple name here is an illegal forward reference. That is why TERM precedes GLOSSARY, ACTOR
	 * precedes the use cases, _USECASE precedes the diagram types, and UISKETCH precedes
	 * SCREENFLOW and STORYBOARD.
	 */
	GLOSSARY("glossary.xsd", "com.ibm.rrc.publish.glossary.schema", "glossary", "glossaries", TERM, 
			"application/x-com.ibm.rdm.ba.glossary+xml", null,
			new PubGlossariesAggregatedContentProcessor()),
	REQUIREMENT("requirement.xsd", "com.ibm.rrc.publish.requirement.schema", "requirement", "requirements", null, 
			"application/x-com.ibm.rdm.requirement+xml", "richTextBody", null),
	/**
	 * Each of the four use-case constants builds its own PubUseCasesAggregatedContentProcessor, so
	 * they do not share one instance.
	 */
	_USECASE("useCase.xsd", "com.ibm.rrc.publish.usecase.schema", "useCase", "useCases", ACTOR, 
			"application/x-com.ibm.rdm.ba.usecase+xml", "details", 
			new PubUseCasesAggregatedContentProcessor()),
	USECASECONTEXT("useCaseDiagram.xsd", "com.ibm.rrc.publish.usecasediagram.schema", "useCaseContext", 
			"useCaseDiagrams", _USECASE, "application/x-com.ibm.rdm.ba.usecase.diagram+xml", null, 
			new PubUseCasesAggregatedContentProcessor()),
	USECASEDIAGRAM("useCaseDiagram.xsd", "com.ibm.rrc.publish.usecasediagram.schema", "useCaseDiagram", 
			"useCaseDiagrams", _USECASE, "application/x-com.ibm.rdm.ba.usecase.diagram+xml", null, 
			new PubUseCasesAggregatedContentProcessor()),
	USECASE("useCase.xsd", "com.ibm.rrc.publish.usecase.schema", "useCase", "useCases", ACTOR, 
			"application/x-com.ibm.rdm.ba.usecase+xml", "details", 
			new PubUseCasesAggregatedContentProcessor()),
	XHTML("xhtml.xsd", "com.ibm.rrc.publish.xhtml.schema", "xhtml", "xhtml", null, null, null, null),
	RRM("rrm.xsd", "com.ibm.rrc.publish.rrm.schema", "rrm", "rrm", null, null, null, null),
	TEXT("document.xsd", "com.ibm.rrc.publish.document.schema", "document", "documents", null, 
			"application/x-com.ibm.rdm.ba.document+xml", "body", null),
	_TEXT("document.xsd", "com.ibm.rrc.publish.document.schema", "text", "texts", null, 
			"application/x-com.ibm.rdm.ba.document+xml", "body", null),
	DEFINITIONS("process.xsd", "com.ibm.rrc.publish.process.schema", "process", "processes", null, 
			"application/x-com.ibm.rdm.ba.process+xml", null, null),
	_DEFINITIONS("process.xsd", "com.ibm.rrc.publish.process.schema", "definitions", "definitions", null, 
			"application/x-com.ibm.rdm.ba.process+xml", null, null),
  COMMENT("comment.xsd", "com.ibm.rrc.publish.comment.schema", "comment", "comments", null, 
      "application/x-com.ibm.rdm.ba.comments+xml", null, null),
	REVISION("revision.xsd", "com.ibm.rrc.publish.revision.schema", "revision", "revisions", null, 
			"application/x-com.ibm.rdm.ba.revision+xml", null, null),
	REVIEWARTIFACT("reviewartifact.xsd", "com.ibm.rrc.publish.reviewartifact.schema", "reviewartifact", "reviewartifacts", null, 
			"application/x-com.ibm.rdm.ba.reviewartifact+xml", null, null),
	REVIEWCOMMENT("reviewcomment.xsd", "com.ibm.rrc.publish.reviewcomment.schema", "reviewcomment", "reviewcomments", null, 
			"application/x-com.ibm.rdm.ba.reviewcomment+xml", null, null),
	REVIEWPARTICIPANT("reviewparticipant.xsd", "com.ibm.rrc.publish.reviewparticipant.schema", "reviewparticipant", "reviewparticipants", null, 
			"application/x-com.ibm.rdm.ba.reviewparticipant+xml", null, null),
    REVIEW("review.xsd", "com.ibm.rrc.publish.review.schema", "review", "reviews", REVIEWARTIFACT, 
    		"application/x-com.ibm.rdm.ba.review+xml", "review", null),
    UISKETCH("uisketch.xsd", "com.ibm.rrc.publish.uisketch.schema", "uiSketch", "uiSketches", null,
    		"application/x-com.ibm.sid.sketch+xml", null, null),
    DOCUMENT("document.xsd", "com.ibm.rrc.publish.document.schema", "document", "documents", null, 
			"application/x-com.ibm.rdm.ba.document+xml", "body", null),
	SCREENFLOW("screenflow.xsd", "com.ibm.rrc.publish.screenflow.schema", "screenflow", "screenflows", UISKETCH,
			"application/x-com.ibm.sid.screenFlow+xml", null, null),
	STORYBOARD("storyboard.xsd", "com.ibm.rrc.publish.storyboard.schema", "storyboard", "storyboards", UISKETCH,
    		"application/x-com.ibm.sid.storyboard+xml", null, null),
	UIPART("uipart.xsd", "com.ibm.rrc.publish.uipart.schema", "uipart", "uiparts", null,
    		"application/x-com.ibm.sid.part+xml", null, null),
	WRAPPER("", "", "wrapper", "resources", null,
			"", null, null),
	WIDGET("widget.xsd", "com.ibm.rrc.publish.widget.schema", "widget", "widgets", null,
			"", null, null),
	XML_2001("w3org_xml_2001.xsd", "com.ibm.rrc.publish.xml.schema", "xml_2001", "xml_2001", null, null, null, null),
	XML_03_2001("w3org_xml_03_2001.xsd", "com.ibm.rrc.publish.xml.schema", "xml_03_2001", "xml_03_2001", null, null, null, null), 
	;

	/**
	 * Empty for ATTRIBUTE and WRAPPER, which also have an empty propertyName.
	 */
	public String fileName;
	public String propertyName;
	/**
	 * Names are mixed case, such as "useCase" and "uiSketch"; PubTerms lowercases singular before
	 * using it as an element name.
	 */
	public String singular;
	public String plural;  
	/**
	 * Non-null only for GLOSSARY, the use-case kinds, REVIEW, SCREENFLOW and STORYBOARD; null
	 * everywhere else.
	 */
	public PubType childPubType;
    /**
     * Null for some kinds and the empty string for WRAPPER and WIDGET, so callers cannot rely on
     * one way of marking "no format".
     */
    public String format;
    public String richTextParent;
    /**
     * Set only for GLOSSARY and the four use-case constants. These public, non-final fields belong
     * to the single instance of each constant, so assigning one changes it for every user of that
     * constant.
     */
    public PubAggregatedContentProcessor pubAggregatedContentProcessor;

	PubType(String fileName, String propertyName, String singular,
			String plural, PubType childPubType, String format,
			String richTextParent, PubAggregatedContentProcessor pubAggregatedContentProcessor) {
		this.fileName = fileName;
		this.propertyName = propertyName;
		this.singular = singular;
		this.plural = plural;
		this.childPubType = childPubType;
		this.format = format;
		this.richTextParent = richTextParent;
		this.pubAggregatedContentProcessor = pubAggregatedContentProcessor;
	}
	
}
