/*
 * Sets up the stored resources that the data-collection service needs. A static pass creates each
 * listed storage area through an IStorageService when fetching it by name finds nothing. Each new
 * area gets a UTF-8 entity holding its label and a front-side URL built from the repository URL.
 * An instance bound to a JfsClient imports the .ttl files from the configured folders and returns
 * the importer's last-modified value. It also creates three named scheduled data collections and
 * can check whether those collections and every storage area already exist, so callers can test
 * before running the creating methods.
 */
package com.ibm.rational.datacollection.service.internal.util;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.model.utils.MapGroupConstants;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.nls.ServiceMessages;
import com.ibm.rational.datacollection.service.internal.schedule.ScheduledDataCollection;
import com.ibm.rational.datacollection.service.internal.schedule.ScheduledTaskService;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.resource.entity.StorageAreaEntity;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.jfs.sdk.storage.StorageOptions;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;

public class StorageInitializer{

	/**
	 * Pairs a storage area's name, which is the key used both to fetch or create the area and to
	 * check that it exists, with its display label and the path appended to the repository URL.
	 */
	private static class StorageAreaDescriptor
	{
		public String name;
		public String label;
		public String frontSidePath;
		
		public StorageAreaDescriptor(String name, String label, String fspath)
		{
			this.name = name;
			this.label = label;
			this.frontSidePath = fspath;
		}
	}
	
	/**
	 * This one array drives both createStorageAreas and areStorageAreasCreated, so an entry added
	 * here is both created and required by the existence check.
	 */
	private static final StorageAreaDescriptor[] storageAreaDescriptors = {
		new StorageAreaDescriptor("com.ibm.rational.datacollection.resourceGroup", "Resource Group", "datacollection/resource/resourceGroup"),
		new StorageAreaDescriptor("com.ibm.rational.datacollection.baseResourceGroup", "Basic Resource Group", "datacollection/resource/baseResourceGroup"),
		new StorageAreaDescriptor("com.ibm.rational.datacollection.ODSTableMap", "ODS Table Map", "datacollection/resource/ODSTableMap"),
		new StorageAreaDescriptor("com.ibm.rational.datacollection.mapGroup", "Map Group", "datacollection/resource/mapGroup"),
		new StorageAreaDescriptor("com.ibm.rational.datacollection.tableInfo", "Table Info", "datacollection/resource/tableInfo"),
		new StorageAreaDescriptor("com.ibm.rational.datacollection.DBInfo", "DB Info", "datacollection/resource/DBInfo"),
		new StorageAreaDescriptor("com.ibm.rational.datacollection.task", "Task", "datacollection/resource/task"),
		new StorageAreaDescriptor("com.ibm.rational.datacollection.schedule", "Schedule", "datacollection/resource/schedule"),
		new StorageAreaDescriptor("com.ibm.rational.datacollection.resourceInfo", "Resource Info", "datacollection/resource/resourceInfo"),
		new StorageAreaDescriptor("com.ibm.rational.datacollection.dimensionTableMap", "Dimension Table Map", "datacollection/resource/dimensionTableMap"), 
		new StorageAreaDescriptor("com.ibm.rational.datacollection.pureSQL", "Pure SQL", "datacollection/resource/pureSQL"), 
		new StorageAreaDescriptor("com.ibm.rational.datacollection.factTableMap", "Fact Table Map", "datacollection/resource/factTableMap"), 
		new StorageAreaDescriptor("com.ibm.rational.datacollection.historyTableMap", "History Table Map", "datacollection/resource/historyTableMap"), 	
	};
	
	protected static final Log logger = LogFactory.getLog( StorageInitializer.class );
	
