/*
 * Carries the outcome of migrating requirement types: two string-to-string GUID maps (one for
 * requirement types, one for list items), lists of URL-type and user-type attribute names, a list
 * of bounded integer attributes, and a success flag. It is a plain holder with no logic. Setters
 * store the given collections by reference and getters return those same instances. Fields start
 * null and success starts false until set.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ReqTypeAttr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReqTypeMigrationResult {

	/**
	 * Package-private, like listItemsGUIDMap and success, so code in this package can read or
	 * assign it directly as well as through the accessors.
	 */
	Map<String, String> reqTypesGUIDMap;
	
	Map<String, String> listItemsGUIDMap;
	/**
	 * List of Url type attributes
	 */
	private ArrayList<String> urlAttrsList;
	
	/**
	 * List of User type attributes
	 */
	private ArrayList<String> userAttrsList;
	
	/**
	 * List of Integer type attributes with Bounds
	 */
	private List<ReqTypeAttr> cqIntAttrsList;
	
	boolean success;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Map<String, String> getReqTypesGUIDMap() {
		return reqTypesGUIDMap;
	}

	public void setReqTypesGUIDMap(Map<String, String> reqTypesGUIDMap) {
		this.reqTypesGUIDMap = reqTypesGUIDMap;
	}

	public Map<String, String> getListItemsGUIDMap() {
		return listItemsGUIDMap;
	}

	public void setListItemsGUIDMap(Map<String, String> listItemsGUIDMap) {
		this.listItemsGUIDMap = listItemsGUIDMap;
	}
	
	
	public ArrayList<String> getUrlAttrsList() {
		return urlAttrsList;
	}

	public void setUrlAttrsList(ArrayList<String> urlAttrsList) {
		this.urlAttrsList = urlAttrsList;
	}

	public List<ReqTypeAttr> getCqIntAttrsList() {
		return cqIntAttrsList;
	}

	public void setCqIntAttrsList(List<ReqTypeAttr> cqIntAttrsList) {
		this.cqIntAttrsList = cqIntAttrsList;
	}

	public ArrayList<String> getUserAttrsList() {
		return userAttrsList;
	}

	public void setUserAttrsList(ArrayList<String> userAttrsList) {
		this.userAttrsList = userAttrsList;
	}
}
