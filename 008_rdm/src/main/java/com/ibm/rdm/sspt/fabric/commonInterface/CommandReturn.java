package com.ibm.rdm.sspt.fabric.commonInterface;

public class CommandReturn
{
  
  // RC values saved for external info
  // if == 9999, was never really set
  // if == -1000  threw an exception
  // if == -1002  we killed the process
 
  public String stdout;
  public String stderr;
  public int rc;

  public CommandReturn()
  {
    stdout = new String();
    stderr = new String();
    rc = -1;
  }
}
