/*
 * Applies the SAN configuration described by a host profile held in the inherited field is, which
 * the usage text ties to the -f file option. It takes no options, so validateArguments only
 * rejects any. callSSPTMethod passes that field to SSPTServer.restoreHostProfile.
 */
package com.ibm.rdm.sspt.interfaces.CLI;

import com.ibm.rdm.sspt.logic.SSPTServer;

import java.io.ByteArrayOutputStream;
import java.io.Writer;

/**
 * implement the configuration for this host as specified in the profile<br>
 * usage: sspt RestoreHostProfile<br>
 * @return void
 * 
 */
class RestoreHostProfile extends SSPTcliMethod
{

   private final void init()
   {
      description = "implement the SAN configuration specified by the host profile";
      usage = "RestoreHostProfile\n\t\t Note: profile must be passed through the -f <fileName> dircmd parameter";
   }

   void callSSPTMethod(ByteArrayOutputStream is) throws Exception
   {
      log.trace("call SSPT Method -- enter");
      SSPTServer sspt = SSPTServer.getInstance();
      log.debug(new StringBuffer("Calling sspt.restoreHostProfile(")
         .append(this.is).append(')').toString());
      // Uses the inherited field, not the parameter of the same name, which stays unused here.
      sspt.restoreHostProfile(this.is);
      log.trace("call SSPT Method -- exit sucessfully");
   }

   void validateArguments() throws IllegalUsageException
   {
      log.trace("validate arguments -- enter");
      if (arguments.size() != 0)
      {
         throw new IllegalUsageException("Method should not receive parameters");
      }
      log.trace("validate arguments -- exit");
   }

   RestoreHostProfile()
   {
      super();
      init();
   }
   RestoreHostProfile(Writer p_logWriter)
   {
      super(p_logWriter);
      init();
   }


}
