/*
 * Holds the key names read from report request JSON, the Report-Priority name and the set of
 * report parameter types. ParamTypes keeps its names in lower case, so parameter type strings can
 * be checked and defaulted in that form.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal.rpe;

public final class ReportsConstants {
	// Constants for report request
	public static final String REPORT_REQUEST_REPORTS = "reports";
	public static final String REPORT_REQUEST_NUMBERED_HEADERS_PDF = "numberedHeaders";
	public static final String REPORT_REQUEST_URL = "url";
	public static final String REPORT_REQUEST_PARAMS = "params";
	public static final String REPORT_REQUEST_SOURCES = "sources";
	public static final String REPORT_REQUEST_APPEND_DATE = "appendDate";
	public static final String REPORT_REQUEST_OUTPUT_NAME = "outputName";
	public static final String REPORT_REQUEST_OFTYPE = "ofType";
	public static final String REPORT_REQUEST_OUTPUT_LOCATION = "outputLocation";
	public static final String REPORT_REQUEST_OUTPUT_FORMAT = "output";
	public static final String REPORT_REQUEST_STORE_OUTPUT = "storeOutput";
	public static final String REPORT_REQUEST_ARTIFACTS = "artifacts";
	public static final String REPORT_REQUEST_VIEW = "view";
	public static final String REPORT_REQUEST_ADD_ARTIFACTS= "addArtifacts";
	public static final String REPORT_REQUEST_REMOVE_ARTIFACTS = "removeArtifacts";
	public static final String REPORT_REQUEST_VIEW_CONTENT = "viewContent";
	public static final String REPORT_REQUEST_VALUE = "value";
	public static final String REPORT_REQUEST_VALUE_FALSE = "false";
	public static final String REPORT_REQUEST_VALUE_TRUE = "true";
	public static final String REPORT_REQUEST_NAME = "name";
	public static final String REPORT_REQUEST_DESCRIPTION = "description";
	public static final String REPORT_REQUEST_TAGS = "tags";
	public static final String REPORT_REQUEST_PARAM_DEFAULT = "defaultValue";
	public static final String REPORT_REQUEST_PARAM_LABEL = "label";
	public static final String REPORT_REQUEST_PARAM_REQUIRED = "required";
	public static final String REPORT_REQUEST_PARAM_TYPE = "type";
	public static final String REPORT_REQUEST_PARAM_OPTIONS = "op";
	
	public static final String REPORT_PRIORITY = "Report-Priority";
	
	/**
	 * Names of the parameter types a report parameter may declare; the lower-case string form is
	 * the one checked and returned.
	 */
	public static enum ParamTypes {
		TEXT,
		BOOLEAN,
		IMAGE,
		DATE,
		USER;
		
		@Override
		public String toString(){
			// For example DATE becomes "date"; isParamType and getDefault both use this form.
			return super.toString().toLowerCase();
		}
		
		/**
		 * Matches ignoring case, so "Boolean" is accepted; null or an unknown name returns false.
		 */
		public static boolean isParamType(String type){
			for (ParamTypes t : values()){
				if (t.toString().equalsIgnoreCase(type))
					return true;
			}
			return false;
			
		}
		
		/**
		 * Returns "text" for a parameter with no type given.
		 */
		public static String getDefault(){
			return TEXT.toString();
		}
		
	}
	
}
