/*
 * Typed wrapper over a repeated "supportedFCSwitch" child element. It sets, gets, counts and
 * removes SupportedSwitchType entries by position, casting on read and returning removeElement's
 * boolean on removal.
 */
package com.ibm.rdm.sspt.common.setting;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class SupportedSwitchesListType  extends ComplexType {

public void setSupportedFCSwitch(int aPosition,SupportedSwitchType aSupportedSwitchType){
setElementValue(aPosition, "supportedFCSwitch", aSupportedSwitchType);
}
public SupportedSwitchType getSupportedFCSwitch(int aPosition){
return (SupportedSwitchType) getElementValue("supportedFCSwitch", "SupportedSwitchType", aPosition);
}
public int getSupportedFCSwitchCount(){
return sizeOfElement("supportedFCSwitch");
}
public boolean removeSupportedFCSwitch(int aPosition){
return removeElement(aPosition, "supportedFCSwitch");
}
}
