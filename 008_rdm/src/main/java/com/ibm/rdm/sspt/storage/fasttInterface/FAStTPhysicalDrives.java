package com.ibm.rdm.sspt.storage.fasttInterface;

import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.storage.StorageExtent;
import com.ibm.rdm.sspt.storage.StorageSystem;

import org.apache.commons.logging.Log;

/**
 * This class represents the physical drives of FAStT storage systems retrieved by "SMcli -S ip1 ip2 -c show storagesystem profile"
 * The parser holds one object on memory for this class. Each time the parser reaches a "Drive at Enclosure" title
 * the handleTitle method of this class creates a new storage extent and sets it to be the current one.
 * All the attributes that are being parsed afterwards are set to the current object.
 */
class FAStTPhysicalDrives extends BaseObj {
	// holds the current storage extent being handled by the parser
	private StorageExtent currExtent;
	// holds the string attributes to parse, these are the constants for the attributes to
	// parse and their order in the profile (the line order). The name of each attribute is held
	// this is also used the validate the line being parsed is really an attribute and not something else
	private static String[] attributes = {
											"Status",
									 		"Usable capacity",
									 		"Mode",
									 		"Associated array", // for assigned drives
									 		""								// end the attributes check with ""
											};
	private static String SEPARATOR_SLOT 		= " Slot ";
	private static String TITLE_ENCLOSURE 		= "Drive at Enclosure ";
	private static String ATTR_UNASSIGNED		= "Unassigned";
	private static final int PHASE_STATUS 		= 0;
	private static final int PHASE_CAPACITY 	= 1;
	private static final int PHASE_MODE 		= 2;
	private static final int PHASE_ARRAY 		= 3;
	private StorageSystem storageSystem;
	private static Log log = SSPTLogFactory.getLog(FAStTPhysicalDrives.class.getName());

	// the phase in the attribute handling - this is needed since many lines hold a ":" that are belong to different
	// attributes and thus location needs to be known
	private int							attrCount = -1;

	/**
	 * Parser - given an attribute, set it to the right field in the current storage extent
	 */
	void handleAttribute(Attribute attr) throws ParserException {

		// Attributes are matched only in the order of the attributes array, so a name seen out of
		// order is never applied to the extent. The "" entry stops attrCount before the array
		// ends, since no parsed name can equal it.
		if (attr.getName().compareTo(attributes[attrCount+1]) == 0) {
			attrCount++;
			switch (attrCount) {
				case PHASE_ARRAY:
					currExtent.setArray(attr.getVal());
					break;
				case PHASE_CAPACITY:
					// The capacity text is converted to megabytes before it is stored on the
					// extent.
					currExtent.setCapacity (getSizeInMBytes(attr.getVal()));
					break;
				case PHASE_MODE:
					// Any mode other than "Unassigned", in any letter case, marks the drive as
					// used.
					if (attr.getVal().equalsIgnoreCase(ATTR_UNASSIGNED)) {
						currExtent.setUsed(false);
					}
					else {
						currExtent.setUsed(true);
					}
					break;
				case PHASE_STATUS:
					currExtent.setStatus(attr.getVal());
			}
		}
		// Every attribute is kept in attrMap, including names that did not match the expected
		// order.
		attrMap.put(attr.getName(),attr.getVal());
	}

	/**
	 * Parser - given a drive title, create a new storage extent named by its enclosure and slot
	 */
	void handleTitle(String title) throws ParserException {


		// A title that does not start with "Drive at Enclosure " is ignored and leaves the current
		// extent unchanged.
		if (title.startsWith(TITLE_ENCLOSURE)) {
			try {
				String tmp = title.substring(TITLE_ENCLOSURE.length());
				int itmp = tmp.indexOf(SEPARATOR_SLOT);
				String name = tmp.substring(0, itmp);
				// The name joins the enclosure and slot with the " Slot " separator removed. For
				// example, "Drive at Enclosure 1 Slot 4" gives "14".
				name = name + tmp.substring(itmp+SEPARATOR_SLOT.length());
				log.debug("handleTitle - create StorageExtent: " + name);
				currExtent = storageSystem.createStorageExtent(name);
				// A new drive restarts the attribute order, so its "Status" line is matched again.
				attrCount = -1;
			}
			catch(Exception e) {
				// A title with no " Slot " part makes indexOf return -1, and substring then fails.
				// That failure is reported here as a ParserException.
				throw new ParserException("handleTitle - failed to handle line: " + title,e);
			}
		}
	}

	/**
	 * Parser - no lower levels, this is the lowest level possible (all the attributes are just filled in here
	 */
	BaseObj lowerLevelObject(String title, int level)  {

		return this;
	}

	FAStTPhysicalDrives(BaseObj prevObj) {
		super(prevObj);
	}

	void setStorageSystem(StorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	BaseObj upperLevelObject(String title, int level) {
		// Leaving a level resets the attribute order, so attributes under a higher title start
		// over from "Status".
		attrCount = -1;
		// Only a return to level 0 hands control back to the parent object.
		if (level == 0) {
			return previousObject;
		}
		else {
			return this;
		}
	}
}
