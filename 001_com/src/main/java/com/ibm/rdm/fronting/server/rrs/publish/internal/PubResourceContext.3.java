package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.hp.hpl.jena.vocabulary.DC;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.spi.ReflectionUtil;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.BadConfigurationException;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfoFactory;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ModuleContext;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.PubUtils;
import com.ibm.rdm.fronting.server.util.Tracer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PubResourceContext {
    private static final Log logger = LogFactory.getLog(PubResourceContext.class);
    private final Tracer _tracer;


    private final Map<String, DescribeResult> attrDescribesCache = new HashMap<String, DescribeResult>();

    static public enum InfoType {
        Core, Binding, Module
    }
    /**
     * Builds the DescribeInfo for one resource from describeResultsMap, which must also hold the
     * describe results of every "hasAttrVal" value URI. Returns null when the uri has no describe
     * result, when an unresolved context belongs to an invalid resource, when a non-binding has no
     * dc:terms format, or when a binding's bound core artifact cannot be described. Other failures
     * are logged and the partly filled info is still cached and returned.
     */
    private DescribeInfo createDescribeInfo(   String uri, String contextURL, Map<String, DescribeResult> describeResultsMap, QueryParams useTheseParamsInstead) throws BadConfigurationException {
        String _source = Tracer.getSource(this, "createDescribeInfo");
        _tracer.call(_source, new Object[]{uri, contextURL});
        DescribeResult r = describeResultsMap.get(uri);
        if (r == null) {
            _tracer.warn("No describe entries for uri in the map");
            _tracer.endCall(_source);
            return null;
        }

        boolean isView = LegacyPublishService.isViewUri(uri) || OSLC20ContentHandler.isMaterializedViewURI(uri);
        boolean isReview = LegacyPublishService.isReviewUri(uri);
        String describeContext = contextURL;
        String componentURI = null;
        // Only without an explicit context is the project taken from the resource's own
        // resourceContext entry; a component project URI also yields the component URI, which
        // saves the later lookup from the local configuration.
        if (describeContext == null) {
            DescribeEntry deProjectURL = r.getFirstDescribeEntryNS(JFSFoundationVocabulary.resourceContext.getLocalName(),
                    XmlNamespaces.Jfs.getURL());
            if (deProjectURL != null) {
                String deProjectURI = deProjectURL.getValue();

                if (ComponentProjectUris.isComponentProjectUri(deProjectURI)) {
                    componentURI =
                            ComponentProjectUris.componentResourceUriFromComponentProjectUri(deProjectURI);
                }

                // try and resolve the context to the JTS project the URI resolves in.
                String projectUrl = PublishServiceUtil.convertToJTSProjectUrl(deProjectURI);

                if (!CharUtil.isNullOrBlank(projectUrl)) {
                    // The JTS project URL is used only when the project service accepts it;
                    // otherwise the context stays null and falls through to the storage lookup
                    // below.
                    if (getProjectService().isValidProject(projectUrl)) {
                        describeContext = projectUrl;
                    }
                }
            }
        }
        _tracer.debug("Resolved project context: " + describeContext, new Object[]{describeContext});

        String url = getUriIfUUID(uri); // handle storage services clean urls

        if (CharUtil.isNullOrBlank(describeContext)) {
            // resolve the context from the resource itself if no context was given
            describeContext = getResourceProject(url);

            if (CharUtil.isNullOrBlank(describeContext)) {
                // fail on an invalid resource
                if (invalidResource(getUriIfUUID(uri))) {
                    _tracer.warn("Invalid resource", new Object[]{uri});
                    _tracer.endCall(_source);
                    return null;
                }
            }
        }

        DescribeInfo info = new DescribeInfo(describeContext);
        // A configuration URI in the passed params takes priority over the ambient configuration.
        if(useTheseParamsInstead != null && !CharUtil.isNullOrBlank(useTheseParamsInstead.getConfigurationUri())){
            info.configuration = new ReportingConfiguration(useTheseParamsInstead.getConfigurationUri());
        }
        if (info.configuration == null) {
            info.configuration = getConfiguration();
        }

        // Reviews keep the configuration as given; for other resources a global default is
        // replaced by the project's default and a global configuration by the working
        // configuration for this URL.
        if (!isReview) {
            if (info.configuration.isGlobalDefault()) {
                info.configuration = getDefaultConfiguration(describeContext);
            } else if (info.configuration.isGlobal()) {
                info.configuration = getWorkingConfiguration(info.configuration.getGlobalUri(), url);
            }
        }
        _tracer.debug("Resolved describe configuration", new Object[]{info.configuration});

        if (CharUtil.isNullOrBlank(componentURI)) {
            _tracer.debug("Getting component from LC", new Object[0]);
            componentURI =
                    PublishServiceUtil.getComponentUriFromLC(info.configuration.getLocalUri());
        }
        info.componentURI = componentURI;

        boolean error = false;

        DescribeEntry module = null;
        try {
            boolean isBinding = false;
            boolean hasBoundArtifact = false;
            DescribeEntry type = r.getFirstDescribeEntryNS("type",
                    "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
            if (type != null) {
                info.type = type.getValue();
            }

            // a resource with a module that is not a view is a binding
            module = r.getFirstDescribeEntryNS("module", XmlNamespaces.RRS30.getURL());

            // The non-short-circuit & is harmless here since both operands are side-effect free
            // booleans.
            isBinding = (module != null) & !View.VIEW_TYPE.equals(info.type);
            if (isBinding) {
                DescribeEntry bound =
                        r.getFirstDescribeEntryNS("boundArtifact", XmlNamespaces.RRS30.getURL());
                if (bound != null) {
                    info.getModuleContext().boundUri = bound.getValue();
                    hasBoundArtifact = true;
                }
            }

            // if not a binding must have a FORMAT
            if (!isBinding) {
                DescribeEntry e = r.getFirstDescribeEntryNS("format", "http://purl.org/dc/terms/");
                if (e == null) {
                    _tracer.warn("No format present for describe info");
                    _tracer.endCall(_source);
                    return null; // this is not a target
                }
            } else { // its a binding
                if (hasBoundArtifact) { // and has a bound artifact - describe it
                    _tracer.debug("Describing core artifact",
                            new Object[]{info.getModuleContext().boundUri});

                    // The bound artifact is described by the last path segment of its URI, with a
                    // copy of the caller's scope so that recursive describe cannot alter the
                    // caller's params.
                    DescribeInfo boundInfo = getDescribeInfo(
                            info.getModuleContext().boundUri.replaceFirst(".*/",
                                    ""), true, getScopeCopy(useTheseParamsInstead));

                    if (boundInfo == null) { // core is bad
                        _tracer.warn("Cannot describe the core artifact" +
                                info.getModuleContext().boundUri);
                        _tracer.endCall(_source);
                        return null;
                    }
                    // The binding starts as a copy of the core artifact's info and keeps only its
                    // own bound URI, type and current configuration, so titles, dates and eTag
                    // come from the core unless overwritten below.
                    DescribeInfo bindingTemplate = DescribeInfoFactory.copy(boundInfo);
                    // specialize this info to the binding

                    bindingTemplate.getModuleContext().boundUri = info.getModuleContext().boundUri;
                    bindingTemplate.type = info.type;
                    bindingTemplate.configuration = getConfiguration();

                    // copy everything we got from the core artifact
                    info = bindingTemplate;
                }
            }

            info.id = uri.replaceFirst(".*/", ""); // keeps only the last path segment
            info.uri = uri;

            DescribeEntry wrappedResourceURI =
                    r.getFirstDescribeEntryNS(RRMWrapperResource.wrappedResourceURI.getLocalName(),
                            XmlNamespaces.RRS30.getURL());
            if (wrappedResourceURI != null) {
                info.wrappedResourceURI = wrappedResourceURI.getValue();
            }

            DescribeEntry wrappedResourceRevisionURI =
                    r.getFirstDescribeEntryNS(RRMWrapperResource.wrappedResourceRevisionURI.getLocalName(),
                            XmlNamespaces.RRS30.getURL());
            if (wrappedResourceRevisionURI != null) {
                info.wrappedResourceRevisionURI = wrappedResourceRevisionURI.getValue();
            }

            DescribeEntry wrappedResourceMimeType =
                    r.getFirstDescribeEntryNS(RRMWrapperResource.wrappedResourceMimeType.getLocalName(),
                            XmlNamespaces.RRS30.getURL());
            if (wrappedResourceMimeType != null) {
                info.wrappedResourceMimeType = wrappedResourceMimeType.getValue();
            }

            if (module != null) {
                info.getModuleContext().moduleUri = module.getValue();
            }

            if (isBinding) {
                info.infoType = InfoType.Binding;
            } else {
                DescribeEntry struct =
                        r.getFirstDescribeEntryNS("structure", XmlNamespaces.RRS30.getURL());
                // structure of resource means it is a module
                if (struct != null) {
                    info.infoType = InfoType.Module;
                } else {
                    info.infoType = InfoType.Core;
                }
            }

            if (!isETLLinkOnlyMode()) {

                // A binding that already carries an eTag from its core artifact keeps it; reviews
                // never get an eTag computed.
                if (!(isBinding && !CharUtil.isNullOrBlank(info.eTag)) && !isReview) {
                    // for non-bindings - or a binding with no etag - we'll calculate the etag.
                    // for a binding with an etag - we'll use the one in the binding
                    updateEtag(info, r);
                }

                DescribeEntry e =
                        r.getFirstDescribeEntryNS("parent", "http://com.ibm.rdm/navigation#");
                info.parentFolder = e == null ? null : e.getValue();

                // For bindings, the dates and creator copied from the core artifact win; the
                // binding's own values fill only the gaps.
                if (!isBinding || info.created == null) {
                    e = r.getFirstDescribeEntryNS("created", "http://purl.org/dc/terms/");
                    if (e != null) {
                        info.created =
                                PubUtils.getInstance().convertDateToLocale(e.getValue());
                    }
                }

                if (!isBinding || info.modified == null) {
                    e = r.getFirstDescribeEntryNS("modified", "http://purl.org/dc/terms/");
                    if (e != null) {
                        info.modified =
                                PubUtils.getInstance().convertDateToLocale(e.getValue());
                    }
                }

                if (!isBinding || info.creator == null) {
                    e = r.getFirstDescribeEntryNS("creator", "http://purl.org/dc/terms/");
                    if (e != null) {
                        info.creator = e.getValue();
                    }
                }

                // in ETL mode, fall back to a describe without VVC for a missing modified date
                if (info.modified == null && isEtlMode()) {
                    DescribeResult dcR = describeViewnoVVC(uri, contextURL);
                    if (dcR != null) {
                        e = dcR.getFirstDescribeEntryNS("modified", "http://purl.org/dc/terms/");
                        if (e != null) {
                            info.modified =
                                   PubUtils.getInstance().convertDateToLocale(e.getValue());
                        }

                        if (info.created == null) {
                            e = dcR.getFirstDescribeEntryNS("created", "http://purl.org/dc/terms/");
                            if (e != null) {
                                info.created =
                                        PubUtils.getInstance().convertDateToLocale(e.getValue());
                            }
                        }
                        if (info.creator == null) {
                            e = dcR.getFirstDescribeEntryNS("creator", "http://purl.org/dc/terms/");
                            if (e != null) {
                                info.creator = e.getValue();
                            }
                        }
                    }

                }

                // tags are only collected outside ETL mode.
                if (isNonEtlMode()) {
                    for (DescribeEntry tagEntry : r.getDescribeEntriesNS("tag",
                            "http://com.ibm.rdm/navigation#")) {
                        if (tagEntry != null &&
                                !CharUtil.isNullOrBlank(tagEntry.getValue()))
                            info.tags.add(tagEntry.getValue());
                    }
                }
            }

            DescribeEntry objectType = r.getFirstDescribeEntry("ofType");
            DescribeEntry[] attributeEntries = r.getDescribeEntries("hasAttrVal");

            // Custom and workflow attributes are added only for plain core or module artifacts,
            // not for views, reviews, bindings, or in links-only mode.
            if (!isView && !isReview && !isBinding && !isLinksOnlyMode()) {
                addCustomAttrs(info, r);

                addWorkflowAttr(info, r);
            }

            HashMap<String, List<DescribeEntry>> attribs =
                    new HashMap<String, List<DescribeEntry>>();
            String artifactFormat = "";
            DescribeEntry e = r.getFirstDescribeEntryNS(DC.title.getLocalName(),
                    "http://purl.org/dc/terms/");
            if (e != null) {
                info.title = e.getValue();
            }
            e = r.getFirstDescribeEntryNS(DC.description.getLocalName(),
                    "http://purl.org/dc/terms/");
            if (e != null) {
                info.description = e.getValue();
            }
            e = r.getFirstDescribeEntryNS(DC.identifier.getLocalName(),
                    "http://purl.org/dc/terms/");
            if (e != null) {
                info.identifier = e.getValue();
            }
            e = r.getFirstDescribeEntryNS(
                    RRMType.WellKnownAttributeDefinition.AlternateSpelling.getResource().getLocalName(),
                    RRMType.WellKnownAttributeDefinition.AlternateSpelling.getResource().getNameSpace());
            if (e != null) {
                info.alternateSpelling = e.getValue();
            }
            e = r.getFirstDescribeEntry(RRMType.WellKnownAttributeDefinition.ArtifactFormat.getResource().getLocalName());

            if (e != null) {
                // Keeps the part after the first '#'; with no '#', indexOf returns -1 and the
                // whole value is kept.
                artifactFormat = e.getValue().substring(e.getValue().indexOf("#") + 1);
            }

            e = r.getFirstDescribeEntryNS(
                    RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().getLocalName(),
                    RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().getNameSpace());
            if (e != null) {
                info.primaryText = e.getValue();
            }

            // The return value is unused; only the call itself happens here.
            getExecutionContext();
            IProjectTypeSystem typeSystem = getTypeSystem(info.uri);
            String artifactFormatDefinition = null;

            String titleDefinition = null;
            String descriptionDefinition = null;
            String identifierDefinition = null;
            String primaryTextDefinition = null;

            artifactFormatDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat).getUrl();
            titleDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();
            descriptionDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description).getUrl();
            identifierDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier).getUrl();
            primaryTextDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText).getUrl();

            // Attribute values override the dc:terms title, description, identifier and primary
            // text read above. Identifier values are also kept in the attribute map, while title,
            // description, primary text and format are not. Each attribute URI must have a
            // describe result in the map with a "hasAttrDef" entry, otherwise a
            // NullPointerException ends up in the outer catch.
            for (DescribeEntry attribEntry : attributeEntries) {
                DescribeResult attributeInfo = describeResultsMap.get(attribEntry.getValue());
                DescribeEntry attributeType = attributeInfo.getFirstDescribeEntry("hasAttrDef");
                DescribeEntry attributeValue = attributeInfo.getFirstDescribeEntry("value");

                if (attributeValue != null) {
                    if (attributeType.getValue().equals(artifactFormatDefinition)) {
                        artifactFormat = attributeValue.getValue().substring(
                                attributeValue.getValue().indexOf("#") + 1);
                    } else if (attributeType.getValue().equals(titleDefinition)) {
                        info.title = attributeValue.getValue();
                    } else if (attributeType.getValue().equals(descriptionDefinition)) {
                        info.description = attributeValue.getValue();
                    } else if (attributeType.getValue().equals(identifierDefinition)) {
                        info.identifier = attributeValue.getValue();
                        List<DescribeEntry> desEntries = attribs.get(attributeType.getValue());
                        if (desEntries == null) {
                            desEntries = new ArrayList<DescribeEntry>(1);
                            attribs.put(attributeType.getValue(), desEntries);
                        }
                        desEntries.add(attributeValue);
                    } else if (attributeType.getValue().equals(primaryTextDefinition)) {
                        info.primaryText = attributeValue.getValue();
                    } else {
                        List<DescribeEntry> desEntries = attribs.get(attributeType.getValue());
                        if (desEntries == null) {
                            desEntries = new ArrayList<DescribeEntry>(1);
                            attribs.put(attributeType.getValue(), desEntries);
                        }
                        desEntries.add(attributeValue);
                    }
                }
            }

            if (objectType != null && !isETLLinkOnlyMode()) {
                // View URIs get a fresh ModuleContext holding only the module URI, which drops any
                // bound URI set earlier.
                if (LegacyPublishService.isViewUri(info.uri)) {
                    String moduleUrl = null;
                    if (module != null) {
                        moduleUrl = module.getValue();
                    }
                    info.moduleContext = new ModuleContext();
                    info.moduleContext.moduleUri = moduleUrl;
                }
                info.attributes.put(objectType.getValue(), attribs);
                String key = objectType.getValue();
                // Object type describes are cached per key for the life of this context; a null
                // describe result is not cached and is retried next time. "GridView" keys are
                // never described.
                if (key != null && !key.equals("GridView")) {
                    Map<String, DescribeResult> describe = null;
                    DescribeResult describeResult = null;
                    try {
                        describeResult = attrDescribesCache.get(key);

                        if (describeResult == null) {
                            describe =
                                    QueryServiceUtil.describe(key,
                                            getDescribeParams4Resource(
                                                    getUriIfUUID(key))).getDescribeResultMap();
                            describeResult = describe.get(key);
                            if (describeResult != null) {
                                attrDescribesCache.put(key, describeResult);
                            }
                        }

                        if (describeResult != null) {
                            DescribeEntry title = describeResult.getFirstDescribeEntry("title");
                            if (title != null) {
                                info.objectType = title.getValue();
                            }

                            for (DescribeEntry role : describeResult.getDescribeEntries("objectTypeRole")) {
                                if (role != null) {
                                    info.objectTypeRoles.add(role.getValue());
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // simply mark this as an error
                        error = true;
                        _tracer.warn(ex.getMessage());
                        PublishService.logger.error(
                                "Describe failed for URIs:" + key,
                                ex);
                    }
                }
            }
            // With a bound artifact the format copied from the core artifact stays. artifactFormat
            // starts as "" and is never null, so the view fallback below is not reached and a
            // resource with no format attribute gets an empty format.
            if (!hasBoundArtifact) {
                // avoid overriding the bound core artifact's format
                if (artifactFormat != null) {
                    info.format = artifactFormat;
                } else if (View.VIEW_TYPE.equals(info.type)) {
                    info.format = RRMType.ArtifactFormats.Collection.name();
                }
            }
        } catch (Exception e) {
            // simply mark this as an error
            error = true;
            _tracer.warn(e.getMessage());
            _tracer.traceError();
            PublishService.logger.error(
                    "DESCRIBE failure for the following resource : " + uri, e);
        }
        // The info is cached even after an error, so later lookups by id see the partial result.
        putDescribeInfo(info.id, info);
        // After an error, the trace call is not ended.
        if (!error) {
            _tracer.endCall(_source);
        }
        return info;
    }

    /**
     * Copies only the project, configuration, global configuration and implicit global
     * configuration settings into new preauthorized params; a null input stays null.
     */
    private static QueryParams getScopeCopy(QueryParams queryParams) {
        if (queryParams == null) {
            return null;
        }
        QueryParams other = new QueryParams().setPreauthorizedUser();
        ReflectionUtil.copyProperty(other, "projectContext", queryParams.getProjectContext());
        ReflectionUtil.copyProperty(other, "configurationUri", queryParams.getConfigurationUri());
        ReflectionUtil.copyProperty(other, "globalConfigurationUri", queryParams.getGlobalConfigurationUri());
        ReflectionUtil.copyProperty(other, "shouldApplyImplicitGc", queryParams.isApplyImplicitGc());
        return other;
    }

    private void updateEtag(DescribeInfo info, DescribeResult r) throws BadConfigurationException {
        String _source = Tracer.getSource(this, "updateEtag");
        _tracer.call(_source, new Object[]{info, r});
        String versionURI = getVersionForConcept(info.uri, info.configuration);
        if (CharUtil.isNullOrBlank(versionURI))
            _tracer.debug("Will try to get eTag from describe for " + info.uri, new Object[0]);
        // A version URI containing "**_" is treated as migrated: the eTag is taken from the text
        // after "**" (so it starts with "_") up to any '?', and the describe "etag" entry is then
        // ignored.
        String migratedVersionPattern = "**_";
        boolean dealingWithMigratedVersion = false;
        if (versionURI != null && versionURI.contains(migratedVersionPattern)) {
            int idx = versionURI.indexOf(migratedVersionPattern);
            if (-1 < idx) {
                dealingWithMigratedVersion = true;
                info.eTag = getEtagFromMigratedVersionURI(versionURI.substring(idx + 2));
                _tracer.debug("Using " + info.eTag + " from " + versionURI, new Object[0]);
            }
        }
        if (!dealingWithMigratedVersion) {
            DescribeEntry dEntry =
                    r.getFirstDescribeEntryNS("etag", "http://galbenia.net/xmlns/foundation/1.0/");
            if (dEntry != null && !CharUtil.isNullOrBlank(dEntry.getValue())) {
                info.eTag = dEntry.getValue();
                // Double quotes are stripped so an HTTP-style quoted eTag such as "\"abc\"" is
                // stored as abc.
                info.eTag = info.eTag.replaceAll("\"", "");
                _tracer.debug("Using " + info.eTag + " from describe of " + info.uri,
                        new Object[0]);
            }
        }
        _tracer.endCall(_source);
    }

    /**
     * Returns the input unchanged when it has no '?'; otherwise cuts at the first '?', e.g.
     * "_x1?rev=2" gives "_x1".
     */
    private static String getEtagFromMigratedVersionURI(String stringWithEtag) {
        int idx = stringWithEtag.indexOf('?');
        if (-1 == idx) {
            return stringWithEtag;
        }
        return stringWithEtag.substring(0, idx);
    }

    private boolean invalidResource(String uri) {
        String _source = Tracer.getSource(this, "invalidResource");
        _tracer.call(_source, new Object[]{uri});
        try {
            StorageParams sParams = new StorageParams().setPreauthorizedUser();
            sParams.setURI(uri);
            IServiceResponse response = IStorageService.CHECK.create(sParams).execute();

            String projectUrl =
                    PublishServiceUtil.convertToJTSProjectUrl(
                            response.getProjectContext());

            // A blank project URL counts as a valid resource, as does a valid project; only a
            // non-blank project that the project service rejects, or a failed storage check, makes
            // the resource invalid.
            if (CharUtil.isNullOrBlank(projectUrl) || getProjectService().isValidProject(projectUrl)) {
                return false;
            }

        } catch (Exception e) {
            _tracer.warn(e.getMessage());
            logger.error("Resource check failed: " + e.getMessage());
            // Any failure of the storage check is reported as an invalid resource, so the caller
            // gives up on the describe.
            return true;
        } finally {
            _tracer.endCall(_source);
        }
        return true;
    }
}
