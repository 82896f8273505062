/*
 * Converts a source response document into a publish output DOM. transform walks each
 * /resources/resource node and fetches that resource's describe info from the context. It then
 * appends an artifact element with basic fields, and adds collaboration, location, content and
 * aggregated content sections unless the context is in link-only ETL mode, followed by
 * traceability links. Subclasses hook in through addMoreNameSpaces, doContent,
 * doAggregatedContent, addAttributes and doSort. The static helpers query the source DOM with
 * XPath, rebuild its HTML-like nodes as rich text and embed artifacts. Optional sections are
 * created first and then removed when isEmpty reports them empty. The PubResourceContext is the
 * shared state: it supplies describe, project, folder and tag data and the mode flags that pick
 * the sections.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.UriUtil;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class provides common methods for the publish resources.
 */
public abstract class PubResourceBase {

	/**
	 * Namespace declarations written onto the data source element. Each constant's name,
	 * lowercased, is the prefix, so the constant names must match the prefixes used in element
	 * names elsewhere, such as "ds:", "rrm:", "attribute:" and "h:".
	 */
	protected enum PubResourceXmlNs {

		DS("http://galbenia.net/xmlns/alm/rm/datasource/v0.1"), H("http://www.w3.org/1999/xhtml"), ATTRIBUTE(
				"http://galbenia.net/xmlns/alm/rm/attribute/v0.1"), RRM(
				"http://www.ibm.com/xmlns/rrm/1.0/"), RDF(
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#"), History(
				"http://galbenia.net/xmlns/alm/rm/history/v0.1");

		private final String namespaceUri;

		PubResourceXmlNs(String namespaceUri) {
			this.namespaceUri = namespaceUri;
		}

		public String getNamespaceUri() {
			return namespaceUri;
		}

		/**
		 * Builds the declaring attribute name from the constant name. For example, DS gives
		 * "xmlns:ds" and History gives "xmlns:history".
		 */
		public String getTagName() {
			return ("xmlns:" + this.name().toLowerCase());
		}

	}

