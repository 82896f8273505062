package com.ibm.rdm.sspt.fabric;

import com.ibm.rdm.sspt.fabric.commonInterface.CentralAccessor;
import com.ibm.rdm.sspt.fabric.fabricProfile.Fabrics;
import com.ibm.rdm.sspt.fabric.fabricProfile.FabricsFactory;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.logic.SystemsManagement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.xml.sax.InputSource;

public class FabricManager
{
	/**
	 * Lazily created singleton; access is guarded by the synchronized getInstance.
	 */
	private static FabricManager FABRIC_MANAGER = null;
	private static Log log = SSPTLogFactory.getLog(FabricManager.class.getName());
	/**
	 * Last parsed fabric profile, replaced by getFabrics(Switch[]) and rescanAll; null until one
	 * of them succeeds.
	 */
	private Fabrics fabrics;
	
	private FabricManager() {}
	
	/**
	 * getInstance method - Creates an instance of this  FabricManager class
	 * @return an instance of FabricManager object. 
	 */
	public synchronized static FabricManager getInstance()
	{
		if (FABRIC_MANAGER == null) {
			log.trace("getInstance - creating the FabricManager instance");
			FABRIC_MANAGER = new FabricManager();
		}
		return FABRIC_MANAGER;
	}
	
	/**
	 * configFabric read the fabric configuration XML file
	 * and sends the xml string to the communication layer to send to switch agent.
	 */
	public synchronized void configFabric() throws FileNotFoundException, FabricException
	{
		log.trace("configFabric - enter");
		FabricConfigHandler fHandler = new FabricConfigHandler();
		// Any nonzero result, including an unreadable file, is reported as FileNotFoundException.
		if (fHandler.loadCfgFile() != 0) { //did not read the file properly
			throw new FileNotFoundException();
		}
		
		configFabric(fHandler.getCfgFile());
		log.trace("configFabric - exit");
	}
	
	/**
	 * configFabric sends the given fabric configuration xml string
	 * to the communication layer to send to switch agent.
	 */
	public synchronized void configFabric(String configFile) throws FabricException
	{
		log.trace("configFabric - enter");
		// A fresh accessor per call; no library state is held between operations.
		FabricAccessor comAccess = new CentralAccessor();
		if (!comAccess.libraryLoaded()){
			throw new FabricLibraryLoadException("Unable to load library");
		}
		comAccess.fabricConfig(configFile);
		log.trace("configFabric - exit");
	}
	
	/**
	 * connectHostStorage method connect host with storage devices
	 * @param aSwitch      switch array
	 * @param s_wwpn  	 array that represents the worldwide port names of the storage devices
	 * @param h_wwpn     array that represents the worldwide port names of the host
	 * @param mode       a string used to verify the mode. The correct values should be 'ALL', 'LUN1', '1_TO_1', 'NONE' 
	 */
	public synchronized void connectHostStorage(Switch[] aSwitch, String mode, String[] s_wwpn, String[] h_wwpn) throws FabricException
	{
		log.trace("connectHostStorage - enter");
		// A null or empty switch array is rejected before the library is touched.
		if ((aSwitch == null) || (aSwitch.length == 0)){
			throw new FabricInvalidParameterException("Switch array is empty.");
		}
		FabricAccessor comAccess = new CentralAccessor();
		if (!comAccess.libraryLoaded()){
			throw new FabricLibraryLoadException("Unable to load library");
		}
		// Argument order is passed through unchanged: s_wwpn fills the accessor's hbaWwpn slot and
		// h_wwpn its storageWwpn slot.
		comAccess.connectHostStorage(aSwitch, mode, s_wwpn, h_wwpn);
		log.trace("conndetHostStorage - exit");
	}

	/**
	 * disconnectHostStorage method isolate the host and storages 
	 * @param aSwitch      switch array
	 * @param h_wwpn     array that represents multiple host ports
	 * @param s_wwpn     array that represents multiple storage ports
	 */
	public synchronized void disconnectHostStorage(Switch[] aSwitch, String[] s_wwpn, String[] h_wwpn) throws FabricException
	{
		log.trace("disconnectHostStorage - enter");
		if ((aSwitch == null) || (aSwitch.length == 0)){
			throw new FabricInvalidParameterException("Switch array is empty.");
		}
		FabricAccessor comAccess = new CentralAccessor();
		if (!comAccess.libraryLoaded()){
			throw new FabricLibraryLoadException("Unable to load library");
		}
		// As in connectHostStorage, s_wwpn and h_wwpn are passed in the accessor's hbaWwpn,
		// storageWwpn order.
		comAccess.disconnectHostStorage(aSwitch, s_wwpn, h_wwpn);
		log.trace("disconnectHostStorage - exit");
	}
	
