/*
 * Each child has a set, get and remove under one element name; the name is text, while RaidLevel
 * and MinNumberOfPhysDev go through the int overload of setElementValue and come back through
 * getElementIntegerValue.
 */
package com.ibm.rdm.sspt.common.setting;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * One device setting: its name, RAID level and the least number of physical devices it needs.
 */
public class DeviceSettingType extends ComplexType {

public void setDeviceSettingName(java.lang.String aDeviceSettingName){
setElementValue("DeviceSettingName", aDeviceSettingName);
}
/**
 * Returns the name as stored; SSPTSettingFactory.loadDocument fills it from the setting document.
 */
public java.lang.String getDeviceSettingName(){
return getElementValue("DeviceSettingName");
}
public boolean removeDeviceSettingName(){
return removeElement("DeviceSettingName");
}
public void setRaidLevel(int aRaidLevel){
setElementValue("RaidLevel", aRaidLevel);
}
public int getRaidLevel(){
return getElementIntegerValue("RaidLevel");
}
public boolean removeRaidLevel(){
return removeElement("RaidLevel");
}
public void setMinNumberOfPhysDev(int aMinNumberOfPhysDev){
setElementValue("MinNumberOfPhysDev", aMinNumberOfPhysDev);
}
public int getMinNumberOfPhysDev(){
return getElementIntegerValue("MinNumberOfPhysDev");
}
public boolean removeMinNumberOfPhysDev(){
return removeElement("MinNumberOfPhysDev");
}
}
