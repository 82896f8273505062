/*
 * Command that replaces one host port WWPN with another. It needs exactly the -newport and
 * -oldport flags and passes each one, wrapped in a one-element array, to the server's switchWWPN.
 */
package com.ibm.rdm.sspt.interfaces.CLI;

import com.ibm.rdm.sspt.logic.SSPTServer;

import java.io.ByteArrayOutputStream;
import java.io.Writer;

/**
 * sspt cli SwapWWPNs method 
 */
class SwapWWPNs extends SSPTcliMethod {
	
		
	/**
	 * One-element arrays because switchWWPN takes arrays; slot 0 is filled by validateArguments
	 * before the call.
	 */
	private String[] newPortArr = new String[1];
	private String[] oldPortArr = new String[1];
	

		
	private final void init() {
		
		description = "changed HBA in a host reflect storage and fabric";
		usage = "SwapWWPNs -newport <WWPN> -oldport <WWPN>";

	}	
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.sspt.interfaces.CLI.SSPTcliMethod#validateArguments()
	 */
	void validateArguments()
		throws IllegalUsageException {
		
		log.trace("validate arguments -- enter");
		
		// Exactly two flags. For example, "-newport A -oldport B" gives size 2, while adding
		// "-host X" gives 3 and is rejected.
		if (arguments.size() != 2)
			throw new IllegalUsageException("Method should receive 2 parameters");
		
		newPortArr[0] = arguments.getProperty(SSPTcliMethod.FLAG_NEWPORT);
		oldPortArr[0] = arguments.getProperty(SSPTcliMethod.FLAG_OLDPORT);

		// Two flags can still be the wrong ones, such as "-newport A -host X", so both keys are
		// checked for presence.
		if (!(oldPortArr[0] != null && newPortArr[0] != null))
			
		{  
			throw new IllegalUsageException("Mandatory parameters -oldPort and/or -newPort were not specified");
		}
	

		log.trace("validate arguments -- exit");
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.sspt.interfaces.CLI.SSPTcliMethod#callSSPTMethod(java.io.ByteArrayOutputStream)
	 */
	void callSSPTMethod(ByteArrayOutputStream serverOutput) throws Exception {
		
		log.trace("call SSPT Method -- enter");
		
		SSPTServer sspt = SSPTServer.getInstance();		
		
		//call SSPT switchWWPN method 
		log.debug("Calling sspt.switchWWPN(" + oldPortArr[0] + ',' + newPortArr[0] + ')');
		// The old port comes first, which is the reverse of the usage string's order.
		sspt.switchWWPN(oldPortArr, newPortArr);
		
		log.trace("call SSPT Method -- exit sucessfully");		
	}
	
	/**
	 * Default constructor
	 */
	SwapWWPNs() {

		init();
	}
	
	
	/**
	 * Parameterized constructor
	 * @param writer destination for the returned text
	 */
	SwapWWPNs(Writer writer) {

		super(writer);
		init();
	}


	
	
}
