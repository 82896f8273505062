package com.ibm.rdm.sspt.storage;

/**
 * Represents a setting.
 * The setting is created by name and then added to the storage system's settings.
 */
public class StorageSetting {
	private String name;
	
	private static final String RAID_STR = "RAID";
	
	public String getName() {
		return name;
	}
	
	public int getRAIDLevel() {
		int level = -1;
		// Names without the "RAID" prefix give -1; for example "RAID5" gives 5, while "RAID" alone
		// or "RAIDx" throws NumberFormatException.
		if (name.startsWith(RAID_STR)) {
			level = Integer.parseInt(name.substring(RAID_STR.length()));
		}
		return level;
	}
	
	public StorageSetting(String name) {
		super();
		this.name = name;
	}
	
	
}
