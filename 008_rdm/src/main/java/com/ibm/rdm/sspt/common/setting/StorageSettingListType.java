/*
 * Typed wrapper over a repeated "storage" child element. It sets, gets, counts and removes
 * StorageSettingType entries by position through the inherited ComplexType calls, and the getter
 * casts the stored value back.
 */
package com.ibm.rdm.sspt.common.setting;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class StorageSettingListType  extends ComplexType {

public void setStorage(int aPosition,StorageSettingType aStorageSettingType){
setElementValue(aPosition, "storage", aStorageSettingType);
}
public StorageSettingType getStorage(int aPosition){
return (StorageSettingType) getElementValue("storage", "StorageSettingType", aPosition);
}
public int getStorageCount(){
return sizeOfElement("storage");
}
public boolean removeStorage(int aPosition){
return removeElement(aPosition, "storage");
}
}
