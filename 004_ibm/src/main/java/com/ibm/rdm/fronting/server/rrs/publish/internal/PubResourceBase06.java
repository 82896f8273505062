/*
 * Builds the publishing XML for a batch of described resources. transform walks each
 * /resources/resource node of the source DOM and looks up that resource's cached DescribeInfo. It
 * appends an artifact element with title, description, identifier, format and, when asked, primary
 * text, to a caller-supplied datasource element. It then runs the collaboration, location,
 * content, aggregated-content, module-context and traceability steps in that order, and several of
 * them prune wrapper elements they leave empty. Subclasses can widen the output by overriding
 * addMoreNameSpaces, doContent and doAggregatedContent. The static helpers copy and rewrite source
 * rich text into h-prefixed XHTML elements. ETL requests skip several sections and take user names
 * from URL slugs instead of looking them up.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.vvc.ComponentInfo;
import com.ibm.rdm.fronting.server.compact.internal.loader.ModuleMaterializedViewSummaryDataLoader;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.LinkInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.LinkTypeInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.MetaInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.PubCustomAttrDetails;
import com.ibm.rdm.fronting.server.rrs.publish.utils.RequestResponseUtils;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ServiceBuddy;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.configure.ConfigureMessages;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import com.ibm.rdm.fronting.server.services.embeddeddocuments.EmbeddedDocumentsUtils;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.monitoring.counter.ICounter;
import com.ibm.rdm.monitoring.counter.ICounterService;
import com.ibm.rdm.monitoring.counter.TimeCounter;
import com.ibm.rdm.service.provider.IModelItemHandle;
import com.ibm.team.jfs.app.http.util.UriUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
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

/**
 * Declares no abstract methods; the base implementations of the hooks add empty content elements.
 * AttributeGroupMap is a non-static inner class, so it can only be created from an instance, which
 * doCollaboration does.
 */
public abstract class PubResourceBase06 {

	private static final String COLON = ":";

	/**
	 * Each constant pairs a namespace URI with the prefix it is declared under; transform declares
	 * every constant on the datasource element in declaration order. H and H2 share the XHTML URI
	 * under two prefixes, so both declarations appear unless configuration turns H into the
	 * default namespace.
	 */
	public enum PubResourceXmlNs
	{
		DS("http://galbenia.net/xmlns/alm/rm/datasource/v0.1", "ds"),
		RRM(XmlNamespaces.RRMBase.getURL(), XmlNamespaces.RRMBase.getPrefix()),
		RM(XmlNamespaces.RRS30.getURL(), XmlNamespaces.RRS30.getPrefix()),
		RDF(XmlNamespaces.Rdf.getURL(), XmlNamespaces.Rdf.getPrefix()),
		H(XmlNamespaces.XHTML.getURL(), XmlNamespaces.XHTML.getPrefix()),
		H2(XmlNamespaces.XHTML.getURL(), "h"),
		ATTRIBUTE("http://galbenia.net/xmlns/alm/rm/attribute/v0.1", "attribute"),
		History("http://galbenia.net/xmlns/alm/rm/history/v0.1", "history"),
		Text("http://galbenia.net/xmlns/alm/rm/text/v0.1", "text"),
		View("http://galbenia.net/xmlns/alm/rm/view/v0.1", "view"),
		Field("http://galbenia.net/xmlns/alm/rm/field/v0.1", "field"),
		Term("http://galbenia.net/xmlns/alm/rm/term/v0.1", "term"),
		Comments("http://galbenia.net/xmlns/alm/rm/comments/v0.1", "comments");
		
		
		private final String namespaceUri;
		private final String namespaceName;		
		
		/**
		 * Stores the URI and prefix exactly as given; getTagName and getNamespaceUri read them
		 * back for the xmlns declarations made in transform.
		 */
		PubResourceXmlNs(String namespaceUri, String namespaceName)
		{
			this.namespaceUri = namespaceUri;
			this.namespaceName = namespaceName;
		}		
		
	    public String getNamespaceUri()
	    {
	        return this.namespaceUri;
	    }
	    
	    /**
	     * Turns the prefix into the attribute name of a namespace declaration, for example prefix
	     * "view" gives "xmlns:view", which transform passes to addAttributeNS with the URI.
	     */
	    public String getTagName()
	    {
	    	StringBuilder sb = new StringBuilder("xmlns:");
	    	return sb.append(this.namespaceName).toString();
	    }
	}			
	
	/**
	 * Element name for "about" links, resolved once from the prefix table and reused by every
	 * method that writes an artifact, creator, folder, project, component, revision or binding
	 * URL.
	 */
	private static final String RRM_ABOUT = PublishServiceUtil.PubNSPrefix.RRM_ABOUT.getNamespacePrefix();

	/**
	 * Written into attribute:name in place of the object type when the attributes of a view are
	 * taken from its module's describe info.
	 */
	public static final String FIXED_MODULE_VIEW_TYPENAME = "View";

	/**
	 * Qualified attribute names for the attribute groups; addCustomAttrs derives two more by
	 * string replacement, so ATTR_NAME becomes "attribute:customAttribute" and ATTR_OBJECT_TYPE
	 * becomes "attribute:datatype".
	 */
	public static final String ATTR_OBJECT_TYPE = "attribute:objectType";
	public static final String ATTR_NAME = "attribute:name";				
	public static final String ATTR_ITEMID = "attribute:itemId";
	public static final String ATTR_PROJ_ITEMID = "attribute:projectAreaItemId";
	public static final String ATTR_PROJ_NAME = "attribute:projectAreaName";
	
	/**
	 * Suffix of the element name used for references-style links, giving "ds:DerivedLink" in
	 * processClientLink and for outgoing References links that need a lookup in doTraceability.
	 */
	public static final String REFERENCES_LINK_TYPE_NAME = "DerivedLink";
	
	public PubResourceBase06()
	{		
	}	
	
	/**
	 * Adds the collaboration subtree: creator, created and modified dates, the custom-attribute
	 * group, and outside ETL the comments, revisions and tags links. moduleInfo is non-null only
	 * when transform resolved a view's module; its attributes then replace those of the view
	 * itself.
	 */
	protected void doCollaboration(PubElement artifact, RequestContext06 context, int index, Document srcDom, String resourceId, String projectArea, DescribeInfo moduleInfo)
            throws Exception
    {
        PublishServiceUtil.checkForNullOrEmpty(projectArea);
        PubElement collaboration = artifact.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_COLLABORATION.getNamespacePrefix(), null);
        
        DescribeInfo describeInfo = context.getDescribeHelper().getDescribeInfo(resourceId);

        context.getOriginalExecutionContext();
        String fullUri = getUriFromId(resourceId);
        // The type system is resolved for the canonical fronting URI, so getUriFromId throws a
        // bad-request exception before any further output is added if the id cannot be mapped to a
        // model item handle.
        IProjectTypeSystem ts = context.getScope().getTSHelper().getTypeSystem(fullUri, (String) null);
        
