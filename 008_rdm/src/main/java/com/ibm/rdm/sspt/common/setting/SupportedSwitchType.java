/*
 * Describes one supported switch as three single string elements: "screenName", "modelName" and
 * "libraryName". Each has a setter, a getter and a remover returning removeElement's boolean. The
 * first two element names match those in SupportedStorageType; the third differs.
 */
package com.ibm.rdm.sspt.common.setting;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class SupportedSwitchType  extends ComplexType {
public void setScreenName(String aScreenNameType){
setElementValue("screenName", aScreenNameType);
}
public String getScreenName(){
return getElementValue("screenName");
}
public boolean removeScreenName(){
return removeElement("screenName");
}
public void setModelName(String aModelNameType){
setElementValue("modelName", aModelNameType);
}
public String getModelName(){
return getElementValue("modelName");
}
public boolean removeModelName(){
return removeElement("modelName");
}
public void setLibraryName(String aLibraryNameType){
setElementValue("libraryName", aLibraryNameType);
}
public String getLibraryName(){
return getElementValue("libraryName");
}
public boolean removeLibraryName(){
return removeElement("libraryName");
}
}
