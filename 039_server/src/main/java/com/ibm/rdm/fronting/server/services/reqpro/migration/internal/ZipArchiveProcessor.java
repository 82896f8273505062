/*
 * Unpacks a zip stream entry by entry into a target directory and returns the directory that holds
 * BaselineList.XML. process drives the loop over entries and hands each one to extract. extract
 * checks that the resolved path stays under the target, creates directories and copies bytes
 * through a shared buffer. The baseline directory is recorded as a side effect in an instance
 * field and checked once all entries are read. An empty stream, or an archive without that file,
 * ends in an exception.
 */
package com.ibm.rdm.fronting.server.services.reqpro.migration.internal;

import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.migration.reqpro.InvalidReqProBaselineArchive;
import com.ibm.rdm.fronting.server.rrs.migration.reqpro.ReqproMigrationMessages;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extracts an uploaded ReqPro baseline zip archive and locates the baseline directory.
 */
public class ZipArchiveProcessor {

	/**
	 * Set by extract whenever a file entry's path ends in BaselineList.XML. process returns it and
	 * treats null as an invalid archive.
	 */
	private String baselineDir = null;

	/**
	 * A 102400-byte copy buffer that is reused for every entry and every call on this instance.
	 */
	private byte[] data = new byte[102400];
	private static Log logger = LogFactory
			.getLog(ZipArchiveProcessor.class);

	/**
	 * This is used for extracting the zip
	 * 
	 * @return the directory containing BaselineList.XML
	 * @throws Exception
	 */
	public String process(String zipFileName,File path,InputStream is) throws Exception {
		// A null stream fails at once with a plain Exception, before any zip reading begins.
		if (is == null) {
			throw new Exception("**Exception occurred while extracting the zip");
		}
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
		ZipEntry entry = null;

		boolean readEntry=false;
		try {
			// getNextEntry positions the stream at the next entry, so extract reads only that
			// entry's bytes.
			while ((entry = zis.getNextEntry()) != null) {
				readEntry=true;
				try {
					extract(zipFileName, path, entry, zis);
				} catch (Exception e) {
					logger.error("Exception occurred while extracting", e);
					// A failure in any one entry, including a path outside the target, stops the
					// whole extraction as an RRSException. Files already written stay on disk.
					throw new RRSException("Exception occurred while extracting"+e.getMessage());
				}
			}
		}catch (IllegalArgumentException  ex) {
			logger.error("Exception occurred while extracting", ex);
			throw new RRSException(ReqproMigrationMessages.ReqProMigrationServiceInternal_62);
		}
		// A stream that yields no entries, such as a non-zip upload, is rejected even though
		// nothing failed while reading it.
		if(!readEntry) {
			throw new RRSException("ZipArchiveInputStreamProcessor.NoZIPEntriesCouldBeRead");
		}
		if (this.baselineDir == null) {
			logger.error("Couldn't find the baselinelist.xml in the archive, uploaded archive is not a valid RequisitePro project baseline.");
			throw new InvalidReqProBaselineArchive(ReqproMigrationMessages.ReqProMigrationServiceInternal_23);
		}
		return this.baselineDir;
	}

	private void extract(String zipFileName,File path, ZipEntry entry,
			InputStream zis) throws Exception {
		String name = entry.getName();
		logger.debug("ZipArchiveInputStreamProcessor.Extracting");
		boolean isDir = entry.isDirectory();

			if (!isDir) {
				File newFile = new File(path, name);
				ensureInsideTarget(path, newFile);
				// The match is case-sensitive on the full path, so baselinelist.xml would not
				// count. If several entries match, the last one extracted wins.
				if(newFile.getAbsolutePath().endsWith("BaselineList.XML")) {
					this.baselineDir=newFile.getParentFile().getAbsolutePath();
				}
				// Zip files need not list directory entries before their files, so missing parent
				// directories are created here as well.
				if (!newFile.getParentFile().exists()) {
					boolean mkdirs = newFile.getParentFile().mkdirs();
					logger.debug("Dir doesn't exit, created one" + mkdirs);
				}
				FileOutputStream fileoutputstream = new FileOutputStream(newFile);
				int n;
				// read returns -1 at the end of the current entry, not at the end of the archive.
				while ((n = zis.read(this.data, 0, this.data.length)) != -1)
					fileoutputstream.write(this.data, 0, n);
				fileoutputstream.close();
			}else{
				File newFile = new File(path, name);	
				ensureInsideTarget(path, newFile);
				if(!newFile.exists()){
				boolean mkdirs = newFile.mkdirs();
				logger.debug("Dir doesn't exit, created one" + mkdirs);
				}
			}
	}

	// Rejects entries whose names would resolve outside the extraction directory
	private void ensureInsideTarget(File path, File newFile) throws IOException {
		// Appending the separator stops a sibling such as /tmp/out2 from passing the prefix test
		// for /tmp/out. Canonical paths resolve .. segments before the comparison.
		String targetDir = path.getCanonicalPath() + File.separator;
		if (!newFile.getCanonicalPath().startsWith(targetDir)) {
			throw new IOException("Zip entry is outside of the target dir: " + newFile.getName());
		}
	}
}
