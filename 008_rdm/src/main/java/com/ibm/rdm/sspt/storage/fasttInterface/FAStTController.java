/*
 * Parser node for one controller section of the profile, which fills in a SCSIController. The
 * constructor sets the controller's name from the title, uses the second-level label as the
 * caption, and takes the slot from that label. Attribute lines for IP address, status, serial
 * number and world-wide port and node names are copied to the controller; the port and node names
 * are added rather than replaced. Every attribute is also kept in the map. Level 0 or 3 hands
 * control back to the parent, and deeper lines stay with this node.
 */
package com.ibm.rdm.sspt.storage.fasttInterface;

import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.storage.SCSIController;

import org.apache.commons.logging.Log;

class FAStTController extends BaseObj {

	private String name = "None";

	private SCSIController scsiController;

	private static String[] attributes = { "IP address", "Status",
			"Serial number", "World-wide port name", "World-wide node name", "" };

	private static final int PHASE_0_IP_ADDRESS = 0;

	private static final int PHASE_1_STATUS = 1;

	private static final int PHASE_2_SN = 2;

	private static final int PHASE_3_WWPN = 3;

	private static final int PHASE_4_WWNN = 4;

	private static final String TITLE_SLOT = "Slot ";

	private static Log log = SSPTLogFactory.getLog(FAStTController.class.getName());

	FAStTController(FAStTStorage prevObj, String title,
			SCSIController scsiController, String secondLevelLabel)
			throws ParserException {

		super(prevObj);

		name = title;

		String slot = null;

		try {
			// The slot is the rest of the label after "Slot ", so "Controller in Slot A" gives
			// "A". An exception here is wrapped in ParserException.
			slot = secondLevelLabel.substring(secondLevelLabel
					.indexOf(TITLE_SLOT)
					+ TITLE_SLOT.length());
		} catch (Exception e) {
			throw new ParserException(new StringBuffer("FAStTController - "
					+ "failed to parse line: ").append(secondLevelLabel)
					.toString(), e);
		}

		log
				.debug(new StringBuffer("handleAttribute - creating "
						+ "scsiController with name= ").append(name).append(
						", caption=").append(secondLevelLabel).append(
						", slot=").append(slot).toString());

		this.scsiController = scsiController;

		this.scsiController.setName(name);
		this.scsiController.setCaption(secondLevelLabel);
		this.scsiController.setSlot(slot);
	}

	void handleAttribute(Attribute attr) {

		// The loop stops at the first matching name. An attribute with an empty name matches the
		// final "" entry and reaches the default case, so nothing is set on the controller.
		for (int i = 0; i < attributes.length; i++) {

			if (attr.getName().compareTo(attributes[i]) == 0) {

				switch (i) {

				case PHASE_0_IP_ADDRESS:
					log
							.debug(new StringBuffer("handleAttribute - setting scsiController ip address"
									+ " to ").append(attr.getVal()).toString());

					scsiController.setIpAddress(attr.getVal());
					break;

				case PHASE_1_STATUS:
					log
							.debug(new StringBuffer("handleAttribute - setting scsiController status to ")
									.append(attr.getVal()).toString());

					scsiController.setStatus(attr.getVal());
					break;
				case PHASE_2_SN:
					log
							.debug(new StringBuffer("handleAttribute - setting scsiController serial"
									+ " number to ").append(attr.getVal())
									.toString());

					scsiController.setSN(attr.getVal());
					break;

				case PHASE_3_WWPN:
					log
							.debug(new StringBuffer("handleAttribute - setting scsiController"
									+ " wwpn to ").append(attr.getVal())
									.toString());

					scsiController.addPortWWPN(attr.getVal());
					break;
				case PHASE_4_WWNN:
					log
							.debug(new StringBuffer("handleAttribute - setting scsiController"
									+ " wwnn to ").append(attr.getVal())
									.toString());

					scsiController.addPortWWNN(attr.getVal());
					break;
				default:

					break;
				}

				break;
			}

		}

		attrMap.put(attr.getName(), attr.getVal());

	}

	/**
	 * The name is compared by reference with the "None" literal, so the title renames the
	 * controller only while name still holds that literal.
	 */
	void handleTitle(String title) {

		if (name == "None")
			scsiController.setName(title);
	}

	/**
	 * Levels 0 and 3 return control to the parent storage node; any other level keeps this
	 * controller as the target.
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

	/**
	 * Deeper lines are handled by this same node, so no child objects are created under a
	 * controller.
	 */
	BaseObj lowerLevelObject(String newTitle, int nextLevel) {

		return this;

	}

}
