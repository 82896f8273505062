/*
 * Copies one change log resource from its source RDF model into a shared output model and records
 * in the LoaderContext maps the URIs that later loading must resolve. load drives the work: it
 * finds the project context URI, gets that project's type system, copies the change log tree, and
 * finally picks a source artifact for the log. During the copy, each change entry blank node is
 * routed by its change event to a helper that writes an Info into one of the context maps, keyed
 * by URI. The helpers may also add diff or link value nodes to the copied entry. A later put under
 * the same URI replaces the earlier Info.
 */
package com.ibm.rdm.fronting.server.services.history.internal.loader;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory.CHANGE_EVENT;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.compact.internal.loader.UserDataLoader;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.history.HistoryRestService;
import com.ibm.rdm.fronting.server.services.history.internal.HistoryParams;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Processes the ChangeLog for a particular resource
 * 
 *  Copies the ChangeLog resource and properties from original
 *  ChangeLog Model to the Model for the Changes being reported
 *  to the caller
 *  
 *  Parses the ChangeLog for artifact/link/attribute/attribute value/tag/enum be retrieved
 */

public class BaseChangeLogLoader
{
	/**
	 * Shared state for all loaders of one request; every map written here (attributeMap, tagMap,
	 * folderMap, artifactUriMap, changeLogSourceUriMap) lives in it.
	 */
	private LoaderContext loaderContext;
	
	BaseChangeLogLoader(LoaderContext context)
	{
		this.loaderContext = context;
	}
	
	/**
	 * The order matters: the changeLogSource blank node must exist before
	 * getChangeLogSourceInformationToRetrieve looks it up, and copyProperties must run first
	 * because the source lookup reads change entries and artifacts from the copied resource, not
	 * from the original.
	 */
	public void load(HistoryParams params, Model allChangeLogsModel, Model changeLogResourceModel, String changeLogUri) throws Exception
	{
		Resource originalChangeLogResource = changeLogResourceModel.getResource(changeLogUri);
		
		// copy the changelog resource and basic properties in
		// all changes model
		Resource newChangeLogResource = allChangeLogsModel.getResource(changeLogUri);
		newChangeLogResource.addProperty(RDF.type, RRMHistory.changeLog);
		// A fresh empty blank node; the chosen source artifact is attached under it later as a
		// resource property.
		newChangeLogResource.addProperty(RRMHistory.changeLogSource, allChangeLogsModel.createResource());
		
		String projectUri = getProjectUri(params, originalChangeLogResource);

		// projectUri can come back null from getProjectUri when no owning context, usable project
		// parameter or query result is found.
		IProjectTypeSystem projectTS = Activator.getInstance().getProjectTypeSystem(projectUri, loaderContext.context.getConfiguration());
		// The well-known String attribute type; an attribute change is diffed only when its range
		// type has this type's URL.
		AttributeType strType = projectTS.getWellKnownAttributeType(RRMType.WellKnownAttributeType.String);
		
		// only keep the statements needed
		copyProperties(params, allChangeLogsModel, originalChangeLogResource, newChangeLogResource, projectTS, strType, params.getBaseUri());
		
		getChangeLogSourceInformationToRetrieve(params, newChangeLogResource);
		
	}
	