	/**
	 * get the cimom type switches from switch array
	 * @param aSwitch
	 * @return cimom type switch array
	 */
	private final Switch[] getCIMSwitch(Switch[] aSwitch){
		log.trace("getCIMSwitch - enter");
		int i,j;
		j=0;
		int cimSwitchCount=0;
		Switch[] cimSwitchArray = new Switch[aSwitch.length];
		Switch cimSwitch = null;
		for (i=0; i<aSwitch.length; i++){
			if ((aSwitch[i].getModel()!=null) && (aSwitch[i].getModel().equals("123"))){
				cimSwitchArray[j++] = aSwitch[i];
				cimSwitchCount ++;
			}
		}
		
		// Trims the full-size scratch array down to the matched count.
		Switch[] retSwitchArray = new Switch[cimSwitchCount];
		for (i=0; i<cimSwitchCount; i++){
			retSwitchArray[i] = cimSwitchArray[i];
		}
		
		log.trace("getCIMSwitch - exit");
		return retSwitchArray;
	}
	
	/**
	 * get the common type switches from switch array
	 * @param aSwitch
	 * @return common type switch array
	 */
	private final Switch[] getCommonSwitch(Switch[] aSwitch){
		log.trace("getCommonSwitch - enter");
		int i,j;
		j=0;
		int cimSwitchCount=0;
		Switch[] cimSwitchArray = new Switch[aSwitch.length];
		Switch cimSwitch = null;
		for (i=0; i<aSwitch.length; i++){
			if ((aSwitch[i].getModel()!=null) && (aSwitch[i].getModel().equals("456"))){
				cimSwitchArray[j++] = aSwitch[i];
				cimSwitchCount ++;
			}
		}
		
		Switch[] retSwitchArray = new Switch[cimSwitchCount];
		for (i=0; i<cimSwitchCount; i++){
			retSwitchArray[i] = cimSwitchArray[i];
		}
		
		log.trace("getCommonSwitch - exit");
		return retSwitchArray;
	}
	
	/**
	 * Gets the fabric profile for the provided switch
	 * @return String the fabric profile in xml string format. it could be null if no data found
	 */
	private final synchronized String getFabricProfile(Switch[] aSwitch) throws FabricException
	{
		log.trace("getFabricProfile - enter");
		
		if ((aSwitch == null) || (aSwitch.length == 0) ){
			throw new FabricInvalidParameterException("Switch array is empty.");
		}
		FabricAccessor comAccess = new CentralAccessor();
		if (!comAccess.libraryLoaded()){
			throw new FabricLibraryLoadException("Unable to load library");
		}
		
		try{
			// Waits 2 seconds before each profile query; an interrupt aborts with FabricException.
			Thread.sleep(2000);
		} catch(InterruptedException e){
			log.error("FabricManager - thread sleep interrupted:" + e);
			throw new FabricException("Thread sleep interrupted");
		}
		
		// May return null; both callers treat null as a failure.
		String fabricInfo = comAccess.getFabricProfile(aSwitch);
		log.trace("getFabricProfile - exit");
		return fabricInfo;
	}
	
	//get the info member
	public Fabrics getFabrics(){
		return this.fabrics;
	}
	
	//get FabricInfo and store it as a freshest info, building the info member
	public Fabrics getFabrics(Switch[] aSwitch) throws FabricException
	{
		log.trace("getFabrics - enter");
		if (aSwitch == null){
			throw new FabricInvalidParameterException("Switch array is null");
		}
		
		FabricsFactory fFactory = new FabricsFactory();
		fFactory.setPackageName("com.ibm.rdm.sspt.fabric.fabricProfile");
		
		String buffer = null;
		log.trace("FabricManager.getFabrics(con) enter");
		log.debug("FabricManager:about to call FabricManager.getFabricInfo");
		buffer = getFabricProfile(aSwitch);
		if (buffer == null) {
			log.warn("getFabrics - getFabricProfile failed, buffer is null");
			throw new FabricException("getFabricProfile returned null string");
		}
		log.debug("getFabrics - getFabricProfile returned buffer of size: " + buffer.length() + ", text:\n");
		log.debug(buffer);	
		InputSource inputBuffer = new InputSource(new StringReader(buffer));
		try{
			// fabrics is assigned before the null check, so a null result overwrites the previous
			// cache before the exception is thrown.
			fabrics = (Fabrics)fFactory.loadDocument("Fabrics", inputBuffer);
		}catch(Exception e){
			log.warn("getFabrics - FabricsFactory.loadDocument failed", e);
			throw(new FabricException(e.getMessage()));
		}
		
		if (fabrics == null){
			log.warn("getFabrics - loadDocument returned NULL Fabrics");
			throw new FabricException("FabricsFactory.loadDocument returned NULL Fabrics");
		}
		
		log.trace("getFabrics - exit");
		return fabrics;
	}
	
