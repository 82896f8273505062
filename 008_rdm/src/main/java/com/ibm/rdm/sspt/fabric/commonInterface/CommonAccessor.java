package com.ibm.rdm.sspt.fabric.commonInterface;

import com.ibm.rdm.sspt.fabric.FabricAccessor;
import com.ibm.rdm.sspt.fabric.FabricException;
import com.ibm.rdm.sspt.fabric.Switch;
import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

/*
* This class interacts with fabrics for switches from Windows OS.
* Current available OSs are Windows and Linux.
*
* Under Windows (Brocade and QLogic) it loads the native libraries and uses JNI to interact with supported switches;
* Linux is handled in CentralAccessor, which uses the fswitch CLI.
*/

public class CommonAccessor extends FabricAccessor  {
	
	
		private static Log log =SSPTLogFactory.getLog(com.ibm.rdm.sspt.fabric.commonInterface.CommonAccessor.class.getName());
		private static boolean libload = false;
		private static boolean brocade_loaded = false;
		private static boolean qlogic_loaded = false;
		
	static {
		// Runs once when the class loads; the native methods below work only when the Windows
		// branch loaded the libraries.
		String token = null;
		String tmp = System.getProperty("os.name");
		StringTokenizer st = new StringTokenizer(tmp);
		if (st.hasMoreTokens())
		{
			token = st.nextToken();

			log.debug("CommonAccessor: os is:" + token);
			if(token.equals("Linux"))
			{
				log.debug("CommonAccessor - Linux is handled in CentralAccessor.");
			}
			else if (token.equals("Windows"))
			{
					try{
							// Load order sets the flags: if nthapi_3 fails, QLogic still shows
							// loaded and Brocade does not, and libload is set only after all three
							// libraries load.
							System.loadLibrary("qswdll_md");
						    log.debug("CommonAccessor: library qswdll loaded");
						    qlogic_loaded = true;
						    System.loadLibrary("nthapi_3");
						    log.debug("CommonAccessor: library nthapi_3loaded");
						    brocade_loaded = true;
						    System.loadLibrary("fswitch");
		                    log.debug("CommonAccessor: library fswitch loaded");
						    libload = true;
						    log.debug("CommonAccessor: Loaded libraries successfully");
						    
		            }
		            catch (Exception e)	    	{
						    libload = false;
		                    log.error("CommonAccessor: Library load failed" + e.getMessage());
		            }
			    
					catch (Error e){
						libload = false;
	                    log.error("CommonAccessor: Library load failed" + e.getMessage());
					}
			}
			else
				log.error("CommonAccessor: OS is not supported!");
		}
		
	}
	
	/**
     * Discovers all the switches in the fabric in XML format
     *
     * @param switches : Array of Switches that can be used as the
     *                 starting point for general discovery of a fabric
     * @return String representing valid SSPTFabricProfile.xsd document
     *         null if failed
     * @throws FabricException
     */
    public native String getFabricProfile( Switch[] switches )
        throws FabricException;

    /**
     * Connects host ports to target device ports thru a fabric
     *
     * @param switches : No format array of Switches that can be used as the
     *                 starting point for discovery of a fabric.
     *                 (No format: switch.model, but nothing else)
     * @param hostName - Name of the host in FSWITCH.DRCFG if one exists for this host
     *                            May be null if unknown.
     * @param hostPorts - Array of host port WWNs
     * @param storagePorts - Array of storage port wwns.
     * hostPorts.length must be less than or equal to storagePorts.length.
     *
     * @return int 0 if connection made successfully
     *                 -1 if failed to create.
     * @throws FabricException
     */
    public native int connectHostStorage( Switch[] switches, String hostName,
                                   String[] hostPorts, String[] storagePorts )
        throws FabricException;

    /**
     * DisConnects host ports from target device ports through a fabric.
     *
     * @param switches : No format array of Switches that can be used as the
     *                 starting point for discovery of a fabric.
     *                 (No format: switch.model, but nothing else)

     * @param hostPorts - Array of host port WWNs.
     * @param storagePorts - Array of storage port WWNs.
     * Both hostPorts.length and storagePorts.length must match.
     *
     * @return int 0 if connection removed successfully,
     *             -1 if failed to remove.
     * @throws FabricException
     */
    public native int disconnectHostStorage( Switch[] switches,
                                      String[] hostPorts, String[] storagePorts )
        throws FabricException;

    /**
     * Isolates a specific path between host port and storage port by removing one established
     * path.
     *
     * @param switches : No format array of Switches that can be used as the
     *                 starting point for discovery of a fabric.
     *                 (No format: switch.model, but nothing else)

     * @param hostPort - Host port wwn of the path to isolate.
     * @param storagePort - Storage port wwn of the path to isolate.
     *
     * Return Values:
     * 0 - if successful
     * -1 - if failed
     *
     * @throws FabricException
     */
    public native int isolatePathHostStorage( Switch[] switches, String hostPort, String storagePort )
        throws FabricException;

    /**
     * Swaps two ports on a switch.
     *
     * It disconnects connections on port1 and port2, then makes
     * the proper connections on port1 and port2.
     *
     * @param switches : switches in the fabric.
     * @param port1 - First port address to swap. switches[0] is always where the first port is located.
     * @param port2 - Second port address to swap. Preferably located on switches[0], but may be different.
     *            If port2 is to be swapped to a different switch, then switches[1], switches[2], etc. attached
     *            to this switch must be known by this local host running Fabric Services.
     *
     * Return values:
     *
     * 0 - If successful
     * -1 - If failed
     *
     * @throws FabricException
     */
    public native int swapPorts( Switch[] switches, String[] port1, String[] port2 )
        throws FabricException;
    
    /**
     * Implement the fabric configuration file
     *
     * @param config - complete path to configuration file.
     *
     * Return values:
     * 0 - If successful
     * -1 - If failed
     *
     * @throws FabricException
     */
    public native int fabricConfig(String config)
        throws FabricException;
    
   	
	/**
	 * Determines whether the library was successfully loaded or not.
	 *
	 * @return true - Library was successfully loaded.
	 *         false - Library was not successfully loaded.
	 */
	public boolean libraryLoaded()
	{
			return libload;
	}
    			
   	/**
	 * Determines whether the library for "model" was successfully loaded.
	 *
	 * @param model - text name of Model (e.g. "Brocade" or "QLogic")
	 * @return true - Library was successfully loaded.
	 *         false - Library was not successfully loaded.
	 */
	public boolean libraryLoaded(String model)
	{
			
				// A model other than the two named gives false even when all libraries are loaded.
				if (model.equals("Brocade"))
					return brocade_loaded;
				else if (model.equals("QLogic"))
					return qlogic_loaded;
			return false;
			
	}

}
