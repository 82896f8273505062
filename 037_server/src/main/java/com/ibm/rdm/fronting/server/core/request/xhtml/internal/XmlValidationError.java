package com.ibm.rdm.fronting.server.core.request.xhtml.internal;

import com.ibm.rdm.fronting.server.common.validation.ValidationError;

/**
 * XML validation errors
 */
public class XmlValidationError extends ValidationError {

  /** Error message */
  protected String errorMessage;
  
  /**
   * @param ex the exception whose message is used
   */
  public XmlValidationError(Exception ex) {
    // Keeps only the message, which may be null for an exception without one.
    errorMessage = ex.getMessage();
  }

  public XmlValidationError(String errorMessage) {
    this.errorMessage = errorMessage;
  }
  
  /**
   * <code>ValidationError</code> method
   */
  public String getMessage() {
    return errorMessage;
  }

}
