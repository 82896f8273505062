/*
 * Command that changes zoning to end a server's isolation. It takes one -host flag, checks that it
 * is the only flag, and passes it to the server's unIsolateServer.
 */
package com.ibm.rdm.sspt.interfaces.CLI;

import com.ibm.rdm.sspt.logic.SSPTServer;

import java.io.ByteArrayOutputStream;
import java.io.Writer;

/**
 * sspt cli UnIsolateServer method 
 */
class UnIsolateServer extends SSPTcliMethod {
	
		
	/**
	 * Package-private and filled by validateArguments before callSSPTMethod reads it.
	 */
	String host;
	

		
	private final void init() {
		
		description = "modify zoning to unisolate the server";
		usage = "UnIsolateServer -host <hostName>";

	}	
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.sspt.interfaces.CLI.SSPTcliMethod#validateArguments()
	 */
	void validateArguments()
		throws IllegalUsageException {
		
		log.trace("validate arguments -- enter");
		
		// Any flag other than -host is rejected here or by the null check below. For example,
		// "-host X -deleteLun true" has size 2 and fails.
		if (arguments.size() != 1)
			throw new IllegalUsageException("Method should receive 1 parameter");
		
		
		host = arguments.getProperty(SSPTcliMethod.FLAG_HOST);

		// Reached when the single flag has a different name, such as "-dev X".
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
		
		//call SSPT unIsolateServer method 
		log.debug("Calling sspt.unIsolateServer(" + host + ')');
		sspt.unIsolateServer(host);
		
		log.trace("call SSPT Method -- exit sucessfully");		
	}
	
	/**
	 * Default constructor
	 */
	UnIsolateServer() {

		// Used only by help to read the description and usage; out stays null.
		init();
	}
	
	
	/**
	 * Parameterized constructor
	 * @param writer destination for the returned text
	 */
	UnIsolateServer(Writer writer) {

		super(writer);
		init();
	}


	
	
}
