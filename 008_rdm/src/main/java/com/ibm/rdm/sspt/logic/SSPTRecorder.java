/*
 * Keeps an undo log of storage configuration changes so they can be reversed later. Callers record
 * each create or delete through the add methods. Each one packs the names involved into a
 * Properties bag with a numeric opcode and appends it to the recorder held in the static field,
 * which is not necessarily the instance the method was called on. rollback stops recording,
 * rescans fabrics and storage, then walks the steps newest first and issues the inverse StorageAPI
 * call for each opcode. A recorder records only until its first rollback, after which
 * startNewRecorder is needed to record again.
 */
package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.fabric.FabricException;
import com.ibm.rdm.sspt.fabric.Switch;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.storage.FCPort;
import com.ibm.rdm.sspt.storage.Host;
import com.ibm.rdm.sspt.storage.LUNMapping;
import com.ibm.rdm.sspt.storage.StorageAPI;
import com.ibm.rdm.sspt.storage.StorageConnection;
import com.ibm.rdm.sspt.storage.StorageSystem;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;

public class SSPTRecorder  {

	/**
	 * The recorder currently in use.
	 */
	
	private static SSPTRecorder currentRecorder = null;
	
	/**
	 * data members - optional context 
	 */
	private Log log;
	/**
	 * Holds SSPTStep objects in the order they were recorded; rollback reads it from the tail.
	 */
	private java.util.List  stepsList;
	private String context;
	/**
	 * True from construction until rollback begins, then stays false, so later steps are dropped
	 * and repeated rollbacks return at once.
	 */
	private boolean isRecord;
	
/**
 * create a new recorder under context and make it the current one
 */
	
	public static SSPTRecorder startNewRecorder(String context) {
		// Replaces any previous recorder; that recorder keeps its steps but is no longer reachable
		// through getCurrentRecorder.
		currentRecorder = new SSPTRecorder(context);
		currentRecorder.context = context;
		return currentRecorder;
	}
	
	/**
	 * return the current recorder
	 * if there is none start a new one
	 */
	public static SSPTRecorder getCurrentRecorder() {
		if (currentRecorder == null )
			startNewRecorder("GeneralRecorder");
		return currentRecorder;
	}
	
	/**
	 * steps are only recorded until a rollback has started
	 */
	private final void addStep(SSPTStep step) {
		if (isRecord)
			stepsList.add(step);
	}
	
