/*
 * Describes one supported storage entry as three single string elements: "screenName", "modelName"
 * and "accessorName". Each element has a setter, a getter and a remover; the removers return the
 * boolean from removeElement. None of these methods take a position.
 */
package com.ibm.rdm.sspt.common.setting;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class SupportedStorageType  extends ComplexType {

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
public void setAccessorName(String aAccessorNameType){
setElementValue("accessorName", aAccessorNameType);
}
public String getAccessorName(){
return getElementValue("accessorName");
}
public boolean removeAccessorName(){
return removeElement("accessorName");
}}
