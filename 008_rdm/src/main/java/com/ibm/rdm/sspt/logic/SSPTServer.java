/*
 * Serves as the single process-wide entry point for the SSPT storage API. A static initialize step
 * starts logging, message texts, systems management, audit logging, settings, the fabric manager
 * and SAN storage in a fixed order, and keeps any failure so callers can ask for it later. Ten API
 * calls share one shape: take the instance's SyncQueue so that only one runs at a time, start a
 * named SSPTRecorder, run the matching SSPTApi executor, and on failure roll the recorder back
 * before releasing the queue and rethrowing. getHostProfile takes the queue but starts no
 * recorder, and the name and supported-device lookups use neither.
 */
package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTConstants;
import com.ibm.rdm.sspt.SSPTHostNotFoundException;
import com.ibm.rdm.sspt.SSPTHostTypeNotFoundException;
import com.ibm.rdm.sspt.SSPTInitializationException;
import com.ibm.rdm.sspt.SSPTLunNotFoundException;
import com.ibm.rdm.sspt.SSPTNativeException;
import com.ibm.rdm.sspt.SSPTPortNotFoundException;
import com.ibm.rdm.sspt.SSPTStorageNotFoundException;
import com.ibm.rdm.sspt.SSPTUsageException;
import com.ibm.rdm.sspt.common.setting.SSPTSettingManager;
import com.ibm.rdm.sspt.common.utils.SyncQueue;
import com.ibm.rdm.sspt.fabric.FabricManager;
import com.ibm.rdm.sspt.log.SSPTAuditLog;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.nls.ExceptionMessage;
import com.ibm.rdm.sspt.ssptAPI;
import com.ibm.rdm.sspt.storage.SANStorage;

import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;

public class SSPTServer implements ssptAPI,SSPTConstants {
	
	/**
	 * Becomes true only on the last line of a fully successful initialize, and nothing here resets
	 * it. After a failed run it stays false, so the next initialize call repeats the whole
	 * start-up sequence and getInstance keeps building new instances.
	 */
	private static boolean initialized = false;
	/**
	 * Holds the failure from the most recent failed initialize, always as an
	 * SSPTInitializationException. It stays null if no run has failed, and a later success does
	 * not clear it.
	 */
	private static SSPTInitializationException initializationException = null;
	
	/**
	 * Stays null until initialize reaches SSPTLogFactory.getLog, so instance methods that log
	 * expect initialize to have run first.
	 */
	private static Log log = null;
	
	//Creating single instance for single per JVM.
	private static SSPTServer ssptServer = null;
	
	//different client of SSPTServer will share one setting manager.
	protected static SSPTSettingManager settingManager = null;
	
	//different client of SSPTServer will share one fabric manager.
	protected static FabricManager fabricManager = null;
	
	//different client of SSPTServer will share one systems management.
	protected static SystemsManagement systemsManagement = null;
	
	/**
	 * used to control the serial accesses of ssptAPI.
	 */
	private SyncQueue ssptSemaphore= new SyncQueue();
	
	/**
	 * Replaces the shared instance outright, so each call yields a new object with its own
	 * SyncQueue. initialize calls it once per run.
	 */
	private static final synchronized void createSsptServer(){
		ssptServer = new SSPTServer();
	}
	
	/**
	 * Until initialize succeeds, each call builds and returns a fresh instance. After success it
	 * returns the instance created during that successful run.
	 */
	public static synchronized SSPTServer getInstance(){
		if(!initialized){
			createSsptServer();
		}
		return ssptServer;
	}
	
	/**
	 * Reports only success: a failed initialize leaves this false, and getInitializationException
	 * then gives the reason.
	 */
	public static boolean isInitialized(){
		return initialized;
	}
	
	/**
	 * Returns null if no initialize run has failed so far.
	 */
	public static SSPTInitializationException getInitializationException(){
		return initializationException;
	}
	