	/**
	 * Every step is attempted in turn. An exception from one step is logged and the loop moves on
	 * to the next. Return codes are only logged, so the caller learns nothing about which steps
	 * failed.
	 */
	public void rollback()
	{
		
		if (!isRecord) {
			log.debug("rollBack was called while already in rollback state - ignore");
			return;
		}
		
		// Cleared before any other work, so even an empty list ends recording, and steps added
		// from here on never join the list being walked.
		isRecord = false;
		
		// iterate over the recorded steps and roll back each one of them in reverse order
		log.debug("rollBack was called with " + stepsList.size() + " steps.");
		if (stepsList.size() ==  0) {
			log.debug("rollBack - Nothing to Rollback");
			return;
		}
		int retCode;
		Switch [] switches;
		
		log.trace("rollBack - getting the switches connections, will fail if no switches configured");
		// Fabrics and storage are rescanned before any step is replayed. A FabricException from
		// the rescan is swallowed so that storage rollback still goes ahead.
		switches = SystemsManagement.getManager().getFabricSwitchesList();
		if (switches != null) {
			log.trace("rollBack - scanning all the fabrics");
			try {
				SSPTServer.fabricManager.rescanAll(switches);
			} catch (FabricException fe) {
				
			}
		}
		
		log.trace("rollBack - scanning all the storage controllers");
		StorageConnection[] connections = SystemsManagement.getManager().getStorageConnectionList();
		// The storage rescan is skipped only when the connection array is empty; a null array
		// still triggers it.
		if (connections == null || connections.length > 0) {
			StorageAPI.rescanAll();
		}
		
		// Starting the iterator at size() and calling previous() visits the newest step first. For
		// a host deleted with one mapping and one port, the list holds opcodes 11, 12, 8, so the
		// host is recreated first, then its port, then its mapping.
		ListIterator it = stepsList.listIterator(stepsList.size());
		while (it.hasPrevious())
		
			{
				SSPTStep step = (SSPTStep)it.previous();
				log.debug("About to rollback opcode:" + step.getOpcode());
				log.debug("rollback params:" + step.getParams().toString());
				retCode = 0;
				try {
					// Opcodes 2, 3, 4, 5 and 6 are creates undone by deletes, and opcodes 8, 11
					// and 12 are deletes undone by creates. Opcodes 9 and 10 only log a warning.
					// Opcode 1 from addCreateLDAndPoolStep has no case and falls to default, so
					// only its companion opcode 5 step removes anything.
					switch(step.getOpcode()) {
					case  2  :
						retCode = StorageAPI.deleteHost(step.getParam("STORAGE_NAME"), step.getParam("HOST_NAME") );
						log.debug("rollback step (delete host) returned " + retCode);
						break;
						
					case  3  :
						retCode = StorageAPI.deleteHostGroup(step.getParam("STORAGE_NAME"), step.getParam("GROUP_NAME") );
						log.debug("rollback step (delete hostGroup) returned " + retCode);
						break;
						
					case  5  :
						retCode = StorageAPI.deleteLD(step.getParam("STORAGE_NAME"), step.getParam("LD_NAME"));
						log.debug("rollback step (delete logical device) returned " + retCode);
						break;
						
					case  6:
						try {
							// The add methods store LUN_NUMBER as a decimal string; a value that
							// will not parse skips only this step.
							int lunNumber = Integer.parseInt(step.getParam("LUN_NUMBER"));
						retCode = StorageAPI.deleteMapping(step.getParam("STORAGE_NAME"), step.getParam("LD_NAME"),
								step.getParam("GROUP_NAME"), step.getParam("HOST_NAME"), lunNumber);													
						log.debug("rollback step (delete logical device) returned " + retCode);
						} catch (NumberFormatException e) {
							log.warn("couldn't rollback create mapping step");
						}
						break;
					case  4:
						// Port steps are undone by WWPN alone; the PORT_NAME recorded alongside it
						// is not used here.
						retCode = StorageAPI.deleteHostPort(step.getParam("STORAGE_NAME"), step.getParam("WWPN") );
						log.debug("rollback step (delete host port) returned " + retCode);
						break;
						
					case  8:
						// Recreates the host in its recorded group. Its ports and mappings were
						// recorded before it, so they are restored after it.
						retCode = StorageAPI.createHost(step.getParam("STORAGE_NAME"), step.getParam("GROUP_NAME"),
								step.getParam("HOST_NAME"), false);
						log.debug("rollback step (create host) returned " + retCode);
						break;
						
					case  9:
						log.warn("Can't rollback a delete logical device operation");
						break;
						
					case 10:
						log.warn("Can't rollback a delete logical device operation");
						break;
										
					case 11:
						try {
							int lunNumber;
							lunNumber = Integer.parseInt(step.getParam("LUN_NUMBER"));
							
							retCode = StorageAPI.createMapping(step.getParam("STORAGE_NAME"), step.getParam("LD_NAME"),
								step.getParam("GROUP_NAME"), step.getParam("HOST_NAME"), lunNumber);													
						log.debug("rollback step (create mapping) returned " + retCode);
						} catch (NumberFormatException e) {
							log.warn("couldn't rollback create mapping step");
						}
						break;
											
					case 12:
						// Rebuilds the port from its WWPN with a null name and passes it to
						// createPorts in a one-element Vector. The result is not kept, so no
						// return code is logged for this opcode.
						FCPort[] host_list = new FCPort[1];
						Vector hostsVec = new Vector();
					
						host_list[0] = new FCPort(null, step.getParam("WWPN"));
						hostsVec.add(host_list[0]);
						
						 StorageAPI.createPorts(step.getParam("STORAGE_NAME"), step.getParam("GROUP_NAME"), step.getParam("HOST_NAME"),
							hostsVec,  null, false);
						
					default: 
						break;
	
					}
				} catch (Exception e) {
					log.warn("Could not rollback a step with opcode " + step.getOpcode());
				}
			}
	}
	
	public void addCreateHostGroupStep(String storageName, String GroupName) {
		Properties newStepInfo = new Properties();
		newStepInfo.setProperty("STORAGE_NAME",storageName);
		newStepInfo.setProperty("GROUP_NAME", GroupName);
		SSPTStep step = new SSPTStep(3,newStepInfo);
		getCurrentRecorder().addStep(step);
		
	}
	
