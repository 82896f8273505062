/*
 * Holds one storage model as a single "Model" string and a repeated "DeviceSettingList" child.
 * Model is read, written and removed without a position.
 */
package com.ibm.rdm.sspt.common.setting;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class StorageSettingType  extends ComplexType {

public void setModel(java.lang.String aModelType){
setElementValue("Model", aModelType);
}
public java.lang.String getModel(){
return getElementValue("Model");
}
public boolean removeModel(){
return removeElement("Model");
}
/**
 * List entries are addressed by position, as in initStorageSettingType, which writes index 0. The
 * getter casts the stored value to DeviceSettingListType, and the remove method passes back
 * removeElement's boolean.
 */
public void setDeviceSettingList(int aPosition,DeviceSettingListType aDeviceSettingListType){
setElementValue(aPosition, "DeviceSettingList", aDeviceSettingListType);
}
public DeviceSettingListType getDeviceSettingList(int aPosition){
return (DeviceSettingListType) getElementValue("DeviceSettingList", "DeviceSettingListType", aPosition);
}
public int getDeviceSettingListCount(){
return sizeOfElement("DeviceSettingList");
}
public boolean removeDeviceSettingList(int aPosition){
return removeElement(aPosition, "DeviceSettingList");
}
}
