package com.ibm.rational.rpe.doors;

/**
 * Both methods share one error file convention: a script that fails writes errDXL.txt into the
 * given directory, and its text becomes the exception message.
 */
public interface IRunDXL {

	/**
	 * Run the dxl script with the DOORS instance used by default. If an error
	 * file is written by the script, its contents are reported as an
	 * exception.
	 * 
	 * @param oFile
	 *            the directory holding the dxl script and the error file
	 * @param dxlFile
	 *            the dxl script to run
	 * @throws RunDXLException
	 */
	boolean runDXLWithDoorsDefInstance(String oFile, String dxlFile) throws RunDXLException;

	/**
	 * Run the dxl script with a specified instance of DOORS, started by the
	 * given command.
	 * 
	 * @param oFile
	 *            the directory holding the dxl script and the error file
	 * @param dxlFile
	 *            the dxl script to run
	 * @param DoorsInstance
	 *            the command which starts DOORS
	 * @throws RunDXLException
	 */
	boolean runDXLWithDoorsNewInstance(String oFile, String dxlFile, String DoorsInstance) throws RunDXLException;

}
