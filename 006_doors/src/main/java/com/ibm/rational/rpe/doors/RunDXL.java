package com.ibm.rational.rpe.doors;

import com.ibm.rational.rpe.doors.resources.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RunDXL implements IRunDXL {

	/**
	 * Make sure that you only load the DLL once.
	 */
	public static boolean libraryLoaded = false;

	/**
	 * Run the DXL script.
	 * 
	 * @param DXLFile
	 * @return 1 if successfully ran
	 */
	public native int runDxl(String DXLFile);

	/**
	 * Use this function to determine if DOORS is running.
	 * 
	 * @return true if DOORS is running
	 */
	public native boolean isRunning();

	/**
	 * Dynamically load the library.
	 * 
	 * @param filePath
	 * @throws RunDXLException
	 */
	private void loadLibrary(final String filePath) throws RunDXLException {
		// The flag is static and unsynchronized, so the first caller's directory decides where the
		// DLL is copied; later calls with another directory reuse that copy.
		if (!libraryLoaded) {
			// Load DXL Lib
			final String sLibName = filePath + File.separator + "RunDXL.dll";

			try {
				// The DLL is copied out of the jar because System.load needs a real file path; an
				// existing file of that name is overwritten.
				copyFile(this.getClass().getResourceAsStream("RunDXL.dll"), sLibName);
			} catch (IOException e) {
				throw new RunDXLException(e);
			}

			// Needs an absolute path; a relative oFile makes System.load fail with an unchecked
			// error before the flag is set.
			System.load(sLibName);

			libraryLoaded = true;
		}
	}

	/**
	 * Copy the file from place A to place B. This allows the DLL to be used
	 * from inside a JAR file.
	 * 
	 * @param in
	 * @param out_sFile
	 * @throws IOException
	 */
	private void copyFile(final InputStream in, final String out_sFile) throws IOException {

		final File outFile = new File(out_sFile);
		final OutputStream out = new FileOutputStream(outFile);
		final byte[] buf = new byte[1024];
		int len = 0;
		// Stops on the first read returning zero or less, so an empty resource yields an empty
		// file.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}

		// Streams are closed only on success; an IOException in the loop leaves both open.
		in.close();
		out.close();
	}

	/**
	 * Obtain the contents of the error message.
	 * 
	 * @param errorFile
	 * @return a string of the error message.
	 * @throws RunDXLException
	 */
	private String getErrorMessage(final File errorFile) throws RunDXLException {
		// If errFile exists, then something nasty happened.
		String result = "";
		BufferedReader errInput;
		try {
			errInput = new BufferedReader(new FileReader(errorFile));

			String line = null;
			while ((line = errInput.readLine()) != null) {
				// Every line, including the last, ends with a newline, so an empty error file
				// gives an empty message.
				result = result + line;
				result = result + "\n";
			}

		} catch (FileNotFoundException e) {
			throw new RunDXLException(Messages.getInstance().getMessage("error.file.not.found", //$NON-NLS-1$
					new String[] { errorFile.getAbsolutePath() }), e);
		} catch (IOException e) {
			throw new RunDXLException(Messages.getInstance().getMessage("error.message.failed"), e); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Try and use the version of DOORS which is used by the user;
	 * 
	 * @param oFile
	 * @param dxlFile
	 * @throws RunDXLException
	 */
	@Override
	public boolean runDXLWithDoorsDefInstance(final String oFile, final String dxlFile) throws RunDXLException {
		this.loadLibrary(oFile);

		if (!libraryLoaded) {
			throw new RunDXLException("Could not load library.");
		}

		// Run DXL Script
		final String DXLFile = oFile + File.separator + dxlFile;

		// A leftover error file from an earlier run is removed first, otherwise it would be
		// reported as this run's failure.
		File errFile = new File(oFile + File.separator + "errDXL.txt");
		if (errFile.exists()) {
			errFile.delete();
		}

		// Run DXL.
		int result = this.runDxl(DXLFile);

		File newErrFile = new File(oFile + File.separator + "errDXL.txt");
		if (newErrFile.exists()) {
			// The error file wins over the native result: even a result of 1 throws if the script
			// wrote errors.
			throw new RunDXLException(this.getErrorMessage(newErrFile));
		} else {
			// Only 1 counts as success; any other native code returns false without an exception.
			if (result == 1) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Use a specific DOORS.
	 * 
	 * @param oFile
	 * @param dxlFile
	 * @param sDoorsCommand
	 * @throws RunDXLException
	 */
	@Override
	public boolean runDXLWithDoorsNewInstance(final String oFile, final String dxlFile, final String sDoorsCommand) throws RunDXLException {
		File errFile = new File(oFile + File.separator + "errDXL.txt");
		if (errFile.exists()) {
			errFile.delete();
		}
		// Run DOORS -> needed to run dxl
		Runtime runtime = Runtime.getRuntime();
		try {
			// The command is not given the dxl path here; it must itself reference the script.
			final Process process = runtime.exec(sDoorsCommand);

			// wait for DOORS to finish
			int exitVal = process.waitFor();

			File newErrorFile = new File(oFile + File.separator + "errDXL.txt");
			if (newErrorFile.exists()) {
				throw new RunDXLException(this.getErrorMessage(newErrorFile));
			} else {
				// Unlike the default instance, a nonzero exit throws rather than returning false,
				// so this method never returns false.
				if (exitVal == 0) {
					return true;
				} else {
					throw new RunDXLException(
							Messages.getInstance().getMessage("dxl.error", new String[] { oFile + File.separator + dxlFile }));
				}
			}

		} catch (InterruptedException e) {
			throw new RunDXLException(Messages.getInstance().getMessage("dxl.error", new String[] { oFile + File.separator + dxlFile }));
		} catch (IOException e) {
			throw new RunDXLException(Messages.getInstance().getMessage("dxl.error", new String[] { oFile + File.separator + dxlFile }));
		}
	}
}
