package com.ibm.rdm.fronting.server.services.links.internal;

/**
 * Indicates a problem parsing an OSLC information form.
 * @see com.ibm.rdm.fronting.server.services.links.internal.OslcLinkCreationForm
 *
 */
public class OslcFormParseException extends Exception {
  
  /**
   * HTTP status code that createOslcLink copies into the response.
   */
  private int httpStatus;
  
  /**
   * Constructor
   * @param errorMessage
   * @param httpStatus the HTTP status code to report
   */
  public OslcFormParseException(String errorMessage, int httpStatus) {
    super(errorMessage);
    this.httpStatus = httpStatus;
  }
  
  public int getStatusCode(){
    return httpStatus;
  }

}
