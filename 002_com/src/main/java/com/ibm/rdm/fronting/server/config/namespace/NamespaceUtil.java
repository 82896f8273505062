/*
 * Makes sure that each JFS-backed service in the service-info registry has a StorageArea in the
 * JFS storage server whose RDF content matches the current configuration. run walks the registry
 * and passes each JFS-backed ServiceInfo to createNamespace. createNamespace checks whether the
 * area's URL exists, then deletes and re-creates it, creates it, or compares and updates it,
 * depending on that check and the replace flag. buildStorageArea builds the wanted content, and
 * getFrontsideNamespaceURL supplies the front-side URL used in that content and in log messages.
 * Every storage request is made as the preauthorized functional user.
 */
package com.ibm.rdm.fronting.server.config.namespace;

import com.google.common.base.Throwables;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public class NamespaceUtil {
	
	/**
	 * Sent as Content-Type on both the create and the update request.
	 */
	private static final String NAMESPACE_CONTENTTYPE = HttpContentTypes.RdfXml.getMimeType();
	
	/**
	 * Our logger
	 */
	private static Log logger = LogFactory.getLog(NamespaceUtil.class);
	
	/**
	 * Update all the StorageArea namespaces in the backend JFS server that might be affected by the fronting server configuration.
	 * 
	 * @param replace if true, then we should replace existing StorageAreas with whatever info we have for them.
	 */
	public static void run(boolean replace) {
		
		// Get the service info registry
		IServiceInfoRegistry serviceInfoReg = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
		
		// Loop through all the known services
		for (ServiceInfo serviceInfo : serviceInfoReg.listRegisteredServiceInfos()) {
			
			// If it's JFS-based
			if (serviceInfo.isBackedByJfsStorage()) {
				
				// Process this service's StorageArea
				createNamespace(serviceInfo, replace);
			}
		}
	}
	
	/**
	 * The existence check turns CHECK's outcome into an HTTP-style code: 200 when execute returns
	 * normally, 404 on NotFoundException and 410 on GoneException. Any other exception from the
	 * check leaves the method at once.
	 */
	public static void createNamespace(ServiceInfo serviceInfo, boolean replace) {
		
		
		logger.debug("Processing Storage Area: " + serviceInfo.getStorageName());
		
		// Does this StorageArea exist? (rc holds the HTTP status)
		int rc=0;
		try {
			// No separator is inserted between the storage base URL and the storage name, so the
			// area's URL is their plain concatenation.
			IServiceRequest serviceRequest = IStorageService.CHECK.create(new StorageParams().setURI(Config.getInstance().getJFSStorageUrl() + serviceInfo.getStorageName()).setPreauthorizedUser());
			serviceRequest.execute();
			rc = 200;
			
			logger.debug("    Storage Area found: " + serviceInfo.getStorageName());
			
		} catch (NotFoundException e) {
			rc = 404;
			
			logger.debug("    Storage Area NOT found: " + serviceInfo.getStorageName());
			
		} catch (GoneException e) {
			rc = 410;
			
			logger.debug("    Storage Area GONE: " + serviceInfo.getStorageName());
			
		}
		// Exactly one flag ends up set. For example, replace=false with rc=410 sets create,
		// replace=true with rc=200 sets remove (which sets create below), and replace=false with
		// rc=200 sets update.
		boolean remove=false, create=false, update=false;
		
		// Replacing and exists so gotta remove it first
		if (replace && rc==200) remove=true;
		
		// Doesn't exist so create it
		else if (rc!=200) create=true;
		
		// No replacement and does exists, then let's update it
		else if (!replace) update=true;
		
		if (remove) {
			logger.debug("    Storage Area being DELETED: " + serviceInfo.getStorageName());
			
			// A failed delete is not caught, so it ends the method before anything is re-created.
			IServiceRequest serviceRequest = IStorageService.DELETE.create(new StorageParams().setURI(Config.getInstance().getJFSStorageUrl() + serviceInfo.getStorageName()).setPreauthorizedUser());
			serviceRequest.execute();
			// Re-creating right after the delete is what makes replace produce a fresh area with
			// the new content.
			create=true;
		}
		
		String frontsideURL = getFrontsideNamespaceURL(serviceInfo);
		Model namespaceContent = buildStorageArea(serviceInfo);
		
		if (create) {
			logger.debug("    Storage Area being CREATED: " + serviceInfo.getStorageName());
			
			// Create the StorageArea.
			StorageParams s = new StorageParams();
			// Creation posts to the storage base URL itself and names the new area through
			// setName, while the other requests address the area's own URL.
			s.setURI(Config.getInstance().getJFSStorageUrl());
			s.setModel(namespaceContent);
			s.setContentType(NAMESPACE_CONTENTTYPE);
			s.setName(serviceInfo.getStorageName());
			s.setPreauthorizedUser();
			s.setDontVersion(true);
			IServiceRequest serviceRequest = IStorageService.CREATE.create(s);

			try {
				serviceRequest.execute();

				String name = serviceInfo.getFrontingName();
				// The message that shows the front-side URL is used only when a fronting name is
				// set, the same condition under which buildStorageArea writes jfs:frontsideURL.
				if(name!=null) {
					String message = NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).Configuration_StorageArea_w_FrontingName_Created, serviceInfo.getStorageName(), frontsideURL);
					logger.info(message);
				} else {
					String message = NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).Configuration_StorageArea_wo_FrontingName_Created, serviceInfo.getStorageName());
					logger.info(message);
				}
				
			} catch (Exception e) {
				String message = NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).Configuration_StorageArea_Not_Created, serviceInfo.getStorageName());
				logger.error(message);
				// Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked
				// ones in a RuntimeException, so after logging the failure leaves run and the
				// remaining services are not processed.
				Throwables.propagate(e);
			}
		}
		
		else if (update) {
			logger.debug("    Storage Area being UPDATED: " + serviceInfo.getStorageName());
			
			// Update the StorageArea.
			
			// Get the current Namespace content
			IServiceRequest serviceRequest = IStorageService.RETRIEVE.create(new StorageParams().setURI(Config.getInstance().getJFSStorageUrl() + serviceInfo.getStorageName()).setPreauthorizedUser());
			// A failed retrieve is not caught here, unlike the parse failure below.
			IServiceResponse serviceResponse = serviceRequest.execute();
			logger.debug("    Storage Area content successfully retrieved: " + serviceInfo.getStorageName());
			
			Model existingContent = null;
			try {
				// A parse failure is only logged and leaves existingContent null, which sends the
				// code into the update branch rather than stopping it.
				existingContent = (Model)serviceResponse.getAdapter(Model.class);
				logger.debug("    Storage Area content successfully parsed into a Jena Model: " + serviceInfo.getStorageName());
			}
			catch (RuntimeException ex) {
				String message = NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).Configuration_StorageArea_Retrieve_Failed, serviceInfo.getStorageName());
				logger.error(message, ex);
			}
			
			// Is it the same as the current?
			if (existingContent!=null && existingContent.isIsomorphicWith(namespaceContent)) {
				String message = NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).Configuration_StorageArea_Found, serviceInfo.getStorageName());
				logger.info(message);
			}
			
			// Nope.  Guess we need to update it.
			else {
				StorageParams s = new StorageParams();
				s.setURI(Config.getInstance().getJFSStorageUrl() + serviceInfo.getStorageName());
				s.setModel(namespaceContent);
				s.setContentType(NAMESPACE_CONTENTTYPE);
				// If-Match "*" matches any current version, so the update needs no ETag from the
				// retrieve above.
				s.setIfMatches("*");
				s.setPreauthorizedUser();
				serviceRequest = IStorageService.UPDATE.create(s);

				try {
					serviceRequest.execute();
					
					String message = NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).Configuration_StorageArea_Updated, serviceInfo.getStorageName(), frontsideURL);
					logger.info(message);
				} catch (Exception e) {
					String message = NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).Configuration_StorageArea_Not_Updated, serviceInfo.getStorageName());
					logger.error(message);
					Throwables.propagate(e);
				}
			}
		}
		
		else {
			String message = NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).Configuration_StorageArea_Found, serviceInfo.getStorageName());
			logger.info(message);
		}
	}
	
	
	/**
	 * Called to compute what the frontsideURI for the StorageArea node should be
	 */
	private static String getFrontsideNamespaceURL(ServiceInfo serviceInfo) {
		
		// With no fronting name the service name is used, so base URL B and service name n give B
		// + "/" + n before the JPI mapping is tried.
		String name = serviceInfo.getFrontingName();
		// If no fronting name was provided, then use the service name.
		if (name == null) name = serviceInfo.getServiceName();
		
		String frontsideJPI = Config.getInstance().getRDMFrontSideURL() + "/" + name;
		try {
			// Convert the frontsideURI to a JPI if possible
			IJPIMappingService jpiMappingService = Config.getInstance().getJPIMappingService();
			// Any exception here, including one from getJPIMappingService, keeps the unmapped URL
			// and is logged only at debug level.
			frontsideJPI = jpiMappingService.urlToJpi(frontsideJPI);
		}
		catch (Exception e) {
			logger.debug("Could not load JPIMappingService when modifying storage areas, using default frontingURI ->"+frontsideJPI, e);
		}
		
		return frontsideJPI;
	}
	
	/**
	 * Build up a model for the StorageArea object.
	 */
	private static Model buildStorageArea(ServiceInfo serviceInfo) {
		Model m = RRMModel.initialiseRRMModel(new XmlNamespaces[] {XmlNamespaces.Jfs, XmlNamespaces.Rdf, XmlNamespaces.Rdfs});
		// The empty URI makes the StorageArea a relative resource, typed jfs:StorageArea, that
		// stands for the document it is stored in.
		Resource storageArea = m.createResource("", m.getResource(XmlNamespaces.Jfs.getURL() + "StorageArea"));
		
		// Add the rdfs:label
		storageArea.addProperty(m.createProperty(XmlNamespaces.Rdfs.getURL() + "label"), serviceInfo.getDisplayName() + " StorageArea");
		
		// Add the jfs:frontsideURL (if we have a frontingName).
		if (serviceInfo.getFrontingName()!=null) {
			// This calls getFrontsideNamespaceURL again, so a create or update runs the JPI lookup
			// twice.
			storageArea.addProperty(m.createProperty(XmlNamespaces.Jfs.getURL() + "frontsideURL"), getFrontsideNamespaceURL(serviceInfo));
		}
		
		// Add the jfs:indexer
		if (serviceInfo.getIndexRule()!=null) {
			// The indexer and history mode are written only when they are configured. If one is
			// removed from the configuration, the models are no longer isomorphic and the update
			// branch rewrites the area.
			storageArea.addProperty(m.createProperty(XmlNamespaces.Jfs.getURL() + "indexer"), serviceInfo.getIndexRule().getValue());
		}
	
		// Add the jfs:historyMode
		if (serviceInfo.getHistoryMode() != null) {
			storageArea.addProperty(m.createProperty(XmlNamespaces.Jfs.getURL() + "historyMode"), serviceInfo.getHistoryMode().getValue());
		}
		
		return m;
	}
}
