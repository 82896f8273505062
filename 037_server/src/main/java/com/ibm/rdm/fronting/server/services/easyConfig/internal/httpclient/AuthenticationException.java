package com.ibm.rdm.fronting.server.services.easyConfig.internal.httpclient;

import java.io.IOException;

/**
 * This exception is thrown when there is a failure to authenticate via the Http(s) protocol
 */
public class AuthenticationException extends IOException
{
  public AuthenticationException(String message)
  {
    super(message);
  }
}
