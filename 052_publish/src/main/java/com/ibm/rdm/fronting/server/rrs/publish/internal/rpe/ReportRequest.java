package com.ibm.rdm.fronting.server.rrs.publish.internal.rpe;

import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

/**
 * Create the request to be submitted to the queue. The request contains all the details
 * required to process the report and generate it
 *
 */
public class ReportRequest {
	//Request with data required to generate report
	private JSONObject request = null;
	//Template from RPE to be used to create report
	private RPEDocumentSpecification rpeDSX = null;
	//The Fronting context
	private IInternalHttpServiceExecutionContext context = null;
	//Information about the report requested
	private RPEReportRequest rpeReportRequest = null;
	//RPE class
	private  PublishRPEReports rpe = null;
	private String reportName = null;
	public ReportRequest(JSONObject request, RPEDocumentSpecification rpeDSX, RPEReportRequest rpeReportRequest,  PublishRPEReports rpe, IInternalHttpServiceExecutionContext context) {
		this.request = request;
		this.rpeDSX = rpeDSX;
		this.rpeReportRequest = rpeReportRequest;
		this.context = context;
		this.rpe = rpe;
		// The name is copied at construction, so it includes the timestamp suffix and URL encoding
		// applied by RPEReportRequest.
		this.reportName = rpeReportRequest.getOutputName();
	} 
	/**
	 * @return the string attribute from the request
	 */
	public String getStringFromRequest(String parameter) {
		// A missing key gives an empty string, never null.
		Object jsonObjt =  request.get(parameter); 
		if (jsonObjt != null) {
			return jsonObjt.toString();
		}
		return "";
	}
	
	/**
	 * 
	 * @return the boolean attribute from the request. Use this to convert a String value to boolean
	 */
	public boolean getBooleanFromRequest(String parameter) {
		Object jsonObjt =  request.get(parameter); 
		if (jsonObjt != null) {
			// Any value other than a case-insensitive "true" string, including a missing key,
			// gives false.
			return  Boolean.parseBoolean(jsonObjt.toString());
		}
		return false;
	}
	
	public JSONArray getArrayFromRequest(String parameter) {
		Object jsonObjt =  request.get(parameter); 
		// Returns null both for a missing key and for a value that is not an array.
		if (jsonObjt != null && jsonObjt instanceof JSONArray) {
			return  (JSONArray) jsonObjt;
		}
		return null;
	}
	
	public RPEDocumentSpecification getRPEDSX() {
		return rpeDSX;
	}
	
	public IInternalHttpServiceExecutionContext getContext() {
		return context;
	}
	
	public RPEReportRequest getRPEReportRequest() {
		return rpeReportRequest;
	}
	
	public PublishRPEReports getRpe() {
		return rpe;
	}
	

	public String getReportName() {
		return reportName;
	}

	
}
