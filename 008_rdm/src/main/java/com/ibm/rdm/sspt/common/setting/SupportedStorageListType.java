/*
 * Typed wrapper over a repeated "supportedStorage" child element. It sets, gets, counts and
 * removes SupportedStorageType entries by position through inherited ComplexType calls, casting on
 * read and returning removeElement's boolean on removal.
 */
package com.ibm.rdm.sspt.common.setting;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class SupportedStorageListType  extends ComplexType {

public void setSupportedStorage(int aPosition,SupportedStorageType aSupportedStorageType){
setElementValue(aPosition, "supportedStorage", aSupportedStorageType);
}
public SupportedStorageType getSupportedStorage(int aPosition){
return (SupportedStorageType) getElementValue("supportedStorage", "SupportedStorageType", aPosition);
}
public int getSupportedStorageCount(){
return sizeOfElement("supportedStorage");
}
public boolean removeSupportedStorage(int aPosition){
return removeElement(aPosition, "supportedStorage");
}
}
