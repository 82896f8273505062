/*
 * Reads the open-file-descriptor limit by running a shell command and parsing its output as a
 * long. Bourne-style shells are tried in the order sh, bash, ksh with "ulimit -n", and csh's
 * "limit" listing is used only when none of those exists. Every command runs through a
 * CommandExecutor as shell -c command.
 */
package com.ibm.team.repository.service.internal.startup.linux.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnixCommand extends AbstractUnixCommand {

	public static long ulimit() throws CommandExecutionFailedException {
		String shell = null;
		String ulimit = null;
		if (shExist()) {
			shell = "sh";
		} else if (bashExist()) {
			shell = "bash";
		} else if (kshExist()) {
			shell = "ksh";
		}
		
		if (shell != null) {
			ulimit = runUlimit(shell);
			
		} else if (cshExist()){
			ulimit = runLimit();
		} else {
			throw new CommandExecutionFailedException("A valid shell was not able to be determined , could not validate the limit on open file descriptors");
		}
		
		if (ulimit == null)
			throw new CommandExecutionFailedException("The limit on open file descriptors could not be determined by running either the ulimit or limit command.");
		
		try {
			// Non-numeric output, such as "unlimited", ends here as a
			// CommandExecutionFailedException.
			return Long.parseLong(ulimit);
		} catch (NumberFormatException e) {
			throw new CommandExecutionFailedException("The value from the output of ulimit command could not be converted to long.");
		}
	}
	
	private static String runUlimit(String shell) throws CommandExecutionFailedException {
		return run(shell, "ulimit -n");
	}
	
	private static String runLimit() throws CommandExecutionFailedException {
		String output = run("csh", "limit");
		// Takes the word following "descriptors"; with no match null is returned and ulimit
		// reports the failure.
		Pattern p = Pattern.compile("descriptors[\\s]*(([\\w]*))");
		Matcher m = p.matcher(output);
		String limit =  null;
		if (m.find() && m.groupCount() == 2 ) {
			limit = m.group(1);
		}
		return limit;
	}
	
	private static String run(String shell, String commandWithArgs) throws CommandExecutionFailedException {
		CommandExecutor executor = new CommandExecutor();
		return executor.execute(shell, "-c", commandWithArgs);
	}

}
