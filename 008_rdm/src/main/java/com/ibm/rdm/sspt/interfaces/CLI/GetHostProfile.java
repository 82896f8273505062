/*
 * Writes the storage profile of one host into the caller's output buffer. validateArguments
 * accepts exactly one option, -host, and stores it. callSSPTMethod then passes that host and the
 * buffer it received to SSPTServer.getHostProfile, so the host field must be set first.
 */
package com.ibm.rdm.sspt.interfaces.CLI;

import com.ibm.rdm.sspt.logic.SSPTServer;

import java.io.ByteArrayOutputStream;
import java.io.Writer;

/**
 * collect and return the storage profile for given host<br>
 * usage: sspt GetHostProfile<br>
 * {-host hostId}
 * @return profile
 * 
 */
class GetHostProfile extends SSPTcliMethod
{

   // parameter that can be passed to this method

   private String host;

   private final void init()
   {
      description = "collect and return the storage profile for a given host";
      usage = "GetHostProfile -host <hostName>";
   }


   void callSSPTMethod(ByteArrayOutputStream is) throws Exception
   {
      log.trace("call SSPT Method -- enter");
      log.trace("initializing the sspt server");
      SSPTServer sspt = SSPTServer.getInstance();
      log.debug(new StringBuffer("Calling sspt.getHostProfile(")
         .append(host).append(')').toString());
      // The profile goes into the buffer handed to this method; nothing is returned.
      sspt.getHostProfile(host, is);
      log.trace("call SSPT Method -- exit sucessfully");
   }

   void validateArguments() throws IllegalUsageException
   {
      log.trace("validate arguments -- enter");
      // Exactly one entry is allowed, so any other option, even alongside -host, fails here.
      if (arguments.size() != 1)
      {
         throw new IllegalUsageException("Method should receive 1 parameter");
      }

      host = arguments.getProperty("-host");
      if (host == null)
      {
         throw new IllegalUsageException("Mandatory parameter -host was not specified");
      }
      log.trace("validate arguments -- exit");
   }
   GetHostProfile()
   {
      super();
      init();
   }
   GetHostProfile(Writer p_logWriter)
   {
      super(p_logWriter);
      init();
   }


}