	/**
	 * Appends rrm:collaboration holding the creator, the created and modified values, the custom
	 * attribute values, and, in non-ETL mode only, links to comments and revisions plus the tag
	 * list. Attribute names, data types and enumeration literals are resolved per value: first
	 * through the project type system, then through the query service.
	 */
	protected void doCollaboration(PubElement artifact,
			PubResourceContext context, int index, Document srcDom,
			String resourceId, String projectArea) throws Exception {
		PubElement collaboration = artifact.addPubElement("rrm:collaboration",
				null);
		PubResourceContext.DescribeInfo describeInfo = context.getDescribeInfo(
				resourceId, true);
		// creator
		PubElement creator = collaboration.addPubElement("rrm:creator", "");

		String creatorText = describeInfo.creator;
		if (creatorText != null) {
			// A malformed percent escape makes decode throw IllegalArgumentException, and that
			// exception leaves this method. The UTF-8 charset name itself is always supported.
			creatorText = URLDecoder.decode(creatorText, "UTF-8");
		}
		// Without a creator the rrm:creator element stays in place with only its empty text.
		if (creatorText != null) {
			creator.addPubElement("rrm:about", creatorText);
			// The alternative is the configured server URL, a fixed contributor item path, and the
			// last path segment of the decoded creator. For example, a creator ending in "a/b/u1"
			// contributes "u1".
			creator.addPubElement(
					"rrm:alternative",
					Config.getInstance().getJFSServerURL()
							+ "/resource/itemName/"
							+ "com.ibm.team.repository.Contributor"
							+ "/"
							+ creatorText.substring(creatorText
									.lastIndexOf("/") + 1));
		}
		// created and modified
		collaboration.addPubElement("rrm:created", describeInfo.created);
		collaboration.addPubElement("rrm:modified", describeInfo.modified);

		// datasource attributes
		PubElement dsAttributesElement = collaboration.addPubElement(
				"rrm:attributes", null);

		// attributes maps a type URI to a map from each attribute URI to its list of values. Every
		// single value produces its own attribute:customAttribute element, so a multi-valued
		// attribute appears once per value.
		if (describeInfo.attributes.size() > 0) {

			// Each call to add passes the fixed key "attribute:objectType", so every value lands
			// under one shared group element inside rrm:attributes.
			AttributeGroupMap attributeGroupMap = new AttributeGroupMap(
					dsAttributesElement);

			// The type system for the project area is fetched once, before the loops, and reused
			// for every attribute and enumeration lookup.
			IProjectTypeSystemProvider typeSystemProvider = context
					.getExecutionContext().getService(
							IProjectTypeSystemProvider.class);
			IProjectTypeSystem typeSystem = typeSystemProvider
					.getProjectTypesystem(projectArea);

			for (Map.Entry<String, Map<String, List<DescribeEntry>>> attributes : describeInfo.attributes
					.entrySet()) {
				// The group item id is the last path segment of the first key in the attributes
				// key set. For example, a key ending in "types/T1" gives "T1".
				String ofType = describeInfo.attributes.keySet().toArray()[0]
						.toString();
				String attributeGroupKey = ofType.substring(ofType
						.lastIndexOf("/") + 1);
				Map<String, DescribeResult> describe = null;
				DescribeResult describeResult = null;
				for (Map.Entry<String, List<DescribeEntry>> attribute : attributes
						.getValue().entrySet()) {
					for (DescribeEntry desEntry : attribute.getValue()) {

						String attrType = attribute.getKey();
						String attrValue = desEntry.getValue();
						String attrDataType = desEntry.getDatatype();
						String name = "";
						boolean isEnum = false;
						boolean isMultiValued = false;
						String literalName = "";
						String literalValue = "";
						// A one-element list, because QueryServiceUtil.describe takes a list of
						// URIs. The fallback path later replaces it with the range URI.
						List<String> resourceURIs = Arrays.asList(new String[] {
								attrType });
						// Reset for every value so that a describe result from the previous value
						// cannot leak into this one.
						describe = null;
						describeResult = null;
						try {

							// look the attribute up in the type system first
							Resource aType = typeSystem.getAttributeDefinition(
									context.getExecutionContext(), attrType);
							// Without a multiValued property the flag stays false.
							if (aType.hasProperty(RRMType.multiValued))
								isMultiValued = aType.getProperty(
										RRMType.multiValued).getBoolean();

							// Primary path: the definition has both a title and a range in the
							// type system. The range is resolved to an attribute type; enumEntries
							// on that type marks an enumeration, and its valueType URI replaces
							// the data type that came with the describe entry.
							if (aType.hasProperty(RRMType.title)
									&& aType.hasProperty(RRMType.range)) {
								name = aType.getProperty(RRMType.title)
										.getString();
								Resource range = aType
										.getProperty(RRMType.range).getObject()
										.asResource();
								Resource resRange = typeSystem
										.getAttributeType(
												context.getExecutionContext(),
												range.getURI());
								if (resRange.hasProperty(RRMType.enumEntries))
									isEnum = true;

								if (resRange.hasProperty(RRMType.valueType)) {
									Statement stmt = resRange
											.getProperty(RRMType.valueType);
									attrDataType = stmt.getObject().asNode()
											.getURI();
								}
							}
							else {
							// Fallback path: the attribute URI is described through the query
							// service for its title and range, then the range URI is described for
							// enumEntries and valueType. Any exception here or above lands in the
							// catch below, keeping the name, isEnum and attrDataType values set so
							// far.
							describe = QueryServiceUtil.describe(resourceURIs,
									context.getExecutionContext());
							describeResult = describe.get(attrType);
							name = describeResult.getFirstDescribeEntry(
									"title").getValue();
							String range = describeResult
									.getFirstDescribeEntry("range").getValue();
							resourceURIs = Arrays
									.asList(new String[] { range });
							describe = QueryServiceUtil.describe(resourceURIs,
									context.getExecutionContext());
							describeResult = describe.get(range);
							DescribeEntry e = describeResult
									.getFirstDescribeEntry("enumEntries");
							isEnum = (e != null);
							attrDataType = describeResult.getFirstDescribeEntry(
									"valueType").getValue();
							}

							// An enumeration value is read as "<enum type URL>#<literal>". The
							// text before the last '#' is looked up as an attribute type. For
							// example, "T/E#L1" looks up "T/E". hashIdx > 0 rejects both a missing
							// '#' (-1) and a leading '#' (0); in those cases the literal name and
							// value stay empty.
							if (isEnum) {
								int hashIdx = attrValue.lastIndexOf("#");
								if (hashIdx > 0) {
									String enumUrl = attrValue.substring(0,
											hashIdx);
									Resource res = typeSystem
											.getAttributeType(
													context.getExecutionContext(),
													enumUrl);
									if (res.hasProperty(RRMType.enumEntries)) {
										Resource entries = res.getProperty(
												RRMType.enumEntries)
												.getResource();
										StmtIterator it = entries
												.listProperties();
										// Scans every statement of the entries resource for an
										// item whose URI equals the full value and that has a
										// title. The first such item supplies literalName from its
										// title and literalValue from rdf:value.
										while (it.hasNext()) {
											Resource entryItem = it.next()
													.getResource();
											if (attrValue.equals(entryItem
													.getURI())
													&& entryItem
															.hasProperty(RRMModel.title)) {
												literalName = entryItem
														.getProperty(
																RRMModel.title)
														.getString();
												literalValue = (entryItem
														.getProperty(RDF.value))
														.getString();
												break;
											}
										}
									}
								}
							}
						} catch (Exception e) {
							// logging at this point since we don't want to
							// break the publishing flow
							PublishService.logger
									.debug("Unable to retrieve attribute name for "
											+ attrType);
						}
						// add group node
						PubElement objectType = attributeGroupMap
								.add("attribute:objectType");
						// These attributes are set on the shared group element again for every
						// value, all with the same describeInfo data.
						objectType.addAttribute("attribute:name",
								describeInfo.objectType);
						objectType.addAttribute("attribute:itemId",
								attributeGroupKey);
						PubResourceContext.MetaInfo projectInfo = context
								.getProjectInfo(describeInfo.projectArea, true);
						objectType.addAttribute("attribute:projectAreaItemId",
								describeInfo.projectAreaId);
						objectType.addAttribute("attribute:projectAreaName",
								projectInfo.title);

						// this is for custom attributes
						PubElement pubAttribute = objectType.addPubElement(
								"attribute:customAttribute", null);

						pubAttribute.addAttribute("attribute:datatype",
								attrDataType);

						pubAttribute.addAttribute("attribute:name", name);
						// The id is the text after the last '/'. For example, "x/attrs/A7" gives
						// "A7". With no '/', lastIndexOf returns -1 and the whole URI is kept.
						String attributeId = attrType.substring(attrType
								.lastIndexOf('/') + 1);
						pubAttribute.addAttribute("attribute:itemId",
								attributeId);

						// value
						if (isEnum) {
							// Only reached when isEnum is true, so this always writes "true".
							pubAttribute.addAttribute(
									"attribute:isEnumeration",
									String.valueOf(isEnum));
							pubAttribute.addAttribute("attribute:literalName",
									literalName);
							// The literal id is the text after the last '/' of the attribute
							// value URI.
							String literalId = attrValue
									.substring(attrValue.lastIndexOf('/') + 1);
							pubAttribute
									.addAttribute("attribute:literalId",
											literalId);
							// For an enumeration the value is the literal's rdf:value, which stays
							// empty when no matching entry was found.
							pubAttribute.addAttribute("attribute:value",
									literalValue);
						} else {
							// Non-enumeration values are written as they came from the describe
							// entry.
							pubAttribute.addAttribute("attribute:value",
									attrValue);
						}
						pubAttribute.addAttribute("attribute:isMultiValued",
								String.valueOf(isMultiValued));

					}
				}

			}
		}
		// Removes rrm:attributes from its parent when isEmpty reports it empty, so the output
		// holds no bare wrapper.
		if (dsAttributesElement.isEmpty()) {
			dsAttributesElement.getElement().getParentNode()
					.removeChild(dsAttributesElement.getElement());
		}

		// Comments, revisions and tags are written only outside ETL mode.
		if (context.isNonEtlMode()) {
			// comments section
			PubElement dsComments = collaboration.addPubElement(
					"rrm:comments", null).addPubElement(
					"rrm:href",
					Config.getInstance().getRDMFrontSideURL()
							+ "/publish/comments?resourceURI=" + resourceId);
			// dsComments refers to the rrm:href child, not the rrm:comments element, so this check
			// removes only that child.
			if (dsComments.isEmpty()) {
				dsComments.getElement().getParentNode()
						.removeChild(dsComments.getElement());
			}

			// revisions
			PubElement dsRevisions = collaboration.addPubElement(
					"rrm:revisions", null);
			dsRevisions.addPubElement("rrm:href", Config.getInstance()
					.getRDMFrontSideURL()
					+ "/publish/revisions?resourceURI="
					+ resourceId);
			// Points at the current revision. For example, uri "x/r1" with eTag "5" gives
			// "x/r1?revision=5".
			dsRevisions.addPubElement("rrm:about", describeInfo.uri
					+ "?revision=" + describeInfo.eTag);
			if (dsRevisions.isEmpty()) {
				dsRevisions.getElement().getParentNode()
						.removeChild(dsRevisions.getElement());
			}

			// tags
			PubElement tags = collaboration.addPubElement("rrm:tags", null);
			// One rrm:tag is written per MetaInfo that the context returns for this resource. With
			// no tags the wrapper is removed just below.
			for (PubResourceContext.MetaInfo tagInfo : context
					.getTagInfos(describeInfo)) {
				PubElement tag = tags.addPubElement("rrm:tag", null);
				tag.addPubElement("rrm:title", tagInfo.title);
				tag.addPubElement("rrm:description", tagInfo.description);
				tag.addPubElement("rrm:scope", tagInfo.scope);
			}

			if (tags.isEmpty()) {
				tags.getElement().getParentNode()
						.removeChild(tags.getElement());
			}
		}
	}

