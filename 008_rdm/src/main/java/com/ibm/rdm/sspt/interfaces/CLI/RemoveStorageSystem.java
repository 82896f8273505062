/*
 * Deletes one storage system by name through StorageAPI.removeStorageSystem. validateArguments
 * accepts exactly one option, -name, and stores it. callSSPTMethod passes that name on and leaves
 * the output buffer it receives untouched.
 */
package com.ibm.rdm.sspt.interfaces.CLI;

import com.ibm.rdm.sspt.storage.StorageAPI;

import java.io.ByteArrayOutputStream;
import java.io.Writer;

/**
 * remove the storage system from the repository
 * usage: sspt RemoveStorageSystem<br>
 * @return void
 * 
 */
class RemoveStorageSystem extends SSPTcliMethod
{
   // parameter that can be passed to this method

   private String name;

   private final void init()
   {
      description = "remove the storage system from the SSPT repository";
      usage = "RemoveStorageSystem -name <storageName>";
   }

   void callSSPTMethod(ByteArrayOutputStream is) throws Exception
   {
      log.trace("call SSPT Method -- enter");
      log.debug(new StringBuffer("Calling StorageAPI.removeStorageSystem")
         .append(name).append(')').toString());
      StorageAPI.removeStorageSystem(name);
      log.trace("call SSPT Method -- exit sucessfully");
   }

   void validateArguments() throws IllegalUsageException
   {
      log.trace("validate arguments -- enter");
      // Any extra option is rejected even when -name is present, and a lone unrelated option is
      // caught by the null check below.
      if (arguments.size() != 1)
      {
         throw new IllegalUsageException("Method should receive 1 parameter");
      }

      name = arguments.getProperty("-name");
      if (name == null)
      {
         throw new IllegalUsageException("Mandatory parameter -name was not specified");
      }
      log.trace("validate arguments -- exit");
   }
   RemoveStorageSystem()
   {
      super();
      init();
   }
   RemoveStorageSystem(Writer p_logWriter)
   {
      super(p_logWriter);
      init();
   }


}
