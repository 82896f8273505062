/*
 * Scheduled task that moves change events, stored as files by LogFeedAppender, into the
 * repository. Each run lists files with the appender's extension in its log directory and sorts
 * them by name. It then demarshals each file into a ChangeEvent, saves it through
 * IChangeEventService and deletes the file once saved. The first file that fails stops the run,
 * leaving it and later files for a later run. runTask then logs a warning and skips
 * appender.taskDone().
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;

@AwareOfApplicationMigrationMode
public class LogChangeEventAppenderTask extends AbstractAutoScheduledTask {

	public final static String TASK_ID = "LogChangeEventAppenderTask";
	/**
	 * Files are processed in lexical order of their names.
	 */
	private final static Comparator<File> comparator = new Comparator<File>() {
		public int compare(File o1, File o2) {
			return o1.getName().compareTo(o2.getName());
		}
	};
	private final static FilenameFilter filter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			if (name.endsWith("." + LogFeedAppender.FILE_EXTENSION)) {
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * A file that cannot be demarshalled is renamed with a "-broken" suffix. Its name then no
	 * longer ends in the log extension, so the filter skips it in later runs. If the rename fails,
	 * the message names the original file.
	 */
	private ChangeEvent getChangeEvent(Marshaller marshaller, File file) throws TeamRepositoryException, IOException {
		FileInputStream input = new FileInputStream(file);
		try {
			return (ChangeEvent) marshaller.demarshalInputStreamToObject(input, Charset.forName(LogFeedAppender.ENCODING));
		} catch (MarshallingException e) {
			File brokenFile = new File(file.getParentFile(), file.getName() + "-broken");
			// The stream is closed before the rename, because an open file may not be renamable on
			// some platforms. Closing it again in the finally is harmless for FileInputStream.
			input.close();
			File keptFile = file.renameTo(brokenFile) ? brokenFile : file;
			String message = NLS.bind(Messages.getServerString("LogChangeEventAppenderTask.LogFiledCouldNotBeDemarshaled"), keptFile.getAbsolutePath());
			throw new TeamRepositoryException(message, e);
		} finally {
			input.close();
		}
	}

	/**
	 * Looks for a stored item whose handle equals the event. Any returned row means the event is
	 * already in the repository.
	 */
	private boolean changeEventAlreadySaved(ChangeEvent event) throws TeamRepositoryException {
		BaseChangeEventQueryModel.ChangeEventQueryModel qm = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(qm);
		query.filter(qm._eq(query.newItemHandleArg()));
		IItemQueryResult aResult = null;
		try {
			aResult = getQueryService().queryItems(query, new Object[] { event });
			return aResult.hasNext();
		} finally {
			if (aResult != null) {
				aResult.close();
			}
		}
	}

	public void saveChangeEventsForLogEntries(LogFeedAppender appender) throws TeamRepositoryException {
		File logDir = appender.getLogDirectory();
		Marshaller marshaller = appender.getMarshaller();
		File[] files = logDir.listFiles(filter);
		if (files != null) {
			Arrays.sort(files, comparator);
			for (File file : files) {
				try {
					ChangeEvent event = getChangeEvent(marshaller, file);
					try {
						getChangeEventService().save(event);
					} catch (TeamRepositoryException e) {
						// If the save failed but the event already exists, the file is deleted so
						// it is not retried on every run. The error is still rethrown and ends the
						// run.
						if (changeEventAlreadySaved(event)) {
							file.delete();
						}
						throw e;
					}
					file.delete();
				} catch (Exception e) {
					throw new TeamRepositoryException(Messages.getServerString("LogChangeEventAppenderTask.FailedToCreateChangeEvent"), e);
				}
			}
		} else {
			// listFiles returns null when the directory does not exist or cannot be read, so that
			// case only logs a warning.
			String message = NLS.bind(Messages.getServerString("LogChangeEventAppenderTask.FailedToListChangeEvents"), logDir);
			getLog().warn(message);

		}
	}

	@Override
	protected void runTask() throws TeamRepositoryException {
		LogFeedAppender appender;
		try {
			appender = LogFeedAppender.getInstance();
		} catch (IOException e) {
			throw new TeamRepositoryException(Messages.getServerString("LogChangeEventAppenderTask.FailedToInitializeAppender"), e);
		}
		try {
			saveChangeEventsForLogEntries(appender);
			// Reached only when every file was handled without an error.
			appender.taskDone();
		} catch (TeamRepositoryException e) {
			getLog().warn(Messages.getServerString("LogChangeEventAppenderTask.ExceptionSavingLogEntries"), e);
		}
	}

	private IChangeEventService getChangeEventService() {
		return getService(IChangeEventService.class);
	}

	private IServerQueryService getQueryService() {
		return getService(IServerQueryService.class);
	}

	@Override
	public String getTaskId() {
		return TASK_ID;
	}

}