	/**
	 * Appends ds:location holding the project's title, description, about and alternative. In
	 * non-ETL mode it also adds the parent folder. Each child is pruned when empty before its
	 * wrapper is checked, so a wrapper whose children were all removed is removed in turn.
	 */
	protected void doLocation(PubElement artifact,
			PubResourceContext pubResourceContext, int index, Document srcDom,
			String resourceId) throws Exception {

		PubElement location = artifact.addPubElement("ds:location", null);
		// project nested node under the location node
		PubElement project = location.addPubElement("ds:project", null);
		PubResourceContext.DescribeInfo describeInfo = pubResourceContext
				.getDescribeInfo(resourceId, true);

		PubResourceContext.MetaInfo projectInfo = pubResourceContext
				.getProjectInfo(describeInfo.projectArea, true);
		PubElement dcTitle = project
				.addPubElement("rrm:title", projectInfo.title);
		if (dcTitle.isEmpty()) {
			dcTitle.getElement().getParentNode()
					.removeChild(dcTitle.getElement());
		}
		PubElement dcDescription = project.addPubElement("rrm:description",
				projectInfo.description);
		if (dcDescription.isEmpty()) {
			dcDescription.getElement().getParentNode()
					.removeChild(dcDescription.getElement());
		}

		// The project's about is the configured server URL, a fixed project area item path, and
		// the last path segment of the project area URI. The full project area URI goes into
		// rrm:alternative just below.
		String alternative = Config.getInstance().getJFSServerURL()
				+ "/resource/itemOid/"
				+ "com.ibm.team.process.ProjectArea/"
				+ (describeInfo.projectArea.substring(describeInfo.projectArea
						.lastIndexOf("/") + 1));

		PubElement dcAbout = project.addPubElement("rrm:about", alternative);
		if (dcAbout.isEmpty()) {
			dcAbout.getElement().getParentNode()
					.removeChild(dcAbout.getElement());
		}
		PubElement dcAlternative = project.addPubElement("rrm:alternative",
				describeInfo.projectArea);
		if (dcAlternative.isEmpty()) {
			dcAlternative.getElement().getParentNode()
					.removeChild(dcAlternative.getElement());
		}

		// Checked only after its four children were pruned, so a project with nothing left is
		// dropped.
		if (project.isEmpty()) {
			project.getElement().getParentNode()
					.removeChild(project.getElement());
		}

		if (pubResourceContext.isNonEtlMode()) {
			PubElement parentFolder = location.addPubElement(
					"ds:parentFolder", null);
			// Without a parent folder no children are added, and the empty ds:parentFolder is
			// removed at the end of this block. If the folder lookup returns null, only rrm:about
			// is written.
			if (describeInfo.parentFolder != null) {
				PubResourceContext.MetaInfo folderInfo = pubResourceContext
						.getFolderInfo(describeInfo.parentFolder, true);
				if (folderInfo != null) {
					PubElement dcTitleParentFolder = parentFolder
							.addPubElement("rrm:title", folderInfo.title);
					if (dcTitleParentFolder.isEmpty()) {
						dcTitleParentFolder
								.getElement()
								.getParentNode()
								.removeChild(dcTitleParentFolder.getElement());
					}
					PubElement dcDescriptionParentFolder = parentFolder
							.addPubElement("rrm:description",
									folderInfo.description);
					if (dcDescriptionParentFolder.isEmpty()) {
						dcDescriptionParentFolder
								.getElement()
								.getParentNode()
								.removeChild(
										dcDescriptionParentFolder.getElement());
					}
				}
				PubElement dcAboutParentFolder = parentFolder.addPubElement(
						"rrm:about", describeInfo.parentFolder);
				if (dcAboutParentFolder.isEmpty()) {
					dcAboutParentFolder
							.getElement()
							.getParentNode()
							.removeChild(dcAboutParentFolder.getElement());
				}
			}
			if (parentFolder.isEmpty()) {
				parentFolder.getElement().getParentNode()
						.removeChild(parentFolder.getElement());
			}
		}
		// Checked last, after project and parentFolder may both have been removed.
		if (location.isEmpty()) {
			location.getElement().getParentNode()
					.removeChild(location.getElement());
		}
	}

	/**
	 * Top level transform method
	 * 
	 * @param srcDom
	 *            - Document representing the JFS response of a publish request
	 * @param context
	 *            - Document transfornation execution context
	 * @param datasource
	 *            -top level, {@link PubDataSource data source} node.
	 * @param resource
	 *            - <code>true</code> skips the content of the artifacts,
	 *            <code>false</code> otherwise.
	 * @return - The created document.
	 * @throws Exception
	 */
	public Document transform(Document srcDom, PubResourceContext context,
			PubElement datasource, boolean resource) throws Exception {
		// Holds the result of the latest doTraceability call. It stays null if that call never
		// runs, for example when the source has no resource nodes.
		Document doc = null;

		// add all of the namespaces to the top level datasource node
		for (PubResourceXmlNs ns : PubResourceXmlNs.values()) {
			// Namespace declarations go onto the data source element before any child is added, so
			// every prefixed element has its prefix declared.
			datasource.addAttributeNS(ns.getTagName(), ns.getNamespaceUri());
		}

		// the contract for subclasses to add additional namespaces
		addMoreNameSpaces(datasource);

		// start pulling out the artifact nodes and start adding elements
		// /resources/resource
		NodeList resourceNodeList = PublishServiceUtil.xPathQuery(srcDom,
				"/resources/resource");
		// The loop counter is passed on as index. The helpers turn it into the 1-based XPath
		// position index + 1.
		for (int i = 0; i < resourceNodeList.getLength(); i++) {
			Node resourceNode = resourceNodeList.item(i);
			String resourceId = PublishServiceUtil.getNodeAttributeValue(
					resourceNode, "id");
			PubResourceContext.DescribeInfo describeInfo = context
					.getDescribeInfo(resourceId, true);

			PubElement artifact = datasource.addPubElement("ds:artifact", null);
			artifact.addPubElement("rrm:title", describeInfo.title);
			artifact.addPubElement("rrm:description", describeInfo.description);
			artifact.addPubElement("rrm:identifier", describeInfo.identifier);
			artifact.addPubElement("rrm:about", describeInfo.uri);
			artifact.addPubElement("rrm:format", describeInfo.format);

			// In link-only ETL mode only the five basic fields and the traceability links are
			// written.
			if (!(context.isETLLinkOnlyMode())) {

				doCollaboration(artifact, context, i, srcDom, resourceId,
						describeInfo.projectArea);
				doLocation(artifact, context, i, srcDom, resourceId);

				// resource == true skips the content section.
				if (resource == false) {
					doContent(artifact, context, i, srcDom, resourceId);
				}

				// Aggregated content is still produced for a single resource when the context has
				// history information.
				if ((!resource) || context.hasHistoryInfo())
					doAggregatedContent(artifact, context, i, srcDom,
							resourceId, describeInfo.projectArea);
			}
			// Links are written in link-only ETL mode, and otherwise unless the no-links mode is
			// set.
			if (context.isETLLinkOnlyMode() || !context.isNoLinksMode())
				doc = doTraceability(artifact, context, i, srcDom, resourceId);

		}
		return doc;
	}

