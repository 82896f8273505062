/*
 * Changes a host's type on a storage system through the SSPTServer singleton. validateArguments
 * requires -host, -storage and a slash-separated type-id list. It splits that list into an array
 * and reads the -adt flag. callSSPTMethod then hands all four fields to configureHostType and logs
 * the type string it returns, so validation must fill the fields first.
 */
package com.ibm.rdm.sspt.interfaces.CLI;

import com.ibm.rdm.sspt.logic.SSPTServer;

import java.io.ByteArrayOutputStream;
import java.io.Writer;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * modify the host type
 * usage: sspt ConfigureHostType<br>
 * {-host hostId}<br>
 * {-storage storageName}<br>
 * {-typeIds typeIds}<br>
 * {-adt true | false}
 * 
 */
class ConfigureHostType extends SSPTcliMethod
{
   // parameter that can be passed to this method
   private String hostName;
   private String storageName;
   /**
    * Holds one entry per non-empty segment of the type-id option, in input order.
    */
   private String[] typeIdsArray;
   private boolean typeADT;

   private final void init()
   {
      description = "configure the host type in the storage system";
      usage = "ConfigureHostType -host <hostName> -storage <storageName> \n\t\t -typeIds <typeId1/typeId2/...>\n\t\t [-adt <true|false>]\n";
   }

   void callSSPTMethod(ByteArrayOutputStream is) throws Exception
   {
      log.trace("call SSPT Method -- enter");
      SSPTServer sspt = SSPTServer.getInstance();
      // Only the returned type is logged; nothing is written to the output buffer passed in.
      String newType = sspt.configureHostType(hostName, storageName, typeIdsArray, typeADT);
      log.trace(new StringBuffer("call SSPT Method -- exit sucessfully, new type=")
         .append(newType).toString());
   }

   void validateArguments() throws IllegalUsageException
   {
      log.trace("validateArguments -- enter");
      // Any three entries pass this count, and an optional -adt counts toward them, so each
      // mandatory name is still checked separately below.
      if (arguments.size() < 3)
      {
         throw new IllegalUsageException("Method should receive 3 mandatory parameters: -host and -storage and -typeIds");
      }

      hostName = arguments.getProperty("-host");
      if (hostName == null)
      {
         throw new IllegalUsageException("Mandatory parameter -host was not specified");
      }
      
      storageName = arguments.getProperty("-storage");
      if (storageName == null)
      {
         throw new IllegalUsageException("Mandatory parameter -storage was not specified");
      }

      String typeIds = arguments.getProperty("-typeids");
      Vector typeIdsVector = new Vector();

      if (typeIds == null)
         throw new IllegalUsageException("Mandatory parameter -typeIds was not specified");
      // StringTokenizer skips empty segments, so "A//B" gives two ids, and an empty value gives a
      // zero-length array rather than an error.
      StringTokenizer toke = new StringTokenizer(typeIds, "/");
      while (toke.hasMoreTokens())
      {
         String curr = toke.nextToken();
         typeIdsVector.add(curr);
      }
      // Copies the Vector into a String array of the same size and order, the form
      // configureHostType is given.
      int size = typeIdsVector.size();
      typeIdsArray = new String[size];
      for (int i = 0; i < size; i++)
      {
         typeIdsArray[i] = (String) typeIdsVector.elementAt(i);
      }
      // -adt is optional in the usage text; its value is decided by the inherited
      // getBooleanArgumentValue.
      typeADT = getBooleanArgumentValue("-adt");
      log.trace("validateArguments -- exit");
   }

   ConfigureHostType()
   {
      super();
      init();
   }
   ConfigureHostType(Writer p_logWriter)
   {
      super(p_logWriter);
      init();
   }
}
