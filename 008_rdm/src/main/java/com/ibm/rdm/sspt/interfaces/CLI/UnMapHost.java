/*
 * Command that removes every storage device from a host. It reads a required -host flag and an
 * optional delete-LUN flag and passes both to the server's unmapHost.
 */
package com.ibm.rdm.sspt.interfaces.CLI;

import com.ibm.rdm.sspt.logic.SSPTServer;

import java.io.ByteArrayOutputStream;
import java.io.Writer;

/**
 * sspt cli unMapHost method 
 */
class UnMapHost extends SSPTcliMethod {
	
		
	/**
	 * Filled by validateArguments; callSSPTMethod relies on that call having come first.
	 */
	private String host;
	private boolean deleteLun;

		
	private final void init() {
		
		description = "remove all storage devices from the host";
		usage = "UnMapHost -host <hostName> -deleteLun <true|false>";
	}	
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.sspt.interfaces.CLI.SSPTcliMethod#validateArguments()
	 */
	void validateArguments()
		throws IllegalUsageException {
		
		log.trace("validate arguments -- enter");
		
		// Up to two flags, so an empty flag set passes this check and is caught by the host null
		// test below.
		if (arguments.size() > 2)
			throw new IllegalUsageException("Method should receive up to 2 parameters");
		
		host = arguments.getProperty(SSPTcliMethod.FLAG_HOST);
		// Read before host is checked. It is false when -deleteLun is absent or its value is not
		// "true", ignoring case.
		deleteLun = getBooleanArgumentValue(SSPTcliMethod.FLAG_DELETELUN);

		// Also catches two flags where neither one is -host, for example "-dev X -boot true".
		if (host == null)
			
			throw new IllegalUsageException("Mandatory parameter -host was not specified");

		
		log.trace("validate arguments -- exit");
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.sspt.interfaces.CLI.SSPTcliMethod#callSSPTMethod(java.io.ByteArrayOutputStream)
	 */
	void callSSPTMethod(ByteArrayOutputStream serverOutput) throws Exception {
		
		log.trace("call SSPT Method -- enter");
		
		SSPTServer sspt = SSPTServer.getInstance();		
		
		//call SSPT unmapHost method 
		log.debug("Calling sspt.unmapHost(" + host + ',' + deleteLun + ')');
		sspt.unmapHost(host,deleteLun);
		
		log.trace("call SSPT Method -- exit sucessfully");		
	}
	
	/**
	 * Default constructor
	 */
	UnMapHost() {

		// Serves the help listing only; the Writer is never set on this path.
		init();
	}
	
	
	/**
	 * Parameterized constructor
	 * @param writer destination for the returned text
	 */
	UnMapHost(Writer writer) {

		super(writer);
		init();
	}


	
	
}
