/*
 * Addresses DeviceSetting children by position, with getDeviceSettingCount giving how many there
 * are; all four methods must use the same element name.
 */
package com.ibm.rdm.sspt.common.setting;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * A repeating DeviceSetting element addressed by position.
 */
public class DeviceSettingListType extends ComplexType {

public void setDeviceSetting(int aPosition,DeviceSettingType aDeviceSettingType){
setElementValue(aPosition, "DeviceSetting", aDeviceSettingType);
}
public DeviceSettingType getDeviceSetting(int aPosition){
// The second argument names the bean type the child is built as, which must match the cast.
return (DeviceSettingType) getElementValue("DeviceSetting", "DeviceSettingType", aPosition);
}
public int getDeviceSettingCount(){
return sizeOfElement("DeviceSetting");
}
public boolean removeDeviceSetting(int aPosition){
return removeElement(aPosition, "DeviceSetting");
}
}
