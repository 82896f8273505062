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
import com.ibm.rqm.integration.service.utils.ContentReader;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.service.OslcNamespacePrefixMapper;
import com.ibm.rqm.oslc.xml.rdf.ObjectFactory;
import com.ibm.rqm.planning.common.ICategorizedItem;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.string.StringUtils;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;

import org.apache.commons.lang3.StringEscapeUtils;

public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements IMultivaluedPropertyManager<T>, IOslcConstants {
    
	/**
	 * Result of comparing requested against current UUIDs; the flag marks whether anything is
	 * added or removed.
	 */
	protected class AddRemoveDetails {
        public String[] addUUIDs;
        public String[] removeUUIDs;
        public boolean isAddedOrRemoved;
    }
	
	protected final ObjectFactory rdfObjectFactory = new ObjectFactory();
    protected final com.ibm.rqm.oslc.xml.oslc_qm.ObjectFactory qmObjectFactory = new com.ibm.rqm.oslc.xml.oslc_qm.ObjectFactory();
    protected final com.ibm.rqm.oslc.xml.dcterms.ObjectFactory dcObjectFactory = new com.ibm.rqm.oslc.xml.dcterms.ObjectFactory();
	protected final OslcNamespacePrefixMapper prefixMapper = new OslcNamespacePrefixMapper();

    private SAXTransformerFactory transformerFactory;
    private Templates absolutifyUrlsXsl;
    
    protected abstract Model getResourceShape(IOslcServiceUri uri, boolean useProxy);
    protected abstract IOslcLifecycleManager<?> getPropertyLifecycleManager(String propertyName);
    protected abstract IOslcService getOslcService();
    
    protected void activate() {
        super.activate();
        // The factory must exist before the stylesheet is compiled on the next line.
        transformerFactory = makeTransformerFactory();
        // A stylesheet that fails to compile surfaces as a RuntimeException and stops activation.
        absolutifyUrlsXsl = makeTemplates("handler/absolutify-urls.xsl", AbstractGetHandler.class.getClassLoader());
    }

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


    private SAXTransformerFactory makeTransformerFactory() {
        // A fixed Xalan implementation is requested instead of the platform default, so Xalan must
        // be on the classpath.
        return (SAXTransformerFactory) TransformerFactory.newInstance(
                        "org.apache.xalan.processor.TransformerFactoryImpl", null);
    }

    private Templates makeTemplates(String path, ClassLoader classloader) {
        try {
            Source stylesheet = Sources.fromClasspath(path, classloader);
            return transformerFactory.newTemplates(stylesheet);
        } catch (TransformerConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Valid only between activate and deactivate, since the factory and stylesheet are null
     * outside that span.
     */
    protected ContentReader makeContentReader() {
        return ContentReader.make(getPublicRepositoryURL(), getMappingContentService(), getContentService(),
                transformerFactory, absolutifyUrlsXsl);
    }

    public void addToProperty(IOslcServiceUri uri, Object object) throws OslcLifecycleOperationException, TeamRepositoryException {
    	// do nothing
    }
    
    public Object getProperty(IOslcServiceUri uri)
            throws OslcLifecycleOperationException, TeamRepositoryException {
        throw new OslcLifecycleOperationException("lifecycle manager does not support getProperty operation");
    }

    public void replaceProperty(IOslcServiceUri uri, Object object) throws OslcLifecycleOperationException, TeamRepositoryException {
    	// do nothing
    }
    
	/**
	 * Treats the artifact as existing and uses no listener or configuration URI.
	 */
	protected void reconcileLinks(String linkTypeId, IItemHandle itemHandle, Resource resource, Property property, IProjectAreaHandle paHandle) throws TeamRepositoryException {
		reconcileLinks(linkTypeId, itemHandle, resource, property, paHandle, false, null);
	}
	
	protected void reconcileLinks(String linkTypeId, IItemHandle itemHandle, Resource resource, Property property, IProjectAreaHandle paHandle, 
				boolean isNewArtifact) throws TeamRepositoryException {
		reconcileLinks(linkTypeId, itemHandle, resource, property, paHandle, isNewArtifact, null);
	}
	
	protected void reconcileLinks(String linkTypeId, IItemHandle itemHandle, Resource resource, Property property, IProjectAreaHandle paHandle, 
				boolean isNewArtifact, ILinkListener linkListener) throws TeamRepositoryException {
		reconcileLinks(linkTypeId, itemHandle, resource, property, paHandle, isNewArtifact, linkListener, null);
	}

	/**
	 * Makes the stored outgoing links of the given type match the targets of the property on the
	 * resource: removes stale links first, then creates missing ones, reporting each change to the
	 * audit log, the listener and the subclass hooks. The listener and the configuration URI may
	 * be null.
	 */
	protected void reconcileLinks(String linkTypeId, IItemHandle itemHandle, Resource resource, Property property, IProjectAreaHandle paHandle, 
				boolean isNewArtifact, ILinkListener linkListener, String gcConfigUri) throws TeamRepositoryException {
            
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		// Delete links that are not supposed to be there
		Model newLinksModel = resource.getModel();
		Model existingLinksModel = RdfUtils.getDefaultModel();
		
		Map<URI, List<ILink>> existingLinksMap = new HashMap<>();
		
		if (!isNewArtifact) { // Existing links only exist if not new artifact
			for (ILink link : Util.findLinksFrom(rSvc, linkTypeId, itemHandle, linkServiceLibrary)) {
				
				String targetURIStr = link.getTargetRef().createURI().toString();
				URI targetURI = URI.create(targetURIStr);
				
				Resource newResource = existingLinksModel.createResource(targetURIStr);
				// The existing links are rebuilt as statements with the same subject and property
				// as the submitted ones, so that the model difference matches on target URI alone.
				existingLinksModel.add(resource, property, newResource);
				
				List<ILink> existingLinks = existingLinksMap.get(targetURI);
				if (existingLinks == null) {
					existingLinks = new ArrayList<>();
					existingLinksMap.put(targetURI, existingLinks);
				}
				
				existingLinks.add(link);
			}
			
			// Links to remove are those present on the server but absent from the submitted
			// resource; comparing whole models means a URI spelled differently in the request
			// counts as a removal plus an addition.
			Model deleteLinksModel = existingLinksModel.difference(newLinksModel);
			StmtIterator stmtIter = deleteLinksModel.listStatements(resource, property, ((RDFNode) null));
			
			List<String> removedLinks = new ArrayList<>();
			while (stmtIter.hasNext()) {
				Statement stmt = (Statement) stmtIter.next();
				
				URI targetURI = URI.create(stmt.getResource().getURI());
				if (canDeleteRemoteLink(linkTypeId, itemHandle, targetURI)) {
					
					// A target URI reaching here always has a list: the delete model is existing
					// minus new, so each statement came from a link recorded in the loop above,
					// and every link sharing that URI is deleted together.
					for (ILink existingLink : existingLinksMap.get(targetURI)) {
						linkServiceLibrary.deleteLink(existingLink);
					
						String eventS = Messages.getServerString("LifecycleManagerClearedLink", new Object[]{linkTypeId, targetURI.toString()});
						auditSvc.createEvent(itemHandle, eventS);
						
						if (linkListener != null) {
							linkListener.handleLinkDeleted(linkTypeId, itemHandle, targetURI, paHandle, gcConfigUri);
						}
						
						// A URI is added once per deleted link, so it appears more than once in
						// the notification when several links shared that target.
						removedLinks.add(targetURI.toString());	
					}
				}
			}
			// Subclasses are notified only when at least one link was removed, and only after all
			// deletions and audit events are done.
			if (removedLinks.size() > 0) {
				notifyOnLinksRemoved(linkTypeId, itemHandle, removedLinks, paHandle);
			}
		}
    	
    	// Create new links that needs to be added
    	Model createLinksModel = newLinksModel.difference(existingLinksModel);
		StmtIterator stmtIter = createLinksModel.listStatements(resource, property, ((RDFNode) null));
		Property titleProperty = createLinksModel.createProperty("http://purl.org/dc/terms/", "title");
		
		List<String> addedLinks = new ArrayList<>();
		while (stmtIter.hasNext()) {
			Statement stmt = (Statement) stmtIter.next();
			
			String targetURIStr = stmt.getResource().getURI();
			URI targetURI = URI.create(stmt.getResource().getURI());
			String label = targetURIStr;
			
			// A title attached to the reified link statement becomes the link label; without it,
			// or when it is blank, the label stays the target URI.
			Resource reified = createLinksModel.getAnyReifiedStatement(stmt);
			if (reified != null) {
				Statement linkDescription = reified.getProperty(titleProperty);
				if (linkDescription != null) {
					String descAsString = linkDescription.getString();
					if (descAsString != null && descAsString.trim().length() > 0) {
						// The title is unescaped and then trimmed to the small-string limit before
						// use as the label.
						label = Util.unescapeHTML(descAsString);
						label = Util.trimToSmallString(label);
					}
				}
			}
			
			Util.createLink(linkTypeId, itemHandle, null, targetURI, label,
					linkService, auditSvc);
			
			if (linkListener != null) {
				linkListener.handleLinkCreated(linkTypeId, itemHandle, targetURI, paHandle, gcConfigUri);
			}
			
			addedLinks.add(targetURI.toString());
		};
		
		if (addedLinks.size() > 0) {
			notifyOnLinksAdded(linkTypeId, itemHandle, addedLinks, paHandle);
		}
	}
	
	/**
	 * Check if remote link can be deleted
	 * @param linkTypeId
	 * @param sourceItem
	 * @param targetURI
	 * @throws TeamRepositoryException
	 */
	protected boolean canDeleteRemoteLink(String linkTypeId, IItemHandle sourceItem, URI targetURI) throws TeamRepositoryException {
		return true;
	}

	/**
	 * Allow sub classes to implement notify on links added handler
	 * @param linkTypeId
	 * @param itemHandle
	 * @param targetLinks
	 * @param paHandle
	 * @throws TeamRepositoryException
	 */
	protected void notifyOnLinksAdded(String linkTypeId, IItemHandle itemHandle, List<String> targetLinks, IProjectAreaHandle paHandle) throws TeamRepositoryException {
		
	}

	/**
	 * Allow sub classes to implement notify on links removed handler
	 * @param linkTypeId
	 * @param itemHandle
	 * @param targetLinks
	 * @param paHandle
	 * @throws TeamRepositoryException
	 */
	protected void notifyOnLinksRemoved(String linkTypeId, IItemHandle itemHandle, List<String> targetLinks, IProjectAreaHandle paHandle) throws TeamRepositoryException {
		
	}
	
	/**
	 * Same add/remove reconciliation as reconcileLinks, but deletions and creations go through the
	 * CM integration service, and the removed targets are deleted as one batch before any new link
	 * is posted.
	 */
	protected void reconcileCmIntegrationLinks(IOslcServiceUri oslcServiceUri, String linkTypeId, IItemHandle itemHandle, Resource resource, Property property, IProjectAreaHandle paHandle,
			boolean isNewArtifact) throws TeamRepositoryException {
            
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		ICmIntegrationRestService cmIntegrationService = (ICmIntegrationRestService) getService(ICmIntegrationRestService.class);
		
		// Delete links that are not supposed to be there
		Model newLinksModel = resource.getModel();
		Model existingLinksModel = RdfUtils.getDefaultModel();
		
		if (!isNewArtifact) { // Existing links only exist if not new artifact
			// Unlike the plain link reconciliation, these links are looked up by their target,
			// with the change request as the link source.
			for (ILink defectLink : Util.findLinksTo(linkTypeId, itemHandle, linkServiceLibrary)) {
				IReference defectReference = defectLink.getSourceRef();
				// Only URI references with a non-null URI are compared; other sources are never
				// deleted or recreated here.
				if (defectReference.isURIReference()) {
					URI defectUri = ((IURIReference)defectReference).getURI();
					if (defectUri != null) {
						Resource newResource = existingLinksModel.createResource(defectUri.toString());
						existingLinksModel.add(resource, property, newResource);
					}
				}
			}
			
			List<String> deleteLinks = new ArrayList<String>();
	    	Model deleteLinksModel = existingLinksModel.difference(newLinksModel);
			StmtIterator stmtIter = deleteLinksModel.listStatements(resource, property, ((RDFNode) null));
			while (stmtIter.hasNext()) {
				Statement stmt = (Statement) stmtIter.next();		
				deleteLinks.add(stmt.getResource().getURI());
			}
			
			// The array may be empty; deletion and the subclass hook are still called in that
			// case.
			String[] wiRefs = new String[deleteLinks.size()];
			wiRefs = deleteLinks.toArray(wiRefs);
			
			deleteCmIntegrationCRLinks(itemHandle, linkTypeId, property.getLocalName(), wiRefs);
			handleArtifactSpecificCmIntegrationLinksDeletion(linkTypeId, itemHandle, wiRefs, property, paHandle);
		}
    	
    	// Create new links 
    	Model createLinksModel = newLinksModel.difference(existingLinksModel);
		StmtIterator stmtIter = createLinksModel.listStatements(resource, property, ((RDFNode) null));
		Property titleProperty = createLinksModel.createProperty("http://purl.org/dc/terms/", "title");
		while (stmtIter.hasNext()) {
			Statement stmt = (Statement) stmtIter.next();
			String targetURIStr = stmt.getResource().getURI();
			String label = targetURIStr;
			Resource reified = createLinksModel.getAnyReifiedStatement(stmt);
			if (reified != null) {
				Statement linkDescription = reified.getProperty(titleProperty);
				if (linkDescription != null) {
					String descAsString = linkDescription.getString();
					if (descAsString != null && descAsString.trim().length() > 0) {
						// Here the title is HTML-escaped rather than unescaped, and is not
						// trimmed, before it is sent as the summary.
						label = StringEscapeUtils.escapeHtml4(descAsString);
					}
				}
			}
			
			ICmIntegrationRestService.ParamsPostNewLink postNewLink = new ICmIntegrationRestService.ParamsPostNewLink();
			postNewLink.cmUri = targetURIStr;
			postNewLink.itemId = itemHandle.getItemId().getUuidValue();
			postNewLink.summary = label;
			postNewLink.linkType = linkTypeId;
			
			String globalConfigurationContextUri = oslcServiceUri.getGlobalConfigurationContextUri();
			// The configuration value is sent only when a global configuration context is set on
			// the request.
			if (StringUtils.isSet(globalConfigurationContextUri)) {
				postNewLink.gcConfigValue = globalConfigurationContextUri;
			}
			
			postNewLink.projectAreaItemId = paHandle.getItemId().getUuidValue();
			cmIntegrationService.postNewLink(postNewLink);
			
			handleArtifactSpecificCmIntegrationLinksAddition(oslcServiceUri, linkTypeId, itemHandle, targetURIStr, label, paHandle);
		};
	}
	
	protected void handleArtifactSpecificCmIntegrationLinksAddition(IOslcServiceUri oslcServiceUri, String linkTypeId, IItemHandle itemHandle, 
			String targetUri, String label, IProjectAreaHandle paHandle) throws TeamRepositoryException {
		// implemented by extending classes
	}

	protected void handleArtifactSpecificCmIntegrationLinksDeletion(String linkTypeId, IItemHandle itemHandle, String[] wiRefs, 
			Property property, IProjectAreaHandle paHandle) throws TeamRepositoryException {
		// implemented by extending classes
	}
	/**
	 * Delete all links with specified type id from the item
	 * @param linkTypeId
	 * @param itemHandle
	 * @param propertyName
	 * @throws TeamRepositoryException
	 */
	protected void deleteLinks(String linkTypeId, IItemHandle itemHandle, String propertyName) throws TeamRepositoryException {
		
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		for (ILink link : Util.findLinksFrom(rSvc, linkTypeId, itemHandle, linkServiceLibrary)) {
		
			String targetURIStr = link.getTargetRef().createURI().toString();
			
			linkServiceLibrary.deleteLink(link);
			
			String eventS = Messages.getServerString("LifecycleManagerClearedLink", new Object[]{linkTypeId, targetURIStr});
			auditSvc.createEvent(itemHandle, eventS);
		}
		
	}

	protected void deleteQualityTaskLinks(String linkTypeId, IItemHandle testArtifactItemHandle) throws TeamRepositoryException {
		deleteQualityTaskLinks(linkTypeId, testArtifactItemHandle, null);
	}

	/**
	 * With a null URI every incoming link of the type is removed; otherwise only links whose
	 * source equals that URI.
	 */
	protected void deleteQualityTaskLinks(String linkTypeId, IItemHandle testArtifactItemHandle, URI qualityTaskUri) throws TeamRepositoryException {
		
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IAuditEventService auditEventService = (IAuditEventService) getService(IAuditEventService.class);
		
		for (ILink link : Util.findLinksTo(linkTypeId, testArtifactItemHandle, linkServiceLibrary)) {
			
			URI sourceUri = link.getSourceRef().createURI();
			if (qualityTaskUri == null || sourceUri.equals(qualityTaskUri)) {
				linkServiceLibrary.deleteLink(link);
				auditEventService.createEvent(testArtifactItemHandle, com.ibm.rqm.planning.service.internal.rest.Messages.getClientString("History_WorkItemRemoved", new Object[] {sourceUri.toString()}));
			}
		}
	}
    
        /*
         * Used for getting lists of categories already set on an item and new ones to be set that can be used to
         * determine which category associations to add and remove to achieve the new state
         */
        protected AddRemoveDetails getCategoryAddRemoveDetails(ICategorizedItem catItem, Resource resource, IProjectAreaHandle projectArea, String categoryScope, IQueryService querySvc, IIntegrationService integrationSvc, ICategoryTypeRestService categoryTypeRestService) throws OslcLifecycleOperationException, TeamRepositoryException {
            List<ICategoryHandle> currCatHandles = catItem.getCollections();
            List<String> currCatUuids = new ArrayList<String>();
            
            IRepositoryItemService repositoryItemService = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
            for(ICategoryHandle currCatHandle : currCatHandles) {
                // Each category is fetched in full so archived ones can be left out of the current
                // set; archived associations are therefore never reported for removal.
                ICategory category = (ICategory) repositoryItemService.fetchItem(currCatHandle, IRepositoryItemService.COMPLETE);
                if(!category.isArchived()) {
                    currCatUuids.add(currCatHandle.getItemId().getUuidValue());
                }
            }
            
            /*
             * Compute the list of category UUID's
             */
            List<String> categoryUuids = getCategoryUUIDs(resource, projectArea, categoryScope, querySvc, integrationSvc, categoryTypeRestService);
            
            // The requested UUIDs are compared with the current, non-archived ones.
            AddRemoveDetails details = getAddRemoveDetails(categoryUuids, currCatUuids, true);
            
            return details;
        }
        
        /**
         * Compares the items currently held with those referenced by the property on the resource;
         * each value must be a URI that resolves through the integration service.
         */
        protected AddRemoveDetails getIntegrationResourceAddRemoveDetails(List<? extends IItemHandle> handles, Resource resource, String propertyNsUri, String propertyName, boolean allowMany, IIntegrationService integrationSvc) throws TeamRepositoryException {
            List<String> currentUuids = new ArrayList<String>();
            for(IItemHandle handle : handles) {
                currentUuids.add(handle.getItemId().getUuidValue());
            }
            
            Model model = resource.getModel();
            Property p = model.createProperty(propertyNsUri, propertyName);
            List<Statement> statements = model.listStatements(resource, p, ((RDFNode)null)).toList();
            
            // Falls back to the prefix declared in the model when the mapper has none; if both are
            // missing the message reads "null:" before the name.
            String prefix = prefixMapper.getPreferredPrefix(propertyNsUri, propertyNsUri, true);
            if ( null == prefix ) {
                    prefix = model.getNsURIPrefix(propertyNsUri);
            }
            
            String prefixedName = prefix + ":" + propertyName;
            
            // A single-valued property given more than once is rejected before any URI is
            // resolved.
            if(!allowMany && (statements.size() > 1)) {
                throw new OslcInvalidXMLException("Only one instance of property allowed: " + prefixedName);
            }
            
            List<String> addedUuids = new ArrayList<String>();

            for (Statement statement : statements) {
                IItemHandle itemHandle = null;

                try {

                    Resource itemResource = statement.getObject().asResource();

                    if (itemResource.isURIResource()) {
                        IIntegrationServiceURI uri = integrationSvc.resolveHref(new URI(itemResource.getURI()));
                        itemHandle = integrationSvc.resolve(uri);
                        // URIs that do not resolve to an item are skipped silently, so they can
                        // neither add nor keep an association.
                        if(itemHandle != null) {
                            addedUuids.add(itemHandle.getItemId().getUuidValue());
                        }
                    } else {
                        throw new OslcInvalidXMLException(prefixedName + " properties must provide a resource with integration service URL.");    
                    }
                }
                catch (Exception e) {
                    throw new OslcInvalidXMLException(prefixedName + " properties must provide a resource with integration service URL.", e);
                }
            }
            
            AddRemoveDetails details = getAddRemoveDetails(addedUuids, currentUuids, false);
            return details;
        }
}
