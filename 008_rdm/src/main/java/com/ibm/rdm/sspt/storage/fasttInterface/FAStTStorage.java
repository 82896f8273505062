package com.ibm.rdm.sspt.storage.fasttInterface;

import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.storage.SANStorage;
import com.ibm.rdm.sspt.storage.StorageSystem;

import org.apache.commons.logging.Log;

/**
 * This object is the main level - it is created once in the parser.
 * The parsing for the storage system starts at FAStTSummary, then FAStTController, and then the parsing continues
 * to children FAStT objects.
 * The Storage object is the main object created by the parser. All the layers lower than the main object
 * filter their elements and the attributes form the profile into FAStT object and fill their fields.
 */
public class FAStTStorage extends BaseObj {
	private int phaseCount;
	private int attrCount;
	private String prevTitle;
	/**
	 * STORAGE_NAME must equal the index of the profile name entry in the attributes array.
	 */
	private final int STORAGE_NAME					= 0;
	private static String STORAGE_NAME_TITLE		= "Profile for Storage Subsystem  ";
	private final int SUMMARY_PHASE 				= 0;
	private final int CONTROLLERS_PHASE 			= 1;
	private final int ARRAYS_PHASE					= 2;
	private final int LOGICAL_DRIVES_PHASE			= 3;
	/**
	 * The phase values are indexes into SEPERATORS. Phases 4, 5 and 7 have no handler, so titles
	 * in those sections stay on this object.
	 */
	private final int PHYSICAL_DRIVES_PHASE			= 6;
	private final int MAPPING_PHASE					= 8;
	private final int NO_MAPPING_PHASE				= 9;

	private static Log log = SSPTLogFactory.getLog(FAStTStorage.class.getName());
	/**
	 * SEPERATORS defines all the main FAStT objects that are in the controller profile, each seperator
	 * defines when a new object should be created
	 */
	private static String[] SEPERATORS =
									{
										"SUMMARY",
		 								"CONTROLLERS",
		 								"ARRAYS",
		 								"STANDARD LOGICAL DRIVES",
		 								"SNAPSHOT REPOSITORY LOGICAL DRIVES",
		 								"SNAPSHOT LOGICAL DRIVES",
		 								"DRIVES",
		 								"ENCLOSURES",
		 								"MAPPINGS",
		 								"NO MAPPINGS"
									};
	/**
	 * Each entry gives a second accepted heading for the SEPERATORS entry at the same index. A
	 * null entry means there is no alternative heading.
	 */
	private static String[] ALT_SEPERATORS =
									{
										null,
					 					null,
					 					"ARRAYS",
					 					"LOGICAL DRIVES",
					 					null,
					 					null,
					 					null,
					 					null,
										"STORAGE PARTITIONING",
										null
									};

	/**
	 * "JUNK" stops the attrCount+1 lookup from running past the array once the name has been
	 * matched.
	 */
	private static String[] attributes =
	{
					"PROFILE FOR STORAGE SUBSYSTEM",
					"JUNK"			
	};
	private StorageSystem storageSystem;