        String createdOnDefinition = null;
        String creatorDefinition = null;
        String modifiedOnDefinition = null;
        // The definition URLs only serve as itemId attributes. If a lookup throws, the remaining
        // definitions stay null, and addItemId then simply omits the itemId, so the elements are
        // still written. ETL requests never look them up.
        try {
            if (!context.getScope().isETLRequest()) {
                createdOnDefinition = ts.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.CreatedOn).getUrl();
                creatorDefinition = ts.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Creator).getUrl();
                modifiedOnDefinition = ts.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ModifiedOn).getUrl();
            }
        } catch (Exception e) {
            PublishService.logger.warn(e);
        }

        // The creator element is always added, with empty text; its about, alternative and title
        // children exist only when the describe info carries a creator URL.
        PubElement creator = collaboration.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_CREATOR.getNamespacePrefix(), "");
        addItemId(creator, creatorDefinition);
        String creatorText = describeInfo.creator;
        // Percent-escapes in the creator URL are decoded before it is reused, so the slug and
        // user-name lookups below work on the decoded form; a blank value is left as it is.
        if(!CharUtil.isNullOrBlank(creatorText)) {
        	creatorText = URLDecoder.decode(creatorText, "UTF-8");
        }
        if (creatorText != null) {
            creator.addPubElement(RRM_ABOUT, PublishServiceUtil.removeDefaultPort(creatorText));
            // The alternative link points at the contributor by item name on the shared server:
            // the shared server URL without its default port, then the fixed contributor path,
            // then the slug of the creator URL.
            String alternativeUserUrl = PublishServiceUtil.removeDefaultPort(Config.getInstance().getSharedJFSServerURL())
                    + "/resource/itemName/com.ibm.team.repository.Contributor/" + PublishServiceUtil.getSlug(creatorText);
            creator.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_AlTERNATIVE.getNamespacePrefix(), alternativeUserUrl);

            String username = "";
            // ETL requests derive the user name from the URL slug and decode it again, keeping the
            // undecoded slug if decoding fails; other requests resolve the name through
            // LegacyPublishService with the original execution context.
            if (context.getScope().isETLRequest()) {
            	username = PublishServiceUtil.getSlug(creatorText);
            	try {
					username = URLDecoder.decode(username, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					PublishService.logger.warn("Unable decode user id " + username);
				}
            } else {
            	username = LegacyPublishService.getUserNameFromURL(creatorText, context.getOriginalExecutionContext());
            }
            creator.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(),
            		username);
        }
        // Created and modified are written as text; each receives an itemId only when the matching
        // definition URL was found above.
        addItemId(collaboration.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_CREATED.getNamespacePrefix(), describeInfo.created), createdOnDefinition);
        addItemId(collaboration.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_MODIFIED.getNamespacePrefix(), describeInfo.modified), modifiedOnDefinition);

        PubElement dsAttributesElement = collaboration.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_ATTRS.getNamespacePrefix(), null);
		
		// For a view with resolved module info, the attribute group describes the module, and
		// attribute:name is set to the fixed "View" type name rather than the module's object
		// type.
		boolean useViewType = RequestResponseUtils.isViewUri(describeInfo.uri);

		DescribeInfo infoForAttributes;
		if (useViewType && moduleInfo != null) {
			infoForAttributes = moduleInfo;
		} else {
			infoForAttributes = describeInfo;
		}

        // The attributes map is keyed by object type URI; only the first key the key set yields is
        // used, so with several keys the rest are ignored. With no keys no group is built and the
        // empty attrs element is removed below.
        if (infoForAttributes.attributes.size() > 0) {
        	AttributeGroupMap attributeGroupMap = new AttributeGroupMap(dsAttributesElement);
            
            // The type key becomes the group's itemId: the legacy form of the URI for non-ETL
            // requests, reduced to its slug.
            String ofType = infoForAttributes.attributes.keySet().toArray()[0].toString();
            ofType = PublishServiceUtil.getLegacyFromCurrentUriNoETL(ofType, context);
            String attributeGroupKey = PublishServiceUtil.getSlug(ofType);

            // Custom attribute elements are collected here by attribute slug in insertion order;
            // addCustomAttrs then adopts them into the type group in the order chosen by the
            // request filters.
            Multimap<String, PubElement> multimap=LinkedListMultimap.create();
            
            PubElement typeAttrGroupElement = null;
            // AttributeGroupMap returns an existing group for a repeated key; here the map is new,
            // so this call always creates the attribute:objectType child.
            typeAttrGroupElement = attributeGroupMap.add(ATTR_OBJECT_TYPE);
			typeAttrGroupElement.addAttribute(ATTR_NAME, useViewType ?
					FIXED_MODULE_VIEW_TYPENAME : infoForAttributes.objectType);
            typeAttrGroupElement.addAttribute(ATTR_ITEMID, attributeGroupKey);
            // The project is looked up only to write its display name; its item id comes from the
            // describe info instead.
            IJAFProjectArea project = (IJAFProjectArea) context.getResourceProjectHelper().getProject(infoForAttributes.projectArea);          
			typeAttrGroupElement.addAttribute(ATTR_PROJ_ITEMID, infoForAttributes.projectAreaId);
			typeAttrGroupElement.addAttribute(ATTR_PROJ_NAME, project.getName());
			addCustomAttrs(context, multimap, typeAttrGroupElement, infoForAttributes, ts);				   
        }
        // Removes the attrs wrapper when no group was added, so resources without attributes
        // produce no empty attrs element.
        if (dsAttributesElement.isEmpty()) {
            dsAttributesElement.getElement().getParentNode().removeChild(dsAttributesElement.getElement());
        }

        // Comments, revisions, version label and tags are only produced for non-ETL requests.
        if (!context.getScope().isETLRequest()) {
            // The comments element holds a single href into the publish comments service, with the
            // legacy resource URI as the resourceURI query value; because that href is always
            // added, the element is not empty when the check below runs.
            PubElement dsComments = collaboration.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_COMMENTS.getNamespacePrefix(), null).addPubElement(PublishServiceUtil.PubNSPrefix.RRM_HREF.getNamespacePrefix(),
                    PublishServiceUtil.removeDefaultPort(Config.getInstance().getRDMFrontSideURL()) + "/publish/comments?resourceURI=" + PublishServiceUtil.getLegacyFromCurrentUri(resourceId));
            if (dsComments.isEmpty()) {
                dsComments.getElement().getParentNode().removeChild(dsComments.getElement());
            }

            PubElement dsRevisions = collaboration.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_REVISIONS.getNamespacePrefix(), null);
            dsRevisions.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_HREF.getNamespacePrefix(),
                    PublishServiceUtil.removeDefaultPort(Config.getInstance().getRDMFrontSideURL()) + "/publish/revisions?resourceURI=" + PublishServiceUtil.getLegacyFromCurrentUri(resourceId));
            // Points at the current revision: the legacy, port-stripped resource URI followed by
            // "?revision=" and the describe eTag.
            dsRevisions.addPubElement(RRM_ABOUT, PublishServiceUtil.removeDefaultPort(PublishServiceUtil.getLegacyFromCurrentUri(describeInfo.uri)) + "?revision="
                    + describeInfo.eTag);
            if (dsRevisions.isEmpty()) {
                dsRevisions.getElement().getParentNode().removeChild(dsRevisions.getElement());
            }
            // The version label is resolved from the same eTag used in the revision URL.
            if (context.shouldDisplayVersionLabel()) {
                String versionLabel = context.getVersionLabel(describeInfo.eTag);
                dsRevisions.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_VERSION_LABEL.getNamespacePrefix(), versionLabel);
            }

            PubElement tags = collaboration.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TAGS.getNamespacePrefix(), null);
            // One tag element per tag returned for this resource, each with title, description and
            // scope; the tags wrapper is removed when no tag was found.
            for (MetaInfo tagInfo : context.getFoldersTagsHelper().getTagInfos(describeInfo)) {
                PubElement tag = tags.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TAG.getNamespacePrefix(), null);

                tag.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(), tagInfo.title);
                tag.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_DESC.getNamespacePrefix(), tagInfo.description);
                tag.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_SCOPE.getNamespacePrefix(), tagInfo.scope);
            }
            if (tags.isEmpty()) {
                tags.getElement().getParentNode().removeChild(tags.getElement());
            }
        }
    }

    /**
     * Builds one attribute:customAttribute element per applicable custom attribute of info, then
     * moves them under objectType. The order is either that of the requested attribute IDs or,
     * with no filter, the order in which the attributes were collected. info must be non-null,
     * since its customAttrs list is read unconditionally.
     */
    private static void addCustomAttrs(RequestContext06 requestContext, Multimap<String, PubElement> attributesMap, PubElement objectType,
            final DescribeInfo info, final IProjectTypeSystem ts) {
        Set<String> objectTypeAttributes = null;

        // objectTypeAttributes stays null when the describe info has no attribute keys, and the
        // type filter below then lets every custom attribute through.
        if (info != null && info.attributes != null && info.attributes.size() > 0) {
            String ofType = info.attributes.keySet().toArray()[0].toString();
            if (ofType != null) {
                objectTypeAttributes = ts.getObjectTypeAttributes(Collections.singleton(ofType));
            }
        }

        List<PubCustomAttrDetails> customAttrs = info.customAttrs;
        for (PubCustomAttrDetails customAttr : customAttrs) {
          
        	// ETL requests drop the Identifier attribute, because the identifier is already
        	// written as its own element in transform.
        	if (requestContext.getScope().isETLRequest()) {
        		RRMType.WellKnownAttributeDefinition def = ts.getWellKnownAttributeDefinition(customAttr.getUri());
        		if (RRMType.WellKnownAttributeDefinition.Identifier == def) {
        			continue;
        		}
        	}
        	
            // Well-known attributes always pass. Any other attribute is kept only when the object
            // type declares its URI, or when the object type's attributes are unknown.
            if (ts.getWellKnownAttributeDefinition(customAttr.getUri()) == null && objectTypeAttributes != null
                    && !objectTypeAttributes.contains(customAttr.getUri())) {
                continue;
            }

            // An enumeration with neither a label nor a value carries nothing to show and is
            // skipped.
            boolean isEnum = customAttr.isEnum();
            String literalName = null;
            if (isEnum) {
                literalName = customAttr.getEnumLabel();
            }
            if (isEnum && literalName == null && customAttr.getEnumValue() == null)
                continue;
            String attrValue = customAttr.getAttrVal();
            String attrDataType = customAttr.getValueType();
            String tsValue = "";

            // Non-ETL requests format the value for display and leave valueTS empty; ETL requests
            // keep the raw value and put a separately formatted copy into valueTS.
            if (!requestContext.getScope().isETLRequest()) {
            	attrValue = PublishServiceUtil.formatAttributeValue(attrDataType, attrValue);
            } else {
            	tsValue = PublishServiceUtil.formatAttributeTSValue(attrDataType, attrValue);
            }

            // Element name "attribute:customAttribute", derived from ATTR_NAME; the attribute slug
            // doubles as itemId and as the grouping key.
            PubElement pubAttribute = new PubElement(ATTR_NAME.replace("name", "customAttribute"));
            pubAttribute.addAttribute(ATTR_OBJECT_TYPE.replace("objectType", "datatype"), attrDataType);
            pubAttribute.addAttribute(ATTR_NAME, customAttr.getLabel());
            String attributeId = PublishServiceUtil.getSlug(customAttr.getUri());
            pubAttribute.addAttribute(ATTR_ITEMID, attributeId);
            // User-typed attributes are published as enumerations whose literal name is the user
            // name: decoded from the value's slug for ETL, otherwise resolved through
            // LegacyPublishService.
            if (attrDataType.equals(RRMType.WellKnownAttributeType.UserAttributeType.getResource().getURI())) {
                isEnum = true;
                if (requestContext.getScope().isETLRequest()) {
                	literalName = PublishServiceUtil.getSlug(attrValue);
                	try {
						literalName = URLDecoder.decode(literalName, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						PublishService.logger.warn("Unable decode user id " + literalName);
					}
                } else {
                	literalName = LegacyPublishService.getUserNameFromURL(attrValue, requestContext.getOriginalExecutionContext());
                }
            }
            // Enumerations carry literalName, literalId and value. literalId is the slug of the
            // value's legacy URI. value is the enum value for true enumerations and the raw user
            // URL for user attributes.
            if (isEnum) {
                pubAttribute.addAttribute("attribute:isEnumeration", String.valueOf(isEnum));
                pubAttribute.addAttribute("attribute:literalName", literalName);
                pubAttribute.addAttribute("attribute:literalId", PublishServiceUtil.getSlug(PublishServiceUtil.getLegacyFromCurrentUriNoETL(attrValue, requestContext)));
                if (customAttr.isEnum()) {
                    pubAttribute.addAttribute("attribute:value", customAttr.getEnumValue());
                } else {
                    pubAttribute.addAttribute("attribute:value", attrValue);
                }
            } else {
                // Plain values lose their default port. valueTS is empty unless this is an ETL
                // request.
                pubAttribute.addAttribute("attribute:value", PublishServiceUtil.removeDefaultPort(attrValue));
                pubAttribute.addAttribute("attribute:valueTS", tsValue);
            }
            pubAttribute.addAttribute("attribute:isMultiValued", String.valueOf(customAttr.isMultiValued()));

            // A multimap keeps every element added under the same slug, so several entries for one
            // attribute URI all end up in the output under that key.
            attributesMap.put(PublishServiceUtil.getSlug(customAttr.getUri()), pubAttribute);
        }

        // When the filter names attribute IDs, only those are output, in the filter's order. For
        // example, a filter of ["b", "a"] puts b's elements before a's, and IDs with no collected
        // element add nothing. Without a filter, every collected key is used in insertion order.
        List<String> requestedAttribs = requestContext.getFilters().getAttributeIDs();
        if (requestedAttribs == null) {
            requestedAttribs = Lists.newArrayList(attributesMap.keySet());
        }
        if (requestedAttribs != null) {
            for (String attributeID : requestedAttribs) {
                for (PubElement attrib : attributesMap.get(attributeID)) {
                    objectType.adoptNode(attrib.getElement(), true);
                }
            }
        }
    }

	/**
	 * Adds the location subtree with the project, and outside ETL the component and parent folder.
	 * Each part is dropped when empty, and so is the location element when nothing remains inside
	 * it.
	 */
	protected void doLocation(PubElement artifact, RequestContext06 context, int index, Document srcDom, String resourceId)
			throws Exception {
		
		PubElement location = artifact.addPubElement(
				PublishServiceUtil.PubNSPrefix.DS_LOCATION.getNamespacePrefix(), null);
		DescribeInfo describeInfo = context.getDescribeHelper().getDescribeInfo(resourceId);

		// doProjectLocation builds a detached element; it is adopted under location only when at
		// least one child survived its own pruning.
		PubElement project = doProjectLocation(context, describeInfo.projectArea);
		if (!project.isEmpty()) {
			location.adoptNode(project.getElement(), true);
		}

		// ETL output keeps only the project part of the location.
		if (!context.getScope().isETLRequest()) {

			PubElement component = doComponentLocation(context, describeInfo.componentURI);
			if (!component.isEmpty()) {
				location.adoptNode(component.getElement(), true);
			}

			PubElement parentFolder = location.addPubElement(
					PublishServiceUtil.PubNSPrefix.DS_PARENT_FOLDER.getNamespacePrefix(), null);

			// Folder title and description need folder info from the helper; the about link is
			// written whenever the describe info names a parent folder, even if that lookup
			// returned nothing.
			if (describeInfo.parentFolder != null) {
				MetaInfo folderInfo = (MetaInfo) context.getFoldersTagsHelper().getFolderInfo(describeInfo.parentFolder);
				if (folderInfo != null) {
					PubElement dcTitleParentFolder = parentFolder.addPubElement(
							PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(), folderInfo.title);
					if (dcTitleParentFolder.isEmpty()) {
						dcTitleParentFolder.getElement().getParentNode()
								.removeChild(dcTitleParentFolder.getElement());
					}

					PubElement dcDescriptionParentFolder = parentFolder.addPubElement(
							PublishServiceUtil.PubNSPrefix.RRM_DESC.getNamespacePrefix(),
							folderInfo.description);
					if (dcDescriptionParentFolder.isEmpty()) {
						dcDescriptionParentFolder.getElement().getParentNode()
								.removeChild(dcDescriptionParentFolder.getElement());
					}
				}

				PubElement dcAboutParentFolder = parentFolder.addPubElement(RRM_ABOUT,
						PublishServiceUtil.removeDefaultPort(describeInfo.parentFolder));
				if (dcAboutParentFolder.isEmpty()) {
					dcAboutParentFolder.getElement().getParentNode().removeChild(dcAboutParentFolder.getElement());
				}
			}

			if (parentFolder.isEmpty()) {
				parentFolder.getElement().getParentNode().removeChild(parentFolder.getElement());
			}
		}
		// Removing an empty location keeps the artifact free of an empty location element when
		// every part was pruned.
		if (location.isEmpty()) {
			location.getElement().getParentNode().removeChild(location.getElement());
		}

	}
	
    /**
     * Returns a detached project element holding title, description, an about URL from
     * getProjectDWURL and an alternative holding the project area URL itself. Each child is
     * removed again when empty, and the caller decides whether to adopt it.
     */
    public PubElement doProjectLocation(RequestContext06 requestContext, String projectArea) throws Exception {
		PubElement projectElement = new PubElement(
				PublishServiceUtil.PubNSPrefix.DS_PROJECT.getNamespacePrefix());
		
        IJAFProjectArea project = (IJAFProjectArea) requestContext.getResourceProjectHelper().getProject(projectArea);

		PubElement dcTitle = projectElement.addPubElement(
				PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(), project.getName());
		if (dcTitle.isEmpty()) {
			dcTitle.getElement().getParentNode().removeChild(dcTitle.getElement());
		}

		PubElement dcDescription = projectElement.addPubElement(
				PublishServiceUtil.PubNSPrefix.RRM_DESC.getNamespacePrefix(),
				project.getDescription());
		if (dcDescription.isEmpty()) {
			dcDescription.getElement().getParentNode().removeChild(dcDescription.getElement());
		}

        // The about link uses the derived URL, while the raw project area URL, without its default
        // port, goes into the alternative element below.
        String alternative = PublishServiceUtil.getProjectDWURL(projectArea);

		PubElement dcAbout = projectElement.addPubElement(RRM_ABOUT,
				PublishServiceUtil.removeDefaultPort(alternative));
		if (dcAbout.isEmpty()) {
			dcAbout.getElement().getParentNode().removeChild(dcAbout.getElement());
		}

		PubElement dcAlternative = projectElement.addPubElement(
				PublishServiceUtil.PubNSPrefix.RRM_AlTERNATIVE.getNamespacePrefix(),
				PublishServiceUtil.removeDefaultPort(projectArea));
		if (dcAlternative.isEmpty()) {
			dcAlternative.getElement().getParentNode().removeChild(dcAlternative.getElement());
		}
		return projectElement;
    }
    
    /**
     * Returns a detached component element. For a blank component URI it logs a warning and
     * returns it with no children, which doLocation then does not adopt.
     */
    public PubElement doComponentLocation(RequestContext06 requestContext, String componentURI) throws Exception {
		PubElement component = new PubElement(
				PublishServiceUtil.PubNSPrefix.DS_COMPONENT.getNamespacePrefix());
		// Checked before getComponentInfo, so a resource without a component URI never triggers a
		// component lookup.
		if (CharUtil.isNullOrBlank(componentURI)) {
			PublishService.logger.warn("null componentURI; skipping component info");
			return component;
		}
		// Title and description are added only when non-blank, so a component known only by URI
		// yields just its about link.
		ComponentInfo componentInfo = requestContext.getResourceProjectHelper().getComponentInfo(componentURI);
		if (!CharUtil.isNullOrBlank(componentInfo.componentTitle)) {
			component.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(),
					componentInfo.componentTitle);
		}
		if (!CharUtil.isNullOrBlank(componentInfo.componentDescription)) {
			component.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_DESC.getNamespacePrefix(),
					componentInfo.componentDescription);
		}

		PubElement dcAbout = component.addPubElement(RRM_ABOUT, PublishServiceUtil.removeDefaultPort(componentURI));
		if (dcAbout.isEmpty()) {
			dcAbout.getElement().getParentNode().removeChild(dcAbout.getElement());
		}
		return component;
    }
    

    /**
     * Fills datasource with namespace declarations and one artifact element per resource node of
     * srcDom. Returns the document from the last traceability step. The result is null when there
     * are no resource nodes or when every resource was handled by a no-links request.
     */
    public Document transform(Document srcDom, RequestContext06 context,
            PubElement datasource) throws Exception {
        	Document doc = null;
      
			// With the default-HTML-namespace setting, H is declared as the unprefixed default
			// namespace. All other constants are declared with their prefix, including H2, which
			// binds the same XHTML URI to "h".
			for( PubResourceXmlNs eachNs : PubResourceXmlNs.values() ) {
				
				if (Config.getInstance().getRDMDefaultHtmlNamespace() && PubResourceXmlNs.H == eachNs) {
					datasource.addAttribute("xmlns", eachNs.getNamespaceUri());
				}
				else {
					datasource.addAttributeNS(eachNs.getTagName(), eachNs.getNamespaceUri());
				}
			}
		
			// Extension point called once after the shared declarations; the base implementation
			// adds nothing.
			addMoreNameSpaces(datasource);

            // The loop index i is handed to every step; steps that read srcDom by position use i +
            // 1 because XPath positions start at 1.
            NodeList resourceNodeList = PublishServiceUtil.xPathQuery(
                    srcDom, "/resources/resource");
            for (int i = 0; i < resourceNodeList.getLength(); i++) {
                Node resourceNode = resourceNodeList.item(i);
                String resourceId = PublishServiceUtil.getNodeAttributeValue(
                        resourceNode, "id");
                DescribeInfo describeInfo = context.getDescribeHelper().getDescribeInfo(resourceId);
                PubElement artifact = datasource.addPubElement(
                        PublishServiceUtil.PubNSPrefix.DS_ARTIFACT.getNamespacePrefix(), null);
                // The artifact's itemId is the slug of the resource URI, in its legacy form for
                // non-ETL requests.
                addItemId(artifact, PublishServiceUtil.getLegacyFromCurrentUriNoETL(describeInfo.uri, context));

				context.getOriginalExecutionContext();
				IProjectTypeSystem ts = context.getScope().getTSHelper().getTypeSystem(resourceId, (String) null);
				
				String artifactFormatDefinition = null;
				String titleDefinition = null;
				String descriptionDefinition = null;
				String identifierDefinition = null;
				AttributeDefinition primaryTextDefinition = null;
				String alternateSpellingDefinition = null;
				
                // The lookups run in one try block, so the first failure leaves it and the
                // definitions after it stay null. For example, if the Title lookup throws,
                // description, identifier and alternate spelling also get no itemId. The primary
                // text definition is fetched only when primary text is requested.
                try {
                	if (context.outputPtext())
                		primaryTextDefinition = ts.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText);
					if (!context.getScope().isETLRequest()) {
						artifactFormatDefinition = ts.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat)
								.getUrl();
						titleDefinition = ts.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();
						descriptionDefinition = ts.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description)
								.getUrl();
						identifierDefinition = ts.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier)
								.getUrl();
					}
					alternateSpellingDefinition = ts.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.AlternateSpelling)
							.getUrl();
				} catch (Exception e1) {
					PublishService.logger.warn(e1);
				}

				DescribeInfo moduleInfo = null;
				String title;
				// A view whose module context names a module gets a title combined from the view
				// and module titles. If the module cannot be described, the resource is logged as
				// filtered and an empty module title is used. moduleInfo is kept for
				// doCollaboration.
				if (RequestResponseUtils.isViewUri(describeInfo.uri)
						&& describeInfo.getModuleContext() != null && describeInfo.getModuleContext().moduleUri != null) {
					moduleInfo = context.getDescribeHelper().getDescribeInfo(describeInfo.getModuleContext().moduleUri);
					if (moduleInfo == null) {
						PublishFilter.logFilteredResource(describeInfo,
								new NullPointerException("No module info present for the view"));
						title = ModuleMaterializedViewSummaryDataLoader.buildMaterializedViewTitle(describeInfo.title, "");
					}
					else {
						title = ModuleMaterializedViewSummaryDataLoader.buildMaterializedViewTitle(describeInfo.title,
								moduleInfo.title);
					}
				}
				else {
					title = describeInfo.title;
				}
				addItemId(artifact.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(),
						title), titleDefinition);
				addItemId(artifact.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_DESC.getNamespacePrefix(),
						describeInfo.description), descriptionDefinition);
				addItemId(artifact.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_IDENTIFIER.getNamespacePrefix(),
						describeInfo.identifier), identifierDefinition);

				// The about link of a view points at its materialized-view URI; other URIs go
				// through the conversion too and then into legacy form without the default port.
				String about = OSLC20ContentHandler.convertViewURIToMaterializedViewURI(describeInfo.uri).toString();
				about = PublishServiceUtil.getLegacyFromCurrentUriNoETL(about, context);
				artifact.addPubElement(RRM_ABOUT, PublishServiceUtil.removeDefaultPort(about));

				// A version label is only meaningful with a non-blank eTag, so resources without
				// one get no label.
				if (context.shouldDisplayVersionLabel() && !CharUtil.isNullOrBlank(describeInfo.eTag)) {
					String versionLabel = context.getVersionLabel(describeInfo.eTag);
					artifact.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_VERSION_LABEL.getNamespacePrefix(),
							versionLabel);
				}

				// Views are published with the collection format regardless of the format in their
				// describe info.
				String format = RequestResponseUtils.isViewUri(describeInfo.uri) ? PubType.COLLECTION.format
						: describeInfo.format;

				addItemId(artifact.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_FORMAT.getNamespacePrefix(),
						format), artifactFormatDefinition);

				// The core element holds the slug of the bound resource's legacy URI, or an empty
				// string for resources without a binding; it is written for every non-ETL
				// artifact.
				if (!context.getScope().isETLRequest()) {
					String coreURI = describeInfo.getModuleContext().boundUri;
					if (coreURI != null) {
						coreURI = PublishServiceUtil.getLegacyFromCurrentUriNoETL(coreURI, context);
						coreURI = PublishServiceUtil.getSlug(coreURI);
					}
					artifact.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_CORE.getNamespacePrefix(),
							coreURI == null ? "" : coreURI);
				}

				// Uses the first attribute key as the object type URI, or "" when there are none,
				// in which case the type system is asked about an empty URI.
				String objectTypeUri = (describeInfo.attributes.isEmpty()) ? "" : describeInfo.attributes.keySet()
						.iterator().next();

				// Alternate spelling is written only when its definition exists and the object
				// type declares it, which keeps the element off types that cannot carry it.
				if (alternateSpellingDefinition != null
						&& ts.getObjectTypeAttributes(Arrays.asList(objectTypeUri)).contains(alternateSpellingDefinition)) {
					addItemId(artifact.addPubElement(
							PublishServiceUtil.PubNSPrefix.RRM_ALT_SPELLING.getNamespacePrefix(),
							describeInfo.alternateSpelling), alternateSpellingDefinition);
				}

                // For bindings the primary text lives on the bound core resource, so the core is
                // harvested, its document fetched, and resourceNode replaced by its root before
                // the XPath runs.
                if (context.outputPtext() && primaryTextDefinition != null) {
                	if (PubResourceContext.InfoType.Binding == describeInfo.infoType) {
                    	context.getResourcesHelper().coreHarvesting(PublishServiceUtil.getSlug(describeInfo.getModuleContext().boundUri));
                		Document coreDoc = RequestResponseUtils.getResourceDocument(describeInfo.getModuleContext().boundUri,
								context.getScope(), context.getTracer());
                		resourceNode = coreDoc.getDocumentElement();                		
                	}
                	StringBuffer xPathQueryStringBuffer = new StringBuffer("//*[local-name()='hasAttrDef' and");
                	xPathQueryStringBuffer.append(" @rdf:resource='");
                	xPathQueryStringBuffer.append(primaryTextDefinition.getUrl());
                	xPathQueryStringBuffer.append("']");
                	
                	NodeList nodeList = PublishServiceUtil.xPathQuery(
                			resourceNode, xPathQueryStringBuffer.toString());
                	if (nodeList.getLength() > 0 && nodeList.item(0) != null) {
                		Node parent = nodeList.item(0).getParentNode();
                		if (parent != null){
                			Element [] children = PublishServiceUtil.getChildElementsByTagName(parent, "rdf:value");
                			if(children.length > 0){
                				String content = children[0].getTextContent();
                				if (content != null && !"".equals(content.trim())){
                					// Rich text starting with "<div" is reduced to plain text; if
                					// conversion fails the markup is kept and published as it is.
                					if(content.startsWith("<div")){                					
                						try{
                							content = PublishServiceUtil.XhtmlToPlainText((String)content);
                						}catch(Exception saxex){
                							PublishService.logger.warn(saxex);
                						}
                					}
                					// Truncation counts Java chars: with a limit of 100, a
                					// 250-char text keeps chars 0 to 99 only.
                					if(context.hasPrimaryTextLimit() && content.length() > context.getPrimaryTextMaxSize())
                						content = content.substring(0, context.getPrimaryTextMaxSize());
                					artifact.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_PRIMARY_TEXT.getNamespacePrefix(), content);
                				}                				
                			}                			                			
                		}                		
                	}                	
                }

                // Wrapper resources expose the wrapped file URI and a rendering URI chosen by
                // getRenderingURIForWrappedResource.
                if (RRMType.ArtifactFormats.WrapperResource.getName().equals(describeInfo.format)) {
                    artifact.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_WRAPPED_RES_URI.getNamespacePrefix(), describeInfo.wrappedResourceURI);
                    
                    artifact.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_WRAPPED_RES_IMG_URI.getNamespacePrefix(), getRenderingURIForWrappedResource(describeInfo));
                }                
                // Links-only requests skip collaboration, location, content and aggregated content
                // and keep only module context and traceability.
                if (!context.getScope().isLinksOnlyRequest()) {

                    TimeCounter timer = (TimeCounter) ((ICounterService) Activator.getInstance().getService(ICounterService.class)).createCounter(
                            "reportingServices", TimeCounter.class, "transformation", "doCollaboration", null, ICounter.Unit.Time);
                    // try-with-resources stops the collaboration timer even when doCollaboration
                    // throws, and the exception still propagates out of transform.
                    try (TimeCounter.Run getCollab = timer.start()) {
                        doCollaboration(artifact, context, i, srcDom, resourceId,	describeInfo.projectArea, moduleInfo);
                    }
                    doLocation(artifact, context, i, srcDom, resourceId);
                    doContent(artifact, context, i, srcDom, resourceId);
                    doAggregatedContent(artifact, context, i, srcDom, resourceId, describeInfo.projectArea);
                }
                // Module context is produced for modules and module bindings unless the request
                // suppresses it.
                if ((describeInfo.infoType == PubResourceContext.InfoType.Module || describeInfo.infoType == PubResourceContext.InfoType.Binding) && !context.suppressModuleContext()) {
                    doModuleContext(artifact, context, i, srcDom, resourceId, describeInfo);
                }
                // doc only changes here, so the returned document comes from the last resource
                // whose traceability ran.
                if (!context.getScope().isNoLinksRequest()) {
                    doc = doTraceability(artifact, context, i, srcDom, resourceId);
				}
			}
        return doc;
    }
    
    /**
     * Returns the wrapped file itself for image MIME types that the document preview renderer does
     * not support. Every other case, including a null MIME type, gets the full-size image URL of
     * the wrapper resource.
     */
    private static String getRenderingURIForWrappedResource(DescribeInfo describeInfo) throws UnsupportedEncodingException {

    	if(null != describeInfo.wrappedResourceMimeType) {
    		boolean docPreviewSupportedMimeType = 
    			EmbeddedDocumentsUtils.getSpecificImageRenderer(EmbeddedDocumentsUtils.RENDERING_ENGINE_TYPE.OUTSIDE_IN).getEmbeddedDocumentHelper().isSupportedMIMEType(describeInfo.wrappedResourceMimeType);
    		
    		if((describeInfo.wrappedResourceMimeType.startsWith("image/") && !docPreviewSupportedMimeType)) {
				return describeInfo.wrappedResourceURI;
    		}
    	}
    	
    	return EmbeddedDocumentsUtils.getFullSizeImageURL(PublishServiceUtil.removeDefaultPort(describeInfo.uri), null, null);
    }

	/**
	 * Extension point for subclasses that need extra namespace declarations; transform calls it
	 * after the shared ones.
	 */
	public void addMoreNameSpaces(PubElement datasource) {
	}
    
	/**
	 * Base content step: adds an empty content element. Subclasses that publish rich text override
	 * it, typically via the static doContent overloads.
	 */
	public void doContent(PubElement artifact, RequestContext06 context, int index, Document srcDom, String resourceId)
	        throws Exception {
	    artifact.addPubElement(PublishServiceUtil.PubNSPrefix.DS_CONTENT.getNamespacePrefix(), null);
	}
	
	/**
	 * Base aggregated-content step: adds an empty aggregated-content element. Subclasses can call
	 * the static overload that takes a PubType06.
	 */
	public void doAggregatedContent(PubElement artifact, RequestContext06 requestContext, int index, Document srcDom, String resourceId, String projectArea)
	        throws Exception {
	    artifact.addPubElement(PublishServiceUtil.PubNSPrefix.DS_AGGREGATED_CONTENT.getNamespacePrefix(), null);
	}

	/**
	 * Delegates to the static helper; requestContext is not used by this base implementation.
	 */
	public void addAttributes(PubElement parent, int index, Document srcDom, String pathToResourceNodes,
	        RequestContext06 requestContext) {
	    addArtifactAttributes(parent, index, srcDom, pathToResourceNodes);
	}

	/**
	 * Copies the revision attribute of the index-th resource node onto parent. For index 0 the
	 * query is path + "[position()=1]". DOM getAttribute returns "" for a missing attribute, so
	 * revision is then written empty.
	 */
	protected static void addArtifactAttributes(PubElement parent, int index, Document srcDom, String pathToResourceNodes) {
        StringBuffer xPathQueryStringBuffer = new StringBuffer(pathToResourceNodes + "[position()=");
        xPathQueryStringBuffer.append(index + 1);
        xPathQueryStringBuffer.append("]");

        Element element = (Element) PublishServiceUtil.xPathQuery(
                srcDom, xPathQueryStringBuffer.toString()).item(0);
        // A path that matches fewer than index + 1 nodes yields null from item(0) and adds
        // nothing.
        if (element != null) {
	        if (element.getAttribute("revision") != null) {
	            parent.addAttribute("revision", element.getAttribute("revision"));
	        }
	    }
	}
    
	/**
	 * Adds traceability and links elements with one link element per incoming and outgoing link of
	 * the resource, after merging derived links into the describe info. Returns the document of
	 * the traceability element, or the artifact's document when the resource has no links at all.
	 */
	protected Document doTraceability(PubElement artifact, RequestContext06 requestContext, int index, Document srcDom,
			String resourceId) throws Exception {
		DescribeInfo info = requestContext.getDescribeHelper().getDescribeInfo(resourceId);

		// Derived links are keyed by resource id; a front-side URL that misses is retried under
		// its slug.
		Map<String, List<ClientLink>> derivedLinksMap = requestContext.getLinksHelper().getDerivedLinksMap();
		List<ClientLink> derivedLinks = null;
		if (derivedLinksMap != null) {
			derivedLinks = derivedLinksMap.get(resourceId);
			if (derivedLinks == null) {
				if (resourceId.startsWith(Config.getInstance().getRDMFrontSideURL())) {
					derivedLinks = derivedLinksMap.get(PublishServiceUtil.getSlug(resourceId));
				}
			}
		}

		// Returning early means artifacts without any links get no traceability element.
		if (info.incoming.isEmpty() && info.outgoing.isEmpty() && derivedLinks == null)
			return artifact.getDocument();

		// Used to cut a relation down to its item id for the version-label lookup in the outgoing
		// loop.
		String resourcesPrefix = Config.getInstance().getRDMFrontSideURL() + "/resources/";

		PubElement traceability = artifact.addPubElement(
				PublishServiceUtil.PubNSPrefix.DS_TRACEABILITY.getNamespacePrefix(), null);
		PubElement links = traceability.addPubElement(PublishServiceUtil.PubNSPrefix.DS_LINKS.getNamespacePrefix(),
				null);
		boolean isExternal = false;

		IProjectTypeSystem ts = requestContext.getScope().getTSHelper().getTypeSystem(resourceId, (String) null);
			
		// Derived links, outside ETL: the five listed OSLC kinds are written directly by
		// processClientLink. Other OSLC types are added to info.outgoing, and known non-OSLC link
		// types to info.incoming as type "Link", so the loops below render them; unknown types are
		// dropped. This mutates the cached DescribeInfo.
		if (derivedLinks != null && !requestContext.getScope().isETLRequest()) {
			for (ClientLink link : derivedLinks) {
                String linkTypeURL = link.getLinkTypeUrl();
                OSLCLinkType oslcLT = ts.getOSLCLinkType(linkTypeURL);
				if (oslcLT != null) {
					if (oslcLT.getValue().equals(OSLCLinkType.References.getValue())
							|| oslcLT.getValue().equals(OSLCLinkType.Derives.getValue())
							|| oslcLT.getValue().equals(OSLCLinkType.Trace.getValue())
							|| oslcLT.getValue().equals(OSLCLinkType.Satisfy.getValue())
							|| oslcLT.getValue().equals(OSLCLinkType.Refines.getValue())) {
						processClientLink(link, links, requestContext);
					} else {
						LinkInfo linkInfo = new LinkInfo();
						linkInfo.label = link.getLabel();
						linkInfo.title = oslcLT.name();
						linkInfo.type = oslcLT.name();
						// The relation is the first source URL; an id is set to its slug only when
						// it contains a slash.
						linkInfo.relation = link.getSourceURLs().get(0);
						linkInfo.linktype = link.getLinkTypeUrl();
						String id = null;
						if (linkInfo.relation != null && linkInfo.relation.contains("/")) {
							id = PublishServiceUtil.getSlug(linkInfo.relation);
						}
						linkInfo.id = id;
						info.outgoing.add(linkInfo);
					}
				} else {
                    LinkType rmLink = ts.getLinkType(linkTypeURL);
                    if (rmLink != null) {
						LinkInfo linkInfo = new LinkInfo();
						linkInfo.label = link.getLabel();
						linkInfo.title = rmLink.getObjectToSubjectLabel();
						linkInfo.type = "Link";
						linkInfo.relation = link.getSourceURLs().get(0);
						linkInfo.linktype = link.getLinkTypeUrl();
						String id = null;
						if (linkInfo.relation != null && linkInfo.relation.contains("/")) {
							id = PublishServiceUtil.getSlug(linkInfo.relation);
						}
						linkInfo.id = id;
						info.incoming.add(linkInfo);
					}
				}
			}
		}

		// Links without a relation are skipped because every element below is built around the
		// relation URI.
		for (LinkInfo il : info.incoming) {

			if (il.getRelation() == null) {
				continue;
			}

			// Element name selection: "ds:Link" by default; "ds:" plus the type for OSLC links
			// other than References and for known link types; "ds:External" for relations outside
			// this server that are neither, except References.
			String typeName = "ds:" + RRMType.WellKnownLinkType.Link.name();
			String type = il.getType();
			boolean oslcLink = OSLCLinkType.isOSLCLinkType(type);
			String relation = UriUtil.decode(il.getRelation());
			
			String alternative = null;
			ArrayList<String> qmLinks = new ArrayList<String>();

			if (oslcLink && !OSLCLinkType.References.name().equals(type)) { 
				typeName = "ds:" + type;
				// getQMLink fills the list positionally: entry 0 is read as alternative URL, 1 as
				// title, 2 as identifier and 3 as format by the code below.
				requestContext.getLinksHelper().getQMLink(relation, qmLinks);
                if (qmLinks.size() > 0)
                    alternative = qmLinks.get(0);
            }

			LinkType rmLink = null;
			if (oslcLink == false) {
				rmLink = (LinkType) ts.getLinkType(il.getLinkType());
				if (rmLink != null) {
					typeName = "ds:" + type;
					requestContext.getLinksHelper().getQMLink(relation, qmLinks);
					if (qmLinks.size() > 0)
						alternative = qmLinks.get(0);
				}
			}
            
			String frontSideUrl = Config.getInstance().getRDMFrontSideURL() + "/";
			// External means the relation does not start with the front-side URL plus "/" and is
			// neither an OSLC link nor a known link type.
			isExternal = relation != null && !relation.startsWith(frontSideUrl) && oslcLink == false && rmLink == null;
			if (isExternal && !OSLCLinkType.References.name().equals(type)) {
				typeName = "ds:" + RRMType.WellKnownLinkType.External.name();
			}

			// ETL output keeps only external links, OSLC links and Decomposition links among
			// incoming links.
			if (requestContext.getScope().isETLRequest() && !isExternal && !oslcLink &&
					!RRMType.WellKnownLinkType.Decomposition.name().equals(type)) {
				continue;
			}

			PubElement linkElement = links.addPubElement(typeName, null);
			linkElement.addAttribute("type", type);

			linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(),
					il.getTitle(RRSNLS.getNLS(ConfigureMessages.class).Unknown_Link_Type));
			linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.DS_LNKTYPE.getNamespacePrefix(),
					PublishServiceUtil.removeDefaultPort(PublishServiceUtil.getLegacyFromCurrentUriNoETL(il.getLinkType(), requestContext)));

			// For decomposition or generic links inside this server, parent and child flags
			// compare the link title with the localized decomposition labels, so both flags are
			// "false" for any other title.
			if ((!isExternal) && (il.getType() != null) && (il.getLinkType() != null)) {
				boolean shouldCheckForDecompositionLinks = (RRMType.WellKnownLinkType.Decomposition.name().equals(il.getType()))
						|| (RRMType.WellKnownLinkType.Link.name().equals(il.getType()));
				if (!shouldCheckForDecompositionLinks) {
					RRMType.WellKnownLinkType lType = RRMType.WellKnownLinkType.findWellKnownLinktType(il.getType());
					shouldCheckForDecompositionLinks = RRMType.WellKnownLinkType.Link.equals(lType)
							|| RRMType.WellKnownLinkType.Decomposition.equals(lType);
				}
				if (shouldCheckForDecompositionLinks) {

                    boolean parent = RRSNLS.getNLS(ConfigureMessages.class).Decomposition_objectToSubjectLabel.equals(il.getTitle());
					linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.DS_IS_PARENT_LINK.getNamespacePrefix(),
							Boolean.valueOf(parent).toString());

                    boolean child = RRSNLS.getNLS(ConfigureMessages.class).Decomposition_subjectToObjectLabel.equals(il.getTitle());
					linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.DS_IS_CHILD_LINK.getNamespacePrefix(),
							Boolean.valueOf(child).toString());
				}
			}

			linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_RELATION.getNamespacePrefix(),
					PublishServiceUtil.removeDefaultPort(PublishServiceUtil.getLegacyFromCurrentUriNoETL(relation, requestContext)));

			if (alternative != null) {
				linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_AlTERNATIVE.getNamespacePrefix(), PublishServiceUtil.removeDefaultPort(alternative));
            }

			if (il.getAlternative() != null) {
				linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_AlTERNATIVE.getNamespacePrefix(),
				        il.getAlternative());
			}

			// The identifier prefers the looked-up value at entry 2 and otherwise falls back to
			// the link's own id, which may be null.
			if (qmLinks.size() > 2 && qmLinks.get(2) != null) {
				linkElement.addPubElement("rrm:identifier", qmLinks.get(2));
			} else {
				linkElement.addPubElement("rrm:identifier", il.id);
			}

			// Content comes from the linked resource's describe info when present. Otherwise OSLC,
			// external and known-type links get a title from entry 1 or the link label, and a
			// format from entry 3 when available.
			if (!requestContext.getScope().isETLRequest() && il.info != null) {
				PubElement linkContent = linkElement.addPubElement(
				        PublishServiceUtil.PubNSPrefix.DS_CONTENT.getNamespacePrefix(), null);
				linkContent.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(),
				        il.info.title);
				linkContent.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_IDENTIFIER.getNamespacePrefix(),
				        il.info.identifier);
				linkContent.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_DESC.getNamespacePrefix(),
				        il.info.description);
				linkContent.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_FORMAT.getNamespacePrefix(),
				        il.info.format);
                linkContent.addPubElement("ds:artifactFormat", il.info.objectType);
			} else {
				if (!requestContext.getScope().isETLRequest() && (oslcLink || isExternal || rmLink != null)) {
					PubElement linkContent = linkElement.addPubElement(
					        PublishServiceUtil.PubNSPrefix.DS_CONTENT.getNamespacePrefix(), null);
					if (qmLinks.size() > 1 && qmLinks.get(1) != null) {
						linkContent.addPubElement("rrm:title", qmLinks.get(1));
					} else {
						linkContent.addPubElement("rrm:title", il.label);
					}
					if (qmLinks.size() > 3 && qmLinks.get(3) != null) {
						linkContent.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_FORMAT.getNamespacePrefix(),
						        qmLinks.get(3));
					}
				}
			}
		}

		// When version labels are shown, all relation URIs are described in one bulk call before
		// the loop, which reads their eTags one by one.
		if (!info.outgoing.isEmpty()) {
			if (requestContext.shouldDisplayVersionLabel()) {
				getEtagsFor(requestContext, info.outgoing);
			}
			for (LinkInfo ol : info.outgoing) {

				if (ol.getRelation() == null) {
					continue;
				}

				String typeName = "ds:" + RRMType.WellKnownLinkType.Link.name();
				String type = ol.getType();
                boolean oslcLink = OSLCLinkType.isOSLCLinkType(type);
				// ETL filtering of OSLC outgoing links: derives, satisfy, trace and refines are
				// dropped. For types other than implemented-by, tracked-by and affected-by, links
				// whose remote artifact belongs to an opt-in project are dropped too; any failure
				// is logged and the link is kept.
				if (oslcLink && requestContext.getScope().isETLRequest()) {
					
					if (OSLCLinkType.Derives.name().equals(type) || OSLCLinkType.Satisfy.name().equals(type) 
							|| OSLCLinkType.Trace.name().equals(type) || OSLCLinkType.Refines.name().equals(type)) {
						continue;
					}

					boolean linkPointsToCCM = (OSLCLinkType.ImplementedBy.name().equals(type) || OSLCLinkType.TrackedBy.name().equals(type) 
							|| OSLCLinkType.AffectedBy.name().equals(type)) ? true : false;
					
					if (!linkPointsToCCM) {
						try {
							Set <String> optInProjects = requestContext.getResourceProjectHelper().getAssociatedOptInProjects(requestContext.getScope().getProjectURL());
							
							if (optInProjects.size() > 0)  { 								
								String remoteUri = ol.getRelation();
								// The remote model is fetched only to read its project, and is
								// closed before the project is compared.
								Model remoteArtifact = RequestResponseUtils.getResource(
										requestContext.getScope(), remoteUri, true, requestContext.getTracer());
								if (remoteArtifact == null) {
									PublishService.logger.warn(String.format("Remote artifact %s model is null", remoteUri));
								} else {
									Resource linkedRemoteResource = remoteArtifact.getResource(remoteUri);
									String remoteProjectUrl = getProjectFromResource(linkedRemoteResource, remoteArtifact);
									remoteArtifact.close();
									if (remoteProjectUrl != null && optInProjects.contains(remoteProjectUrl)) {
										continue;
									}
								}
							}
						} catch (Exception ex) {						
							PublishService.logger.warn(ex.getMessage());
							PublishService.logger.warn("Could not check the project CM state for ELM link " + ol.getRelation());
						}
					}
				}
				// A fresh list per link, so a lookup result never carries over to the next link.
				ArrayList<String> qmLinks = new ArrayList<String>();

				String relation = UriUtil.decode(ol.getRelation());
				String alternative = null;
				// OSLC links other than References, and References without a label, take a
				// type-specific element name; References map to "ds:DerivedLink". Both kinds then
				// look up alternative data by relation.
				if (oslcLink && (!OSLCLinkType.References.name().equals(type) || 
						(OSLCLinkType.References.name().equals(type) && CharUtil.isNullOrBlank(ol.label)))) {
					if(OSLCLinkType.References.name().equals(type)) {
						typeName = "ds:" + REFERENCES_LINK_TYPE_NAME;
					} else {
						typeName = "ds:" + type;
					}
					requestContext.getLinksHelper().getQMLink(relation, qmLinks);
                    if (qmLinks.size() > 0)
                        alternative = qmLinks.get(0);
                }

                String frontSideUrl = Config.getInstance().getRDMFrontSideURL() + "/";
				// Unlike the incoming loop, externality here does not depend on a known link type,
				// because rmLink is only resolved afterwards.
				isExternal = relation != null && !relation.startsWith(frontSideUrl) && oslcLink == false;
				if (isExternal && !OSLCLinkType.References.name().equals(type)) {
					typeName = "ds:" + RRMType.WellKnownLinkType.External.name();
				}

				// Links to materialized views get their content title from the label after the
				// first colon.
				boolean isLinkedToMaterializedView = OSLC20ContentHandler.isMaterializedViewURI(relation);

				LinkType rmLink = null;
				// A known link type only renames the element and looks up alternative data when
				// the relation belongs to a project associated with the link type.
				if (oslcLink == false && ts != null) {
					rmLink = (LinkType) ts.getLinkType(ol.getLinkType());
					if (rmLink != null) {
						if (DiscoveredLinksUtil.isUriForAnAssociatedProject(rmLink.getSameAs(), ts.getProjectUrl(),
								relation, ts.getConfiguration(), true)) {
							if (rmLink != null) {
								typeName = "ds:" + type;
								requestContext.getLinksHelper().getQMLink(relation, qmLinks);
								if (qmLinks.size() > 0)
									alternative = qmLinks.get(0);
							}
						}
					}
				}

				PubElement linkElement = links.addPubElement(typeName, null);
				linkElement.addAttribute("type", type);

				linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(),
						ol.getTitle(RRSNLS.getNLS(ConfigureMessages.class).Unknown_Link_Type));

				linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.DS_LNKTYPE.getNamespacePrefix(),
						PublishServiceUtil.removeDefaultPort(PublishServiceUtil.getLegacyFromCurrentUriNoETL(ol.getLinkType(), requestContext)));

				if ((!isExternal) && (ol.getType() != null) && (ol.getLinkType() != null)) {
					boolean shouldCheckForDecompositionLinks = (RRMType.WellKnownLinkType.Decomposition.name().equals(ol.getType()))
							|| (RRMType.WellKnownLinkType.Link.name().equals(ol.getType()));
					if (!shouldCheckForDecompositionLinks) {
						RRMType.WellKnownLinkType lType = RRMType.WellKnownLinkType.findWellKnownLinktType(ol.getType());
						shouldCheckForDecompositionLinks = RRMType.WellKnownLinkType.Link.equals(lType)
                                || RRMType.WellKnownLinkType.Decomposition.equals(lType);
					}
					if (shouldCheckForDecompositionLinks) {

                        boolean parent = RRSNLS.getNLS(ConfigureMessages.class).Decomposition_objectToSubjectLabel.equals(ol.getTitle());
						linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.DS_IS_PARENT_LINK.getNamespacePrefix(),
								Boolean.valueOf(parent).toString());

                        boolean child = RRSNLS.getNLS(ConfigureMessages.class).Decomposition_subjectToObjectLabel.equals(ol.getTitle());
						linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.DS_IS_CHILD_LINK.getNamespacePrefix(),
								Boolean.valueOf(child).toString());
					}
				}

				linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_RELATION.getNamespacePrefix(),
						PublishServiceUtil.removeDefaultPort(PublishServiceUtil.getLegacyFromCurrentUriNoETL(relation, requestContext)));

				// Only links with a blank link type get a version label. The relation must start
				// with the resources prefix, for example "<front>/resources/TX1" gives item id
				// "TX1". Quotes are stripped from the eTag, so "\"abc\"" becomes abc before it is
				// resolved to a label.
				if (requestContext.shouldDisplayVersionLabel() && CharUtil.isNullOrBlank(ol.getLinkType())) {
					DescribeInfo describe = requestContext.getDescribeHelper().getDescribeInfoItemMapCache(relation.substring(resourcesPrefix.length()));
					String describeValue = describe.eTag;
					if (CharUtil.isNullOrBlank(describeValue)) {
						describeValue = "";
					} else {
						describeValue = describeValue.replaceAll("\"", "");
						describeValue = requestContext.getVersionLabel(describeValue);
					}
					linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_VERSION_LABEL.getNamespacePrefix(),
							describeValue);
				}
				if (alternative != null) {
					linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_AlTERNATIVE.getNamespacePrefix(), PublishServiceUtil.removeDefaultPort(alternative));
				}
				if (ol.getAlternative() != null) {
					linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_AlTERNATIVE.getNamespacePrefix(),
					        ol.getAlternative());
				}
				// For References without looked-up data, the identifier is parsed from the label:
				// a numeric part before the first colon wins, as "123: Spec" gives "123".
				// Otherwise a number inside the last parentheses is used, as "Spec (456)" gives
				// "456"; anything else gives "".
				if (OSLCLinkType.References.name().equals(type) && qmLinks.size() == 0) {
					 String id = ol.label;
					 if (id != null) {
						 if (id.contains(":"))
							 id = id.substring(0, id.indexOf(":"));
						 try {
							 Integer.parseInt(id);
						 } catch(Exception e) {
							 id = "";
						 }				
		                 // Reached when there is no numeric prefix, or no colon at all, in which
		                 // case the whole label failed to parse.
		                 if (id.length() == 0) {
		                	 String label = ol.label;
		                	  if (label.contains("(") && label.contains(")")) {
					                label = label.substring(label.lastIndexOf("(") + 1);
					                id = label.substring(0, label.indexOf(")"));
						            try {
							           Integer.parseInt(id);
						            } catch(Exception e) {
							          id = "";
						            }
		                	  }			        
		                 }				
		                 linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_IDENTIFIER.getNamespacePrefix(), id);
		            }else if (ol.id != null){
						// A null label falls back to the link's own id, and to an empty identifier
						// when that is null too.
						linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_IDENTIFIER.getNamespacePrefix(), ol.id);
					} else {
						id = "";
						 linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_IDENTIFIER.getNamespacePrefix(), id);
					}
				} else if (qmLinks.size() > 2 && qmLinks.get(2) != null) {
					// Entry 2 of the lookup is the identifier when it exists.
					linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_IDENTIFIER.getNamespacePrefix(), qmLinks.get(2));
				}  else if (qmLinks != null && qmLinks.size() > 1 && alternative != null) {
					// With at least two lookup entries and an alternative, the identifier is the
					// text after the last colon of the alternative, for example "x:y:42" gives
					// "42".
					linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_IDENTIFIER.getNamespacePrefix(), alternative.substring(alternative.lastIndexOf(":") + 1));
 				}else {
					// As a last resort the link id is written only when it parses as an int; a
					// non-numeric or null id is logged at debug level and no identifier is added.
					try {
						Integer.parseInt(ol.id);
					 linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_IDENTIFIER.getNamespacePrefix(),
							ol.id);
					} catch (NumberFormatException e)
					{
						PublishService.logger.debug("Got an invalid id =" + ol.id) ;
					}
				}

				// Content mirrors the incoming loop, but the label is cut after its first colon
				// for References and materialized-view links, so "12: Spec" becomes " Spec" with
				// its leading space kept.
				if (!requestContext.getScope().isETLRequest() && ol.info != null) {
					PubElement linkContent = linkElement.addPubElement(
					        PublishServiceUtil.PubNSPrefix.DS_CONTENT.getNamespacePrefix(), null);
					linkContent.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(),
					        ol.info.title);
					linkContent.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_IDENTIFIER.getNamespacePrefix(),
					        ol.info.identifier);
					linkContent.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_DESC.getNamespacePrefix(),
					        ol.info.description);
					linkContent.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_FORMAT.getNamespacePrefix(),
					        ol.info.format);
	                linkContent.addPubElement("ds:artifactFormat", ol.info.objectType);
                } else {
					// Links that are neither described, OSLC, external nor materialized views get
					// content only when they have an id, which then serves as both title and
					// identifier.
					if (!requestContext.getScope().isETLRequest() && (oslcLink || isExternal || isLinkedToMaterializedView)) {
						PubElement linkContent = linkElement.addPubElement(
						        PublishServiceUtil.PubNSPrefix.DS_CONTENT.getNamespacePrefix(), null);
						if (qmLinks.size() > 1 && qmLinks.get(1) != null) {
							linkContent.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(),
									qmLinks.get(1));
						} else if (!OSLCLinkType.References.name().equals(type) && !isLinkedToMaterializedView) {
							linkContent.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(),
									ol.label);
						} else {
							String title = ol.label;
							if (title != null && title.contains(":"))
								title = title.substring(title.indexOf(":") + 1);
							linkContent.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(),
									title);
						}
						if (qmLinks.size() > 3 && qmLinks.get(3) != null) {
							linkContent.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_FORMAT.getNamespacePrefix(),
							        qmLinks.get(3));
						}
					} else {
						if (!requestContext.getScope().isETLRequest() && ol.id != null) {
							PubElement linkContent = linkElement.addPubElement(
							        PublishServiceUtil.PubNSPrefix.DS_CONTENT.getNamespacePrefix(), null);
							linkContent
							        .addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(), ol.id);
							linkContent
							        .addPubElement(PublishServiceUtil.PubNSPrefix.RRM_IDENTIFIER.getNamespacePrefix(), ol.id);
						}
					}
				}
			}
		}
		// Outgoing links add no new root, so this is the same document the artifact belongs to.
		return traceability.getDocument();

	}

	/**
	 * Reads the project of a remote resource from the first of three project properties that is
	 * present, in the fixed order shown; returns null when none is set.
	 */
	private static String getProjectFromResource(Resource resource, Model model) {
		String qmProjectAreaProperty1 = "http://galbenia.net/ns/process#projectArea";
		String qmProjectAreaProperty2 = "http://galbenia.net/xmlns/prod/jazz/process/1.0/projectArea";
		Statement remoteProjectStmt = resource.getProperty(model.createProperty(qmProjectAreaProperty1));
		if (remoteProjectStmt != null) {
			return remoteProjectStmt.getResource().getURI();
		}
		remoteProjectStmt = resource.getProperty(model.createProperty(qmProjectAreaProperty2));
		if (remoteProjectStmt != null) {
			return remoteProjectStmt.getResource().getURI();
		}
		remoteProjectStmt = resource.getProperty(model.createProperty(XmlNamespaces.RRS30.getURL() + "processArea"));
		if (remoteProjectStmt != null) {
			return remoteProjectStmt.getResource().getURI();
		}
		return null;
	}

	/**
	 * Collects every relation, including nulls, in list order and describes them in one bulk call
	 * so per-link eTag lookups need no separate requests.
	 */
	private static void getEtagsFor(RequestContext06 requestContext, List<LinkInfo> outgoing) throws Exception {
        List<String> uris = new ArrayList<>(outgoing.size());
        for (int i = 0; i < outgoing.size(); i++) {
            uris.add(outgoing.get(i).getRelation());
        }
	        requestContext.getDescribeHelper().bulkDescribe(uris, null);
	}

   /**
    * Writes one "ds:DerivedLink" element for a derived client link. If the link type title ends
    * with "References", its object-to-subject label becomes both type and title; otherwise the
    * type stays "DerivedLink" and the title is the link type title. A failed lookup leaves both as
    * "DerivedLink".
    */
   protected void processClientLink(ClientLink link, PubElement links, RequestContext06 requestContext) {
		String type = REFERENCES_LINK_TYPE_NAME;
        String typeName = "ds:" + type;
		String linkTitle = type;
		try {
			LinkTypeInfo linkTypeInfo = requestContext.getLinksHelper().getLinkTypeInfo(link.getLinkTypeUrl(),
			        (String) null, true);
			if (linkTypeInfo != null && linkTypeInfo.title != null && linkTypeInfo.title.endsWith("References")) {
				type = linkTitle = linkTypeInfo.objectToSubjectLabel; 

			} else {
				linkTitle = linkTypeInfo.title;
			}
		} catch (Exception e) {
			PublishService.logger.warn(ExceptionUtils.getStackTrace(e));
		}
       PubElement linkElement = links.addPubElement(typeName, null);
       linkElement.addAttribute("type", type);

       linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(), linkTitle);

       linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.DS_LNKTYPE.getNamespacePrefix(), 
    		   link.getLinkTypeUrl());

       // The relation is the first source URL, or "" when the link has none.
       List<String> sourceURLs = link.getSourceURLs();
       String sourceUrl = "";
       if (sourceURLs.size() >= 1)
           sourceUrl = sourceURLs.get(0);
       linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_RELATION.getNamespacePrefix(), sourceUrl);

       String linkName = null;
       String linkLabel = link.getLabel();
       String linkId = null;
       // A label such as "42: Name" yields identifier "42" and name " Name". A non-numeric prefix
       // gives an empty identifier but still uses the text after the colon. A label without a
       // colon, or equal to the URL, falls back to the lookup, which must return more than two
       // entries.
       if (linkLabel != null && !linkLabel.equals(sourceUrl) && linkLabel.contains(":")) {
           linkId = linkLabel.substring(0, linkLabel.indexOf(":"));
           try {
              Integer.valueOf(linkId.trim());
           }
           catch (Exception e) {
               linkId = "";
           }
           linkName = linkLabel.substring(linkLabel.indexOf(":") + 1);
       } else {
           ArrayList<String> oSLCDiscoveredLinks = new ArrayList<String>();
           requestContext.getLinksHelper().getQMLink(sourceUrl, oSLCDiscoveredLinks);
           if (oSLCDiscoveredLinks.size() > 2) {
               linkName = oSLCDiscoveredLinks.get(1);
               linkId = oSLCDiscoveredLinks.get(2);
           }
       }
      if (linkId  != null) {
           linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_IDENTIFIER.getNamespacePrefix(), linkId);
       }

       PubElement linkContent = linkElement.addPubElement(PublishServiceUtil.PubNSPrefix.DS_CONTENT.getNamespacePrefix(), null);
       // Without a parsed or looked-up name, the content title falls back to the raw label.
       if (linkName == null)
          linkName = link.getLabel();
       linkContent.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(), linkName);

    }

	/**
	 * Adds a content element under artifact and fills it through _doContent, returning the inner
	 * typed element rather than the content wrapper.
	 */
	protected static final PubElement doContent(RequestContext06 context, PubElement artifact, int index,
			Document srcDom, String inputNamespace, String inputTag, String pathToResourceNodes, String outputNamespace,
			String outputTag, String resourceId, String artifactRoleInDiagram) throws Exception {
		PubElement content = artifact.addPubElement(PublishServiceUtil.PubNSPrefix.DS_CONTENT.getNamespacePrefix(), null);
        
        return _doContent( context, content, index, srcDom, inputNamespace, inputTag,
                pathToResourceNodes, outputNamespace, outputTag, resourceId, artifactRoleInDiagram);

    }

    
	/**
	 * Same as the overload above with an empty artifact role.
	 */
	protected static final PubElement doContent(RequestContext06 context, PubElement artifact, int index,
			Document srcDom, String inputNamespace, String inputTag, String pathToResourceNodes, String outputNamespace,
			String outputTag, String resourceId) throws Exception {
		
		return doContent(context, artifact, index, srcDom, inputNamespace, inputTag, pathToResourceNodes, outputNamespace, outputTag, resourceId, "");
	}
    
    /**
     * Adds an outputNamespace:outputTag element carrying the artifact type's title and role, plus
     * the revision of the index-th source node. Only for text and term output it then copies the
     * primary text, or for diagrams an image, as richTextBody children. Linked artifacts are then
     * embedded into it.
     */
    protected static final PubElement _doContent(RequestContext06 context, PubElement grandparent, int index,
        Document srcDom, String inputNamespace, String inputTag, String pathToResourceNodes, 
        String outputNamespace, String outputTag, String resourceId, String artifactRoleInDiagram) throws Exception {
        
        DescribeInfo describeInfo = context.getDescribeHelper().getDescribeInfo(resourceId);
        // Requires at least one attribute key; an empty attributes map makes toArray()[0] throw
        // ArrayIndexOutOfBoundsException.
        String ofType = describeInfo.attributes.keySet().toArray()[0].toString();
        
        String typeName = "";
        List<String> resourceURIs = Arrays.asList(ofType);
        Map<String, DescribeResult> describe = null;
        DescribeResult describeResult = null;

		// The type title comes from describing the type URI in the storage configuration the scope
		// requires for it. A failure is logged and leaves the type attribute "".
		try {
			QueryParams qParams = new QueryParams();
			qParams.setProjectContext(describeInfo.projectArea);
			String configurationUri = context.getScope().computeRequiredStorageConfiguration(ofType);
			qParams.setConfigurationUri(configurationUri);

			describe = QueryServiceUtil.describe(resourceURIs, qParams).getDescribeResultMap();

			describeResult = describe.get(ofType);

			if (describeResult != null) {
				typeName = describeResult.getFirstDescribeEntry("title").getValue();
			}
		} catch (Exception e) {
			PublishService.logger.warn("Unable to describe artifact " + ofType, e);
		}

        PubElement parent = grandparent.addPubElement(outputNamespace + ":" + outputTag, null);
		parent.addAttribute("type", typeName);
        parent.addAttribute("artifactRole", artifactRoleInDiagram);
		Document DOM = srcDom;
		// Bindings hold no text of their own, so the bound core resource's document replaces
		// srcDom for the revision and primary-text queries. A blank core is logged and srcDom is
		// kept.
		if (describeInfo.infoType == PubResourceContext.InfoType.Binding) {
			String coreURI = describeInfo.getModuleContext().boundUri;
			if (CharUtil.isNullOrBlank(coreURI)) {
				PublishService.logger.error("Null core for " + resourceId);
			} else {
				DOM = context.getResourcesHelper().getResource(coreURI, false, null, false, true, false);
			}
		}
        addArtifactAttributes(parent, index, DOM, pathToResourceNodes);       
         

		// Compared against the lower-cased singular names, so other output namespaces get only the
		// typed element with its attributes.
		if (!(PubType.TEXT.singular.toLowerCase().equals(outputNamespace)) && 
			!(PubType.TERM.singular.toLowerCase().equals(outputNamespace))) {
			return parent;
		}

        // Diagrams are published as richTextBody/div/img pointing at the full-size image of the
        // resource, without reading any primary text.
        if ("Diagram".equals(describeInfo.format)) {        	
        	String diagramURL = EmbeddedDocumentsUtils.getFullSizeImageURL(PublishServiceUtil.removeDefaultPort(describeInfo.uri), null, null);
        	Document targetDOM = parent.getDocument();        	
        	Node newNode = targetDOM.createElement(outputNamespace + ":" + "richTextBody");
			Node div = newNode.appendChild(targetDOM.createElement("div"));
        	Element imgElement = targetDOM.createElement("img");
        	imgElement.setAttribute("src", diagramURL);
        	div.appendChild(imgElement);
            parent.appendNode(newNode);
            return parent;        	
        }
        
		IProjectTypeSystem ts = null;
		String resUri = context.getScope().getUriIfUUID(resourceId);
		// The type system is scoped to the project area when one is set and not CM-enabled;
		// otherwise it is resolved from the resource alone.
		if (describeInfo.projectArea != null && !ProjectAreaService.isCMEnabled(describeInfo.projectArea)){
			ts = context.getScope().getTSHelper().getTypeSystem(resUri, describeInfo.projectArea);
		}
		else {
			ts = context.getScope().getTSHelper().getTypeSystem(resUri, (String) null);
		}		
			
		String primaryTextDefinition = ts.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText).getUrl();					
		StringBuffer xPathQueryStringBuffer = new StringBuffer("//*[local-name()='hasAttrDef' and");
    	xPathQueryStringBuffer.append(" @rdf:resource='");
    	xPathQueryStringBuffer.append(primaryTextDefinition);
    	xPathQueryStringBuffer.append("']");
    	NodeList nodeList = PublishServiceUtil.xPathQuery(DOM, xPathQueryStringBuffer.toString());
		
    	// With zero matches the DOM is logged at debug level and a warning is issued. The loop
    	// then adds nothing, but linked artifacts are still embedded.
    	if (nodeList != null) {

			if (nodeList.getLength() == 0) {
				PublishService.logger.debug("===== DOM =====>");
				PublishService.logger.debug(PublishServiceUtil.domToString(DOM));
				PublishService.logger.debug("=================");
				PublishService.logger.warn("PT not found for core of " + describeInfo.uri);
			}

        	Document targetDOM = parent.getDocument();        	
    		// Runs on DOM before copying, so ordered lists in the copied text already carry a type
    		// attribute.
    		convertNumberedLists(DOM);
        	int nodeListLength = nodeList.getLength();
        	for (int i = 0; i < nodeListLength; i++) {
        		Node node = nodeList.item(i);
				Node newNode;
				// A matched text node is imported as is. For an element match, the first rdf:value
				// child of its parent supplies the first child node that is copied into a
				// richTextBody.
				if (node.getNodeType() == Node.TEXT_NODE) {
					newNode = targetDOM.importNode(node.cloneNode(true), true);
				} else {
					newNode = targetDOM.createElement(outputNamespace + ":" + "richTextBody");
	        	
	        		xPathQueryStringBuffer = new StringBuffer("rdf:value");			
	        		NodeList childNodeList = PublishServiceUtil.xPathQuery(
	        				node.getParentNode(), xPathQueryStringBuffer.toString());
				
					Node primaryText = childNodeList.item(0).getFirstChild();

					// Wrapped-resource links are turned into object elements first, and space
					// generators are removed afterwards when that setting is on.
					primaryText = exposeWrappedResInf(context, primaryText, DOM);

					if (PublishServiceUtil.isRemoveSpaceGeneratorsEnabled()) {
						primaryText = PublishServiceUtil.removeSpaceGenerators(primaryText);
					}
					// Headings are wrapped as div/h1 so the text keeps heading style; other text
					// goes into a plain div.
					if (Boolean.TRUE.toString().equalsIgnoreCase(describeInfo.getModuleContext().isHeading)) {
						Node div = newNode.appendChild(targetDOM.createElement("div"));
						Node h1 = div.appendChild(targetDOM.createElement("h1"));
						h1.appendChild(targetDOM.importNode(primaryText.cloneNode(true), true));
					} else {
						Node div = newNode.appendChild(targetDOM.createElement("div"));
						div.appendChild(targetDOM.importNode(primaryText.cloneNode(true), true));
					}
            	}
            	parent.appendNode(newNode);
        	}
    		// Embedding runs after the bodies are in place, using DOM so bound cores resolve their
    		// embedded artifacts.
    		PubText06 text = new PubText06();
        	text.embeddArtifacts(parent, context, DOM);
            return parent;
        }
        return parent;
    }
    
    protected static final PubElement _doContent(RequestContext06 context, PubElement grandparent, int index,
			Document srcDom, String inputNamespace, String inputTag, String pathToResourceNodes,
			String outputNamespace, String outputTag, String resourceId) throws Exception {
    	return _doContent(context, grandparent, index, srcDom, inputNamespace, inputTag, pathToResourceNodes, outputNamespace, outputTag, resourceId, "");
	}
    
	/**
	 * Works on a deep clone of primaryText and returns it with object elements for links to RTF
	 * wrapper resources. Any exception makes it return the untouched primaryText instead. Without
	 * paragraphs it scans the direct children; with paragraphs it takes the first link of each
	 * paragraph.
	 */
	protected static Node exposeWrappedResInf(RequestContext06 context, Node primaryText, Document srcDom)
			throws Exception {
		Element[] paragraphElements = null;
		Node originalPrimText = primaryText.cloneNode(true);

		try {
			// The link list is queried from the whole source document only to see whether there is
			// any link; the paragraph walk below takes each paragraph's own first link.
			NodeList links = PublishServiceUtil.xPathQuery(srcDom, "//*[local-name()='a']");

			// Wrapping is attempted only when srcDom contains at least one link anywhere;
			// otherwise the clone is returned unchanged.
			if (links != null && links.getLength() > 0) {

				paragraphElements = PublishServiceUtil.getChildElementsByTagName(originalPrimText, "p");

				if (paragraphElements == null || paragraphElements.length <= 0) {
					NodeList childElements = originalPrimText.getChildNodes();
					Node link = null;
					Node image = null;
					Node br = null;
					for (int i = 0; i < childElements.getLength(); i++) {
						// For each direct link whose target is an RTF wrapper, up to two preceding
						// img and br siblings plus the link itself are moved into the new object
						// element. The object is then inserted before the sibling at i minus
						// replaceIndex, or appended at the end when that position is empty.
						if (childElements.item(i) != null && childElements.item(i).getNodeName().equalsIgnoreCase("a")) {

							Element wrappedElement = isWrappedResContainedInLink(childElements.item(i),
									originalPrimText, context);
							if (wrappedElement != null) {
								link = childElements.item(i);

								// The look-back starts at two siblings and widens to three once a
								// text node is seen, moving the insertion point one sibling closer
								// to the link. appendChild moves nodes, so the live child list
								// shrinks as they are moved.
								int upperlevels = 2;
								int replaceIndex = 2;

								for (int j = 1; j <= upperlevels; j++) {
									if (childElements.item(i - j) != null
											&& childElements.item(i - j).getNodeName().equalsIgnoreCase("img")) {
										image = childElements.item(i - j);

									} else if (childElements.item(i - j) != null
											&& childElements.item(i - j).getNodeName().equalsIgnoreCase("br")) {
										br = childElements.item(i - j);

									} else if (childElements.item(i - j) != null
											&& childElements.item(i - j).getNodeName().equalsIgnoreCase("#text")) {
										upperlevels = 3;
										replaceIndex = 1;
									}
								}

								// Each moved node is cleared after use so the next link starts
								// with no carried-over image, break or link.
								if (image != null) {
									wrappedElement.appendChild(image);
									image = null;
								}
								if (br != null) {
									wrappedElement.appendChild(br);
									br = null;
								}
								if (link != null) {
									wrappedElement.appendChild(link);
									link = null;
								}

								if (childElements.item(i - replaceIndex) != null) {
									originalPrimText.insertBefore(wrappedElement, childElements.item(i - replaceIndex));
								} else {
									originalPrimText.appendChild(wrappedElement);
								}
							}
						}
					}

					return originalPrimText;
				}

				// Paragraph mode: only the first link found anywhere inside each paragraph is
				// checked. A paragraph starting with an img moves that image, an immediately
				// following br and the link into the object; a paragraph starting with a link
				// moves only the link. The object is then appended to the paragraph.
				for (int i = 0; i < paragraphElements.length; i++) {
					List<Element> linkSearch = PublishServiceUtil.recursivelyGetChildElementsByTagName(paragraphElements[i], "a");
					if (linkSearch != null && linkSearch.size() > 0) {

						Element wrappedElement = isWrappedResContainedInLink(linkSearch.get(0), originalPrimText,
								context);
						if (wrappedElement != null) {
							if (paragraphElements[i].getFirstChild() != null) {
								Node child = paragraphElements[i].getFirstChild();
								if (child.getNodeName().equalsIgnoreCase("img")) {							
									wrappedElement.appendChild(child);
									if (paragraphElements[i].getFirstChild() != null
											&& paragraphElements[i].getFirstChild().getNodeName().equals("br")) {
										wrappedElement.appendChild(paragraphElements[i].getFirstChild());									
									}
									
									wrappedElement.appendChild(linkSearch.get(0));
									paragraphElements[i].appendChild(wrappedElement);
								} else if (child.getNodeName().equalsIgnoreCase("a")) {
									wrappedElement.appendChild(linkSearch.get(0));
									paragraphElements[i].appendChild(wrappedElement);
								}
							}
						}

					}
				}

			}
		} catch (Exception e) {
			PublishService.logger.debug(e.getMessage(), e);
			originalPrimText = primaryText;
		}

		return originalPrimText;
	}

	/**
	 * Returns a new object element whose data and type name the wrapped file of an RTF wrapper
	 * resource linked by the link's href. It returns null when the href is outside the front-side
	 * URL, cannot be described, is not a wrapper, or when RTF printing is off. The link must carry
	 * an href attribute.
	 */
	protected static Element isWrappedResContainedInLink(Node link, Node primaryText, RequestContext06 linkContext)
			throws Exception {
		DescribeInfo info = null;
		Element embeddedOLE = null;
		String href = link.getAttributes().getNamedItem("href").getTextContent();

		// Only hrefs with a slash under the front-side URL are described, using the last path
		// segment as the resource id; other links are logged at debug level and give null.
		if (href != null && href.contains("/")) {
			if (href.startsWith(Config.getInstance().getRDMFrontSideURL())) {				
				URIUtil.ParsedURI parsedURI = URIUtil.parse(href);
				String id = parsedURI.toLastSegment();
				info = linkContext.getDescribeHelper().getDescribeInfo(id);
			} else {
				PublishService.logger.debug("Don't describe a link contained on wrapped resource pointing to an external resource");
				PublishService.logger.debug("Link " + href);
			}

		}

		if (info != null) {
			PubType pubType = PubType.searchType(info.format);
			if (pubType != null && pubType.equals(PubType.WRAPPER)) {
				String wrappedMimeType = info.wrappedResourceMimeType;
				// The expected MIME type is the lower-cased singular name of the TEXT type
				// followed by "/rtf"; wrappers of any other MIME type return null.
				String rtfMimeType = PubType.TEXT.singular.toLowerCase() + "/rtf";
				if (rtfMimeType.equals(wrappedMimeType)
						&& ((IConfig) Activator.getInstance().getService(IConfig.class))
								.printRTFLinkedArtifacts()) {
					String wrapperURI = info.wrappedResourceURI;
					if (wrapperURI != null) {
						embeddedOLE = primaryText.getOwnerDocument().createElement("object");
						embeddedOLE.setAttribute("data", wrapperURI);
						embeddedOLE.setAttribute("type", info.wrappedResourceMimeType);
					}
				} else {
					embeddedOLE = null;
					return null;
				}
			}
		}
		return embeddedOLE;
	}
    
	/**
	 * Adds an HTML type attribute to every ordered list that has a style attribute, mapped from
	 * the CSS list style. lower-roman gives "i", lower-alpha "a", upper-roman "I", upper-alpha
	 * "A", and anything else "1". The checks run in that order, and lists without a style are left
	 * as they are.
	 */
	protected static void convertNumberedLists(Document srcDOM) {
	    NodeList listsNodeList = PublishServiceUtil.xPathQuery(srcDOM, "//*[local-name()='ol']");
	    for (int i = 0; i < listsNodeList.getLength(); i++) {
	        Node listNode = listsNodeList.item(i);
	        if (listNode.getAttributes().getNamedItem("style") != null) {
	            String type = "1";
	            String currentType = listNode.getAttributes().getNamedItem("style").getTextContent();
	            if (currentType.contains("lower-roman")) {
	                type = "i";
	            } else if (currentType.contains("lower-alpha")) {
	                type = "a";
	            } else if (currentType.contains("upper-roman")) {
	                type = "I";
	            } else if (currentType.contains("upper-alpha")) {
	                type = "A";
	            } else if (currentType.contains("decimal")) {
	                type = "1";
	            }
	            // Setting the named item replaces any type attribute the list already had.
	            Attr attribute = srcDOM.createAttribute("type");
	            attribute.setValue(type);
	            listNode.getAttributes().setNamedItem(attribute);
	        }

	    }
	}
    
    /**
     * Adds an aggregated-content element and fills it with one entry per aggregated child resource
     * found in srcDom. Each entry is built by the type's processor with a role name, and linked
     * artifacts are then embedded. ETL requests get the element empty.
     */
    protected static final PubElement doAggregatedContent(
    		PubElement artifact, RequestContext06 context, int index, 
    		Document srcDom,PubType06 pubType,String resourceId, String projectArea) throws Exception {
    	
        PubElement aggregatedContent = artifact.addPubElement(PublishServiceUtil.PubNSPrefix.DS_AGGREGATED_CONTENT.getNamespacePrefix(), null);
        if (context.getScope().isETLRequest()) {
        	return aggregatedContent;
        }
        
        int useCaseIndex = 0;
        
        StringBuffer stringBuffer;
        // For composite types the child path is built from the child type's plural with its first
        // letter capitalised. For example, a plural "items" at index 0 gives
        // /resources/resource[position()=1]/aggregatedItemsContent/resource. Plain resources
        // instead match any Artifact whose rdf:about contains the resource id.
        if (pubType!= PubType06.RESOURCE){
	        stringBuffer = new StringBuffer(
	        		"/resources/resource[position()=");
	        stringBuffer.append(index+1);
	        stringBuffer.append("]/aggregated");
	        stringBuffer.append(pubType.childPubType.plural.substring(0, 1).toUpperCase());
	        stringBuffer.append(pubType.childPubType.plural.substring(1));
	        stringBuffer.append("Content/resource");
        } else {
           stringBuffer = new StringBuffer(
                    "//*[local-name()='Artifact'][contains(@rdf:about,'");
            stringBuffer.append(resourceId);
            stringBuffer.append("')]");
            
        }
        
       NodeList nodeList = null;

       String artifactRoleInDiagram = "";
       // Use-case diagrams count the child-type matches first, then extend the query with a union
       // over the grandchild type's path so both kinds are processed in one loop.
       if (pubType == PubType06.USECASEDIAGRAM) {
	       	nodeList = context.getScope().isETLRequest() ? null : PublishServiceUtil.xPathQuery(srcDom, stringBuffer.toString());
	       	if (nodeList != null)
	       		useCaseIndex = nodeList.getLength();
           stringBuffer.append(" | ");
           stringBuffer.append("/resources/resource[position()=");
           stringBuffer.append(index + 1);
           stringBuffer.append("]/aggregated");
           stringBuffer.append(pubType.childPubType.childPubType.plural.substring(0, 1).toUpperCase());
           stringBuffer.append(pubType.childPubType.childPubType.plural.substring(1));
           stringBuffer.append("Content/resource");
       }
       nodeList = context.getScope().isETLRequest() ? null : PublishServiceUtil.xPathQuery(srcDom,
                stringBuffer.toString());

        if (nodeList != null) {
            int nodeListLength = nodeList.getLength();
            for (int i = 0; i < nodeListLength; i++) {
            	// The first useCaseIndex nodes take the child type's singular name as role and the
            	// rest take the grandchild's. Outside diagrams useCaseIndex is 0, so every node
            	// takes the grandchild's name when one exists, and the role stays "" otherwise.
            	if (useCaseIndex >= 0) {
            		if (i < useCaseIndex)
            			artifactRoleInDiagram = pubType.childPubType.singular;
            		else if (pubType.childPubType != null && pubType.childPubType.childPubType != null)
            			artifactRoleInDiagram = pubType.childPubType.childPubType.singular;
            	}
            	Element resourceElement = (Element) nodeList.item(i);
            	pubType.pubAggregatedContentProcessor.doAggregatedContent(pubType,context, index, aggregatedContent, resourceElement, projectArea, artifactRoleInDiagram);
            }

            // Embedding runs once after all children are processed, against srcDom.
            PubText06 text = new PubText06();
            text.embeddArtifacts(aggregatedContent, context, srcDom);
            
            return aggregatedContent;
        }
        return aggregatedContent;
    }
    
    /**
     * Rewrites srcDom in place: the first div under the rich-text parent of the index-th resource
     * node gets all its children replaced by a single h:div. That h:div is built from those
     * children by getChildNodeRichText.
     */
    protected static final void createDiv(Document srcDom, PubType06 pubType, int index,
            String pathToResourceNodes) 
    {
        StringBuffer stringBuffer = new StringBuffer(pathToResourceNodes);
        stringBuffer.append("[position()=");
        stringBuffer.append(index + 1);
        stringBuffer.append("]");        
        stringBuffer.append("/*[local-name()='");
        stringBuffer.append(pubType.singular.toLowerCase());
        stringBuffer.append("']/*[local-name()='");
        stringBuffer.append(pubType.richTextParent);
        stringBuffer.append("']");
        					 
        NodeList nodeList = PublishServiceUtil.xPathQuery(
                srcDom, stringBuffer.toString() + "//*[local-name()='div']");
        if (nodeList != null && nodeList.getLength() > 0) {
        	Node parent = nodeList.item(0);
        	NodeList childNodeList = parent.getChildNodes();
        	if (childNodeList != null && childNodeList.getLength() > 0) {        		
        		
        		int childNodesLength = childNodeList.getLength();
                for (int i = 0; i < childNodesLength; i++) {
                	Node childNode = childNodeList.item(i);
                	if (childNode.getNodeType() != Node.TEXT_NODE){
                		break;
                	}
                }
            	Element divElement = null;               	             	
            	divElement = srcDom.createElement("h:div");
            	// The child count is taken before conversion; the new nodes go into divElement,
            	// not parent, so the live list keeps its length while it is read.
            	int childNodeCount = childNodeList.getLength();
                for (int i = 0; i < childNodeCount; i++) {
                	Node childNode = childNodeList.item(i);
                	getChildNodeRichText(srcDom, divElement, childNode);
                }
            	// Existing children are removed one by one from the front, then the converted div
            	// becomes the only child.
            	while( parent.getChildNodes().getLength() > 0){
            		Node child = parent.getFirstChild();
            		parent.removeChild(child);
            	}                
            	parent.appendChild(divElement);
        	}
        	
        }
    } 
    
    /**
     * Recursively copies node into richTextNode as h-prefixed XHTML, then converts node's
     * non-comment children under the copy it made. Text is trimmed and whitespace-only text is
     * dropped. Nodes are matched by their full node name, so prefixed names such as "h:h1" fall
     * through to the generic copy.
     */
    private static final void getChildNodeRichText(Document srcDom, Node richTextNode, Node node){
    	
    	Node newRichTextNode = null;
    	String nodeName = node.getNodeName();
    	String localNodeName = node.getLocalName();
    	if (node.getNodeType() == Node.TEXT_NODE){
    		if(node.getTextContent().trim().compareTo("") != 0)
    			richTextNode.appendChild(srcDom.createTextNode(node.getTextContent().trim()));
    	}else if(nodeName.compareTo("h1") == 0 ||
				 nodeName.compareTo("h2") == 0 ||
				 nodeName.compareTo("h3") == 0 ||
    			 nodeName.compareTo("h4") == 0){
    		// Headings h1 to h4 become a bold paragraph, and the heading's children are converted
    		// inside the b element.
    		Node parNode = richTextNode.appendChild(srcDom.createElement("h:p"));
    		Node boldNode = parNode.appendChild(srcDom.createElement("h:b"));
    		newRichTextNode = boldNode;
    	}else if(nodeName.compareTo("a") == 0){
    		// Links become an underlined blue span around an h:a. An href starting with "rrc", in
    		// any case, is prefixed with the front-side resources URL, for example "rrc12" gives
    		// "<front>/resources/rrc12".
    		String nodeHref = "";
    		String nodeTitle = "";
    		
    		// With a text first child the a holds that text padded with spaces. The recursion then
    		// appends the link's children to the outer span, after the underlined link.
    		if(node.hasChildNodes() && node.getFirstChild().getNodeType() == Node.TEXT_NODE){
    		
	    		nodeHref = PublishServiceUtil.getNodeAttributeValue(node, "href");
	    		if(nodeHref.toLowerCase().startsWith("rrc")){
	    			nodeHref = Config.getInstance().getRDMFrontSideURL() + "/resources/" + nodeHref;
	    		}
	    		
				nodeTitle = " " + node.getFirstChild().getTextContent() + " ";
	    		Element dummy = srcDom.createElement("h:span"); 
	    		Element uElement = srcDom.createElement("h:u");
	    		Element spanElement = srcDom.createElement("h:span");
	    		spanElement.setAttribute("style", "color:#0000ff;");
	    		uElement.appendChild(spanElement);
	    		Element aElement = srcDom.createElement("h:a");
	    		aElement.setAttribute("href", PublishServiceUtil.removeDefaultPort(nodeHref));
	    		Text tElement = srcDom.createTextNode(nodeTitle);
	    		aElement.appendChild(tElement);
	    		spanElement.appendChild(aElement);    		
	    		dummy.appendChild(uElement);    		
	    		newRichTextNode = richTextNode.appendChild(dummy);
    		}else if(node.hasChildNodes() && node.getFirstChild().getNodeType() != Node.TEXT_NODE){
    			// With an element first child the a starts with empty text, and the children are
    			// converted into the a element itself. A link without children matches neither
    			// branch and is dropped.
    			nodeHref = PublishServiceUtil.getNodeAttributeValue(node, "href");
	    		if(nodeHref.toLowerCase().startsWith("rrc")){
	    			nodeHref = Config.getInstance().getRDMFrontSideURL() + "/resources/" + nodeHref;
	    		}
	    		Element dummy = srcDom.createElement("h:span"); 
	    		Element uElement = srcDom.createElement("h:u");
	    		Element spanElement = srcDom.createElement("h:span");
	    		spanElement.setAttribute("style", "color:#0000ff;");
	    		uElement.appendChild(spanElement);
	    		Element aElement = srcDom.createElement("h:a");
	    		aElement.setAttribute("href", PublishServiceUtil.removeDefaultPort(nodeHref));
	    		Text tElement = srcDom.createTextNode(nodeTitle);
	    		aElement.appendChild(tElement);
	    		spanElement.appendChild(aElement);    		
	    		dummy.appendChild(uElement);
	    		richTextNode.appendChild(dummy);
	    		newRichTextNode = aElement;   
    		}
    		
    	}else if(nodeName.compareTo("img") == 0){
    		// Images copy their attributes with xmlsrc renamed to src and get "?accept=none"
    		// appended, for example "pic.png" becomes "pic.png?accept=none". The source must have
    		// a src or xmlsrc attribute.
    		Element imgElement = srcDom.createElement("h:img"); 
    		copyAttributes(node, imgElement, null, new String[] {"xmlsrc", "src"});
    		
    		
    		imgElement.getAttributes().getNamedItem("src").
    			setTextContent(imgElement.getAttributes().getNamedItem("src").getTextContent() + "?accept=none");

    		newRichTextNode = richTextNode.appendChild(imgElement);    		    		
    	}else if(nodeName.equals("diagram") ||
    			nodeName.equals("story") ){
    		
    		// Diagrams and stories with a rendering URL become an image of that rendering;
    		// otherwise they become a link to their src with their title as text.
    		String rendering = PublishServiceUtil.getNodeAttributeValue(node, "rendering"); 
    		
    		if(!"".equals(rendering)){
    			
	    		Element imgElement = srcDom.createElement("h:img"); 
				
	    		imgElement.setAttribute("src", rendering);
	    		newRichTextNode = richTextNode.appendChild(imgElement);
	    		
    		}else{

	    		Element dummy = srcDom.createElement("h:span"); 
	    		Element uElement = srcDom.createElement("h:u");
	    		Element spanElement = srcDom.createElement("h:span");
	    		spanElement.setAttribute("style", "color:#0000ff;");
	    		uElement.appendChild(spanElement);
	    		Element aElement = srcDom.createElement("h:a");
	    		aElement.setAttribute("href", PublishServiceUtil.removeDefaultPort(PublishServiceUtil.getNodeAttributeValue(node, "src") ));
	    		Text tElement = srcDom.createTextNode(PublishServiceUtil.getNodeAttributeValue(node, "title"));
	    		aElement.appendChild(tElement);
	    		spanElement.appendChild(aElement);    		
	    		dummy.appendChild(uElement);    		
	    		newRichTextNode = richTextNode.appendChild(dummy);
	    		
    		}
    		     		    		    		
    	}else if(nodeName.equals("richtext")){
    		// Embedded rich text becomes a link to its src with its title as text; its children
    		// are then converted after the link.
    		Element dummy = srcDom.createElement("h:span"); 
    		Element uElement = srcDom.createElement("h:u");
    		Element spanElement = srcDom.createElement("h:span");
    		spanElement.setAttribute("style", "color:#0000ff;");
    		uElement.appendChild(spanElement);
    		Element aElement = srcDom.createElement("h:a");
    		aElement.setAttribute("href", PublishServiceUtil.removeDefaultPort(PublishServiceUtil.getNodeAttributeValue(node, "src") ));
    		Text tElement = srcDom.createTextNode(PublishServiceUtil.getNodeAttributeValue(node, "title"));
    		aElement.appendChild(tElement);
    		spanElement.appendChild(aElement);    		
    		dummy.appendChild(uElement);    		
    		newRichTextNode = richTextNode.appendChild(dummy);    		
    	}else if(nodeName.compareTo("ul") == 0 ||   
    			nodeName.compareTo("ol") == 0 ){
    		// Before the list is copied, the first p of each li in the source is replaced by an
    		// h:span holding the p's former children. This changes the source node, and the
    		// recursion below then walks the modified items.
    		NodeList liNodeList = node.getChildNodes();
    		if (liNodeList != null) {
    			int liNodeListLength = liNodeList.getLength();
    			for (int i = 0; i < liNodeListLength; i++) {
    				Node liNode = liNodeList.item(i);
    				if (liNode.getNodeType() == Node.TEXT_NODE)
    					continue;
    				if ("li".compareTo(Strings.nullToEmpty(liNode.getLocalName())) != 0)
    					continue;
    				NodeList liChildNodeList = liNode.getChildNodes();
    				if (liChildNodeList != null) {
    					int liChildNodeListLength = liChildNodeList.getLength();
    					for (int j = 0; j < liChildNodeListLength; j++) {
    						Node liChildNode = liChildNodeList.item(j);
    						if (liChildNode.getNodeType() == Node.TEXT_NODE)
    							continue;
    						if (liChildNode.getNodeType() == Node.COMMENT_NODE)
    			                continue;
    						if ("p".compareTo(Strings.nullToEmpty(liChildNode.getLocalName())) != 0)
    			                continue;
    						Element spanElement = srcDom.createElement("h:span");
    						
    						NodeList liGrandChildNodeList = liChildNode.getChildNodes();
    						if (liGrandChildNodeList != null) {
    							while (liChildNode.hasChildNodes()) {
        							Node liGrandChildNode = liChildNode.getFirstChild();
        							liChildNode.removeChild(liGrandChildNode);
        							spanElement.appendChild(liGrandChildNode);
        						}
    						}
    						
    						liNode.insertBefore(spanElement, liChildNode);
    						liNode.removeChild(liChildNode);
    			            break;
    					}
    				}
    			}
    		}
    		// The list element keeps the source node name and its attributes; its li children are
    		// converted by the recursion below.
    		Element oulElement = srcDom.createElement(node.getNodeName());
    		copyAttributes(node, oulElement, null, null);
    		newRichTextNode = richTextNode.appendChild(oulElement);
    	}else if(localNodeName != null && (localNodeName.equals("richtext") || localNodeName.equals("diagram") )){
    		// embedded richtext and diagram elements are not copied
    		return;
    	}else{
    		// Any other element is copied under its own name with all attributes, with rrc-numeric
    		// src and href values expanded.
    		Element element = srcDom.createElement(node.getNodeName());
    		copyAttributes(node, element, null, null);
    		newRichTextNode = richTextNode.appendChild(element);
    	}    		
    		
    	
    	// Comment nodes are never converted; a null newRichTextNode only occurs for childless
    	// links, so no recursion follows it.
    	if(node.hasChildNodes()){
    		NodeList childNodes = node.getChildNodes();
    		int childNodesLength = childNodes.getLength();
        	for (int i = 0; i < childNodesLength; i++) {
        		Node childNode = childNodes.item(i);
        		if (Node.COMMENT_NODE != childNode.getNodeType()) {
        			getChildNodeRichText(srcDom, newRichTextNode, childNode);
        		}
        	}
    	}
    }
    
    /**
     * Copies the attributes of sourceNode onto targetElement. Names in suppressNames are skipped,
     * and substituteNames holds old/new pairs, so {"xmlsrc", "src"} renames xmlsrc to src. A src
     * or href value "rrc" plus digits is expanded to the front-side resources URL, as "rrc42"
     * gives "<front>/resources/rrc42", while "rrcX" stays unchanged.
     */
    private static final void copyAttributes(Node sourceNode, Element targetElement, String[] suppressNames, String[] substituteNames) {
    	NamedNodeMap attributes = sourceNode.getAttributes();
    	if(attributes != null){
    		int attributesLength = attributes.getLength();
    		for (int i = 0; i < attributesLength; i++) {
    			Attr attribute = (Attr) attributes.item(i);
    			String oldName = attribute.getName();
    			String newName = oldName;

    			if(suppressNames != null){
    				boolean suppressName = false;
    				for (int j = 0; j < suppressNames.length; j++) {
    					if(oldName.compareTo(suppressNames[j]) == 0){
    						suppressName = true;
    						break;
    					}
    				}
    				if(suppressName)
    					continue;
    			}
    			// Pairs are read two at a time, so the array must have an even length; the first
    			// matching old name wins.
    			if(substituteNames != null){
    				for (int j = 0; j < substituteNames.length; j += 2) {
						if(oldName.compareTo(substituteNames[j]) == 0){
							newName = substituteNames[j + 1];
							break;
						}						
					}
    			}
    			String value = attribute.getValue();
    			
    			if (newName.compareTo("src") == 0 || newName.compareTo("href") == 0) {
    				if (value.startsWith("rrc")) {
    					try {
    						Integer.parseInt(value.substring(3));
    						StringBuffer stringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
    						stringBuffer.append("/resources/");
    						stringBuffer.append(value);
    						value = stringBuffer.toString();
    					}
    					catch (NumberFormatException e) {}
    				}
    			}    			
    			
    			targetElement.setAttribute(newName, value);
    		}
    	}
    }
	
			
	/**
	 * Sets the itemId attribute to the slug of itemId; a null itemId, meaning the definition was
	 * not found, adds nothing.
	 */
	private static void addItemId(PubElement element, String itemId) {
		if (itemId == null) {
			return;
		}
		element.addAttribute(ATTR_ITEMID, PublishServiceUtil.getSlug(itemId));
	}

    
    /**
     * Creates at most one group element per key under the attributes element and returns the same
     * element for repeated keys.
     */
    private class AttributeGroupMap {

    	private final Map<String, PubElement> attributeGroupMap = new HashMap<String, PubElement>();
        private final PubElement attributesElement;

        AttributeGroupMap(PubElement attributesElement) {
            this.attributesElement = attributesElement;
        }

		PubElement add(String attributeGroupKey) {

			if (attributeGroupMap.containsKey(attributeGroupKey)) {
				return attributeGroupMap.get(attributeGroupKey);
			}
			PubElement attributeGroup = attributesElement.addPubElement(attributeGroupKey, null);
			attributeGroupMap.put(attributeGroupKey, attributeGroup);

			return attributeGroup;
		}		
    }
    
    /**
     * Adds a module-context element. Modules get one binding entry for each of their bindings, and
     * a binding gets its own entry, except for ETL requests, where the element stays empty.
     */
    protected void doModuleContext(PubElement artifact, RequestContext06 requestContext, int idx,
            Document srcDOM, String resourceUri, DescribeInfo describeInfo) throws Exception {

        PubElement context = artifact.addPubElement(PublishServiceUtil.PubNSPrefix.DS_MODULE_CONTEXT.getNamespacePrefix(), null);
        if (describeInfo.infoType == PubResourceContext.InfoType.Module) {
            doContextForModule(context, requestContext, describeInfo);
        } else {
            boolean doContext = true;
			if (requestContext.getScope().isETLRequest()) {
				doContext = false;
			}                
            
            if (doContext) {
                doContextForBinding(context, requestContext, describeInfo); 
            }
        }
    }    
   
		/**
		 * Writes one context-binding element for a binding resource: about, identifier, title, the
		 * module display name "identifier: title" outside ETL, module URL, parent binding,
		 * section, book order, depth and heading flag. Missing values become "", and a missing
		 * heading flag becomes "false".
		 */
		private static void doContextForBinding(PubElement context, RequestContext06 requestContext,
				DescribeInfo describeInfo) throws Exception {
					
					PubElement bindy = context.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_CONTEXT_BINDING.getNamespacePrefix(), null);
					bindy.addPubElement(RRM_ABOUT,
							PublishServiceUtil.getLegacyFromCurrentUriNoETL(describeInfo.uri, requestContext));
			bindy.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_IDENTIFIER.getNamespacePrefix(), describeInfo.identifier);
					 		
					 		bindy.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(), describeInfo.title);			 		
		 		String moduleURI = "";
		 		// Without a module URI the module URL element is still written, from an empty
		 		// string.
		 		if(describeInfo.getModuleContext().moduleUri != null){
					moduleURI = describeInfo.getModuleContext().moduleUri;
					if (!requestContext.getScope().isETLRequest()) {
						try {
							DescribeInfo moduleDescribe = requestContext.getDescribeHelper().getDescribeInfo(
									PublishServiceUtil.getIdFromURI(moduleURI));
							if (moduleDescribe != null) {
								bindy.addPubElement(
										PublishServiceUtil.PubNSPrefix.RRM_MODULE_DISPLAY_NAME.getNamespacePrefix(),
										(new StringBuilder()).append(moduleDescribe.identifier).append(": ")
												.append(moduleDescribe.title).toString());
							}
						} catch (Exception e) {
							PublishService.logger.warn("Unable to retrieve module name for history");
							bindy.addPubElement(
									PublishServiceUtil.PubNSPrefix.RRM_MODULE_DISPLAY_NAME.getNamespacePrefix(), "");
						}
					}
				}
				// The module URI is converted to its legacy form only after it was used above to
				// look up the module's describe info.
				moduleURI = PublishServiceUtil.getLegacyFromCurrentUriNoETL(moduleURI, requestContext);
				bindy.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_MODULE_URL.getNamespacePrefix(), moduleURI);
		bindy.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_PARENT_BINDING_URL.getNamespacePrefix(),
							describeInfo.getModuleContext().parentUri == null ? ""
								: PublishServiceUtil.getLegacyFromCurrentUriNoETL(
										describeInfo.getModuleContext().parentUri, requestContext));
		bindy.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_SECTION.getNamespacePrefix(),
						describeInfo.getModuleContext().section == null ? "" : describeInfo.getModuleContext().section);
		bindy.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_BOOK_ORDER.getNamespacePrefix(),
							describeInfo.getModuleContext().bookOrder == null ? "" : describeInfo.getModuleContext().bookOrder);
		bindy.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_DEPTH.getNamespacePrefix(),
								describeInfo.getModuleContext().depth == null ? "" : describeInfo.getModuleContext().depth);
		bindy.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_IS_HEADING.getNamespacePrefix(),
							describeInfo.getModuleContext().isHeading == null ? Boolean.FALSE.toString()
									: describeInfo.getModuleContext().isHeading);
				 }
   
	/**
	 * Loads every binding of the module, sorts them by their natural order and writes one
	 * context-binding element per binding. Nulls become "", a book order of -1 becomes "", and a
	 * null heading flag becomes "false".
	 */
	private static void doContextForModule(PubElement context, RequestContext06 requestContext,
			DescribeInfo describeInfo) throws Exception {

		BindingInfoLoader06 loader = new BindingInfoLoader06(requestContext);
		List<PubModules.ContextBinding> bindings = loader.getAllBindings(describeInfo.projectArea, describeInfo.uri);
		Collections.sort(bindings);
		for (PubModules.ContextBinding ctxBinding : bindings) {

			PubElement bindy = context.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_CONTEXT_BINDING.getNamespacePrefix(), null);

			bindy.addPubElement(RRM_ABOUT, ctxBinding.url == null ? ""
					: PublishServiceUtil.getLegacyFromCurrentUriNoETL(ctxBinding.url, requestContext));

			if (requestContext.shouldDisplayVersionLabel()) {
				String versionLabel = requestContext.getVersionLabel(ctxBinding.coreTag);
				bindy.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_VERSION_LABEL.getNamespacePrefix(), versionLabel);
			}
			
			bindy.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_IDENTIFIER.getNamespacePrefix(),
						ctxBinding.identifier == null ? "" : ctxBinding.identifier);
			bindy.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_TITLE.getNamespacePrefix(),
					ctxBinding.title == null ? "" : ctxBinding.title);
			bindy.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_FORMAT.getNamespacePrefix(),
					ctxBinding.artifactFormat == null ? "" : ctxBinding.artifactFormat);

			// Outside ETL the core element holds the slug of the bound core's legacy URI, or ""
			// when the binding has no core.
			if (!requestContext.getScope().isETLRequest()) {
				String coreURI = ctxBinding.coreUrl;
				if (coreURI != null) {
					coreURI = PublishServiceUtil.getLegacyFromCurrentUri(coreURI);
					coreURI = PublishServiceUtil.getSlug(coreURI);
				}
				bindy.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_CORE.getNamespacePrefix(),
						coreURI == null ? "" : coreURI);
			}
			
			bindy.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_MODULE_URL.getNamespacePrefix(),
					ctxBinding.moduleUrl == null ? ""
							: PublishServiceUtil.getLegacyFromCurrentUriNoETL(ctxBinding.moduleUrl, requestContext));
			bindy.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_PARENT_BINDING_URL.getNamespacePrefix(),
					ctxBinding.parentUrl == null ? ""
							: PublishServiceUtil.getLegacyFromCurrentUriNoETL(ctxBinding.parentUrl,
									requestContext));
			bindy.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_SECTION.getNamespacePrefix(),
					ctxBinding.section == null ? "" : ctxBinding.section);
			bindy.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_BOOK_ORDER.getNamespacePrefix(),
					ctxBinding.bookOrder == -1 ? "" : Integer.toString(ctxBinding.bookOrder));
			bindy.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_DEPTH.getNamespacePrefix(),
					ctxBinding.depth == null ? "" : ctxBinding.depth);
			bindy.addPubElement(PublishServiceUtil.PubNSPrefix.RRM_IS_HEADING.getNamespacePrefix(),
					ctxBinding.isHeading == null ? Boolean.FALSE.toString() : ctxBinding.isHeading);
		}
	}
   
	/**
	 * Returns the canonical fronting URI of a resource. A bare id without a slash is first
	 * expanded to its fronting resources URL, then mapped to a model item handle and back. When no
	 * handle exists it throws a bad-request RRSException naming the input.
	 */
	public String getUriFromId(String resourceURI) {
		String uri;
		if (!resourceURI.contains("/")) {
			uri = RRCConstants.Service.Resources.getFrontingUrl(resourceURI);
		} else {
			uri = resourceURI;
		}
		Optional<IModelItemHandle> handle = ServiceBuddy.getUriToModelItemHandleConverter().getHandleFromFrontingUri(uri, null);
		if(handle.isPresent()) {
			return ServiceBuddy.getModelItemHandleToUriConverter().getFrontingUri(handle.get());
		}
		throw RRSException.newBadRequestException(new StringBuilder("Unable to make a handle from ").append(resourceURI).toString());
	}
   
}
