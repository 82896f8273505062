package com.ibm.rdm.fronting.server.rrs.publish.internal.rpe;

import com.ibm.rational.rpe.api.docspec.RPEDataSource;
import com.ibm.rational.rpe.api.docspec.RPETemplate;
import com.ibm.rational.rpe.api.docspec.RPEVariable;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.PubUtils;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * Create report request based on the request done.
 * All information required to generate the report is contained here.
 * <p>
 * {
 * "url" : "template URL",
 * "appendDate" : "true|false",
 * "output" : "a list separated by ',' with values supported",
 * "params" : [
 * 	{"name" : "name of parameter", "value" : "value"} ,
 * 	...	
 * ],
 * "sources" : [
 * 	{"name" : "alias to source", "value" : "value with information required to execute query"},
 * 	...
 * ],
 * "outputName" : "name of the report",
 * "storeOutput : "true|false if report should be stored or not",
 * "outputLocation" : "outputLocation",
 * "ofType" : "OSLC type of the output"
 * }
 * 
 * 
 * We use this information to fill the RPE API request.
 * 
 */
public class RPEReportRequest {
	//All submitted parameters
	private JSONArray paramsArray;
	//All sources submitted 
	private JSONArray sourcesArray;
	//Links for parameters submitted
	private Map<String, String> params;
	//Links for sources submitted
	private Map<String, String> sources;
	//Template URL
	private String templateURL;
	//All errors loading the request
	private String requestErrors;
	//Output name 
	private String outputName;
	//Append current time to report name
	private boolean appendDate;
	//OSLC container where to store report
	private String outputLocation;
	//All types to be generated
	private String[] outputFormats;
	//All formats supported (send in request, and validated)
	private Set<OutputFormat> outputFormat;
	//Flag to store report
	private boolean storeOutput;
	// Define document content
	private String artifacts;
	private String view;
	private String addArtifacts;
	private String removeArtifacts;
	private String viewContent;
	private String ofType; // resource type
	//Temporal storage of output generated
	private List<String> locations;
	private boolean numberedHeaders = false;
	
	//All optional report tags to be set on store (eg 'vcm:'title'). If the source has multiple types to select from, 
	//   use the tag of the type you'd like to always select, relative to the top of the document tree, in square brackets.
	// eg. 'vcm:collection[rdf:type('rmmi:Heading')]'
	private String[] tags;
	