	/**
	 * getSwitches merges the switches from the switch.conf file, the FC switch
	 * query and the systems management switch list, keyed by ip address.
	 */
	public Switch[] getSwitches()
	{
		log.trace("getSwitches - enter");

		Vector switchVector = new Vector();
	
		//get a switch list from the switch.conf file
		SwitchConfigReader fcSwitch;
		QueryBCCSwitch queryBCCSwitch = new QueryBCCSwitch();
		Vector FCSwitchSet = queryBCCSwitch.getFCSwitch();
		
		try{
		// A missing file is logged and skipped, leaving switchVector empty.
		File configFile = new File("C:\\switch.conf");
		fcSwitch = new SwitchConfigReader(configFile);
		switchVector = fcSwitch.ReadConfigFile();
		Iterator FCiterator;
		Switch FCswitch;
		Iterator iterator;
		Switch nextSwitch;
		boolean switchFound=false;
		Switch foundSwitch = null;
		
		//drop the queried FC switches that are already in the configuration file
		iterator=switchVector.iterator();
		while (iterator.hasNext())	{
	
		nextSwitch =(Switch) iterator.next();
		FCiterator = FCSwitchSet.iterator();
		while(FCiterator.hasNext() ){
			FCswitch = (Switch) FCiterator.next();
			if (FCswitch.getIpAddress().equals(nextSwitch.getIpAddress()))	{
				switchFound = true;
				foundSwitch = FCswitch;
				break;
	
			}
		}
		if (switchFound){
			FCSwitchSet.remove(foundSwitch);
			switchFound = false;
		}
		}
		}catch (FileNotFoundException err1){
	
			log.trace("FabricManager.Switch configuration file was not found!"+err1);
			
		}
		// May return null; handled below.
		Switch [] SMSwitch = SystemsManagement.getManager().getFabricSwitchesList(); 
	
		if (!FCSwitchSet.isEmpty())
		{
			Iterator List = FCSwitchSet.iterator();
			
			while (List.hasNext()){
			Switch item = (Switch) List.next();
			
			if (!switchVector.isEmpty()){
			Iterator iterSwitchVector = switchVector.iterator();
			
			while(iterSwitchVector.hasNext()){
				Switch itemSV = (Switch) iterSwitchVector.next();
			
			// Removal and break happen together so the iterator is not advanced after modifying
			// the Vector; a later entry with the same IP is not removed.
			if (itemSV.getIpAddress().equals(item.getIpAddress())){
			switchVector.remove(itemSV);
			
			
			break;
			}
			}
		
			// Added after any same-IP entry from the file is dropped, so the queried switch
			// replaces it.
			switchVector.add(item);
			
			}
			else{
			switchVector.add(item);
			
			}
	
	
			}
		}
	
		
		if (SMSwitch != null){
			for (int i=0; i<SMSwitch.length;i++){
			
				if (!switchVector.isEmpty()){
				Iterator iterSwitchVector = switchVector.iterator();
				while(iterSwitchVector.hasNext()){
	
				Switch itemSV = (Switch) iterSwitchVector.next();
				// The systems management entry replaces any existing switch with the same IP; at
				// most one match is removed.
				if (itemSV.getIpAddress().equals(SMSwitch[i].getIpAddress())){
				switchVector.remove(itemSV);
				break;
				}
			}
			}
			switchVector.add(SMSwitch[i]);
	
			}
		
		}
		Switch[] switchSet = new Switch[switchVector.size()];
		int k=0;
		Iterator returnIterator = switchVector.iterator();
		while(returnIterator.hasNext()){
	
			switchSet[k++] = (Switch)returnIterator.next();
	
		}
	
	
	
		for (int i= 0; i<switchSet.length; i++)
		{
			log.debug("switch["+i+"]ip:"+switchSet[i].getIpAddress());
			log.debug("switch["+i+"]user id"+switchSet[i].getUserId());
			// The password is masked and never logged.
			log.debug("switch["+i+"]pw"+"********");
			log.debug("switch["+i+"]model "+switchSet[i].getModel());
		}	
		log.trace("getSwitches - exit");
		return switchSet;
	}

	/** 
	 * isolatePathHostStorage method sets the new configuration of 
	 * the host and storage to isolate the path between them
	 * @param aSwitch       switch struct
	 * @param h_wwpn        host port name 
	 * @param s_wwpn		storage port name
	 */
	public synchronized void isolatePathHostStorage(Switch[] aSwitch, String s_wwpn, String h_wwpn) throws FabricException
	{
		log.trace("isolatePathHostStorage - enter");
		if ((aSwitch == null) || (aSwitch.length == 0)){
			throw new FabricInvalidParameterException("Switch array is null or empty.");
		}
		FabricAccessor comAccess = new CentralAccessor();
		if (!comAccess.libraryLoaded()){
			throw new FabricLibraryLoadException("Unable to load library");
		}
		comAccess.isolatePathHostStorage(aSwitch, s_wwpn, h_wwpn);
		log.trace("isolatePathHostStorage - exit");
	}
	 
