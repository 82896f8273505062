package com.ibm.rdm.sspt.fabric.commonInterface;

import com.ibm.rdm.sspt.fabric.FabricException;
import com.ibm.rdm.sspt.fabric.FabricInvalidParameterException;
import com.ibm.rdm.sspt.fabric.Switch;
import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

/*
* This class interacts with fabrics for switches from any supported OS.
* Current available OSs are Windows and Linux.
*
* It determines the OS it is running under;
* under Windows (Brocade and QLogic) it uses JNI through CommonAccessor to interact with supported switches;
* under Linux it uses the fswitch CLI to access supported switches.
*/

public class CentralAccessor extends CommonAccessor{
	
		private static Log log =SSPTLogFactory.getLog(com.ibm.rdm.sspt.fabric.commonInterface.CentralAccessor.class.getName());
		private static boolean libload = false;
		private static boolean brocade_loaded = false;
		private static boolean qlogic_loaded = false;
		private static String os = null;
		private static boolean cli_run = false;
		private static FswitchCli cli = null;
		
		// the OS and CLI checks run again until a vendor is supported
		public CentralAccessor()
		{
			// The static flag stays false when neither vendor is supported or on Windows, so every
			// new instance runs the OS and CLI checks again.
			if (!libload)
				init();
		}
		
		private final void init(){
			// Only the first word of os.name is kept, so "Windows 10" is treated as "Windows". A
			// blank name returns early, leaving os null, and later calls that compare os will then
			// throw.
			String tmp = System.getProperty("os.name");
			StringTokenizer st = new StringTokenizer(tmp);
			
			if (st.hasMoreTokens()){
				os = st.nextToken();
				log.debug("CentralAccessor: os is:" + os);
			}
			else{
				return;		
			}
			
			if(os.equals("Linux"))
			{
				cli = new FswitchCli();
				if (cli.checkSupport("Brocade"))	{
					brocade_loaded = true;
					log.debug("init -Brocade is supported.");
				}
				else
					log.warn("init -Brocade is not supported");
                           
				if (cli.checkSupport("QLogic"))	{
					qlogic_loaded = true;
					log.debug("init -QLogic is supported.");
				}
				else
					log.warn("init -QLogic is not supported");
                           
				// Runs stays separate from vendor support: a vendor can be marked supported while
				// every CLI operation still fails on this flag.
				cli_run = cli.checkSupport("runs");
				if (cli_run == false)
					log.error("init -No fswitch cli will be exectued");
                           
				// Only Linux with at least one supported vendor sets libload, which ends the
				// re-checking in the constructor.
				if (brocade_loaded || qlogic_loaded)
				{
					libload = true;
				}
				log.debug("CentralAccessor: CLI test done.");
			}
			else if (os.equals("Windows"))
			{
				log.debug("CentralAccessor - Windows should be in CommonAccessor.");
					
			}
	        else
	        	log.error("CentralAccessor - OS is not supported!"); 
		}
		
		
    /*
     * Determines whether the library was successfully loaded or not.
     * Return values:
     * true - Library was successfully loaded.
     * false - Library was not successfully loaded.
     */
		public boolean libraryLoaded()
		{
			// Windows answers come from the native library state in CommonAccessor; Linux answers
			// come from the CLI checks made in init.
			if(os.equals("Windows"))
				return super.libraryLoaded();
			else if(os.equals("Linux"))
				return libload;
			else
				return false;
		}
	
