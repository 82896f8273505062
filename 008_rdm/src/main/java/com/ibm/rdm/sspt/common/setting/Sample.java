/*
 * Builds a sample SSPT settings document, saves it, then loads another document and prints it.
 * Each create method asks the shared factory for an empty element and hands it to the matching
 * init method. Each init method sets fixed values and creates the next level down, so one call on
 * the storage list builds the chain storage list, storage, device list, device setting, with one
 * entry at each level. The print methods walk the same chain with count-bounded loops.
 * createNewInstance or loadExistingInstance must run first, because every create method reads the
 * factory field.
 */
package com.ibm.rdm.sspt.common.setting;

import java.io.ByteArrayOutputStream;

public class Sample {
/**
 * Shared by every create method and null until createNewInstance or loadExistingInstance assigns
 * it.
 */
SSPTSettingFactory iSSPTSettingFactory;
/**
 * Root object that createSSPTSetting fills and printSSPTSetting reads; it is assigned by
 * createRoot or loadDocument.
 */
SSPTSetting iSSPTSetting;

/**
 * Writes to the existing root the same fixed values that initSSPTSettingType gives a standalone
 * SSPTSettingType. The last setter builds the whole nested storage chain.
 */
void createSSPTSetting(){
iSSPTSetting.setHostGroupName("SSPT_Group");
iSSPTSetting.setDeviceNamePrefix("DEV_");
iSSPTSetting.setDeviceRAIDLevel("RAID5");
iSSPTSetting.setPoolAllocationPolicy("MINIMAL");
iSSPTSetting.setFabricZoningEnabled(true);
iSSPTSetting.setFabricNumberOfZones(16);
iSSPTSetting.setFabricZoneName("DirectorZone");
iSSPTSetting.setFabricInstallZoneName("DirectorInstallZone");
iSSPTSetting.setFabricZoneSetName("DirectorZoneSet");
iSSPTSetting.setStorageSetting(createStorageSettingListType("StorageSetting"));
}

/**
 * Prints each root value on its own line in the order they are set, then descends into the storage
 * list; iSSPTSetting must be non-null.
 */
void printSSPTSetting(){
System.out.println(iSSPTSetting.getHostGroupName());
System.out.println(iSSPTSetting.getDeviceNamePrefix());
System.out.println(iSSPTSetting.getDeviceRAIDLevel());
System.out.println(iSSPTSetting.getPoolAllocationPolicy());
System.out.println(iSSPTSetting.getFabricZoningEnabled());
System.out.println(iSSPTSetting.getFabricNumberOfZones());
System.out.println(iSSPTSetting.getFabricZoneName());
System.out.println(iSSPTSetting.getFabricInstallZoneName());
System.out.println(iSSPTSetting.getFabricZoneSetName());
printStorageSettingListType(iSSPTSetting.getStorageSetting());
}

/**
 * The factory makes an empty element named anElementName, and initSSPTSettingType fills it and
 * returns the same object.
 */
SSPTSettingType createSSPTSettingType(String anElementName){
return initSSPTSettingType(iSSPTSettingFactory.createSSPTSettingType(anElementName));
}

SSPTSettingType initSSPTSettingType(SSPTSettingType aSSPTSettingType){
aSSPTSettingType.setHostGroupName("SSPT_Group");
aSSPTSettingType.setDeviceNamePrefix("DEV_");
aSSPTSettingType.setDeviceRAIDLevel("RAID5");
aSSPTSettingType.setPoolAllocationPolicy("MINIMAL");
aSSPTSettingType.setFabricZoningEnabled(true);
aSSPTSettingType.setFabricNumberOfZones(16);
aSSPTSettingType.setFabricZoneName("DirectorZone");
aSSPTSettingType.setFabricInstallZoneName("DirectorInstallZone");
aSSPTSettingType.setFabricZoneSetName("DirectorZoneSet");
aSSPTSettingType.setStorageSetting(createStorageSettingListType("StorageSetting"));
return aSSPTSettingType;
}

void printSSPTSettingType(SSPTSettingType aSSPTSettingType){
System.out.println(aSSPTSettingType.getHostGroupName());
System.out.println(aSSPTSettingType.getDeviceNamePrefix());
System.out.println(aSSPTSettingType.getDeviceRAIDLevel());
System.out.println(aSSPTSettingType.getPoolAllocationPolicy());
System.out.println(aSSPTSettingType.getFabricZoningEnabled());
System.out.println(aSSPTSettingType.getFabricNumberOfZones());
System.out.println(aSSPTSettingType.getFabricZoneName());
System.out.println(aSSPTSettingType.getFabricInstallZoneName());
System.out.println(aSSPTSettingType.getFabricZoneSetName());
printStorageSettingListType(aSSPTSettingType.getStorageSetting());
}

StorageSettingListType createStorageSettingListType(String anElementName){
return initStorageSettingListType(iSSPTSettingFactory.createStorageSettingListType(anElementName));
}

StorageSettingListType initStorageSettingListType(StorageSettingListType aStorageSettingListType){
// Only position 0 is written, so a list built here holds exactly one storage entry.
aStorageSettingListType.setStorage(0, createStorageSettingType("storage"));
return aStorageSettingListType;
}

void printStorageSettingListType(StorageSettingListType aStorageSettingListType){
// The count is read again on each pass, and an empty list prints nothing.
for(int iCnt0=0;iCnt0<aStorageSettingListType.getStorageCount();iCnt0++){
printStorageSettingType(aStorageSettingListType.getStorage(iCnt0));
}
}

StorageSettingType createStorageSettingType(String anElementName){
return initStorageSettingType(iSSPTSettingFactory.createStorageSettingType(anElementName));
}

StorageSettingType initStorageSettingType(StorageSettingType aStorageSettingType){
aStorageSettingType.setModel("Model");
// The device list, with its one device setting, is fully built before it is attached at position
// 0.
aStorageSettingType.setDeviceSettingList(0, createDeviceSettingListType("DeviceSettingList"));
return aStorageSettingType;
}

void printStorageSettingType(StorageSettingType aStorageSettingType){
System.out.println(aStorageSettingType.getModel());
// Prints the model first, then every device list in position order.
for(int iCnt0=0;iCnt0<aStorageSettingType.getDeviceSettingListCount();iCnt0++){
printDeviceSettingListType(aStorageSettingType.getDeviceSettingList(iCnt0));
}
}

DeviceSettingListType createDeviceSettingListType(String anElementName){
return initDeviceSettingListType(iSSPTSettingFactory.createDeviceSettingListType(anElementName));
}

DeviceSettingListType initDeviceSettingListType(DeviceSettingListType aDeviceSettingListType){
aDeviceSettingListType.setDeviceSetting(0, createDeviceSettingType("DeviceSetting"));
return aDeviceSettingListType;
}

void printDeviceSettingListType(DeviceSettingListType aDeviceSettingListType){
for(int iCnt0=0;iCnt0<aDeviceSettingListType.getDeviceSettingCount();iCnt0++){
printDeviceSettingType(aDeviceSettingListType.getDeviceSetting(iCnt0));
}
}

DeviceSettingType createDeviceSettingType(String anElementName){
return initDeviceSettingType(iSSPTSettingFactory.createDeviceSettingType(anElementName));
}

DeviceSettingType initDeviceSettingType(DeviceSettingType aDeviceSettingType){
// The RAID level here is an int set to 0, while the root holds its RAID level as the string
// "RAID5".
aDeviceSettingType.setDeviceSettingName("DeviceSettingName");
aDeviceSettingType.setRaidLevel(0);
aDeviceSettingType.setMinNumberOfPhysDev(0);
return aDeviceSettingType;
}

void printDeviceSettingType(DeviceSettingType aDeviceSettingType){
System.out.println(aDeviceSettingType.getDeviceSettingName());
System.out.println(aDeviceSettingType.getRaidLevel());
System.out.println(aDeviceSettingType.getMinNumberOfPhysDev());
}

/**
Create a new instance.
*/
void createNewInstance(String aPath){
// A new factory is made on each call, so nothing carries over from an earlier load.
iSSPTSettingFactory = new SSPTSettingFactory();
iSSPTSettingFactory.setPackageName("com.ibm.rdm.sspt.common.setting");
iSSPTSettingFactory.setXSDFileName("SSPTSetting.xsd");
iSSPTSettingFactory.setNamespaceURI("http://www.vendor.example");
iSSPTSettingFactory.setEncoding("UTF8");
iSSPTSettingFactory.setEncodingTag("UTF-8");
// Must come before createSSPTSetting, which writes into the root assigned here.
iSSPTSetting = iSSPTSettingFactory.createRoot("po:SSPTSetting");
createSSPTSetting();
try{
// Written twice after the tree is complete: once to the file at aPath and once to an in-memory
// buffer for printing.
iSSPTSettingFactory.save(aPath);
ByteArrayOutputStream out = new ByteArrayOutputStream();
iSSPTSettingFactory.save(out);

// ByteArrayOutputStream.toString decodes the buffer with the platform default charset.
System.out.println("START --" + out.toString() + "-- END");

}catch(Exception e){
}
}

/**
Load an existing instance.
*/
void loadExistingInstance(String aPath){
// Unlike createNewInstance, only the package name is set on this factory before loading.
iSSPTSettingFactory = new SSPTSettingFactory();
iSSPTSettingFactory.setPackageName("com.ibm.rdm.sspt.common.setting");
try{
iSSPTSetting = iSSPTSettingFactory.loadDocument(aPath);
}catch(Exception e){
}
// Prints whatever root iSSPTSetting holds after the load attempt.
printSSPTSetting();
}

public static void main(String[] args) {
Sample s;
s = new Sample();
// Saves a sample first, then loads a second, different file, so the load does not read back what
// was just written.
s.createNewInstance("D:/SSPT_CODE/com/ibm/rdm/sspt/common/setting/SSPTSettingSample.xml");
s.loadExistingInstance("D:/SSPT_CODE/com/ibm/rdm/sspt/common/setting/SSPTSetting.xml");
}
}