	/**
	 * Set the storage system created by the FAStTInterface on this element for its whole life time
	 * @param storageSystem
	 */
	public void setStorageSystem(StorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	/**
	 * Creates new mid elements and returns the current one
	 */
	BaseObj lowerLevelObject(String title, int level) throws ParserException  {

		// Child objects are chosen by the current section. Controllers and arrays are created only
		// for lines at indentation level 6, and mappings only at level 3.
		switch(phaseCount) {
			case CONTROLLERS_PHASE :
				if (level == 6) {
					String n = "Controller " + Integer.toString(storageSystem.countControllers());
					log.debug("FAStTStorage - create a FAStTController object: " + n);
					// The controller name comes from the count of controllers created so far. The
					// title seen before the deeper line is passed on as the controller's heading.
					return new FAStTController(this,n,storageSystem.createSCSIController(),this.prevTitle);
				}
				break;
			case LOGICAL_DRIVES_PHASE :
				return new FAStTLogicalDrives(this, storageSystem);
			case ARRAYS_PHASE :
				if (level == 6) {
					log.debug("FAStTStorage - create a FAStTArray object: " + this.prevTitle);
					return new FAStTArray(this, this.prevTitle, storageSystem.createStoragePool());
					
				}
				break;
			case PHYSICAL_DRIVES_PHASE :
				FAStTPhysicalDrives phyDrive = new FAStTPhysicalDrives(this);
				phyDrive.setStorageSystem(storageSystem);
				return phyDrive;
			case MAPPING_PHASE :
			case NO_MAPPING_PHASE :
				if (level == 3) {
					FAStTMapping mapping =  new FAStTMapping(this);
					mapping.setStorageSystem(storageSystem);
					return mapping;
				}
				break;
			case SUMMARY_PHASE :
				log.debug("FAStTStorage - create a FAStTSummary object");
				return new FAStTSummary(this, storageSystem);
		}
		// Lines that do not start a child object are kept on the storage object.
		return this;
	}


	/**
	 * as the Storage Object is the highst level - we never parse up
	 */
	BaseObj upperLevelObject(String title, int level)  {

		return this;
	}


	/**
	 * Parser- this is a general level where all the attributes of the profile are stored in the
	 * Map object, and also the storage name attribute is handled here
	 */
	void handleAttribute(Attribute attr) throws ParserException {

		// The name attribute is handled only the first time it is seen, because attrCount then
		// moves past it.
		if (attr.getName().compareTo(attributes[attrCount+1]) == 0) {
			attrCount++;
			switch (attrCount) {
				case STORAGE_NAME :
		 			String name=attr.getVal();
		 			storageSystem.setDiscoveredName(name);
		 			storageSystem.setCaption(" FAStT: " + name);
		 			storageSystem.setDescription("FAStT Storage system with the name: " + name);
		 			// check that the new connection is not the same as an already open connection attached to a different
		 			// powered controller
		 			StorageSystem preStorage = SANStorage.getInstance().getSystemByName(name);
		 			// Another system already registered under this name stops discovery, so the
		 			// same storage is not added twice.
		 			if (preStorage != null && preStorage != storageSystem) {
		 				throw new ParserException("FAStTStorage.handleAttribute - Storage Already exists - stop discovery");
		 			}
		 			break;
			}
	 	}
		attrMap.put(attr.getName(),attr.getVal());
	}

	/**
	 * Parser - handle all titles, mainly all the objects are created here, however the new objects
	 * 		    are created in the lowerLevelObject method. This method filters the relevant titles
	 * 		    and propogates each relevant title to the lower objects and to their next levels
	 */
	void handleTitle(String title) throws ParserException {

		/**
		 * The parser seperates the input into modules that represent different elements of the controller
		 * first the beginning of each module is calculated (each module starts with one of the strings in
		 * SEPRATOR
		 */
     	for (int i = phaseCount+1; i < SEPERATORS.length; i++) {
			if ( (title.startsWith(SEPERATORS[i])) || 
				(ALT_SEPERATORS[i] != null && title.startsWith(ALT_SEPERATORS[i]))) {
				phaseCount = i;
				if (phaseCount == MAPPING_PHASE || phaseCount == NO_MAPPING_PHASE) {
					// The mapping heading decides capability 0: it is false if the heading
					// contains "DISABLED", and true otherwise.
					if (title.toUpperCase().indexOf("DISABLED") != -1) {
						// the mappings title reports the feature as disabled
						storageSystem.setCapability(0 
								, false);
					}
					else {
						storageSystem.setCapability(0 
								, true);						
					}
				}
				break;
			}
		}

		/**
		 * If the title is an SMCli error line - exit the parser
		 */
		if (phaseCount == -1 && title.startsWith("SMcli failed.")) {
			throw new ParserException("FAStTStorage.handleTitle- Identify SMCli Error on parser");
		}
		/**
		 * Check if the storage has a discovered name we already have - this is to 
		 * enable the ability to work with controllers that are capable of being turned off
		 */
		if (title.startsWith(STORAGE_NAME_TITLE)) {
 			String name=title.substring(STORAGE_NAME_TITLE.length());
 			storageSystem.setDiscoveredName(name);
 			// The lookup uses getName() after the discovered name has been set, not the raw title
 			// text.
 			StorageSystem preStorage = SANStorage.getInstance().getSystemByName(storageSystem.getName());
 			if (preStorage != null && preStorage != storageSystem) {
 				throw new ParserException("FAStTStorage.handleTitle- Storage Already exists - stop discovery");
 			}
		}

		// prevTitle holds the last title, so the next deeper line can name its controller or
		// array.
		this.prevTitle = title;
	}

	/**
	* constructor
	*/
	public FAStTStorage(StorageSystem storageSystem) {

		super(null);
		this.storageSystem = storageSystem;
		this.phaseCount = -1;
		this.attrCount = -1;
	}
}