    /*
     * Determines whether the library for "model" was successfully loaded.
     * Arguments:
     * (input) model - text name of Model (e.g. "Brocade" or "QLogic")
     * Return values:
     * true - Library was successfully loaded.
     * false - Library was not successfully loaded.
     */
		public boolean libraryLoaded(String model)
		{
			if(os.equals("Windows"))
				return super.libraryLoaded(model);
			else if(os.equals("Linux"))
			{
				if (model.equals("Brocade"))
					return brocade_loaded;
				else if (model.equals("QLogic"))
					return qlogic_loaded;
			}
			else
				return false;
			
			// Reached on Linux when the model is neither "Brocade" nor "QLogic".
			return false;		
		}
	
	
    /*
     * Discovers all the switches in the fabric in XML format.
     * Inputs:
     * (input) s[] - Array of Switch objects that can be used as the starting point for general
     *               discovery of a fabric.
     * Return values:
     * String representing valid SSPTFabricProfile.xsd document,
     * null if failed
     */
	public String getFabricProfile(Switch s[]) throws FabricException
	{
		String ret = null;
		if(os.equals("Windows"))
			ret = super.getFabricProfile(s);
		else if(os.equals("Linux"))
		{
				// On Linux every operation refuses to run when the CLI did not pass its "runs"
				// check.
				if(cli_run == false)
					throw new FabricException("Fswitch CLI failure.");
					
				ret = cli.cliGetFabricProfile(s);
				log.debug("getFabricProfile - fswitch CLI returned the following on stdout:\n");
				log.debug(ret);
		}
		else
		{
			log.error("getFabricProfile - os is not supported.");
			return ret;
		}
		
		return ret;

	}
	 
    /*
     * Connects host ports to target device ports thru a fabric.
     * Arguments:
     * s[] -No format array of Switches that can be used as the starting point for discovery of a
     *               fabric. (No format: switch.model, but nothing else)
     * hostName - Name of the host in FSWITCH.DRCFG if one exists for this host
     *            May be null if unknown.
     * hostPorts[] - Array of host port WWNs
     * storagePorts[] - Array of storage port wwns.
     * hostPorts.length must be less than or equal to storagePorts.length.
     * Return values:
     *    0 - Connection made successfully
     *    -1 - failure
     */
	public int connectHostStorage(Switch s[], String hostName, String hostPorts[], String storagePorts[]) throws FabricException
	{
		int ret = -1;
		log.debug("connectHostStorage - enter");
		// Empty port arrays are let through; only null arrays and a null or empty switch list are
		// rejected here.
		if(s == null||(s.length == 0)||hostPorts == null||storagePorts == null)
			throw new FabricInvalidParameterException("No parameters specified.");
		
		if(os.equals("Windows"))
			ret = super.connectHostStorage(s, hostName, hostPorts, storagePorts);
		else if(os.equals("Linux"))
		{
			if(cli_run == false)
				throw new FabricException("Fswitch CLI failure.");
					
			ret = cli.cliConnectHostStorage(s, hostName, hostPorts, storagePorts);
		}
		else
		{
			log.error("connectHostStorage - os is not supported");
			return ret;
		}
		
		return ret;
	}

	
    /*
     * DisConnects host ports from target device ports through a fabric.
     * Arguments:
     * s[] -No format array of Switches that can be used as the starting point for discovery of a fabric. (No format: switch.model, but nothing else)
     * hostPorts[] - Array of host port WWNs.
     * storagePorts[] - Array of storage port WWNs.
     * Both hostPorts.length and storagePorts.length must match.
     * Return values:
     *  0  - Connection removed successfully
     * -1 - failure
     */
	public int disconnectHostStorage(Switch s[], String hostPorts[], String storagePorts[]) throws FabricException
	{
		int ret = -1;
		log.debug("disconnectHostStorage - enter");
		if(s == null||(s.length == 0)||hostPorts == null||storagePorts == null)
			throw new FabricInvalidParameterException("No parameters specified.");
		
		if(os.equals("Windows"))
			return super.disconnectHostStorage(s, hostPorts, storagePorts);
		else if(os.equals("Linux"))
		{
				if(cli_run == false)
					throw new FabricException("Fswitch CLI failure.");
					
			ret = cli.cliDisconnectHostStorage(s, hostPorts, storagePorts);
		}
		else
		{
			log.error("disconnectHostStorage - os is not supported");
			return ret;
		}
		
		return ret;
	}

	
     /*
     * Isolates a specific path between host port and storage port by removing one established
     * path.
     * Arguments:
     * s[] -No format array of Switches that can be used as the starting point for discovery of a fabric. (No format: switch.model, but nothing else)
     * hostPort - Host port WWN of the path.
     * storagePort - Storage port WWN of the path.
     * Return values:
     *   0  - path isolated successfully
     *   -1 - failure
     */
	 public int isolatePathHostStorage(Switch s[], String hostPort, String storagePort) throws FabricException
	{
	 	int ret = -1;
		log.debug("isolatePathHostStorage - enter");
		if(s == null||(s.length == 0)||hostPort == null||storagePort == null)
			throw new FabricInvalidParameterException("No parameters specified.");
			
		if(os.equals("Windows"))
			ret = super.isolatePathHostStorage(s, hostPort, storagePort);
		else if(os.equals("Linux"))
		{
			if(cli_run == false)
				throw new FabricException("Fswitch CLI failure.");
					
			ret = cli.cliIsolatePathHostStorage(s, hostPort, storagePort);
		}
		else
		{
			log.error("isolateHostStorage - os is not support");
			return ret;
		}
		
		return ret;
		
	}

	
    /*
     * Swaps two ports on a switch. This will disconnect connections on port1 and port2. Then makes
     * the proper connections on port1 and port2.
     * Arguments:
     * s[] -Switches in the fabric.
     * port1[0] - First port address to swap. s[0] is always where the first port is located.
     * port2[0] - Second port address to swap. Preferably located on s[0], but may be different.
     *            If port2 is to be swapped to a different switch, then s[1], s[2], etc. attached
     *            to this switch must be known by this local host running Fabric Services.
     * Return values:
     * 0 - Success
     * -1 - failure
     */
	public int swapPorts(Switch s[], String port1[], String port2[]) throws FabricException
	{
		int ret = -1;
		log.debug("swapPorts - enter");
		if(s == null||(s.length == 0)||port1 == null||port2 == null)
			throw new FabricInvalidParameterException("No parameters specified.");
		
		if(os.equals("Windows"))
			ret = super.swapPorts(s, port1, port2);
		else if(os.equals("Linux"))
		{
			if(cli_run == false)
				throw new FabricException("Fswitch CLI failure.");
					
			ret = cli.cliSwapPorts(s, port1, port2);
		}
		else
		{
			log.error("swapPort - os is not supported");
			return ret;
		}
		
		return ret;
	}
	
