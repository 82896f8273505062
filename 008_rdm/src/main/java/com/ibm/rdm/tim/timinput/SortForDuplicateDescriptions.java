package com.ibm.rdm.tim.timinput;

import com.ibm.rdm.RdmDebug;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps track of duplicate driver descriptions and checks whether
 * drivers with the same description support the same OS.
 */


public class SortForDuplicateDescriptions extends DeviceDrvTxtmodeInputMod{

	/**
	 * These lists and maps are static, so every instance and caller shares them.
	 */
	private static ArrayList arrlDupDesc=new ArrayList();    	//duplicate descriptions
	private static ArrayList arrlDupDescW2k = new ArrayList();
	private static ArrayList arrlDupDescXP = new ArrayList();
	private static ArrayList arrlDupDescW2k3 = new ArrayList();
	private static HashMap hmOSTypeAndDupDesc=new HashMap();
	private static HashMap DupDescToPrimIDs = new HashMap();
	
	public ArrayList getarrlDupDescW2k() {
		return arrlDupDescW2k;
	}


	/**
	 * Replaces the shared list and map with the caller's objects; later changes to those objects
	 * are seen here.
	 */
	public static void setArrlDupDesc(ArrayList arrlDupDesc, HashMap DupDescToPrimIDs) {
		SortForDuplicateDescriptions.arrlDupDesc = arrlDupDesc;
		SortForDuplicateDescriptions.DupDescToPrimIDs = DupDescToPrimIDs;
	}
	/**
	 * Returns the prime ids mapped to the duplicate descriptions
	 */
	public static ArrayList getDupDescPrimeID() {

		ArrayList arrlPrimkeys = new ArrayList();

		if (DupDescToPrimIDs != null && !DupDescToPrimIDs.isEmpty()) {
			arrlPrimkeys.addAll(DupDescToPrimIDs.values());
		}

		return arrlPrimkeys;
	}
	
	public static ArrayList getArrlDupDesc() {
		return arrlDupDesc;
	}
	
	/**
	 * This method is used to check whether two drivers with same description support same OS or not
	 * @param NewDriverOS
	 * @param hmOSTypeAndDesc
	 * @return true if any prime id checked conflicts with the new driver's OS
	 */
	public static boolean isDriverSupportingSameOS(int NewDriverOS, HashMap hmOSTypeAndDesc){
		boolean conflict = false;
		HashMap hmOSTypeAndDesc2=new HashMap();
		
		if (hmOSTypeAndDesc!=null){
			HashMap hmOSTypeAndDesc1 = hmOSTypeAndDesc;  //MAPS PRIMEKEY and OS
			
			ArrayList arrlDriverPrimID = getDupDescPrimeID();
			
			if (arrlDriverPrimID != null) {
				
				for (int i=0; i < arrlDriverPrimID.size(); i++){
					
					// Each prime id must be a key in hmOSTypeAndDesc; a missing id gives null and
					// unboxing it throws.
					int intOS = ((Integer)hmOSTypeAndDesc1.get((Integer)arrlDriverPrimID.get(i))).intValue();
					
					ArrayList arrlOSSupptByOldDriver = dvUtils.deConstructOSList(intOS);
					
					ArrayList arrlOSSupptByNewDriver = dvUtils.deConstructOSList(NewDriverOS);
					
					// conflict stays true once any prime id's OS is also supported by the new driver.
					conflict = conflict || checkOSConflict(arrlOSSupptByOldDriver,arrlOSSupptByNewDriver);
				}//end of for loop.
			}
		}
		return conflict;
	}//end of isDriverSupportingSameOS
	
	/**
	 * Returns true if any OS of the old driver is also supported by the new driver
	 */
	private static final boolean checkOSConflict(ArrayList arrlOSSupptByOldDriver,
			ArrayList arrlOSSupptByNewDriver) {
		boolean conflict = false;
		
		if (arrlOSSupptByOldDriver != null && arrlOSSupptByNewDriver != null) {
			
			// Stops at the first OS value present in both lists; a null list means no conflict.
			for(int j = 0; j < arrlOSSupptByOldDriver.size(); j++){
				Integer intOS = (Integer)arrlOSSupptByOldDriver.get(j);

				RdmDebug.debug("isDriverSupportingSameOS.... intOS 1 ="+intOS+"\n arrlOSSupptByNewDriver NewDriverOS = "+arrlOSSupptByNewDriver);
					
				if(arrlOSSupptByNewDriver.contains(intOS)){
					conflict = true;
					break;
				}
			}
		}
		return conflict;
	}
	
}
