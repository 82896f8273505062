/*
 * Collects the attributes of the profile's SUMMARY section as the parser feeds them one line at a
 * time. Every attribute is stored in attrMap, and the "Default host type" value is also parsed for
 * its numeric index, which is passed to the storage system. Deeper titles keep this object
 * current, title text itself is ignored, and control returns to the previous object when the
 * parser climbs back to level 0.
 */
package com.ibm.rdm.sspt.storage.fasttInterface;

import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.storage.StorageSystem;

import org.apache.commons.logging.Log;

/**
 * This object represents SUMMARY obtained by the command SMcli -S ip1 ip2 -c "show storagesystem profile"
 */
class FAStTSummary extends BaseObj {
	private static final String hostTypeNameConstant  = "Default host type";
	private static final String hostTypeIndexConstant = " (Host type index ";
	private StorageSystem storageSystem;
	private Log log = SSPTLogFactory.getLog(FAStTSummary.class.getName());

	/* (non-Javadoc)
	 * @see com.ibm.rdm.sspt.storage.fasttInterface.BaseObj#handleAttribute(com.ibm.rdm.sspt.storage.fasttInterface.Attribute)
	 */
	void handleAttribute(Attribute attr) throws ParserException {
		if (attr.getName().compareTo(hostTypeNameConstant) == 0) {
			String val = attr.getVal();
			String hostTypeName           = null;
			String hostTypeIndexString    = null;
			int    hostTypeIndex          = 0;
			log.debug("handleAttribute - found host type string " + val);
			// Example: "Abc (Host type index 7)" gives a name end of 3 and an index start of 21,
			// so the name is "Abc" and the rest is "7)".
			int hostTypeNameEnd           = val.indexOf(hostTypeIndexConstant);
			int hostTypeIndexStart        = hostTypeNameEnd + hostTypeIndexConstant.length();
			log.debug("handleAttribute - hostTypeNameEnd=" + hostTypeNameEnd + ", hostTypeIndexStart=" + hostTypeIndexStart);
			// If the marker or ")" is missing, indexOf yields -1 and substring throws, so the
			// catch turns a malformed value into a ParserException.
			try {
				hostTypeName        = val.substring(0, hostTypeNameEnd);
				log.debug("handleAttribute - hostTypeName=" + hostTypeName);
				hostTypeIndexString = val.substring(hostTypeIndexStart);
				int hostTypeIndexEnd = hostTypeIndexString.indexOf(")");
				hostTypeIndexString = hostTypeIndexString.substring(0, hostTypeIndexEnd);
				log.debug("handleAttribute - hostTypeIndexString=" + hostTypeIndexString);
				hostTypeIndex = Integer.parseInt(hostTypeIndexString);
				log.debug("handleAttribute - hostTypeIndex=" + hostTypeIndex);
			} catch (Exception ex) {
				throw new ParserException("failed to parse the default host type from " + val);
			}
			// Reached only after the index parsed cleanly, so a failed parse never changes the
			// storage system's host type.
			storageSystem.setDefaultHostType(hostTypeIndex);
		}
 			
		attrMap.put(attr.getName(),attr.getVal());
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.sspt.storage.fasttInterface.BaseObj#lowerLevelObject(java.lang.String, int)
	 */
	BaseObj lowerLevelObject(String title, int level)  {
		return this;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.sspt.storage.fasttInterface.BaseObj#upperLevelObject(java.lang.String, int)
	 */
	BaseObj upperLevelObject(String title, int level)  {
		// With no previous object there is nowhere to climb to, so this object stays current at
		// every level.
		if (previousObject == null) {
			return this;
		} else if (level == 0) {
			return previousObject;
		} else {
			return this;
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.sspt.storage.fasttInterface.BaseObj#handleTitle(java.lang.String)
	 */
	void handleTitle(String title)  {
	}
	
	FAStTSummary(BaseObj prevObj, StorageSystem storageSystem) {
		super(prevObj);
		this.storageSystem = storageSystem;
	}
}