	// transform() extension point
	public void addMoreNameSpaces(PubElement datasource) {
	}

	// transform() extension point
	public void doContent(PubElement artifact, PubResourceContext context,
			int index, Document srcDom, String resourceId) throws Exception {
		// Default: an empty ds:content placeholder. Subclasses override this to fill it in.
		artifact.addPubElement("ds:content", null);
	}

	// transform() extension point
	public void doAggregatedContent(PubElement artifact,
			PubResourceContext context, int index, Document srcDom,
			String resourceId, String projectArea) throws Exception {
		// Default: an empty ds:aggregatedContent placeholder.
		artifact.addPubElement("ds:aggregatedContent", null);
	}

	// extension point
	public void addAttributes(PubElement parent, int index, Document srcDom,
			String pathToResourceNodes) {
		// Default behaviour copies the revision attribute of the matching source resource.
		addArtifactAttributes(parent, index, srcDom, pathToResourceNodes);
	}

	/**
	 * Selects the (index + 1)-th node under pathToResourceNodes and copies its revision attribute
	 * onto parent. For example, "/resources/resource" with index 0 queries
	 * "/resources/resource[position()=1]". When nothing matches, item(0) is null and nothing is
	 * added.
	 */
	protected static void addArtifactAttributes(PubElement parent, int index,
			Document srcDom, String pathToResourceNodes) {
		// repetitive code as the same revision is added to many different
		// places
		StringBuffer xPathQueryStringBuffer = new StringBuffer(
				pathToResourceNodes + "[position()=");
		xPathQueryStringBuffer.append(index + 1);
		xPathQueryStringBuffer.append("]");
		Element element = (Element) PublishServiceUtil.xPathQuery(srcDom,
				xPathQueryStringBuffer.toString()).item(0);
		if (element != null && element.getAttribute("revision") != null) {
			parent.addAttribute("revision", element.getAttribute("revision"));
		}
	}

	/**
	 * Appends ds:traceability/ds:links with one element per incoming link, then one per outgoing
	 * link. When both lists are empty, nothing is added and the artifact's document is returned
	 * unchanged.
	 */
	protected Document doTraceability(PubElement artifact,
			PubResourceContext pubResourceContext, int index, Document srcDom,
			String resourceId) throws Exception {

		PubResourceContext.DescribeInfo info = pubResourceContext.getDescribeInfo(
				resourceId, true);

		if (info.incoming.isEmpty() && info.outgoing.isEmpty())
			return artifact.getDocument();

		PubElement tracability = artifact.addPubElement("ds:traceability", null);
		PubElement links = tracability.addPubElement("ds:links", null);

		boolean isExternal = false;
		if (!info.incoming.isEmpty()) {
			for (PubResourceContext.LinkInfo incomingLink : info.incoming) {

				// Links without a relation are skipped entirely.
				if (incomingLink.getRelation() == null) {
					continue;
				}

				// The element name starts as "ds:Link". An OSLC link type becomes "ds:<type>". A
				// decoded relation that does not start with the front-side URL, on a non-OSLC
				// link, becomes "ds:External", which overrides the default.
				String typeName = "ds:"
						+ RRMType.WellKnownLinkType.Link.name();
				String type = incomingLink.getType();

				boolean oslcLink = OSLCLinkType.isOSLCLinkType(type);
				if (oslcLink) {
					typeName = "ds:" + type;
				}
				// Decoded before the prefix test, so an encoded relation is compared and written
				// in decoded form.
				String relation = UriUtil.decode(incomingLink.getRelation());
				String frontSideUrl = Config.getInstance().getRDMFrontSideURL();
				isExternal = (relation != null
						&& !relation.startsWith(frontSideUrl) && !oslcLink);
				if (isExternal) {
					typeName = "ds:"
							+ RRMType.WellKnownLinkType.External.name();
				}

				PubElement linkElement = links.addPubElement(typeName, null);
				// also include the link type
				linkElement.addAttribute("type", type);
				linkElement.addPubElement("rrm:title", incomingLink.getTitle());
				linkElement.addPubElement("ds:linkType",
						incomingLink.getLinkType());
				// The parent-of flag is derived from the link title matching the parent-of label.
				if (CommonMessages.ParentOfLinkLabel.equals(incomingLink
						.getTitle())) {
					linkElement.addPubElement("ds:isParentLink", "true");
				}
				linkElement.addPubElement("rrm:relation", relation);
				if (incomingLink.getAlternative() != null) {
					linkElement.addPubElement("rrm:alternative",
							incomingLink.getAlternative());
				}

				linkElement.addPubElement("rrm:identifier", incomingLink.id);

				// Outside ETL mode a link with target info gets a content summary. An OSLC link
				// without info gets only its label as title.
				if (pubResourceContext.isNonEtlMode() && incomingLink.info != null) {

					PubElement linkContent = linkElement.addPubElement(
							"ds:content", null);
					linkContent.addPubElement("rrm:identifier",
							incomingLink.info.identifier);
					linkContent.addPubElement("rrm:title",
							incomingLink.info.title);
					linkContent.addPubElement("rrm:description",
							incomingLink.info.description);
					linkContent.addPubElement("rrm:format",
							incomingLink.info.format);
					linkContent.addPubElement("ds:artifactFormat",
							incomingLink.info.objectType);
				} else if (pubResourceContext.isNonEtlMode() && oslcLink) {
					PubElement linkContent = linkElement.addPubElement(
							"ds:content", null);
					linkContent.addPubElement("rrm:title", incomingLink.label);
				}
			}
		}

		if (!info.outgoing.isEmpty()) {
			for (PubResourceContext.LinkInfo outgoingLink : info.outgoing) {

				// Outgoing links go through the same naming, external test and content rules as
				// incoming links.
				if (outgoingLink.getRelation() == null) {
					continue;
				}

				String typeName = "ds:"
						+ RRMType.WellKnownLinkType.Link.name();
				String type = outgoingLink.getType();

				boolean oslcLink = OSLCLinkType.isOSLCLinkType(type);
				if (oslcLink) {
					typeName = "ds:" + type;
				}
				String relation = UriUtil.decode(outgoingLink.getRelation());
				String frontSideUrl = Config.getInstance().getRDMFrontSideURL();
				isExternal = (relation != null
						&& !relation.startsWith(frontSideUrl) && !oslcLink);
				if (isExternal) {
					typeName = "ds:"
							+ RRMType.WellKnownLinkType.External.name();
				}

				PubElement linkElement = links.addPubElement(typeName, null);
				// also include the link type
				linkElement.addAttribute("type", type);
				linkElement.addPubElement("rrm:title", outgoingLink.getTitle());
				linkElement.addPubElement("ds:linkType",
						outgoingLink.getLinkType());
				if (CommonMessages.ParentOfLinkLabel.equals(outgoingLink
						.getTitle())) {
					linkElement.addPubElement("ds:isParentLink", "true");
				}
				linkElement.addPubElement("rrm:relation", relation);
				if (outgoingLink.getAlternative() != null) {
					linkElement.addPubElement("rrm:alternative",
							outgoingLink.getAlternative());
				}

				linkElement.addPubElement("rrm:identifier", outgoingLink.id);

				if (pubResourceContext.isNonEtlMode() && outgoingLink.info != null) {

					PubElement linkContent = linkElement.addPubElement(
							"ds:content", null);
					linkContent.addPubElement("rrm:identifier",
							outgoingLink.info.identifier);
					linkContent.addPubElement("rrm:title",
							outgoingLink.info.title);
					linkContent.addPubElement("rrm:description",
							outgoingLink.info.description);
					linkContent.addPubElement("rrm:format",
							outgoingLink.info.format);
					linkContent.addPubElement("ds:artifactFormat",
							outgoingLink.info.objectType);
				} else if (pubResourceContext.isNonEtlMode() && oslcLink) {
					PubElement linkContent = linkElement.addPubElement(
							"ds:content", null);
					linkContent.addPubElement("rrm:title", outgoingLink.label);
				}

			}
		}

		// Every element shares one document, so this is the same document as the artifact's.
		return tracability.getDocument();
	}

