/*
 * Takes no options and asks the SSPTServer singleton to write the supported storage systems into
 * the caller's output buffer. validateArguments only rejects any argument, so callSSPTMethod
 * depends on no state it sets.
 */
package com.ibm.rdm.sspt.interfaces.CLI;

import com.ibm.rdm.sspt.logic.SSPTServer;

import java.io.ByteArrayOutputStream;
import java.io.Writer;

/**
 * retrieve the supported storage systems
 * usage: sspt GetStorageSystems<br>
 * @return an XML element which defines the supported storage systems
 * 
 */

class GetStorageSystems extends SSPTcliMethod
{

   private final void init()
   {
      description = "list the storage systems supported by SSPT in XML format";
      usage = "GetStorageSystems";
   }

   void callSSPTMethod(ByteArrayOutputStream is) throws Exception
   {
      log.trace("call SSPT Method -- enter");
      log.trace("initializing the sspt server");
      SSPTServer sspt = SSPTServer.getInstance();
      // Appending the stream calls its toString, so the log shows whatever the buffer already
      // holds before the call, decoded with the default charset.
      log.debug(new StringBuffer("calling sspt.getSupportedStorageServers(").append(is).append(')').toString());
      sspt.getSupportedStorageServers(is);
      log.trace("call SSPT Method -- exit sucessfully");
   }

   void validateArguments() throws IllegalUsageException
   {
      log.trace("validate arguments -- enter");
      if (arguments.size() != 0)
      {
         throw new IllegalUsageException("Method does not receive arguments");
      }
      log.trace("validate arguments -- exit");
   }

   GetStorageSystems()
   {
      super();
      init();
   }

   GetStorageSystems(Writer p_logWriter)
   {
      super(p_logWriter);
      init();
   }

}