	/**
	 * GROUP_NAME is stored, but the opcode 2 rollback deletes by storage name and host name only.
	 */
	public void addCreateHostStep(String storageName,String HostGroupName, String HostName) {
		Properties newStepInfo = new Properties();
		newStepInfo.setProperty("STORAGE_NAME",storageName);
		newStepInfo.setProperty("HOST_NAME", HostName);
		newStepInfo.setProperty("GROUP_NAME", HostGroupName);	
		SSPTStep step = new SSPTStep(2,newStepInfo);
		getCurrentRecorder().addStep(step);
		
	}
	
	public void addCreatePortStep(String storageName, String HostName,
									  Vector portVec) {
		// Records one opcode 4 step per FCPort, in Vector order, so rollback removes the ports
		// last to first; an empty Vector records nothing.
		Iterator iter = portVec.iterator();
		
		while(iter.hasNext()) {
			Properties newStepInfo = new Properties();
			FCPort port = (FCPort)iter.next();
			newStepInfo.setProperty("STORAGE_NAME",storageName);
			newStepInfo.setProperty("HOST_NAME", HostName);
			newStepInfo.setProperty("PORT_NAME", port.getName());
			newStepInfo.setProperty("WWPN", port.getWwpn());
		
			SSPTStep step = new SSPTStep(4,newStepInfo);
			getCurrentRecorder().addStep(step);	
		}
	}
		
	public void addCreateLDStep(String storageName,String PoolName, String LDName) {
		Properties newStepInfo = new Properties();
		newStepInfo.setProperty("STORAGE_NAME",storageName);
		newStepInfo.setProperty("POOL_NAME", PoolName);
		newStepInfo.setProperty("LD_NAME", LDName);	
		SSPTStep step = new SSPTStep(5,newStepInfo);
		getCurrentRecorder().addStep(step);
	}
	


	public void addCreateLDAndPoolStep(String storageName, String PoolName, String LDName) {
		Properties newStepInfo = new Properties();
		newStepInfo.setProperty("STORAGE_NAME",storageName);
		newStepInfo.setProperty("POOL_NAME", PoolName);
		newStepInfo.setProperty("LD_NAME", LDName);
		// Both steps share one Properties instance, so a later change to it would show in both.
		SSPTStep step = new SSPTStep(1,newStepInfo);
		getCurrentRecorder().addStep(step);
		SSPTStep step2 = new SSPTStep(5,newStepInfo);
		getCurrentRecorder().addStep(step2);
	}
	
	public void addCreateMappingStep(String storageName,String HostGroupName, 
								     String HostName,String LDName, int LUNNumber) {
		Properties newStepInfo = new Properties();
		
		newStepInfo.setProperty("STORAGE_NAME", storageName);
		newStepInfo.setProperty("LD_NAME", LDName);
		// Properties rejects null values, so a missing group or host name is left out of the step
		// rather than stored.
		if (HostGroupName != null) newStepInfo.setProperty("GROUP_NAME", HostGroupName);
		if (HostName != null) newStepInfo.setProperty("HOST_NAME", HostName);
		newStepInfo.setProperty("LUN_NUMBER" , Integer.toString(LUNNumber));
			
		SSPTStep step = new SSPTStep(6,newStepInfo);
		getCurrentRecorder().addStep(step);
	}		

	/**
	 * Records the host's mapping deletions, then its port deletions, then the host deletion
	 * itself. Rollback walks this in reverse: it recreates the host before restoring its ports and
	 * mappings.
	 */
	public void addDeleteHostStep(StorageSystem storageSystem, Host theHost) {
		
		// record the deletion of all the host's mappings first
		java.util.List mappings = storageSystem.getMappingsForHost(theHost.getName());
		Iterator iterator = mappings.iterator(); 
		while (iterator.hasNext()) {
			LUNMapping lunmapping = (LUNMapping)iterator.next();
			addDeleteLUNMapStep(storageSystem.getName(), 
								lunmapping.getHostGroupName(),
								lunmapping.getHostName(),
								lunmapping.getVolumeName(),
								lunmapping.getLUN());
		}
		
		int portCount = theHost.countPorts();
		if ( portCount > 0 ) {
				for (int i = 0 ; i < portCount ; i++) {
					FCPort port = theHost.getPort(i);
					addDeletePortStep(storageSystem.getName(),
									  theHost.getGroupName(),
									  theHost.getName(),
									  port.getName(),
									  port.getWwpn());
			}
		}

		
	
		Properties newStepInfo = new Properties();
		newStepInfo.setProperty("STORAGE_NAME",storageSystem.getName());
		newStepInfo.setProperty("HOST_NAME", theHost.getName());
		newStepInfo.setProperty("GROUP_NAME",theHost.getGroupName());
		SSPTStep step = new SSPTStep(8,newStepInfo);
		getCurrentRecorder().addStep(step);		
	}
	