	/**
	 * Picks the context in priority order: a URI-valued owningContext on the change log; otherwise
	 * the request's project context, unless it contains "_PUBLIC_CONTEXT"; otherwise, only on
	 * repositories that are not 06-aware, a SPARQL lookup of the base resource's resourceContext.
	 * Returns null if none applies.
	 */
	private String getProjectUri(HistoryParams params, Resource originalChangeLogResource) {
		String contextUri = null;
		
		Statement p = originalChangeLogResource.getProperty(RRMHistory.owningContext);
		if ((p != null) && p.getObject().isURIResource()) {
			contextUri = p.getResource().getURI();
		}
		else {
			// first try the project parameter
			String projectContext = params.getProjectContext();
			if ((projectContext != null) && !projectContext.contains("_PUBLIC_CONTEXT")) {
				contextUri = projectContext;
			}
			else if(!RepositoryVersion.is06Aware())
			{
				// this is for changeLogs created before the owningProject was added to them
				String projectContextQueryString =
					  "PREFIX jfs:<http://galbenia.net/xmlns/foundation/1.0/>"+"\n"
					+"SELECT ?resourceContext WHERE { <"+toIriRef(params.getBaseUri())+"> jfs:resourceContext ?resourceContext . }"+"\n";
				// The base URI is escaped by toIriRef before it is spliced between angle brackets,
				// so that characters not allowed in an IRI reference cannot end the IRI early.
				QueryResults results = QueryServiceUtil.querySparql(projectContextQueryString, loaderContext.context, new HashMap(), false, false);
				if ((results != null) && (results.getResults() != null) && (results.getResults().size() > 0)) {
					// When several bindings come back, only the first row is used.
					contextUri = ((Result)results.getResults().get(0)).getBindingByName("resourceContext").getUri();
				}
			}
		}
		
		return contextUri;
	}
	
