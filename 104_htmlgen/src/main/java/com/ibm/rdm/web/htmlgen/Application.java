/*
 * An Equinox application entry point whose start returns the OK exit code at once and whose stop
 * has no work to do. It also holds a parser that reads flag and value pairs from an argument array
 * into its fields. The parser accepts the set only when all eight required values are present and
 * non-empty.
 */
package com.ibm.rdm.web.htmlgen;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class Application implements IApplication {
	
	/**
	 * Reuses the platform's OK code so the launcher reads the run as successful.
	 */
	private static final Integer EXIT_SUCCESS = IApplication.EXIT_OK;
	private static final Integer EXIT_ERROR = new Integer(1);

	private String originatingUserId;
 	private String originatingUserPassword;
 	
	// resource(s) and related stuff to generate html/png for.
 	private String resourceURL;
	private String revision;
	private String contentType;
	private String baseName;
	private String directory;
	private String delegateHeader;
	private Dimension size;
	private boolean doSuppressCommentingDivCreation;

	public Object start(IApplicationContext context) throws Exception {
		return EXIT_SUCCESS;
	}

	public void stop() {
		// nothing to do
	}

	/**
	 * Scans the array left to right, and each recognised flag takes the next element as its value.
	 * Unrecognised elements are ignored, and a flag given twice keeps its last value. Returns true
	 * and copies the values into the fields only when every required value is non-null and
	 * non-empty; otherwise the fields keep their previous values and an error is logged.
	 */
	private boolean parseCommandLineArgs(String[] args) {
		boolean parsingSucceeded = false;
		
		// These locals shadow the fields, so the fields change only when validation passes.
		String delegateHeader = null;
		String userName = null;
		String password = null;
		
		String resourceURL = null;
		String revision = null;
		String contentType = null;
		String baseName = null;
		String directory = null;
		
		int i;
		String arg;
		for (i = 0; i < args.length; ++i) {
			arg = args[i];
			if (arg.equals("-userName")) {
				// The pre-increment moves past the value, so the loop's own increment lands on the
				// next flag. For example, {"-userName","u1","-pw","x"} sets userName to "u1" at
				// i=0, i becomes 1, and the loop resumes at 2.
				userName = args[++i];
				
			} else if (arg.equals("-resourceURL")) {
				resourceURL = args[++i];
				
			} else if (arg.equals("-pw")) {
				password = args[++i];
				
			} else if (arg.equals("-revision")) {
				revision = args[++i];
				
			} else if (arg.equals("-contentType")) {
				contentType = args[++i];
				
			} else if (arg.equals("-baseName")) {
				baseName = args[++i];
				
			} else if (arg.equals("-directory")) {
				directory = args[++i];
				
			} else if (arg.equals("-delegateHeader")) {
				delegateHeader = args[++i];
				
			}
		}
		
		// An empty string counts as missing, the same as an absent flag.
		if (userName != null  &&  userName.length() != 0
				&&  password != null  &&  password.length() != 0
				&&  resourceURL != null  &&  resourceURL.length() != 0
				&&  revision != null  &&  revision.length() != 0
				&&  contentType != null  &&  contentType.length() != 0
				&&  baseName != null  &&  baseName.length() != 0
				&&  directory != null  &&  directory.length() != 0
				&&  delegateHeader != null  &&  delegateHeader.length() != 0
				) {
			parsingSucceeded = true;
			originatingUserId = userName;
			originatingUserPassword = password;
			
			this.resourceURL = resourceURL;
			this.revision = revision;
			this.contentType = contentType;
			this.baseName = baseName;
			this.directory = directory;
			this.delegateHeader = delegateHeader;
			
		} else {
			final String msg = "You must pass appropriate arguments for -userName, -pw, -resource, -revision, -contentType, -baseName, -directory, -delegateHeader.  Delegate header looks like this: userid=user1; roles=default JazzAdmins JazzUsers JazzGuests.  Code assumes delegated authentication, hence userName and password are not used.  You must have a delegate user and password defined in composerweb.properties,  or change code to use userName and password passed from here.";
			// Logged at error severity with no throwable; the caller sees only the false return.
			Activator.log(msg, null, IStatus.ERROR);
		}
		return parsingSucceeded;
	}
	
}
