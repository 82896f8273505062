/*
 * Asks the SSPTServer singleton to change zoning for one host and device pair. validateArguments
 * requires exactly -host and -dev and stores them. callSSPTMethod passes both to isolateServer and
 * writes nothing to the output buffer, so validation must fill the fields first.
 */
package com.ibm.rdm.sspt.interfaces.CLI;

import com.ibm.rdm.sspt.logic.SSPTServer;

import java.io.ByteArrayOutputStream;
import java.io.Writer;

/**
 * modify zoning to ensure there is only one path from Host to volume<br>
 * usage: sspt IsolateServer<br>
 * {-host hostId} {-dev deviceName}
 * @return void
 * 
 */
class IsolateServer extends SSPTcliMethod
{
   // parameter that can be passed to this method

   private String host;
   private String dev;

   private final void init()
   {
      description = "modify zoning so that only one path exists from the host to the volume";
      usage = "IsolateServer -host <hostName> -dev <deviceName>";
   }

   void callSSPTMethod(ByteArrayOutputStream is) throws Exception
   {
      log.trace("call SSPT Method -- enter");
      SSPTServer sspt = SSPTServer.getInstance();
      log.debug(new StringBuffer("Calling sspt.isolateServer(")
         .append(host).append(',').append(dev).append(')').toString());
      sspt.isolateServer(host, dev);
      log.trace("call SSPT Method -- exit sucessfully");
   }

   void validateArguments() throws IllegalUsageException
   {
      log.trace("validate arguments -- enter");
      // The count must be exactly two, so a missing option or any third option fails. Two entries
      // other than -host and -dev are caught by the null check below.
      if (arguments.size() != 2)
      {
         throw new IllegalUsageException("Method should receive 2 parameters");
      }

      host = arguments.getProperty("-host");
      dev = arguments.getProperty("-dev");
      if ((host == null) || (dev == null))
      {
         throw new IllegalUsageException("Mandatory parameters -host and/or -dev were not specified");
      }
      log.trace("validate arguments -- exit");
   }
   IsolateServer()
   {
      super();
      init();
   }
   IsolateServer(Writer p_logWriter)
   {
      super(p_logWriter);
      init();
   }


}
