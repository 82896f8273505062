/*
 * Collects the output of one migration run in a temporary directory named after the migration id.
 * makeArchiveDirectory has to be called first, because it creates the directory and opens the
 * resource-metrics, migration-error and resource-error writers that the other methods append to.
 * The error, event and completion methods write log entries under one lock per log, and they dump
 * a resource's raw bytes or its delta model as files grouped by service, resource id and revision.
 * makeMigrationArchive closes the three writers when the run is over.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.bootstrap.RRSAppInitializer;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.core.migration.IMigrationStateManager.MigrationState;
import com.ibm.rdm.fronting.server.rrs.migration.SoftMigrationException.ErrorCategory;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand.MigrationResource;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand.RrcMigrationResource;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class MigrationArchive {

	/**
	 * Names of the files written into the archive directory; addMigrationMetrics reads back the
	 * file named by MIGRATION_METRICS_RDF.
	 */
	public static final String MIGRATION_METRICS_RDF = "migration-metrics.rdf";
	public static final String MIGRATION_METRICS_LOG = "migration-metrics.csv";
	public static final String RESOURCE_METRICS_LOG = "resources-metrics.csv";
	public static final String STORAGE_AREA_METRICS_LOG = "storage-area-metrics.csv";
	public static final String MIGRATION_ERRORS_LOG = "migration-errors.log";
	public static final String RESOURCE_ERRORS_LOG = "resource-errors.log";

	protected final byte[] FILE_COPY_BUFFER = new byte[8096];

	/**
	 * Set by makeArchiveDirectory; every file this class writes is placed under this directory, so
	 * the write methods need that call to have happened first.
	 */
	private File archiveDataDir;
	private File migrationDataDir;

	/**
	 * Separates log entries and CSV rows whatever the server platform's line separator is.
	 */
	private static final String CRLF = "\r\n";

	/**
	 * Holds the names registered through addToArchive; addMigrationMetrics removes
	 * MIGRATION_METRICS_RDF from it before reading that file.
	 */
	private final List<String/*file name */> fileNamesToInclude = new ArrayList<String>();
	private final String uniqueMigrationId;

	private File resourceMetricsFile = null;
	private FileWriter resourceMetricsWriter = null;
	/**
	 * Each writer has its own lock, so threads writing different logs do not block each other
	 * while lines of one entry stay together.
	 */
	private Object resourceMetricsMutex = new Object();

	private File migrationErrorLogFile = null;
	private Writer migrationErrorLogWriter = null;
	private Object migrationErrorLogMutex = new Object();

	private File resourceErrorLogFile = null;
	private Writer resourceErrorLogWriter = null;
	/**
	 * This lock also covers the data-directory dumps done by resourceError and transformError.
	 */
	private Object resourceErrorLogMutex = new Object();


	/**
	 * Only stores the id; nothing is created on disk until makeArchiveDirectory runs.
	 */
	public MigrationArchive(String uniqueMigrationId) {
		this.uniqueMigrationId = uniqueMigrationId;
	}

	/**
	 * Renders the whole stack trace into a string, which becomes the message of the log entry.
	 */
	public void error(SoftMigrationException softMigrationException) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		softMigrationException.printStackTrace(pw);
		error(softMigrationException.getErrorCategory(), sw.toString());
	}

	/**
	 * Each entry is a blank line, " Error: ", then "Message: " with the text; an IOException comes
	 * back as a RuntimeException, and the writer is null until makeArchiveDirectory has run.
	 */
	public void error(ErrorCategory errorCategory, String errorMessage) {
		try {
			synchronized (migrationErrorLogMutex) {
				migrationErrorLogWriter.append(CRLF);
				migrationErrorLogWriter.append(" Error: ");
				migrationErrorLogWriter.append(CRLF + "Message: ");
				migrationErrorLogWriter.append(errorMessage);
				migrationErrorLogWriter.append(CRLF);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void resourceError(MigrationResource migrationResource,
			SoftMigrationException softMigrationException) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		softMigrationException.printStackTrace(pw);
		resourceError(migrationResource, softMigrationException.getErrorCategory(),
				sw.toString());
	}

	/**
	 * this processes the complete event from a resource. In particular, it
	 * writes out
	 *  to the csv log file any timing and other metrics and then clears the data from the resource
	 *  so as to limit memory usage.
	 * @param resource
	 */
	public void resourceProcessingComplete(MigrationResource resource) {
		// Writes one CSV row, and the finally block clears the resource's data even when writing
		// fails, so memory is released either way.
		try {
			addResourceMetrics(resourceMetricsWriter, resource);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			resource.clearData(); 
		}
	}

	public void resourceError(MigrationResource migrationResource,
			ErrorCategory errorCategory, String errorMessage) {
			// Stores the message on the resource, logs it, dumps the raw bytes as a file named by
			// the revision, then writes any delta model as revision plus ".rdf" outside the lock.
			// For service S, id a1 and revision 3, this gives S/a1/3 and S/a1/3.rdf under the
			// archive directory.
			try {
			migrationResource.addErrorMessage(errorMessage);
			synchronized (resourceErrorLogMutex) {
				resourceErrorLogWriter.append(CRLF + "Resource: ");
				resourceErrorLogWriter.append(migrationResource.resourceHistoryUri);
				resourceErrorLogWriter.append(CRLF + "Message: ");
				resourceErrorLogWriter.append(errorMessage);
				resourceErrorLogWriter.append(CRLF);
				writeToDataDir(migrationResource, migrationResource.bytes, null);
			}
			writeDeltasToDataDir(migrationResource);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only dumps the raw bytes; no log entry is written.
	 */
	public void transformError(MigrationResource migrationResource) {
		try {
			synchronized (resourceErrorLogMutex) {
				writeToDataDir(migrationResource, migrationResource.bytes, null);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	public void resourceAnomaly(MigrationResource migrationResource,
			ErrorCategory invalidPredecessor) {
		// Dumps asBytes() rather than the bytes field that the error paths use.
		writeBytesToDataDir(migrationResource);
	}

	public void resourceUpdate(MigrationResource migrationResource) {
		writeDeltasToDataDir(migrationResource);
	}

	public void resourceMove(MigrationResource migrationResource) {
		writeDeltasToDataDir(migrationResource);
	}

	/**
	 * A delete writes both the delta model and the resource bytes, so the removed content stays in
	 * the archive.
	 */
	public void resourceDelete(MigrationResource migrationResource) {
		writeDeltasToDataDir(migrationResource);
		writeBytesToDataDir(migrationResource);
	}

	public void addToArchive(Model model, String string) {
		// The name is recorded before the file is written, so it is listed even if writing the
		// file fails.
		fileNamesToInclude.add(string);
		writeBytesToDataDir(model, string);
	}

	private final void writeBytesToDataDir(MigrationResource migrationResource) {
		writeToDataDir(migrationResource, migrationResource.asBytes(), null);
	}

	/**
	 * Serializes the model as abbreviated RDF/XML, encodes it to bytes and stores it directly in
	 * the archive directory under fileName.
	 */
	private final void writeBytesToDataDir(Model model, String fileName) {
		RDFWriter writer = model.getWriter("RDF/XML-ABBREV");
		String out = RDFWriterUtil.serializeModelToString(writer, model, "RDF/XML-ABBREV");
		try {
			writeToDataDir(out.getBytes(CharSet.Utf8.getJavaCanonicalForm()), fileName);
		} catch (UnsupportedEncodingException e) {
		}
	}

	private final void writeDeltasToDataDir(MigrationResource migrationResource) {
		Model m = migrationResource.getDeltaModel();
		// Writes only when the delta model has at least one statement, so unchanged resources
		// leave no empty .rdf file.
		if (m.listStatements().hasNext()) {
			RDFWriter writer = m.getWriter("RDF/XML-ABBREV");
			String out = RDFWriterUtil.serializeModelToString(writer, m, "RDF/XML-ABBREV");
			try {
				writeToDataDir(migrationResource, out.getBytes(CharSet.Utf8.getJavaCanonicalForm()),
						".rdf");
			} catch (UnsupportedEncodingException e) {
			}
		}
	}
	
	/**
	 * Writes to the root of the archive directory; new FileOutputStream replaces any file of the
	 * same name.
	 */
	private final void writeToDataDir(byte[] bytes, String name) {
		String abs = archiveDataDir + File.separator + name;
		File f = new File(abs);
		try {
			FileOutputStream out = new FileOutputStream(f);
			out.write(bytes);
			out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * The path is archive/serviceName/resourceId/revision+suffix; each mkdir creates one level,
	 * which works because the parent level is created just before.
	 */
	private final void writeToDataDir(MigrationResource migrationResource,
			byte[] bytes, String suffix) {
		File f = new File(archiveDataDir.getAbsoluteFile() + File.separator
				+ getServiceName(migrationResource));
		if (!f.exists()) {
			f.mkdir();
		}
		String resThe = f.getAbsoluteFile() + File.separator
				+ migrationResource.resourceId;
		f = new File(resThe);
		if (!f.exists()) {
			f.mkdir();
		}
		// A null suffix gives a file named only by the revision, which is how the raw bytes are
		// told apart from the ".rdf" delta.
		String abs = resThe + File.separator + migrationResource.revision
				+ (suffix == null ? "" : suffix);
		f = new File(abs);
		try {
			FileOutputStream out = new FileOutputStream(f);
			out.write(bytes);
			out.close();
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("unused")
	public void makeArchiveDirectory() {
		// Resolves to <app config dir>/<context name>/migration; mkdir creates only the last
		// level, so the context directory must already exist.
		File applicationDataDir = new File(RRSAppInitializer.getAppStaticContextInfo()
				.getAppConfigDir().getAbsoluteFile() + File.separator + RRSAppInitializer.getAppStaticContextInfo().getContextName());
		migrationDataDir = new File(applicationDataDir.getAbsolutePath()
				+ File.separator + "migration");
		if (!migrationDataDir.exists()) {
			boolean mkdir = migrationDataDir.mkdir();
			if (!mkdir) {
				throw new RuntimeException("Failed to create directory " + migrationDataDir.getAbsolutePath());
			}
		}
		archiveDataDir = new File(migrationDataDir.getAbsolutePath()
				+ File.separator + uniqueMigrationId + "-tmp");
		// mkdir returns false when the directory already exists, so reusing a migration id makes
		// this throw.
		boolean mkdir = archiveDataDir.mkdir();
		if (!mkdir) {
			throw new RuntimeException("failed to create migration data dir");
		}
		
		// FileWriter truncates any existing file and uses the platform default encoding.
		try {
			resourceMetricsFile = new File(archiveDataDir + File.separator + RESOURCE_METRICS_LOG);
			resourceMetricsWriter = new FileWriter(resourceMetricsFile);
			migrationErrorLogFile = new File(archiveDataDir + File.separator + MIGRATION_ERRORS_LOG);
			migrationErrorLogWriter = new FileWriter(migrationErrorLogFile);
			resourceErrorLogFile = new File(archiveDataDir + File.separator + RESOURCE_ERRORS_LOG);
			resourceErrorLogWriter = new FileWriter(resourceErrorLogFile);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/* Closes the migration error, resource error and resource metrics log
	 * writers so the files in the archive data directory are complete.
	 * It does not create a .jar or similar file; that is left to the calling code.
	 */
	
	public void makeMigrationArchive() throws Exception {

		// Writers are closed in a fixed order, and an exception from any close is thrown to the
		// caller.
		try {
			migrationErrorLogWriter.close();
			resourceErrorLogWriter.close();
			resourceMetricsWriter.close();
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * The row holds service display name or UNKNOWN, action, resource id, revision, transformation
	 * duration and delta-operation duration. The cast means any resource that is not an
	 * RrcMigrationResource fails with ClassCastException.
	 */
	private void addResourceMetrics(FileWriter resourceMetricsWriter, MigrationResource migrationResource)
			throws Exception {

		synchronized(resourceMetricsMutex){
		resourceMetricsWriter.append((migrationResource.service == null ? "UNKNOWN" : migrationResource.service.getDisplayName()));
		resourceMetricsWriter.append(',');
		resourceMetricsWriter.append(migrationResource.getAction().name());
		resourceMetricsWriter.append(',');
		resourceMetricsWriter.append(migrationResource.resourceId);
		resourceMetricsWriter.append(',');
		resourceMetricsWriter.append(migrationResource.revision);
		resourceMetricsWriter.append(',');
		resourceMetricsWriter.append(Long
				.toString(((RrcMigrationResource) migrationResource).getTransformationDuration()));
		resourceMetricsWriter.append(',');
		resourceMetricsWriter.append(Long
				.toString(((RrcMigrationResource) migrationResource)
						.getDeltaOperationDuration()));
		resourceMetricsWriter.append(CRLF);
		}
	}

	private void addMigrationMetrics(FileWriter migrationMetricsWriter, FileWriter storageAreaMetricsWriter) throws Exception {
		// remove returns true only if the RDF file name was registered through addToArchive, so
		// the metrics are built at most once for each registration.
		if (fileNamesToInclude.remove(MIGRATION_METRICS_RDF)) {

			Model progressModel = RRMModel.initialiseRRMModel();
			progressModel.read(new FileInputStream(archiveDataDir + File.separator + MIGRATION_METRICS_RDF), "");
			// For each state, the first resource typed with it gives a row once both times exist;
			// enter 1000 and exit 4500 produce "STATE,3500".
			for(MigrationState ms : MigrationState.values()) {
				ResIterator riter = progressModel.listResourcesWithProperty(RDF.type, ms.asResource());
				if (riter.hasNext()) {
					Resource r = riter.next();
					
					Statement enter = r.getProperty(MigrationProgress.enterTime);
					Statement exit = r.getProperty(MigrationProgress.exitTime);
					if (enter != null && exit != null) {
						migrationMetricsWriter.append(ms.name());
						migrationMetricsWriter.append(',');
						
						migrationMetricsWriter.append(Long.toString(exit.getLong() - enter.getLong()));
						migrationMetricsWriter.append(CRLF);
					}

				}
			}
			// Each service's progress resource is looked up by its namespace URI; a row holds
			// name, duration and the resourcesCompleted value.
			for(Service service : RRCConstants.Service.values()) {
				if(service != null){
				Resource r = progressModel.getResource(service.getNamespace());
				if(r != null){
				Statement enter = r
						.getProperty(MigrationProgress.enterTime);
				Statement exit = r
						.getProperty(MigrationProgress.exitTime);
				Statement count = r
						.getProperty(MigrationProgress.resourcesCompleted);
						if (enter != null && exit != null) {
							storageAreaMetricsWriter.append(service.name());
							storageAreaMetricsWriter.append(',');
							
							storageAreaMetricsWriter.append(Long.toString(exit
									.getLong()
									- enter.getLong()));
							storageAreaMetricsWriter.append(',');
							storageAreaMetricsWriter.append(count.getString());
							storageAreaMetricsWriter.append(CRLF);
						}
					}
				}
			}
		}
	}


	/**
	 * Copies revision, owning project URL and the described "format" into jar manifest attributes;
	 * each value is set only when present.
	 */
	private void addAttributes(MigrationResource migrationResource,
			java.util.jar.Attributes as) {
		if (migrationResource.revision != null) {
			as.putValue(AttributeName.REVISION.toString(), migrationResource.revision);
		}

		if (migrationResource.getProjectTypeSystem() != null) {
			as.putValue(AttributeName.OWNING_CONTEXT.toString(), migrationResource
					.getProjectTypeSystem().getProjectUrl());
		}
		if (migrationResource.describedMap.get("format") != null) {
			as.putValue(AttributeName.CONTENT_TYPE.toString(),
					migrationResource.describedMap.get("format").getValue());
		}
	}

	/**
	 * toString returns the header text, which serves as the attribute key.
	 */
	private enum AttributeName {
		CONTENT_TYPE("Content-Type"), OWNING_CONTEXT("Owning-Context"), REVISION(
				"Revision");

		private final String attributeName;

		private AttributeName(String attributeName) {
			this.attributeName = attributeName;
		}

		@Override
		public String toString() {
			return attributeName;
		}
	}

	/**
	 * Used as the directory name, so it uses the enum name() rather than the display name that the
	 * CSV row uses.
	 */
	public String getServiceName(MigrationResource migrationResource) {
		return migrationResource.service == null ? "UKNOWN" : migrationResource.service.name();
	}

	/**
	 * Holds a resource for later reporting; the subclass adds its error category.
	 */
	private static class MigrationRecord {
		final MigrationResource migrationResource;

		public MigrationRecord(MigrationResource migrationResource) {
			super();
			this.migrationResource = migrationResource;
		}

	}

	private static class MigrationErrorRecord extends MigrationRecord {
		final ErrorCategory errorCategory;

		public MigrationErrorRecord(MigrationResource migrationResource,
				ErrorCategory errorCategory) {
			super(migrationResource);
			this.errorCategory = errorCategory;
		}
	}

	private static class AbstractMigrationRecord {
		String serviceName;

		public AbstractMigrationRecord(String serviceName) {
			super();
			this.serviceName = serviceName;
		}
	}

	/**
	 * The category's name is passed up as the serviceName.
	 */
	private static class AbstractMigrationErrorRecord extends AbstractMigrationRecord {
		final ErrorCategory errorCategory;
		final String errorMessage;

		public AbstractMigrationErrorRecord(ErrorCategory errorCategory,
				String errorMessage) {
			super(errorCategory.name());
			this.errorCategory = errorCategory;
			this.errorMessage = errorMessage;
		}

	}
}