	// extension point
	protected Document doSort(PubElement artifact) {
		// Default sort leaves the document as built.
		return artifact.getDocument();
	}

	/**
	 * Wraps _doContent inside a new ds:content element of the artifact.
	 */
	protected static final PubElement doContent(PubResourceContext context,
			PubElement artifact, int index, Document srcDom,
			String inputNamespace, String inputTag,
			String pathToResourceNodes, String outputNamespace,
			String outputTag, String resourceId) throws Exception {
		PubElement content = artifact.addPubElement("ds:content", null);
		return _doContent(context, content, index, srcDom, inputNamespace,
				inputTag, pathToResourceNodes, outputNamespace, outputTag,
				resourceId);
	}

	/**
	 * Creates outputNamespace:outputTag, with the type title of the artifact's first attribute
	 * type as its type attribute and a copy of the source revision. It then copies every primary
	 * text value found in the source into the element and embeds the artifacts those values refer
	 * to.
	 */
	protected static final PubElement _doContent(PubResourceContext context,
			PubElement grandparent, int index, Document srcDom,
			String inputNamespace, String inputTag,
			String pathToResourceNodes, String outputNamespace,
			String outputTag, String resourceId) throws Exception {
		PubResourceContext.DescribeInfo describeInfo = context.getDescribeInfo(
				resourceId, true);
		// Precondition: attributes has at least one key. An empty map throws
		// ArrayIndexOutOfBoundsException here, outside the try below.
		String ofType = describeInfo.attributes.keySet().toArray()[0]
				.toString();
		Map<String, DescribeResult> describe = null;
		DescribeResult describeResult = null;
		String typeName = "";
		List<String> resourceURIs = Arrays.asList(new String[] { ofType });
		try {
			describe = QueryServiceUtil.describe(resourceURIs,
					context.getExecutionContext());
			describeResult = describe.get(ofType);
			// If the describe fails, the failure is logged and the type attribute is written as an
			// empty string.
			typeName = describeResult.getFirstDescribeEntry("title").getValue();
		}

		catch (Exception e) {
			// logging at this point since we don't want to
			// break the publishing flow
			PublishService.logger
					.debug(("Unable to describe artifact " + ofType), e);
		}

		// For example, outputNamespace "rm" and outputTag "text" give an element named "rm:text".
		PubElement parent = grandparent.addPubElement(outputNamespace + ":"
				+ outputTag, null);

		parent.addAttribute("type", typeName);
		addArtifactAttributes(parent, index, srcDom, pathToResourceNodes);

		// find the nodes referring to the primary text attribute definition,
		// then wrap each primary text value in a richTextBody element

		String projectArea = describeInfo.projectArea;

		IProjectTypeSystemProvider typeSystemProvider = context
				.getExecutionContext().getService(
						IProjectTypeSystemProvider.class);
		IProjectTypeSystem typeSystem = typeSystemProvider
				.getProjectTypesystem(projectArea);

		Resource primaryTextDefinition = typeSystem
				.getWellKnownAttributeDefinition(
						RRMType.WellKnownAttributeDefinition.PrimaryText,
						context.getExecutionContext());

		// Matches, anywhere in the source, every hasAttrDef node whose rdf:resource equals the
		// primary text definition's string form.
		StringBuffer xPathQueryStringBuffer = new StringBuffer(
				"//*[local-name()='hasAttrDef' and");
		xPathQueryStringBuffer.append(" @rdf:resource='");
		xPathQueryStringBuffer.append(primaryTextDefinition);
		xPathQueryStringBuffer.append("']");

		NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom,
				xPathQueryStringBuffer.toString());

