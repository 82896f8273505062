/*
 * Validation error carrying either an exception's message or a given text.
 */
package com.ibm.rdm.fronting.server.core.request.xhtml.internal;

public class XhtmlXsdValidationError extends XmlValidationError {

  public XhtmlXsdValidationError(Exception ex) {
    super(ex);
  }

  public XhtmlXsdValidationError(String errorMessage) {
    super(errorMessage);
  }

  
}
