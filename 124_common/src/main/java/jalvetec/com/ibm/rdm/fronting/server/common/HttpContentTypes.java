/*
 * Gives a Java constant for each MIME type string, grouped by comments into web, OSLC, SPARQL,
 * RDF, JSON, Jazz and plain/form kinds. Each constant stores one literal that getMimeType returns
 * unchanged. The enum name is the code-side handle, while the string is what goes into HTTP
 * headers or is compared with them.
 */
package jalvetec.com.ibm.rdm.fronting.server.common;

public enum HttpContentTypes {

    // Web
    Any("*/*"),
    ApplicationXml("application/xml"),
    HTML("text/html"),
    Jar("application/java-archive"),

    // OSLC
    JazzCompactRendering("application/x-jazz-compact-rendering"),
    OslcCompactrendering("application/x-oslc-compact+xml"),
    OslcDiscServiceProviderCatalog("application/x-oslc-disc-service-provider-catalog+xml"),
    OslcRmServiceDescription("application/x-oslc-rm-service-description+xml"),
    OslcRmRequirement("application/x-oslc-rdm-requirement+xml"),
    OslcRmRequirementCollection("application/x-oslc-rdm-requirement-collection+xml"),
    OslcRm10ServiceDescription("application/x-oslc-rm-service-description-1.0+xml"),
    OslcRm10Requirement("application/x-oslc-rm-requirement-1.0+xml"),
    OslcRm10RequirementCollection("application/x-oslc-rm-requirement-collection-1.0+xml"),

    // SPARQL
    SparqlUtf8("application/sparql-query;charset=UTF-8"),

    // RDF
    RdfXml("application/rdf+xml"),

    // JSON
    Json("application/json"),

    // Jazz
    RRCActor("application/x-com.ibm.rdm.ba.actor+xml"),
    RRCBaseline("application/x-com.ibm.rdm.baseline+xml"),
    /**
     * Unlike most entries, this one and the other x-.../rdf+xml values have no application/
     * prefix; getMimeType still returns them verbatim.
     */
    RRCCollection("x-com.ibm.rdm.collection/rdf+xml"),
    RRCBusinessProcessDiagram("application/x-com.ibm.rdm.ba.process+xml"),
    RRCFolder("application/x-com.ibm.rdm.folder+xml"),
    RRCFolders("application/x-com.ibm.rdm.folders+xml"),
    RRCComment("application/x-com.ibm.rdm.comment+xml"),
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
    RMType("x-com.ibm.rm.type/rdf+xml"),
    RRCUseCase("application/x-com.ibm.rdm.ba.usecase+xml"),
    RRCUseCaseDiagram("application/x-com.ibm.rdm.ba.usecase.diagram+xml"),
    RRCWrapperResource("x-com.ibm.rdm.reference/rdf+xml"),

    TextPlain("text/plain"),
    TextCsv("text/csv"),
    /**
     * The charset parameter is part of the stored string, so an exact string comparison with a
     * header that omits or reorders parameters will not match.
     */
    WWWFormUtf8("application/x-www-form-urlencoded;charset=UTF-8"),
    WWWMultipartForm("multipart/form-data"),

    XAML("application/xaml+xml"),
    XHTML("application/xhtml+xml");

    private final String mimeTypeString;

    HttpContentTypes(String mimeType) {
        this.mimeTypeString = mimeType;
    }

    /**
     * Returns the full literal, parameters included. toString is not overridden, so printing a
     * constant yields its enum name, not this string.
     */
    public String getMimeType() {
        return this.mimeTypeString;
    }
}
