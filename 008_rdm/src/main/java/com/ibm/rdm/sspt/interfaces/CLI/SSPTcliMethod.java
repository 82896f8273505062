package com.ibm.rdm.sspt.interfaces.CLI;

import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.logic.SSPTServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

import org.apache.commons.logging.Log;

/**
 * Abstract class that will be extended by all cli methods.  It simply
 * converts a String of flag-value pairs into an instance of <code>Properties</code> 
 * for easier retrieval.  It then invokes <code>validateArguments</code> which 
 * is abstract and will vary by method.  It then calls
 * the sspt method and reports success or failure in a formatted fashion.  The method 
 * acts as the public method within the CLI component while the abstract method 
 * <code>validateArguments</code> provides semi public access to allow more decoupling.  
 * 
 * The abstract method <code>callSSPTMethod</code>should be the only extra action 
 * performed within that method.
 * 
 * @see com.ibm.rdm.sspt.interfaces.CLI.SSPTcliMethod#validateArguments() 
 */
abstract class SSPTcliMethod {
	
	/**
	 * The log is set in execute, not in the constructor, so validateArguments and callSSPTMethod
	 * must not run before execute.
	 */
	protected Log log; 	
	protected Writer out; // output stream
	/**
	 * Set only when a trailing argument has no flag in front of it; otherwise it stays null.
	 */
	protected ByteArrayInputStream is; // input stream	
	protected String usage; // command usage long description 
	protected String description; // command description short description	
		
	/**
	 * Collection of arguments for a cli command
	 */
	protected Properties arguments;
	