	/**
	 * The class lock makes concurrent callers wait, and a caller arriving after success only logs
	 * and returns. The steps run in a fixed order because later ones read what earlier ones set;
	 * for example, configFabric reads the XML from the setting manager created just before it.
	 */
	public static synchronized void initialize() throws SSPTInitializationException {
		if(initialized){
			log.debug("initialize - called when already initialized");
			return;
		}
		try{
			// serverClass is cached across runs, so a retry after a failure skips the class
			// lookup. loadClass with arrayType false returns the component of the array
			// descriptor, which is SSPTServer itself.
			Class clz = serverClass ;
			if (clz == null){
				//component type of the array descriptor, i.e. com.ibm.rdm.sspt.logic.SSPTServer
				clz = serverClass = loadClass("[Lcom.ibm.rdm.sspt.logic.SSPTServer;" , false);
			}
			
			//---------------------------------------------------------------------
			log = SSPTLogFactory.getLog(clz.getName());
			// From here on the catch block can log, because log is now set.
			log.debug("initialize - initialized the logging services");
			//---------------------------------------------------------------------

			createSsptServer();
			//----------------------------------------------------------------------
			log.debug("initialize - initialize NLS services"); 
			ExceptionMessage.init();
			//----------------------------------------------------------------------
			log.debug("initialize - initialize systemsManagement");
			SystemsManagement.initialize();
			// getManager is read only after SystemsManagement.initialize returns, and the result
			// is kept in the shared static field for all clients.
			systemsManagement = SystemsManagement.getManager();
			//----------------------------------------------------------------------
			log.debug("initialize - initialize audit logging");
			SSPTAuditLog.init();
			//----------------------------------------------------------------------
			log.debug("initialize - initialize SSPTSettingManager");
			SSPTSettingManager.initialize();
			// settingManager must be set here, before the fabric step reads its setting XML on the
			// next call.
			settingManager = SSPTSettingManager.getManager();
			//---------------------------------------------------------------------------------

			log.debug("initialize - initialize fabricManager");
			fabricManager = FabricManager.getInstance();
			//-------------------------------------------------------------------
			log.debug("initialize - call configFabric on fabricManager");
			// Depends on both the fabric manager and the setting manager being ready, so it cannot
			// move above either step.
			fabricManager.configFabric(settingManager.getSSPTSettingXML());
			//-------------------------------------------------------------------
			log.debug("initialize - initialize SANStorage");
			// This is the last start-up step. If any step throws, the steps already done are not
			// undone here, and a retry runs each of them again from the start.
			SANStorage.getInstance().init();
			//-------------------------------------------------------------------
			
			
		}catch (Throwable e) {
			// Shows a modal Swing dialog with no parent, where there is a display, on the event
			// thread, so the failure is still recorded and thrown below and the class lock is not
			// held until the user dismisses it.
			if (!GraphicsEnvironment.isHeadless())
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,e,"Failed to initialize SSPT",JOptionPane.ERROR_MESSAGE));
			// The warning names the failure's class and message, for example "initialize -
			// initialization failed with java.lang.IllegalStateException error, message: bad
			// config".
			log.warn(new StringBuffer("initialize - initialization failed with ")
				.append(e.getClass().getName())
				.append(" error, message: ")
				.append(e.getMessage()).toString());
			
