package com.ibm.rdm.app.config.ui.jrs.index;

import com.ibm.rdm.app.config.ui.util.RRCLogger;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.app.config.ui.jrs.util.JRSUtils;

import java.io.PrintStream;

public class CreateIndexes {

	private static PrintStream outStream = System.out;

	public static PrintStream getStream() {
		return outStream;
	}

	public static void changeStream(PrintStream printStream) {
		outStream = printStream;
	}

	/**
	 * Main entry point for batch loading indexes
	 * 
	 * @param argsArray
	 *            server url, username, password, index type (NORMAL or
	 *            TEXT), the directory in the local file system to upload data
	 *            from and optionally "overwrite=true"
	 * @throws Exception
	 * 
	 */
	public static void run(String[] argsArray) throws Exception {

		if (argsArray.length < 5) {
			throw new Exception("USAGE: <server_url> <username> <password> <index_type> <indexes_directory> [overwrite=true]");
		}

		String indexType = argsArray[3];
		
		String indexesPath = argsArray[4];
		
		// Unlike UploadResources, overwrite defaults to true here and is turned off only by a
		// sixth argument other than "overwrite=true".
		boolean overwrite = true;
		
		if (argsArray.length == 6) {
			String overwriteArg = argsArray[5];
			overwrite = overwriteArg.equals("overwrite=true");
		}

		// The repository registered as "CONFIG" is used; without one, the server url, username and
		// password arguments register it.
		Repository repository = JRSUtils.getConfigRepository(argsArray[0], argsArray[1], argsArray[2]);
		
		try {
			IndexManager indexManager = new IndexManager(repository);
			indexManager.changeStream(getStream());
			// valueOf throws IllegalArgumentException for anything but NORMAL or TEXT, which is
			// rewrapped below as a checked Exception.
			indexManager.createIndexes(indexesPath, IndexManager.IndexTypes.valueOf(indexType), overwrite);
		} catch (RuntimeException e) {
			RRCLogger.error(e.getMessage(), e);
			throw new Exception(e);
		}
	}

	/**
	 * Main entry point
	 */
	public static void main(String[] argsArray) {
		try {
			CreateIndexes.run(argsArray);
		} catch (Exception e) {
			RRCLogger.error(e.getMessage(), e);
		}
	}

}
