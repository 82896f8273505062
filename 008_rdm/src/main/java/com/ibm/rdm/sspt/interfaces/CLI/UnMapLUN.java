/*
 * CLI command that takes -storage and -dev, with an optional -deleteLun flag, and passes them to
 * SSPTServer.unmapLUN. validateArguments must run before callSSPTMethod, because it fills the
 * storage, device and deleteLun fields that the call reads.
 */
package com.ibm.rdm.sspt.interfaces.CLI;

import com.ibm.rdm.sspt.logic.SSPTServer;

import java.io.ByteArrayOutputStream;
import java.io.Writer;

/**
 * sspt cli UnMapLUN method
 */
class UnMapLUN extends SSPTcliMethod {

	private String storage;
	private String device;
	private boolean deleteLun;

	private final void init() {

		description = "remove all mappings of a logical device, and optionally the device";
		usage = "UnMapLUN -storage <storageName> -dev <deviceName> [-deleteLun <true|false>]";
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.sspt.interfaces.CLI.SSPTcliMethod#validateArguments()
	 */
	void validateArguments()
		throws IllegalUsageException {

		log.trace("validate arguments -- enter");

		// Only the number of flags is checked here; the two mandatory ones are looked up next.
		if (arguments.size() < 2 || arguments.size() > 3)
			throw new IllegalUsageException("Method should receive 2 mandatory parameters");

		storage = arguments.getProperty(SSPTcliMethod.FLAG_STORAGE);
		device = arguments.getProperty(SSPTcliMethod.FLAG_DEV);

		if (storage == null || device == null)
			throw new IllegalUsageException("Mandatory parameters -storage and/or -dev were not specified");

		deleteLun = getBooleanArgumentValue(SSPTcliMethod.FLAG_DELETELUN);

		log.trace("validate arguments -- exit");
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.sspt.interfaces.CLI.SSPTcliMethod#callSSPTMethod(java.io.ByteArrayOutputStream)
	 */
	void callSSPTMethod(ByteArrayOutputStream serverOutput) throws Exception {

		log.trace("call SSPT Method -- enter");

		SSPTServer sspt = SSPTServer.getInstance();

		//call SSPT unmapLUN method
		log.debug("Calling sspt.unmapLUN(" + storage + ',' + device + ',' + deleteLun + ')');
		// serverOutput is not written; any exception from unmapLUN propagates out of
		// callSSPTMethod.
		sspt.unmapLUN(storage, device, deleteLun);

		log.trace("call SSPT Method -- exit sucessfully");
	}

	/**
	 * Default constructor
	 */
	UnMapLUN() {

		init();
	}

	/**
	 * Parameterized constructor
	 * @param writer destination for the returned text
	 */
	UnMapLUN(Writer writer) {

		super(writer);
		// Both constructors end in init, so description and usage are set whichever one is used.
		init();
	}
}