	/**
	 * Create the request based on the request submitted 
	 * 
	 * @param jsonRequest
	 */
	public RPEReportRequest(JSONObject jsonRequest) {
		// Starts empty; isValid overwrites it with the collected validation errors.
		requestErrors = "";
		artifacts = JSONUtils.getString(jsonRequest, "artifacts");
		view = JSONUtils.getString(jsonRequest, "view");
		addArtifacts = JSONUtils.getString(jsonRequest, "addArtifacts");
		removeArtifacts = JSONUtils.getString(jsonRequest, "removeArtifacts");
		viewContent = JSONUtils.getString(jsonRequest, "viewContent");
		templateURL = JSONUtils.getString(jsonRequest, "url");
		appendDate = JSONUtils.getBoolean(jsonRequest, "appendDate");
		storeOutput = JSONUtils.getBoolean(jsonRequest, "storeOutput");
		//Get RDM tags
		if (storeOutput) {
			String tagString = JSONUtils.getString(jsonRequest, "tags");
			// An empty "tags" value leaves tags null; a value like "a,,b" keeps the empty middle
			// entry.
			if (!tagString.equals("")) {
				this.tags = tagString.split(",");
			}
			// Only a single empty entry is treated as "no tags"; other empty entries stay in the
			// array.
			if (tags == null || tags.length == 0) {
				this.tags = null;
			} else if (tags.length == 1 && tags[0].equals("")) {
				//No tag send, then set to null
				this.tags = null;
			}
			//Resource type for the report
			ofType = JSONUtils.getString(jsonRequest, "ofType");
		}
		this.numberedHeaders = JSONUtils.getBoolean(jsonRequest, "numberedHeaders");
		outputLocation = JSONUtils.getString(jsonRequest, "outputLocation");
		outputName = JSONUtils.getString(jsonRequest, "outputName");
		// With no output location the date is always appended, whatever the request said.
		if (getOutputLocation().equals("")) {
			setAppendDate(true);
		}
		// A timestamp suffix is also added whenever the report is not stored, e.g. "report"
		// becomes "report-20240101_0930123".
		if (hasAppendDate() || (storeOutput == false)) {
			try {
				outputName += "-" + PubUtils.getInstance().getCurrentTimestamp("yyyyMMdd_hhmmSSS");
			} catch (ParseException e) {
				// On failure the name is kept without the suffix and generation continues.
				PublishService.logger.debug("Timestamp could not be generated for report " + outputName); 
			}
			
		}
		try {
			// Encoding runs after the suffix is added, so the suffix is encoded as part of the
			// name.
			outputName = URLEncoder.encode(outputName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			PublishService.logger.info("Unable to encode report named " + outputName);
		}
		outputFormat = new HashSet<OutputFormat>();
		// Formats are only split here; they are resolved into outputFormat by isValid.
		outputFormats = JSONUtils.getString(jsonRequest, "output").split(",");

			
		sources = new HashMap<String, String>();
		// Sources and params are read raw here and are only checked and copied into the maps by
		// isValid, so the maps stay empty until it runs.
		sourcesArray = (JSONArray)jsonRequest.get("sources");
		
		params = new HashMap<String, String>();
		paramsArray = (JSONArray)jsonRequest.get("params");
		locations = new LinkedList<String>();
	}
	
	public void addLocation( String location) {
		this.locations.add(location);
	}
	
	public List<String> getLocations(){
		return locations;
	}
	/**
	 * @return all the parameters
	 */
	public Map<String, String> getParams() {
		return params;
	}
	
	public String getParam(String param) {
		return params.get(param);
	}

	/**
	 * Return true if parameters contain
	 * 
	 * @return true if contains
	 */
	public boolean containsParam(String param) {
		return params.containsKey(param);
	}

	/**
	 * @return Return value of source required for report
	 */
	public Map<String, String> getSources() {
		return sources;
	}

	public boolean containsSource(String source) {
		return sources.containsKey(source);
	}

	/**
	 * Return the real source value for one source
	 * 
	 * @param sourceName Name of the source in the request ("alias")
	 * @return real source value for alias 
	 */
	public String getSource(String sourceName) {
		return sources.get(sourceName);
	}

	/**
	 * 
	 * @return the template URL
	 */
	public String getTemplateURL() {
		return templateURL;
	}

	/**
	 * Return errors loading the request
	 * 
	 * @return errores found loading the request
	 */
	public String getRequestErrors() {
		return requestErrors;
	}

	/**
	 * 
	 * @return the name of the report
	 */
	public String getOutputName() {
		return outputName;
	}

	/**
	 * 
	 * @return true if append current date and time to the name
	 */
	public boolean hasAppendDate() {
		return appendDate;
	}

	/**
	 * 
	 * @return the output location
	 */
	public String getOutputLocation() {
		return outputLocation;
	}

	public Set<OutputFormat> getOutputFormat() {
		return outputFormat;
	}

	/**
	 * 
	 * @return true if store the report
	 */
	public boolean isStoreOutput() {
		return storeOutput;
	}

	public String getArtifacts() {
		return artifacts;
	}

	public String getView() {
		return view;
	}
	
	public String getAddArtifacts() {
		return addArtifacts;
	}
	
	public String getRemoveArtifacts() {
		return removeArtifacts;
	}
	
	public String getViewContent() {
		return viewContent;
	}

	/**
	 * 
	 * @return tags to be attached to report
	 */
	public String[] getTags() {
		return tags;
	}
	
	/**
	 * 
	 * @return OSLC type of report
	 */
	public String getOfType() {
		return ofType;
	}
	
	/**
	 * Validate the request. Validation errors are appended to internal error log
	 * so it can be sent back as response
	 * 
	 * @param template
	 * @return true is the report can be generated
	 */
	public boolean isValid(RPETemplate template) {
		// Call once per request: sources and params are added to maps that persist, so a second
		// call would report every entry as repeated.
		boolean isValid = true;
		boolean containsInternalErrors = false;
		StringBuilder requestErrorsBuilder = new StringBuilder();
		if (templateURL == null || templateURL.length() == 0) {
			isValid = false;
			requestErrorsBuilder.append(NLS.bind(PublishMessages.RRDG_Request_ValidationMustNotEmpty, new Object[]{"url"}));
			requestErrorsBuilder.append(", ");
		}
		
		if (outputName == null || outputName.length() == 0) {
			isValid = false;
			requestErrorsBuilder.append(NLS.bind(PublishMessages.RRDG_Request_ValidationMustNotEmpty, new Object[]{"outputName"}));
			requestErrorsBuilder.append(", ");
		}
		
		//Set output location
		if (storeOutput) {
			if (outputLocation == null || outputLocation.length() == 0) {
				isValid = false;
				requestErrorsBuilder.append(NLS.bind(PublishMessages.RRDG_Request_ValidationMustNotEmpty, new Object[]{"outputLocation"}));
				requestErrorsBuilder.append(", ");
			}
			// A missing ofType is reported but does not make the request invalid.
			if (ofType == null || ofType.length() == 0) {
				requestErrorsBuilder.append(NLS.bind(PublishMessages.RRDG_Request_ValidationMustNotEmpty, new Object[]{"ofType"}));
				requestErrorsBuilder.append(", ");
			}			
		}
		//Split all outputs to be supported
		if (outputFormats.length != 0) {
			for ( int i = 0; i < outputFormats.length; ++i) {
				String outputName = outputFormats[i];
				OutputFormat output = OutputFormat.getOutputFormat(outputName);
				// if doc or pdf, send the word template too
				if ( output == OutputFormat.DOC || output == OutputFormat.PDF) {
					// The enum constant is shared, so this template location is set for every user
					// of DOC or PDF, not only this request.
					output.setWordTemplateLocation(getTemplateURL() + ".dot");
				}
				// Formats the lookup does not recognise are listed together inside one bracketed
				// group, e.g. "... output [ xls invalid, txt invalid], ".
				if (output == null) {
					isValid = false;
					if (!containsInternalErrors) {
						requestErrorsBuilder.append(NLS.bind(PublishMessages.RRDG_Request_ValidationErrorOn, new Object[]{"output"}));
						requestErrorsBuilder.append("[ ");
					}
					containsInternalErrors = true;	
					requestErrorsBuilder.append(outputName);
					requestErrorsBuilder.append(" ");
					requestErrorsBuilder.append(PublishMessages.RRDG_Request_ValidationInvalid);
					requestErrorsBuilder.append(", ");
				} else {
					outputFormat.add(output);
				}
				
			}
		} else {
			isValid = false;
			requestErrorsBuilder.append(NLS.bind(PublishMessages.RRDG_Request_ValidationMustNotEmpty, new Object[]{"output"}));
			requestErrorsBuilder.append(", ");
		}		
		if (containsInternalErrors) {
			// Replaces the trailing ", " of the last entry with the closing bracket.
			requestErrorsBuilder.replace(requestErrorsBuilder.length() - 2, requestErrorsBuilder.length(), "], ");
		}
		
		containsInternalErrors = false;
		
		// get source from the document, if available
		if ( sourcesArray != null && sourcesArray.size() != 0 ) {
		
			for ( int i = 0; i < sourcesArray.size(); ++i){
				String sourceName = JSONUtils.getString((JSONObject) sourcesArray.get(i), "name");
				// A repeated source name is an error; the first occurrence keeps its value.
				if (sources.containsKey(sourceName)) {
					//Source already registered as submitted, can not be repeated
					isValid = false;
					if (!containsInternalErrors) {
						requestErrorsBuilder.append(NLS.bind(PublishMessages.RRDG_Request_ValidationErrorOn, new Object[]{"sources"}));
						requestErrorsBuilder.append(" [");
					}
					containsInternalErrors = true;
					requestErrorsBuilder.append(sourceName);
					requestErrorsBuilder.append(" ");
					requestErrorsBuilder.append(PublishMessages.RRDG_Request_ValidationRepeated);
					requestErrorsBuilder.append(", ");
				} else {
					RPEDataSource rpeSource = template.getDataSource(sourceName);
					if (rpeSource == null) {
						//Source no valid, not defined in the template
						isValid = false;
						if (!containsInternalErrors) {
							// An unknown source is reported under the "params" label, and shares
							// the bracket group opened for repeated sources.
							requestErrorsBuilder.append(NLS.bind(PublishMessages.RRDG_Request_ValidationErrorOn, new Object[]{"params"}));
							requestErrorsBuilder.append(" [");
						}
						containsInternalErrors = true;	
						requestErrorsBuilder.append(sourceName);
						requestErrorsBuilder.append(" ");
						requestErrorsBuilder.append(PublishMessages.RRDG_Request_ValidationInvalid);
						requestErrorsBuilder.append(", ");
					} else {
						//The source is valid, then store its value to send back to RPE API
						String sourceValue = JSONUtils.getString((JSONObject) sourcesArray.get(i), "value");
						String sourceURI = Config.getInstance().getRDMFrontSideURL() + "/publish/" + sourceValue;
						if (artifacts == null || artifacts.equals("")) {
							sourceURI  += "/*";	
						} else {
							sourceURI += "?resourceURI=" + artifacts;
						}
						sources.put(sourceName, sourceURI);
					}
				}
			}
		}
		
		if (containsInternalErrors) {
			requestErrorsBuilder.replace(requestErrorsBuilder.length() - 2, requestErrorsBuilder.length(), "], ");
		}
		containsInternalErrors = false;
			
		//Validate parameters required for the report 
		for ( int i = 0; paramsArray != null && i < paramsArray.size(); ++i) {
			JSONObject param = (JSONObject)paramsArray.get(i);
			String paramName = JSONUtils.getString(param, "name");
			if (params.containsKey(paramName)) {
				isValid = false;
				if (!containsInternalErrors) {
					requestErrorsBuilder.append(NLS.bind(PublishMessages.RRDG_Request_ValidationErrorOn, new Object[]{"params"}));
					requestErrorsBuilder.append(" [");
				}
				containsInternalErrors = true;
				requestErrorsBuilder.append(paramName);
				requestErrorsBuilder.append(" ");
				requestErrorsBuilder.append(PublishMessages.RRDG_Request_ValidationRepeated);
				requestErrorsBuilder.append(", ");
			} else {
				// This parameter is not checked against the template and is never stored in
				// params; a false value swaps PDF for the new PDF driver.
				if (paramName.equals("LegacyPDFDriver")) {
					boolean legacyPDFDriver = JSONUtils.getBoolean(param, "value");
					if (!legacyPDFDriver) {
						if (outputFormat.contains(OutputFormat.PDF)) {
							//Change format becuase is new PDF driver enabled
							OutputFormat newPDF = OutputFormat.NEW_PDF;
							// Like DOC and PDF, NEW_PDF is a shared constant, so setting its
							// template location affects every request using it.
							newPDF.setWordTemplateLocation(getTemplateURL() + ".dot");
							outputFormat.remove(OutputFormat.PDF);
							outputFormat.add(newPDF);
						}
					}
				} else {
					//Check if parameter required is expected by the template
					RPEVariable rpeVar = template.getVariable(paramName);
					if (rpeVar == null) {
						//Invalid required parameter by template
						isValid = false;
						if (!containsInternalErrors)  {
							requestErrorsBuilder.append(NLS.bind(PublishMessages.RRDG_Request_ValidationErrorOn, new Object[]{"params"}));
							requestErrorsBuilder.append(" [");
						}
						containsInternalErrors = true;
						requestErrorsBuilder.append(paramName);
						requestErrorsBuilder.append(" ");
						requestErrorsBuilder.append(PublishMessages.RRDG_Request_ValidationInvalid);
						requestErrorsBuilder.append(", ");
					} else {
						//Register valid parameters for report
						params.put(paramName, JSONUtils.getString(param, "value"));
					}
				}
			}
		}
		
		
		if (containsInternalErrors) {
			// The last group closes with "]" and no comma, unlike the earlier groups.
			requestErrorsBuilder.replace(requestErrorsBuilder.length() - 2, requestErrorsBuilder.length(), "]");
		}
		
		// Drops a trailing comma left by a plain must-not-be-empty message; trim then removes the
		// space.
		if (requestErrorsBuilder.length() > 0 && requestErrorsBuilder.charAt(requestErrorsBuilder.length() - 1) == ',') {
			requestErrorsBuilder.deleteCharAt(requestErrorsBuilder.length() - 1);
		}
		//Save bage of validation errors
		requestErrors = requestErrorsBuilder.toString().trim();
		return isValid;
	}
	
	public void setAppendDate(boolean appendDate) {
		this.appendDate = appendDate;
	}

	public boolean isNumberedHeaders() {
		return numberedHeaders;
	}
}
