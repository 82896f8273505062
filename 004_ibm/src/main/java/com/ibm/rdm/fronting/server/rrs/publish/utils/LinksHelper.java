/*
 * Turns repository links and link-like references in artifact documents into link descriptions for
 * publishing, and looks up titles, identifiers and alternative links for QM resources over OSLC.
 * One LinksHelper works for one RequestContext06 and keeps its own caches of link type info,
 * derived client links and materialized view titles, while QM lookups are cached in the original
 * execution context. Link lists come from getLinkResults, which either reads a SelfAwareLinksMap06
 * shared per configuration URI (building it once from the link query service) or asks a
 * PublishLinksHandler06 that startGettingLinkInfo must have created first. getLinkServiceLinks and
 * getResourceOutgoingBaseLinks then fill the incoming and outgoing lists of a DescribeInfo, the
 * latter from elements of an artifact's DOM and, for view URIs, from materialized view query rows.
 */
package com.ibm.rdm.fronting.server.rrs.publish.utils;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.compact.internal.loader.ModuleMaterializedViewSummaryDataLoader;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.links.ILinkQueryUtil;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.PublishServiceUtil;
import com.ibm.rdm.fronting.server.rrs.publish.internal.RequestContext06;
import com.ibm.rdm.fronting.server.rrs.publish.internal.SelfAwareLinksMap06;
import com.ibm.rdm.fronting.server.rrs.publish.internal.ShortLivedAutoScrubber06;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.MaterializedViewExecutor;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.internal.TypeResource;
import com.ibm.rdm.fronting.server.services.types.internal.TypeService;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.validity.ValidityService;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IRmCompositeService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.rdm.service.core.query.ILinkQueryService;
import com.ibm.rdm.service.core.query.ILinkQueryService.LinkQueryData;
import com.ibm.rdm.service.provider.ILinkableHandle;
import com.ibm.rdm.service.query.IModelDataQueryResult;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A helper to convert from repository to web links
 * 
 */
public class LinksHelper {
	/**
	 * Binding name of the linked resource in materialized view query rows; the identifier and
	 * title fields below are built from it, so the select list and the keys read back from each
	 * row match exactly.
	 */
	private static final String MV_BINDING_FIELD = "R1";

	/**
	 * Yields "R1.<" followed by the DCTerms identifier property URI and ">"; the title field is
	 * built the same way, and both strings are also used as lookup keys on each ViewQuerySolution.
	 */
	private static final String MV_IDENTIFIER_FIELD = new StringBuilder(MV_BINDING_FIELD).append(".<").append(DCTerms.identifier).append(">").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	private static final String MV_TITLE_FIELD      = new StringBuilder(MV_BINDING_FIELD).append(".<").append(DCTerms.title).append(">").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Select fields passed to executeToRetrieveData for views: the resource binding, then its
	 * identifier and title.
	 */
	private static final List<String> MV_SELECT_FIELDS = Arrays.asList(MV_BINDING_FIELD, MV_IDENTIFIER_FIELD, MV_TITLE_FIELD);
	
    /**
     * Supplies the tracer, request scope, configuration and the describe, resources and project
     * helpers that every method here relies on.
     */
    private final RequestContext06 context;
    /**
     * Started at the beginning of each ETL links cache build.
     */
    private LinksCacheNagger etlCacheNagger = new LinksCacheNagger("http://DEFAULT.GC"); //$NON-NLS-1$
    /**
     * Materialized view URI to composed title, filled only by getTitleOfMaterializedView and kept
     * for the life of this helper.
     */
    Map<String/*view uri*/, String/*view title*/> materializedViewTitleCache = new HashMap<String, String>();

    public LinksHelper(RequestContext06 context) {
        this.context = context;
    }
    
