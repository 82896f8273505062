package com.ibm.rdm.sspt.interfaces.CLI;

/**
 * exception thrown where command line arguments are found wrong
 */
class IllegalUsageException extends Exception
{
   /**
    * The message is the usage error text for the command.
    */
   public IllegalUsageException(String msg)
   {
      super(msg);
   }
}
