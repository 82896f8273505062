/*
 * Reconfigures a host from a profile held in the inherited field is, which the usage text ties to
 * the -f file option. validateArguments accepts only -host. callSSPTMethod passes that inherited
 * stream and the host to SSPTServer.reassignHostProfile.
 */
package com.ibm.rdm.sspt.interfaces.CLI;

import com.ibm.rdm.sspt.logic.SSPTServer;

import java.io.ByteArrayOutputStream;
import java.io.Writer;

/**
 * reconfigure host as described in Profile<br>
 * usage: sspt ReassignHostProfile<br>
 * {-host hostId}
 * @return void
 * 
 */
class ReassignHostProfile extends SSPTcliMethod
{
   private String host;

   private final void init()
   {
      description = "reconfigure the host as described in the host profile";
      usage = "ReassignHostProfile -host <hostName>\n\t\t Note: profile must be passed through the -f <fileName> dircmd parameter";
   }

   void callSSPTMethod(ByteArrayOutputStream is) throws Exception
   {
      log.trace("call SSPT Method -- enter");
      SSPTServer sspt = SSPTServer.getInstance();
      log.debug(new StringBuffer("Calling sspt.reassignHostProfile(")
         .append(this.is).append(',').append(host).append(')').toString());
      // this.is is the inherited field, not the parameter of the same name, which this method
      // leaves unused, so the profile must come from that field.
      sspt.reassignHostProfile(this.is, host);
      log.trace("call SSPT Method -- exit sucessfully");
   }

   void validateArguments() throws IllegalUsageException
   {
      log.trace("validate arguments -- enter");
      // Exactly one entry, which must be -host; any extra option is rejected.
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
   ReassignHostProfile()
   {
      super();
      init();
   }
   ReassignHostProfile(Writer p_logWriter)
   {
      super(p_logWriter);
      init();
   }


}
