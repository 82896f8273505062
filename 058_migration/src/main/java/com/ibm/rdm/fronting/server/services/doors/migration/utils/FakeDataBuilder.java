/*
 * Builds a directory tree of placeholder files from a text listing. main expects two arguments,
 * the listing path and the target folder, then times processDataList and logs the elapsed
 * milliseconds. Each listing line is split into permission, size and name fields. Entries whose
 * permissions start with d become directories; other entries become files of exactly the listed
 * size. File content is filler bytes, so only the names, layout and sizes match the listing.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public class FakeDataBuilder {
	private static Log logger = LogFactory.getLog(FakeDataBuilder.class);

	public static void main(String[] args) throws Exception {
		String dbPath = "";
		String dataList = "";
		if (args.length < 2) {
			logger.info(Messages.getString("FakeDataBuilder.Usage")); //$NON-NLS-1$
			logger.info(Messages.getString("FakeDataBuilder.DataFileFormat")); //$NON-NLS-1$
			logger.info(Messages.getString("FakeDataBuilder.EgDataFileFormat")); //$NON-NLS-1$
			// With fewer than two arguments, the usage text is logged and the process ends with
			// status 1.
			System.exit(1);
		}
		
		dataList = args[0];
		dbPath = args[1];

		logger.info(Messages.getString("FakeDataBuilder.SourceDataListIs") + dataList); //$NON-NLS-1$
		logger.info(Messages.getString("FakeDataBuilder.TargetFolderIs") + dbPath); //$NON-NLS-1$
		long start = System.currentTimeMillis();
		processDataList(dataList, dbPath);
		long end = System.currentTimeMillis();
		logger.info(NLS.bind(Messages.getString("FakeDataBuilder.DoneElapsedTime"), //$NON-NLS-1$
				(end - start) ));

	}

	public static void processDataList(String dataList, String dbPath) throws Exception {
		File listFile = new File(dataList);
		BufferedReader reader = new BufferedReader(new FileReader(listFile));
		processLines(reader, dbPath);
	}

	private static void processLines(BufferedReader reader, String currentPath) throws
			Exception {
		String line = "";

		// Every line is processed, including blank or short ones. A line with fewer than three
		// fields leaves the permissions null, and processLine fails on it.
		while ((line = reader.readLine()) != null) {

			String[] bits = getBits(line);
			logger.debug(Messages.getString("FakeDataBuilder.Processing") + bits[0] + " - " + //$NON-NLS-1$ //$NON-NLS-2$
					bits[1] + " - " + bits[2]); //$NON-NLS-1$
			processLine(currentPath, bits[0], bits[1], bits[2]);

		}

	}

	// Takes the permissions (3rd field), the size (7th field) and the name (11th field onward) from a listing line.
	private static String[] getBits(String s) {
		// Splitting on a single space leaves empty tokens wherever spaces repeat. Only non-empty
		// tokens advance currentBit, and the null checks stop a following empty token from
		// overwriting a captured field. Name tokens after the tenth are joined with single spaces,
		// so a name containing a double space comes back with one.
		String[] allbits = s.split(" "); //$NON-NLS-1$
		int currentBit = 0;
		String[] result = new String[3];
		result[2] = ""; //$NON-NLS-1$
		for (int arrayIndex = 0; arrayIndex < allbits.length; arrayIndex++) {
			if (allbits[arrayIndex] != null && allbits[arrayIndex].length() > 0) {
				currentBit++;
			}

			if (currentBit == 3 && result[0] == null) {
				result[0] = allbits[arrayIndex];
			}

			if (currentBit == 7 && result[1] == null) {
				result[1] = allbits[arrayIndex];
			}

			if (currentBit > 10) {
				if (currentBit > 11) {
					result[2] += " "; //$NON-NLS-1$
				}
				result[2] += allbits[arrayIndex];
			}
		}

		return result;

	}

	private static void processLine(String currentPath, String perms, String size,
			String filename) throws Exception {

		// Directory lines must come before the files inside them. mkdirs creates missing parents,
		// but createNewFile throws an IOException when the parent folder does not exist.
		File f = new File(currentPath + File.separatorChar + filename);
		boolean isDir = perms.startsWith("d"); //$NON-NLS-1$
		if (isDir) {
			f.mkdirs();
		} else {
			f.createNewFile();
			OutputStream os = new FileOutputStream(f);
			// A size field that is not a number makes Long.valueOf throw NumberFormatException,
			// which stops the whole run.
			writeBytes(os, Long.valueOf(size));
			os.close();
		}
	}

	private static void writeBytes(OutputStream os, long byteCount) throws Exception {
		long remaining = byteCount;
		int BUFFER_SIZE = 1000000;
		byte[] buffer = new byte[BUFFER_SIZE];
		for (int i = 0; i < BUFFER_SIZE; i++) {
			buffer[i] = 'A';

		}
		// Full 1,000,000-byte buffers of 'A' are written while more than one buffer remains, and
		// the rest is written as 'B'. For example, 2,500,000 gives two A buffers and then 500,000
		// B bytes. Exactly 1,000,000 is written entirely as B, because the test is strict.
		while (remaining > BUFFER_SIZE) {
			remaining -= BUFFER_SIZE;
			os.write(buffer);
		}

		if (remaining > 0) {
			// Here remaining is at most BUFFER_SIZE, so the cast to int cannot overflow.
			byte[] lastBytes = new byte[(int) remaining];
			for (int i = 0; i < remaining; i++) {
				lastBytes[i] = 'B';

			}

			os.write(lastBytes);
		}
	}

}