	public void addDeleteLUNMapStep(String storageName, String HostGroupName, 
										String HostName,String LDName, int LUNNumber) {
		
		Properties newStepInfo = new Properties();
		
		newStepInfo.setProperty("STORAGE_NAME", storageName);
		newStepInfo.setProperty("LD_NAME", LDName);
		if (HostGroupName != null) newStepInfo.setProperty("GROUP_NAME", HostGroupName);
		if (HostName != null) newStepInfo.setProperty("HOST_NAME", HostName);
		newStepInfo.setProperty("LUN_NUMBER" , Integer.toString(LUNNumber));
			
		// On rollback, opcode 11 calls createMapping again with the same LUN number.
		SSPTStep step = new SSPTStep(11,newStepInfo);
		getCurrentRecorder().addStep(step);
		
		
	}
	
	public void addDeletePortStep(String storageName, String HostGroupName, 
									  String HostName,
								      String portName, String WWPN) {
		
		Properties newStepInfo = new Properties();
		
		newStepInfo.setProperty("STORAGE_NAME",storageName);

		newStepInfo.setProperty("PORT_NAME", portName);
		newStepInfo.setProperty("WWPN", WWPN);
		newStepInfo.setProperty("HOST_NAME", HostName);
		newStepInfo.setProperty("GROUP_NAME", HostGroupName);		
		
		
		SSPTStep step = new SSPTStep(12,newStepInfo);
		getCurrentRecorder().addStep(step);
	}
	
	public void addDeleteHostGroupStep(String storageName, String HostGroupName) {
		Properties newStepInfo = new Properties();
		newStepInfo.setProperty("STORAGE_NAME", storageName);
		newStepInfo.setProperty("GROUP_NAME", HostGroupName);
		// Opcode 9 is only logged on rollback; the group is not recreated.
		SSPTStep step = new SSPTStep(9,newStepInfo);
		getCurrentRecorder().addStep(step);
	}
	
	public void addDeleteLDStep(String storageName, String LDName) {
		Properties newStepInfo = new Properties();
		newStepInfo.setProperty("STORAGE_NAME", storageName);
		newStepInfo.setProperty("LD_NAME", LDName);
		// Opcode 10 is only logged on rollback; the logical device is not recreated.
		SSPTStep step = new SSPTStep(10,newStepInfo);
		getCurrentRecorder().addStep(step);
	}
	
	static Class recorderClass;
	/**
	 * With return_type false it returns the element type of the named array class, so the array
	 * name passed by initLog yields SSPTRecorder itself. A missing class is rethrown as
	 * NoClassDefFoundError, an unchecked Error.
	 */
	static Class loadClass(String className, boolean return_type)
	   {
	      
	      try {
	         Class c = Class.forName(className);
	         return return_type ? c : c.getComponentType();
	      } catch(java.lang.ClassNotFoundException e) {
	         String msg = e.getMessage();
	         throw new NoClassDefFoundError(msg);
	      }
	   }
	/**
	 * Gives each recorder a logger named after the SSPTRecorder class.
	 */
	private final void initLog() {
		Class cls;
		// the class is resolved by name once and then cached
		if (recorderClass == null) {
			cls = loadClass("[Lcom.ibm.rdm.sspt.logic.SSPTRecorder;", false);
			recorderClass = cls;
		}
		else
			cls = recorderClass;
		log = SSPTLogFactory.getLog(cls.getName());
	}

	
	/**
	 * Private, so recorders are created only through startNewRecorder, and each one starts empty
	 * and recording.
	 */
	private SSPTRecorder(String context) {
		initLog();
		stepsList = new LinkedList();
		this.context = context;
		isRecord = true;
	}
	
}