	/**
	 * A QM URL containing this marker is treated as a test script step: it is fetched without
	 * property selection and then resolved to the test script that includes it.
	 */
	private static final String TEST_SCRIPT_STEP_PREFIX = "com.ibm.rqm.planning.ExecutionElement2";
    /**
     * On the normal path exactly four values are appended to qmLinks in this order: alternative
     * link, title, identifier, artifact type name; any of them may be null. The list stored in the
     * cache is qmLinks itself, not a copy.
     */
    public void getQMLink(String qmURL, ArrayList<String> qmLinks) {
        String source = Tracer.getSource(this,"getQMLink"); //$NON-NLS-1$
        ReportingTracer tracer = context.getTracer();
        tracer.call(source, qmURL, qmLinks);
        long startTime = System.currentTimeMillis();

        String qmTitle = null;
        String identifier = null;

        // break as this may be an ETL
        if (context.getScope().isETLRequest()) {
            // ETL requests do no remote lookup and append only two nulls, not the four entries of
            // the normal path.
            tracer.debug("ETL mode detected");             //$NON-NLS-1$
            qmLinks.add(null);
            qmLinks.add(null);
            tracer.endCall(source);
            return;
        }

        // first check if we have it on the cache
        Map<String, ArrayList<String>> qmAlternativeLinksCache = null;
        // The cache lives in the original execution context under "QMAlternativeLinksCache"; a
        // missing or non-Map value gives a fresh map, which is stored back only after a lookup
        // that found something.
        Object linksCacheParam = context.getOriginalExecutionContext().getObject("QMAlternativeLinksCache");
        if (linksCacheParam instanceof Map) {
            qmAlternativeLinksCache =  (Map<String, ArrayList<String>>) linksCacheParam;
        }
        if (qmAlternativeLinksCache == null) {
            qmAlternativeLinksCache = new HashMap<String, ArrayList<String>>();
        }
        else {
            // A cached hit appends the stored entries and returns without any network call.
            if (qmAlternativeLinksCache.containsKey(qmURL)) {       
                tracer.debug("QM Alternative link found on cache"); //$NON-NLS-1$
                qmLinks.addAll(qmAlternativeLinksCache.get(qmURL));
                tracer.endCall(source);
                return;
            }
        }

        String alternative = null;
        String artifactTypeName = null;
        
        try {  
            // The comma between the two property names is percent-encoded (%2C) in this branch
            // only; the /resources branch sends a literal comma.
            String encodedSemicolon = URLEncoder.encode(",", Charsets.UTF_8.toString()); //$NON-NLS-1$
            // lookup
            String uri = null;
            // Chooses what to request: steps are fetched as is, other oslc_qm URLs ask for
            // relation and title, /resources URLs ask for title, identifier and rdf:type with
            // their prefixes declared, and anything else asks for the title only, e.g. X becomes
            // X?oslc.properties=dcterms:title.
            if (qmURL.contains("oslc_qm")) {
                if (qmURL.contains(TEST_SCRIPT_STEP_PREFIX)) {
                    // retrieve step data first
                    uri = qmURL;
                }
                else {
                    uri = qmURL + "?oslc.properties=dcterms:relation"+encodedSemicolon+"dcterms:title"; //$NON-NLS-1$ // $NON-NLS-2$
                }
            } else if (qmURL.contains("/resources")) {
                uri = qmURL + "?oslc.properties=dcterms:title,dcterms:identifier,rdf:type"; //$NON-NLS-1$
                uri += "&oslc.prefix=dcterms=<http://purl.org/dc/terms/>"; //$NON-NLS-1$
                // The '#' ending the RDF namespace is sent as %23 so it is not read as a URL
                // fragment.
                uri += "&oslc.prefix=rdf=<http://www.w3.org/1999/02/22-rdf-syntax-ns%23>"; //$NON-NLS-1$
            }
            else {
                uri = qmURL + "?oslc.properties=dcterms:title"; //$NON-NLS-1$
            }
            // A null response means the GET failed; parsing is skipped, all values stay null and
            // nothing is cached.
            IServiceResponse response = retrieveQmResource(uri, tracer);
            if (response != null) {
                Document qmOSLCArtifactDOM = PublishServiceUtil.loadDOMInputStream(response.getAdapter(InputStream.class));
                String aditionalTitleInformation = null;
                String testScriptUrl = null;
                
                // if the requested uri was a test step, then later ask for the proper QM resource id
                if (uri.contains(TEST_SCRIPT_STEP_PREFIX)) {
                    // For a step the alternative defaults to the step URL itself; it is replaced
                    // later only if a single relation or a single Requirement is found.
                    alternative = qmURL;
                    // Get the step order, from rqm_qm:index
                    NodeList testScriptList = PublishServiceUtil.xPathQuery(qmOSLCArtifactDOM, "//rqm_qm:index"); //$NON-NLS-1$
                    // With exactly one index element its text becomes a title suffix, e.g. title
                    // "Login" and index 3 give "Login [3]".
                    if (testScriptList.getLength() == 1) {
                        String index = testScriptList.item(0).getFirstChild().getTextContent();
                        if (index != null) {
                            aditionalTitleInformation = " [" + index + "]";
                        }
                    }
                    // the link should be then rqm_qm:includedInTestScript
                    testScriptList = PublishServiceUtil.xPathQuery(qmOSLCArtifactDOM, "//rqm_qm:includedInTestScript"); //$NON-NLS-1$
                    // The step's single includedInTestScript reference names its test script,
                    // which is fetched and replaces the DOM, so title, relation and identifier
                    // below come from the script; if that fetch fails the step DOM is kept.
                    if (testScriptList.getLength() == 1) {
                        testScriptUrl = testScriptList.item(0).getAttributes().getNamedItem("rdf:resource").getTextContent(); //$NON-NLS-1$
                        response = retrieveQmResource(testScriptUrl, tracer);
                        if (response != null) {
                            qmOSLCArtifactDOM = PublishServiceUtil.loadDOMInputStream(response.getAdapter(InputStream.class));
                        }
                    }
                }
                // Exactly one element named title anywhere in the document is taken as the title.
                NodeList entries2 = PublishServiceUtil.xPathQuery(qmOSLCArtifactDOM, "//*[local-name()='title']"); //$NON-NLS-1$
                if (entries2.getLength() == 1) {
                    Node e = entries2.item(0);
                    qmTitle = e.getTextContent();
                }
                // For test cases scripts
                else if (entries2.getLength() > 1 && uri.contains(TEST_SCRIPT_STEP_PREFIX)) {
                    // we won't read the DOM in this case, using Jena
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // Several titles for a step: the DOM is serialized back to RDF/XML with the
                    // default transformer and read into a Jena model, so the title can be picked
                    // by its subject, the test script URL.
                    Source xmlSource = new DOMSource(qmOSLCArtifactDOM);
                    Result outputTarget = new StreamResult(outputStream);
                    TransformerFactory.newInstance().newTransformer().transform(xmlSource, outputTarget);
                    InputStream is = new ByteArrayInputStream(outputStream.toByteArray());
                    Model model  = ModelFactory.createDefaultModel();
                    model.read(is, null, "RDF/XML");  
                    Resource res = model.getResource(testScriptUrl);
                    if (res != null) {
                        // use the dcterms:title for this resource
                        StmtIterator titleIterator = res.listProperties(DCTerms.title);
                        // Every dcterms:title statement of the script overwrites the previous one,
                        // so with several the last one iterated wins.
                        while (titleIterator.hasNext()) {
                            Statement dcTitle = titleIterator.next();
                            if (dcTitle != null) {
                                qmTitle = dcTitle.getString();
                            }
                        }
                    }
                }
                // The step index suffix is only added when a title was found.
                if (qmTitle != null && aditionalTitleInformation != null) {
                    qmTitle = qmTitle + aditionalTitleInformation;
                }


                // use relation as link
                NodeList entries = PublishServiceUtil.xPathQuery(qmOSLCArtifactDOM, "//*[local-name()='relation']"); //$NON-NLS-1$
                // A single relation element supplies the alternative link, with any
                // "?oslc_config.context" query cut off, e.g. "R?oslc_config.context=G" becomes
                // "R".
                if (entries.getLength() == 1) {
                    Node q = entries.item(0);
                    NamedNodeMap att = q.getAttributes();
                    alternative = att.getNamedItem("rdf:resource").getTextContent(); //$NON-NLS-1$
                    if (alternative != null && alternative.contains("?oslc_config.context")) { //$NON-NLS-1$
                        alternative = alternative.substring(0, alternative.indexOf("?oslc_config.context")); //$NON-NLS-1$
                    }
                } else { // relation may not exist, use the oslc_rm:Requirement
                    // Without exactly one relation, the artifact type name is read and a single
                    // oslc_rm:Requirement's rdf:about becomes the alternative, trimmed the same
                    // way.
                    artifactTypeName = getArtifactType(qmOSLCArtifactDOM);
                    NodeList artifactList = PublishServiceUtil.xPathQuery(qmOSLCArtifactDOM, "//oslc_rm:Requirement"); //$NON-NLS-1$
                    if (artifactList.getLength() == 1) {
                        Node q = artifactList.item(0);
                        NamedNodeMap att = q.getAttributes();
                        alternative = att.getNamedItem("rdf:about").getTextContent(); //$NON-NLS-1$
                        if (alternative != null &&alternative.contains("?oslc_config.context")) { //$NON-NLS-1$
                            alternative = alternative.substring(0, alternative.indexOf("?oslc_config.context")); //$NON-NLS-1$
                        }
                    }
                }

                // and identifier
                entries = PublishServiceUtil.xPathQuery(qmOSLCArtifactDOM, qmURL.contains(TEST_SCRIPT_STEP_PREFIX) ? "//oslc:shortId" : "//*[local-name()='identifier']"); //$NON-NLS-1$
                // Steps read oslc:shortId, other URLs any element named identifier; only an
                // exactly single match is used.
                if (entries.getLength() == 1) {
                    Node q = entries.item(0);
                    identifier = q.getTextContent();
                }
            }
        } catch (Exception e) {
            // A failure anywhere in the lookup is logged; values gathered before it are still
            // appended below.
            tracer.warn(e.getMessage());
            PublishService.logger.error("Error", e);
        }

        // Fixed positions: 0 alternative, 1 title, 2 identifier, 3 artifact type name.
        qmLinks.add(alternative);
        qmLinks.add(qmTitle);
        if (identifier != null) {
            qmLinks.add(identifier);    
        }
        else {
            qmLinks.add(null);
        }
        qmLinks.add(artifactTypeName);
        
        tracer.debug("QM OSLC link retrieved in " + (System.currentTimeMillis()-startTime) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        // Only lookups that found an alternative or a title are cached, so a fully failed lookup
        // is retried on the next call.
        if (alternative == null && qmTitle == null) {
            // Do not store in the cache
        }
        else {
            qmAlternativeLinksCache.put(qmURL, qmLinks);
            context.getOriginalExecutionContext().putObject("QMAlternativeLinksCache", qmAlternativeLinksCache);
        }       

        tracer.endCall(source);

    }
    /**
     * Returns the fragment of the first rdf:type resource of the artifact.
     * 
     * @param artifactDoc the artifact document
     */
    private String getArtifactType(Document artifactDoc) {
        // Takes the first rdf:type that has an rdf:resource attribute and keeps the text after its
        // last '#', e.g. a type URL ending in "#TestCase" gives "TestCase"; with no '#' the index
        // is -1, so substring(0) returns the whole URL. Returns null when no such type exists.
        NodeList nodes = PublishServiceUtil.xPathQuery(artifactDoc, "//rdf:type"); //$NON-NLS-1$
        
        String typeUrl = null;
        for (int i = 0; i < nodes.getLength(); i++) {
            Node item = nodes.item(i);
            Node uri = item.getAttributes().getNamedItem("rdf:resource"); //$NON-NLS-1$
            if (uri != null) {
                typeUrl = uri.getTextContent();
                break;
            }
        }
       
        if (typeUrl != null) {
            typeUrl = typeUrl.substring(typeUrl.lastIndexOf("#")+1); //$NON-NLS-1$
        }
        return typeUrl;
    }
    /**
     * Fetches a QM resource as RDF/XML, in the global configuration when one is in scope.
     * 
     * @param uri
     * @param tracer 
     */
    private IServiceResponse retrieveQmResource(String uri, ReportingTracer tracer) {
        // Returns null instead of throwing, since any Throwable from the GET is only traced, so
        // callers must check for null.
        IServiceResponse response = null;
        RestParams oslcParams = new RestParams();

        ReportingConfiguration configuration = this.context.getScope().getConfiguration();
        // Under a global configuration its URI is added as oslc_config.context, with '&' when the
        // URI already has a query, e.g. "X?a=b" becomes "X?a=b&oslc_config.context=G"; otherwise
        // '?' is used.
        if (configuration.isGlobal()) {
        	String separator = "?";
        	if(uri.contains(separator)){
        		separator = "&";
        	}
            uri += separator+"oslc_config.context"+"="+configuration.getGlobalUri(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        oslcParams.setURI(uri);
        oslcParams.setOSLCVersion("2.0"); //$NON-NLS-1$
        oslcParams.setAccept(HttpContentTypes.RdfXml.getMimeType());
        try {
            tracer.debug("OSLC GET", oslcParams);  //$NON-NLS-1$
            response = IRestClient.GET.create(oslcParams).execute();
        } catch (Throwable e) {
            tracer.warn("Could not GET remote resource " + uri); //$NON-NLS-1$
        }
        return response;
    }

    /**
     * Link type URI to resolved info; only successful resolutions are stored, so an unresolved
     * type is looked up again on every call.
     */
    private final Map<String, LinkTypeInfo> linkTypeInfoMap = new HashMap<>();
    /**
     * Returns null when neither the well-known type table nor the project type system yields a
     * LinkType for typeUri; useContextConfiguration is not read.
     */
    public LinkTypeInfo getLinkTypeInfo(String typeUri, String projectURL, boolean useContextConfiguration/* ignored for now*/) throws Exception {          
        String source = Tracer.getSource(this,"getLinkTypeInfo");  //$NON-NLS-1$
        ReportingTracer tracer = this.context.getTracer();
        tracer.call(source, typeUri, projectURL, useContextConfiguration);

        LinkTypeInfo info = this.linkTypeInfoMap.get(typeUri);
        if (info == null) {
            LinkType linkTypeTS = null;

            // The well-known table is checked first, so a well-known type URI never reaches the
            // per-project type system lookup.
            TypeResource thisType = TypeService.wellKnownTypeResources.get(typeUri);
            if (thisType != null) {
                BaseType baseType = thisType.getType();
                if (baseType instanceof LinkType) {
                    linkTypeTS = (LinkType) baseType;
                }
            }
            if (linkTypeTS == null) {
                IProjectTypeSystem typeSystem = null;
                try {
                    typeSystem = context.getScope().getTSHelper().getTypeSystem(typeUri, projectURL);
                }
                catch (Exception e) {
                    // A failing type system lookup is only traced and treated as "not found".
                    tracer.debug("Unable to obtain TypeSystem", typeUri, projectURL);
                }
                if (typeSystem != null) {
                    linkTypeTS = typeSystem.getLinkType(typeUri);
                }
            }

            if (linkTypeTS != null) {
                info = new LinkTypeInfo();

                // TODO handle linktype renames
                info.uri = typeUri;
                info.title = linkTypeTS.getTitle();
                String sameAsUri = linkTypeTS.getSameAs();
                // sameAs is never null once info is built: no sameAs gives the Link name;
                // otherwise the OSLC well-known type name, else the RRMType well-known name, else
                // Link.
                if (sameAsUri == null) {
                    info.sameAs = RRMType.WellKnownLinkType.Link.name();
                } else {
                    OSLCLinkType lnkType = OSLCLinkType.findWellKnownType(sameAsUri);
                    info.sameAs = lnkType == null ? null : lnkType.name();
                    if (info.sameAs == null) {
                        RRMType.WellKnownLinkType linkType = RRMType.WellKnownLinkType.findWellKnownLinktType(sameAsUri);
                        if (linkType == null) {
                            linkType = RRMType.WellKnownLinkType.Link;
                        }
                        info.sameAs = linkType.name();
                    }
                }

                info.subjectToObjectLabel = linkTypeTS.getSubjectToObjectLabel();
                info.objectToSubjectLabel = linkTypeTS.getObjectToSubjectLabel();

                this.linkTypeInfoMap.put(typeUri, info);
            }
        }
        tracer.endCall(source);
        return info;        
    }

    private final Map<String, List<ClientLink>> derivedLinksMap = new HashMap<>();
    /**
     * Resource slug to derived client links, filled by getDMLinks through the context's links
     * helper.
     */
    public Map<String, List<ClientLink>> getDerivedLinksMap() {
        return derivedLinksMap;
    }

    private PublishLinksHandler06 linksHandler = null;
    /**
     * Creates the handler and starts fetching only once; later calls are ignored until disposeAll
     * clears it. getLinkResults needs this when the links cache is not used, since the handler is
     * otherwise null.
     */
    public void startGettingLinkInfo(String[] artifactUris) {
            if (this.linksHandler == null) {
                this.linksHandler = new PublishLinksHandler06(context);
                this.linksHandler.startGettingLinks(artifactUris);
            }
    }

    /**
     * Disposes the handler and clears the field so a later startGettingLinkInfo can start a new
     * one.
     */
    public void disposeAll() {
        if (this.linksHandler != null) {
            this.linksHandler.dispose();
            this.linksHandler = null;
        }
    }

    /**
     * Results are keyed by the materialized view form of resourceUri; the cache path returns an
     * empty list instead of null when nothing is stored.
     */
    public List<LinkData> getLinkResults(String resourceUri) throws Exception {
		String source = Tracer.getSource(this,"getLinkResults");  //$NON-NLS-1$
		ReportingTracer tracer = this.context.getTracer();
		tracer.call(source, resourceUri);

		// Fetch the links for the mv resource, not for the view resource
		String mvResourceUri = OSLC20ContentHandler.convertViewURIToMaterializedViewURI(resourceUri).toString();
		
        // Project lookup is skipped, leaving null, when the MV URI equals the default global
        // configuration token string.
        String project = "http://DEFAULT.GC".equals(mvResourceUri) ? null : context.getResourceProjectHelper().getResourceProject(mvResourceUri); //$NON-NLS-1$

        // ETL requests always use IMPLICIT_GC, so they all share the map stored under its URI;
        // other requests use the scope's configuration.
        ReportingConfiguration configuration = ReportingConfiguration.IMPLICIT_GC;

        if(!context.getScope().isETLRequest()) {
            configuration = context.getScope().getConfiguration();
        }
        String configUri = configuration.getUri();
        if (context.shouldBuildLinksCache()) {
            tracer.debug("Generic request detected, subjects; using the repository links map", configUri); //$NON-NLS-1$
                // The map comes from ShortLivedAutoScrubber06 by configuration URI, so requests in
                // the same configuration share one map and only one of them builds it.
                SelfAwareLinksMap06 linksMap = ShortLivedAutoScrubber06.getMap(configUri, SelfAwareLinksMap06.class);
                // This label lets the polling loop leave the whole initialization branch as soon
                // as another request finishes building.
                waitForInitialization:
                if (linksMap.requiresInitialization()) {
                    if (linksMap.initializationInProgress()) {
                        tracer.warn("Links cache is being initialized; waiting..."); //$NON-NLS-1$
                        // Polls once a second while another request builds the map; a timeout of
                        // -1 or less waits indefinitely, otherwise polling continues while elapsed
                        // milliseconds do not exceed it, e.g. 30000 gives about 31 polls before
                        // the exception asks for a retry.
                        final long timeout = Activator.getInstance().getService(IConfig.class).getRDMPublishLinksCacheInitializationTimeout();
                        Stopwatch timer = Stopwatch.createStarted();
                        try {
                            do {
                                if (!linksMap.initializationInProgress()) {
                                    break waitForInitialization;
                                }
                                Thread.sleep(1000);
                            } while (-1 >= timeout || timeout >= timer.elapsed(TimeUnit.MILLISECONDS));
                            tracer.warn("Abandoning the wait for links cache initialization after " + timer.elapsed(TimeUnit.SECONDS) + " seconds ");                            
                            throw new Exception(String.format("Links cache initialization in progress. Waiting timed out after %s seconds; retry the request later", timer.elapsed(TimeUnit.SECONDS)));
                        } catch (InterruptedException interrupted) {
                            // An interrupted wait is only traced; execution falls through and
                            // reads the map as it stands.
                            tracer.warn(interrupted.getMessage());
                        }
                    } else {
                        tracer.warn(String.format("Unitialized/scrubbed repository links cache for token %s; rebuilding...", configUri));	//$NON-NLS-1$
                        // Since && binds tighter than ||, a full load request alone selects the
                        // project-by-project ETL builder, as does an ETL request with the new
                        // builder enabled; everything else uses the generic builder.
                        if (context.getScope().isETLRequest() && Config.getInstance().useNewLinksCacheBuilder() || context.getScope().isFullLoadRequest()) {
                            etlQueryForRepositoryLinksAndInitializeTheCache(linksMap);
                        } else {
                            queryForRepositoryLinksAndInitializeTheCache(linksMap, project, configUri);
                        }
                    }
                }
                try {
                    // the map key is the mv resource uri
                    List<LinkData> results = linksMap.get(mvResourceUri);
                    // Links were stored under both subject and object URIs, so this returns
                    // incoming and outgoing links of the MV resource.
                    return  (results != null) ? results : new ArrayList<LinkData>();
                }
                finally {
                    tracer.endCall(source);
                }
            }
        try {
            // Without the shared cache the handler started by startGettingLinkInfo supplies the
            // links, waiting until they are available.
            return this.linksHandler.getWhenAvailable(mvResourceUri);
        }
        finally {
            tracer.endCall(source);
        }
    }

    /**
     * Build the ETL links cache. This queries the links of the default configuration of every
     * non-archived, non-CM-enabled project, keeping only the links with a version in that configuration.
     * 
     * @param linksMap The Maps
     * @throws Exception When there is an error
     */
    private void etlQueryForRepositoryLinksAndInitializeTheCache(SelfAwareLinksMap06 linksMap)
        throws Exception {
        // Unlike the generic builder this method is not synchronized; the requiresInitialization
        // check and startInitialization are the only guard against a second build.
        String source = Tracer.getSource(this,"etlQueryForRepositoryLinksAndInitializeTheCache");  //$NON-NLS-1$
        ReportingTracer tracer = this.context.getTracer();
        tracer.call(source, linksMap);

        // Another request may have finished the map since the caller checked, so the check is
        // repeated.
        if (!linksMap.requiresInitialization()) {
            tracer.warn("Links cache already initialized");	//$NON-NLS-1$
            tracer.endCall(source);
            return;
        }

        // Marks the map as being built, so concurrent getLinkResults calls wait instead of
        // building too; finishInitialization runs in the finally below even when a query throws.
        linksMap.startInitialization();
        try {
        tracer.debug("Initialization started", new Object[0]);  //$NON-NLS-1$
        this.etlCacheNagger.startNagging();
        PublishService.logger.info("Building the ETL links cache...");  //$NON-NLS-1$
        
        List<IJAFProjectArea> projectAreas = ServiceBuddy.getProjectService().getAllProjectAreas();

        int noOfProjectsInRepository = projectAreas.size();
        Iterator<IJAFProjectArea> projectIterator = projectAreas.iterator();
        // goOn is taken from hasNext right after each next, so continue in this do-while still
        // ends the loop after the last project even when that project is skipped; an empty project
        // list breaks at once.
        boolean goOn = false;
        int totalRepositoryLinks = 0;
        long totalTime = 0;
        do {
            tracer.debug("Selecting next available project", new Object[0]);  //$NON-NLS-1$
            String currentProjectUrl = null;
            if (!projectIterator.hasNext()) {
                tracer.debug("No more projects", new Object[0]);      //$NON-NLS-1$
                break;
            }

            IJAFProjectArea projectArea = projectIterator.next();
            goOn = projectIterator.hasNext();
            // Counts projects still to visit, used only in the progress log.
            --noOfProjectsInRepository;
            currentProjectUrl = projectArea.getUrl();

            if (projectArea.isArchived()) {
                tracer.warn(currentProjectUrl + " is archived", currentProjectUrl);  //$NON-NLS-1$
                PublishService.logger.info("Skipping archived project " + currentProjectUrl);  //$NON-NLS-1$
                continue;
            }

            if (ProjectAreaService.isCMEnabled(currentProjectUrl)) {
                tracer.debug(currentProjectUrl + " is CM enabled", currentProjectUrl); //$NON-NLS-1$
                PublishService.logger.info("Skipping CM enabled project " + currentProjectUrl); //$NON-NLS-1$
                continue;
            }

            PublishService.logger.info(String.format("Querying links for project %s (%s projects left)...",currentProjectUrl, noOfProjectsInRepository));  //$NON-NLS-1$
            tracer.debug("Querying for links", currentProjectUrl, noOfProjectsInRepository);    //$NON-NLS-1$
            long start = System.currentTimeMillis();
            String message = "Running links query for project " + currentProjectUrl; //$NON-NLS-1$
            tracer.debug(message);       
            // The project's default configuration, agreed by the composite service; a failure
            // throws and aborts the whole build.
            IConfiguration configuration = computeRequiredQueryConfiguration(currentProjectUrl);
            List<LinkData> linksPerProjectUrl = queryLinks(configuration);
            int totalResults = linksPerProjectUrl.size();
            totalRepositoryLinks += totalResults;
            // Keyed by link URI, so the "concepts" below are link URIs and duplicate links
            // collapse to one.
            Map<String, LinkData> linkResults = processLinkResults(linksPerProjectUrl);
            Set<String> concepts = linkResults.keySet();

            // Compute the time it took to query the links
            long elapsed = System.currentTimeMillis() - start;

            if(!concepts.isEmpty()){
                ReportingConfiguration defaultConfiguration = ConfigurationHelper.getDefaultConfiguration(currentProjectUrl);
                tracer.debug("Getting versions for concepts", concepts.size());  //$NON-NLS-1$
                // Versions are looked up in the project's default local configuration; only links
                // with a version there are added to the map.
                Map<String,IVersionInfo> activeLinks = ServiceBuddy.getConfigCacheService().getVersionsForConcepts(defaultConfiguration.getLocalUri(), concepts);
                int filteredResults = 0;
                tracer.debug("Filtering out concepts");  //$NON-NLS-1$
                for (String concept : concepts) {
                    if(activeLinks.get(concept) != null){
                        LinkData linkResult = linkResults.get(concept);
                        processLinkQueryResult(linkResult, linksMap);
                        filteredResults++;
                    }
                }

                // Compute the time it took to query and filter the links
                elapsed = System.currentTimeMillis() - start;
                // totalTime only sums projects that returned links; the elapsed time of empty
                // projects is logged but not added.
                totalTime += elapsed;

                // Logs only when fewer than 90% of links are kept, e.g. 100 links with 85 kept
                // logs "15 out of 100".
                if(filteredResults < (totalResults * 0.9)){
                    PublishService.logger.info(String.format("%d out of %d links were filtered out",(totalResults - filteredResults), totalResults));    //$NON-NLS-1$
                }
            }

            PublishService.logger.info(String.format("Querying links for project %s took %d ms and returned %d links",currentProjectUrl, elapsed , totalResults ));         	         	//$NON-NLS-1$
        }
        while (goOn);
        PublishService.logger.info(String.format("%d artifacts with %d links cached after %s ms", linksMap.getSize(), totalRepositoryLinks, totalTime));  //$NON-NLS-1$

        } finally {
        linksMap.finishInitialization();
        }
        tracer.endCall(source);   	
    }

    /**
     * Files the link under both its subject and its object URI, so a lookup by either end finds
     * it; a link whose subject equals its object is added twice to the same list. The list is put
     * back after each add so the map sees every change.
     */
    public void processLinkQueryResult(LinkData result, SelfAwareLinksMap06 linksMap) {
        String linkSource = result.subjectUri;
        String linkTarget = result.objectUri;
        List<LinkData> sourceResult = linksMap.get(linkSource);
        if (sourceResult == null) {
            sourceResult = new ArrayList<>();
        }
        sourceResult.add(result);
        linksMap.put(linkSource, sourceResult);
        List<LinkData> targetResult = linksMap.get(linkTarget);
        if (targetResult == null) {
            targetResult = new ArrayList<>();
        }
        targetResult.add(result);
        linksMap.put(linkTarget, targetResult);
    }

    /**
     * Initialize the links map; this is called only once per token. 
     * TODO: This approach needs a management action eventually
     * 
     * @param linksMap The Maps
     * @param project The current project
     * @param mapToken The token
     * @throws Exception When there is an error
     */
    private synchronized void queryForRepositoryLinksAndInitializeTheCache(SelfAwareLinksMap06 linksMap, String project, String mapToken)
            throws Exception {
        // Synchronized only on this helper, so other helpers building the same map are kept out
        // only by the requiresInitialization check and startInitialization.
        String source = Tracer.getSource(this,"queryForRepositoryLinksAndInitializeTheCache");  //$NON-NLS-1$
        ReportingTracer tracer = this.context.getTracer();
        tracer.call(source, linksMap, project, mapToken);

        if (!linksMap.requiresInitialization()) {
            tracer.warn("Links cache already initialized");	//$NON-NLS-1$
            tracer.endCall(source);
            return;
        }

        linksMap.startInitialization();
        try {
        tracer.debug("Initialization started", new Object[0]);  //$NON-NLS-1$ 
        Stopwatch timer = Stopwatch.createStarted();
        ReportingConfiguration configuration = context.getScope().getConfiguration();
        // Across all projects when the request is ETL or names a project that is not CM enabled;
        // otherwise a single query in the request's configuration.
        boolean runAcrossOptOutProjects = context.getScope().isETLRequest() || (project != null && !ProjectAreaService.isCMEnabled(project));

        List<IJAFProjectArea> projectAreas = ServiceBuddy.getProjectService().getAllProjectAreas();

        int noOfProjectsInRepository = projectAreas.size();
        Iterator<IJAFProjectArea> projectIterator = projectAreas.iterator();

        // The loop condition is runAcrossOptOutProjects, so in the single configuration mode the
        // body runs exactly once.
        do {
            String currentProjectUrl = null;
            if (runAcrossOptOutProjects) {
                if (!projectIterator.hasNext()) {
                    break;
                }

                IJAFProjectArea projectArea = projectIterator.next();

                --noOfProjectsInRepository;
                currentProjectUrl = projectArea.getUrl();

                if (projectArea.isArchived()) {
                    tracer.warn(currentProjectUrl + " is archived", currentProjectUrl);    //$NON-NLS-1$
                    PublishService.logger.info("Skipping archived project " + currentProjectUrl);  //$NON-NLS-1$
                    continue;
                }
                if (ProjectAreaService.isCMEnabled(currentProjectUrl)) {
                    tracer.debug(currentProjectUrl + " is CM enabled", currentProjectUrl);      	 //$NON-NLS-1$
                    PublishService.logger.info("Skipping CM enabled project " + currentProjectUrl);  //$NON-NLS-1$
                    continue;
                }

                // Obtain the default configuration of the project
                configuration = ConfigurationHelper.getDefaultConfiguration(currentProjectUrl);
            }

            // After more than 60000 ms since the timer started or was reset, the map is fetched
            // again by the same token and the timer restarts, so this happens at most about once a
            // minute, between project queries.
            if (timer.elapsed(TimeUnit.MILLISECONDS) > 60000) {
                // Access the map periodically while the cache is being built
                tracer.debug(timer.elapsed(TimeUnit.SECONDS) + " seconds elapsed. Accessing the map " + mapToken); //$NON-NLS-1$

                // Reset the timer after a minute elapsed
                ShortLivedAutoScrubber06.getMap(mapToken, SelfAwareLinksMap06.class);
                timer.reset();
                timer.start();
            }

            // In the per-project mode this is the project's default configuration set above;
            // otherwise the request configuration.
            String queryConfigurationUrl = configuration.getUri();

            if (runAcrossOptOutProjects) {
                PublishService.logger.info(String.format("Querying links for project %s (%s projects left)...",currentProjectUrl, noOfProjectsInRepository));  //$NON-NLS-1$
            } else {
                PublishService.logger.info(String.format("Querying links for configuration %s...",queryConfigurationUrl));       //$NON-NLS-1$
            }

            tracer.debug("Querying for links", runAcrossOptOutProjects, currentProjectUrl, noOfProjectsInRepository, queryConfigurationUrl);    //$NON-NLS-1$

            long start = System.currentTimeMillis();
            // Get the service that computes the configuration the query links against
            final IRmCompositeService compositeQueryService = Activator.getInstance().getService(IRmCompositeService.class);

            // Agree on the final configuration for the query
            Optional<IConfiguration> queryConfig = compositeQueryService.getConfigurationForQuery(configuration.getLocalUri(), configuration.getGlobalUri(),
                    project, true);

            // The project argument above is the request's project in both modes, while the
            // configuration changes per project; an unresolved configuration throws and stops the
            // build.
            if(!queryConfig.isPresent()){
                // A configuration that cannot be resolved stops the build; finishInitialization
                // still runs in the finally block below.
                throw new RuntimeException(String.format("Could not compute IConfiguration %s, %s, %s", configuration.getLocalUri(),configuration.getGlobalUri(), project));  //$NON-NLS-1$
            } 

            // Retrieve all the links
            List<LinkData> links = queryLinks(queryConfig.get());
            // Deduplicated by link URI; every link is added without the version filtering the ETL
            // builder applies.
            Map<String, LinkData> linkResults = processLinkResults(links);
            Set<String> concepts = linkResults.keySet();
            if(!concepts.isEmpty()){
                tracer.debug("Getting versions for concepts", concepts.size());  //$NON-NLS-1$
                for (String concept : concepts) {
                    LinkData linkResult = linkResults.get(concept);
                    processLinkQueryResult(linkResult, linksMap);
                }
            }

            long elapsed = System.currentTimeMillis() - start;
            if (runAcrossOptOutProjects) {
                PublishService.logger.info(String.format("Querying links for project %s took %d ms",currentProjectUrl, elapsed));  //$NON-NLS-1$
            } else {
                PublishService.logger.info(String.format("Querying links for configuration %s took %d ms",queryConfigurationUrl, elapsed)); //$NON-NLS-1$
            }

        } while (runAcrossOptOutProjects);

        PublishService.logger.info(String.format("%d links cached", linksMap.getSize()));  //$NON-NLS-1$

        } finally {
        linksMap.finishInitialization();
        }

        tracer.endCall(source);
    }

    /**
     * @param resourceId resource to retrieve
     */
    void getLinkServiceLinks(String resourceId) throws Exception {
        // get list of links
        DescribeInfo describeInfo = this.context.getDescribeHelper().getDescribeInfo(resourceId);        

        // For each link of the described resource, builds one LinkInfo and adds it to the outgoing
        // or incoming list; a null result list leaves the describe info unchanged.
        List<LinkData> results = getLinkResults(describeInfo.uri);
        if (results == null) {
            return;
        }
        for (LinkData result : results) {
            String hasLinkType = result.predicateUri; 
            String linkContext = result.contextUri;
            boolean differentProject =  !describeInfo.projectArea.equals(linkContext);
            boolean useContextConfiguration = true;
            if(differentProject){
                useContextConfiguration = ProjectAreaService.isCMEnabled(linkContext);
            }
   
            // A link from another project uses the context configuration only when that project is
            // CM enabled; the flag is passed on but getLinkTypeInfo does not read it.
            LinkTypeInfo linkTypeInfo = getLinkTypeInfo(hasLinkType, linkContext, useContextConfiguration); 

            // Compute the best label
            String linkSource = result.subjectUri;
            String linkTarget = result.objectUri;
            String label = null;
            // Picks the label by direction: the subject-to-object label when the link source ends
            // with resourceId's slug, otherwise the object-to-subject label.
            if (linkTypeInfo != null) {
                // present correct label
                String resourceIdPart = PublishServiceUtil.getSlug(resourceId);
                if (linkSource != null && linkSource.endsWith(resourceIdPart)) {
                    label = linkTypeInfo.subjectToObjectLabel;
                } else {
                    label = linkTypeInfo.objectToSubjectLabel;
                }
            }

            // Do we have an outgoing or an incoming link?
            boolean outgoing = linkSource != null && PublishServiceUtil.getSlug(describeInfo.uri).equals(PublishServiceUtil.getSlug(linkSource));

            // Outgoing means the source's slug equals the described URI's slug, e.g. both ending
            // in "/ABC"; a null source always counts as incoming.
            LinkInfo info = new LinkInfo();
            info.linktype = hasLinkType;
            if(linkTypeInfo != null){
                info.type = linkTypeInfo.sameAs;                
            }
            info.title = label;

            // ensure title is not null
            if (label == null || "".equals(label)) { //$NON-NLS-1$
                // Without a type label the title falls back to "Linked to" or "Linked from" by
                // direction.
                if (outgoing) {
                    info.title = "Linked to"; //$NON-NLS-1$
                } else {
                    info.title = "Linked from"; //$NON-NLS-1$
                }
            }
            // relation ends up as the far end: the target for outgoing links, the source for
            // incoming ones.
            String relation = outgoing? linkSource : linkSource;
            if (outgoing) {
                relation = linkTarget;
            }
            info.relation = relation;
            
            // Compute the artifact UUID
            DescribeInfo otherInfo = null;
            String idr = relation.replaceAll(".*/", ""); //$NON-NLS-1$ //$NON-NLS-2$
            
            // Local resource links are described by that last segment; when a describe result
            // exists and the link type gave no label, the title is cleared to null.
            if ((relation).startsWith(Config.getInstance().getRDMFrontSideURL() + "/resources/")) { //$NON-NLS-1$
                // Resource link
                otherInfo = context.getDescribeHelper().getDescribeInfo(idr);
                info.info = otherInfo;
                if(otherInfo != null && (label == null || "".equals(label))){ //$NON-NLS-1$
                    info.title = null;
                }
            } else {
                // External link
                info.relation = UriUtil.decode(relation);
            	
                // Determine the link label
                String linkLabel = "";
                
                // External links are stored decoded; their label is the view title for
                // materialized views, else the link's own title when the object is not a local
                // resource, else the described link's title.
                if(OSLC20ContentHandler.isMaterializedViewURI(relation)) {
                	linkLabel = getTitleOfMaterializedView(relation);
                }
                else if (result.title != null && !result.objectUri.startsWith(RRCConstants.Service.Resources.getFrontingUrl()) ) {                    
                    // Use the title returned with the link when the object is not a local resource
                    linkLabel = result.title;
                } else {
                    // We'll look up the link's title or description
                    String uri = result.linkUri;
                    DescribeInfo linkDescribe = context.getDescribeHelper().getDescribeInfo(uri);
                    if(linkDescribe != null){
                        linkLabel = linkDescribe.title;
                    }
                }

                // OSLC link types keep the label as found, even empty; others fall back to idr and
                // then clear idr, so the id below can only come from the link title.
                if(OSLCLinkType.isOSLCLinkType(info.type)){
                    info.label = linkLabel;    
                }else{
                    info.label = !CharUtil.isNullOrBlank(linkLabel) ? linkLabel : idr;
                    idr = null;
                }
            }

            // For the case of the incoming links, otherinfo can be null
            if(otherInfo != null ){                              
                // The described artifact's identifier when there is one; otherwise the link title,
                // else idr, which may be null after the label fallback above.
                info.id = otherInfo.identifier;
            }else{
                // For external resource we'll try to obtain the identifier from the title
                info.id = result.title != null ? result.title : idr;
            }
            
            if (outgoing) {
                describeInfo.outgoing.add(info);
            } else {
                describeInfo.incoming.add(info);
            }            
        }
    
    }

    /**
     * @param resourceId resource to retrieve
     */
    void getResourceIncomingBaseLinks(String resourceId) throws Exception {
        // get resource info
        DescribeInfo info = this.context.getDescribeHelper().getDescribeInfo(resourceId);


        // Adds one incoming LinkInfo whose id is the identifier described for the last path
        // segment of its uri, or that segment itself when nothing is described.
        LinkInfo incomingLink = new LinkInfo();
        String theOtherLinkEndUUID = incomingLink.uri.replaceAll(".*/",""); //$NON-NLS-1$ //$NON-NLS-2$
        incomingLink.info = context.getDescribeHelper().getDescribeInfo(theOtherLinkEndUUID);
        incomingLink.id = incomingLink.info==null?theOtherLinkEndUUID:incomingLink.info.identifier;
        
        info.incoming.add(incomingLink);
    }
    
    /**
     * Collects link-like elements of srcDom into described core links, undescribed core ids and
     * external URLs, then adds one outgoing LinkInfo per element; for view URIs materialized view
     * rows are added too.
     */
    void getResourceOutgoingBaseLinks(Document srcDom,
            DescribeInfo describeInfo) throws Exception {
        // resolve all elements that look like links

        NodeList embedLinks = PublishServiceUtil.xPathQuery(srcDom,
                "//rte:diagram|//rte:story|//rte:richtext|//h:a|//h:img|//base:link|//rrmCollection:artifact|//story:frame|//part:Reuse"); //$NON-NLS-1$

        Map<String/* artifactURI */, Set<Element>> baseLinkUris = new HashMap<>();
        Map<String/* artifactURI */, Set<Element>> links = new HashMap<>();
        Map<String/* externalUri */, Set<Element>> externalLinkUris = new HashMap<>();

        for (int i = 0; i < embedLinks.getLength(); i++) {
            Element elt = (Element) embedLinks.item(i);
            NamedNodeMap attributes = elt.getAttributes();
            String urlValue = ""; //$NON-NLS-1$
            // The first present attribute wins in the order srcId, href, src, rdf:resource,
            // master, ref; an element with none keeps an empty value and is dropped below.
            if (attributes.getNamedItem("srcId") != null) { // story schema //$NON-NLS-1$
                urlValue = attributes.getNamedItem("srcId").getNodeValue(); //$NON-NLS-1$
            } else if (attributes.getNamedItem("href") != null) { // base link schema //$NON-NLS-1$
                urlValue = attributes.getNamedItem("href").getNodeValue(); //$NON-NLS-1$
            } else if (attributes.getNamedItem("src") != null) { //$NON-NLS-1$
                urlValue = attributes.getNamedItem("src").getNodeValue(); //$NON-NLS-1$
            } else if (attributes.getNamedItem("rdf:resource") != null) { //$NON-NLS-1$
                urlValue = attributes.getNamedItem("rdf:resource").getNodeValue(); //$NON-NLS-1$
            } else if (attributes.getNamedItem("master") != null) { //$NON-NLS-1$
                urlValue = attributes.getNamedItem("master").getNodeValue(); //$NON-NLS-1$
                // For master and ref a value starting with '#' points inside the same document and
                // is skipped; otherwise the fragment is cut, e.g. "X#part" becomes "X".
                int idx = urlValue.indexOf("#");         //$NON-NLS-1$
                if (idx == 0)  {
                    continue;
                }
                else if (idx > 0) {
                    urlValue = urlValue.substring(0, idx);
                }
            } else if (attributes.getNamedItem("ref") != null) { //$NON-NLS-1$
            	urlValue = attributes.getNamedItem("ref").getNodeValue(); //$NON-NLS-1$
                int idx = urlValue.indexOf("#");         //$NON-NLS-1$
            	if (idx == 0) {
            		continue;
            	}
            	else if (idx > 0) {
            		urlValue = urlValue.substring(0, idx);
            	}
            }

            boolean linkedArtifactExists = true;
            // Only collection artifact entries are checked for existence; every other element is
            // taken as existing.
            if ("rrmCollection:artifact".equals(elt.getNodeName())) { //$NON-NLS-1$
                linkedArtifactExists = context.getResourceProjectHelper().doesResourceExist(context.getScope(), urlValue);
            }
            if (linkedArtifactExists) {
                if ("".compareTo(urlValue) != 0) { //$NON-NLS-1$                  
                    Set<Element> eltSet;
                    // determine type of links

                    if (urlValue.indexOf(":/") == -1 && urlValue.startsWith("rrc")) { // probably a core uri //$NON-NLS-1$ //$NON-NLS-2$
                        // Values without ":/" that start with "rrc" are core ids: those already in
                        // the describe cache go to links, the rest to baseLinkUris; anything else
                        // is external. Each map holds a set of elements per URL, so one URL used
                        // several times yields one LinkInfo per element.
                        if (context.getDescribeHelper().getDescribeInfoItemMapCache(urlValue) != null) {
                        	eltSet = links.get(urlValue);
                            if (eltSet == null) {
                                eltSet = new HashSet<Element>();
                            }
                            eltSet.add(elt);
                            links.put(urlValue, eltSet);
                        }
                        else {
                            eltSet = baseLinkUris.get(urlValue);
                            if (eltSet == null) {
                                eltSet = new HashSet<Element>();
                            }
                            eltSet.add(elt);
                            baseLinkUris.put(urlValue, eltSet);
                        }
                    } else {
                        eltSet = externalLinkUris.get(urlValue);
                        if (eltSet == null) {
                            eltSet = new HashSet<Element>();
                        }
                        eltSet.add(elt);
                        externalLinkUris.put(urlValue, eltSet);
                    }
                }
            }
        }

        // Describes every pending core id in one call, then moves each id that is now in the
        // describe cache into links; ids still undescribed stay for the fallback loop.
        context.getDescribeHelper().bulkDescribe(baseLinkUris.keySet(), null);
        for (String id : context.getDescribeHelper().getDescribeInfoMapCacheKeySet()) {
            if (baseLinkUris.containsKey(id)) {
                Set<Element> linkElements = baseLinkUris.get(id);
                links.put(id, linkElements);
                baseLinkUris.remove(id);
            }
        }        
        for(Map.Entry<String, Set<Element>> link : links.entrySet()){
        	DescribeInfo info = context.getDescribeHelper().getDescribeInfoItemMapCache(link.getKey());
            
        	if(info != null){
        		Set<Element> linkElements = link.getValue();

        		// One outgoing link per element, with rel copied when present.
        		for (Element le : linkElements) {
        			LinkInfo outgoingLink = new LinkInfo();
        			outgoingLink.info = info;

        			// check for rel
        			Node relNode = le.getAttributes().getNamedItem("rel"); //$NON-NLS-1$
        			if (relNode != null) {
        				outgoingLink.rel = relNode.getTextContent();
        			}

        			// set title
        			String title = le.getNodeName().equals("base:link") ? //$NON-NLS-1$
        					le.getAttribute("title") : le.getTextContent();  //$NON-NLS-1$
        			// base:link takes its title attribute and other elements their text; story
        			// frames and reuse parts never get a title, and an empty title leaves the
        			// field unset.
        			if (le.getNodeName().equals("story:frame") || le.getNodeName().equals("part:Reuse")) { //$NON-NLS-1$ //$NON-NLS-2$
        				title = ""; //$NON-NLS-1$
        			}
        			if(!"".equals(title)){ //$NON-NLS-1$
        				outgoingLink.title = title;
        			}

        			describeInfo.outgoing.add(outgoingLink);
        		}
        	}
        }

        // process base links that could not be described
        for(Map.Entry<String, Set<Element>> entry : baseLinkUris.entrySet()){
            // Undescribed core ids still get a link: the relation is built under the front-side
            // resources URL, e.g. id "rrc1" becomes that URL followed by "/resources/rrc1".
            Set<Element> linkElements = entry.getValue();
            
            if(linkElements != null){
                for (Element le : linkElements) {
                    LinkInfo outgoingLink = new LinkInfo();

                    // check for rel
                    Node relNode = le.getAttributes().getNamedItem("rel"); //$NON-NLS-1$
                    if (relNode != null) {
                        outgoingLink.rel = relNode.getTextContent();
                    }

                    // set title
                    outgoingLink.relation = Config.getInstance().getRDMFrontSideURL() +"/resources/"+ entry.getKey(); //$NON-NLS-1$

                    // Here an empty title is replaced by the relation URL, so these links always
                    // carry a title.
                    String title = le.getNodeName().equals("base:link") ? //$NON-NLS-1$
                            le.getAttribute("title") : le.getTextContent();  //$NON-NLS-1$
                    if(!"".equals(title)){ //$NON-NLS-1$
                        outgoingLink.title = title;
                    }else{
                        // If there is no title set the uri as the title
                        outgoingLink.title = outgoingLink.relation;
                    }

                    describeInfo.outgoing.add(outgoingLink);
                }
            }
        }
        
        // process external links
        for(Map.Entry<String, Set<Element>> entry : externalLinkUris.entrySet()){
            // External links keep the raw URL as relation; the last path segment is described, and
            // the id is its identifier or the segment itself.
            Set<Element> linkElements = entry.getValue();
            
            if(linkElements != null){
                
                for (Element le : linkElements) {
                    LinkInfo outgoingLink = new LinkInfo();
                    // check for rel
                    Node relNode = le.getAttributes().getNamedItem("rel"); //$NON-NLS-1$
                    if (relNode != null) {
                        outgoingLink.rel = relNode.getTextContent();
                    }

                    // set title
                    String title = le.getNodeName().equals("base:link") ? //$NON-NLS-1$
                        le.getAttribute("title") : le.getTextContent();  //$NON-NLS-1$
                    if(!"".equals(title)){ //$NON-NLS-1$
                        outgoingLink.title = title;
                    }
                    
                    outgoingLink.relation = entry.getKey();
                    String idr = outgoingLink.relation.replaceAll(".*/", ""); //$NON-NLS-1$ //$NON-NLS-2$
                    outgoingLink.info = context.getDescribeHelper().getDescribeInfo(idr);
                    outgoingLink.id = outgoingLink.info==null?idr:outgoingLink.info.identifier;
                    describeInfo.outgoing.add(outgoingLink);

                }
            }
        }

        // Views get extra outgoing links from their materialized view: the request's REST params
        // are copied, the view's local configuration is applied, and component, project and a
        // preauthorized user are set before querying.
        if (RequestResponseUtils.isViewUri(describeInfo.uri)) {
            RestParams params = (RestParams) context.getScope().getRestParams().copy(new RestParams());
            ReportingConfiguration lc = context.getScope().resolveLocalConfiguration(describeInfo.uri);
            lc.apply(params);
            params.setComponent(context.getScope().getComponentURI());
            params.setProjectContext(context.getScope().getProjectURL());
            params.setPreauthorizedUser();

            params.setURI(describeInfo.uri);
            MaterializedViewExecutor exec = new MaterializedViewExecutor(describeInfo.uri,params);
            // The structure query must run first because its result is an input to the data query
            // for the three select fields.
            ViewQueryResults structureResults = exec.executeToRetrieveStructure();
            ViewQueryResults dataResults = exec.executeToRetrieveData(MV_SELECT_FIELDS, structureResults, null);
            Iterator<ViewQuerySolution> it = dataResults.iterator();
            while(it.hasNext()) {
                LinkInfo outgoingLink = new LinkInfo();
                ViewQuerySolution result = it.next();
                
                // result is an external link
                String url = ((Binding)result.get(MV_BINDING_FIELD)).getUri();
                // Each row's resource binding becomes the relation; identifier and title are set
                // only when the row has those bindings.
                outgoingLink.relation = url;

                // set title and id	
                Binding identifier = ((Binding)result.get(MV_IDENTIFIER_FIELD));
                if(identifier!=null)
                    outgoingLink.id = identifier.getLiteral().getContent();
                Binding title = ((Binding)result.get(MV_TITLE_FIELD));
                if(title!=null)
                    outgoingLink.title = title.getLiteral().getContent();

                describeInfo.outgoing.add(outgoingLink);
            }

            // No further processing required for Views
            return;
        }
    }

    /**
     * @return a list of Link Data from the link query service
     */
    @SneakyThrows
    public ArrayList<LinkData> queryLinks(IConfiguration configuration, Set<String> resourceUris){

        // With a null or empty resourceUris the query is not restricted, since null handles are
        // passed; otherwise only links whose subject or object is one of them are returned.
        // @SneakyThrows rethrows checked exceptions without declaring them.
        ILinkQueryService linkQueryService = Activator.getInstance().getService(ILinkQueryService.class);
        IModelItemHandleToUriConverter handleToUriConverter = Activator.getInstance().getService(IModelItemHandleToUriConverter.class);

        Collection<ILinkableHandle> handleOfSubjectOrObject = null;
        if(resourceUris != null && !resourceUris.isEmpty()) {
            handleOfSubjectOrObject = ValidityService.stringToArtifactHandle(resourceUris);

            // URIs that yield no artifact handles throw IllegalArgumentException.
            if (handleOfSubjectOrObject == null || handleOfSubjectOrObject.isEmpty()) {
                throw new IllegalArgumentException("resourceUris not valid");
            }
        }

        ArrayList<LinkData> result = new ArrayList<LinkData>();

        // The query result is closed by try-with-resources even if reading a row fails.
        try (
                IModelDataQueryResult<LinkQueryData> mdqResult = linkQueryService.getLinksFromSourceOrTarget(configuration, handleOfSubjectOrObject, null);
                ) {
            while (mdqResult.hasNext()) {
                LinkQueryData linkQueryData = mdqResult.next();
                String linkUri = handleToUriConverter.getFrontingUri(linkQueryData.itemId);
                String predicateUri = handleToUriConverter.getFrontingUri(linkQueryData.predicateItem);
                String contextUri = Jaf06Util.getProcessAreaUri(linkQueryData.contextId);
                String subjectUri = null;

                // An end without a repository item keeps its raw URI; otherwise the item handle is
                // converted to its fronting URI.
                if(linkQueryData.subjectItem == null){
                    subjectUri = linkQueryData.subjectUri;
                }else{
                    subjectUri = handleToUriConverter.getFrontingUri(linkQueryData.subjectItem);
                }

                String objectUri = null;

                if(linkQueryData.objectItem == null){
                    objectUri = linkQueryData.objectUri;
                }else{
                    objectUri = handleToUriConverter.getFrontingUri(linkQueryData.objectItem);
                }

                LinkData ld = new LinkData(linkUri, subjectUri, objectUri, predicateUri, contextUri,linkQueryData.title);

                result.add(ld);
            }
        } 

        return result;
    }
    
    /**
     * @return a list of Link Data from the link query service
     */
    @SneakyThrows
    public ArrayList<LinkData> queryLinks(IConfiguration configuration){

        // Same row conversion as the restricted overload, but over every link visible in the
        // configuration.
        ILinkQueryService linkQueryService = Activator.getInstance().getService(ILinkQueryService.class);
        IModelItemHandleToUriConverter handleToUriConverter = Activator.getInstance().getService(IModelItemHandleToUriConverter.class);

        ArrayList<LinkData> result = new ArrayList<LinkData>();

        try (
                IModelDataQueryResult<LinkQueryData> mdqResult = linkQueryService.getAllLinks(configuration, null);
                ) {
            while (mdqResult.hasNext()) {
                LinkQueryData linkQueryData = mdqResult.next();
                String linkUri = handleToUriConverter.getFrontingUri(linkQueryData.itemId);
                String predicateUri = handleToUriConverter.getFrontingUri(linkQueryData.predicateItem);
                String contextUri = Jaf06Util.getProcessAreaUri(linkQueryData.contextId);
                String subjectUri = null;

                if(linkQueryData.subjectItem == null){
                    subjectUri = linkQueryData.subjectUri;
                }else{
                    subjectUri = handleToUriConverter.getFrontingUri(linkQueryData.subjectItem);
                }

                String objectUri = null;

                if(linkQueryData.objectItem == null){
                    objectUri = linkQueryData.objectUri;
                }else{
                    objectUri = handleToUriConverter.getFrontingUri(linkQueryData.objectItem);
                }

                LinkData ld = new LinkData(linkUri, subjectUri, objectUri, predicateUri, contextUri,linkQueryData.title);

                result.add(ld);
            }
        } 

        return result;
    }

    /**
     * Builds a map of the supplied links
     * @param links
     * @return A map
     */
    private static Map<String, LinkData> processLinkResults(List<LinkData> links) {
        // Keyed by link URI; when several entries share one, the last one wins.
        Map<String, LinkData> ends = Maps.newHashMap();

        for (LinkData link : links) {
            ends.put(link.linkUri, link);
        }

        return ends;
    }

    /**
     * Calculates the configuration to be used for link queries
     * 
     * @param projectURL The project to run links queries against
     * @return An IConfiguration
     * @throws Exception 
     */
    public IConfiguration computeRequiredQueryConfiguration(String projectURL) throws Exception{

        // The project's default configuration is turned into a query configuration by the
        // composite service; an absent result throws RuntimeException.
        IRmCompositeService compositeQueryService = Activator.getInstance().getService(IRmCompositeService.class);
        ReportingConfiguration config = ConfigurationHelper.getDefaultConfiguration(projectURL);

        // Agree on the final configuration for the query
        Optional<IConfiguration> queryConfig = compositeQueryService.getConfigurationForQuery(config.getLocalUri(), config.getGlobalUri(),
                projectURL, true);

        if(queryConfig.isPresent()){
            return queryConfig.get();
        }

        throw new RuntimeException(String.format("Could not compute IConfiguration %s, %s, %s",config.getLocalUri(),config.getGlobalUri(),projectURL));    //$NON-NLS-1$
    }

    /**
     * @param uriValueList uris to retrieve
     */
    public void getDMLinks(String[] uriValueList) {
        // Only non-ETL requests that want links do anything here: resources are gathered into a
        // comma-separated list of fronting URLs, bound core artifacts may be harvested, and
        // derived links are filed by target slug.
        ReportingTracer tracer = this.context.getTracer();
        String source = Tracer.getSource(this,"getDMLinks"); //$NON-NLS-1$
        tracer.call(source);

        if (context.getScope().isNonEtlRequest() && !context.getScope().isNoLinksRequest()) {
            String harvestAction = "Gather additional resources"; //$NON-NLS-1$
            tracer.logStart(2, harvestAction);
            StringBuilder resourceUris = new StringBuilder();
            String firstRequirement = null;
            int ind = 0;
            for (String uriValue : uriValueList) {
                // A comma goes before every entry but the first, since ind only ever moves from 0
                // to 1, e.g. ["a","b"] gives "F/a,F/b" where F is the fronting URL.
                if (ind != 0) {
                    resourceUris.append(","); //$NON-NLS-1$
                } else {
                    ++ind;
                }
                // Harvest the bound core artifact only when more than one resource is described
                if (context.getDescribeHelper().getDescribeInfoMapCacheSize()>1 && uriValue != null && !uriValue.contentEquals(""))   { //$NON-NLS-1$
                    // Bound core artifacts are harvested only when the describe cache holds more
                    // than one entry and the value is not empty.
                    NodeList nodeList = PublishServiceUtil.xPathQuery(context.getResourcesHelper().load(uriValue), "/rdf:RDF/rm:Artifact/rm:boundArtifact"); //$NON-NLS-1$
                    if (nodeList != null && nodeList.getLength() > 0) {
                        // The first attribute of the first boundArtifact element is taken as the
                        // core URI and reduced to its slug; harvesting failures are only traced.
                        String coreUri = nodeList.item(0).getAttributes().item(0).getNodeValue();
                        coreUri = PublishServiceUtil.getSlug(coreUri);
                        try {
                            context.getResourcesHelper().coreHarvesting(coreUri);
                        } catch (Exception e) {
                            tracer.debug("Unable to retrieve from the repository, core uri: " + coreUri);     //$NON-NLS-1$
                            // moving on
                        }
                    }
                }
                
                String resourceUri = null;
                // Values that are not fronting URLs are prefixed with the fronting URL and "/".
                if (RRCConstants.Service.Resources.isFrontingUrl(uriValue)) {
                    resourceUri = uriValue;
                } else {
                    resourceUri = RRCConstants.Service.Resources.getFrontingUrl() + "/" + uriValue;
                }
                if (firstRequirement == null) {
                    firstRequirement = resourceUri;
                }
                resourceUris.append(resourceUri);
            }
            tracer.logStop(harvestAction);

            String derivedLinksAction = "Retrieve derived links"; //$NON-NLS-1$
            tracer.logStart(2, derivedLinksAction);
            try {
                String resourcesToFetch = resourceUris.toString();
                tracer.debug("Retrieving DM links for uris: " + resourcesToFetch); //$NON-NLS-1$
                RestParams executionContextParams = context.getOriginalExecutionContext().getRestParams();
                // The execution context's configuration is preferred; otherwise one is computed
                // from the comma-separated resource list.
                String configurationToUse = executionContextParams.getConfigurationUri();
                if (configurationToUse==null)
                	configurationToUse = context.getScope().computeRequiredStorageConfiguration(resourcesToFetch);
                List<String> allLinkTypes = DiscoveredLinksUtil.getLinkTypesToDiscover(configurationToUse);
                
                QueryParams params = context.getScope().getQueryParams();
    			// A derived link is filed under the slug of each of its local resource targets, so
    			// a link with several such targets appears in several lists; other targets are
    			// ignored, and failures are logged, not thrown.
    			List<ClientLink> derivedLinks = ServiceManager.getService(this, ILinkQueryUtil.class).getDerivedLinks(resourcesToFetch, params, true, allLinkTypes);
                if (derivedLinks != null) {
                	for (ClientLink clientLink : derivedLinks) {
						List<String> targetURLs = clientLink.getTargetURLs();
						for (String targetUrl : targetURLs) {
							if(targetUrl.startsWith( Config.getInstance().getRDMFrontSideURL() + "/resources/")) { //$NON-NLS-1$
								String resourceId = PublishServiceUtil.getSlug(targetUrl);
								List<ClientLink> storedClientLinks = context.getLinksHelper().getDerivedLinksMap().get(resourceId);
								if(storedClientLinks==null) {
									LinkedList<ClientLink> clientLinksToAdd = new LinkedList<ClientLink>();
									clientLinksToAdd.add(clientLink);
									context.getLinksHelper().getDerivedLinksMap().put(resourceId, clientLinksToAdd);
								} else {
									storedClientLinks.add(clientLink);
								}
							}
						}
					}
                }
            } catch (Exception e) {
                PublishService.logger.warn(e.getMessage(), e);
            } finally {
                tracer.logStop(derivedLinksAction);
            }

        }
    }

    /**
     * Builds "module identifier: view title" for a materialized view and caches it by MV URI; only
     * cache misses touch storage.
     */
    private String getTitleOfMaterializedView(String materializedViewURI) {

        // Check if we cached the title of the materialized view. Getting uncached titles is slow
        String cachedTitle = materializedViewTitleCache.get(materializedViewURI);

        if(cachedTitle != null)
            return cachedTitle;


        // Retrieve view resource
        URIUtil.ParsedURI parsedViewURI = OSLC20ContentHandler.convertMaterializedViewURIToViewURI(materializedViewURI);
        String viewURI = parsedViewURI.getBaseUri().toString();

        String configurationURI = context.getScope().getConfiguration().getUri();
        // Under a global configuration the view's local configuration is resolved from it, since
        // the view is fetched by local configuration below.
        if(context.getScope().getConfiguration().isGlobal()) {
            IGlobalConfigurationService gcService = Activator.getInstance().getService(IGlobalConfigurationService.class);
            configurationURI = gcService.getLocalConfigurationFromSystemUriAndGC(viewURI, configurationURI);
        }
        // Only the namespace prefixes of a fresh RRM model are kept; they are set on the fetched
        // model before View.create.
        Model model = RRMModel.initialiseRRMModel();
        Map<String, String> nsPrefixMap = model.getNsPrefixMap();

        Storage06Params fetchParams = Storage06Params.builder()
                .configurationUri(Storage06Params.makeConfigSpecForUri(configurationURI))
                .changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET)
                .changesetDescription(Storage06Params.CHECK_RETRIEVE_CHANGESET)
                .precondition(Storage06Params.noPreconditionGiven())
                .uri(viewURI)
                .item(Storage06Params.CHECK_RETRIEVE_ITEM)
                .build();

        // Retrieves the view resource in that configuration; the response's model replaces the
        // initial one.
        IServiceResponse response = IStorageService.RETRIEVE.create(fetchParams).execute();
        model = response.getAdapter(Model.class);
        model.setNsPrefixes(nsPrefixMap);

        View view = View.create(model);

        // Retrieve module resource
        Property viewsOwningModuleProperty = model.createProperty(RRS30.NS, "module");      //$NON-NLS-1$
        // The view's rrs "module" property gives the owning module, which is described to get its
        // identifier and title; a view without this property fails here.
        Resource viewResource = model.getResource(viewURI);
        Statement moduleStatement = viewResource.getProperty(viewsOwningModuleProperty);
        String moduleURI = moduleStatement.getResource().toString();
        DescribeInfo moduleInfo = context.getDescribeHelper().getDescribeInfo(moduleURI);

        // Create title of materialized view
        String title = moduleInfo.identifier + ": " + ModuleMaterializedViewSummaryDataLoader.buildMaterializedViewTitle(view, moduleInfo.title);        //$NON-NLS-1$
        // The composed title is cached by MV URI, so later lookups of the same view skip the
        // storage fetch and describe calls.
        materializedViewTitleCache.put(materializedViewURI, title);
        return title;
    }

}
