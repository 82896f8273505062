/*
 * Parser node for one array section of the profile, which fills in a StoragePool. The constructor
 * names the pool after the title and, for titles that start with "Array ", also reads the pool
 * number and RAID level. The Status attribute goes to the pool, and every attribute is kept in the
 * map. Title lines add free-capacity chunks, either as single "Free Capacity " lines or from the
 * comma-separated lists under the associated-drives heading. Level 0 or 3 hands control back to
 * the parent, and any other level keeps lines here.
 */
package com.ibm.rdm.sspt.storage.fasttInterface;

import com.ibm.rdm.sspt.common.utils.SSPTTokenizer;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.storage.StoragePool;

import org.apache.commons.logging.Log;

class FAStTArray extends BaseObj {

	private StoragePool storagePool;

	private static Log log = SSPTLogFactory.getLog(FAStTArray.class.getName());

	private static String[] attributes = { "Status",
			"Owned by controller in slot", "Current owner",
			"Associated logical drives and free capacities",
			"Associated drives (in piece order)" };

	private static String NAME_ARRAY = "Array ";

	private static String NAME_RAID = "(RAID ";

	private static String CONTROLLER_PREFIX = "Controller in slot ";

	private static final int PHASE_STATUS = 0;

	private static final int PHASE_OWNED_BY = 1;

	private static final int PHASE_CURRENT_OWNER = 2;

	private static final String ASSOC_DEV_LIST = "Associated logical drives and free capacities";

	private static final String ASSOC_DRIVE_LIST = "Associated drives (in piece order)";

	private static String TITLE_FREE = "Free Capacity ";

	private static String TITLE_LOG_DRIVE = "Logical Drive ";

	/**
	 * True between the "Associated logical drives and free capacities" heading and the "Associated
	 * drives" heading, where each title is a device list.
	 */
	private boolean isDuringAssociatedDevice;

	FAStTArray(FAStTStorage prevObj, String title, StoragePool array)
			throws ParserException {
		super(prevObj);
		this.isDuringAssociatedDevice = false;

		// Set the name of the array
		array.setName(title);

		// Set the number and RAID level
		if (title.startsWith(NAME_ARRAY)) {
			try {
				// For "Array 1 (RAID 5)" the number is the text from after "Array " to one place
				// before "(", which is "1". The RAID level is the text between "(RAID " and ")",
				// which is "5". Any parse failure throws ParserException, so no array node is
				// created.
				Integer arrayNumber = Integer.valueOf(title.substring(
						NAME_ARRAY.length(), title.indexOf("(") - 1));
				log.debug(new StringBuffer(
						"FAStTArray - setting storage pool number to ").append(
						arrayNumber.intValue()).toString());
				array.setNumber(arrayNumber);

				Integer raidLevel = Integer.valueOf(title.substring(title
						.indexOf(NAME_RAID)
						+ NAME_RAID.length(), title.indexOf(")")));
				log.debug(new StringBuffer(
						"FAStTArray - setting storage pool RAID level to ")
						.append(raidLevel.intValue()).toString());
				array.setRAID(raidLevel);

			} catch (Exception e) {
				throw new ParserException(
						"FAStTArray - failed to initialize the storage pool", e);
			}
		}

		this.storagePool = array;
	}

	/**
	 * The loop index matches the PHASE constants; the two list-heading names in the table match no
	 * case. Every attribute is stored, and a repeated name overwrites the earlier value.
	 */
	void handleAttribute(Attribute attr) {

		boolean found = false;
		for (int i = 0; (i < attributes.length) && (!found); i++) {
			if (attr.getName().compareTo(attributes[i]) == 0) {
				found = true;
				switch (i) {
				case PHASE_STATUS:
					log.debug(new StringBuffer(
							"handleAttribute - setting storagePool status to ")
							.append(attr.getVal()).toString());
					storagePool.setStatus(attr.getVal());
					break;
				case PHASE_OWNED_BY:
					log.debug(new StringBuffer(
							"handleAttribute - adding storagePool owner: ")
							.append(attr.getVal()).append(" - IGNORED")
							.toString());
					break;
				case PHASE_CURRENT_OWNER:
					log.debug("handleAttribute - storagePool owner -IGNORED ");
					break;
				}
			}

		}

		attrMap.put(attr.getName(), attr.getVal());
	}

	/**
	 * The heading checks come first, then list mode, so while a list is open a "Free Capacity "
	 * line goes to parseDevList and not to the last branch. Any failure is wrapped in
	 * ParserException.
	 */
	void handleTitle(String title) throws ParserException {

		try {

			if (title.startsWith(ASSOC_DEV_LIST)) {
				isDuringAssociatedDevice = true;
				log.debug("handleTitle - start assiciated device list ");
				return;

			} else if (title.startsWith(ASSOC_DRIVE_LIST)) {
				isDuringAssociatedDevice = false;
				log.debug("handleAttribute - end assiciated device list ");
				return;

			}

			else if (isDuringAssociatedDevice) {
				parseDevList(title);

			}

			else

			if (title.startsWith(TITLE_LOG_DRIVE)) {

				// logical drive titles are ignored

			}

			else if (title.startsWith(TITLE_FREE)) {

				// This skips the prefix and one more character before the size is parsed.
				String freeSizeStr = title.substring(TITLE_FREE.length() + 1);
				long mbytes = getSizeInMBytes(freeSizeStr);

				log
						.debug(new StringBuffer("handleTitle - adding free "
								+ "capacity chunk to storagePool, size=")
								.append(mbytes).toString());

				storagePool.addFreeCapacity(new Long(mbytes));

			}

		} catch (Exception e) {
			throw new ParserException(new StringBuffer("handleTitle - failed "
					+ "to handle line: ").append(title).toString(), e);
		}

	}

	/**
	 * Levels 0 and 3 return control to the parent storage node; any other level keeps this array
	 * as the target.
	 */
	BaseObj upperLevelObject(String title, int currentLevel) {

		BaseObj upperLevelObject = null;

		switch (currentLevel) {
			case 0:
	
				upperLevelObject = previousObject;
				break;
	
			case 3:
	
				upperLevelObject = previousObject;
				break;
	
			default:
				upperLevelObject = this;
		}

		return upperLevelObject;
	}

	BaseObj lowerLevelObject(String title, int nextLevel) {
		return this;
	}

	/**
	 * Only elements that start with "Free Capacity " are used. If one fails to parse it is logged
	 * and skipped, whereas the same failure in handleTitle throws.
	 */
	private final void parseDevList(String title) {
		String[] elements = SSPTTokenizer.tokenize(title, ", ");

		log.debug(new StringBuffer("parseDevList- Found ").append(
				elements.length).append(" devices").toString());

		for (int i = 0; i < elements.length; i++) {
			String element = elements[i].trim();

			log.debug(new StringBuffer("parseDevList-Dev string is ").append(
					element).toString());

			if (element.startsWith(TITLE_FREE)) {

				String freeSizeStr = element.substring(TITLE_FREE.length() + 1);
				try {
					long mbytes = getSizeInMBytes(freeSizeStr);

					log.debug(new StringBuffer("parseDevList - adding free "
							+ "capacity chunk to storagePool, size=").append(
							mbytes).toString());

					storagePool.addFreeCapacity(new Long(mbytes));
				}

				catch (Exception ex) {
					log.warn("parseDevList - Failed to parse free capacity "
							+ "element");
				}

			}

		}

	}
}