	/**
	 * A JfsException from the fetch counts as "not found", so only missing areas are created and a
	 * repeated call leaves existing ones untouched. The first failure while building or saving an
	 * area stops the loop with a ServiceException, and areas already saved in this call remain.
	 */
	public static void createStorageAreas( IStorageService storageService, String repoUrl ) throws GeneralException{
		for(StorageAreaDescriptor descriptor : storageAreaDescriptors)
		{
			IStorageArea storageArea = null;
			
			try {
				storageArea = (IStorageArea)storageService.fetchResource(null, descriptor.name, null);
			} catch (JfsException e) {
				logger.debug( "Could not find storage area " + descriptor.name + "; it will be created" );
			}
			
			if( storageArea == null )
			{
				storageArea = storageService.newStorageArea( descriptor.name );				
				// No separator is added, so repoUrl must already end with a slash for the result
				// to read, for example, "<repo>/datacollection/resource/task".
				String frontsideUri = repoUrl + descriptor.frontSidePath;
				
				try {
					
					StorageAreaEntity entity = new StorageAreaEntity( "UTF-8" );
					entity.setLabel(  descriptor.label );
					entity.setFrontsideUrl( frontsideUri );
		
					
					// Content, type and length are copied from the serialized entity, so the
					// stored area carries the label and front-side URL set just above.
					storageArea.setContent( entity.getContent() );
					storageArea.setContentType( entity.getContentType().getValue());
					storageArea.setContentLength( entity.getContentLength() );
					storageArea.setCharacterEncoding( "UTF-8" );
					storageArea.setContextUri( "_PUBLIC_CONTEXT" );
					storageService.saveResource( storageArea, StorageOptions.DEFAULT );
				
					logger.debug( "Created storage area " + descriptor.label );
				} catch (Exception e) {
					logger.debug("Error creating storage areas.", e);
					throw new ServiceException( e );
				}
			}
		}
	}
	
	private JfsClient jfsClient;

	public StorageInitializer(JfsClient jfsClient){
		this.jfsClient = jfsClient;
	}

