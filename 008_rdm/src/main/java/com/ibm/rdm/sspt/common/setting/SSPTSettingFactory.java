package com.ibm.rdm.sspt.common.setting;

import com.ibm.etools.xmlschema.beans.Factory;

/**
 * Factory for the beans of the SSPT setting schema.
 */
public class SSPTSettingFactory extends Factory {

/**
 * The argument is passed on as given; the root type is always SSPTSetting.
 */
public SSPTSetting createRoot(String anElementName){
return (SSPTSetting) createRootDOMFromComplexType("SSPTSetting", anElementName);
}
/**
 * Loads and parses the setting document at the path or URI; any parse or I/O failure is thrown.
 */
public SSPTSetting loadDocument(String aFilePathURI) throws Exception {
// The base class's loadDocument is given the root type name. The cast assumes the document's root
// is SSPTSetting.
return (SSPTSetting) loadDocument("SSPTSetting", aFilePathURI);
}
/**
 * Each of these makes an element of one setting type, not attached as the root. The type names
 * must match the schema's.
 */
public SSPTSettingType createSSPTSettingType(String anElementName){
return (SSPTSettingType) createDOMElementFromComplexType("SSPTSettingType", anElementName);
}
public StorageSettingListType createStorageSettingListType(String anElementName){
return (StorageSettingListType) createDOMElementFromComplexType("StorageSettingListType", anElementName);
}
public StorageSettingType createStorageSettingType(String anElementName){
return (StorageSettingType) createDOMElementFromComplexType("StorageSettingType", anElementName);
}
public DeviceSettingListType createDeviceSettingListType(String anElementName){
return (DeviceSettingListType) createDOMElementFromComplexType("DeviceSettingListType", anElementName);
}
public DeviceSettingType createDeviceSettingType(String anElementName){
return (DeviceSettingType) createDOMElementFromComplexType("DeviceSettingType", anElementName);
}
}