	/*
	 * Implements the fabric configuration to the fabric  
	 * Return values:
	 *   0 - the operation is successful.
	 *  -1 if failure  
	*/
	public int fabricConfig(String config) throws FabricException
	{
		int ret = -1;
		log.debug("fabricConfig - enter");
		
		// Unlike the other operations, config is not checked for null, and an unsupported OS
		// returns -1 without logging.
		if(os.equals("Windows"))
			ret = super.fabricConfig(config);
		else if(os.equals("Linux"))
		{
			if(cli_run == false)
					throw new FabricException("Fswitch CLI failure.");
						
			ret = cli.cliFabricConfig(config);
		}
		
		return ret;
	}
	
	public static void main (String args[]){
        
         // Builds a single Brocade switch as the discovery starting point for a manual test.
         Switch s[] = new Switch[1];
         s[0] = new Switch();
         s[0].setIpAddress("203.0.113.39");
         s[0].setModel("Brocade");
         s[0].setPassWord("PASSWORD");
         s[0].setUserId("USERID");
 

         String xml = null;
         try
         {
              CentralAccessor ca = new CentralAccessor();
              xml = ca.getFabricProfile(s);
              log.debug("xml:\n"+ xml);
         }
         catch(Exception e){
                   log.error("getFabricProfile failed: " + e.getMessage());
                   e.printStackTrace();
         }
	
	}

}
