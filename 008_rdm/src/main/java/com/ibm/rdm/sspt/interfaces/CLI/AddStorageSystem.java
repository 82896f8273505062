/*
 * Reads storage-system details from the parsed arguments and passes them to
 * StorageAPI.addStorageSystem. init sets the help texts. validateArguments copies the options into
 * fields, and callSSPTMethod reads those fields, so validation must run first or every value would
 * still be null.
 */
package com.ibm.rdm.sspt.interfaces.CLI;

import com.ibm.rdm.sspt.storage.StorageAPI;

import java.io.ByteArrayOutputStream;
import java.io.Writer;

/**
 * add new storage system to the repository
 * usage: sspt AddStorageSystem<br>
 * @return void
 * 
 */
class AddStorageSystem extends SSPTcliMethod
{
   // parameters that can be passed to this method


   private String ip;
   /**
    * Optional; stays null when -secip is absent and is then passed on as null, like user and
    * password.
    */
   private String secIp;
   private String name;
   private String user;
   private String password;

   private final void init()
   {
      description = "add new storage system to the SSPT repository";
      usage = "AddStorageSystem -name <storageName> -ip <ipAddress> -secip <ipAddress>\n\t\t -user <userName> -password <password>";
   }

   void callSSPTMethod(ByteArrayOutputStream is) throws Exception
   {
      log.trace("call SSPT Method -- enter");
      // The log line prints a fixed mask instead of the password, while the other values appear as
      // given.
      log.debug(new StringBuffer("Call StorageAPI.addStorageSystem(")
         .append(name).append(",FAStT,").append(ip).append(',').append(secIp).append(',').append(user)
         .append(',').append("****").append(')').toString());
      // The storage type is the fixed literal "FAStT" and is never taken from an option.
      StorageAPI.addStorageSystem(name, "FAStT", ip, secIp, user, password);
      log.trace("call SSPT Method -- exit sucessfully");
   }

   void validateArguments() throws IllegalUsageException
   {
      log.trace("validate arguments -- enter");
      // Any two entries pass this count, so the null checks below are what enforce -name and -ip.
      if (arguments.size() < 2)
      {
         throw new IllegalUsageException("Method should receive 2 mandatory parameters");
      }

      name = arguments.getProperty("-name");
      ip = arguments.getProperty("-ip");
      secIp = arguments.getProperty("-secip");
      user = arguments.getProperty("-user");
      password = arguments.getProperty("-password");

      if ((name == null) || (ip == null))
      {
         throw new IllegalUsageException("Mandatory parameters -name and/or -ip were not specified");
      }
      log.trace("validate arguments -- exit");
   }

   AddStorageSystem()
   {
      super();
      init();
   }
   AddStorageSystem(Writer p_logWriter)
   {
      super(p_logWriter);
      init();
   }


}
