/*
 * Command that moves the LUNs mapped to one host over to another host. It takes two required host
 * flags and an optional delete flag, checks them, and passes them to the server's changeLunMap.
 */
package com.ibm.rdm.sspt.interfaces.CLI;

import com.ibm.rdm.sspt.logic.SSPTServer;

import java.io.ByteArrayOutputStream;
import java.io.Writer;

/**
 * sspt cli SwapHosts method 
 */
class SwapHosts extends SSPTcliMethod {
	
		/**
		 * Set only by validateArguments, which execute calls before callSSPTMethod reads these
		 * fields.
		 */
		private String newHost;
		private String oldHost;
		private boolean deleteLun;	

		
	private final void init() {
		
		description = "remap the allocated LUNs from the old host to the new host";
		usage = "SwapHosts -newHost <hostName> -oldHost <hostName> [-deleteLun <true|false>]";
	}	
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.sspt.interfaces.CLI.SSPTcliMethod#validateArguments()
	 */
	void validateArguments()
		throws IllegalUsageException {
		
		log.trace("validate arguments -- enter");
		
		// two mandatory hosts plus the optional -deleteLun flag
		if (arguments.size() < 2 || arguments.size() > 3)
			throw new IllegalUsageException("Method should receive 2 mandatory parameters");
		
		// Keys are lower case because parsing lower-cases flags, so "-newHost" on the command line
		// matches "-newhost".
		newHost = arguments.getProperty(SSPTcliMethod.FLAG_NEWHOST);
		oldHost = arguments.getProperty(SSPTcliMethod.FLAG_OLDHOST);

		if (newHost != null && oldHost != null)
			
			deleteLun = getBooleanArgumentValue(SSPTcliMethod.FLAG_DELETELUN);
		else
			throw new IllegalUsageException("Mandatory parameters -newHost and/or -oldHost were not specified");
		
		log.trace("validate arguments -- exit");
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.sspt.interfaces.CLI.SSPTcliMethod#callSSPTMethod(java.io.ByteArrayOutputStream)
	 */
	void callSSPTMethod(ByteArrayOutputStream serverOutput) throws Exception {
		
		log.trace("call SSPT Method -- enter");
		
		SSPTServer sspt = SSPTServer.getInstance();		
		
		//call SSPT changeLunMap method 
		log.debug("Calling sspt.changeLunMap("+ newHost + ','+ oldHost + ','+deleteLun+')');
		sspt.changeLunMap(newHost, oldHost, deleteLun);
		
		log.trace("call SSPT Method -- exit sucessfully");		
	}
	
	/**
	 * Default Constructor
	 */
	SwapHosts() {

		// The no-arg form leaves out null and is used only to read description and usage for help.
		init();
	}
	
	
	/**
	 * Parameterized Constructor
	 * @param writer destination for the returned text 
	 */
	SwapHosts(Writer writer) {

		super(writer);
		init();
	}
	
}
