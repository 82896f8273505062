package com.ibm.rqm.oslc;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.xml.transform.Sources;
import com.ibm.rqm.defects.service.internal.rest.ICmIntegrationRestService;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.handler.AbstractGetHandler;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.internal.util.ContentReader;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.service.OslcNamespacePrefixMapper;
import com.ibm.rqm.oslc.xml.rdf.ObjectFactory;
import com.ibm.rqm.planning.common.ICategorizedItem;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;

import org.apache.commons.lang3.StringEscapeUtils;

public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements IMultivaluedPropertyManager<T>, IOslcConstants {

	/**
	 * UUID values of items to attach and to detach, produced by the getAddRemoveDetails variants.
	 */
	protected class AddRemoveDetails {
		public String[] addUUIDs;
		public String[] removeUUIDs;
	}

	protected final ObjectFactory rdfObjectFactory = new ObjectFactory();
	protected final com.ibm.rqm.oslc.xml.oslc_qm.ObjectFactory qmObjectFactory = new com.ibm.rqm.oslc.xml.oslc_qm.ObjectFactory();
	protected final com.ibm.rqm.oslc.xml.dcterms.ObjectFactory dcObjectFactory = new com.ibm.rqm.oslc.xml.dcterms.ObjectFactory();
	protected final OslcNamespacePrefixMapper prefixMapper = new OslcNamespacePrefixMapper();

	protected abstract Model getResourceShape(IOslcServiceUri uri, boolean prefScheme);
		
	protected abstract IOslcLifecycleManager<?> getPropertyLifecycleManager(String propertyName);
		
	protected abstract IOslcService getOslcService();



	@Override
	protected void activate() {
		// The factory must be assigned before makeTemplates runs, because makeTemplates compiles
		// the stylesheet with it.
		super.activate();
		transformerFactory = makeTransformerFactory();
		absolutifyUrlsXsl = makeTemplates(
				"handler/absolutify-urls.xsl",
				AbstractGetHandler.class.getClassLoader()		
		);
	}

	@Override
	protected void deactivate() {
		transformerFactory = null;
		absolutifyUrlsXsl = null;
		super.deactivate();
	}
	
	private IMappingContentService getMappingContentService() {
		return (IMappingContentService) getService(IMappingContentService.class);
	}

	private IContentService getContentService() {
		return (IContentService) getService(IContentService.class);
	}

	private SAXTransformerFactory transformerFactory;

	private Templates absolutifyUrlsXsl;

	/**
	 * With a null class loader, JAXP loads the named Xalan class through the thread context class
	 * loader. The SAX subtype is needed by ContentReader.make.
	 */
	private SAXTransformerFactory makeTransformerFactory() {
		// force use of Xalan
		return (SAXTransformerFactory) TransformerFactory.newInstance(
			"org.apache.xalan.processor.TransformerFactoryImpl", null
		);
	}

	private Templates makeTemplates(String path, ClassLoader classloader) {
		try {
			Source stylesheet = Sources.fromClasspath(path, classloader);
			return transformerFactory.newTemplates(stylesheet);
		} catch (TransformerConfigurationException e) {
			// Configuration errors become unchecked, so activation fails if the stylesheet cannot
			// be compiled.
			throw new RuntimeException(e);
		}
	}


	/**
	 * This relies on the fields set in activate; it returns a new reader on every call.
	 */
	protected ContentReader makeContentReader() {
		return ContentReader.make(
				getPublicRepositoryURL(),
				getMappingContentService(),
				getContentService(),
				transformerFactory,
				absolutifyUrlsXsl
		);
	}
	
	
	/**
	 * By default addToProperty and replaceProperty do nothing and getProperty
	 * throws OslcLifecycleOperationException - these methods may be overridden
	 * by subclasses to provide appropriate implementations of these capabilities.
	 */
	@Override
	public void addToProperty(IOslcServiceUri uri, Object jaxbObject) throws OslcLifecycleOperationException, TeamRepositoryException {
	}

	@Override
	public Object getProperty(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException {		
		throw new OslcLifecycleOperationException("lifecycle manager does not support getProperty operation");
	}

	@Override
	public void replaceProperty(IOslcServiceUri uri, Object jaxbObject) throws OslcLifecycleOperationException, TeamRepositoryException {		
	}

	
	
	/**
	 * Defaults to an existing artifact with no link listener.
	 */
	protected void reconcileLinks(String linkTypeId, IItemHandle itemHandle, Resource resource, Property property, IProjectAreaHandle paHandle) throws TeamRepositoryException {
		reconcileLinks(linkTypeId, itemHandle, resource, property, paHandle, false, null);
	}

	protected void reconcileLinks(String linkTypeId, IItemHandle itemHandle, Resource resource, Property property, IProjectAreaHandle paHandle, boolean isNewArtifact) throws TeamRepositoryException {
		reconcileLinks(linkTypeId, itemHandle, resource, property, paHandle, isNewArtifact, null);
	}
	
	/**
	 * This method reads the requested updates to the link set from the new artifact description
	 * and makes the appropriate adjustments to the current set of saved links. 
	 */
	protected void reconcileLinks(String linkTypeId, IItemHandle itemHandle, Resource resource, Property property, IProjectAreaHandle paHandle, boolean isNewArtifact, ILinkListener linkListener) throws TeamRepositoryException {
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);

		// The difference covers whole models, but only statements on this resource and property
		// are listed afterwards, so unrelated triples in the request have no effect.
		Model newLinksModel = resource.getModel();
		Model existingLinksModel = RdfUtils.getDefaultModel();
		
		/*
		 * Get back URIs for all existing links and save them in a map for use below
		 */
		Map<URI,List<ILink>> existingLinksMap = new HashMap<URI,List<ILink>>();
		
		// existing links are only looked up for artifacts that are not new
		if (!isNewArtifact) {

			// Several links can share one target, so each target URI maps to a list.
			final List<ILink> existingLinks = Util.findLinksFrom(linkTypeId, itemHandle, linkServiceLibrary);
			for (ILink link : existingLinks) {
				IReference targetRef = link.getTargetRef();
				// The map key and the model resource are built from the same string, so the URI
				// read back from a statement at the delete step matches the key exactly.
				String targetURIStr = targetRef.createURI().toString();
				URI targetURI = URI.create(targetURIStr);
				Resource newResource = existingLinksModel.createResource(targetURIStr);
				// Existing links are written with the same subject and property as the incoming
				// description, so the two model differences below compare like triples and a
				// target present in both is left untouched.
				existingLinksModel.add(resource, property, newResource);
				List<ILink> links = existingLinksMap.get(targetURI);
				if (links == null) {
					links = new ArrayList<ILink>();
					existingLinksMap.put(targetURI, links);
				}
				links.add(link);
			}
			
			/*
			 * The next thing we need to do is to delete all of the links that exist in the old list
			 * of links but not the new list
			 */
			Model deleteLinksModel = existingLinksModel.difference(newLinksModel);
			StmtIterator stmtIter = deleteLinksModel.listStatements(resource, property, (RDFNode) null);
			while (stmtIter.hasNext()) {
				Statement stmt = stmtIter.next();
				URI targetURI = URI.create(stmt.getResource().getURI());
					// Every target in deleteLinksModel came from existingLinksModel, which was
					// filled in step with existingLinksMap, so this lookup always finds a list.
					// All links sharing that target are deleted together, each with its own audit
					// event and listener call.
					for (ILink existingLink : existingLinksMap.get(targetURI)) {
						linkServiceLibrary.deleteLink(existingLink);
						String eventS = Messages.getServerString("LifecycleManagerClearedLink", new Object[] { linkTypeId, targetURI.toString() });
						auditSvc.createEvent(itemHandle, eventS);
						if (linkListener != null) linkListener.handleLinkDeleted(linkTypeId, itemHandle, targetURI, paHandle);
					}
				}
		}
		
		/*
		 * Now do the same thing to figure out which links need to be created for the new list
		 */
		Model createLinksModel = newLinksModel.difference(existingLinksModel);
		StmtIterator stmtIter = createLinksModel.listStatements(resource, property, (RDFNode) null);
		Property titleProperty = createLinksModel.createProperty("http://purl.org/dc/terms/", "title"); //$NON-NLS-1$ //$NON-NLS-2$
		
		while (stmtIter.hasNext()) {
			Statement stmt = stmtIter.next();
			String targetURIStr = stmt.getResource().getURI();
			URI targetURI = URI.create(stmt.getResource().getURI());
			
			String label = targetURIStr;
			
			// A dcterms:title attached to the reified link statement becomes the label; it is
			// HTML-escaped and then shortened. A missing or blank title leaves the target URI as
			// the label.
			Resource reified = createLinksModel.getAnyReifiedStatement(stmt);
			if (reified != null) {
				Statement linkDescription = reified.getProperty(titleProperty);
				if (linkDescription != null) {
					String descAsString = linkDescription.getString();
					if (descAsString != null && descAsString.trim().length() > 0) {
						label = StringEscapeUtils.escapeHtml4(descAsString);
						label = Util.trimToSmallString(label);
					}
				}
			}
			
			Util.createLink(linkTypeId, itemHandle, null, targetURI, label, linkService, auditSvc);
			if (linkListener != null) linkListener.handleLinkCreated(linkTypeId, itemHandle, targetURI, paHandle);
		}		
	}

	protected void reconcileCmIntegrationLinks(String linkTypeId, IItemHandle itemHandle, Resource resource, Property property, IProjectAreaHandle paHandle, boolean isNewArtifact) throws TeamRepositoryException {
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		ICmIntegrationRestService cmIntegrationService = (ICmIntegrationRestService) getService (ICmIntegrationRestService.class);

		Model newLinksModel = resource.getModel();
		Model existingLinksModel = RdfUtils.getDefaultModel();
		
		/*
		 * Get back URIs for all existing links and save them in a model for use below
		 */
		// existing links are only looked up for artifacts that are not new
		if (!isNewArtifact) {

			final List<ILink> existingLinks = Util.findLinksTo(linkTypeId, itemHandle, linkServiceLibrary);
			for (ILink link : existingLinks) {
				// Links here are found pointing at the item, so the remote end is the source
				// reference. Only URI references with a non-null URI enter the comparison; any
				// other source is ignored.
				IReference targetRef = link.getSourceRef();
				if (targetRef.isURIReference()) {
					URI targetURI = ((IURIReference) targetRef).getURI();
					if (targetURI != null) {
						Resource newResource = existingLinksModel.createResource(targetURI.toString());
						existingLinksModel.add(resource, property, newResource);
					}
				}
			}
			
			/*
			 * Make list of all links to be deleted the same way we create links model 
			 */
			List<String> deleteLinks = new ArrayList<>();
			Model deleteLinksModel = existingLinksModel.difference(newLinksModel);
			StmtIterator stmtIter = deleteLinksModel.listStatements(resource, property, (RDFNode) null);
			while (stmtIter.hasNext()) {
				Statement stmt = stmtIter.next();
				deleteLinks.add(stmt.getResource().getURI());
			}
			
			// This runs whenever the artifact is not new, even when nothing is stale and the array
			// is empty.
			String[] wiRefs = new String[deleteLinks.size()];
			wiRefs = deleteLinks.toArray(wiRefs);
			deleteCmIntegrationCRLinks(itemHandle, linkTypeId, property.getLocalName(), wiRefs);
		}	
		/*
		 * We add all new links in the same way we handled first part of this method
		 */
		Model createLinksModel = newLinksModel.difference(existingLinksModel);
		StmtIterator stmtIter = createLinksModel.listStatements(resource, property, (RDFNode) null);
		Property titleProperty = createLinksModel.createProperty("http://purl.org/dc/terms/", "title"); //$NON-NLS-1$ //$NON-NLS-2$
		
		while (stmtIter.hasNext()) {
			Statement stmt = stmtIter.next();
			String targetURIStr = stmt.getResource().getURI();
			
			String label = targetURIStr;
			
			Resource reified = createLinksModel.getAnyReifiedStatement(stmt);
			if (reified != null) {
				Statement linkDescription = reified.getProperty(titleProperty);
				if (linkDescription != null) {
					String descAsString = linkDescription.getString();
					if (descAsString != null && descAsString.trim().length() > 0) {
						// Unlike reconcileLinks, the escaped title is not shortened before it is
						// posted.
						label = StringEscapeUtils.escapeHtml4(descAsString);
					}
				}
			}
			ICmIntegrationRestService.ParamsPostNewLink postNewLink = new ICmIntegrationRestService.ParamsPostNewLink();
			postNewLink.cmUri = targetURIStr;
			postNewLink.itemId = itemHandle.getItemId().getUuidValue();
			postNewLink.summary = label;
			postNewLink.linkType = linkTypeId;
			cmIntegrationService.postNewLink(postNewLink);
		}		
	}
	
	/**
	 * This method deletes all links, should only be used in the case where all links are to be
	 * deleted
	 */
	protected void deleteLinks(String linkTypeId, IItemHandle itemHandle, String propertyName) throws TeamRepositoryException {
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);

		// Every link of this type from the item is removed without reading any request content;
		// each removal is audited.
		final List<ILink> existingLinks = Util.findLinksFrom(linkTypeId, itemHandle, linkServiceLibrary);
		for (ILink link : existingLinks) {
			IReference targetRef = link.getTargetRef();
			String targetURIStr = targetRef.createURI().toString();
			linkServiceLibrary.deleteLink(link);
			String eventS = Messages.getServerString("LifecycleManagerClearedLink", new Object[] { linkTypeId, targetURIStr }); 
			auditSvc.createEvent(itemHandle, eventS);
		}
	}
	
	/**
	 * Given desired contents of resource object, determine the category changes required to the
	 * resource in order to bring it into the desired state.
	 */
	protected AddRemoveDetails getCategoryAddRemoveDetails(ICategorizedItem catItem, Resource resource, IProjectAreaHandle projectArea, String categoryScope, IQueryService querySvc, IIntegrationService integrationSvc) throws OslcLifecycleOperationException, TeamRepositoryException {
		// Current categories are reduced to UUID strings so they can be compared with the UUIDs
		// named in the resource.
		List<ICategoryHandle> currCatHandles = catItem.getCollections();
		List<String> currCatUuids = new ArrayList<String>();
		for (ICategoryHandle currCatHandle : currCatHandles) {
			currCatUuids.add(currCatHandle.getItemId().getUuidValue());
		}
		List<String> categoryUuids = getCategoryUUIDs(resource, projectArea, categoryScope, querySvc, integrationSvc);
		AddRemoveDetails details = getAddRemoveDetails(categoryUuids, currCatUuids);
		return details;
	}
	
		
	protected AddRemoveDetails getIntegrationResourceAddRemoveDetails(List<? extends IItemHandle> handles, Resource resource, String propertyNsUri, String propertyName, boolean allowMany, IIntegrationService integrationSvc) throws TeamRepositoryException {
		List<String> currentUuids = new ArrayList<String>();
		for (IItemHandle handle : handles) currentUuids.add(handle.getItemId().getUuidValue());
		
		Model model = resource.getModel();
		Property p = model.createProperty(propertyNsUri, propertyName);
		List<Statement> statements = model.listStatements(resource, p, (RDFNode) null).toList();
		
		// The prefixed name is used only to build error messages.
		String prefix = prefixMapper.getPreferredPrefix(propertyNsUri, propertyNsUri, true);
		if (prefix == null) prefix = model.getNsPrefixURI(propertyNsUri);
		String prefixedName = prefix + ':' + propertyName;
		
		// Single-valued properties reject more than one statement before any resolution is
		// attempted.
		if (!allowMany && statements.size() > 1) throw new OslcInvalidXMLException("Only one instance of property allowed: " + prefixedName);
		
		List<String> addedUuids = new ArrayList<String>();
		
		for (Statement statement : statements) {
			IItemHandle itemHandle = null;
			// Any failure, including the exception thrown just below, is rethrown with the same
			// message. A URI that resolves to no item is skipped without error.
			try {
				Resource itemResource = statement.getObject().asResource();
				if (itemResource.isURIResource()) {
					IIntegrationServiceURI uri = integrationSvc.resolveHref(new URI(itemResource.getURI()));
					itemHandle = integrationSvc.resolve(uri);
					if (itemHandle != null) addedUuids.add(itemHandle.getItemId().getUuidValue());
				}
				else {
					throw new OslcInvalidXMLException(prefixedName + " properties must provide a resource with integration service URL.");
				}
			}
			catch (Exception e) {
				throw new OslcInvalidXMLException(prefixedName + " properties must provide a resource with integration service URL.", e);
			}
		}
		
		AddRemoveDetails details = getAddRemoveDetails(addedUuids, currentUuids);
		return details;
	}
	
	
	/**
	 * Sets are used only for membership tests. Output keeps input order and repeats duplicates,
	 * e.g. new [a, b, b] and old [a, c] give add [b, b] and remove [c].
	 */
	protected AddRemoveDetails getAddRemoveDetails(List<String> newList, List<String> oldList) {
		AddRemoveDetails details = new AddRemoveDetails();
		Set<String> newSet = new HashSet<String>(newList);
		Set<String> oldSet = new HashSet<String>(oldList);
		
		List<String> removeList = new ArrayList<String>();
		List<String> addList = new ArrayList<String>();
		
		for (String oldE : oldList) {
			if (!newSet.contains(oldE)) {
				removeList.add(oldE);
			}
		}
		for (String newE : newList) {
			if (!oldSet.contains(newE)) {
				addList.add(newE);
			}
		}
		
		details.addUUIDs = (String[]) addList.toArray(new String[addList.size()]);
		details.removeUUIDs = (String[]) removeList.toArray(new String[removeList.size()]);
		
		return details;
	}
	
	
	/**
	 * Given desired contents of resource object, determine the actual changes required to the
	 * resource in order to bring it into the desired state.
	 */
	protected AddRemoveDetails getAddRemoveDetails(Resource resource, Property property, List<? extends IItemHandle> currentHandles, IProjectAreaHandle paHandle) throws TeamRepositoryException {
		IOslcService oslcSvc = getOslcService();
		AddRemoveDetails details = new AddRemoveDetails();
		Model newUUIDsModel = resource.getModel();
		Model existingUUIDsModel = RdfUtils.getDefaultModel();
				
		for (IItemHandle handle : currentHandles) {
			IOslcServiceUri existingReferenceUri = oslcSvc.createResourceUri(paHandle, handle.getItemType(), handle.getItemId());
			Resource referencedResource = existingUUIDsModel.createResource(existingReferenceUri.toString());
			existingUUIDsModel.add(resource, property, referencedResource);
		}
		
		Model addUUIDsModel = newUUIDsModel.difference(existingUUIDsModel);
		List<Statement> addUUIDStmts = addUUIDsModel.listStatements(resource, property, (RDFNode) null).toList();
		// Slots stay null for objects without a URI, such as blank nodes, so the array can hold
		// null entries.
		details.addUUIDs = new String[addUUIDStmts.size()];
		for (int i = 0; i < addUUIDStmts.size(); i++) {
			Statement stmt = addUUIDStmts.get(i);
			String resourceUriStr = stmt.getResource().getURI();
			if (resourceUriStr != null) {
				IOslcServiceUri resourceUri = oslcSvc.createUri(resourceUriStr);
				// Only URIs that address a single resource are accepted; any other request type
				// rejects the whole update.
				if (resourceUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) { //invalid link type
					throw new OslcInvalidXMLException("invalid link" + resourceUri);
				} else {
					details.addUUIDs[i] = resourceUri.getItemId().getUuidValue();
				}
			}
			
		}
		
		Model removeUUIDsModel = existingUUIDsModel.difference(newUUIDsModel);
		List<Statement> removeUUIDsStmts = removeUUIDsModel.listStatements(resource, property, (RDFNode) null).toList();
		details.removeUUIDs = new String[removeUUIDsStmts.size()];
		for (int i = 0; i < removeUUIDsStmts.size(); i++) {
			Statement stmt = removeUUIDsStmts.get(i);
			String resourceUriStr = stmt.getResource().getURI();
			if (resourceUriStr != null) {
				IOslcServiceUri resourceUri = oslcSvc.createUri(resourceUriStr);
				if (resourceUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) { //invalid link type
					throw new OslcInvalidXMLException("invalid link" + resourceUri);
				} else {
					details.removeUUIDs[i] = resourceUri.getItemId().getUuidValue();
				}
			}
		}
		
		return details;
	}
	
	
	
	
	/**
	 * A URI object is looked up directly. Otherwise the node must carry a foaf:Person whose
	 * resource has a foaf:account literal holding the user id; only the first of each is read, and
	 * null is returned when either is absent.
	 */
	protected IContributorHandle getContributor(Statement statment) throws TeamRepositoryException {
		IContributorService contribSvc = (IContributorService) getService(IContributorService.class);
		IContributorHandle contributor = null;
		RDFNode rdfNode = statment.getObject();
		
		if (rdfNode.isURIResource()) {
			String contributorUri = rdfNode.asResource().getURI();
			contributor = contribSvc.getContributorForURI(contributorUri);
		}
		else {
			Model model = statment.getModel();
			Resource resource = rdfNode.asResource();
			Property personProperty = model.createProperty("http://xmlns.com/foaf/0.1/", "Person");
			StmtIterator personIter = model.listStatements(resource, personProperty, (RDFNode) null);
			if (personIter.hasNext()) {
				Resource personResource = personIter.next().getResource();
				Property accountProperty = model.createProperty("http://xmlns.com/foaf/0.1/", "account");
				StmtIterator accountIter = model.listStatements(personResource, accountProperty, (RDFNode) null);
				if (accountIter.hasNext()) {
					Statement accountStatement = accountIter.next();
					String userId = accountStatement.getString();
					contributor = contribSvc.fetchContributorByUserId(userId);
				}
			}
		}
		
		return contributor;
	}
	
	
	/**
	 * A null contributor adds nothing.
	 */
	protected void addContributorToResource(Resource resource, Model model, Property property, IContributorHandle contributor) throws TeamRepositoryException {
		if (contributor != null) {
			IContributorService contribSvc = (IContributorService) getService(IContributorService.class);
			String contributorUri = contribSvc.getURIForContributor(contributor);
			Resource contributorResource = model.createResource(contributorUri);
			resource.addProperty(property, contributorResource);
		}
	}
}
