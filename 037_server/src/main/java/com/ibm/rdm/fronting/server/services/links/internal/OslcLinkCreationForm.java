package com.ibm.rdm.fronting.server.services.links.internal;

import com.ibm.rdm.fronting.server.ServerMessages;

import java.util.Map;

import org.apache.http.HttpRequest;

/**
 * Represents the information submitted in the form upon OSLC link creation.
 * 
 * <br/>OSLC_LINK_SOURCE and OSLC_LINK_TARGET parameters are the source and target URLs, respectively. <br/>
 * OSLC_LINK_LABEL parameter is the link friendly name. <br/>
 */
public class OslcLinkCreationForm {
  
  private String sourceUrl;
  private String targetUrl;
  private String label;
  
  /**
   * The form parameters are read from this request parameter key as a Map<String, String[]>.
   */
  private final static String FORM_PARAMTERS_KEY = "com.ibm.team.jfs.request.parameter.map";
  
  
  /**
   * Create a form based on an incoming request
   * @param incomingRequest the incoming HTTP request
   * @throws OslcFormParseException 
   */
  @SuppressWarnings("unchecked")
  public static OslcLinkCreationForm buildFormFromRequest(HttpRequest incomingRequest) throws OslcFormParseException  {

    // extract the parameters hash from the request
    Object paramMap = incomingRequest.getParams().getParameter(FORM_PARAMTERS_KEY);
      // Map<String, String[]> value
    Map<String, String[]> params = (Map<String, String[]>)paramMap;
    
    // For each parameter, only the first value is used; any repeated values are ignored.
    String[] sourceParams = params.get("OSLC_LINK_SOURCE");
    String[] targetParams = params.get("OSLC_LINK_TARGET");
    String[] labelParams = params.get("OSLC_LINK_LABEL");
   
    // A missing source or target gives a 400; a missing label is allowed.
    if(sourceParams == null){
      throw new OslcFormParseException(ServerMessages.OSLCLinkCreationRequiresSource, 400);
    }
    
    if(targetParams == null){
      throw new OslcFormParseException(ServerMessages.OSLCLinkCreationRequiresTarget, 400);
    }
    
    OslcLinkCreationForm form = new OslcLinkCreationForm();
    form.setSourceUrl(sourceParams[0]);
    form.setTargetUrl(targetParams[0]);
    if(labelParams != null){
      form.setLabel(labelParams[0]);
    }

    return form;
  }

  /**
   * Source and target are required; the label is optional.
   * 
   * @param sourceUrl
   */
  private void setSourceUrl(String sourceUrl) {
    this.sourceUrl = sourceUrl;
  }

  public String getSourceUrl() {
    return sourceUrl;
  }
  
  private void setTargetUrl(String targetUrl) {
    this.targetUrl = targetUrl;
  }

  public String getTargetUrl() {
    return targetUrl;
  }
  
  private void setLabel(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
  
  /**
   * True whenever a label was supplied, even an empty one.
   */
  public boolean isLabelDefined(){
    if(label != null){
      return true;
    }
        
    return false;
  }
}
