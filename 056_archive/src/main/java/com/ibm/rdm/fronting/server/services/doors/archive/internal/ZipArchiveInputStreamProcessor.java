/*
 * Walks a zip stream entry by entry and forwards each entry to an archive processor obtained from
 * the factory. Directories go to directory(), and files go to startFile, one or more data calls
 * and endFile, in that order. When recursion is on and the processor calls an entry a contained
 * archive, that entry is read as a nested zip over the same stream, with its path prefixed.
 * setRecurse must be called before process, or process throws.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

import com.ibm.rdm.fronting.server.exception.RRSException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZipArchiveInputStreamProcessor implements IArchiveEntryProcessor {
	private static Log logger = LogFactory.getLog(ZipArchiveInputStreamProcessor.class);
	private byte[] data;
	private IArchiveProcessorFactory archiveProcessorFactory;
	private IArchiveProcessor archiveProcessor;
	private Boolean recurse;
	private IReport report;

	public ZipArchiveInputStreamProcessor(IArchiveProcessorFactory archiveProcessorFactory, IReport report) {
		// A 100 KiB read buffer, shared by every entry and by nested archives.
		data = new byte[100 * 1024];
		this.archiveProcessorFactory = archiveProcessorFactory;
		this.report = report;
	}

	public void setRecurse(boolean recurse) {
		this.recurse = recurse;
	}

	public void process(String zipFileName, InputStream is) throws Exception {
		process(zipFileName, null, is);
	}

	private void process(String zipFileName, String path, InputStream is) throws Exception {
		if (recurse == null) {
			throw new RRSException(Messages.getString("ZipArchiveInputStreamProcessor.TheSummaryFieldWasNotSupplied")); //$NON-NLS-1$
		}
		if (is == null) {
			throw new RRSException(Messages.getString("ZipArchiveInputStreamProcessor.NullInputStream")); //$NON-NLS-1$
		}
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
		ZipEntry entry = null;
		// The factory receives the processor in effect before this call, which is null on the
		// first use of this instance.
		archiveProcessor = archiveProcessorFactory.create(archiveProcessor, zipFileName);
		boolean readEntry = false;
		while ((entry = zis.getNextEntry()) != null) {
			readEntry = true;
			try {
				extract(zipFileName, path, entry, zis);
			}
			catch(TerminateArchiveOperationException e){
				// suppressed deliberately; ends the extraction loop
				return;
			}
			catch(Exception e){
				report.report(Messages.getString("ZipArchiveInputStreamProcessor.ErrorAndExceptionOccurred")); //$NON-NLS-1$
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				PrintWriter pw = new PrintWriter(bos);
				e.printStackTrace(pw);
				pw.close();
				report.report(bos.toString());
				// Any other failure is written to the report together with its stack trace, and
				// the walk aborts with the report's string form as the message.
				throw new RRSException(report.toString());
			}
		}
		// An empty stream, or one that cannot be read as a zip, produces no entries and is treated
		// as an error.
		if (!readEntry) {
			throw new RRSException(Messages.getString("ZipArchiveInputStreamProcessor.NoZIPEntriesCouldBeRead")); //$NON-NLS-1$
		}
	}

	private void extract(String zipFileName, String path, ZipEntry entry, InputStream zis) throws Exception {
		String name = entry.getName();
		// Nested entries are named under their container, so entry "b.txt" read at path
		// "x/inner.zip" becomes "x/inner.zip/b.txt".
		String fullPathName = path == null ? name : path + "/" + name; //$NON-NLS-1$
		String msg = Messages.getString("ZipArchiveInputStreamProcessor.Extracting") + fullPathName; //$NON-NLS-1$
		logger.info(msg);
		boolean isDir = entry.isDirectory();
		if (isDir) {
			archiveProcessor.directory(fullPathName);
		} else {
			if (recurse && archiveProcessor.isContainedArchive(name)) {
				// The nested ZipInputStream reads only the current entry's bytes from the outer
				// stream.
				process(name, fullPathName, zis);
			} else {
				archiveProcessor.startFile(fullPathName);
				int count;
				while ((count = zis.read(data, 0, data.length)) != -1) {

					byte[] bytes;
					if (count == data.length) {
						// A full read passes the shared buffer itself, which the next read
						// overwrites, so data() must copy or consume the bytes before returning.
						// Shorter reads get a fresh array trimmed to count.
						bytes = data;
					}
					else {
						bytes = new byte[count];
						System.arraycopy(data, 0, bytes, 0, count);
					}
					archiveProcessor.data(bytes);
				}
				archiveProcessor.endFile();
			}
		}
	}

}
