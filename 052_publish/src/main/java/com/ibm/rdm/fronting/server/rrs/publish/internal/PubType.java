/*
 * Lists the publish resource kinds. Each kind pairs a schema file name and a property key with
 * singular and plural element names. It also carries an optional child kind, a format value, an
 * optional rich-text parent element name and an optional aggregated-content processor.
 * retrieveType resolves a name to a kind by matching the singular or plural form, so declaration
 * order decides ties.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

public enum PubType {
    
    /**
     * A constant passed as childPubType must be declared above its user, because an enum constant
     * cannot name a later constant in its arguments; HISTORY, ACTOR, _USECASE, REVIEWARTIFACT and
     * UISKETCH each precede the constants that name them.
     */
    ACTOR("actor.xsd", "com.ibm.rrc.publish.actor.schema", "actor", "actors", null, "application/x-com.ibm.rdm.ba.actor+xml", "details", null),
    BUSINESSPROCESSDIAGRAM("resources.xsd", "com.ibm.rrc.publish.businessprocessdiagram.schema", "BusinessProcessDiagram", "BusinessProcessDiagrams", null, "BusinessProcessDiagram", null, null),
    ATTRIBUTE("attribute.xsd", "", "attribute", "attributes", null, null, null, null),
    HISTORY("history.xsd", "com.ibm.rrc.publish.history.schema", "history", "history", null, null, null, null),
    /**
     * Its plural "resources" is also WRAPPER's plural; RESOURCE comes first, so
     * retrieveType("resources") returns RESOURCE, never WRAPPER.
     */
    RESOURCE("resources.xsd", "com.ibm.rrc.publish.resource.schema", "resource", "resources", HISTORY, "application/x-com.ibm.rdm.ba.resource+xml", null, new PubResourcesAggregatedContentProcessor()),
    COLLECTION("resources.xsd", "com.ibm.rrc.publish.collection.schema", "collection", "collections", null, "Collection", null, null),
    TERM("term.xsd", "com.ibm.rrc.publish.term.schema", "term", "terms", null, "Text", "definition", null),
    LINKTYPE("linktype.xsd", "com.ibm.rrc.publish.linktype.schema", "linktype", "linktypes", null, null, null, null),
    RMLNK("rmlnk.xsd", "com.ibm.rrc.publish.rmlnk.schema", "rmlnk", "rmlnks", null, null, null, null),
    RMREQPRO("rmreqpro.xsd", "com.ibm.rrc.publish.rmreqpro.schema", "rmreqpro", "reqproids", null, null, null, null),
    RRM("rrm.xsd", "com.ibm.rrc.publish.rrm.schema", "rrm", "rrm", null, null, null, null),
    TEXT("text.xsd", "com.ibm.rrc.publish.text.schema", "text", "text", null, "Text", "richTextBody", null),
    /**
     * _USECASE and USECASE share both names, so retrieveType("useCase") or
     * retrieveType("useCases") always returns _USECASE and USECASE is reached only by direct
     * reference. Each of the four constants that use PubUseCasesAggregatedContentProcessor creates
     * its own instance.
     */
    _USECASE("useCase.xsd", "com.ibm.rrc.publish.usecase.schema", "useCase", "useCases", ACTOR, "application/x-com.ibm.rdm.ba.usecase+xml", "details", new PubUseCasesAggregatedContentProcessor()),
    /**
     * Shares the plural "useCaseDiagrams" with USECASEDIAGRAM, so a lookup by that plural returns
     * USECASECONTEXT, and USECASEDIAGRAM matches only its singular.
     */
    USECASECONTEXT("useCaseDiagram.xsd", "com.ibm.rrc.publish.usecasediagram.schema", "useCaseContext", "useCaseDiagrams", _USECASE, "application/x-com.ibm.rdm.ba.usecase.diagram+xml", null, new PubUseCasesAggregatedContentProcessor()),
    USECASEDIAGRAM("useCaseDiagram.xsd", "com.ibm.rrc.publish.usecasediagram.schema", "useCaseDiagram", "useCaseDiagrams", _USECASE, "UseCaseDiagram", null, new PubUseCasesAggregatedContentProcessor()),
    USECASE("useCase.xsd", "com.ibm.rrc.publish.usecase.schema", "useCase", "useCases", ACTOR, "application/x-com.ibm.rdm.ba.usecase+xml", "details", new PubUseCasesAggregatedContentProcessor()),
    XHTML("xhtml.xsd", "com.ibm.rrc.publish.xhtml.schema", "xhtml", "xhtml", null, null, null, null),
    /**
     * Found as "process" or "processes"; _DEFINITIONS below uses the same schema and format but
     * answers only to "definitions".
     */
    DEFINITIONS("process.xsd", "com.ibm.rrc.publish.process.schema", "process", "processes", null, "application/x-com.ibm.rdm.ba.process+xml", null, null),
    _DEFINITIONS("process.xsd", "com.ibm.rrc.publish.process.schema", "definitions", "definitions", null, "application/x-com.ibm.rdm.ba.process+xml", null, null),

    COMMENT("comment.xsd", "com.ibm.rrc.publish.comment.schema", "comments", "comments", null, "application/x-com.ibm.rdm.ba.comments+xml", null, null),
    REVISION("revision.xsd", "com.ibm.rrc.publish.revision.schema", "revision", "revisions", null, "application/x-com.ibm.rdm.ba.revision+xml", null, null),

    REVIEWARTIFACT("reviewartifact.xsd", "com.ibm.rrc.publish.reviewartifact.schema", "reviewartifact", "reviewartifacts", null, "application/x-com.ibm.rdm.ba.reviewartifact+xml", null, null),
    REVIEWCOMMENT("reviewcomment.xsd", "com.ibm.rrc.publish.reviewcomment.schema", "reviewcomment", "reviewcomments", null, "application/x-com.ibm.rdm.ba.reviewcomment+xml", null, null),
    REVIEWPARTICIPANT("reviewparticipant.xsd", "com.ibm.rrc.publish.reviewparticipant.schema", "reviewparticipant", "reviewparticipants", null, "application/x-com.ibm.rdm.ba.reviewparticipant+xml", null, null),
    REVIEW("review.xsd", "com.ibm.rrc.publish.review.schema", "review", "reviews", REVIEWARTIFACT, "application/x-com.ibm.rdm.ba.review+xml", "review", null),

    UISKETCH("uisketch.xsd", "com.ibm.rrc.publish.uisketch.schema", "uiSketch", "uiSketches", null, "Sketch", null, null),
    DOCUMENT("document.xsd", "com.ibm.rrc.publish.document.schema", "document", "documents", null, "application/x-com.ibm.rdm.ba.document+xml", "body", null),
    SCREENFLOW("screenflow.xsd", "com.ibm.rrc.publish.screenflow.schema", "screenflow", "screenflows", UISKETCH, "ScreenFlow", null, null),
    SIMPLEFLOWDIAGRAM("resources.xsd", "com.ibm.rrc.publish.simpleflowdiagram.schema", "SimpleFlowDiagram", "SimpleFlowDiagrams", null, null, null, null),
    STORYBOARD("storyboard.xsd", "com.ibm.rrc.publish.storyboard.schema", "storyboard", "storyboards", UISKETCH, "Storyboard", null, null),
    UIPART("uipart.xsd", "com.ibm.rrc.publish.uipart.schema", "uipart", "uiparts", null, "Part", null, null),
    /**
     * Uses empty file and property names, and WIDGET below uses an empty format, where most
     * constants use null for an absent value.
     */
    WRAPPER("", "", "wrapper", "resources", null, "WrapperResource", null, null),
    WIDGET("widget.xsd", "com.ibm.rrc.publish.widget.schema", "widget", "widgets", null, "", null, null),
    XML_2001("w3org_xml_2001.xsd", "com.ibm.rrc.publish.xml.schema", "xml_2001", "xml_2001", null, null, null, null);

    /**
     * These fields are public and assignable, so a change made through one caller alters the
     * constant for every other user of the enum.
     */
    public String fileName;
    public String propertyName;
    public String singular;
    public String plural;
    public PubType childPubType;
    public String format;
    public String richTextParent;
    public PubAggregatedContentProcessor pubAggregatedContentProcessor;

    PubType(String fileName, String propertyName, String singular, String plural, PubType childPubType, String format, String richTextParent, PubAggregatedContentProcessor pubAggregatedContentProcessor) {
        this.fileName = fileName;
        this.propertyName = propertyName;
        this.singular = singular;
        this.plural = plural;
        this.childPubType = childPubType;
        this.format = format;
        this.richTextParent = richTextParent;
        this.pubAggregatedContentProcessor = pubAggregatedContentProcessor;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose singular or plural
     * equals typeName ignoring case, or null if none does. A null typeName throws
     * NullPointerException from compareToIgnoreCase. Example: "USECASES" fails every earlier
     * constant, then matches _USECASE's plural.
     */
    public static PubType retrieveType(final String typeName)
    {
        for( final PubType pubType : PubType.values() )
        {
            if (pubType.singular.compareToIgnoreCase(typeName) == 0 || pubType.plural.compareToIgnoreCase(typeName) == 0)
            {
                return pubType;
            }
        }
        return null;
    }
}