	/**
	 * Percent-encodes the characters that may not appear inside a SPARQL IRI reference.
	 */
	private static String toIriRef(String uri) {
		// A null URI passes through as null, so the query text would then contain the literal text
		// "null".
		if (uri == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(uri.length());
		for (int i = 0; i < uri.length(); i++) {
			char c = uri.charAt(i);
			// Escapes every control character, the space and the listed delimiters as an uppercase
			// two-digit %XX code, e.g. "a b>" becomes "a%20b%3E"; every other character is copied
			// unchanged.
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				sb.append(String.format("%%%02X", (int) c));
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Recursive copy from currentResource onto newResource. Blank-node objects are always rebuilt
	 * in the target model, whatever their predicate. Literals are always kept. A URI object is
	 * dropped when it equals changeLogType or when the predicate is owningContext.
	 */
	private void copyProperties(HistoryParams params, Model allChangeLogsModel, Resource currentResource, Resource newResource, 
								IProjectTypeSystem projectTypeSystem, AttributeType strType, String u)
	{
		
		StmtIterator it = currentResource.listProperties();
		while (it.hasNext()) {
			Statement stmt = (Statement)it.next();
			RDFNode node = stmt.getObject();
			Property p = stmt.getPredicate();
			if (node.isAnon()) {
				// A new blank node per source blank node, so nested change entries and their value
				// nodes keep their tree shape in the output model.
				Resource newChildResource = allChangeLogsModel.createResource();
				copyProperties(params, allChangeLogsModel, node.asResource(), newChildResource, projectTypeSystem, strType, u);
				newResource.addProperty(p, newChildResource);
				if (RRMHistory.changeEntryProperty.equals(stmt.getPredicate())) {
					// The original statement is passed so that values are read from the source
					// entry, while diffs and link values are written onto the newly copied child.
					updateChangeEntryNode(params, projectTypeSystem, strType, stmt, newChildResource, u);
				}
			}
			else if (!node.isResource() ||
					 (stmt.getResource().equals(RRMHistory.changeLogType) == false &&
					  p.equals(RRMHistory.owningContext) == false))
			{
				newResource.addProperty(p, node);
			}
		}
	}
	
	/**
	 * Reads the entry's changeEvent literal and sends it to the matching map filler. Entries
	 * without a changeEvent are skipped. Enum.valueOf throws IllegalArgumentException for a name
	 * that is not a CHANGE_EVENT constant. Events with no case here, such as COMMENT, are copied
	 * but add nothing to any map.
	 */
	private void updateChangeEntryNode(HistoryParams params, IProjectTypeSystem projectTypeSystem, AttributeType strType, Statement changeEntryStatement, Resource changeEntryResource, String requestedResourceUri) {
		
		Statement p = changeEntryStatement.getObject().asResource().getProperty(RRMHistory.changeEventProperty);
		if ((p == null) || (p.getLiteral() == null)) {
			return;
		}

		String changeEventS = p.getLiteral().toString();
		RRMHistory.CHANGE_EVENT changeEvent = RRMHistory.CHANGE_EVENT.valueOf(changeEventS);
		
		switch(changeEvent) {
			case ATTRIBUTE:
				getAttributePropertiesAndUpdateMap(params, projectTypeSystem, strType, changeEntryStatement, changeEntryResource);
				break;
			// OBJECT_TYPE values go into attributeMap rather than a map of their own; both the
			// current and the previous type URIs are recorded.
			case OBJECT_TYPE:
				getBothValuePropertiesAndUpdateMap(changeEntryStatement, RRMHistory.CHANGE_EVENT.OBJECT_TYPE, loaderContext.attributeMap);
				break;
			case TAG:
				getBothValuePropertiesAndUpdateMap(changeEntryStatement, RRMHistory.CHANGE_EVENT.TAG, loaderContext.tagMap);
				break;
			case FOLDER:
				getBothValuePropertiesAndUpdateMap(changeEntryStatement, RRMHistory.CHANGE_EVENT.FOLDER, loaderContext.folderMap);
				break;
			// All three link events share one handler, which works out the direction again from
			// where the requested base URI sits in the link.
			case LINK:
			case LINK_TO:
			case LINK_FROM:
				getLinkPropertiesAndUpdateMap(changeEntryStatement, requestedResourceUri, changeEntryResource);
				break;
			// ARTIFACT and MODULE_STRUCTURE record only the current value, not the previous one.
			case ARTIFACT:
				getValuePropertyAndUpdateMap(changeEntryStatement, RRMHistory.CHANGE_EVENT.ARTIFACT, loaderContext.artifactUriMap, RRMHistory.valueProperty);
				break;
			case MODULE_STRUCTURE:
				getValuePropertyAndUpdateMap(changeEntryStatement, RRMHistory.CHANGE_EVENT.MODULE_STRUCTURE, loaderContext.artifactUriMap, RRMHistory.valueProperty);
				break;
		}

	}

	/**
	 * Chooses the artifact that the change log is about and attaches it to the changeLogSource
	 * node, recording it in changeLogSourceUriMap as an ARTIFACT Info.
	 */
	private void getChangeLogSourceInformationToRetrieve(HistoryParams params, Resource newChangeLogResource) {
		
		IConfig config = (IConfig)ServiceManager.getService(this, IConfig.class);
		// Only artifacts whose URI starts with this prefix count as served by the resources
		// service; with front-side URL F and fronting name N the prefix is F/N.
		String resourcesUrl = config.getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getFrontingName();

		// get the changelog source resource to update
		Statement changeLogSourceStmt = newChangeLogResource.getProperty(RRMHistory.changeLogSource);
		
		// get the first change entry available, this indicates the source artifact for the changelog
		Statement changeEntryStmt = null;
		// Stops at the first entry whose event is not FOLDER. If every entry is a FOLDER,
		// changeEntryStmt is left holding the last one, which then takes the TAG/COMMENT/FOLDER
		// branch below.
		StmtIterator it = newChangeLogResource.listProperties(RRMHistory.changeEntryProperty);
		while (it.hasNext()) {
			changeEntryStmt = (Statement)it.next();
			
			// get the change event
			Statement p = changeEntryStmt.getObject().asResource().getProperty(RRMHistory.changeEventProperty);
			CHANGE_EVENT changeEvent = CHANGE_EVENT.valueOf(p.getLiteral().toString());
			if (changeEvent != CHANGE_EVENT.FOLDER) {
				// if the change entry is a FOLDER, keep looking
				break;
			}
		}

		// A log with no change entries gets no source resource at all.
		if ((changeEntryStmt == null) || (changeEntryStmt.getObject() == null)) {
			// no change entries?
			return;
		}
		Info info = new Info();
		info.setChangeEvent(CHANGE_EVENT.ARTIFACT);
		
		// get the change event to get the type of the first change in the log
		Statement p = changeEntryStmt.getObject().asResource().getProperty(RRMHistory.changeEventProperty);
		CHANGE_EVENT changeEvent = CHANGE_EVENT.valueOf(p.getLiteral().toString());
		switch (changeEvent) {
			case TAG:
			case COMMENT:
			case FOLDER:
				// for a tag/comment/folder change, use the first artifact
				// that is served by the resources service
				StmtIterator sit = newChangeLogResource.listProperties(RRMHistory.artifactProperty);
				// Scans artifact statements in iteration order and uses the first URI under the
				// resources prefix; if none matches, the break leaves the source node empty.
				while (sit.hasNext()) {
					Statement stmt = (Statement)sit.next();
					RDFNode artifactNode = stmt.getObject();
					if ((artifactNode != null) && (artifactNode.isURIResource())) {
						String artifactUriString = artifactNode.asResource().getURI();
						if (artifactUriString.startsWith(resourcesUrl)) {
							changeLogSourceStmt.getObject().asResource().addProperty(RRMHistory.resourceProperty, 
									newChangeLogResource.getModel().createResource(artifactUriString));
							loaderContext.changeLogSourceUriMap.put(artifactUriString, info);
							return;
						}
					}
				}
				break;
			case LINK:
			case LINK_FROM:
			case LINK_TO:
				String linkUriSubjectString = null;
				Statement stmt = changeEntryStmt.getObject().asResource().getProperty(RDF.subject);
				if (stmt != null) {
					linkUriSubjectString = stmt.getResource().getURI();
				}
				String linkUriObjectString = null;
				stmt = changeEntryStmt.getObject().asResource().getProperty(RDF.object);
				if (stmt != null) {
					linkUriObjectString = stmt.getResource().getURI();
				}
				String reqUri = params.getBaseUri();
				String artifactUri = null;
				// Prefers the end of the link that equals the requested base URI; the subject is
				// tested before the object, so a link from the resource to itself resolves to the
				// subject.
				if ((linkUriSubjectString != null) && linkUriSubjectString.equals(reqUri)) {
					artifactUri = linkUriSubjectString;
				}
				else if ((linkUriObjectString != null) && linkUriObjectString.equals(reqUri)) {
					artifactUri = linkUriObjectString;
				}
				// The optional binding.concept request parameter is a second candidate, checked
				// against subject and object in the same order.
				if (artifactUri == null) {
					// try the binding uris
					String binding = (String)params.internalGetParameter("binding.concept");
					if (binding != null) {
						if ((linkUriSubjectString != null) && linkUriSubjectString.equals(binding)) {
							artifactUri = linkUriSubjectString;
						}
						else if ((linkUriObjectString != null) && linkUriObjectString.equals(binding)) {
							artifactUri = linkUriObjectString;
						}
					}
				}
				// When neither end matches, the base URI itself becomes the source, so a link
				// entry always produces a source resource.
				if (artifactUri == null) {
					// fall back to the requested resource
					artifactUri = reqUri;
				}
				changeLogSourceStmt.getObject().asResource().addProperty(RRMHistory.resourceProperty, 
						newChangeLogResource.getModel().createResource(artifactUri));
				loaderContext.changeLogSourceUriMap.put(artifactUri, info);
				return;
			default:
				// Jena's getProperty returns a single artifact statement, so when several are
				// present only one is used, and it must be a URI resource.
				Statement artifactStmt = newChangeLogResource.getProperty(RRMHistory.artifactProperty);
				if ((artifactStmt != null) && (artifactStmt.getObject() != null) && (artifactStmt.getObject().isURIResource())) {
					String artifactUriString = artifactStmt.getObject().asResource().getURI();
					changeLogSourceStmt.getObject().asResource().addProperty(RRMHistory.resourceProperty, 
							newChangeLogResource.getModel().createResource(artifactUriString));
					loaderContext.changeLogSourceUriMap.put(artifactUriString, info);
				}
				break;
		}
		
	}

	/**
	 * Records the changed attribute definition as ATTRIBUTE, replacing any earlier Info under that
	 * URI. It then reads current and previous values, which also registers enum and user URIs. For
	 * string attributes it adds a text diff to the copied entry. With detailsType=all and a
	 * PrimaryText change, it also queues the source URIs as REQUIREMENT.
	 */
	private void getAttributePropertiesAndUpdateMap(HistoryParams params, IProjectTypeSystem projectTypeSystem, AttributeType strType, Statement changeEntryStatement, Resource newResource)
	{
		Resource changeEntryResource = changeEntryStatement.getObject().asResource();
		String changedConceptUri = getChangeSubjectResourceUri(changeEntryResource);
		if (changedConceptUri == null) {
			return;
		}
		Info info = new Info();
		info.setChangeEvent(CHANGE_EVENT.ATTRIBUTE);
		// This put happens before the value reads, so the enum handling in
		// getAttributeValuesAndUpdateMap can reuse this Info when the enum base URI equals the
		// attribute URI.
		loaderContext.attributeMap.put(changedConceptUri, info);
		
		try {
			String currentContent = getAttributeValuesAndUpdateMap(changeEntryResource, RRMHistory.valueProperty);
			String previousContent = getAttributeValuesAndUpdateMap(changeEntryResource, RRMHistory.previousValueProperty);
			AttributeType attrType = projectTypeSystem.getAttributeTypeFromAttributeDefinitionRange(changedConceptUri);

			// A diff is computed only when the attribute's range is the String type and at least
			// one side has content, so an attribute added or removed still diffs against a null
			// side.
			if ((attrType != null) && 
					(strType != null) && 
					strType.getUrl().equals(attrType.getUrl()) &&
					((currentContent != null) || (previousContent != null))) {
				String attributeDiff = TextDiffer.getDiff(currentContent, previousContent, false);

				newResource.addProperty(RRMHistory.diffProperty, attributeDiff);
			}
		} catch (RuntimeException e) {
			// Diff failures are logged at debug level only; the entry is still returned without a
			// diffProperty.
			HistoryRestService.logger.debug("Unable to determine difference between two values", e);
		}
		
		// if detailsType=all then we need to return additional information if the changelog 
		// contains PrimaryText changes
		if(params.isDetailsAll()) {
			try {
				// check whether this attribute is the PrimaryText attribute
				String primaryTextAttrDefUrl = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText).getUrl();
				// The attribute URI is passed through LoaderUtil.stripOffParamOnly before it is
				// compared with the PrimaryText definition URL.
				if(primaryTextAttrDefUrl != null && primaryTextAttrDefUrl.equals(LoaderUtil.stripOffParamOnly(changedConceptUri))) {
					// if PrimaryText is being set then capture the source information if 
					// available so that we can return it in a follow-on request
					Statement sourceChangeSubjectUriStmt = changeEntryResource.getProperty(RRMHistory.sourceUriProperty);
					if(sourceChangeSubjectUriStmt != null && sourceChangeSubjectUriStmt.getObject().isURIResource() ) {
						String sourceUri = sourceChangeSubjectUriStmt.getResource().getURI();
						info = new Info();
						info.setChangeEvent(CHANGE_EVENT.REQUIREMENT);
						loaderContext.attributeMap.put(sourceUri, info);
					}
					Statement previousSourceChangeSubjectUriStmt = changeEntryResource.getProperty(RRMHistory.previousSourceUriProperty);
					if(previousSourceChangeSubjectUriStmt != null && previousSourceChangeSubjectUriStmt.getObject().isURIResource() ) {
						String previousSourceUri = previousSourceChangeSubjectUriStmt.getResource().getURI();
						info = new Info();
						info.setChangeEvent(CHANGE_EVENT.REQUIREMENT);
						loaderContext.attributeMap.put(previousSourceUri, info);
					}
				}
			}
			catch(Exception e) {
				// Any failure here is printed and swallowed, so the attribute entry already
				// recorded above stays in the map.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null when the value property is missing or is a literal. Otherwise it walks
	 * rdf:value statements; each literal overwrites stringValue, so the last literal wins, and a
	 * value made only of URIs yields null. URI values are recorded as side effects.
	 */
	private String getAttributeValuesAndUpdateMap(Resource changeEntryResource, Property valueProperty) {
		String stringValue = null;
		
		// get changed value
		Statement valueResourceStmt = changeEntryResource.getProperty(valueProperty);
		if ((valueResourceStmt != null) && valueResourceStmt.getObject().isResource()) {
			// get rdf:value
			StmtIterator sit = valueResourceStmt.getObject().asResource().listProperties(RDF.value);
			while (sit.hasNext()) {
				Statement rdfval = (Statement)sit.next();
				if (rdfval.getObject().isLiteral()) {
					RDFDatatype literalDatatype = rdfval.getObject().asLiteral().getDatatype();
					// xsd:time literals use their lexical form; all other literals use the string
					// form of their parsed Java value.
					if (XSDDatatype.XSDtime.equals(literalDatatype)) {
						// time values are kept in their lexical form
						stringValue = rdfval.getLiteral().getLexicalForm();
					}
					else {
						stringValue = rdfval.getLiteral().getValue().toString();
					}
				}
				else if (rdfval.getObject().isURIResource()) {
					String resourceUri = rdfval.getObject().asResource().getURI();
					if (resourceUri.contains("#")) {
						// typically an enum
						String baseUri = LoaderUtil.stripOffFragment(resourceUri);
						// The enum literal name is the text after the last '#', e.g. "red" for
						// "...#red"; the Info is keyed by the URI with its fragment stripped.
						String type = resourceUri.substring(resourceUri.lastIndexOf('#')+1);
						Info info = loaderContext.attributeMap.get(baseUri);
						if (info == null) {
							info = new Info();
							info.setChangeEvent(CHANGE_EVENT.ATTRIBUTE);
						}
						if (info.typeEnumMap == null) {
							info.typeEnumMap = new HashMap<>();
						}
						// Only the key is recorded here; the null value is a slot for a later
						// lookup to fill.
						info.typeEnumMap.put(type, null);
						loaderContext.attributeMap.put(baseUri, info);
					} else if (resourceUri.startsWith(UserDataLoader.USER_URL_PREFIX)) {
						// User URIs are added only when absent, so an existing Info for the same
						// user keeps its event and data.
						Info info = loaderContext.attributeMap.get(resourceUri);
						if (info == null) {
							info = new Info();
							info.setChangeEvent(CHANGE_EVENT.ATTRIBUTE);
							loaderContext.attributeMap.put(resourceUri, info);
						}
					}
				}
			}
		}
		else {
			return null;
		}
		return stringValue;
	}
	
	/**
	 * Registers the link type URI, then, if the requested resource is one end of the link, sets
	 * the stored Info's direction. It adds the other end as a value node on the copied entry and
	 * queues internal URIs for retrieval as REQUIREMENT.
	 */
	private void getLinkPropertiesAndUpdateMap(Statement changeEntryStatement, String resourceUri, Resource newResource) {
		
		Resource changeEntryResource = changeEntryStatement.getObject().asResource();
		String linkTypeUri = getChangeSubjectResourceUri(changeEntryResource);
		if (linkTypeUri == null) {
			return;
		}
		Info info = new Info();
		info.setChangeEvent(CHANGE_EVENT.LINK_TO);
		// The same Info object stays in the map, so the setChangeEvent calls below change the
		// stored entry's direction in place.
		loaderContext.attributeMap.put(linkTypeUri, info);

		// first make sure we know what the current resourceUri is
		if (resourceUri == null) {
			return;
		}
		
		Statement object = changeEntryResource.getProperty(RDF.object);
		Statement subject = changeEntryResource.getProperty(RDF.subject);
		String subjectUriString = null;
		String objectUriString = null;
		if (subject != null) {
			subjectUriString = subject.getResource().getURI();
		}
		if (object != null) {
			objectUriString = object.getResource().getURI();
		}
		if ((subjectUriString != null) &&
			(objectUriString != null)) {
			String linkResourceUriString = null;
			// Object is tested first: a link whose object is the requested resource is incoming
			// (LINK_FROM) and its subject is reported; otherwise a matching subject makes it
			// outgoing (LINK_TO).
			if (objectUriString.equals(resourceUri)) {
				linkResourceUriString = subjectUriString;
				info.setChangeEvent(CHANGE_EVENT.LINK_FROM);
			}
			else if (subjectUriString.equals(resourceUri)) {
				linkResourceUriString = objectUriString;
				info.setChangeEvent(CHANGE_EVENT.LINK_TO);
			}
			if (linkResourceUriString == null) {
				// does not apply to this resource
				// shouldn't get in here because this would mean that the resource requested
				// has changed but for some reason we couldn't tell which resource in the link
				// was the one requested
				return;
			}

			// The other end is wrapped in a blank value node carrying rdf:value, the same shape
			// that getValuePropertyAndUpdateMap reads for other events.
			Resource linkValueResource = newResource.getModel().createResource();
			newResource.addProperty(RRMHistory.valueProperty, linkValueResource);
			linkValueResource.addProperty(RDF.value, newResource.getModel().createResource(linkResourceUriString));

			// A new Info is created here, so the link type entry keeps its LINK_FROM or LINK_TO
			// event.
			if (LoaderUtil.isInternalURI(linkResourceUriString)) {
				// we need to retrieve the target resource for the link
				info = new Info();
				info.setChangeEvent(CHANGE_EVENT.REQUIREMENT);
				loaderContext.attributeMap.put(linkResourceUriString, info);
			}
		}
	}
	
	/**
	 * Follows changeSubject to its resource property and returns that URI, or null when either
	 * step is missing or the target is not a URI resource.
	 */
	private String getChangeSubjectResourceUri(Resource changeEntryResource)
	{
		String changedConceptUri = null;
		
		Statement changeSubjectUriStmt = changeEntryResource.getProperty(RRMHistory.changeSubjectProperty);
		if (changeSubjectUriStmt != null) {
			// changed subject resource is the concept changed
			Statement changeSubjectResourceUriStmt = changeSubjectUriStmt.getResource().getProperty(RRMHistory.resourceProperty);
			if ((changeSubjectResourceUriStmt != null) && (changeSubjectResourceUriStmt.getObject().isURIResource())) {
				changedConceptUri = changeSubjectResourceUriStmt.getResource().getURI();
			}
		}
		
		return changedConceptUri;
	}
	
	/**
	 * Both the current and previous values go into the same map with the same event, so a tag,
	 * folder or type that was removed is resolved as well as the one that was added.
	 */
	private void getBothValuePropertiesAndUpdateMap(Statement changeEntryStatement, CHANGE_EVENT changeEvent, Map<String, Info> map) {
		getValuePropertyAndUpdateMap(changeEntryStatement, changeEvent, map, RRMHistory.valueProperty);
		getValuePropertyAndUpdateMap(changeEntryStatement, changeEvent, map, RRMHistory.previousValueProperty);
	}

	/**
	 * Only a URI rdf:value on the value node is recorded, with a fresh Info that replaces any
	 * earlier entry for that URI in the given map.
	 */
	private void getValuePropertyAndUpdateMap(Statement changeEntryStatement, CHANGE_EVENT changeEvent, Map<String, Info> map, Property valuePropertyToGet) {
		Statement valuePropertyStmt = changeEntryStatement.getObject().asResource().getProperty(valuePropertyToGet);
		if ((valuePropertyStmt != null) && valuePropertyStmt.getObject().isResource()) {
			Statement sit = valuePropertyStmt.getObject().asResource().getProperty(RDF.value);
			if ((sit != null) && (sit.getObject().isURIResource())) {
				String object = sit.getObject().asResource().getURI();
				Info info = new Info();
				info.setChangeEvent(changeEvent);
				map.put(object, info);
			}
		}
	}

}
