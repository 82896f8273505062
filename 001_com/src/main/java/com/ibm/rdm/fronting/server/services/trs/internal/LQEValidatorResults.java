/*
 * Collects report files for one post in a folder named after the post UUID. That folder sits under
 * the given working folder, or under the system temporary directory when none is given. The
 * constructor resolves both this folder and the folder of the log4j "rmLog" appender, and throws
 * IOException if either cannot be found. The dump overloads append one line per URL and mark that
 * a report exists, unless the file name was registered earlier through setNonReportFile.
 * makeResultsAvailable then zips the folder's files into the logs folder, and deleteTemporaryFiles
 * removes them.
 */
package com.ibm.rdm.fronting.server.services.trs.internal;

import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.services.trs.Trs2UtilsHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

public class LQEValidatorResults {
	private String postUUID;
	private String outputPath;
	private boolean reportFilesAvailable;
	private String logsFolder;
	private Set<String> nonReportFiles = new HashSet<String>();
	
	public LQEValidatorResults(String workingFolderPath, String postUUID) throws IOException {
		this.postUUID = postUUID;
		
		String targetFolderPath = workingFolderPath;
		if (targetFolderPath == null) {
			// The temporary file is created only so that its parent reveals the system temporary
			// directory.
			File testFile = File.createTempFile(System.currentTimeMillis() + "", null);
			targetFolderPath = testFile.getParent();
			if (targetFolderPath == null) {
				throw new IOException("Cannot find the temporary directory through " + testFile.getAbsolutePath());
			}
		}
		// Adding the separator makes the UUID a subfolder: "/work" with "abc" gives "/work/abc",
		// not "/workabc".
		if (!targetFolderPath.endsWith(File.separator)) {
			targetFolderPath += File.separator;
		}
		outputPath = targetFolderPath + this.postUUID;
		
		
		boolean mkdir = new File(outputPath).mkdir();
		// mkdir returns false when the folder already exists, so an existing folder is accepted
		// and only a folder still missing is an error.
		if (!mkdir && !new File(outputPath).exists()) {
			throw new IOException("Cannot create " + outputPath + "; make sure DNG process can create folders and files in " + targetFolderPath);
		}
		
		// The zip destination depends on the root logger having an appender named "rmLog" that
		// writes to a file.
		Appender rmLog = Logger.getRootLogger().getAppender("rmLog");
		if (rmLog instanceof FileAppender) {
			logsFolder=new File(((FileAppender)rmLog).getFile()).getParent();
		} else {
			throw new IOException("Cannot identify the logs directory; make sure rmLog appender is defined for the root logger: e.g. log4j.rootLogger=WARN, rmLog");
		}
	}
	
	public void dump(Collection<String> urls, String fileName) throws IOException {
		File outputFile = new File(outputPath + File.separator + fileName);
		// Append mode lets repeated dumps to the same file name add lines instead of overwriting
		// them.
		BufferedWriter output = new BufferedWriter(new FileWriter(outputFile, true));
		try {
			for (String url : urls) {
				output.write(url);
				output.newLine();
			}
			// This runs even when urls is empty, so an empty collection still creates the file and
			// sets the flag.
			flagReportFile(fileName);
		} finally {
			output.flush();
			Trs2UtilsHelper.close(output);
		}
	}
	
	public void dump(Set<String> urls, String configurationURL, String fileName) throws IOException {
		File outputFile = new File(outputPath + File.separator + fileName);
		BufferedWriter output = new BufferedWriter(new FileWriter(outputFile, true));
		try {
			for (String url : urls) {
				output.write(url);
				// Each line has the form "url,configurationURL".
				output.write(",");
				output.write(configurationURL);
				output.newLine();
			}
			flagReportFile(fileName);
		} finally {
			output.flush();
			Trs2UtilsHelper.close(output);
		}
	}

	public void dump(Set<String> urls, String structureURL, String configurationURL, String fileName) throws IOException {
		File outputFile = new File(outputPath + File.separator + fileName);
		BufferedWriter output = new BufferedWriter(new FileWriter(outputFile, true));
		try {
			for (String url : urls) {
				output.write(url);
				output.write(",");
				// Each line has the form "url,structureURL,configurationURL".
				output.write(structureURL);
				output.write(",");
				output.write(configurationURL);
				output.newLine();
			}
			flagReportFile(fileName);
		} finally {
			output.flush();
			Trs2UtilsHelper.close(output);
		}
	}

	private void flagReportFile(String fileName) {
		if (nonReportFiles.contains(fileName)) {
			return;
		}
		// Once set, the flag stays true for the life of this object. Names in nonReportFiles never
		// set it.
		reportFilesAvailable = true;
	}
	
	/**
	 * @return if this process found anything to report
	 */
	public boolean reportFilesAvailable() {
		return reportFilesAvailable;
	}
	
	/**
	 * @return the path to a zip file with all the reports
	 */
	public String makeResultsAvailable() throws IOException {
		File f = new File(outputPath);
		File[] files = f.listFiles();
		
		// The zip is named after the post UUID, for example abc.zip, and each file becomes a
		// top-level entry under its own name.
		String targetZipFile  = new File(logsFolder) + File.separator + (postUUID + ".zip");
		OutputStream out = new FileOutputStream(targetZipFile);
		final ZipOutputStream zout = new ZipOutputStream(out);

		for (File file : files) {
			ZipEntry zipEntry = new ZipEntry(file.getName());
			zout.putNextEntry(zipEntry);
			FileInputStream fileInStream = new FileInputStream(file);
			StreamUtil.copyStreams(fileInStream, zout);
			fileInStream.close();
		}

		// finish writes the zip's central directory, without which the archive cannot be read.
		zout.finish();
		zout.flush();
		zout.close();
		return targetZipFile;
	}
	
	/**
	 * Returns how many files could not be deleted. The working folder itself is kept.
	 */
	public int deleteTemporaryFiles() throws IOException {
		File f = new File(outputPath);
		File[] files = f.listFiles();
		
		int issues = 0;
		for (File file : files) {
			try {
				if (!file.delete()) {
					issues++;
				}
			} catch (Exception e) {
				issues++;
			}
		}
		return issues;
	}

	public String getLogsFolder() {
		return logsFolder;
	}
	
	/**
	 * This must be called before dumping to that file name, or the report flag may already be set.
	 */
	public void setNonReportFile(String nonReportFile) {
		this.nonReportFiles.add(nonReportFile);
	}

	public String getWorkingFolderPath() {
		return outputPath;
	}
}
