/*
 * Builds a setting tree through the factory, saves it, loads it with a second factory that knows
 * only the package name, and compares the values. It also checks that a malformed file is rejected
 * and how the indexed list accessors behave in memory. The factory owns the root made by
 * createRoot, and save writes that root without being passed it.
 */
package com.ibm.rdm.sspt.common.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SSPT setting file (SSPTSetting.xml): written through the factory and read back.
 */
class SSPTSettingDocumentTest {

	/**
	 * JUnit supplies a fresh temporary directory for each test, so both file tests can use the
	 * same file name.
	 */
	@TempDir
	Path dir;

	@Test
	void settingFileIsWrittenAndReadBack() throws Exception {
		SSPTSettingFactory factory = new SSPTSettingFactory();
		factory.setPackageName("com.ibm.rdm.sspt.common.setting");
		factory.setNamespaceURI("http://www.vendor.example");
		// The root is created with a prefixed element name after the namespace URI has been set.
		SSPTSetting setting = factory.createRoot("po:SSPTSetting");
		setting.setHostGroupName("Lab_Group");
		setting.setFabricZoningEnabled(false);
		setting.setFabricNumberOfZones(4);
		StorageSettingListType list = factory.createStorageSettingListType("StorageSetting");
		StorageSettingType storage = factory.createStorageSettingType("storage");
		storage.setModel("DS4500");
		DeviceSettingListType devices = factory.createDeviceSettingListType("DeviceSettingList");
		// Two device settings are given different names and RAID levels, so the check on index 1
		// cannot pass by reading index 0.
		for (int i = 0; i < 2; i++) {
			DeviceSettingType d = factory.createDeviceSettingType("DeviceSetting");
			d.setDeviceSettingName(i == 0 ? "RAID5_fast" : "RAID1_safe");
			d.setRaidLevel(i == 0 ? 5 : 1);
			devices.setDeviceSetting(i, d);
		}
		storage.setDeviceSettingList(0, devices);
		list.setStorage(0, storage);
		setting.setStorageSetting(list);
		File file = dir.resolve("SSPTSetting.xml").toFile();
		factory.save(file.getPath());

		SSPTSettingFactory reader = new SSPTSettingFactory();
		reader.setPackageName("com.ibm.rdm.sspt.common.setting");
		// The reader was never given the writer's namespace URI, yet it loads the prefixed root.
		SSPTSetting loaded = reader.loadDocument(file.getPath());
		assertEquals("Lab_Group", loaded.getHostGroupName());
		assertFalse(loaded.getFabricZoningEnabled());
		assertEquals(4, loaded.getFabricNumberOfZones());
		StorageSettingType s = loaded.getStorageSetting().getStorage(0);
		assertEquals("DS4500", s.getModel());
		DeviceSettingListType d = s.getDeviceSettingList(0);
		assertEquals(2, d.getDeviceSettingCount());
		assertEquals("RAID1_safe", d.getDeviceSetting(1).getDeviceSettingName());
		assertEquals(1, d.getDeviceSetting(1).getRaidLevel());
	}

	@Test
	void malformedSettingFileIsRejected() throws Exception {
		File file = dir.resolve("SSPTSetting.xml").toFile();
		try (FileWriter w = new FileWriter(file)) {
			// The closing tag does not match the opening tag, so the XML is not well-formed; the
			// test accepts any exception type.
			w.write("<SSPTSetting><HostGroupName>x</HostGroupName></SSPTSettings>");
		}
		SSPTSettingFactory reader = new SSPTSettingFactory();
		reader.setPackageName("com.ibm.rdm.sspt.common.setting");
		assertThrows(Exception.class, () -> reader.loadDocument(file.getPath()));
	}

	@Test
	void removedAndRepeatedElementsFollowTheirPositions() {
		SSPTSettingFactory factory = new SSPTSettingFactory();
		factory.setPackageName("com.ibm.rdm.sspt.common.setting");
		SSPTSetting setting = factory.createRoot("SSPTSetting");
		setting.setHostGroupName("first");
		// Setting a single-valued element twice keeps only the last value.
		setting.setHostGroupName("second");
		DeviceSettingListType devices = factory.createDeviceSettingListType("DeviceSettingList");
		for (int i = 0; i < 3; i++) {
			DeviceSettingType d = factory.createDeviceSettingType("DeviceSetting");
			d.setDeviceSettingName("d" + i);
			devices.setDeviceSetting(i, d);
		}
		// Removing index 1 shifts later entries down: d2 moves from index 2 to 1 and the count
		// drops from 3 to 2.
		devices.removeDeviceSetting(1);
		assertEquals("second", setting.getHostGroupName());
		assertEquals(2, devices.getDeviceSettingCount());
		assertEquals("d2", devices.getDeviceSetting(1).getDeviceSettingName());
		// removeDeviceNamePrefix returns false on a setting where that element was never set.
		assertFalse(setting.removeDeviceNamePrefix());
	}
}
