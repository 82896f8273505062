/*
 * Turns a source DOM of /resources/resource nodes into publishing XML: transform declares
 * namespaces on a datasource element and appends one ds:artifact per resource node, filled from
 * describe data that the PubResourceContext supplies for each resource id. Each artifact then gets
 * collaboration, location, content, aggregated content, module context and traceability sections
 * through overridable instance steps, and many branches depend on whether the context is in ETL or
 * non-ETL mode. A common pattern adds an element, then detaches it again when it stayed empty, so
 * optional sections leave no empty tags behind. The static helpers copy rich text (primary text,
 * lists, links, images, wrapped resources) from the source DOM into the target document, and they
 * rewrite the source DOM as they go.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.ArtifactFormats;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownLinkType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.compact.internal.loader.ModuleMaterializedViewSummaryDataLoader;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.counter.CounterService;
import com.ibm.rdm.fronting.server.counter.ICounter;
import com.ibm.rdm.fronting.server.counter.TimeCounter;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.LinkInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.PubCustomAttrDetails;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.configure.ConfigureMessages;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.util.UriUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public abstract class PubResourceBase
{

    /**
     * Namespaces that transform declares on the datasource element, each pairing a URI with the
     * prefix that qualified names in this class use, such as ds:artifact, rrm:title or
     * attribute:itemId.
     */
    protected static enum PubResourceXmlNs
    {
        DS("http://galbenia.net/xmlns/alm/rm/datasource/v0.1", "ds"), //$NON-NLS-1$ //$NON-NLS-2$
        H("http://www.w3.org/1999/xhtml", "h"), //$NON-NLS-1$ //$NON-NLS-2$
        ATTRIBUTE("http://galbenia.net/xmlns/alm/rm/attribute/v0.1", "attribute"), //$NON-NLS-1$ //$NON-NLS-2$
        RRM("http://www.ibm.com/xmlns/rrm/1.0/", "rrm"), //$NON-NLS-1$ //$NON-NLS-2$
        RDF("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf"), //$NON-NLS-1$//$NON-NLS-2$
        History("http://galbenia.net/xmlns/alm/rm/history/v0.1", "history");//$NON-NLS-1$//$NON-NLS-2$

        private final String namespaceUri;
        private final String namespaceName;

        PubResourceXmlNs(final String namespaceUri, final String namespaceName)
        {
            this.namespaceUri = namespaceUri;
            this.namespaceName = namespaceName;
        }

        public String getNamespaceUri()
        {
            return this.namespaceUri;
        }

        /**
         * Builds the namespace declaration attribute name from the prefix; DS yields "xmlns:ds",
         * which transform passes to addAttributeNS.
         */
        public String getTagName()
        {
            return new StringBuilder("xmlns:").append(this.namespaceName).toString(); //$NON-NLS-1$
        }
    }

    /**
     * Joins an output namespace prefix to a tag name when _doContent builds element names such as
     * text:richTextBody.
     */
    private final static String COLON = ":"; //$NON-NLS-1$
    /**
     * Element name for the URI of a binding inside rrm:contextBinding, shared by both module
     * context writers.
     */
    private static final String RRM_ABOUT = "rrm:about"; //$NON-NLS-1$
    /**
     * Object type name written for view resources, and in ETL mode also the suffix that keeps a
     * view's attribute group itemId apart from its module's.
     */
    public static final String FIXED_MODULE_VIEW_TYPENAME = "View"; //$NON-NLS-1$

    /**
     * Writes rrm:collaboration under the artifact: creator, created and modified dates, custom
     * attributes, and in non-ETL mode comment, revision and tag links. For a view, moduleInfo
     * supplies the attribute data instead of the view's own describe info.
     */
    protected void doCollaboration(final PubElement artifact, final PubResourceContext context, final int index,
            final Document srcDom, final String resourceId, final String projectArea, DescribeInfo moduleInfo)
            throws Exception
    {
        // The project area is checked before any element is added to the artifact.
        PublishServiceUtil.checkForNullOrEmpty(projectArea);
        final PubElement collaboration = artifact.addPubElement("rrm:collaboration", null); //$NON-NLS-1$

        // The describe info for the resource is the source of every value written below; transform
        // already looked it up with the same arguments.
        final DescribeInfo describeInfo = context.getDescribeInfo(resourceId, true);
        context.getExecutionContext();
        final IProjectTypeSystem typeSystem = context.getTypeSystem(resourceId);
        String createdOnDefinition = null;
        String creatorDefinition = null;
        String modifiedOnDefinition = null;
        // Attribute definition URLs are looked up only in non-ETL mode; in ETL mode they stay null
        // and addItemId then writes no attribute:itemId. An exception is logged as a warning, and
        // any definition not yet assigned stays null instead of failing the whole artifact.
        try
        {
            if (context.isNonEtlMode())
            {
                createdOnDefinition = typeSystem.getWellKnownAttributeDefinition(
                        WellKnownAttributeDefinition.CreatedOn).getUrl();
                creatorDefinition = typeSystem
                        .getWellKnownAttributeDefinition(WellKnownAttributeDefinition.Creator).getUrl();
                modifiedOnDefinition = typeSystem.getWellKnownAttributeDefinition(WellKnownAttributeDefinition.ModifiedOn)
                        .getUrl();
            }
        }
        catch (Exception e1)
        {
            PublishService.logger.warn(e1);
        }

        // rrm:creator is always added, even when the creator is unknown, so a missing creator
        // shows as an empty element that still carries its itemId.
        final PubElement creator = collaboration.addPubElement("rrm:creator", ""); //$NON-NLS-1$ //$NON-NLS-2$
        addItemId(creator, creatorDefinition);
        String creatorText = describeInfo.creator;
        // Non-blank creator values are URL-decoded with UTF-8 first, so an escaped sequence such
        // as %20 becomes a space before it is used in the about, alternative and title values.
        if (!CharUtil.isNullOrBlank(creatorText))
        {
            creatorText = URLDecoder.decode(creatorText, "UTF-8"); //$NON-NLS-1$
        }
        // A null creator leaves rrm:creator empty; a blank but non-null value still produces
        // about, alternative and title children.
        if (creatorText != null)
        {
            creator.addPubElement("rrm:about", PublishServiceUtil.removeDefaultPort(creatorText)); //$NON-NLS-1$
            // The alternative user URL is the shared server URL, with its default port removed,
            // followed by the fixed contributor item path and the slug of the creator URL.
            String alternativeUserUrl = PublishServiceUtil.removeDefaultPort(Config.getInstance().getSharedJFSServerURL())
                    + "/resource/itemName/com.ibm.team.repository.Contributor/" + PublishServiceUtil.getSlug(creatorText); //$NON-NLS-1$
            creator.addPubElement("rrm:alternative", alternativeUserUrl); //$NON-NLS-1$

            String username = ""; //$NON-NLS-1$
            // In ETL mode the user name is the URL-decoded slug of the creator URL; a decoding
            // failure is logged and the undecoded slug is kept. In non-ETL mode the name is
            // resolved from the URL through LegacyPublishService with the execution context.
            if (context.isEtlMode())
            {
                username = PublishServiceUtil.getSlug(creatorText);
                try
                {
                    username = URLDecoder.decode(username, "UTF-8"); //$NON-NLS-1$
                }
                catch (UnsupportedEncodingException e)
                {
                    PublishService.logger.warn("Unable decode user id " + username); //$NON-NLS-1$
                }

            }
            else
            {
                username = LegacyPublishService.getUserNameFromURL(creatorText, context.getExecutionContext());
            }

            creator.addPubElement("rrm:title", username); //$NON-NLS-1$
        }

        // Created and modified dates are always written, tagged with their definition itemIds when
        // those were found above.
        addItemId(collaboration.addPubElement("rrm:created", describeInfo.created), createdOnDefinition);//$NON-NLS-1$

        addItemId(collaboration.addPubElement("rrm:modified", describeInfo.modified), modifiedOnDefinition); //$NON-NLS-1$

        final PubElement dsAttributesElement = collaboration.addPubElement("rrm:attributes", null); //$NON-NLS-1$
        // For a view with a module, attributes come from the module's describe info, since the
        // view itself is published as a collection.
        final boolean useViewType = LegacyPublishService.isViewUri(describeInfo.uri);
        DescribeInfo infoForAttributes;
        if (useViewType && (moduleInfo != null))
        {
            infoForAttributes = moduleInfo;
        }
        else
        {
            infoForAttributes = describeInfo;
        }

        // Attributes are written only when the chosen describe info has at least one; otherwise
        // rrm:attributes stays empty and is removed below.
        if (infoForAttributes.attributes.size() > 0)
        {
            final AttributeGroupMap attributeGroupMap = new AttributeGroupMap(dsAttributesElement);
            // The first key of the attributes map is taken as the object type URI, and its slug
            // becomes the attribute group itemId.
            final String ofType = infoForAttributes.attributes.keySet().toArray()[0].toString();
            final String attributeGroupKey = PublishServiceUtil.getSlug(ofType);
            final ListMultimap<String, PubElement> attributesMap = ArrayListMultimap.create();
            PubElement objectType = null;
            objectType = attributeGroupMap.add("attribute:objectType"); //$NON-NLS-1$
            // Views always use the fixed name "View"; other resources use their own object type
            // name.
            objectType.addAttribute("attribute:name", useViewType ? FIXED_MODULE_VIEW_TYPENAME : infoForAttributes.objectType); //$NON-NLS-1$
            // In ETL mode a view shares its module's attribute data, so the itemId gets the fixed
            // suffix: a slug of T1 becomes T1View, while the module keeps T1.
            if (context.isEtlMode() && useViewType)
            {
                objectType.addAttribute("attribute:itemId", attributeGroupKey + FIXED_MODULE_VIEW_TYPENAME); //$NON-NLS-1$
            }
            else
            {
                objectType.addAttribute("attribute:itemId", attributeGroupKey); //$NON-NLS-1$
            }
            // The project title comes from the project info of the attribute source, which for a
            // view is the module's project area.
            final PubResourceContext.MetaInfo projectInfo = context.getProjectInfo(infoForAttributes.projectArea, true);

            objectType.addAttribute("attribute:projectAreaItemId", infoForAttributes.projectAreaId);//$NON-NLS-1$
            objectType.addAttribute("attribute:projectAreaName", projectInfo.title); //$NON-NLS-1$

            // Custom attributes become children of attribute:objectType, filtered by the object
            // type and the request's attribute IDs.
            addCustomAttrs(context, attributesMap, objectType, infoForAttributes, typeSystem);
        }

        // Removes rrm:attributes when nothing was added to it, as happens when the describe info
        // has no attributes.
        if (dsAttributesElement.isEmpty())
        {
            dsAttributesElement.getElement().getParentNode().removeChild(dsAttributesElement.getElement());
        }
        // Comment, revision and tag links are published only outside ETL mode.
        if (context.isNonEtlMode())
        {
            // Comments are exposed as a link to the publish comments service for this resource id,
            // with the default port removed from the front-side URL.
            final PubElement dsComments = collaboration
                    .addPubElement("rrm:comments", null) //$NON-NLS-1$
                    .addPubElement("rrm:href", //$NON-NLS-1$
                            PublishServiceUtil.removeDefaultPort(Config.getInstance().getRDMFrontSideURL())
                                    + "/publish/comments?resourceURI=" + resourceId); //$NON-NLS-1$
            if (dsComments.isEmpty())
            {
                dsComments.getElement().getParentNode().removeChild(dsComments.getElement());
            }
            final PubElement dsRevisions = collaboration.addPubElement("rrm:revisions", null); //$NON-NLS-1$
            dsRevisions.addPubElement("rrm:href", //$NON-NLS-1$
                    PublishServiceUtil.removeDefaultPort(Config.getInstance().getRDMFrontSideURL())
                            + "/publish/revisions?resourceURI=" + resourceId); //$NON-NLS-1$
            // The revision about URL appends the eTag as a revision parameter; a URI ending in
            // /resources/R1 with eTag 5 gives /resources/R1?revision=5.
            dsRevisions.addPubElement("rrm:about", //$NON-NLS-1$
                    PublishServiceUtil.removeDefaultPort(describeInfo.uri) + "?revision=" + describeInfo.eTag); //$NON-NLS-1$
            if (dsRevisions.isEmpty())
            {
                dsRevisions.getElement().getParentNode().removeChild(dsRevisions.getElement());
            }
            if (context.shouldDisplayVersionLabel())
            {
                dsRevisions.addPubElement("rrm:versionLabel", describeInfo.eTag); //$NON-NLS-1$
            }
            final PubElement tags = collaboration.addPubElement("rrm:tags", null); //$NON-NLS-1$
            // One rrm:tag with title, description and scope per tag the context reports for this
            // resource; the rrm:tags wrapper is removed when there are none.
            for (final PubResourceContext.MetaInfo tagInfo : context.getTagInfos(describeInfo))
            {
                final PubElement tag = tags.addPubElement("rrm:tag", null); //$NON-NLS-1$
                tag.addPubElement("rrm:title", tagInfo.title); //$NON-NLS-1$
                tag.addPubElement("rrm:description", tagInfo.description); //$NON-NLS-1$
                tag.addPubElement("rrm:scope", tagInfo.scope); //$NON-NLS-1$
            }
            if (tags.isEmpty())
            {
                tags.getElement().getParentNode().removeChild(tags.getElement());
            }
        }
    }

    /**
     * Builds one attribute:customAttribute element per publishable custom attribute, keyed by
     * attribute slug, then moves the selected ones under objectType. Elements are created
     * detached, so attributes that the request filters exclude never reach the output.
     */
    private static void addCustomAttrs(final PubResourceContext pubResContext,
            final ListMultimap<String, PubElement> attributesMap, final PubElement objectType,
            final DescribeInfo info, final IProjectTypeSystem typeSystem)
    {
        Set<String> objectTypeAttributes = null;

        // The object type's attribute definitions limit which custom attributes are published;
        // when the info has no attributes the set stays null and that membership filter is not
        // applied.
        if ((info != null) && (info.attributes != null) && (info.attributes.size() > 0))
        {
            final String ofType = info.attributes.keySet().toArray()[0].toString();
            if (ofType != null)
            {
                objectTypeAttributes = typeSystem.getObjectTypeAttributes(Collections.singleton(ofType));
            }
        }

        final List<PubCustomAttrDetails> customAttrs = info.customAttrs;

        for (final PubCustomAttrDetails customAttr : customAttrs)
        {
            // In ETL mode the Identifier attribute is left out of the custom attributes.
            if (pubResContext.isEtlMode())
            {
                final WellKnownAttributeDefinition def = typeSystem.getWellKnownAttributeDefinition(customAttr.getUri());
                if (WellKnownAttributeDefinition.Identifier == def)
                {
                    continue;
                }
            }

            // Well-known attributes always pass; any other attribute is dropped when the object
            // type's definition set is known and does not contain its URI.
            if ((typeSystem.getWellKnownAttributeDefinition(customAttr.getUri()) == null)
                    && ((objectTypeAttributes != null) && !objectTypeAttributes.contains(customAttr.getUri())))
            {
                continue;
            }

            boolean isEnum = customAttr.isEnum();
            String literalName = null;

            // An enumeration attribute with neither a literal label nor a value has nothing to
            // publish and is skipped.
            if (isEnum)
            {
                literalName = customAttr.getEnumLabel();
            }

            if (isEnum && (literalName == null) && (customAttr.getEnumValue() == null))
            {
                continue;
            }

            String attrValue = customAttr.getAttrVal();
            final String attrDataType = customAttr.getValueType();

            // Non-ETL mode formats the display value itself and leaves valueTS empty; ETL mode
            // keeps the raw value and computes a separate TS value from it.
            String tsValue = "";
            if (!pubResContext.isEtlMode())
            {
                attrValue = PublishServiceUtil.formatAttributeValue(attrDataType, attrValue);
            }
            else
            {
                tsValue = PublishServiceUtil.formatAttributeTSValue(attrDataType, attrValue);
            }

            final PubElement pubAttribute = new PubElement("attribute:customAttribute"); //$NON-NLS-1$
            pubAttribute.addAttribute("attribute:datatype", attrDataType); //$NON-NLS-1$
            pubAttribute.addAttribute("attribute:name", customAttr.getLabel()); //$NON-NLS-1$
            final String attributeId = PublishServiceUtil.getSlug(customAttr.getUri());
            pubAttribute.addAttribute("attribute:itemId", attributeId); //$NON-NLS-1$

            // User-typed attributes are written like enumerations: the literal name is the user
            // name (the decoded URL slug in ETL mode, or a resolved name otherwise) and the
            // literal id is the slug of the user URL.
            if (attrDataType.equals(WellKnownAttributeType.User.getResource().getURI()))
            {
                isEnum = true;
                if (pubResContext.isEtlMode())
                {
                    literalName = PublishServiceUtil.getSlug(attrValue);
                    try
                    {
                        literalName = URLDecoder.decode(literalName, "UTF-8"); //$NON-NLS-1$
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        PublishService.logger.warn("Unable decode user id " + literalName); //$NON-NLS-1$
                    }

                }
                else
                {
                    literalName = LegacyPublishService.getUserNameFromURL(attrValue, pubResContext.getExecutionContext());
                }
            }
            // Enumeration output carries isEnumeration, literalName and literalId; literalId is
            // always the slug of the attribute value.
            if (isEnum)
            {
                pubAttribute.addAttribute("attribute:isEnumeration", String.valueOf(isEnum)); //$NON-NLS-1$
                pubAttribute.addAttribute("attribute:literalName", literalName); //$NON-NLS-1$
                pubAttribute.addAttribute("attribute:literalId", PublishServiceUtil.getSlug(attrValue)); //$NON-NLS-1$

                // A real enumeration publishes its enumeration value, while a user attribute, made
                // an enumeration above, publishes its raw value.
                if (customAttr.isEnum())
                {
                    pubAttribute.addAttribute("attribute:value", customAttr.getEnumValue()); //$NON-NLS-1$
                }
                else
                {
                    pubAttribute.addAttribute("attribute:value", attrValue); //$NON-NLS-1$
                }
            }
            else
            {
                // Non-enumeration values have the default port removed, since they may be URLs,
                // and carry the TS value, which is empty outside ETL mode.
                pubAttribute.addAttribute("attribute:value", PublishServiceUtil.removeDefaultPort(attrValue)); //$NON-NLS-1$
                pubAttribute.addAttribute("attribute:valueTS", tsValue); //$NON-NLS-1$
            }
            pubAttribute.addAttribute("attribute:isMultiValued", String.valueOf(customAttr.isMultiValued())); //$NON-NLS-1$

            // The multimap keeps every element under the same slug key, so two attributes whose
            // URIs share a slug are both published together.
            attributesMap.put(PublishServiceUtil.getSlug(customAttr.getUri()), pubAttribute);
        }

        // When the request names attribute IDs, only those are published, in the order of that
        // list, and IDs with no match add nothing; with no filter, every collected attribute is
        // published.
        List<String> requestedAttribs = pubResContext.getRequestFilters().getAttributeIDs();

        if (requestedAttribs == null)
        {
            requestedAttribs = Lists.newArrayList(attributesMap.keySet());
        }

        if (requestedAttribs != null)
        {
            for (final String attributeID : requestedAttribs)
            {
                for (final PubElement attrib : attributesMap.get(attributeID))
                {
                    // Moves each detached attribute element into attribute:objectType.
                    objectType.adoptNode(attrib.getElement(), true);
                }
            }

        }
    }

    /**
     * Writes ds:location with the project and, outside ETL mode, the component and parent folder;
     * each part is attached only when it has content, and an empty ds:location is removed at the
     * end.
     */
    protected void doLocation(final PubElement artifact, final PubResourceContext pubResourceContext, final int index,
            final Document srcDom, final String resourceId) throws Exception
    {

        final PubElement location = artifact.addPubElement("ds:location", null); //$NON-NLS-1$
        final DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);

        // doProjectLocation returns a detached element, which is attached here only when it has
        // content.
        final PubElement project = doProjectLocation(pubResourceContext, describeInfo.projectArea);
        if (!project.isEmpty())
        {
            location.adoptNode(project.getElement(), true);
        }

        if (pubResourceContext.isNonEtlMode())
        {
            // The component section is built only outside ETL mode; a blank component URI yields
            // an empty element that is not attached.
            final PubElement component = doComponentLocation(pubResourceContext, describeInfo.componentURI);
            if (!component.isEmpty())
            {
                location.adoptNode(component.getElement(), true);
            }
            final PubElement parentFolder = location.addPubElement("ds:parentFolder", null);
            // Without a parent folder URI, ds:parentFolder stays empty and is removed below.
            if (describeInfo.parentFolder != null)
            {
                final PubResourceContext.MetaInfo folderInfo = pubResourceContext.getFolderInfo(describeInfo.parentFolder,
                        true);
                // Missing folder info drops the title and description, but the folder's about URI
                // is still written.
                if (folderInfo != null)
                {
                    final PubElement dcTitleParentFolder = parentFolder.addPubElement("rrm:title", folderInfo.title); //$NON-NLS-1$
                    if (dcTitleParentFolder.isEmpty())
                    {
                        dcTitleParentFolder.getElement().getParentNode().removeChild(dcTitleParentFolder.getElement());
                    }
                    final PubElement dcDescriptionParentFolder = parentFolder.addPubElement("rrm:description", //$NON-NLS-1$
                            folderInfo.description);
                    if (dcDescriptionParentFolder.isEmpty())
                    {
                        dcDescriptionParentFolder.getElement().getParentNode().removeChild(dcDescriptionParentFolder.getElement());
                    }
                }
                final PubElement dcAboutParentFolder = parentFolder.addPubElement(
                        "rrm:about", PublishServiceUtil.removeDefaultPort(describeInfo.parentFolder)); //$NON-NLS-1$
                if (dcAboutParentFolder.isEmpty())
                {
                    dcAboutParentFolder.getElement().getParentNode().removeChild(dcAboutParentFolder.getElement());
                }
            }
            if (parentFolder.isEmpty())
            {
                parentFolder.getElement().getParentNode().removeChild(parentFolder.getElement());
            }
        }

        if (location.isEmpty())
        {
            // remove empty ds:location element
            location.getElement().getParentNode().removeChild(location.getElement());
        }
    }

    /**
     * Builds a detached ds:project element from the project info: title and description, the about
     * URL from getProjectDWURL, and the project area URI as alternative, each removed again when
     * empty.
     */
    public PubElement doProjectLocation(final PubResourceContext pubResourceContext, final String projectArea) throws Exception
    {
        final PubElement project = new PubElement("ds:project"); //$NON-NLS-1$
        final PubResourceContext.MetaInfo projectInfo = pubResourceContext.getProjectInfo(projectArea, true);
        final PubElement dcTitle = project.addPubElement("rrm:title", projectInfo.title); //$NON-NLS-1$
        if (dcTitle.isEmpty())
        {
            dcTitle.getElement().getParentNode().removeChild(dcTitle.getElement());
        }
        final PubElement dcDescription = project.addPubElement("rrm:description", projectInfo.description); //$NON-NLS-1$
        if (dcDescription.isEmpty())
        {
            dcDescription.getElement().getParentNode().removeChild(dcDescription.getElement());
        }
        // rrm:about and rrm:alternative are two different URLs for the project, both with the
        // default port removed.
        final String alternative = PublishServiceUtil.getProjectDWURL(projectArea);
        final PubElement dcAbout = project.addPubElement("rrm:about", PublishServiceUtil.removeDefaultPort(alternative)); //$NON-NLS-1$
        if (dcAbout.isEmpty())
        {
            dcAbout.getElement().getParentNode().removeChild(dcAbout.getElement());
        }
        final PubElement dcAlternative = project.addPubElement("rrm:alternative", //$NON-NLS-1$
                PublishServiceUtil.removeDefaultPort(projectArea));
        if (dcAlternative.isEmpty())
        {
            dcAlternative.getElement().getParentNode().removeChild(dcAlternative.getElement());
        }
        return project;
    }

    /**
     * Builds a detached ds:component element for the given component URI; a blank URI is logged
     * and returns the element empty.
     */
    public PubElement doComponentLocation(final PubResourceContext pubResourceContext, final String componentURI)
            throws Exception
    {
        final PubElement component = new PubElement("ds:component"); //$NON-NLS-1$
        if (CharUtil.isNullOrBlank(componentURI))
        {
            PublishService.logger.warn("null componentURI; skipping component info"); //$NON-NLS-1$
        }
        else
        {
            final PubResourceContext.MetaInfo componentInfo = pubResourceContext.getComponentInfo(componentURI, true);
            // Title and description are added only when non-blank, rather than added and removed
            // later.
            if (!CharUtil.isNullOrBlank(componentInfo.title))
            {
                component.addPubElement("rrm:title", componentInfo.title); //$NON-NLS-1$
            }
            if (!CharUtil.isNullOrBlank(componentInfo.description))
            {
                component.addPubElement("rrm:description", componentInfo.description); //$NON-NLS-1$
            }

            final PubElement dcAbout = component.addPubElement("rrm:about", //$NON-NLS-1$
                    PublishServiceUtil.removeDefaultPort(componentURI));
            if (dcAbout.isEmpty())
            {
                dcAbout.getElement().getParentNode().removeChild(dcAbout.getElement());
            }
        }
        return component;
    }

    /**
     * Appends one ds:artifact per resource node in the source DOM to datasource and runs the
     * per-artifact steps in a fixed order. It returns the document from the last doTraceability
     * call, so the result is null when there are no resources or when links are turned off.
     */
    public Document transform(final Document srcDom, final PubResourceContext context, final PubElement datasource,
            final boolean resource) throws Exception
    {
        Document doc = null;

        // With the default HTML namespace setting, XHTML becomes the default namespace so
        // unprefixed elements belong to it; every other namespace, and XHTML when the setting is
        // off, is declared with its prefix.
        for (final PubResourceXmlNs ns : PubResourceXmlNs.values())
        {
            if (Config.getInstance().getRDMDefaultHtmlNamespace() && (PubResourceXmlNs.H == ns))
            {
                datasource.addAttribute("xmlns", ns.getNamespaceUri()); //$NON-NLS-1$
            }
            else
            {
                datasource.addAttributeNS(ns.getTagName(), ns.getNamespaceUri());
            }
        }

        // Subclasses add namespaces for their own content here; the base version adds none.
        addMoreNameSpaces(datasource);

        // The loop counter i is passed to each step as the index, which they turn into the 1-based
        // XPath position()=i+1 to reselect this resource node.
        final NodeList resourceNodeList = PublishServiceUtil.xPathQuery(srcDom, "/resources/resource"); //$NON-NLS-1$
        for (int i = 0; i < resourceNodeList.getLength(); i++)
        {
            final Node resourceNode = resourceNodeList.item(i);

            final String resourceId = PublishServiceUtil.getNodeAttributeValue(resourceNode, "id"); //$NON-NLS-1$
            // Each resource node's id attribute is the key for all context lookups in this
            // iteration.
            final DescribeInfo describeInfo = context.getDescribeInfo(resourceId, true);

            final PubElement artifact = datasource.addPubElement("ds:artifact", null); //$NON-NLS-1$

            // The artifact's itemId is the slug of the resource URI.
            addItemId(artifact, describeInfo.uri);
            context.getExecutionContext();
            final IProjectTypeSystem typeSystem = context.getTypeSystem(resourceId);
            String artifactFormatDefinition = null;
            String titleDefinition = null;
            String descriptionDefinition = null;
            String identifierDefinition = null;
            String alternateSpellingDefinition = null;
            // Same lookup pattern as doCollaboration, except that the alternate spelling
            // definition is fetched in both modes; an exception is logged and leaves the remaining
            // definitions null.
            try
            {
                if (context.isNonEtlMode())
                {
                    artifactFormatDefinition = typeSystem.getWellKnownAttributeDefinition(
                            WellKnownAttributeDefinition.ArtifactFormat).getUrl();
                    titleDefinition = typeSystem.getWellKnownAttributeDefinition(WellKnownAttributeDefinition.Title).getUrl();
                    descriptionDefinition = typeSystem
                            .getWellKnownAttributeDefinition(WellKnownAttributeDefinition.Description).getUrl();
                    identifierDefinition = typeSystem
                            .getWellKnownAttributeDefinition(WellKnownAttributeDefinition.Identifier).getUrl();
                }
                alternateSpellingDefinition = typeSystem
                        .getWellKnownAttributeDefinition(WellKnownAttributeDefinition.AlternateSpelling).getUrl();
            }
            catch (Exception e1)
            {
                PublishService.logger.warn(e1);
            }
            String title;
            DescribeInfo moduleInfo = null;
            // A view that names its module gets a combined title built from the view title and the
            // module title.
            if (LegacyPublishService.isViewUri(describeInfo.uri) && (describeInfo.getModuleContext() != null)
                    && (describeInfo.getModuleContext().moduleUri != null))
            {
                moduleInfo = context.getDescribeInfo(describeInfo.getModuleContext().moduleUri, true);
                // A module that cannot be described is logged as a filtered resource, and the
                // title is built with an empty module title.
                if (moduleInfo == null)
                {
                    PublishFilter.logFilteredResource(describeInfo, new NullPointerException(
                            "No module info present for the view")); //$NON-NLS-1$
                    title = ModuleMaterializedViewSummaryDataLoader.buildMaterializedViewTitle(describeInfo.title, ""); //$NON-NLS-1$
                }
                else
                {
                    title = ModuleMaterializedViewSummaryDataLoader.buildMaterializedViewTitle(describeInfo.title,
                            moduleInfo.title);
                }

            }
            else
            {
                title = describeInfo.title;
            }

            // Title, description and identifier are always written, with empty values allowed.
            addItemId(artifact.addPubElement("rrm:title", title), titleDefinition);//$NON-NLS-1$
            addItemId(artifact.addPubElement("rrm:description", describeInfo.description), descriptionDefinition); //$NON-NLS-1$

            addItemId(artifact.addPubElement("rrm:identifier", describeInfo.identifier), identifierDefinition); //$NON-NLS-1$
            // A view URI is converted to its materialized view URI before publishing, so rrm:about
            // points at the materialized view.
            artifact.addPubElement("rrm:about", //$NON-NLS-1$
                    PublishServiceUtil.removeDefaultPort(OSLC20ContentHandler.convertViewURIToMaterializedViewURI(
                            describeInfo.uri).toString()));

            // The version label needs both the request option and a non-blank eTag.
            if (context.shouldDisplayVersionLabel() && !CharUtil.isNullOrBlank(describeInfo.eTag))
            {
                artifact.addPubElement("rrm:versionLabel", describeInfo.eTag); //$NON-NLS-1$
            }

            // Views are published with the COLLECTION format whatever their own format is.
            final String format = LegacyPublishService.isViewUri(describeInfo.uri) ? PubType.COLLECTION.format
                    : describeInfo.format;
            addItemId(artifact.addPubElement("rrm:format", format), artifactFormatDefinition); //$NON-NLS-1$
            // Non-ETL mode writes rrm:core as the slug of the bound URI, or an empty string for an
            // unbound resource; this relies on getModuleContext() being non-null here.
            if (context.isNonEtlMode())
            {
                String coreURI = describeInfo.getModuleContext().boundUri;
                if (coreURI != null)
                {
                    coreURI = PublishServiceUtil.getSlug(coreURI);
                }
                artifact.addPubElement("rrm:core", coreURI == null ? "" : coreURI); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // The object type URI is the first key of the attributes map, or an empty string when
            // there are no attributes.
            final String objectTypeUri = describeInfo.attributes.isEmpty() ? "" //$NON-NLS-1$
                    : (String) describeInfo.attributes.keySet().iterator().next();

            // Alternate spelling is written only when its definition exists and belongs to this
            // artifact's object type.
            if ((alternateSpellingDefinition != null)
                    && typeSystem.getObjectTypeAttributes(Arrays.asList(objectTypeUri)).contains(alternateSpellingDefinition))
            {
                addItemId(artifact.addPubElement("rrm:alternatespelling", describeInfo.alternateSpelling), //$NON-NLS-1$
                        alternateSpellingDefinition);
            }
            // Primary text is published only when requested and non-blank; text starting with
            // "<div" is treated as XHTML and converted to plain text, other text is kept as-is.
            if (context.outputPtext() && !CharUtil.isNullOrBlank(describeInfo.primaryText))
            {
                String content = describeInfo.primaryText;
                if (content.startsWith("<div")) //$NON-NLS-1$
                {
                    content = PublishServiceUtil.XhtmlToPlainText(describeInfo.primaryText);
                }
                artifact.addPubElement("rrm:primaryText", content); //$NON-NLS-1$
            }

            // Wrapper resources also publish the wrapped resource URI and a URL that renders it as
            // an image.
            if (ArtifactFormats.WrapperResource.getName().equals(describeInfo.format))
            {
                artifact.addPubElement("rrm:wrappedResourceURI", describeInfo.wrappedResourceURI); //$NON-NLS-1$
                artifact.addPubElement("rrm:wrappedResourceImageURI", getRenderingURI(describeInfo)); //$NON-NLS-1$
            }
            // In ETL link-only mode collaboration, location and content are skipped, and only
            // module context and links are produced.
            if (!context.isETLLinkOnlyMode())
            {
                // Times each doCollaboration call under the ReportingServices counter; the stop in
                // finally records the run even when doCollaboration throws.
                final TimeCounter timer = (TimeCounter) CounterService.getInstance().createCounter(
                        "ReportingServices", TimeCounter.class, "Transformation", "doCollaboration", ICounter.Unit.Time); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                final TimeCounter.Run getCollab = timer.start();
                try
                {
                    doCollaboration(artifact, context, i, srcDom, resourceId, describeInfo.projectArea, moduleInfo);
                }
                finally
                {
                    getCollab.stop();
                }

                doLocation(artifact, context, i, srcDom, resourceId);

                // Content is written only when the caller did not ask for resource-only output.
                if (!resource)
                {
                    doContent(artifact, context, i, srcDom, resourceId);
                }

                // Aggregated content is written for full output, or for resource output when the
                // context carries history information.
                if (!resource || context.hasHistoryInfo())
                {
                    doAggregatedContent(artifact, context, i, srcDom, resourceId, describeInfo.projectArea);
                }
            }

            // Module context applies to modules and bindings only, and can be switched off through
            // the context.
            if (((describeInfo.infoType == PubResourceContext.InfoType.Module) || (describeInfo.infoType == PubResourceContext.InfoType.Binding)) && !context.isNoModuleContext())
            {
                doModuleContext(artifact, context, i, srcDom, resourceId, describeInfo);
            }

            // Traceability runs last for each resource, so its document becomes the value returned
            // after the loop.
            if (!context.isNoLinksMode())
            {
                doc = doTraceability(artifact, context, i, srcDom, resourceId);
            }
        }

        return doc;
    }

    /**
     * Returns the URL used to show a wrapped resource: the wrapped URI itself for image MIME
     * types, otherwise an embedded-documents image request. Example: a non-image wrapper whose URI
     * ends in /resources/W1 gives front-side URL + "/" + service name +
     * "/image?resourceRevisionURL=" + the UTF-8 URL-encoded URI + "&accept=*&private=true".
     */
    private static String getRenderingURI(final DescribeInfo describeInfo) throws UnsupportedEncodingException
    {
        if ((describeInfo.wrappedResourceMimeType != null)
                && describeInfo.wrappedResourceMimeType.startsWith("image/")) //$NON-NLS-1$
        {
            return describeInfo.wrappedResourceURI;
        }

        // The resource URL is encoded so it can travel as a single query parameter; the default
        // port is removed first.
        final String encodedUrl = URLEncoder.encode(PublishServiceUtil.removeDefaultPort(describeInfo.uri),
                CharSet.Utf8.getJavaNioCanonicalForm());
        final StringBuilder rendererRequest = new StringBuilder(Config.getInstance().getRDMFrontSideURL());
        rendererRequest.append("/").append(RRCConstants.Service.EmbeddedDocuments.getFrontingName()); //$NON-NLS-1$
        rendererRequest.append("/image?resourceRevisionURL=").append(encodedUrl); //$NON-NLS-1$
        rendererRequest.append("&accept=*&private=true"); //$NON-NLS-1$
        return rendererRequest.toString();
    }

    /**
     * Extension point called by transform after the standard namespaces are declared.
     */
    public void addMoreNameSpaces(final PubElement datasource)
    {
    }

    /**
     * Base content step adds only an empty ds:content; subclasses override it to fill in content.
     */
    public void doContent(final PubElement artifact, final PubResourceContext context, final int index, final Document srcDom,
            final String resourceId) throws Exception
    {
        artifact.addPubElement("ds:content", null); //$NON-NLS-1$
    }

    /**
     * Base aggregated content step adds only an empty ds:aggregatedContent.
     */
    public void doAggregatedContent(final PubElement artifact, final PubResourceContext context, final int index,
            final Document srcDom, final String resourceId, final String projectArea) throws Exception
    {
        artifact.addPubElement("ds:aggregatedContent", null); //$NON-NLS-1$
    }

    /**
     * The context parameter is not used by the base version; it forwards to the static helper.
     */
    public void addAttributes(final PubElement parent, final int index, final Document srcDom,
            final String pathToResourceNodes, @SuppressWarnings("unused") final PubResourceContext context)
    {
        addArtifactAttributes(parent, index, srcDom, pathToResourceNodes);
    }

    /**
     * Copies the revision attribute of the resource node at the given 0-based index onto parent.
     */
    protected static void addArtifactAttributes(final PubElement parent, final int index, final Document srcDom,
            final String pathToResourceNodes)
    {
        // XPath positions are 1-based, so index 0 selects pathToResourceNodes[position()=1].
        final StringBuffer xPathQueryStringBuffer = new StringBuffer(pathToResourceNodes + "[position()="); //$NON-NLS-1$
        xPathQueryStringBuffer.append(index + 1);
        xPathQueryStringBuffer.append("]"); //$NON-NLS-1$

        final Element element = (Element) (PublishServiceUtil.xPathQuery(srcDom, xPathQueryStringBuffer.toString()).item(0));
        if (element != null)
        {
            if (element.getAttribute("revision") != null) //$NON-NLS-1$
            {
                // revisit this: if undefined, do not print out the empty
                // attribute
                parent.addAttribute("revision", element.getAttribute("revision")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * Writes ds:traceability with one element per derived, incoming and outgoing link of the
     * resource, and returns the artifact document. Derived links of most OSLC types are turned
     * into outgoing links and written by the outgoing loop.
     */
    protected Document doTraceability(final PubElement artifact, final PubResourceContext pubResourceContext,
            final int index, final Document srcDom, final String resourceId) throws Exception
    {
        final DescribeInfo info = pubResourceContext.getDescribeInfo(resourceId, true);

        // Derived links are keyed by resource id; when the full id has no entry and it is a
        // front-side URL, the slug of the id is tried as the key instead.
        final Map<String, List<ClientLink>> derivedLinksMap = pubResourceContext.getDerivedLinksMap();
        List<ClientLink> derivedLinks = null;
        if (derivedLinksMap != null)
        {
            derivedLinks = derivedLinksMap.get(resourceId);
            if (derivedLinks == null)
            {
                if (resourceId.startsWith(Config.getInstance().getRDMFrontSideURL()))
                {
                    derivedLinks = derivedLinksMap.get(PublishServiceUtil.getSlug(resourceId));
                }
            }
        }

        // With no links of any kind, no ds:traceability element is added.
        if ((info.incoming.isEmpty() && info.outgoing.isEmpty()) && (derivedLinks == null))
        {
            return artifact.getDocument();
        }

        // Front-side resources prefix that is stripped from outgoing relations to form the eTag
        // map keys.
        final String resourcesPrefix = Config.getInstance().getRDMFrontSideURL() + "/resources/"; //$NON-NLS-1$
        final PubElement tracability = artifact.addPubElement("ds:traceability", null); //$NON-NLS-1$
        final PubElement links = tracability.addPubElement("ds:links", null); //$NON-NLS-1$

        boolean isExternal = false;

        // Derived links are handled only outside ETL mode.
        if ((derivedLinks != null) && pubResourceContext.isNonEtlMode())
        {
            final IProjectTypeSystem typeSystem = pubResourceContext.getTypeSystem(resourceId);

            for (final ClientLink link : derivedLinks)
            {
                final String linkTypeURL = link.getLinkTypeUrl();

                final OSLCLinkType oslcLT = typeSystem.getOSLCLinkType(linkTypeURL);

                // Derived links whose OSLC type is not References, Derives, Trace, Satisfy or
                // Refines are converted to LinkInfo and appended to the describe info's outgoing
                // list, so the outgoing loop below publishes them. Those five types are written
                // directly as ds:DerivedLink by processClientLink.
                if (!(oslcLT.getValue().equals(OSLCLinkType.References.getValue())
                        || oslcLT.getValue().equals(OSLCLinkType.Derives.getValue())
                        || oslcLT.getValue().equals(OSLCLinkType.Trace.getValue())
                        || oslcLT.getValue().equals(OSLCLinkType.Satisfy.getValue()) || oslcLT.getValue().equals(
                        OSLCLinkType.Refines.getValue())))
                {
                    final LinkInfo linkInfo = new LinkInfo();
                    linkInfo.label = link.getLabel();
                    linkInfo.title = oslcLT.name();
                    linkInfo.type = oslcLT.name();
                    // The first source URL becomes the relation; an id is set only when the
                    // relation contains a slash, taken as its slug.
                    linkInfo.relation = link.getSourceURLs().get(0);
                    linkInfo.linktype = link.getLinkTypeUrl();
                    String id = null;
                    if ((linkInfo.relation != null) && linkInfo.relation.contains("/")) //$NON-NLS-1$
                    {
                        id = PublishServiceUtil.getSlug(linkInfo.relation);
                    }
                    linkInfo.id = id;

                    info.outgoing.add(linkInfo);
                    continue;
                }

                processClientLink(link, links, pubResourceContext);
            }

        }

        if (!info.incoming.isEmpty())
        {
            // Incoming links without a relation are skipped.
            for (final LinkInfo incomingLink : info.incoming)
            {
                if (incomingLink.getRelation() == null)
                {
                    continue;
                }

                // Element name starts as ds:Link; OSLC types other than References become
                // ds:<type>, and external non-References links become ds:External below.
                String typeName = "ds:" + WellKnownLinkType.Link.name(); //$NON-NLS-1$
                final String type = incomingLink.getType();
                final boolean oslcLink = OSLCLinkType.isOSLCLinkType(type);
                final String relation = UriUtil.decode(incomingLink.getRelation());
                String alternative = null;
                final ArrayList<String> qmLinks = new ArrayList<String>();
                // For OSLC links the QM link lookup fills qmLinks; its first entry becomes an
                // extra rrm:alternative.
                if (oslcLink && !OSLCLinkType.References.name().equals(type))
                {

                    typeName = "ds:" + type; //$NON-NLS-1$
                    pubResourceContext.getQMLink(relation, qmLinks);
                    if (qmLinks.size() > 0)
                    {
                        alternative = qmLinks.get(0);
                    }
                }

                final String frontSideUrl = Config.getInstance().getRDMFrontSideURL();
                // A link is external when its relation lies outside the front-side URL and it is
                // not an OSLC link; for example a relation on another host with type Link becomes
                // ds:External.
                isExternal = (relation != null) && !relation.startsWith(frontSideUrl) && !oslcLink;
                if (isExternal && !OSLCLinkType.References.name().equals(type))
                {
                    typeName = "ds:" + WellKnownLinkType.External.name(); //$NON-NLS-1$
                }

                // With owned-link handling in ETL mode, an incoming link is kept only if it is
                // external, OSLC or Decomposition; other internal links are skipped.
                if (pubResourceContext.shouldConsiderPwnedLinks())
                {
                    boolean ignoreLinksThatAreNotOwned = false;
                    if (pubResourceContext.isEtlMode())
                    {
                        if (!isExternal && !oslcLink
                                && !WellKnownLinkType.Decomposition.name().equals(type))
                        {
                            ignoreLinksThatAreNotOwned = true;
                        }
                    }
                    if (ignoreLinksThatAreNotOwned)
                    {
                        continue;
                    }
                }

                // The type attribute keeps the raw link type name even when the element name was
                // changed to External or an OSLC name.
                final PubElement linkElement = links.addPubElement(typeName, null);
                linkElement.addAttribute("type", type); //$NON-NLS-1$
                // The title falls back to the localized unknown link type label when the link has
                // no title.
                linkElement.addPubElement("rrm:title", //$NON-NLS-1$
                        incomingLink.getTitle(RRSNLS.getNLS(ConfigureMessages.class).Unknown_Link_Type));
                linkElement.addPubElement("ds:linkType", //$NON-NLS-1$
                        PublishServiceUtil.removeDefaultPort(incomingLink.getLinkType()));
                
                // Only internal Decomposition or Link links get parent and child flags, matched by
                // name or through findWellKnownLinktType.
                if(!isExternal)
                {
                    if (incomingLink.getType() != null && incomingLink.getLinkType() != null)
                    {
                        boolean shouldCheckForDecompositionLinks = false;
                        
                        shouldCheckForDecompositionLinks = WellKnownLinkType.Decomposition.name().equals(incomingLink.getType()) ||  WellKnownLinkType.Link.name().equals(incomingLink.getType());
                        
                        if(!shouldCheckForDecompositionLinks)
                        {
                            WellKnownLinkType lType = WellKnownLinkType.findWellKnownLinktType(incomingLink.getType());
                            shouldCheckForDecompositionLinks = WellKnownLinkType.Link.equals(lType) || WellKnownLinkType.Decomposition.equals(lType);
                        }
                        
                        // This is so that we don't add attributes for other link types (such as RMM Traces, etc)
                        if (shouldCheckForDecompositionLinks) 
                        {
                            // Parent and child are recognized by comparing the link title with the
                            // localized decomposition labels; a title matching neither label gives
                            // false for both flags.
                            boolean parent = RRSNLS.getNLS(ConfigureMessages.class).Decomposition_objectToSubjectLabel.equals(incomingLink.getTitle());
                            linkElement.addPubElement("ds:isParentLink", new Boolean(parent).toString());
                            boolean child = RRSNLS.getNLS(ConfigureMessages.class).Decomposition_subjectToObjectLabel.equals(incomingLink.getTitle());
                            linkElement.addPubElement("ds:isChildLink", new Boolean(child).toString());
                        }
                    }
                }
                
                // Both alternatives can be written, the QM one and the link's own, giving two
                // rrm:alternative elements.
                linkElement.addPubElement("rrm:relation", PublishServiceUtil.removeDefaultPort(relation)); //$NON-NLS-1$
                if (alternative != null)
                {
                    linkElement.addPubElement("rrm:alternative", //$NON-NLS-1$
                            PublishServiceUtil.removeDefaultPort(alternative));
                }
                if (incomingLink.getAlternative() != null)
                {
                    linkElement.addPubElement("rrm:alternative", //$NON-NLS-1$
                            incomingLink.getAlternative());
                }
                linkElement.addPubElement("rrm:identifier", incomingLink.id); //$NON-NLS-1$

                // Outside ETL mode, a link with target describe info gets a ds:content copy of the
                // target's title, identifier, description, format and object type.
                if (pubResourceContext.isNonEtlMode() && (incomingLink.info != null))
                {
                    final PubElement dsIncomingContent = linkElement.addPubElement("ds:content", null); //$NON-NLS-1$
                    dsIncomingContent.addPubElement("rrm:title", //$NON-NLS-1$
                            incomingLink.info.title);
                    dsIncomingContent.addPubElement("rrm:identifier", //$NON-NLS-1$
                            incomingLink.info.identifier);
                    dsIncomingContent.addPubElement("rrm:description", //$NON-NLS-1$
                            incomingLink.info.description);
                    dsIncomingContent.addPubElement("rrm:format", incomingLink.info.format); //$NON-NLS-1$
                    dsIncomingContent.addPubElement("ds:artifactFormat", //$NON-NLS-1$
                            incomingLink.info.objectType);
                }
                // QM ANY URL LINK
                else if ((pubResourceContext.isNonEtlMode() && oslcLink) || isExternal)
                {
                    // Otherwise OSLC links outside ETL mode, and external links in either mode,
                    // get a ds:content holding only the link label as title.
                    final PubElement dsIncomingContent = linkElement.addPubElement("ds:content", null); //$NON-NLS-1$
                    dsIncomingContent.addPubElement("rrm:title", //$NON-NLS-1$
                            incomingLink.label);
                }

            }

        }

        // eTags for every outgoing relation are fetched in one bulk describe call, and only when
        // version labels are requested.
        if (!info.outgoing.isEmpty())
        {
            Map<String, DescribeInfo> eTags = null;
            if (pubResourceContext.shouldDisplayVersionLabel())
            {
                eTags = getEtagsFor(pubResourceContext, info.outgoing);
            }

            for (final LinkInfo outgoingLink : info.outgoing)
            {
                if (outgoingLink.getRelation() == null)
                {
                    continue;
                }

                String typeName = "ds:" + WellKnownLinkType.Link.name(); //$NON-NLS-1$
                final String type = outgoingLink.getType();
                final boolean oslcLink = OSLCLinkType.isOSLCLinkType(type);

                // In ETL mode Derives, Satisfy, Trace and Refines links are dropped, while
                // ImplementedBy, TrackedBy and AffectedBy are always kept.
                if (oslcLink && pubResourceContext.isEtlMode())
                {
                    if (OSLCLinkType.Derives.name().equals(type)//
                            || OSLCLinkType.Satisfy.name().equals(type)//
                            || OSLCLinkType.Trace.name().equals(type)//
                            || OSLCLinkType.Refines.name().equals(type))
                    {
                        continue;
                    }
                    else if (!(OSLCLinkType.ImplementedBy.name().equals(type)//
                            || OSLCLinkType.TrackedBy.name().equals(type) || OSLCLinkType.AffectedBy.name().equals(type)))
                    {

                        // Other OSLC links in ETL mode are dropped when the linked artifact
                        // belongs to one of the associated opt-in projects; the remote resource is
                        // loaded only when there are such projects.
                        try
                        {
                            final Set<String> optInProjects = pubResourceContext.getAssociatedOptInProjects();
                            if (optInProjects.size() > 0)
                            {
                                final String remoteUri = outgoingLink.getRelation();
                                final Model remoteArtifact = pubResourceContext.getResource(remoteUri, true);
                                if (remoteArtifact == null)
                                {
                                    PublishService.logger.warn(String.format("Remote artifact %s model is null", remoteUri)); //$NON-NLS-1$
                                }
                                else
                                {
                                    final Resource linkedRemoteResource = remoteArtifact.getResource(remoteUri);
                                    final String remoteProjectUrl = getProjectFromResource(linkedRemoteResource, remoteArtifact);
                                    // The remote model is closed as soon as the project URL has
                                    // been read, before the opt-in check decides whether to skip.
                                    remoteArtifact.close();
                                    if (remoteProjectUrl != null)
                                    {
                                        if (optInProjects.contains(remoteProjectUrl))
                                        {
                                            // skip links to artifacts in opt-in projects
                                            continue;
                                        }
                                    }
                                }
                            }
                        }
                        catch (final Exception ex)
                        {
                            // Any failure during the project check is logged and the link is
                            // published.
                            PublishService.logger.warn(ex.getMessage());
                            PublishService.logger.warn("Could not check the project CM state for CLM link " //$NON-NLS-1$
                                    + outgoingLink.getRelation());
                        }
                    }
                }

                final ArrayList<String> qmLinks = new ArrayList<String>();
                final String relation = UriUtil.decode(outgoingLink.getRelation());
                String alternative = null;
                // Same element naming and QM alternative lookup as for incoming links.
                if (oslcLink && !OSLCLinkType.References.name().equals(type))
                {

                    typeName = "ds:" + type; //$NON-NLS-1$
                    pubResourceContext.getQMLink(relation, qmLinks);
                    if (qmLinks.size() > 0)
                    {
                        alternative = qmLinks.get(0);
                    }
                }

                final String frontSideUrl = Config.getInstance().getRDMFrontSideURL();
                // External links are decided here the same way as for incoming links, from the
                // decoded relation.
                isExternal = (relation != null) && !relation.startsWith(frontSideUrl) && !oslcLink;
                if (isExternal && !OSLCLinkType.References.name().equals(type))
                {
                    typeName = "ds:" + WellKnownLinkType.External.name(); //$NON-NLS-1$
                }

                // No owned-link filter applies to outgoing links; every link that reaches here is
                // written.
                final PubElement linkElement = links.addPubElement(typeName, null);
                linkElement.addAttribute("type", type); //$NON-NLS-1$
                linkElement.addPubElement("rrm:title", //$NON-NLS-1$
                        outgoingLink.getTitle(RRSNLS.getNLS(ConfigureMessages.class).Unknown_Link_Type));
                linkElement.addPubElement("ds:linkType", //$NON-NLS-1$
                        PublishServiceUtil.removeDefaultPort(outgoingLink.getLinkType()));
                
                if(!isExternal)
                {
                    if (outgoingLink.getType() != null && outgoingLink.getLinkType() != null)
                    {
                        boolean shouldCheckForDecompositionLinks = false;
                        shouldCheckForDecompositionLinks = WellKnownLinkType.Decomposition.name().equals(outgoingLink.getType()) ||  WellKnownLinkType.Link.name().equals(outgoingLink.getType());
                        
                        if(!shouldCheckForDecompositionLinks)
                        {
                            WellKnownLinkType lType = WellKnownLinkType.findWellKnownLinktType(outgoingLink.getType());
                            shouldCheckForDecompositionLinks = WellKnownLinkType.Link.equals(lType) || WellKnownLinkType.Decomposition.equals(lType);
                        }
                        
                        if (shouldCheckForDecompositionLinks)
                        {
                            boolean parent = RRSNLS.getNLS(ConfigureMessages.class).Decomposition_objectToSubjectLabel.equals(outgoingLink.getTitle());
                            linkElement.addPubElement("ds:isParentLink", new Boolean(parent).toString());
                            boolean child = RRSNLS.getNLS(ConfigureMessages.class).Decomposition_subjectToObjectLabel.equals(outgoingLink.getTitle());
                            linkElement.addPubElement("ds:isChildLink", new Boolean(child).toString());
                        }
                    }
                }
                
                linkElement.addPubElement("rrm:relation", PublishServiceUtil.removeDefaultPort(relation)); //$NON-NLS-1$

                // Version labels are added only for links without a link type URL. The eTag map is
                // keyed by the relation minus the resources prefix: front-side URL +
                // "/resources/R7" is looked up as "R7".
                if (pubResourceContext.shouldDisplayVersionLabel() && CharUtil.isNullOrBlank(outgoingLink.getLinkType()))
                {
                    final DescribeInfo describe = eTags.get(relation.substring(resourcesPrefix.length()));
                    String describeValue = describe.eTag;

                    if (CharUtil.isNullOrBlank(describeValue))
                    {
                        describeValue = ""; //$NON-NLS-1$
                    }
                    else
                    {
                        // Double quotes are stripped from the eTag, so "\"3\"" is written as 3.
                        describeValue = describeValue.replaceAll("\"", ""); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    linkElement.addPubElement("rrm:versionLabel", describeValue); //$NON-NLS-1$
                }

                if (alternative != null)
                {
                    linkElement.addPubElement("rrm:alternative", //$NON-NLS-1$
                            PublishServiceUtil.removeDefaultPort(alternative));
                }
                if (outgoingLink.getAlternative() != null)
                {
                    linkElement.addPubElement("rrm:alternative", //$NON-NLS-1$
                            outgoingLink.getAlternative());
                }
                // References links derive a numeric identifier from the label. "123: Title" gives
                // 123; "Title (45)" fails the colon test, then takes the text between the last "("
                // and the next ")", giving 45; "Spec: draft" gives an empty identifier.
                if (OSLCLinkType.References.name().equals(type))
                {

                    // A null label falls back to the link's own id, or to an empty identifier when
                    // that is null too.
                    String id = outgoingLink.label;
                    if (id != null)
                    {
                        if (id.contains(":")) //$NON-NLS-1$
                        {
                            id = id.substring(0, id.indexOf(":")); //$NON-NLS-1$
                        }
                        try
                        {
                            Integer.parseInt(id);
                        }
                        catch (final Exception e)
                        {
                            id = ""; //$NON-NLS-1$
                        }
                        if (id.length() == 0)
                        {

                            // The parentheses search runs only when the text before any colon was
                            // not a number.
                            String label = outgoingLink.label;
                            if (label.contains("(") && (label.indexOf(")", label.lastIndexOf("(")) >= 0)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            {
                                label = label.substring(label.lastIndexOf("(") + 1);
                                id = label.substring(0, label.indexOf(")")); //$NON-NLS-1$
                                try
                                {
                                    Integer.parseInt(id);
                                }
                                catch (final Exception e)
                                {
                                    id = ""; //$NON-NLS-1$
                                }
                            }
                        }
                        linkElement.addPubElement("rrm:identifier", id); //$NON-NLS-1$ 
                    }
                    else if (outgoingLink.id != null)
                    {
                        linkElement.addPubElement("rrm:identifier", outgoingLink.id); //$NON-NLS-1$ 
                    }
                    else
                    {
                        id = ""; //$NON-NLS-1$ 
                        linkElement.addPubElement("rrm:identifier", id); //$NON-NLS-1$ 
                    }
                }
                else
                // non-references link
                {
                    // Other link types publish their stored id unchanged.
                    linkElement.addPubElement("rrm:identifier", outgoingLink.id); //$NON-NLS-1$               
                }

                // RRS NON ETL MODE
                if (pubResourceContext.isNonEtlMode() && (outgoingLink.info != null))
                {
                    // Outside ETL mode, links with target describe info get the same ds:content
                    // copy as incoming links.
                    final PubElement dsOutgoingContent = linkElement.addPubElement("ds:content", null); //$NON-NLS-1$
                    dsOutgoingContent.addPubElement("rrm:title", //$NON-NLS-1$
                            outgoingLink.info.title);
                    dsOutgoingContent.addPubElement("rrm:identifier", //$NON-NLS-1$
                            outgoingLink.info.identifier);
                    dsOutgoingContent.addPubElement("rrm:description", //$NON-NLS-1$
                            outgoingLink.info.description);
                    dsOutgoingContent.addPubElement("rrm:format", outgoingLink.info.format); //$NON-NLS-1$
                    dsOutgoingContent.addPubElement("ds:artifactFormat", //$NON-NLS-1$
                            outgoingLink.info.objectType);
                }
                // QM
                else if (pubResourceContext.isNonEtlMode() && (oslcLink || isExternal))
                {
                    // OSLC and external links outside ETL mode get a content title, preferring the
                    // second QM lookup entry when it exists.
                    final PubElement dsOutgoingContent = linkElement.addPubElement("ds:content", null); //$NON-NLS-1$
                    // Using the QM title ends this iteration, since nothing after it applies to
                    // the link.
                    if (qmLinks.size() > 1)
                    {
                        if (qmLinks.get(1) != null)
                        {
                            dsOutgoingContent.addPubElement("rrm:title", qmLinks.get(1)); //$NON-NLS-1$
                            continue;
                        }
                    }

                    if (OSLCLinkType.References.name().equals(type))
                    {
                        // References titles drop everything up to the first colon, so "123: Title"
                        // becomes " Title" with its leading space kept.
                        String title = outgoingLink.label;
                        if ((title != null) && title.contains(":")) //$NON-NLS-1$
                        {
                            title = title.substring(title.indexOf(":") + 1); //$NON-NLS-1$
                        }

                        dsOutgoingContent.addPubElement("rrm:title", title); //$NON-NLS-1$
                    }
                    else
                    {
                        dsOutgoingContent.addPubElement("rrm:title", outgoingLink.label); //$NON-NLS-1$
                    }
                }
            }
        }
        // Returns the document that owns the traceability element, the one the artifact belongs
        // to.
        return tracability.getDocument();
    }

    /**
     * Returns the URI of the first project property found on the remote resource, or null when
     * none of the three properties is present.
     */
    private static String getProjectFromResource(final Resource resource, final Model model)
    {
        // Try the default CM namespace
        final String qmProjectAreaProperty1 = "http://galbenia.net/ns/process#projectArea";
        final String qmProjectAreaProperty2 = "http://galbenia.net/xmlns/prod/jazz/process/1.0/projectArea";

        // Two process project area properties are tried first, then the RRS30 processArea
        // property; the first statement found wins.
        Statement remoteProjectStmt = resource.getProperty(model.createProperty(qmProjectAreaProperty1));
        if (remoteProjectStmt != null)
        {
            return remoteProjectStmt.getResource().getURI();
        }

        remoteProjectStmt = resource.getProperty(model.createProperty(qmProjectAreaProperty2));
        if (remoteProjectStmt != null)
        {
            return remoteProjectStmt.getResource().getURI();
        }

        // We haven't found anything.
        // Try the RRS 3.0 name space

        remoteProjectStmt = resource.getProperty(model.createProperty(XmlNamespaces.RRS30.getURL() + "processArea"));
        if (remoteProjectStmt != null)
        {
            return remoteProjectStmt.getResource().getURI();
        }

        return null;
    }

    /**
     * Collects the relation of every outgoing link, nulls included, in list order, and describes
     * them in one bulk call without a project context.
     */
    private static Map<String, DescribeInfo> getEtagsFor(final PubResourceContext context, final List<LinkInfo> outgoing)
            throws Exception
    {
        final List<String> uris = new ArrayList<String>(outgoing.size());
        for (int i = 0; i < outgoing.size(); i++)
        {
            uris.add(outgoing.get(i).getRelation());
        }

        return context.bulkDescribe(uris,
                LegacyPublishService.NULL_PROJECT);
    }

    /**
     * Writes one ds:DerivedLink element for a derived link: type attribute, title, link type URL,
     * relation, an optional identifier and a ds:content title, all taken from the link and its
     * link type info.
     */
    protected void processClientLink(final ClientLink link, final PubElement links,
            final PubResourceContext pubResourceContext)
    {
        // "DerivedLink" is the fallback for both the type attribute and the title when the link
        // type lookup fails.
        String type = "DerivedLink"; //$NON-NLS-1$
        final String typeName = "ds:" + type; //$NON-NLS-1$
        String linkTitle = type;

        try
        {
            // A link type whose title ends in "References" uses its object-to-subject label for
            // both type and title; any other link type keeps type DerivedLink and takes its title
            // from the link type.
            final PubResourceContext.LinkTypeInfo linkTypeInfo = pubResourceContext.getLinkTypeInfo(link.getLinkTypeUrl(),
                    null, true);
            if ((linkTypeInfo != null) && (linkTypeInfo.title != null) && linkTypeInfo.title.endsWith("References")) //$NON-NLS-1$
            {
                type = linkTitle = linkTypeInfo.objectToSubjectLabel;
            }
            else {
            	linkTitle = linkTypeInfo.title;
            }
        }
        catch (final Exception e)
        {
            // Lookup failures are logged with their stack trace and the defaults above are kept.
            PublishService.logger.warn(ExceptionUtils.getStackTrace(e));
        }

        final PubElement linkElement = links.addPubElement(typeName, null);
        linkElement.addAttribute("type", type); //$NON-NLS-1$
        linkElement.addPubElement("rrm:title", linkTitle); //$NON-NLS-1$
        linkElement.addPubElement("ds:linkType", link.getLinkTypeUrl()); //$NON-NLS-1$
        // The relation is the first source URL, or an empty string when the link has none.
        final List<String> sourceURLs = link.getSourceURLs();
        String sourceUrl = ""; //$NON-NLS-1$
        if (sourceURLs.size() >= 1)
        {
            sourceUrl = sourceURLs.get(0);
        }
        linkElement.addPubElement("rrm:relation", sourceUrl); //$NON-NLS-1$

        String linkName = null;
        final String linkLabel = link.getLabel();

        // A label with a colon is split: the part before the first colon becomes the identifier
        // when it parses as an integer, otherwise the identifier is empty, and the rest becomes
        // the content title. "12: Name" gives identifier 12 and title "Name"; without a colon no
        // identifier is written and the whole label is the title.
        if ((linkLabel != null) && linkLabel.contains(":")) //$NON-NLS-1$
        {
            String linkId = linkLabel.substring(0, linkLabel.indexOf(":")); //$NON-NLS-1$

            try
            {
                Integer.valueOf(linkId.trim());
            }
            catch (final Exception e)
            {
                linkId = ""; //$NON-NLS-1$
            }
            linkElement.addPubElement("rrm:identifier", linkId); //$NON-NLS-1$
            linkName = linkLabel.substring(linkLabel.indexOf(":") + 1); //$NON-NLS-1$
        }

        final PubElement dsLinkedContent = linkElement.addPubElement("ds:content", null); //$NON-NLS-1$
        if (linkName == null)
        {
            linkName = link.getLabel();
        }
        dsLinkedContent.addPubElement("rrm:title", linkName); //$NON-NLS-1$

    }

    /**
     * Base sort step returns the artifact's document without reordering anything.
     */
    protected Document doSort(final PubElement artifact)
    {
        return artifact.getDocument();
    }

    /**
     * Adds a ds:content element to the artifact and fills it through _doContent.
     */
    protected final static PubElement doContent(final PubResourceContext context, final PubElement artifact, final int index,
            final Document srcDom, final String inputNamespace, final String inputTag, final String pathToResourceNodes,
            final String outputNamespace, final String outputTag, final String resourceId, final String artifactRoleInDiagram)
            throws Exception
    {
        final PubElement content = artifact.addPubElement("ds:content", null); //$NON-NLS-1$
        return _doContent(context, content, index, srcDom, inputNamespace, inputTag, pathToResourceNodes, outputNamespace,
                outputTag, resourceId, artifactRoleInDiagram);
    }

    /**
     * Same as the overload above with an empty diagram role.
     */
    protected final static PubElement doContent(final PubResourceContext context, final PubElement artifact, final int index,
            final Document srcDom, final String inputNamespace, final String inputTag, final String pathToResourceNodes,
            final String outputNamespace, final String outputTag, final String resourceId) throws Exception
    {
        return doContent(context, artifact, index, srcDom, inputNamespace, inputTag, pathToResourceNodes, outputNamespace,
                outputTag, resourceId, ""); //$NON-NLS-1$
    }

    /**
     * Adds an outputNamespace:outputTag element under grandparent, typed with the object type's
     * title, copies the resource's revision attribute onto it, and for text and term output adds a
     * richTextBody per primary text found in the source DOM. Bindings read their content from the
     * core resource's DOM instead of srcDom.
     */
    protected final static PubElement _doContent(final PubResourceContext context, final PubElement grandparent,
            final int index, Document srcDom, final String inputNamespace, final String inputTag,
            final String pathToResourceNodes, final String outputNamespace, final String outputTag, final String resourceId,
            final String artifactRoleInDiagram) throws Exception
    {
        final DescribeInfo describeInfo = context.getDescribeInfo(resourceId, true);

        // The first attributes key is the object type URI; describe info with an empty attributes
        // map is not handled here.
        final String ofType = describeInfo.attributes.keySet().toArray()[0].toString();
        String typeName = "";
        final List<String> resourceURIs = Arrays.asList(ofType);
        Map<String, DescribeResult> describe = null;
        DescribeResult describeResult = null;

        // The object type is described within the resource's project and configuration to get its
        // title; any failure is logged and leaves the type attribute empty.
        try
        {
            final QueryParams qParams = new QueryParams();
            qParams.setProjectContext(describeInfo.projectArea);
            describeInfo.configuration.apply(qParams);
            describe = QueryServiceUtil.describe(resourceURIs, qParams).getDescribeResultMap();
            describeResult = describe.get(ofType);
            if (describeResult != null)
            {
                typeName = describeResult.getFirstDescribeEntry("title").getValue(); //$NON-NLS-1$
            }
        }
        catch (final Exception e)
        {
            PublishService.logger.warn("Unable to describe artifact " + ofType, e); //$NON-NLS-1$
        }

        final PubElement parent = grandparent.addPubElement(outputNamespace + COLON + outputTag, null);
        parent.addAttribute("type", typeName);
        parent.addAttribute("artifactRole", artifactRoleInDiagram);

        // For a binding, srcDom is replaced by the core resource's DOM, fetched through
        // LegacyPublishService; a blank core URI is logged as an error and the original DOM is
        // kept.
        if (describeInfo.infoType == PubResourceContext.InfoType.Binding)
        {
            final String coreURI = describeInfo.getModuleContext().boundUri;
            if (CharUtil.isNullOrBlank(coreURI))
            {
                PublishService.logger.error("Null core for " + resourceId); //$NON-NLS-1$
            }
            else
            {
                srcDom = LegacyPublishService.getResource(context, coreURI, false, null, false, true);
            }
        }

        // The index and path are applied to whichever DOM is now current, including a replaced
        // core DOM.
        addArtifactAttributes(parent, index, srcDom, pathToResourceNodes);

        if (!(PubType.TEXT.singular.toLowerCase().equals(outputNamespace) || PubType.TERM.singular.toLowerCase().equals(
                outputNamespace)))
        {
            // only the text and term formats have rich text body content
            return parent;
        }

        // Diagrams get a rich text body holding a div with an img pointing at the
        // embedded-documents image URL, and no primary text lookup.
        if ("Diagram".equals(describeInfo.format)) //$NON-NLS-1$
        {
            final String encodedUrl = URLEncoder.encode(PublishServiceUtil.removeDefaultPort(describeInfo.uri), "UTF-8"); //$NON-NLS-1$
            final String diagramURL = Config.getInstance().getRDMFrontSideURL() + "/"
                    + RRCConstants.Service.EmbeddedDocuments.getFrontingName() + "/image?resourceRevisionURL=" + encodedUrl
                    + "&accept=*" + "&private=true"; //$NON-NLS-1$

            // New nodes are created in the output document so they can be appended to parent.
            final Document targetDOM = parent.getDocument();
            final Node newNode = targetDOM.createElement(outputNamespace + COLON + "richTextBody"); //$NON-NLS-1$

            // add DIV
            final Node div = newNode.appendChild(targetDOM.createElement("div")); //$NON-NLS-1$
            final Element imgElement = targetDOM.createElement("img");
            imgElement.setAttribute("src", diagramURL);
            div.appendChild(imgElement);

            parent.appendNode(newNode);
            return parent;
        }

        IProjectTypeSystem typeSystem = null;
        // A project area that is not CM-enabled uses the type system for that project; otherwise
        // the resource's default type system is used.
        if ((describeInfo.projectArea != null) && !ProjectAreaService.isCMEnabled(describeInfo.projectArea))
        {
            typeSystem = context.getTypeSystem(resourceId, describeInfo.projectArea);
        }
        else
        {
            typeSystem = context.getTypeSystem(resourceId);
        }
        final String primaryTextDefinition = typeSystem.getWellKnownAttributeDefinition(
                WellKnownAttributeDefinition.PrimaryText).getUrl();

        // Selects every hasAttrDef element whose rdf:resource equals the primary text definition
        // URL, whatever its namespace prefix.
        StringBuffer xPathQueryStringBuffer = new StringBuffer(
                "//*[local-name()='hasAttrDef' and"); //$NON-NLS-1$
        xPathQueryStringBuffer.append(" @rdf:resource='"); //$NON-NLS-1$
        xPathQueryStringBuffer.append(primaryTextDefinition);
        xPathQueryStringBuffer.append("']"); //$NON-NLS-1$

        final NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, xPathQueryStringBuffer.toString());

        if ((nodeList != null))
        {
            // Finding no primary text is logged, with the whole source DOM at debug level, and
            // leaves parent without a rich text body.
            if ((nodeList.getLength() == 0))
            {
                PublishService.logger.debug("===== DOM =====>"); //$NON-NLS-1$
                PublishService.logger.debug(PublishServiceUtil.domToString(srcDom));
                PublishService.logger.debug("================="); //$NON-NLS-1$
                PublishService.logger.warn("PT not found for core of " + describeInfo.uri); //$NON-NLS-1$
            }

            final Document targetDOM = parent.getDocument();
            // Numbered list styles are turned into type attributes before any copying, so the
            // copies carry them.
            convertNumberedLists(srcDom);

            for (int i = 0, nodeListLength = nodeList.getLength(); i < nodeListLength; i++)
            {
                final Node node = nodeList.item(i);
                Node newNode;

                // A matched text node is imported as-is, without a richTextBody wrapper.
                if (node.getNodeType() == Node.TEXT_NODE)
                {
                    newNode = targetDOM.importNode(node.cloneNode(true), true);
                }
                else
                {
                    // For an element match, the rich text sits in the sibling rdf:value element,
                    // reached through the parent node; its first child is the content root.
                    newNode = targetDOM.createElement(outputNamespace + COLON + "richTextBody"); //$NON-NLS-1$
                    xPathQueryStringBuffer = new StringBuffer("rdf:value"); //$NON-NLS-1$
                    final NodeList childNodeList = PublishServiceUtil.xPathQuery(node.getParentNode(),
                            xPathQueryStringBuffer.toString());
                    Node primaryText = childNodeList.item(0).getFirstChild();
                    // Wrapped resources linked from the text are exposed as object elements before
                    // the content is copied.
                    primaryText = exposeWrappedResInf(context, primaryText, srcDom);

                    if (PublishServiceUtil.isRemoveSpaceGeneratorsEnabled())
                    {
                        primaryText = PublishServiceUtil.removeSpaceGenerators(primaryText);
                    }

                    // Heading bindings, whose isHeading is "true" in any letter case, wrap the
                    // text in div and h1; other content goes straight into div.
                    if (Boolean.TRUE.toString().equalsIgnoreCase(describeInfo.getModuleContext().isHeading))
                    {
                        // add DIV
                        final Node div = newNode.appendChild(targetDOM.createElement("div")); //$NON-NLS-1$

                        // Add hN
                        final Node h1 = div.appendChild(targetDOM.createElement("h1")); //$NON-NLS-1$
                        h1.appendChild(targetDOM.importNode(primaryText.cloneNode(true), true));
                    }
                    else
                    {
                        // add DIV
                        final Node div = newNode.appendChild(targetDOM.createElement("div")); //$NON-NLS-1$
                        // copy original to target, including any children
                        div.appendChild(targetDOM.importNode(primaryText.cloneNode(true), true));
                    }
                }
                // Each match is appended in document order, giving one rich text body per primary
                // text value.
                parent.appendNode(newNode);
            }

            // Runs PubText.embeddArtifacts over the finished element, after every rich text body
            // is in place.
            new PubText().embeddArtifacts(parent, context, srcDom);

            return parent;
        }
        return parent;
    }

    /**
     * Same as the full overload with an empty diagram role.
     */
    protected final static PubElement _doContent(final PubResourceContext context, final PubElement grandparent,
            final int index, final Document srcDom, final String inputNamespace, final String inputTag,
            final String pathToResourceNodes, final String outputNamespace, final String outputTag, final String resourceId)
            throws Exception
    {
        return _doContent(context, grandparent, index, srcDom, inputNamespace, inputTag, pathToResourceNodes,
                outputNamespace, outputTag, resourceId, "");
    }

    /**
     * Returns a copy of the primary text in which links to wrapped resources are grouped, together
     * with a preceding image and line break, into object elements. If any step throws, the
     * unmodified original node is returned instead of the copy.
     */
    protected static Node exposeWrappedResInf(final PubResourceContext context, final Node primaryText,
            final Document srcDom) throws Exception
    {
        Element[] paragraphElements = null;
        // All changes are made on a deep copy, so the source DOM's primary text is left as it was.
        Node originalPrimText = primaryText.cloneNode(true);
        try
        {
            // The check for anchors covers the whole source DOM, not only this primary text; with
            // no anchors the copy is returned untouched.
            final NodeList links = PublishServiceUtil.xPathQuery(srcDom, "//*[local-name()='a']");
            if ((links != null) && (links.getLength() > 0))
            {
                // When the text has paragraph children, each paragraph is handled by itself;
                // otherwise direct children of the text are scanned.
                paragraphElements = PublishServiceUtil.getChildElementsByTagName(originalPrimText, "p");
                if ((paragraphElements != null) && (paragraphElements.length > 0))
                {
                    // Only the paragraph's first anchor, searched recursively, decides whether the
                    // paragraph holds a wrapped resource.
                    for (int i = 0; i < paragraphElements.length; i += 1)
                    {
                        final List<Element> linkSearch = PublishServiceUtil.recursivelyGetChildElementsByTagName(
                                paragraphElements[i], "a");
                        if ((linkSearch != null) && (linkSearch.size() > 0))
                        {
                            // The paragraph's own first anchor is the one checked and wrapped.
                            final org.w3c.dom.Element wrappedElement = isWrappedResContainedInLink(linkSearch.get(0),
                                    originalPrimText, context);
                            if (wrappedElement != null)
                            {
                                // When the paragraph starts with an img, that image, a following
                                // br and the anchor are moved into the object, and the object is
                                // appended at the end of the paragraph.
                                if (paragraphElements[i].getFirstChild() != null)
                                {
                                    final org.w3c.dom.Node child = paragraphElements[i].getFirstChild();
                                    if (child.getNodeName().equalsIgnoreCase("img"))
                                    {
                                        wrappedElement.appendChild(child);
                                        if ((paragraphElements[i].getFirstChild() != null)
                                                && paragraphElements[i].getFirstChild().getNodeName().equals("br"))
                                        {
                                            wrappedElement.appendChild(paragraphElements[i].getFirstChild());
                                        }
                                        wrappedElement.appendChild(linkSearch.get(0));
                                        paragraphElements[i].appendChild(wrappedElement);
                                    }
                                    else if (child.getNodeName().equalsIgnoreCase("a"))
                                    {
                                        // When the paragraph starts with the anchor, only the
                                        // anchor is moved into the object and the object is
                                        // appended to the paragraph.
                                        wrappedElement.appendChild(linkSearch.get(0));
                                        paragraphElements[i].appendChild(wrappedElement);

                                    }
                                }
                            }
                        }
                    }
                    return originalPrimText;
                }
                else
                {

                    // Without paragraphs, each direct anchor child is checked for a wrapped
                    // resource.
                    final NodeList childElements = originalPrimText.getChildNodes();
                    org.w3c.dom.Node link = null;
                    org.w3c.dom.Node image = null;
                    org.w3c.dom.Node br = null;
                    for (int i = 0; i < childElements.getLength(); i++)
                    {
                        if ((childElements.item(i) != null) && childElements.item(i).getNodeName().equalsIgnoreCase("a"))
                        {
                            final org.w3c.dom.Element wrappedElement = isWrappedResContainedInLink(childElements.item(i),
                                    originalPrimText, context);
                            if (wrappedElement != null)
                            {

                                link = childElements.item(i);

                                // Looks back up to two siblings for an img and a br to move along
                                // with the link; a text node among them widens the lookback to
                                // three siblings and changes the insert position to one before the
                                // link.
                                int upperlevels = 2;
                                int replaceIndex = 2;
                                // The bound is read again on every pass, so raising upperlevels
                                // inside the loop extends it. NodeList.item returns null for an
                                // index outside the list, so lookbacks before the first child are
                                // ignored.
                                for (int j = 1; j <= upperlevels; j++)
                                {
                                    if ((childElements.item(i - j) != null)
                                            && childElements.item(i - j).getNodeName().equalsIgnoreCase("img"))
                                    {

                                        image = childElements.item(i - j);

                                    }
                                    else if ((childElements.item(i - j) != null)
                                            && childElements.item(i - j).getNodeName().equalsIgnoreCase("br"))
                                    {
                                        br = childElements.item(i - j);
                                    }
                                    else if ((childElements.item(i - j) != null)
                                            && childElements.item(i - j).getNodeName().equalsIgnoreCase("#text"))
                                    {
                                        upperlevels = 3;
                                        replaceIndex = 1;
                                    }
                                }
                                // Image, line break and link are moved into the object in that
                                // order, and each variable is reset for the next anchor.
                                if (image != null)
                                {
                                    wrappedElement.appendChild(image);
                                    image = null;
                                }
                                if (br != null)
                                {
                                    wrappedElement.appendChild(br);
                                    br = null;
                                }
                                if (link != null)
                                {
                                    wrappedElement.appendChild(link);
                                    link = null;
                                }
                                // The object is inserted before the child at the replace index
                                // when one exists there, otherwise appended at the end of the
                                // text.
                                if (childElements.item(i - replaceIndex) != null)
                                {
                                    originalPrimText.insertBefore(wrappedElement, childElements.item(i - replaceIndex));
                                }
                                else
                                {
                                    originalPrimText.appendChild(wrappedElement);
                                }
                            }
                        }
                    }

                    return originalPrimText;

                }
            }
        }
        catch (final Exception e)
        {
            // Errors are logged at debug level only, and the caller gets the original node.
            PublishService.logger.debug(e.getMessage(), e);
            originalPrimText = primaryText;
            return originalPrimText;
        }
        return originalPrimText;

    }

    /**
     * Returns a detached object element for a link to a wrapper resource whose wrapped content is
     * RTF, when printing RTF linked artifacts is enabled in the configuration; for every other
     * link it returns null.
     */
    protected static Element isWrappedResContainedInLink(final Node link, final Node primaryText,
            final PubResourceContext linkContext) throws Exception
    {
        DescribeInfo info = null;
        Element embeddedOLE = null;
        // The target id is the last segment of the href, and only hrefs containing a slash are
        // looked up.
        final String href = link.getAttributes().getNamedItem("href").getTextContent();
        if ((href != null) && href.contains("/"))
        {
            final URIUtil.ParsedURI parsedURI = URIUtil.parse(href);
            final String id = parsedURI.toLastSegment();

            info = linkContext.getDescribeInfo(id, true);
        }
        if (info != null)
        {
            // Only resources whose format maps to the WRAPPER type qualify.
            final PubType pubType = PubType.searchType(info.format);
            if ((pubType != null) && pubType.equals(PubType.WRAPPER))
            {

                final String wrappedMimeType = info.wrappedResourceMimeType;
                // The RTF MIME type is the TEXT type's lower-cased singular name followed by
                // "/rtf".
                final String rtfMimeType = PubType.TEXT.singular.toLowerCase() + "/rtf";

                // Non-RTF wrapped content, or RTF while RTF printing is turned off, gives null.
                if (!rtfMimeType.equals(wrappedMimeType)
                        || (rtfMimeType.equals(wrappedMimeType) && !((IConfig) Activator.getInstance().getService(
                                IConfig.class)).printRTFLinkedArtifacts()))
                {
                    embeddedOLE = null;
                    return null;
                }
                else
                {
                    final String wrapperURI = info.wrappedResourceURI;

                    if (wrapperURI != null)
                    {
                        // The object is created in the primary text's own document, so it can be
                        // inserted there; data is the wrapped URI and type its MIME type.
                        embeddedOLE = primaryText.getOwnerDocument().createElement("object");
                        embeddedOLE.setAttribute("data", wrapperURI);
                        embeddedOLE.setAttribute("type", info.wrappedResourceMimeType);

                    }
                }
            }

        }
        return embeddedOLE;

    }

    /**
     * Gives each styled ordered list in the source DOM an HTML type attribute matching its CSS
     * list style, replacing any existing type attribute; the DOM is changed in place.
     */
    protected static void convertNumberedLists(final Document srcDOM)
    {
        final NodeList listsNodeList = PublishServiceUtil.xPathQuery(srcDOM, "//*[local-name()='ol']");
        for (int i = 0; i < listsNodeList.getLength(); i++)
        {
            final Node listNode = listsNodeList.item(i);
            // Lists without a style attribute are left unchanged.
            if (listNode.getAttributes().getNamedItem("style") != null)
            {
                // The first keyword found wins, checked in the order lower-roman, lower-alpha,
                // upper-roman, upper-alpha, decimal; a style with none of them gives "1". For
                // example "list-style-type: upper-alpha" gives "A".
                String type = "1"; //$NON-NLS-1$
                final String currentType = listNode.getAttributes().getNamedItem("style").getTextContent(); //$NON-NLS-1$

                if (currentType.contains("lower-roman"))//$NON-NLS-1$
                {
                    type = "i"; //$NON-NLS-1$
                }
                else if (currentType.contains("lower-alpha")) //$NON-NLS-1$
                {
                    type = "a"; //$NON-NLS-1$
                }
                else if (currentType.contains("upper-roman")) //$NON-NLS-1$
                {
                    type = "I"; //$NON-NLS-1$
                }
                else if (currentType.contains("upper-alpha")) //$NON-NLS-1$
                {
                    type = "A"; //$NON-NLS-1$
                }
                else if (currentType.contains("decimal")) //$NON-NLS-1$
                {
                    type = "1"; //$NON-NLS-1$
                }
                final Attr attribute = srcDOM.createAttribute("type"); //$NON-NLS-1$
                attribute.setValue(type);
                listNode.getAttributes().setNamedItem(attribute);
            }
        }
    }

    /**
     * Adds ds:aggregatedContent and fills it with one entry per aggregated child resource found in
     * the source DOM, handled by the publish type's processor. In ETL mode the element is returned
     * empty.
     */
    protected final static PubElement doAggregatedContent(final PubElement artifact, final PubResourceContext context,
            final int index, final Document srcDom, final PubType pubType, final String resourceId, final String projectArea)
            throws Exception
    {
        final PubElement aggregatedContent = artifact.addPubElement("ds:aggregatedContent", null); //$NON-NLS-1$

        if (context.isEtlMode())
        {
            return aggregatedContent;
        }

        // useCaseIndex counts the matches that belong to the first child level of a use case
        // diagram; it stays 0 for other types.
        int useCaseIndex = 0;
        StringBuffer stringBuffer;
        // Child resources are found under the resource at this index in a container named after
        // the child type's plural, capitalized; a child plural of "steps" at index 0 gives
        // /resources/resource[position()=1]/aggregatedStepsContent/resource.
        if (pubType != PubType.RESOURCE)
        {
            stringBuffer = new StringBuffer("/resources/resource[position()="); //$NON-NLS-1$
            stringBuffer.append(index + 1);
            stringBuffer.append("]/aggregated"); //$NON-NLS-1$
            stringBuffer.append(pubType.childPubType.plural.substring(0, 1).toUpperCase());
            stringBuffer.append(pubType.childPubType.plural.substring(1));
            stringBuffer.append("Content/resource"); //$NON-NLS-1$
        }
        else
        {
            // RESOURCE type instead matches any Artifact element whose rdf:about contains the
            // resource id.
            stringBuffer = new StringBuffer(
                    "//*[local-name()='Artifact'][contains(@rdf:about,'"); //$NON-NLS-1$
            stringBuffer.append(resourceId);
            stringBuffer.append("')]"); //$NON-NLS-1$
        }

        NodeList nodeList = null;
        String artifactRoleInDiagram = ""; //$NON-NLS-1$
        // Use case diagrams first count their first-level children, then extend the query with an
        // XPath union over the grandchild type's container.
        if (pubType == PubType.USECASEDIAGRAM)
        {
            nodeList = context.isEtlMode() ? null : PublishServiceUtil.xPathQuery(srcDom, stringBuffer.toString());

            if (nodeList != null)
            {
                useCaseIndex = nodeList.getLength();
            }

            stringBuffer.append(" | /resources/resource[position()="); //$NON-NLS-1$
            stringBuffer.append(index + 1);
            stringBuffer.append("]/aggregated"); //$NON-NLS-1$
            stringBuffer.append(pubType.childPubType.childPubType.plural.substring(0, 1).toUpperCase());
            stringBuffer.append(pubType.childPubType.childPubType.plural.substring(1));
            stringBuffer.append("Content/resource"); //$NON-NLS-1$
        }

        nodeList = context.isEtlMode() ? null : PublishServiceUtil.xPathQuery(srcDom, stringBuffer.toString());

        if (nodeList != null)
        {
            for (int i = 0, nodeListLength = nodeList.getLength(); i < nodeListLength; i++)
            {
                // Matches before useCaseIndex take the child type's singular name as their role
                // and later ones the grandchild type's. For other types useCaseIndex is 0, so
                // every match takes the grandchild type's singular name when the child type has
                // its own child type, and otherwise keeps the empty role.
                if (useCaseIndex >= 0)
                {
                    if (i < useCaseIndex)
                    {
                        artifactRoleInDiagram = pubType.childPubType.singular;
                    }
                    else if ((pubType.childPubType != null) && (pubType.childPubType.childPubType != null))
                    {
                        artifactRoleInDiagram = pubType.childPubType.childPubType.singular;
                    }
                }
                final Element resourceElement = (Element) (nodeList.item(i));
                // Each resource element is handed to the type's aggregated content processor with
                // its diagram role.
                pubType.pubAggregatedContentProcessor.doAggregatedContent(pubType, context, index, aggregatedContent,
                        resourceElement, projectArea, artifactRoleInDiagram);
            }

            // Runs PubText.embeddArtifacts once, after every aggregated entry has been added.
            new PubText().embeddArtifacts(aggregatedContent, context, srcDom);

            return aggregatedContent;
        }
        return aggregatedContent;
    }

    /**
     * Replaces the children of the first div under the indexed resource's rich text parent with
     * one h:div rebuilt by getChildNodeRichText. The source DOM is changed in place; nothing
     * happens when no such div exists.
     */
    @SuppressWarnings("unused")
    protected final static void createDiv(final Document srcDom, final PubType pubType, final int index,
            final String pathToResourceNodes)
    {
        final StringBuffer stringBuffer = new StringBuffer(pathToResourceNodes);
        stringBuffer.append("[position()="); //$NON-NLS-1$
        stringBuffer.append(index + 1);
        stringBuffer.append("]/*[local-name()='"); //$NON-NLS-1$
        stringBuffer.append(pubType.singular.toLowerCase());
        stringBuffer.append("']/*[local-name()='"); //$NON-NLS-1$
        stringBuffer.append(pubType.richTextParent);
        stringBuffer.append("']"); //$NON-NLS-1$

        // The div is looked up under the rich text parent of the resource at the given index.
        final NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, stringBuffer.toString() + "//*[local-name()='div']");
        if (nodeList != null)
        {
            if (nodeList.getLength() > 0)
            {
                final Node parent = nodeList.item(0);

                final NodeList childNodeList = parent.getChildNodes();

                if (childNodeList != null)
                {

                    if (childNodeList.getLength() > 0)
                    {
                        Node node;

                        for (int i = 0, childNodesLength = childNodeList.getLength(); i < childNodesLength; i++)
                        {
                            node = childNodeList.item(i);
                            if (node.getNodeType() != Node.TEXT_NODE)
                            {
                                break;
                            }
                        }

                        Element divElement = null;
                        // The new div is created in the source DOM, since it replaces content
                        // there.
                        divElement = srcDom.createElement("h:div"); //$NON-NLS-1$

                        // Each original child is converted into the new div before any child is
                        // removed.
                        for (int i = 0, childNodesLength = childNodeList.getLength(); i < childNodesLength; i++)
                        {
                            final Node childNode = childNodeList.item(i);

                            getChildNodeRichText(srcDom, divElement, childNode);
                        }

                        // The old children are removed only after conversion, then the rebuilt div
                        // becomes the only child.
                        while (parent.getChildNodes().getLength() > 0)
                        {
                            final Node child = parent.getFirstChild();
                            parent.removeChild(child);
                        }

                        parent.appendChild(divElement);

                        return;

                    }
                }
            }
        }

        return;
    }

    /**
     * Appends a simplified copy of node to richTextNode, then recurses into node's children under
     * the copy. Headings become bold paragraphs, links and embedded items become underlined blue
     * links or images, lists and other elements are copied with rewritten attributes, and text is
     * trimmed.
     */
    private final static void getChildNodeRichText(final Document srcDom, final Node richTextNode, Node node)
    {
        Node newRichTextNode = null;
        final String nodeName = node.getNodeName();
        final String localNodeName = node.getLocalName();

        // Text is trimmed, and text that is blank after trimming is dropped.
        if (node.getNodeType() == Node.TEXT_NODE)
        {
            if (node.getTextContent().trim().compareTo("") != 0) //$NON-NLS-1$
            {
                richTextNode.appendChild(srcDom.createTextNode(node.getTextContent().trim()));
            }
        }
        else if ((nodeName.compareTo("h1") == 0) || (nodeName.compareTo("h2") == 0) || (nodeName.compareTo("h3") == 0) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                || (nodeName.compareTo("h4") == 0)) //$NON-NLS-1$
        {
            // h1 to h4 become an h:p holding an h:b, and the heading's children are copied into
            // the bold element.
            final Node parNode = richTextNode.appendChild(srcDom.createElement("h:p")); //$NON-NLS-1$
            final Node boldNode = parNode.appendChild(srcDom.createElement("h:b")); //$NON-NLS-1$

            newRichTextNode = boldNode;
        }
        else if (nodeName.compareTo("a") == 0) //$NON-NLS-1$
        {
            String nodeHref = ""; //$NON-NLS-1$
            String nodeTitle = ""; //$NON-NLS-1$
            // A link whose first child is text becomes an underlined blue h:a whose text is that
            // first text child padded with a space on each side.
            if (node.hasChildNodes() && (node.getFirstChild().getNodeType() == Node.TEXT_NODE))
            {
                nodeHref = PublishServiceUtil.getNodeAttributeValue(node, "href"); //$NON-NLS-1$
                // Hrefs starting with "rrc" in any case are made absolute under the front-side
                // resources path.
                if (nodeHref.toLowerCase().startsWith("rrc")) //$NON-NLS-1$
                {
                    nodeHref = Config.getInstance().getRDMFrontSideURL() + "/resources/" + nodeHref; //$NON-NLS-1$
                }

                // node is rebound to its text child, which has no children, so the recursion below
                // does not copy the link's content a second time.
                node = node.getFirstChild();

                nodeTitle = " " + node.getTextContent() + " "; //$NON-NLS-1$ //$NON-NLS-2$

                // Wrapper structure: h:span > h:u > h:span with a blue color style > h:a.
                final Element dummy = srcDom.createElement("h:span"); //$NON-NLS-1$

                final Element uElement = srcDom.createElement("h:u"); //$NON-NLS-1$

                final Element spanElement1 = srcDom.createElement("h:span"); //$NON-NLS-1$
                spanElement1.setAttribute("style", "color:#0000ff;"); //$NON-NLS-1$//$NON-NLS-2$

                uElement.appendChild(spanElement1);

                final Element aElement = srcDom.createElement("h:a"); //$NON-NLS-1$
                aElement.setAttribute("href", PublishServiceUtil.removeDefaultPort(nodeHref)); //$NON-NLS-1$

                final Text tElement = srcDom.createTextNode(nodeTitle);

                aElement.appendChild(tElement);
                spanElement1.appendChild(aElement);

                dummy.appendChild(uElement);

                newRichTextNode = richTextNode.appendChild(dummy);

            }
            else if (node.hasChildNodes() && (node.getFirstChild().getNodeType() != Node.TEXT_NODE))
            {
                // A link whose first child is an element gets the same wrapper with empty link
                // text, and its children are copied into the h:a by the recursion below. A link
                // without children produces nothing.
                nodeHref = PublishServiceUtil.getNodeAttributeValue(node, "href"); //$NON-NLS-1$
                if (nodeHref.toLowerCase().startsWith("rrc")) //$NON-NLS-1$
                {
                    nodeHref = Config.getInstance().getRDMFrontSideURL() + "/resources/" + nodeHref; //$NON-NLS-1$
                }

                final Element dummy = srcDom.createElement("h:span"); //$NON-NLS-1$

                final Element uElement = srcDom.createElement("h:u"); //$NON-NLS-1$

                final Element spanElement1 = srcDom.createElement("h:span"); //$NON-NLS-1$
                spanElement1.setAttribute("style", "color:#0000ff;"); //$NON-NLS-1$//$NON-NLS-2$

                uElement.appendChild(spanElement1);

                final Element aElement = srcDom.createElement("h:a"); //$NON-NLS-1$
                aElement.setAttribute("href", PublishServiceUtil.removeDefaultPort(nodeHref)); //$NON-NLS-1$

                final Text tElement = srcDom.createTextNode(nodeTitle);

                aElement.appendChild(tElement);
                spanElement1.appendChild(aElement);

                dummy.appendChild(uElement);

                richTextNode.appendChild(dummy);

                newRichTextNode = aElement;

            }
        }
        else if (nodeName.compareTo("img") == 0) //$NON-NLS-1$
        {
            // Images become h:img, with xmlsrc renamed to src and "?accept=none" appended to src;
            // "rrc5" becomes the front-side URL + "/resources/rrc5?accept=none".
            final Element imgElement = srcDom.createElement("h:img"); //$NON-NLS-1$
            copyAttributes(node, imgElement, null, new String[] { "xmlsrc", "src" }); //$NON-NLS-1$ //$NON-NLS-2$
            imgElement.getAttributes().getNamedItem("src").setTextContent(
                    imgElement.getAttributes().getNamedItem("src").getTextContent() + "?accept=none"); //$NON-NLS-1$ //$NON-NLS-2$
            newRichTextNode = richTextNode.appendChild(imgElement);
        }
        else if ((nodeName.equals("diagram")) || (nodeName.equals("story"))) //$NON-NLS-1$ //$NON-NLS-2$
        {
            // Diagrams and stories with a rendering URL become an image of that rendering; without
            // one they become a link to their src labeled with their title.
            final String rendering = PublishServiceUtil.getNodeAttributeValue(node, "rendering"); //$NON-NLS-1$

            if (!("".equals(rendering))) //$NON-NLS-1$
            {
                final Element imgElement = srcDom.createElement("h:img"); //$NON-NLS-1$
                imgElement.setAttribute("src", rendering); //$NON-NLS-1$
                newRichTextNode = richTextNode.appendChild(imgElement);
            }
            else
            {
                final Element dummy = srcDom.createElement("h:span"); //$NON-NLS-1$

                final Element uElement = srcDom.createElement("h:u"); //$NON-NLS-1$

                final Element spanElement1 = srcDom.createElement("h:span"); //$NON-NLS-1$
                spanElement1.setAttribute("style", "color:#0000ff;"); //$NON-NLS-1$//$NON-NLS-2$

                uElement.appendChild(spanElement1);

                final Element aElement = srcDom.createElement("h:a"); //$NON-NLS-1$
                aElement.setAttribute("href", PublishServiceUtil.removeDefaultPort(PublishServiceUtil //$NON-NLS-1$
                        .getNodeAttributeValue(node, "src"))); //$NON-NLS-1$

                final Text tElement = srcDom.createTextNode(PublishServiceUtil.getNodeAttributeValue(node, "title")); //$NON-NLS-1$

                aElement.appendChild(tElement);
                spanElement1.appendChild(aElement);

                dummy.appendChild(uElement);

                newRichTextNode = richTextNode.appendChild(dummy);

            }
        }
        else if (nodeName.equals("richtext")) //$NON-NLS-1$
        {
            // Embedded rich text becomes a link to its src labeled with its title, and its
            // children are copied into the outer span after the link.
            final Element dummy = srcDom.createElement("h:span"); //$NON-NLS-1$

            final Element uElement = srcDom.createElement("h:u"); //$NON-NLS-1$

            final Element spanElement1 = srcDom.createElement("h:span"); //$NON-NLS-1$
            spanElement1.setAttribute("style", "color:#0000ff;"); //$NON-NLS-1$//$NON-NLS-2$

            uElement.appendChild(spanElement1);

            final Element aElement = srcDom.createElement("h:a"); //$NON-NLS-1$
            aElement.setAttribute("href", PublishServiceUtil
                    .removeDefaultPort(PublishServiceUtil.getNodeAttributeValue(node, "src"))); //$NON-NLS-1$

            final Text tElement = srcDom.createTextNode(PublishServiceUtil.getNodeAttributeValue(node, "title")); //$NON-NLS-1$

            aElement.appendChild(tElement);
            spanElement1.appendChild(aElement);

            dummy.appendChild(uElement);

            newRichTextNode = richTextNode.appendChild(dummy);

        }
        else if ((nodeName.compareTo("ul") == 0) || (nodeName.compareTo("ol") == 0)) //$NON-NLS-1$ //$NON-NLS-2$
        {

            // In each li, the first p child is replaced in the source DOM by an h:span holding the
            // p's children, so list items are copied without paragraph breaks.
            final NodeList liNodeList = node.getChildNodes();
            if (liNodeList != null)
            {

                Node liNode;
                NodeList liChildNodeList;
                Node liChildNode;
                Element spanElement;
                NodeList liGrandChildNodeList;
                Node liGrandChildNode;

                for (int i = 0, liNodeListLength = liNodeList.getLength(); i < liNodeListLength; i++)
                {
                    liNode = liNodeList.item(i);
                    if (liNode.getNodeType() != Node.TEXT_NODE)
                    {
                        if ("li".equals(liNode.getLocalName())) //$NON-NLS-1$
                        {

                            liChildNodeList = liNode.getChildNodes();
                            if (liChildNodeList != null)
                            {

                                for (int j = 0, liChildNodeListLength = liChildNodeList.getLength(); j < liChildNodeListLength; j++)
                                {

                                    liChildNode = liChildNodeList.item(j);
                                    if (liChildNode.getNodeType() != Node.TEXT_NODE)
                                    {

                                        if ("p".equals(liChildNode.getLocalName())) //$NON-NLS-1$
                                        {

                                            spanElement = srcDom.createElement("h:span"); //$NON-NLS-1$

                                            liGrandChildNodeList = liChildNode.getChildNodes();
                                            if (liGrandChildNodeList != null)
                                            {

                                                // Each grandchild is removed from the p before being
                                                // appended to the span, until the p is empty.
                                                while (liChildNode.hasChildNodes())
                                                {
                                                    liGrandChildNode = liChildNode.getFirstChild();
                                                    liChildNode.removeChild(liGrandChildNode);
                                                    spanElement.appendChild(liGrandChildNode);
                                                }
                                            }

                                            // The span takes the p's place before the p is
                                            // removed, keeping the item's order.
                                            liNode.insertBefore(spanElement, liChildNode);
                                            liNode.removeChild(liChildNode);

                                            break;

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The list element keeps its own name and attributes; its items are copied by the
            // recursion below.
            final Element oulElement = srcDom.createElement(node.getNodeName());
            copyAttributes(node, oulElement, null, null);
            newRichTextNode = richTextNode.appendChild(oulElement);

        }
        else if ((localNodeName == null) || !(localNodeName.equals("richtext") || localNodeName.equals("diagram"))) //$NON-NLS-1$ //$NON-NLS-2$
        {
            // Other elements keep their name and attributes. Elements whose local name is richtext
            // or diagram but whose node name did not match above are dropped together with their
            // children.
            final Element element = srcDom.createElement(node.getNodeName());
            copyAttributes(node, element, null, null);
            newRichTextNode = richTextNode.appendChild(element);
        }

        // Recursion skips comments, and the children of a node that is not copied, such as an
        // embedded richtext or diagram element.
        if ((newRichTextNode != null) && node.hasChildNodes())
        {
            final NodeList childNodes = node.getChildNodes();

            // Child nodes other than comments are converted into the new node.
            for (int i = 0, childNodesLength = childNodes.getLength(); i < childNodesLength; i++)
            {
                final Node childNode = childNodes.item(i);

                if (Node.COMMENT_NODE != childNode.getNodeType())
                {
                    getChildNodeRichText(srcDom, newRichTextNode, childNode);
                }
            }
        }
    }

    /**
     * Copies every attribute of sourceNode onto targetElement, skipping names in suppressNames and
     * renaming through substituteNames, a flat array of old and new name pairs. Either array may
     * be null.
     */
    private final static void copyAttributes(final Node sourceNode, final Element targetElement,
            final String[] suppressNames, final String[] substituteNames)
    {
        final NamedNodeMap attributes = sourceNode.getAttributes();
        if (attributes != null)
        {
            Attr attribute;
            String oldName, newName, value;
            StringBuffer stringBuffer;
            final int attributesLength = attributes.getLength();
            L1: for (int i = 0; i < attributesLength; i++)
            {
                attribute = (Attr) attributes.item(i);
                oldName = attribute.getName();
                newName = oldName;
                // A suppressed name skips the attribute entirely through the labeled continue.
                if (suppressNames != null)
                {
                    for (int j = 0; j < suppressNames.length; j++)
                    {
                        if (oldName.compareTo(suppressNames[j]) == 0)
                        {
                            continue L1; // bypass the attribute
                        }
                    }
                }
                // Pairs are read two at a time; the first matching old name decides the new name.
                if (substituteNames != null)
                {
                    for (int j = 0; j < substituteNames.length; j += 2)
                    {
                        if (oldName.compareTo(substituteNames[j]) == 0)
                        {
                            newName = substituteNames[j + 1];
                            break; // exit the loop
                        }
                    }
                }

                value = attribute.getValue();
                // src and href values of the form "rrc" followed by an integer become absolute:
                // "rrc12" becomes the front-side URL + "/resources/rrc12", while "rrcx" fails the
                // integer parse and is kept as is.
                if ((newName.compareTo("src") == 0) || (newName.compareTo("href") == 0)) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    if (value.startsWith("rrc")) //$NON-NLS-1$
                    {
                        try
                        {
                            Integer.parseInt(value.substring(3));
                            stringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
                            stringBuffer.append("/resources/"); //$NON-NLS-1$
                            stringBuffer.append(value);
                            value = stringBuffer.toString();
                        }
                        catch (final NumberFormatException numberFormatException)
                        {
                        }
                    }
                }
                // setAttribute replaces an earlier value, so when both xmlsrc and src exist the
                // one copied last wins.
                targetElement.setAttribute(newName, value);
            }
        }
    }

    /**
     * Adds attribute:itemId as the slug of itemId; a null itemId adds nothing, which is how
     * unresolved attribute definitions are left out.
     */
    private static void addItemId(final PubElement element, String itemId)
    {
        if (itemId == null)
        {
            return;
        }

        itemId = PublishServiceUtil.getSlug(itemId);
        element.addAttribute("attribute:itemId", itemId); //$NON-NLS-1$
    }

    /**
     * Creates one child element of the attributes element per group key on first use and returns
     * the same element on later calls.
     */
    private class AttributeGroupMap
    {
        /**
         * Key is the qualified element name, such as attribute:objectType.
         */
        private final Map<String, PubElement> attributeGroupMap;
        private final PubElement attributesElement;

        AttributeGroupMap(final PubElement attributesElement)
        {
            this.attributeGroupMap = new HashMap<String, PubElement>();
            this.attributesElement = attributesElement;
        }

        PubElement add(final String attributeGroupKey)
        {
            if (this.attributeGroupMap.containsKey(attributeGroupKey))
            {
                return this.attributeGroupMap.get(attributeGroupKey);
            }
            else
            {
                final PubElement attributeGroup = this.attributesElement.addPubElement(attributeGroupKey, null);
                this.attributeGroupMap.put(attributeGroupKey, attributeGroup);
                return attributeGroup;
            }

        }
    }

    /**
     * Adds ds:moduleContext and fills it with all bindings of a module, or with the one binding a
     * binding resource represents.
     */
    protected void doModuleContext(final PubElement artifact, final PubResourceContext pubResourceContext, final int index,
            final Document srcDom, final String resourceId, final DescribeInfo describeInfo) throws Exception
    {
        // The ds:moduleContext element is added in every case, even when it ends up empty.
        final PubElement context = artifact.addPubElement("ds:moduleContext", null); //$NON-NLS-1$

        if (describeInfo.infoType == PubResourceContext.InfoType.Module)
        {
            doContextForModule(context, pubResourceContext, describeInfo);
        }
        else
        {
            // With owned-link handling in ETL mode, a binding's context is not written and
            // ds:moduleContext stays empty.
            boolean doContext = true;
            if (pubResourceContext.shouldConsiderPwnedLinks() && pubResourceContext.isEtlMode())
            {
            	doContext = false;
            }
            if (doContext)
            {
            	doContextForBinding(context, pubResourceContext, describeInfo);
            }

        }

    }

    /**
     * Writes one rrm:contextBinding for a binding from its describe info and module context;
     * missing text values become empty strings and a missing heading flag becomes "false".
     */
    private static void doContextForBinding(final PubElement context, final PubResourceContext pubResourceContext,
            final DescribeInfo describeInfo) throws Exception
    {
        final PubElement bindy = context.addPubElement("rrm:contextBinding", null); //$NON-NLS-1$

        bindy.addPubElement(RRM_ABOUT, describeInfo.uri);
        bindy.addPubElement("rrm:identifier", describeInfo.identifier); //$NON-NLS-1$
        bindy.addPubElement("rrm:title", describeInfo.title); //$NON-NLS-1$
        String moduleURI = ""; //$NON-NLS-1$
        // Without a module URI the module URL is written as an empty string and no display name is
        // added.
        if (describeInfo.getModuleContext().moduleUri != null)
        {
            moduleURI = describeInfo.getModuleContext().moduleUri;

            // Outside ETL mode the module display name is its identifier and title joined by ": ",
            // for example "12: Requirements"; a module that cannot be described adds no display
            // name.
            if (!pubResourceContext.isEtlMode())
            {
                try
                {
                    final DescribeInfo moduleDescribe = pubResourceContext.getDescribeInfo(
                            PublishServiceUtil.getIdFromURI(moduleURI), true);
                    if (moduleDescribe != null)
                    {
                        bindy.addPubElement(
                                "rrm:moduleDisplayName", moduleDescribe.identifier + ": " + moduleDescribe.title); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                catch (final Exception e)
                {
                    // A failed module lookup still writes an empty display name, so the element is
                    // always present after an error.
                    PublishService.logger.warn("Unable to retrieve module name for history"); //$NON-NLS-1$
                    bindy.addPubElement("rrm:moduleDisplayName", ""); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
        bindy.addPubElement("rrm:moduleUrl", moduleURI); //$NON-NLS-1$
        bindy.addPubElement("rrm:parentBindingUrl", //$NON-NLS-1$
                (describeInfo.getModuleContext().parentUri == null ? "" : describeInfo.getModuleContext().parentUri)); //$NON-NLS-1$ 
        bindy.addPubElement("rrm:section", //$NON-NLS-1$
                (describeInfo.getModuleContext().section == null ? "" : describeInfo.getModuleContext().section)); //$NON-NLS-1$ 

        bindy.addPubElement("rrm:bookOrder", //$NON-NLS-1$
                (describeInfo.getModuleContext().bookOrder == null ? "" : describeInfo.getModuleContext().bookOrder)); //$NON-NLS-1$ 
        bindy.addPubElement("rrm:depth", //$NON-NLS-1$
                (describeInfo.getModuleContext().depth == null ? "" : describeInfo.getModuleContext().depth)); //$NON-NLS-1$
        bindy.addPubElement("rrm:isHeading", //$NON-NLS-1$
                (describeInfo.getModuleContext().isHeading == null ? Boolean.FALSE.toString() : describeInfo.getModuleContext().isHeading));
    }

    /**
     * Maps a binding URL to its core id through the context, using the URL's slug as the key; the
     * result may be null, which callers write as an empty string.
     */
    private static String getCoreURI(final PubResourceContext pubResourceContext, final String bindingURI)
    {
        String uriBinding = null;
        String realURI = null;
        uriBinding = PublishServiceUtil.getSlug(bindingURI);
        realURI = pubResourceContext.getCoreId(uriBinding);

        return realURI;
    }

    /**
     * Writes one rrm:contextBinding per binding of the module, in sorted order, with null text
     * values written as empty strings.
     */
    private static void doContextForModule(final PubElement context, final PubResourceContext pubResourceContext,
            final DescribeInfo describeInfo) throws Exception
    {
        // All bindings of the module are loaded for its project area and URI through
        // BindingInfoLoader.
        final BindingInfoLoader loader = new BindingInfoLoader(pubResourceContext);
        final List<PubModules.ContextBinding> bindings = loader.getAllBindings(describeInfo.projectArea, describeInfo.uri);

        // Sorted by the bindings' own natural ordering; the loaded list itself is reordered.
        Collections.sort(bindings);

        for (final PubModules.ContextBinding ctxBinding : bindings)
        {
            final PubElement bindy = context.addPubElement("rrm:contextBinding", null); //$NON-NLS-1$

            // A binding without a URL still gets an empty about element, so every binding element
            // has the same children.
            bindy.addPubElement(RRM_ABOUT, ctxBinding.url == null ? "" : ctxBinding.url); //$NON-NLS-1$ 
            if (pubResourceContext.shouldDisplayVersionLabel())
            {
                bindy.addPubElement("rrm:versionLabel", ctxBinding.coreTag); //$NON-NLS-1$ 
            }

            bindy.addPubElement("rrm:identifier", //$NON-NLS-1$
                    ctxBinding.identifier == null ? "" : ctxBinding.identifier); //$NON-NLS-1$ 
            bindy.addPubElement("rrm:title", ctxBinding.title == null ? "" : ctxBinding.title); //$NON-NLS-1$ //$NON-NLS-2$ 
            bindy.addPubElement("rrm:format", //$NON-NLS-1$
                    ctxBinding.artifactFormat == null ? "" : ctxBinding.artifactFormat); //$NON-NLS-1$ 
            // The core id is written only outside ETL mode.
            if (pubResourceContext.isNonEtlMode())
            {
                final String coreURI = getCoreURI(pubResourceContext, ctxBinding.url);
                bindy.addPubElement("rrm:core", coreURI == null ? "" : coreURI); //$NON-NLS-1$
            }
            bindy.addPubElement("rrm:moduleUrl", //$NON-NLS-1$
                    ctxBinding.moduleUrl == null ? "" : ctxBinding.moduleUrl); //$NON-NLS-1$    
            bindy.addPubElement("rrm:parentBindingUrl", //$NON-NLS-1$
                    (ctxBinding.parentUrl == null ? "" : ctxBinding.parentUrl)); //$NON-NLS-1$ 
            bindy.addPubElement("rrm:section", //$NON-NLS-1$
                    (ctxBinding.section == null ? "" : ctxBinding.section)); //$NON-NLS-1$ 
            // A book order of -1 marks an unset value and is written as an empty string.
            bindy.addPubElement("rrm:bookOrder", //$NON-NLS-1$
                    (ctxBinding.bookOrder == -1 ? "" : Integer.toString(ctxBinding.bookOrder))); //$NON-NLS-1$ 
            bindy.addPubElement("rrm:depth", //$NON-NLS-1$
                    (ctxBinding.depth == null ? "" : ctxBinding.depth)); //$NON-NLS-1$ 
            // A missing heading flag is written as "false".
            bindy.addPubElement("rrm:isHeading", //$NON-NLS-1$
                    (ctxBinding.isHeading == null ? Boolean.FALSE.toString() : ctxBinding.isHeading));

        }
    }
}