	/**
	 * Any failure, checked or runtime, is wrapped in ServiceException; on success the result is
	 * the last-modified value the importer reports once all files are imported.
	 */
	public String initialize() throws GeneralException {
		logger.debug("Initializing storage.");

		try {
			return createPredefinedResources();
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	private String createPredefinedResources() throws TeamRepositoryException, JfsHttpException, HttpException, IOException, URISyntaxException, GeneralException{

		String lastupdateTime = null;

		Config config = Config.getInstance();

		Importer importer = new Importer(jfsClient);

		// When the system property com.ibm.rational.datacollection.configFolder is set, each
		// config folder is scanned as it is; otherwise only its "mapping" subfolder is scanned.
		for (File file: config.getConfigFolder()){
			File dir = ((System.getProperty("com.ibm.rational.datacollection.configFolder") != null) ? file : new File(file.getAbsolutePath() + File.separator + "mapping"));
			if (dir.exists() && dir.isDirectory()){
				// Accepts names ending in ".ttl". A file ending in localRW.ttl is rejected only
				// when isRIDWExisted returns true; if that check throws, a warning is logged and
				// the file is still imported.
				File[] files = dir.listFiles(new FilenameFilter(){
					@Override
					public boolean accept(File dir, String name) {
						// localRW.ttl is skipped when the RIDW resource group already exists
						if (name.endsWith("localRW.ttl")){
							try {
								if (isRIDWExisted()){
									logger.info(ServiceMessages.getServerString("RIDW_RESOURCE_SKIP"));
									return false;
								}else 
									logger.info(ServiceMessages.getServerString("RIDW_RESOURCE_IMPORT"));
							} catch (Exception e) {
								logger.warn(ServiceMessages.getServerString("RIDW_RESOURCE_IMPORT_WARN", new Object[]{e.getClass().getName()}));
							}
							return true;
						}
						return name.endsWith(".ttl");
					}
				});
				// Files are only queued here; nothing is written until doImport runs.
				for (File f: files){
					importer.addTTL(f);
				}
			}
		}
		// Runs once, after every folder has been scanned, even when no files were queued.
		importer.doImport();
		
		lastupdateTime = importer.getLastModified();
		 
		return lastupdateTime;
	}
	
	/**
	 * Builds the URL from the storage service root, then
	 * "/com.ibm.rational.datacollection.resourceGroup", then "/RIDW", and asks the client whether
	 * that resource exists.
	 */
	private boolean isRIDWExisted() 
			throws JfsHttpException, HttpException, IOException, URISyntaxException{
		String storageServiceUrl = jfsClient.getRootServicesUtil().getStorageService();
		String storageAreaUrl = storageServiceUrl + "/" + "com.ibm.rational.datacollection.resourceGroup";
		String resourceUrl = storageAreaUrl + "/" + "RIDW";
		return jfsClient.exists(resourceUrl);
	}
	
	/**
	 * Creates three collections whose ids are the schedule front-side URL plus "/ods",
	 * "/data-mart" and "/licenses". These suffixes must stay in step with the ids that
	 * arePredefinedDataCollectionsInitialized looks up. Each call stands alone, so if the second
	 * one fails, the first collection is already created.
	 */
	public void createPredefinedDataCollections() throws JfsException, IOException, NumberFormatException, GeneralException {
		logger.debug( "Creating predefined data collections" );
		ScheduledDataCollection odsDataCollection = new ScheduledDataCollection();
		odsDataCollection.id =  jfsClient.getScheduleFrontSideURL() + "/" + "ods";
		odsDataCollection.name = "ODS Data Collection";
		odsDataCollection.mapGroups = Arrays.asList( MapGroupConstants.ODS_MAPGROUPS);
		ScheduledTaskService.INSTANCE.createScheduledTask( jfsClient, odsDataCollection );
	
		
		ScheduledDataCollection datamartDataCollection = new ScheduledDataCollection();
		datamartDataCollection.id = jfsClient.getScheduleFrontSideURL() + "/" + "data-mart";
		datamartDataCollection.name = "Data-Mart Data Collection";
		datamartDataCollection.mapGroups = Arrays.asList( MapGroupConstants.DATAMART_MAPGROUPS);
		ScheduledTaskService.INSTANCE.createScheduledTask( jfsClient, datamartDataCollection );
	
		
		ScheduledDataCollection licensesDataCollection = new ScheduledDataCollection();
		licensesDataCollection.id = jfsClient.getScheduleFrontSideURL() + "/" + "licenses"; 
		licensesDataCollection.name = "Licenses Data Collection";
		licensesDataCollection.mapGroups = Arrays.asList( MapGroupConstants.LICENSES_MAPGROUPS);
		
		ScheduledTaskService.INSTANCE.createScheduledTask( jfsClient, licensesDataCollection );
	}

	/**
	 * Looks up the three tasks in order and stops at the first lookup that throws. Any exception,
	 * including a missing task, is read as "not initialized"; the method returns true only when
	 * all three are found.
	 */
	public boolean arePredefinedDataCollectionsInitialized() throws JfsException, IOException, NumberFormatException, GeneralException {
		try{
			ScheduledTaskService.INSTANCE.getScheduledTask( jfsClient, "ods");
		} catch( Exception e ){
			return false;
		}
		
		try{
			ScheduledTaskService.INSTANCE.getScheduledTask( jfsClient, "data-mart");
		} catch( Exception e ){
			return false;
		}
		
		try{
			ScheduledTaskService.INSTANCE.getScheduledTask( jfsClient, "licenses");
		} catch( Exception e ){
			return false;
		}
		
		return true;
	}

	/**
	 * Fetches the storage service root again for each descriptor and returns false at the first
	 * area that does not exist. Any error from the client is wrapped in ServiceException rather
	 * than being read as "missing".
	 */
	public boolean areStorageAreasCreated() throws GeneralException {
		try {
			for (StorageAreaDescriptor saDesc : storageAreaDescriptors) {
				String storageServiceUrl = jfsClient.getRootServicesUtil()
						.getStorageService();
				String storageAreaUrl = storageServiceUrl + "/" + saDesc.name;
				if (!jfsClient.exists(storageAreaUrl)) {
					return false;
				}
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		return true;
	}
	
	/**
	 * A public, mutable map from namespace prefix to namespace URI, filled once by the static
	 * block below with three entries: rdf, dc and dcs.
	 */
	public static final Map<String, String> MODEL_PREFIX = new HashMap<String, String>();
	
	static {
		MODEL_PREFIX.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        MODEL_PREFIX.put("dc", "http://purl.org/dc/terms/");
        MODEL_PREFIX.put("dcs", "http://galbenia.net/ns/dcs#");
	}
}