	protected static final String FLAG_DEV = "-dev";
	protected static final String FLAG_SETTING = "-setting";
	protected static final String FLAG_SIZE = "-size";
	protected static final String FLAG_BOOT = "-boot";
	protected static final String FLAG_STORAGE = "-storage";		
	protected static final String FLAG_HOST = "-host";
	protected static final String FLAG_HOSTGRP= "-hostgroup";
	protected static final String FLAG_SHARED = "-shared";
	protected static final String FLAG_DELETELUN = "-deletelun";
	protected static final String FLAG_ADT = "-adt";
	protected static final String FLAG_NEWPORT = "-newport";
	protected static final String FLAG_OLDPORT = "-oldport";
	protected static final String FLAG_NAME = "-name";
	protected static final String FLAG_IP1 = "-ip";
	protected static final String FLAG_USER = "-user";
	protected static final String FLAG_PASSWD = "-password";
	protected static final String FLAG_IP2 = "-secip";
	protected static final String FLAG_NEWHOST = "-newhost";
	protected static final String FLAG_OLDHOST = "-oldhost";
	protected static final String FLAG_TYPEIDS = "-typeids";



	
	/**
	 * Validate the list of arguments specific to the executing command.
	 * This is an abstract method in order to decouple
	 * this validation logic from the instantiating class.
	 * 
	 * @throws IllegalUsageException 
	 */
	abstract void validateArguments() throws IllegalUsageException;
	
	
	/**
	 * Invoke the SSPT command. This is an abstract method in order to decouple
	 * this logic from the instantiating class.
	 * 
	 * @throws Exception when there is some problem
	 */
	abstract void callSSPTMethod(ByteArrayOutputStream serverOutput) throws Exception;
	
	
	/**
	 * Execute a command 
	 * 
	 * @param args arguments
	 * @return CLI command return code
	 * @throws IOException
	 *             when i/o errors occur
	 */
	int execute(String[] args)
		throws IOException {
		
		
		// The server is initialized before anything else, so a startup failure returns 5 even for
		// bad arguments, and usage is never shown.
		try {
			SSPTServer.initialize();
		} catch (Exception e) {
			String msg = "\nException: " + e.getClass().getName() + "\nMessage: " + e.getMessage();
			out.write(msg);
			return 5;
		}
		// This runs after initialize, which may be what makes SSPTLogFactory ready; moving it
		// earlier would change when the logger is created.
		log = SSPTLogFactory.getLog(this.getClass().getName());
		
		log.trace("execute -- enter");

		// parsing arguments
		try {
			// Parsing must come before validation, because validateArguments reads the arguments
			// field that parseArguments fills.
			parseArguments(args);
			validateArguments();			
		} catch (IllegalUsageException ex) {
			String reason = ex.getMessage();
			log.warn("SSPTcliMethod.execute got IllegalUsageException, reason: " + reason);
			// Usage problems print the error and the usage text only, and nothing is sent to the
			// server.
			printUsage(reason);
			return 1;
		}
						
		// executing the command
		ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
		try {			
			// The server output buffer is written to out only on success; any output captured
			// before an exception is dropped.
			callSSPTMethod(serverOutput);
		} catch (Exception e) {
		    String msg = "\nException: " + e.getClass().getName() + "\nMessage: " + e.getMessage();
			log.error("SSPTcliMethod.execute" + msg, e);
			out.write(msg);
			return 5;
		} 
		
		// print the server returned output
		out.write("\n" + serverOutput.toString());		
		out.write("\nSSPT method executed successfully.");

		log.trace("execute -- exit successfully");
		return 0;
	}	
	
	
	/**
	 * Retrieve the value for a boolean argument if it is specified.
	 * 
	 * @param argument name of the argument to verify and retrieve
	 * @return true if the argument exists and has a value of true, false if the 
	 * property does not exist or its value is false
	 */
	protected boolean getBooleanArgumentValue(String argument) {
		
		// A missing flag gives null, which Boolean.valueOf turns into false; any value other than
		// a case-insensitive "true", for example "yes", is also false.
		return Boolean.valueOf(arguments.getProperty(argument)).booleanValue();		
	}
	

	
	/**
	 * Get the description of a command
	 * 
	 * @return short description of the command 
	 */
	String getDescription() {
		return description;
	}
	
	
	/**
	 * Get a long description of a command
	 * 
	 * @return description of the command with syntax and arguments
	 */
	String getUsage() {
		return usage;
	}
	
	
	/**
	 * Parses all arguments and stores them in a Properties class.  
	 * Checks for misplaced arguments and flags without values and then maps
	 * them into the Properties class for ease of use.  This method 
	 * only validates the syntactical use of arguments, not their values.
	 * 
	 * @param args the command arguments as received from the shell prompt
	 * @throws IllegalUsageException when there is some error in the command syntax
	 * @see com.ibm.rdm.sspt.interfaces.CLI.SSPTcliMethod#validateArguments()
	 */
	private final void parseArguments(String[] args) throws IllegalUsageException {
	    
		Properties props = new Properties();
		log.trace("parse Arguments -- enter");
		for (int i=0; i < args.length; i++) {
			// Any token starting with "-" is read as a flag, so a value that itself begins with
			// "-" is taken as the next flag instead.
			if (args[i].startsWith("-")) {
				log.debug("reading flag at index " + i);
				// Flags are lowercased and values are not, so "-newHost" and "-NEWHOST" both fill
				// the key "-newhost". A repeated flag keeps its last value and does not raise
				// arguments.size().
				String flag = args[i].toLowerCase();
				log.debug("the flag is " + flag);
				// The loop counter is moved past the value here, so the loop's own increment lands
				// on the next flag.
				i++;
				log.debug("reading value for the flag " + flag);
				String value;
				try {
					// Reading past the end means the flag was the last token; the exception is
					// turned into a usage error.
					value = args[i];
					log.debug("the value is " + (FLAG_PASSWD.equals(flag) ? "********" : value));
				} catch (ArrayIndexOutOfBoundsException ex) {
					String reason = "no value specified for the flag " + flag;
					log.warn("SSPTcliMethod.parseArgument:" + reason);
					throw new IllegalUsageException(reason);
				}
				props.setProperty(flag, value);
				} else {
					// Only the very last token may have no flag, for example "-host h extra"; it
					// is stored as raw bytes in is and never added to arguments.
					if (i != args.length - 1) {
						//only the last arg may have no preceding flag
						String reason = "encountered a non-flag arument: " + args[i] + " at index " + i;
						log.warn(reason);
						throw new IllegalUsageException(reason);
					} else
						is = new ByteArrayInputStream(args[i].getBytes());
				}
		}
		// Arguments is assigned only after the whole array parses, so a syntax error leaves it
		// unset.
		arguments = props;
		log.trace("parse Arguments -- exit");
	}	
	
	
	/**
	 * Prints the proper usage of a cli command. This includes displaying the 
	 * exact errors to the user and explaining the proper parameters and format 
	 * in order to correct the usage.
	 * 
	 * @param error error message for the erroneous command arguments
	 * @throws IOException
	 */
	private final void printUsage(String error)
	    throws IOException {
		
		log.trace("print Usage -- enter");
	        out.write("\nerror:\t" + error + '\n');
	        out.write("\nusage:\t" + usage + '\n');

		log.trace("print Usage -- exit");
	}
	
	/**
	 * Class constructor.  Accepts a writer to redirect the output  
	 * of this method.
	 */
	SSPTcliMethod() {
	}
	
	/**
	 * Only this constructor sets out. Objects made with the no-argument constructor are for
	 * reading usage and description and cannot run execute.
	 */
	SSPTcliMethod(Writer writer) {
		out = writer;
		
	}
	
}