	/** 
	 * rescanAll method reloads the fabrics member from the 
	 * fabric profile of the given switches
	 * @param switches  switch struct
	 */
	public void rescanAll(Switch[] switches) throws FabricException
	{
		log.trace("rescanAll - enter");
		FabricsFactory fFactory = new FabricsFactory();
		fFactory.setPackageName("com.ibm.rdm.sspt.fabric.fabricProfile");
		
		if ((switches == null) ){
			log.warn("getFabricProfile - received bad parameter, throwing exception");
			throw new FabricInvalidParameterException("Switch array is null or empty");
		}
		String buffer = getFabricProfile(switches);
		if (buffer == null) {
			log.warn("rescanAll - getFabricProfile returned null");
			throw new FabricException("Native function getFabricProfile returned null string");
		}
		log.debug("rescanAll - getFabricProfile returned buffer of size: " + buffer.length() + " Text:");
		log.debug(buffer);	
		InputSource inputBuffer = new InputSource(new StringReader(buffer));
		try{
			fabrics = (Fabrics)fFactory.loadDocument("Fabrics", inputBuffer);
		}catch(Exception e){
			log.warn("FabricManager: FabricsFactory.loadDocument failed - " + e);
			throw(new FabricException(e.getMessage()));
		}
		
		if (fabrics == null){
			log.warn("FabricManager:FabricsFactory.loadDocument returned NULL Fabrics");
			throw new FabricException("FabricFactory returns null fabrics");
		}
		
	}
	
	/**
     * 
     * Checks whether the given switch library can be loaded.
     * 
     * @return true  if the switch library specified in the parameter is loaded
     * 
     * @return false otherwise
     * 
     */
    public synchronized boolean isSupported(String switchLibraryName) {
    	log.debug("isSupported - enter, switchLibraryName="+switchLibraryName);
    	boolean ret = false;
    	CentralAccessor cna = new CentralAccessor();
    	ret = cna.libraryLoaded(switchLibraryName);
    	log.debug("isSupported - returning " + ret);
    	return ret;
    } 
	

	/**
	 * Not synchronized. source_wwpns goes to the accessor's storageWwpn parameter and dest_wwpns
	 * to its hbaWwpn parameter.
	 */
	public void switchWWPN(Switch[] aSwitch, String[] source_wwpns, String[] dest_wwpns) throws FabricException
	{		
		log.trace("switchWWPN - enter");
		if ((aSwitch == null) || (aSwitch.length == 0)){
			throw new FabricInvalidParameterException("Switch array is empty.");
		}
		FabricAccessor comAccess = new CentralAccessor();
		if (!comAccess.libraryLoaded()){
			throw new FabricLibraryLoadException("Unable to load library");
		}
		comAccess.swapPorts(aSwitch, source_wwpns, dest_wwpns);
		log.trace("switchWWPN - exit");
	}
	
	/**
	 * Manual test entry point; the switch built from args is only logged, while rescanAll runs on
	 * the systems management list.
	 */
	public static void main(String[] args)  
	{
		//the following section of code is for testing the interaction 
		
		Switch[] testSW = new Switch[1];
		testSW[0] = new Switch();

		FabricManager faMg = FabricManager.getInstance();
		
		
		// Exits with status 1 when fewer than four arguments are given.
		if (args.length<4)			//specify four arguments which are ip address, user id, password and model
		{
			System.out.println("FCswitch paramenters: <ip> <userid> <password> <model>");
			System.out.println("ip format sample: 203.0.113.4");
			System.out.println("userid format sample: admin");
			System.out.println("password formant sample: password");
			System.out.println("model sample: QLogic or Brocade");
			System.exit(1);			
		}

		
		testSW[0].setIpAddress(args[0]);
		testSW[0].setUserId(args[1]);
		testSW[0].setPassWord(args[2]);
		testSW[0].setModel(args[3]);
		
		log.debug("FabricManager test: FC switch ip:  "+testSW[0].getIpAddress());
		log.debug("FabricManager test: FC switch user id:  "+testSW[0].getUserId());
		log.debug("FabricManager test: FC switch user pwd:  "+"********");
		log.debug("FabricManager test: FC switch model:  "+testSW[0].getModel());
	
		//testing rescanAll
				
		try
		{
			SystemsManagement sysMgt = 
				SystemsManagement.getManager();

		Switch[] testSW1;
		testSW1 = sysMgt.getFabricSwitchesList();
	
		// A null list from systems management is rejected by rescanAll with
		// FabricInvalidParameterException.
		faMg.rescanAll(testSW1);
		}
						
		catch (FabricException e)
			{
			log.error("FabricManager test failed:" +e.getMessage());
			
		}
	}
}
