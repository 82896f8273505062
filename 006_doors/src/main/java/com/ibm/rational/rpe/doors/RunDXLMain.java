package com.ibm.rational.rpe.doors;

/**
 * Example host for the DXL runner: does what the publishing engine does when a template asks for
 * a DXL script, and prints the outcome.
 * <p>
 * Usage: RunDXLMain directory script.dxl ["command that starts DOORS"]. Without the command the
 * script runs in the DOORS instance in use (Windows only).
 */
public class RunDXLMain {

	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("usage: RunDXLMain directory script.dxl [\"doors command\"]"); //$NON-NLS-1$
			// Exit code 2 marks a usage error, apart from 1 for a script that failed or returned
			// false.
			System.exit(2);
		}
		IRunDXL runner = new RunDXL();
		try {
			// A third argument starts DOORS with that command; with two, the script runs in the
			// instance in use.
			boolean ok = args.length > 2 ? runner.runDXLWithDoorsNewInstance(args[0], args[1], args[2])
					: runner.runDXLWithDoorsDefInstance(args[0], args[1]);
			System.out.println("DXL script ran: " + ok); //$NON-NLS-1$
			System.exit(ok ? 0 : 1);
		} catch (RunDXLException e) {
			System.err.println("DXL script failed: " + e.getMessage()); //$NON-NLS-1$
			System.exit(1);
		}
	}
}
