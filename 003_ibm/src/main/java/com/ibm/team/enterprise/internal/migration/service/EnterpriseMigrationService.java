package com.ibm.team.enterprise.internal.migration.service;

import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.migration.common.IEnterpriseMigrationService;
import com.ibm.team.enterprise.migration.common.IMigrationStatusInfo;
import com.ibm.team.enterprise.migration.common.MigrationStatusInfoParser;
import com.ibm.team.enterprise.migration.common.utils.MigrationUtil;
import com.ibm.team.enterprise.migration.service.IEnterpriseMigrationInternalService;
import com.ibm.team.enterprise.migration.service.IMigrationTask;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceGoneException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.common.StorageAreaGoneException;
import com.ibm.team.jfs.sdk.common.StorageAreaNotFoundException;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <b>EnterpriseMigrationService</b>
 * <p>'Service' bean that offers access to the Enterprise migration resources.
 */
public class EnterpriseMigrationService extends AbstractService implements IEnterpriseMigrationService,
																		   IEnterpriseMigrationInternalService {

	private static final EnterpriseLog logger = new EnterpriseLog(EnterpriseMigrationService.class);

	/**
	 * Namespace for the Enterprise migration storage area
	 */
	private static final String ENTERPRISE_MIGRATION_NAMESPACE = "enterprise_migration";
	
	/**
	 * Slug version for the resources inside the Enterprise migration storage area
	 */
	private static final String SLUG_VERSION = "_version=";
	
	/**
	 * Current version for the resources inside the Enterprise migration storage area
	 */
	private static final String CURRENT_VERSION = "4.0";

	private static final String NO_RESOURCE_ERROR_MESSAGE = "Error retrieving the storage resource for the migration status information"; //$NON-NLS-1$

	/**
	 * The JFS Storage Service
	 */
	private IStorageService fStorageService;
	
	@Override
	protected void activate() {
		super.activate();

		fStorageService = (IStorageService) getService(IStorageService.class);
		
	}
		
	/*
	 * (non-Javadoc)
	 * @see com.ibm.team.enterprise.migration.common.IEnterpriseMigrationService#getMigrationStatusInfoContent()
	 */
	public String getMigrationStatusInfoContent() throws TeamRepositoryException {

		// The resource is never null here: getMigrationResource either returns a fetched or newly
		// created one, or throws, so the error branch below is defensive.
		IResource resource = getMigrationResource();
		String infoContent = null;
		if ( resource != null ) {
			// Content is read line by line and every line gets a trailing '\n', so a stored body
			// without a final newline comes back with one added.
			infoContent = convertStreamToRawString(resource);
			return infoContent;
		}
		
		logger.error(NO_RESOURCE_ERROR_MESSAGE);
		throw new TeamRepositoryException(NO_RESOURCE_ERROR_MESSAGE);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.migration.common.IEnterpriseMigrationService#getMigrationStatusInfo()
	 */
	public IMigrationStatusInfo getMigrationStatusInfo() throws TeamRepositoryException {
		
		IMigrationStatusInfo info = null;
		
		// Get the content first
		String resourceContent = getMigrationStatusInfoContent();
		// getMigrationStatusInfoContent never returns null when the resource has no content
		// stream, it returns null from convertStreamToRawString; that case falls back to the
		// default status information.
		if (resourceContent!=null) {
			// Parse the content
			try {
				info = MigrationStatusInfoParser.parseContent(resourceContent);
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
		} else {
			// Get default migration status information
			info = MigrationUtil.getDefaultMigrationStatusInfo();
		}
		
		return info;
	}


	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.migration.common.IEnterpriseMigrationService#saveMigrationStatusInfoContent(java.lang.String)
	 */
	public void saveMigrationStatusInfoContent(String content) throws TeamRepositoryException {

		IResource resource = null;
		
		try {
		
			// Get the resource
			resource = getMigrationResource();
		
			if ( resource == null ) {
				logger.error(NO_RESOURCE_ERROR_MESSAGE);
				throw new TeamRepositoryException(NO_RESOURCE_ERROR_MESSAGE);
			}

			// The resource passed in is never null here, so the existing resource keeps its
			// content type, encoding and context and only its content is replaced.
			resource = createResourceFromContent(content, resource);
			saveMigrationResource(resource);
			
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			throw new TeamRepositoryException(e);
		}
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.migration.common.IEnterpriseMigrationService#saveMigrationStatusInfo(com.ibm.team.enterprise.migration.common.IMigrationStatusInfo)
	 */
	public void saveMigrationStatusInfo(IMigrationStatusInfo statusInfo) throws TeamRepositoryException {

		// Save it as a JSON string in the resource first
		saveMigrationStatusInfoContent(MigrationStatusInfoParser.getContent(statusInfo));
		
	}

	/**
	 * Gives "_version=4.0"; changing CURRENT_VERSION makes the next read miss the old resource and
	 * create a new default one.
	 */
	private String getCurrentVersionSlug() {
		return new StringBuffer(SLUG_VERSION).append(CURRENT_VERSION).toString();
	}

	/**
	 * Sets the given content on the resource, creating a new resource first if none is given.
	 */
	private IResource createResourceFromContent(String content, IResource resource) throws UnsupportedEncodingException {
		// Set the content to it
		if(resource == null) {
			resource = fStorageService.newResource(ENTERPRISE_MIGRATION_NAMESPACE, getCurrentVersionSlug());
			resource.setContentType("application/json"); //$NON-NLS-1$
			resource.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
			resource.setContextUri("_PUBLIC_CONTEXT"); //$NON-NLS-1$
		}
		
		// The content is encoded as UTF-8 bytes, which matches the encoding set on newly created
		// resources.
		byte[] bytes = content.getBytes("UTF-8"); //$NON-NLS-1$
		resource.setContent(new ByteArrayInputStream(bytes));
		// This is the UTF-8 byte count, not the character count; for non-ASCII text such as "é" the
		// string length is 1 but the UTF-8 length is 2, so the two differ.
		resource.setContentLength(bytes.length);
		
		return resource;
	}
	
	@Override
	public IMigrationTask getMigrationTask(String id) throws TeamRepositoryException {
		IMigrationTask migTask = null;
		try {
			// Registry failures are logged and swallowed, so both a missing task and a registry
			// error yield null.
			migTask = MigrationTasksRegistry.INSTANCE.getTaskForId(id);
			if (migTask==null) {			
				logger.error(NLS.bind("No migration task found with ID {0}", id)); //$NON-NLS-1$
			}
		} catch (TeamServiceRegistryException e) {
			logger.error(NLS.bind("Exception checking the migration tasks registry for task with ID {0}", id)); //$NON-NLS-1$
		}
		return migTask;
	}
	@Override
	public boolean executeMigrationTask(String taskId) throws TeamRepositoryException {

		IMigrationTask migTask = getMigrationTask(taskId);
		
		if (migTask!=null) {			
			return migTask.migrate();
		}
		
		// Thrown both when no task has the ID and when the registry lookup failed.
		throw new TeamRepositoryException("Error locating the migration task with the specified ID"); //$NON-NLS-1$
		
	}


	@Override
	public Map<String, IMigrationTask> getMigrationTasksById() throws TeamRepositoryException {
		
		// Get all migrations tasks
		List<IMigrationTask> tasks = getMigrationTasks();
		// Create a map with the tasks
		Map<String, IMigrationTask> mappedTasks = new LinkedHashMap<String, IMigrationTask>(tasks.size());
		for (IMigrationTask task : tasks) {
			mappedTasks.put(task.getId(), task);
		}
			
		return mappedTasks;
	}


	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.migration.common.IEnterpriseMigrationService#getMigrationTasks()
	 */
	@Override
	public List<IMigrationTask> getMigrationTasks() throws TeamRepositoryException {
		
		// Obtain all the migration tasks from the service registry
		List<IMigrationTask> tasks = null;
		try {
			tasks = MigrationTasksRegistry.INSTANCE.getAllActiveTasks();
			
			// Sort them accordingly, based on their priority
			Collections.sort(tasks, new Comparator<IMigrationTask>() {
				@Override
				public int compare(IMigrationTask task1, IMigrationTask task2) {
					int priority1 = task1.getPriority(); 
					int priority2 = task2.getPriority();
					// Two negative priorities compare equal, but a negative against a non-negative
					// still compares by value, so unprioritized tasks sort after prioritized ones.
					if (priority1<0 && priority2 < 0) {
						// Neither are prioritized
						return 0;
					}
					else {
						// Higher priority values are sorted first
						if (priority1>priority2) {
							return -1;
						}
						else {
							if (priority1< priority2) {
								return 1;
							}
						}
					}
					return 0;
				}
			});
			
		} catch (TeamServiceRegistryException e) {
			logger.error("Exception retrieving the list of migration tasks", e); //$NON-NLS-1$
		}		 
		// On a registry error an empty, unmodifiable list is returned instead of null.
		return tasks == null ? Collections.EMPTY_LIST : tasks;
	}

	/**
	 * Returns the {@link IResource} that stores the {@link IMigrationStatusInfo}.
	 * @return an {@link IResource} that stores the {@link IMigrationStatusInfo}.
	 */
	private synchronized IResource getMigrationResource() throws TeamRepositoryException {

		IResource resource = null;

		try {
			try {
				// Check if the migration storage area exists. If it doesn't then create it
				resource = fStorageService.fetchResource(null, ENTERPRISE_MIGRATION_NAMESPACE, null);
			} catch (StorageAreaNotFoundException e) {
				// This means that a storage area with this namespace hasn't been defined. I need to create it
				createStorageArea(); 
			} catch (StorageAreaGoneException e) {
				// This means that a storage area with this namespace hasn't been defined. I need to create it
				createStorageArea(); 
			} catch (ResourceNotFoundException e) {
				// This means that a storage area with this namespace hasn't been defined. I need to create it
				createStorageArea(); 
			} catch (ResourceGoneException e) {
				// This means that a storage area with this namespace hasn't been defined. I need to create it
				createStorageArea(); 
			}
				
			// First try to find the current resource
			try {
				// Looks up the resource by its version slug; if absent, a default status is
				// created and saved immediately so later reads find it.
				resource = fStorageService.fetchResource(ENTERPRISE_MIGRATION_NAMESPACE, getCurrentVersionSlug(), null);
			} catch (StorageAreaNotFoundException | StorageAreaGoneException | ResourceNotFoundException | ResourceGoneException e) {
				logger.warn("The enterprise migration resource was not found. It will be created."); //$NON-NLS-1$
				// Create a new resource with the default status information and save it right away
				IMigrationStatusInfo info = MigrationUtil.getDefaultMigrationStatusInfo();
				String content = MigrationStatusInfoParser.getContent(info);
				resource = createResourceFromContent(content, null);
				saveMigrationResource(resource);
			}
					
		} catch (JfsException | UnsupportedEncodingException e) {
			String errorMsg = "Exception retrieving the enterprise migration storage area resources"; //$NON-NLS-1$
			throw new TeamRepositoryException(errorMsg, e);
		}
		
		// Done. Return the resource
		return resource;
	}
	
	public String convertStreamToRawString(IResource resource) throws TeamRepositoryException {

	      try {
			InputStream is = resource.getContent();
			if (is==null) {
				return null;
			}
			// Decodes with the encoding stored on the resource rather than assuming UTF-8.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, resource.getCharacterEncoding()));
				
			String line = null; 
			StringBuilder buffer = new StringBuilder();
			try {
				while ((line = reader.readLine()) != null) { 
					buffer.append(line).append('\n'); 
				}
			} finally { 
				reader.close(); 
			}
			
			return buffer.toString();
	      } catch (JfsException e) {
	    	  throw new TeamRepositoryException(e);
	      } catch (IOException e) {
	    	  throw new TeamRepositoryException(e);
	      } 
	 }

	/**
	 * Create the {@link IStorageArea} for this storage space 
	 * @throws JfsException 
	 */
	private synchronized void createStorageArea() throws JfsException {
		
		logger.warn("The enterprise migration storage area was not found. It will be created"); //$NON-NLS-1$

		final IStorageArea storageArea = fStorageService.newStorageArea(ENTERPRISE_MIGRATION_NAMESPACE);
		storageArea.setIndexer(IStorageArea.Indexer.NONE);
		storageArea.setSystemIndexer(IStorageArea.Indexer.NONE);
		storageArea.setContextUri("_PUBLIC_CONTEXT"); //$NON-NLS-1$
		
		boolean updated = false;
		
		// Save the storage area, retrying on concurrent modification
		while (!updated) {
			try {
				fStorageService.saveResource(storageArea, null);
				updated = true;
			} catch (ConcurrentModificationException e) {
				logger.warn("Exception saving enterprise migration storage area. Retrying", e); //$NON-NLS-1$
			}		
		}
	}

	private synchronized void saveMigrationResource(IResource resource)
			throws JfsException {
		boolean updated = false;

		// Save the resource, retrying on concurrent modification
		while (!updated) {
			try {
				fStorageService.saveResource(resource, null);
				updated = true;
			} catch (ConcurrentModificationException e) {
				logger.warn(
						"Exception saving enterprise migration resource. Retrying", e); //$NON-NLS-1$
			}
		}
	}

	@Override
	public Object getMigrationConfigurationProperty(String propertyId) {
		// Qualify the last segment of the property id with the service name
		String qPropId = "EnterpriseMigrationService.";
		if (propertyId.lastIndexOf(".")>-1) {
			qPropId+= propertyId.substring(propertyId.lastIndexOf(".")+1);
		} else {
			qPropId+=propertyId;
		}
		logger.debug(NLS.bind("Trying to resolve configuration property {0}", qPropId));
		return getConfigurationProperty(qPropId);
		
	}

	
}