		if (nodeList != null) {
			Document targetDOM = parent.getDocument();
			// Runs on the source before copying, so ordered lists carry a type attribute by the
			// time their markup is imported.
			convertNumberedLists(srcDom);

			int nodeListLength = nodeList.getLength();
			for (int i = 0; i < nodeListLength; i++) {
				Node node = nodeList.item(i);
				Node newNode;

				if (node.getNodeType() == Node.TEXT_NODE) {
					// DOM nodes belong to one document, so each match is cloned and imported into
					// the target document before it is appended.
					newNode = targetDOM.importNode(node.cloneNode(true), true);
				} else {
					// A non-text match is replaced by a richTextBody element that holds a copy of
					// the first child of the rdf:value node under the match's parent. Each such
					// match must have an rdf:value sibling with a child.
					newNode = targetDOM.createElement(outputNamespace + ":"
							+ "richTextBody");

					xPathQueryStringBuffer = new StringBuffer("rdf:value");

					NodeList childNodeList = PublishServiceUtil.xPathQuery(
							node.getParentNode(),
							xPathQueryStringBuffer.toString());
					Node primaryText = childNodeList.item(0).getFirstChild();
					newNode.appendChild(targetDOM.importNode(
							primaryText.cloneNode(true), true));
				}
				parent.appendNode(newNode);
			}

			// handle any embedding
			new PubText().embeddArtifacts(parent, context, srcDom);
			return parent;

		}
		return parent;
	}

	/**
	 * Gives each ol element that has a style attribute a type attribute derived from that style,
	 * changing the source DOM in place. For example, "list-style-type: upper-alpha" gives "A". The
	 * tests run in order and the first hit wins. A style naming none of these keywords gives "1".
	 * Lists without a style are left unchanged.
	 */
	protected static void convertNumberedLists(Document srcDOM) {
		NodeList listsNodeList = PublishServiceUtil.xPathQuery(srcDOM,
				"//*[local-name()='ol']");
		for (int i = 0; i < listsNodeList.getLength(); i++) {
			Node listNode = listsNodeList.item(i);

			if (listNode.getAttributes().getNamedItem("style") != null) {
				String type = "1";
				String currentType = listNode.getAttributes()
						.getNamedItem("style").getTextContent();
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

				Attr attribute = srcDOM.createAttribute("type");
				attribute.setValue(type);
				listNode.getAttributes().setNamedItem(attribute);
			}
		}

	}

	/**
	 * Appends ds:aggregatedContent and fills it with one entry per aggregated source resource,
	 * using the processor of pubType. In ETL mode the element is returned empty.
	 */
	protected static final PubElement doAggregatedContent(PubElement artifact,
			PubResourceContext context, int index, Document srcDom,
			PubType pubType, String resourceId, String projectArea)
			throws Exception {
		PubElement aggregatedContent = artifact.addPubElement(
				"ds:aggregatedContent", null);
		// aggregated content is left empty in ETL mode
		if (context.isEtlMode()) {
			return aggregatedContent;
		}
		StringBuffer stringBuffer;

		// For example, index 0 with a child plural of "items" builds
		// "/resources/resource[position()=1]/aggregatedItemsContent/resource". The first letter of
		// the plural is capitalised.
		if (pubType != PubType.RESOURCE) {
			stringBuffer = new StringBuffer(
					"/resources/resource[position()=");
			stringBuffer.append(index + 1);
			stringBuffer.append("]/aggregated");
			stringBuffer
					.append(pubType.childPubType.plural.substring(0, 1)
							.toUpperCase());
			stringBuffer.append(pubType.childPubType.plural.substring(1));
			stringBuffer.append("Content/resource");

		} else {
			// RESOURCE selects every rm:Artifact in the source that carries an rdf:about
			// attribute.
			stringBuffer = new StringBuffer("//rm:Artifact[@rdf:about");
			stringBuffer.append("]");
		}

		// Use case diagrams also pull in the grandchild type's aggregated resources, joined
		// through the XPath union operator "|".
		if (pubType == PubType.USECASEDIAGRAM) {
			stringBuffer.append(" | ");
			stringBuffer.append("/resources/resource[position()=");
			stringBuffer.append(index + 1);
			stringBuffer.append("]/aggregated");
			stringBuffer.append(pubType.childPubType.childPubType.plural
					.substring(0, 1).toUpperCase());
			stringBuffer
					.append(pubType.childPubType.childPubType.plural
							.substring(1));
			stringBuffer.append("Content/resource");
		}

		NodeList nodeList = context.isEtlMode() ? null
				: PublishServiceUtil.xPathQuery(srcDom,
				stringBuffer.toString());
		if (nodeList != null) {
			int nodeListLength = nodeList.getLength();
			for (int i = 0; i < nodeListLength; i++) {
				Element resourceElement = (Element) nodeList.item(i);
				// Each matched element goes to the processor in document order, along with the
				// same aggregatedContent parent.
				pubType.pubAggregatedContentProcessor.doAggregatedContent(
						pubType, context, index, aggregatedContent,
						resourceElement, projectArea);
			}

			// handle any embedding
			new PubText().embeddArtifacts(aggregatedContent, context, srcDom);
			return aggregatedContent;
		}
		return aggregatedContent;

	}

	/**
	 * Rewrites, in place, the rich text children of the (index + 1)-th resource's singular-named
	 * child, under its richTextParent element, into one h:div. Element names are matched by local
	 * name, so any prefix is accepted. When nothing matches, or the element has no children, the
	 * source is left unchanged.
	 */
	protected final static void createDiv(Document srcDom, PubType pubType,
			int index, String pathToResourceNodes) {
		StringBuffer stringBuffer = new StringBuffer(pathToResourceNodes);
		stringBuffer.append("[position()=");
		stringBuffer.append(index + 1);
		stringBuffer.append("]/*[local-name()='");
		stringBuffer.append(pubType.singular.toLowerCase());
		stringBuffer.append("']/*[local-name()='");
		stringBuffer.append(pubType.richTextParent);
		stringBuffer.append("']");
		NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom,
				stringBuffer.toString());
		if ((nodeList != null) && (nodeList.getLength() > 0)) {
			Node parent = nodeList.item(0);
			NodeList childNodeList = parent.getChildNodes();
			if ((childNodeList != null) && (childNodeList.getLength() > 0)) {
				// break out text nodes and rich text nodes
				Node node;
				int childNodesLength = childNodeList.getLength();
				for (int i = 0; i < childNodesLength; i++) {
					node = childNodeList.item(i);
					if (node.getNodeType() == Node.TEXT_NODE) {
						continue;
					} else {
						break;
					}
				}

				// wrap the rich text in an html div element
				Element divElement = null;
				// Created in the source document, so it can be appended back into the same tree
				// without importing.
				divElement = srcDom.createElement("h:div");
				int childNodesLength1 = childNodeList.getLength();
				for (int i = 0; i < childNodesLength1; i++) {
					node = childNodeList.item(i);
					getChildNodeRichText(srcDom, divElement, node);
				}
				// The old children are removed only after all of them have been converted into the
				// div. Then the div becomes the element's only child.
				while (parent.getChildNodes().getLength() > 0) {
					Node child = parent.getFirstChild();
					parent.removeChild(child);
				}
				parent.appendChild(divElement);
			}
		}
	}

	/**
	 * Appends to richTextNode a rewritten copy of node, then recurses into node's children under
	 * the new copy. Text is trimmed, and whitespace-only text is dropped. h1 to h4 become a bold
	 * paragraph. Anchors, non-rendered diagrams and stories, and rte:richtext become styled link
	 * spans. Images get a rewritten src. Lists get their li paragraphs turned into spans. Any
	 * other element is copied with its attributes.
	 */
	private final static void getChildNodeRichText(Document srcDom,
			Node richTextNode, Node node) {
		Node newRichTextNode = null;

		String nodeName = node.getNodeName();
		String localNodeName = node.getLocalName();
		if (node.getNodeType() == Node.TEXT_NODE) {
			if (node.getTextContent().trim().compareTo("") != 0) {
				richTextNode.appendChild(srcDom.createTextNode(node
						.getTextContent().trim()));

			}
		} else if ((nodeName.compareTo("h:h1") == 0)
				|| (nodeName.compareTo("h:h2") == 0)
				|| (nodeName.compareTo("h:h3") == 0)
				|| (nodeName.compareTo("h:h4") == 0)) {
			// headings become a bold paragraph
			Node parNode = richTextNode.appendChild(srcDom
					.createElement("h:p"));
			Node boldNode = parNode.appendChild(srcDom.createElement("h:b"));
			// Heading children are later copied under the h:b, so the heading text becomes bold.
			newRichTextNode = boldNode;
		} else if (nodeName.compareTo("h:a") == 0) {

			// links become a blue, underlined anchor
			String nodeHref = "";
			String nodeTitle = "";
			if (node.hasChildNodes()
					&& (node.getFirstChild().getNodeType() == Node.TEXT_NODE)) {
				nodeHref = PublishServiceUtil.getNodeAttributeValue(node,
						"href");
				// An href starting with "rrc", in any case, is prefixed. For example, "rrc12"
				// becomes the front-side URL followed by "/resources/rrc12".
				if (nodeHref.toLowerCase().startsWith("rrc"))
					nodeHref = Config.getInstance().getRDMFrontSideURL()
							+ "/resources/" + nodeHref;
				// node is switched to its text child, so the recursion at the end finds no
				// children and the anchor text is not copied twice. When the first child is not
				// text, href and title stay empty and the anchor's original children are copied
				// under the span.
				node = node.getFirstChild();
				nodeTitle = " " + node.getTextContent() + " ";

			}
			
			Element dummy = srcDom.createElement("h:span");
			Element uElement = srcDom.createElement("h:u");
			Element spanElement = srcDom.createElement("h:span");
			spanElement.setAttribute("style", "color:#0000ff;");

			uElement.appendChild(spanElement);
			Element aElement = srcDom.createElement("h:a");

			aElement.setAttribute("href", nodeHref);
			Text tElement = srcDom.createTextNode(nodeTitle);
				
			aElement.appendChild(tElement);
			spanElement.appendChild(aElement);
			dummy.appendChild(uElement);
			newRichTextNode = richTextNode.appendChild(dummy);

		} else if (nodeName.compareTo("h:img") == 0) {

			// images get xmlsrc renamed to src and "?accept=none" appended
			Element imgElement = srcDom.createElement("h:img");
			// xmlsrc is copied as src, and any rrc reference is expanded by copyAttributes.
			// "?accept=none" is then appended. For example, xmlsrc "rrc7" becomes the front-side
			// URL followed by "/resources/rrc7?accept=none". The source img must end up with a
			// src, otherwise getNamedItem returns null here.
			copyAttributes(node, imgElement, null, new String[] { "xmlsrc",
					"src" });
			
			imgElement.getAttributes()
					.getNamedItem("src")
					.setTextContent(
							imgElement.getAttributes().getNamedItem("src")
									.getTextContent()
									+ "?accept=none");
			newRichTextNode = richTextNode.appendChild(imgElement);
		} else if (nodeName.equals("rte:diagram") || nodeName.equals("rte:story")) {
			
			// if the diagram or story was embedded, use the rendering attribute for 
			// the src attribute, else we get a link 
			String rendering = PublishServiceUtil.getNodeAttributeValue(node,
					"rendering");
			
			// An embedded diagram or story has a rendering value, which becomes the image source.
			// Without one, the element becomes a link span built from its src and title.
			if (!"".equals(rendering)) {
				Element imgElement = srcDom.createElement("h:img");
				imgElement.setAttribute("src", rendering);
				newRichTextNode = richTextNode.appendChild(imgElement);				
			} else {
			
			
			Element dummy = srcDom.createElement("h:span");
			Element uElement = srcDom.createElement("h:u");
			Element spanElement = srcDom.createElement("h:span");
			spanElement.setAttribute("style", "color:#0000ff;");

			uElement.appendChild(spanElement);
			Element aElement = srcDom.createElement("h:a");

			aElement.setAttribute("href", PublishServiceUtil.getNodeAttributeValue(node,
					"src"));
			Text tElement = srcDom.createTextNode(PublishServiceUtil.getNodeAttributeValue(node,
					"title"));
				
			aElement.appendChild(tElement);
			spanElement.appendChild(aElement);
			dummy.appendChild(uElement);
			newRichTextNode = richTextNode.appendChild(dummy);				
			}

		} else if (nodeName.equals("rte:richtext")) {

			// Rich text references are always written as a link span using their src and title
			// attributes.
			Element dummy = srcDom.createElement("h:span");
			Element uElement = srcDom.createElement("h:u");
			Element spanElement = srcDom.createElement("h:span");
			spanElement.setAttribute("style", "color:#0000ff;");

			uElement.appendChild(spanElement);
			Element aElement = srcDom.createElement("h:a");

			aElement.setAttribute("href", PublishServiceUtil.getNodeAttributeValue(node,
					"src"));
			Text tElement = srcDom.createTextNode(PublishServiceUtil.getNodeAttributeValue(node,
					"title"));
				
			aElement.appendChild(tElement);
			spanElement.appendChild(aElement);
			dummy.appendChild(uElement);
			newRichTextNode = richTextNode.appendChild(dummy);

		} else if ((nodeName.compareTo("h:ul") == 0)
				|| (nodeName.compareTo("h:ol") == 0)) {
			/*
			 * iterating over the list section and replacing the p tag of
			 * each li with a span tag
			 */

			NodeList liNodeList = node.getChildNodes();
			// The source list is changed in place before it is copied: in each li, the first p
			// child is replaced by an h:span that holds the p's children. The recursion at the end
			// then copies the changed children, so the output list has spans where the paragraphs
			// were.
			if (liNodeList != null) {
				int liNodeListLength = liNodeList.getLength();
				for (int i = 0; i < liNodeListLength; i++) {
					Node liNode = liNodeList.item(i);
					if (liNode.getNodeType() == Node.TEXT_NODE) {
						// skip text nodes
					} else {
						// getLocalName returns null for nodes that are not namespace-aware, such
						// as elements created by a DOM Level 1 createElement; they are skipped.
						if ("li".equals(liNode.getLocalName())) {
							// li
							NodeList liChildNodeList = liNode.getChildNodes();
							if (liChildNodeList != null) {
								int liChildNodeListLength = liChildNodeList
										.getLength();
								for (int j = 0; j < liChildNodeListLength; j++) {
									Node liChildNode = liChildNodeList.item(j);
									if (liChildNode.getNodeType() == Node.TEXT_NODE) {
										// skip text nodes
									} else {
										if ("p".equals(liChildNode.getLocalName())) {
							// replace p with a span
							Element spanElement = srcDom
									.createElement("h:span");
							NodeList liGrandChildNodeList = liChildNode
									.getChildNodes();
							if (liGrandChildNodeList != null) {

								// Moves each child out of the p, one at a time, until none remain.
								// Testing hasChildNodes each time keeps the loop correct while the
								// live child list shrinks.
								while (liChildNode.hasChildNodes()) {
									Node liGrandChildNode = liChildNode
											.getFirstChild();
									liChildNode
											.removeChild(liGrandChildNode);
									spanElement
											.appendChild(liGrandChildNode);
								}
								
							}
							
							// The span is inserted before the p and the p is removed afterwards,
							// so the span takes the p's position among the li's children.
							liNode.insertBefore(spanElement,
									liChildNode);							
							liNode.removeChild(liChildNode);
							// only the first p node of an li is replaced
							break;
						}
					}
				}
			}
		}
	}
			}
		}
	// The list element is copied empty, with its attributes. Its changed li children are added by
	// the recursion below.
	Element oulElement = srcDom.createElement(node.getNodeName());
	copyAttributes(node, oulElement, null, null);
	newRichTextNode = richTextNode.appendChild(oulElement);
} else if (localNodeName != null
		&& (localNodeName.equals("richtext") || localNodeName
				.equals("diagram"))) {
	// richtext and diagram elements are not copied
} else {
	// Any other element keeps its name and attributes, including src and href rewriting, and its
	// children are copied by the recursion below.
	Element element = srcDom.createElement(node.getNodeName());
	copyAttributes(node, element, null, null);
	newRichTextNode = richTextNode.appendChild(element);

}

// Children are processed under the new node. Where none was created (text, or skipped richtext and
// diagram), newRichTextNode is null and the children are not copied.
if (newRichTextNode != null && node.hasChildNodes()) {
	NodeList childNodes = node.getChildNodes();
	int childNodesLength = childNodes.getLength();
	for (int i = 0; i < childNodesLength; i++) {
		Node childNode = childNodes.item(i);
		getChildNodeRichText(srcDom, newRichTextNode, childNode);
	}
}
}