			// An SSPTInitializationException from a step is kept as it is. Any other Throwable,
			// including Errors such as the NoClassDefFoundError from loadClass, is wrapped so that
			// callers always see one exception type.
			if (e instanceof SSPTInitializationException) {
				initializationException = (SSPTInitializationException) e;
			}else{
				initializationException = new SSPTInitializationException(e);
			}
			// Throwing here skips the line that sets initialized, so the server stays
			// uninitialized and a later call may retry.
			throw initializationException;
		}
		// Reached only when every step above returned normally.
		initialized = true;
		log.trace("initialize - initialization suceeded, exit");
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.sspt.ssptAPI#changeLunMap(java.lang.String, java.lang.String, boolean)
	 */
	public void changeLunMap(String groupName, String lunID, boolean dryRun )
	throws SSPTUsageException, SSPTNativeException, SSPTHostNotFoundException, SSPTPortNotFoundException, SSPTStorageNotFoundException{
		// The notes on this method hold for each queued, recorded call that follows it. The
		// executor runs only while this call holds the instance's SyncQueue.
		try {
			ssptSemaphore.acquire();
			
			// The catch block rolls back through getCurrentRecorder, relying on the recorder
			// started here for this operation.
			SSPTRecorder.startNewRecorder("changeLunMap");
			
			
			SSPTApiChangeLunMap.execSSPTApi(groupName, lunID, dryRun);
			// Released inside the try so that the success path frees the queue once; the failure
			// path frees it in the catch instead.
			ssptSemaphore.release();
		}catch (Exception e) {
			// Rollback runs before release, so the undo finishes while this call still holds the
			// queue and no other queued call can start on the half-done state.
			SSPTRecorder.getCurrentRecorder().rollback();
			ssptSemaphore.release();
			// Declared exception types are rethrown unchanged so that callers can tell them apart.
			if (e instanceof SSPTUsageException) {
				throw (SSPTUsageException) e;
			}else if (e instanceof SSPTNativeException) {
				throw (SSPTNativeException) e;
			}else if (e instanceof SSPTHostNotFoundException) {
				throw (SSPTHostNotFoundException) e;
			}else if (e instanceof SSPTPortNotFoundException) {
				throw (SSPTPortNotFoundException) e;
			}else if (e instanceof SSPTStorageNotFoundException) {
				throw (SSPTStorageNotFoundException) e;
			}
			// Because the catch takes every Exception, this is the only route for types the method
			// does not declare, such as a RuntimeException from the executor. The operation name
			// goes along with the exception.
			SSPTApiUtils.throwNativeException("changeLunMap", e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.sspt.ssptAPI#deployLUN(java.lang.String, long, java.lang.String, boolean, java.util.Vector, java.lang.String, java.lang.String, boolean, java.lang.StringBuffer, java.lang.StringBuffer)
	 */
	public void deployLUN(String lunName, long lunSize ,String storageName,
			boolean dryRun, Vector wwpns, String hostName, String hostType,
			boolean enableLog, StringBuffer profileId, StringBuffer taskId) throws SSPTNativeException,
			SSPTHostNotFoundException, SSPTPortNotFoundException,
			SSPTStorageNotFoundException, SSPTUsageException {
		try {
			ssptSemaphore.acquire();
			
			SSPTRecorder.startNewRecorder("deployLUN");
			
			
			SSPTApiDeployLun.execSSPTApi(lunName, lunSize, storageName, dryRun, wwpns, hostName, hostType, enableLog, profileId, taskId);
			ssptSemaphore.release();
		}catch (Exception e) {
			// Only this method logs the exception before rolling back, so the failure is logged
			// even if the rollback itself throws.
			log.warn("before rollback with exception " + e);
			SSPTRecorder.getCurrentRecorder().rollback();
			ssptSemaphore.release();
			
			if (e instanceof SSPTUsageException) {
				throw (SSPTUsageException) e;
			}else if (e instanceof SSPTNativeException) {
				throw (SSPTNativeException) e;
			}else if (e instanceof SSPTHostNotFoundException) {
				throw (SSPTHostNotFoundException) e;
			}else if (e instanceof SSPTPortNotFoundException) {
				throw (SSPTPortNotFoundException) e;
			}else if (e instanceof SSPTStorageNotFoundException) {
				throw (SSPTStorageNotFoundException) e;
			}
			SSPTApiUtils.throwNativeException("deployLUN", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.sspt.ssptAPI#getHostProfile(java.lang.String, java.io.OutputStream)
	 */
	public void getHostProfile(String hostProfileId, OutputStream hostProfile) throws SSPTUsageException, SSPTNativeException, SSPTHostNotFoundException, SSPTPortNotFoundException, SSPTStorageNotFoundException {
		try
		{
			ssptSemaphore.acquire();
			
			// Unlike its neighbours, this call starts no recorder, so a failure only releases the
			// queue and nothing is rolled back.
			SSPTApiGetHostProfile.execSSPTApi(hostProfileId, hostProfile);
			ssptSemaphore.release();
		}
		catch (Exception e)
		{
			
			ssptSemaphore.release();
			if (e instanceof SSPTUsageException) {
				throw (SSPTUsageException) e;
			}
			else if ( e instanceof SSPTNativeException ) {
				throw (SSPTNativeException) e;
			} 
			else if (e instanceof SSPTHostNotFoundException) {
				throw (SSPTHostNotFoundException) e;
			}
			else if (e instanceof SSPTPortNotFoundException) {
				throw (SSPTPortNotFoundException) e;
			}
			else if (e instanceof SSPTStorageNotFoundException) {
				throw (SSPTStorageNotFoundException) e;
			}
			
			SSPTApiUtils.throwNativeException("getHostProfile", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.sspt.ssptAPI#getStorageScreenName(java.lang.String)
	 */
	public String getStorageScreenName(String manufacturerName) throws SSPTUsageException{
		// Runs without the SyncQueue or a recorder, so it can run alongside a queued call, and its
		// exceptions reach the caller unchanged.
		return SSPTApiGetStorageScreenName.execSSPTApi(manufacturerName);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.sspt.ssptAPI#getFabricScreenName(java.lang.String)
	 */
	public String getFabricScreenName(String manufacturerName)
			throws SSPTUsageException {
		// Same pass-through as getStorageScreenName: no queue, no recorder and no exception
		// mapping.
		return SSPTApiGetFabricsScreenName.execSSPTApi(manufacturerName);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.sspt.ssptAPI#getSupportedFabricSwitches()
	 */
	public String[] getSupportedFabricSwitches() throws SSPTUsageException {
		return SSPTApiGetSupportedFabricSwitches.execSSPTApi();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.sspt.ssptAPI#getSupportedStorageServers(java.io.OutputStream)
	 */
	public void getSupportedStorageServers(OutputStream hostTypeDefinition) throws SSPTUsageException, SSPTNativeException {
		// Passes the caller's stream to the executor without the queue or a recorder.
		// SSPTNativeException goes straight through, as the catch-and-map step is absent.
		SSPTApiGetSupportedStorageServers.execSSPTApi(hostTypeDefinition);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.sspt.ssptAPI#getSupportedStorageSystems()
	 */
	public String[] getSupportedStorageSystems() throws SSPTUsageException {
		return SSPTApiGetSupportedStorageSystems.execSSPTApi();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.sspt.ssptAPI#isolateServer(java.lang.String, java.lang.String)
	 */
	public void isolateServer(String hostGroupName,String wwpn) throws SSPTUsageException,
			SSPTNativeException, SSPTPortNotFoundException,SSPTHostNotFoundException, 
			SSPTLunNotFoundException , SSPTStorageNotFoundException{
		try{
			ssptSemaphore.acquire();
			
			SSPTRecorder.startNewRecorder("IsolateServer");
			
			// The recorder for this call is named "IsolateServer", with a capital I, unlike the
			// method name.
			SSPTApiIsolateServer.execSSPTApi(hostGroupName,wwpn);
			ssptSemaphore.release();
		}catch(Exception e){
			SSPTRecorder.getCurrentRecorder().rollback();
			ssptSemaphore.release();
			// Besides the types changeLunMap passes through, this method also passes
			// SSPTLunNotFoundException through unchanged.
			if (e instanceof SSPTUsageException) {
				throw (SSPTUsageException) e;
			}else if (e instanceof SSPTNativeException) {
				throw (SSPTNativeException) e;
			}else if (e instanceof SSPTHostNotFoundException) {
				throw (SSPTHostNotFoundException) e;
			}else if (e instanceof SSPTPortNotFoundException) {
				throw (SSPTPortNotFoundException) e;
			}else if (e instanceof SSPTLunNotFoundException) {
				throw (SSPTLunNotFoundException) e;
			}else if (e instanceof SSPTStorageNotFoundException) {
				throw (SSPTStorageNotFoundException) e;
			}
			SSPTApiUtils.throwNativeException("isolateServer", e);
		}
	}
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.sspt.ssptAPI#reassignHostProfile(java.io.InputStream, java.lang.String)
	 */
	public void reassignHostProfile(InputStream hostProfileStream, String newLUN) throws SSPTUsageException,
			SSPTNativeException, SSPTLunNotFoundException, SSPTHostNotFoundException, SSPTPortNotFoundException, SSPTStorageNotFoundException {
			
			try{
				ssptSemaphore.acquire();
				
				SSPTRecorder.startNewRecorder("reassignHostProfile");
				
				
				// The stream is handed to the executor as it is. This method neither closes nor
				// resets it, on success or on rollback.
				SSPTApiReassignHostProfile.execSSPTApi(hostProfileStream,newLUN);
				ssptSemaphore.release();
			}catch(Exception e){
				SSPTRecorder.getCurrentRecorder().rollback();
				ssptSemaphore.release();
				if (e instanceof SSPTUsageException) {
					throw (SSPTUsageException) e;
				}else if (e instanceof SSPTNativeException) {
					throw (SSPTNativeException) e;
				}else if (e instanceof SSPTHostNotFoundException) {
					throw (SSPTHostNotFoundException) e;
				}else if (e instanceof SSPTPortNotFoundException) {
					throw (SSPTPortNotFoundException) e;
				}else if (e instanceof SSPTLunNotFoundException) {
					throw (SSPTLunNotFoundException) e;
				}else if (e instanceof SSPTStorageNotFoundException) {
					throw (SSPTStorageNotFoundException) e;
				}
				SSPTApiUtils.throwNativeException("reassignHostProfile", e);
			}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.sspt.ssptAPI#restoreHostProfile(java.io.InputStream)
	 */
	public void restoreHostProfile(InputStream hostProfileStream) throws SSPTUsageException, SSPTNativeException, SSPTLunNotFoundException, SSPTHostNotFoundException, SSPTPortNotFoundException, SSPTStorageNotFoundException {
		try{
			ssptSemaphore.acquire();
			
			SSPTRecorder.startNewRecorder("restoreHostProfile");
			
			
			SSPTApiRestoreHostProfile.execSSPTApi(hostProfileStream);
			ssptSemaphore.release();
		}catch(Exception e){
			SSPTRecorder.getCurrentRecorder().rollback();
			ssptSemaphore.release();
			if (e instanceof SSPTUsageException) {
				throw (SSPTUsageException) e;
			}else if (e instanceof SSPTNativeException) {
				throw (SSPTNativeException) e;
			}else if (e instanceof SSPTHostNotFoundException) {
				throw (SSPTHostNotFoundException) e;
			}else if (e instanceof SSPTPortNotFoundException) {
				throw (SSPTPortNotFoundException) e;
			}else if (e instanceof SSPTLunNotFoundException) {
				throw (SSPTLunNotFoundException) e;
			}else if (e instanceof SSPTStorageNotFoundException) {
				throw (SSPTStorageNotFoundException) e;
			}
			SSPTApiUtils.throwNativeException("restoreHostProfile", e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.sspt.ssptAPI#switchWWPN(java.lang.String[], java.lang.String[])
	 */
	public void switchWWPN(String oldWWPN[], String newWWPN[]) throws SSPTUsageException, SSPTNativeException, SSPTStorageNotFoundException {
			
			try{
				ssptSemaphore.acquire();
				
				SSPTRecorder.startNewRecorder("switchWWPN");
				
				SSPTApiSwitchWWPN.execSSPTApi(oldWWPN, newWWPN);
				ssptSemaphore.release();
			}catch(Exception e){
				SSPTRecorder.getCurrentRecorder().rollback();
				ssptSemaphore.release();
				// Only three types are passed through here, so a host-not-found or port-not-found
				// exception from the executor goes to throwNativeException rather than being
				// rethrown as such.
				if (e instanceof SSPTUsageException) {
					throw (SSPTUsageException) e;
				}else if (e instanceof SSPTNativeException) {
					throw (SSPTNativeException) e;
				}else if (e instanceof SSPTStorageNotFoundException) {
					throw (SSPTStorageNotFoundException) e;
				}
				SSPTApiUtils.throwNativeException("switchWWPN", e);
			}
	}
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.sspt.ssptAPI#unIsolateServer(java.lang.String)
	 */
	public void unIsolateServer(String groupName) throws SSPTUsageException, SSPTNativeException, SSPTPortNotFoundException, SSPTHostNotFoundException {
		try{
			ssptSemaphore.acquire();
			
			SSPTRecorder.startNewRecorder("unIsolateServer");
			
			
			SSPTApiUnIsolateServer.execSSPTApi(groupName);
			ssptSemaphore.release();
		}catch(Exception e){
			SSPTRecorder.getCurrentRecorder().rollback();
			ssptSemaphore.release();
			
			// SSPTStorageNotFoundException is not in this list, so it also goes to
			// throwNativeException.
			if (e instanceof SSPTUsageException) {
				throw (SSPTUsageException) e;
			}else if (e instanceof SSPTNativeException) {
				throw (SSPTNativeException) e;
			}else if (e instanceof SSPTHostNotFoundException) {
				throw (SSPTHostNotFoundException) e;
			}else if (e instanceof SSPTPortNotFoundException) {
				throw (SSPTPortNotFoundException) e;
			}
			SSPTApiUtils.throwNativeException("unIsolateServer", e);
			
		}
	}
		
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.sspt.ssptAPI#unmapHost(java.lang.String, boolean)
	 */
	public void unmapHost(String groupName, boolean autoLun)
			throws SSPTUsageException, SSPTNativeException,
			SSPTHostNotFoundException, SSPTPortNotFoundException, SSPTStorageNotFoundException {
		try{
			ssptSemaphore.acquire();
			
			SSPTRecorder.startNewRecorder("unmapHost");
			
			
			SSPTApiUnmapHost.execSSPTApi(groupName,autoLun);
			ssptSemaphore.release();
		}catch(Exception e)
		{
			SSPTRecorder.getCurrentRecorder().rollback();
			ssptSemaphore.release();
			if (e instanceof SSPTUsageException) {
				throw (SSPTUsageException) e;
			} else if (e instanceof SSPTNativeException) {
				throw (SSPTNativeException) e;
			} else if (e instanceof SSPTHostNotFoundException) {
				throw (SSPTHostNotFoundException) e;
			} else if (e instanceof SSPTPortNotFoundException) {
				throw (SSPTPortNotFoundException) e;
			} else if (e instanceof SSPTStorageNotFoundException) {
				throw (SSPTStorageNotFoundException) e;
			}
			SSPTApiUtils.throwNativeException("unmapHost", e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.sspt.ssptAPI#unmapLUN(java.lang.String, java.lang.String, boolean)
	 */
	public void unmapLUN(String groupName, String lunID, boolean autoUnMapHost)
			throws SSPTUsageException, SSPTNativeException,
			SSPTStorageNotFoundException, SSPTLunNotFoundException {
			try{
				ssptSemaphore.acquire();
				
				SSPTRecorder.startNewRecorder("unmapLUN");
				
				
				SSPTApiUnmapLUN.execSSPTApi(groupName,lunID,autoUnMapHost);
				ssptSemaphore.release();
			}catch(Exception e){
				SSPTRecorder.getCurrentRecorder().rollback();
				ssptSemaphore.release();
				if (e instanceof SSPTUsageException) {
					throw (SSPTUsageException) e;
				}else if (e instanceof SSPTNativeException) {
					throw (SSPTNativeException) e;
				}else if (e instanceof SSPTLunNotFoundException) {
					throw (SSPTLunNotFoundException) e;
				}else if (e instanceof SSPTStorageNotFoundException) {
					throw (SSPTStorageNotFoundException) e;
				}
				// The operation name given here is "unmapLun", spelled differently from the
				// recorder name "unmapLUN" used above.
				SSPTApiUtils.throwNativeException("unmapLun", e);
			}
	}

	/**
	 * Returns the shared static manager, which is null until an initialize run gets past the
	 * setting step.
	 */
	public SSPTSettingManager getSettingManager(){
		return settingManager;
	}
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.sspt.ssptAPI#configureHostType(java.lang.String, java.lang.String, java.lang.String[], boolean)
	 */
	public String configureHostType(String hostType, String hostName, String portID[], boolean forceCreation)
			throws SSPTUsageException, SSPTNativeException, SSPTPortNotFoundException, SSPTHostNotFoundException, SSPTHostTypeNotFoundException, SSPTStorageNotFoundException {
			// Stays null unless the executor returns. On success it holds the host group ID that
			// the executor produced.
			String hostGroupID = null;
			try{
				ssptSemaphore.acquire();
				
				SSPTRecorder.startNewRecorder("configureHostType");
				
				// The result is assigned before the queue is released, so the value belongs to
				// this call alone.
				hostGroupID = SSPTApiConfigureHostType.execSSPTApi(hostType,hostName,portID, forceCreation);
				ssptSemaphore.release();
			}catch(Exception e){
				SSPTRecorder.getCurrentRecorder().rollback();
				ssptSemaphore.release();
				if (e instanceof SSPTUsageException) {
					throw (SSPTUsageException) e;
				}else if (e instanceof SSPTNativeException) {
					throw (SSPTNativeException) e;
				}else if (e instanceof SSPTHostNotFoundException) {
					throw (SSPTHostNotFoundException) e;
				}else if (e instanceof SSPTPortNotFoundException) {
					throw (SSPTPortNotFoundException) e;
				}else if (e instanceof SSPTHostTypeNotFoundException) {
					throw (SSPTHostTypeNotFoundException) e;
				}else if (e instanceof SSPTStorageNotFoundException) {
					throw (SSPTStorageNotFoundException) e;
				}
				SSPTApiUtils.throwNativeException("configureHostType", e);
			}
			return hostGroupID;
	}

	/**
	 * The constructor is private, so instances come only from createSsptServer.
	 */
	private SSPTServer(){
	}

	/**
	 * Set by the first initialize run and reused by later runs.
	 */
	static Class serverClass;//cached class object of the current type.

	/**
	 * Resolves typeName with Class.forName. With arrayType false it returns the component type;
	 * for example, "[Ljava.lang.String;" gives String, while a plain class name gives null because
	 * it has no component type.
	 */
	static Class loadClass(String typeName, boolean arrayType){
		Class ret = null;
		try {
			ret = Class.forName(typeName);
			//unless the array type itself is wanted, return its component type.
			if (!arrayType){
				ret = ret.getComponentType();
			}
		} catch (ClassNotFoundException e) {
			String message = e.getMessage();
			// The checked ClassNotFoundException becomes an Error with the same message, so
			// callers need no throws clause. initialize still catches it because it catches any
			// Throwable.
			throw new NoClassDefFoundError(message);
		}
		return ret;
	}

}