/*
 * copy all attributes to specified target, excluding given attributes
 * 
 * @param names - attribute names not to copy
 * 
 * @param substitutions - index 0 = attribute name 1 = substitution
 */
private final static void copyAttributes(Node source, Element target,
		String[] names, String[] substitutions) {
	// A name in names is skipped, checked against the original name. substitutions is read as
	// pairs [old, new, old, new, ...], and the first matching pair renames the attribute, so the
	// array must have an even length.
	NamedNodeMap attributes = source.getAttributes();
	Attr attribute;
	String oldName;
	String newName;
	String value;
	int j;
	if (attributes != null) {
		int attributesLength = attributes.getLength();

		// check if the name is in the names, if so, don't copy
		attributeLoop: for (int i = 0; i < attributesLength; i++) {
			attribute = (Attr) attributes.item(i);
			oldName = attribute.getName();
			newName = oldName;
			if (names != null) {
				for (j = 0; j < names.length; j++) {
					if (oldName.compareTo(names[j]) == 0)
						continue attributeLoop;
				}
			}
			if (substitutions != null) {
				for (j = 0; j < substitutions.length; j = j + 2) {
					if (oldName.compareTo(substitutions[j]) == 0) {
						newName = substitutions[j + 1];
						break;
					}
				}
			}
			value = attribute.getValue();
			// if its a reference, replace with a fully qualified uri
			if ((newName.compareTo("src") == 0)
					|| (newName.compareTo("href") == 0)) {
				// An src or href value is expanded only when the text after "rrc" parses as an
				// int. "rrc42" becomes the front-side URL followed by "/resources/rrc42". "rrcX"
				// and a bare "rrc" throw NumberFormatException and keep their value.
				if (value.startsWith("rrc")) {
					try {
						Integer
								.parseInt(value
										.substring(3));
						// if Integer.parseInt fails, we will not update the
						// src string

						StringBuffer stringBuffer = new StringBuffer(
								Config.getInstance().getRDMFrontSideURL());
						stringBuffer.append("/resources/");
						stringBuffer.append(value);
						value = stringBuffer.toString();
					} catch (NumberFormatException nfe) {
					}
				}

			}
			// Set by plain name, without namespace handling, under the possibly substituted name.
			target.setAttribute(newName, value);
		}
	}
}

	// this holds the state for adding attribute group elements under the
	// attributes element. Each group under the attributes element can only
	// occur once so this prevents duplication.
	private class AttributeGroupMap {

		private Map<String, PubElement> attributeGroupMap = new HashMap<String, PubElement>();

		private PubElement attributesElement;

		AttributeGroupMap(PubElement attributesElement) {
			this.attributesElement = attributesElement;
		}

		/**
		 * The key doubles as the new element's name. Later calls with the same key return the
		 * first element instead of adding a sibling.
		 */
		PubElement add(String attributeGroupKey) {
			if (attributeGroupMap.containsKey(attributeGroupKey)) {
				return attributeGroupMap.get(attributeGroupKey);
			}

			PubElement attributeGroup = attributesElement.addPubElement(
					attributeGroupKey, null);
			attributeGroupMap.put(attributeGroupKey, attributeGroup);
			return attributeGroup;
		}
	}

}
