package com.ibm.team.filesystem.rcp.core.internal.compare;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class ExternalCompareToolsUtil {
	private static final boolean TRACE;

	static {
		final String KEY = "jazz.scm.externalCompare.trace"; //$NON-NLS-1$
		final String DEFAULT = Boolean.toString(false);
		TRACE = Boolean.parseBoolean(System.getProperty(KEY, DEFAULT));
	}

	protected static ArrayList<MonitorThread> monitorThreads = new ArrayList<MonitorThread>();

	protected static ArrayList<RefreshMonitorThread> refreshThreads = new ArrayList<RefreshMonitorThread>();

	/**
	 * Saves the contents of the specified input stream to the specified file and
	 * updates the specified progress monitor. The input stream is always closed and caller
	 * doesn't need to do it manually.
	 * 
	 * @param inputStream The stream containing the data
	 * @param fileToWriteTo The file to write the data to
	 * @param monitor A progress monitor to notify of progress
	 * @throws IOException
	 * @throws FileSystemException 
	 */
	public static void writeFileFromStream(InputStream inputStream, File fileToWriteTo, IProgressMonitor monitor) throws IOException, FileSystemException {
		if (inputStream == null || fileToWriteTo == null)
			throw new IllegalArgumentException();

		OutputStream os = null;
		// The total work of 4096 is reset after every chunk, so the bar moves forward without ever
		// reaching the end for streams of unknown length. It is completed only by done().
		SubMonitor progress = SubMonitor.convert(monitor, Messages.ExternalCompareToolsUtil_0, 4096);
		try {
			byte[] bytes = new byte[2048];
			int bytesRead = 0;

			os = new BufferedOutputStream(new FileOutputStream(fileToWriteTo));

			while ((bytesRead = inputStream.read(bytes)) != -1) {
				os.write(bytes, 0, bytesRead);
				progress.worked(bytesRead);
				// Keeps the remaining work at 4096 so that a large stream never uses up the
				// monitor.
				progress.setWorkRemaining(4096);
			}
		} finally {
			progress.done();

			// try to close the streams
			try {
				if (os != null)
					os.close();
			} catch (IOException exc) {
			} finally {
				// The input stream is closed even if closing the output stream failed, so the
				// caller never needs to close it. Close errors are swallowed.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException exc2) {
					}
				}
			}
		}
	}

	/**
	 * Execute a command and return immediately.
	 */
	public static void exec(final String commandArray[], final File tempDirs[], final boolean deleteTempDirsAfterExecution) throws RuntimeException {
		// A null or empty array is a no-op. The directories are passed on for deletion only when
		// deleteTempDirsAfterExecution is true.
		if (commandArray == null || commandArray.length == 0)
			return;

		exec(new ProcessBuilder(Arrays.asList(commandArray)), deleteTempDirsAfterExecution ? tempDirs : null);
	}

	/**
	 * Execute the command and return immediately.  The specified temporary directories are 
	 * deleted once the command completes.
	 * 
	 * @param command 		the compare command to execute
	 * @param dirsToDelete	files and/or directories to be deleted when the comparison is completed. (can be null)
	 */
	public static void exec(final ProcessBuilder command, final File dirsToDelete[]) throws RuntimeException {
		if (command == null || command.command().isEmpty())
			return;

		// The process runs and waits on a separate thread so this call returns at once. The thread
		// is registered so that stopAllThreads can interrupt it.
		MonitorThread t = new MonitorThread(Messages.ExternalCompareToolsUtil_1) {
			public void run() {
				try {
					TRACE("ExternalCompareToolExec MonitorThread started"); //$NON-NLS-1$
					execAndWait(command, dirsToDelete);
				} finally {
					synchronized (monitorThreads) {
						// The thread removes itself in a finally block, so the list does not keep
						// finished threads even when the command fails.
						monitorThreads.remove(this);
					}
					TRACE("ExternalCompareToolExec MonitorThread stopped"); //$NON-NLS-1$
				}
			}
		};
		t.start();
		// The thread is registered after start(). A thread that finishes very quickly may try to
		// remove itself before it was added and then stay in the list.
		synchronized (monitorThreads) {
			monitorThreads.add(t);
		}
	}

	/**
	 * Execute the command and wait.  The specified directories are deleted once the
	 * command completes.
	 * 
	 * @param command 		the compare command to execute
	 * @param dirsToDelete	files and/or directories to be deleted when the comparison is completed. (can be null)
	 */
	public static int execAndWait(final ProcessBuilder command, final File dirsToDelete[]) throws RuntimeException {
		int exitValue = 0;

		if (command == null || command.command().isEmpty())
			return exitValue;

		try {
			TRACE("ExternalCompareToolExec started"); //$NON-NLS-1$
			final Process started = command.start();
			// Both output streams are read while the tool runs, so it never blocks on a full pipe.
			// Blocks until the tool exits and its output has been read.
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final ByteArrayOutputStream err = new ByteArrayOutputStream();
			Thread outReader = drain(started.getInputStream(), out);
			Thread errReader = drain(started.getErrorStream(), err);
			started.waitFor();
			outReader.join();
			errReader.join();
			final Process p = captured(started, out, err);

			exitValue = p.exitValue();

			final String[] args = command.command().toArray(new String[command.command().size()]);

			// Log the content of the process if an error happen
			if (exitValue != 0)
				StatusUtil.log(ExternalCompareToolsUtil.class, createProcessSummaryReport(p, args));

			TRACE(createProcessSummaryReport(p, args));

		} catch (InterruptedException exc) {
			// interrupted by stopAllThreads, ignore
		} catch (Exception exc) {
			StatusUtil.log(ExternalCompareToolsUtil.class, exc);
			throw new RuntimeException("Error executing the command.", exc); //$NON-NLS-1$;
		} finally {

			// attempt to to clean up the temp files
			if (dirsToDelete != null && dirsToDelete.length > 0) {
				for (int i = 0; i < dirsToDelete.length; i++) {
					File f = dirsToDelete[i];
					if (f != null && f.exists()) {
						if (deleteDirectory(f)) {
							TRACE("Deleted the directory located at: " + f.getAbsolutePath()); //$NON-NLS-1$
						} else {
							TRACE("Could not deleted the directory located at: " + f.getAbsolutePath()); //$NON-NLS-1$
						}
					}
				}
			}

			TRACE("ExternalCompareToolExec stopped"); //$NON-NLS-1$
		}

		return exitValue;
	}

	private static Thread drain(final InputStream in, final OutputStream sink) {
		Thread t = new Thread() {
			public void run() {
				byte[] bytes = new byte[2048];
				int n;
				try {
					while ((n = in.read(bytes)) != -1)
						sink.write(bytes, 0, n);
				} catch (IOException e) {
					// ignore
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static Process captured(final Process p, final ByteArrayOutputStream out, final ByteArrayOutputStream err) {
		return new Process() {
			public OutputStream getOutputStream() { return p.getOutputStream(); }
			public InputStream getInputStream() { return new ByteArrayInputStream(out.toByteArray()); }
			public InputStream getErrorStream() { return new ByteArrayInputStream(err.toByteArray()); }
			public int waitFor() throws InterruptedException { return p.waitFor(); }
			public int exitValue() { return p.exitValue(); }
			public void destroy() { p.destroy(); }
		};
	}

	public static void execAndRefresh(final ProcessBuilder command, final IShareable monitorResource, final File dirsToDelete[],
			final IExternalCompareToolOperation postCompareOperation)
			throws RuntimeException {
		if (command == null || command.command().isEmpty())
			return;

		MonitorThread t = new MonitorThread("ExternalCompareToolExec") { //$NON-NLS-1$
					public void run() {
						try {
							TRACE("ExternalCompareToolExec MonitorThread started"); //$NON-NLS-1$
							execWaitAndRefresh(command, monitorResource, dirsToDelete, postCompareOperation);
						} finally {
							synchronized (monitorThreads) {
								monitorThreads.remove(this);
							}
							TRACE("ExternalCompareToolExec MonitorThread stopped"); //$NON-NLS-1$
						}
					}
				};
		t.start();
		synchronized (monitorThreads) {
			monitorThreads.add(t);
		}
	}

	/**
	 * Execute the command, wait for the process to complete, and monitor the monitoredResource and refresh it if modified.
	 * The dirsToDelete directories are deleted once the command completes.
	 * 
	 * @param command 					the compare command to execute
	 * @param monitorResource			resource to refresh when external command modifies this resource
	 * @param dirsToDelete				files and/or directories to be deleted when the comparison is completed. (can be null)
	 * @param postCompareOperation		an operation to perform on the file after a save has occurred within the external compare tool
	 */
	public static int execWaitAndRefresh(final ProcessBuilder command, final IShareable monitorResource, final File dirsToDelete[],
			final IExternalCompareToolOperation postCompareOperation)
			throws RuntimeException {
		int exitValue = 0;
		// The file is derived from the resource's full path as an OS string, so the polling only
		// works when that path matches the file on disk.
		final File f = new File(monitorResource.getFullPath().toOSString());
		// The refresh thread starts before the command so that saves made while the tool is open
		// are picked up.
		RefreshMonitorThread rt = new RefreshMonitorThread("RefreshMonitor", f, monitorResource, postCompareOperation); //$NON-NLS-1$
		rt.start();
		synchronized (refreshThreads) {
			refreshThreads.add(rt);
		}

		try {
			exitValue = execAndWait(command, dirsToDelete);
		} catch (Exception exc) {
			StatusUtil.log(ExternalCompareToolsUtil.class, exc);
			throw new RuntimeException("Error executing the command.", exc); //$NON-NLS-1$;
		} finally {
			// The poller is told to stop before the final refresh below. It may still finish one
			// more iteration within 100 ms.
			rt.dispose();

			// attempt to do a final refresh to ensure the resource is synchronized
			try {
				// A last refresh catches changes the poller missed between its final check and
				// disposal. Failures are ignored.
				refresh(monitorResource, new NullProgressMonitor());
			} catch (FileSystemException e) {
				// ignore
			}
		}

		return exitValue;
	}

	/**
	 * Creates a summary report for the given process.
	 * 
	 * @param p The process to create the report from
	 * @param commandArray String array to run for this process
	 * @return Returns a summary report for the given process
	 * @throws IOException
	 */
	public static String createProcessSummaryReport(Process p, String[] commandArray) throws IOException {
		final String NEW_LINE = System.getProperty("line.separator"); //$NON-NLS-1$

		StringBuffer report = new StringBuffer();

		// print process exit value
		report.append(NLS.bind(Messages.ExternalCompareToolsUtil_5, p.exitValue()));

		report.append(NEW_LINE);
		report.append(NEW_LINE);

		// print process standard output
		InputStream inStream = p.getInputStream();
		InputStreamReader inStreamReader = new InputStreamReader(inStream);
		BufferedReader inBufferedReader = new BufferedReader(inStreamReader);

		report.append(Messages.ExternalCompareToolsUtil_6);
		report.append(NEW_LINE);

		StringBuffer standardOutput = new StringBuffer();
		try {
			String standardOutputLine;
			while ((standardOutputLine = inBufferedReader.readLine()) != null) {
				// Line separators are dropped, so multi-line output is joined into one line.
				standardOutput.append(standardOutputLine);
			}
		} catch (IOException e) {
			// do nothing
		}

		if (standardOutput.length() > 0) {
			report.append(standardOutput);
		} else {
			report.append(Messages.ExternalCompareToolsUtil_7);
		}

		inBufferedReader.close();
		inStreamReader.close();
		inStream.close();

		report.append(NEW_LINE);
		report.append(NEW_LINE);

		// print process error output
		InputStream errorStream = p.getErrorStream();
		InputStreamReader errorStreamReader = new InputStreamReader(errorStream);
		BufferedReader errorBufferedReader = new BufferedReader(errorStreamReader);

		report.append(Messages.ExternalCompareToolsUtil_8);
		report.append(NEW_LINE);

		StringBuffer errorOutput = new StringBuffer();
		try {
			String errorOutputLine;
			while ((errorOutputLine = errorBufferedReader.readLine()) != null) {
				errorOutput.append(errorOutputLine);
			}
		} catch (IOException e) {
			// do nothing
		}

		if (errorOutput.length() > 0) {
			report.append(errorOutput);
		} else {
			report.append(Messages.ExternalCompareToolsUtil_7);
		}

		errorBufferedReader.close();
		errorStreamReader.close();
		errorStream.close();

		report.append(NEW_LINE);
		report.append(NEW_LINE);

		// print process arguments
		report.append(Messages.ExternalCompareToolsUtil_9);
		report.append(NEW_LINE);
		report.append(java.util.Arrays.toString(commandArray));

		return report.toString();
	}

	/**
	 * Stops all running processes
	 */
	public static void stopAllThreads() {

		// Interrupting a monitor thread ends its process wait, but the process itself is not
		// destroyed.
		if (monitorThreads != null) {
			synchronized (monitorThreads) {
				for (Iterator<MonitorThread> iter = monitorThreads.iterator(); iter.hasNext();) {
					MonitorThread t = iter.next();
					try {
						t.interrupt();
					} catch (Exception exc) {
					}
				}
			}
		}

		if (refreshThreads != null) {
			synchronized (refreshThreads) {
				for (Iterator<RefreshMonitorThread> iter = refreshThreads.iterator(); iter.hasNext();) {
					RefreshMonitorThread t = iter.next();
					try {
						// The refresh thread is disposed before it is interrupted. The interrupt
						// wakes it from its sleep, and dispose makes the loop end.
						t.dispose();
						t.interrupt();
					} catch (Exception exc2) {
					}
				}
			}
		}

	}

	private static void refresh(IShareable monitorResource, IProgressMonitor iProgressMonitor) throws FileSystemException {
		LocalChangeManager.getInstance()
				.refreshChanges(monitorResource, ILocalChangeManager.RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN, iProgressMonitor);
	}

	private static class MonitorThread extends Thread {
		public MonitorThread() {
			super();
		}

		public MonitorThread(String name) {
			super(name);
		}

		public synchronized void start() {
			super.start();
		}
	}

	/**
	 * Polls one file every 100 ms and refreshes the shareable whenever the file's modification
	 * time or size changes, until it is disposed.
	 */
	private static class RefreshMonitorThread extends Thread {
		private final File file;
		private long lastMod;
		private long length;
		IExternalCompareToolOperation postCompareOperation;
		protected boolean dispose = false;
		private final Object sync = new Object();
		private final IShareable shareable;

		public RefreshMonitorThread(String name, File file, final IShareable monitorResource,
				IExternalCompareToolOperation postCompareOperation) {
			super();
			this.file = file;
			this.shareable = monitorResource;
			this.postCompareOperation = postCompareOperation;

			// The baseline is taken at construction, so only changes made after this point trigger
			// a refresh.
			if (file != null && file.exists()) {
				lastMod = file.lastModified();
				length = file.length();
			}
		}

		public void dispose() {
			synchronized (sync) {
				dispose = true;
			}
		}

		public synchronized void start() {
			synchronized (sync) {
				// Clears the flag at start. A dispose() that arrives before start() is therefore
				// lost and the thread polls until interrupted.
				dispose = false;
			}
			super.start();
		}

		public boolean toBeDisposed() {
			synchronized (sync) {
				return dispose;
			}
		}

		public void run() {
			try {
				// If the file does not exist when the thread starts, there is nothing to poll and
				// the thread ends at once.
				if (file != null && file.exists()) {
					TRACE("RefreshResourceMonitorThread started on resource: " + file.getAbsolutePath()); //$NON-NLS-1$
					// poll the file and refresh whenever its modification date or size changes
					do {
						Thread.sleep(100);

						// A deleted file does not trigger a refresh, and the baseline is kept
						// until the file reappears.
						if (file.exists() && (file.lastModified() != lastMod || file.length() != length)) {
							lastMod = file.lastModified();
							length = file.length();
							refresh(shareable, new NullProgressMonitor());
							if (postCompareOperation != null) {
								// Runs on every detected change, so a tool that saves several
								// times triggers it several times.
								postCompareOperation.doPostSaveOperation();
							}
						}
					} while (!toBeDisposed());
				}

				TRACE("RefreshResourceMonitorThread stopped on resource: " + (file == null ? "null" : file.getAbsolutePath())); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (InterruptedException e) {
			} catch (Exception exc) {
				StatusUtil.log(this, exc);
			} finally {
				synchronized (refreshThreads) {
					// The thread always removes itself from the list, even when the poll stopped
					// on an exception.
					refreshThreads.remove(this);
				}
			}
		}
	}

	/**
	 * 
	 * @param normalString
	 * @return string with double quotes around it
	 */
	public static String addQuotes(String normalString) {
		// No escaping is done. A quote inside normalString ends the quoted section early when the
		// result is parsed by createCommandArray.
		return "\"" + normalString + "\""; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the linux or windows parameter prefix "-" or "/"
	 */
	public static final String getCmdLineParameterPrefix() {
		if (isMSWindows())
			return "/"; //$NON-NLS-1$
		return "-"; //$NON-NLS-1$
	}

	/**
	 * @return Returns true if the operating system is Microsoft Windows
	 */
	public static boolean isMSWindows() {
		return "win32".equals(Platform.getOS()); //$NON-NLS-1$
	}

	/**
	 * @return Returns true if the operating system is 64-bit Microsoft Windows
	 */
	public static boolean isMSWindows64Bit() {
		if (isMSWindows()) {
			// This environment variable exists on 64-bit Windows, including for 32-bit processes,
			// so the check is about the OS and not about the JVM.
			if (System.getenv("ProgramFiles(x86)") != null) //$NON-NLS-1$
				return true;
		}
		return false;
	}

	/**
	 * Get a base temp path, create it if it doesn't exist.
	 * 
	 * @return Returns the base temporary directory.
	 * @throws FileSystemException 
	 */
	public static File getBaseTempDirectory() throws FileSystemException {
		// Uses java.io.tmpdir and creates it if needed. Failing to create it throws
		// FileSystemException.
		File tmp = new File(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$

		if (!tmp.exists()) {
			boolean success = tmp.mkdirs();
			if (!success) {
				throw new FileSystemException(NLS.bind(Messages.ExternalCompareToolsUtil_3, tmp.getAbsolutePath()));
			}
		}

		return tmp;
	}

	/**
	 * Creates and returns a uniquely named temp directory under the base temp directory.
	 * Callers are responsible for deleting this directory when they are done.
	 * 
	 * @return Returns the absolute path of the directory that was created.
	 * @throws FileSystemException 
	 */
	public static String getNewTempDirectoryPath() throws FileSystemException {
		File baseDirectory = getBaseTempDirectory();

		File uniqueDirectory = null;

		int i = 1;

		// Retries up to 99999 times if a generated name already exists. Each attempt uses a new
		// UUID, so a collision is unlikely.
		while (i < 100000) {
			uniqueDirectory = new File(baseDirectory.getAbsolutePath() + File.separator + "RTC" + UUID.generate().getUuidValue()); //$NON-NLS-1$

			if (!uniqueDirectory.exists()) {
				boolean success = uniqueDirectory.mkdirs();
				if (!success) {
					throw new FileSystemException(NLS.bind(Messages.ExternalCompareToolsUtil_3, uniqueDirectory.getAbsolutePath()));
				}

				// Deletion at JVM exit succeeds only if the directory is empty by then, so callers
				// still have to remove its contents.
				uniqueDirectory.deleteOnExit();
				break;
			} else {
				i++;
			}
		}

		// Reached when every attempt collided. uniqueDirectory is then an existing path that was
		// not created here, so this check does not detect the case.
		if (!uniqueDirectory.exists()) {
			throw new FileSystemException(NLS.bind(Messages.ExternalCompareToolsUtil_4, baseDirectory.getAbsolutePath()));
		}

		// A trailing separator is appended so that callers can add file names directly.
		return uniqueDirectory.getAbsolutePath() + File.separator;
	}

	/**
	 * Recursively delete a file or directory.
	 * 
	 * @param dir the file or directory to delete
	 * @return true if the file or directory was deleted or no longer exists
	 */
	public static boolean deleteDirectory(File dir) {
		// Deleting a file will succeed if it is not a directory
		if (!dir.delete()) {
			// A failed delete of a path that no longer exists still counts as success.
			if (!dir.exists()) {
				return true;
			}

			if (dir.isDirectory()) {
				String[] children = dir.list();
				// list() returns null if the directory cannot be read, which throws
				// NullPointerException here.
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteDirectory(new File(dir, children[i]));
					if (!success) {
						// Stops at the first child that cannot be deleted, leaving the rest in
						// place.
						return false;
					}
				}
			}

			// A folder should be empty when we get here so attept to delete it
			// again
			return dir.delete();
		}
		return true;
	}

	/**
	 * Provides the array representation of the command that should be executed for a 2 way compare, passing 
	 * in all the necessary environment variables
	 * @param rawCommand composite command string to have environment variables replaced for (can be empty)
	 * @param filePath1 path of local file
	 * @param fileTitle1 title of local file to display in compare
	 * @param filePath2 path of remote file
	 * @param fileTitle2 title of remote file to display in compare
	 * @param mergePath path of file to save merge, may be same as local
	 * @param mergeTitle title of merge file to display in compare
	 * @return String[] of commands
	 */
	public static String[] get2WayCommand(String rawCommand, String filePath1, String fileTitle1, String filePath2, String fileTitle2, String mergePath,
			String mergeTitle) {
		Map<String, String> variables = getVariables(filePath1, fileTitle1, filePath2, fileTitle2, null, null, mergePath, mergeTitle);
		return createCommandArray(rawCommand, variables);
	}

	/**
	 * Provides the array representation of the command that should be executed for a 3 way merge, passing 
	 * in all the necessary environment variables
	 * @param rawCommand composite command string to have environment variables replaced for (can be empty)
	 * @param filePath1 path of local file
	 * @param fileTitle1 title of local file to display in compare
	 * @param filePath2 path of remote file
	 * @param fileTitle2 title of remote file to display in compare
	 * @param ancestorFilePath path of ancestor file
	 * @param ancestorTitle title of ancestor file to display in compare
	 * @param mergePath path of file to save merge, may be same as local
	 * @param mergeTitle title of merge file to display in compare
	 * @return String[] of commands
	 */
	public static String[] get3WayCommand(String rawCommand, String filePath1, String fileTitle1, String filePath2, String fileTitle2, String ancestorFilePath,
											String ancestorTitle, String mergePath, String mergeTitle) {
		Map<String, String> variables = getVariables(filePath1, fileTitle1, filePath2, fileTitle2, ancestorFilePath, ancestorTitle, mergePath, mergeTitle);
		return createCommandArray(rawCommand, variables);
	}

	/**
	 * Generate the all the available variables that can be used to build a command string, note that ancestor is not supported on a 
	 * 2 way compare.
	 * @param filePath1 path of local file
	 * @param fileTitle1 title of local file to display in compare
	 * @param filePath2 path of remote file
	 * @param fileTitle2 title of remote file to display in compare
	 * @param ancestorFilePath path of ancestor file
	 * @param ancestorTitle title of ancestor file to display in compare
	 * @param mergePath path of file to save merge, may be same as local
	 * @param mergeTitle title of merge file to display in compare
	 * @return Map of variable names to their values
	 */
	private static Map<String, String> getVariables(String filePath1, String fileTitle1, String filePath2, String fileTitle2, String ancestorFilePath,
			String ancestorTitle, String mergePath, String mergeTitle) {
		// Only keys with non-null values are added. An unmatched placeholder such as
		// ${ancestorFilePath} in a 2-way command stays in the argument as literal text.
		Map<String, String> variables = new HashMap<String, String>(8);

		if (filePath1 != null)
			variables.put("${file1Path}", filePath1); //$NON-NLS-1$
		if (fileTitle1 != null)
			variables.put("${file1Title}", fileTitle1); //$NON-NLS-1$
		if (filePath2 != null)
			variables.put("${file2Path}", filePath2); //$NON-NLS-1$
		if (fileTitle2 != null)
			variables.put("${file2Title}", fileTitle2); //$NON-NLS-1$
		if (mergePath != null)
			variables.put("${mergeFilePath}", mergePath); //$NON-NLS-1$
		if (mergeTitle != null)
			variables.put("${mergeFileTitle}", mergeTitle); //$NON-NLS-1$
		if (ancestorFilePath != null)
			variables.put("${ancestorFilePath}", ancestorFilePath); //$NON-NLS-1$
		if (ancestorTitle != null)
			variables.put("${ancestorFileTitle}", ancestorTitle); //$NON-NLS-1$

		return variables;
	}

	/**
	 * Given a raw command string create an array representation as well as replacing environment variables keys with variable values.
	 * @param rawCommand composite string to replace environment variables (if any) in and parse into array
	 * @param variables map of environment variable keys to environment variable values to be replaced in rawCommand
	 * @return array representation of command with environment variables replaced with their corresponding values
	 */
	private static String[] createCommandArray(String rawCommand, Map<String, String> variables) {
		// The array is split first and then substituted, so the quotes around variables in the raw
		// command only control splitting and never reach the tool.
		final String[] commandArray = createCommandArray(rawCommand);

		// replace any envs in command array
		return replaceVariables(commandArray, variables);
	}

	/**
	 * Replaces all occurrences of each variable key found in the commandArray with its given variable value.
	 * @param commandArray array of strings which represents a command to execute (will be updated)
	 * @param variables map of environment variable keys to environment variable values to be replaced
	 * @return command array with env variables replaced with their corresponding values
	 */
	private static String[] replaceVariables(String[] commandArray, Map<String, String> variables) {
		// replace any env vars in command array
		for (int i = 0; i < commandArray.length; i++) {
			// Each value is inserted literally and substituted in map order. If a value itself
			// contains another variable key, whether that key is also replaced depends on HashMap
			// iteration order.
			for (Iterator<Map.Entry<String, String>> iter = variables.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<String, String> entry = iter.next();
				// Substitution runs after splitting, so a path with spaces stays a single argument
				// even when its variable was not quoted.
				commandArray[i] = commandArray[i].replace(entry.getKey(), entry.getValue());
			}
		}

		return commandArray;
	}

	/**
	 * This function is meant to break a command string into an array and respect the double quotes around the space separated 
	 * command parameters that need to be kept together as one string in the array as well as support the escape '\"' to literal quote.
	 * Multiple spaces outside double quotes are treated as one separator and removed.
	 * 
	 * For example this string will be parsed correctly:
	 * "\"c:\\directory with space\\first\\asdf.exe\" filename1 filename2"
	 * into this:
	 * "c:\directory with space\first\asdf.exe", "filename1", "filename2"
	 * 
	 * and vice versa
	 * "c:\\directory with space\\first nospace\file\asdf.exe arg1 arg2"
	 * converted to
	 * "c:\\directory", "with", "space\first", "nospace\file\asdf.exe", "arg1", "arg2"
	 * 
	 * @param unprocessedStr composite string to break down into array
	 * @return parsed string array of the unprocessedStr passed in
	 */
	public static String[] createCommandArray(String unprocessedStr) {
		// Parses a command line into arguments with a small state machine. START is outside
		// quotes, INSIDEPARAM is inside a quoted argument, END is just after its closing quote,
		// and the PENDING states hold a backslash until the next character decides what it means.
		// For example, a\"b "c d" becomes the two arguments a"b and c d.
		final int START = 0;
		final int INSIDEPARAM = 1;
		final int PENDINGINSIDEPARAM = 2;
		final int END = 3;
		final int PENDINGEND = 4;

		int currentState = START;

		StringBuffer buffer = new StringBuffer(100);
		List<String> params = new LinkedList<String>();
		// A null command string throws NullPointerException here.
		int eol = unprocessedStr.length();

		for (int i = 0; i < eol; i++) {
			char curChar = unprocessedStr.charAt(i);
			if (Character.isWhitespace(curChar)) {
				if (currentState == START) {
					if (buffer.length() > 0) {
						params.add(buffer.toString());
						buffer.setLength(0);
					}
				} else if (currentState == END) {
					// Text that directly follows a closing quote is added to the same argument, so
					// "a b"c gives the single argument a bc.
					params.add(buffer.toString());
					buffer.setLength(0);
					currentState = START;
				} else if (currentState == PENDINGEND) {
					// deal with composite string that ends with one backslash character
					buffer.append('\\');

					params.add(buffer.toString());
					buffer.setLength(0);
					currentState = START;
				} else if (currentState == PENDINGINSIDEPARAM) {
					// deal with trailing \ before possible translation back to \" because there is a following space
					currentState = INSIDEPARAM;
					// A backslash followed by whitespace inside quotes is not an escape, so both
					// characters are kept as written.
					buffer.append('\\');
					buffer.append(curChar);
				} else if (currentState == INSIDEPARAM) {
					buffer.append(curChar);
				}
			} else if (curChar == '\\') {
				if (currentState == START) {
					// A backslash as the very last character is kept literally and ends the scan.
					if (++i >= eol) { // deal with trailing \ before possible translation after end of string
						buffer.append('\\');
						break;
					}
					char nextChar = unprocessedStr.charAt(i);
					if (nextChar == '"' || nextChar == '\\') {
						// \" or \\ excluding space case
						buffer.append(nextChar);
					} else if (Character.isWhitespace(nextChar)) {
						// previous was \ character, need to add and look at whitespace on next iteration
						buffer.append(curChar);
						// Step back so that the whitespace is handled on the next pass and still
						// acts as a separator, leaving the backslash as part of the current
						// argument.
						i--;
					} else {
						// \ non-space
						buffer.append(curChar);
						buffer.append(nextChar);
					}
				} else if (currentState == INSIDEPARAM) {
					// start of escape char inside quoted parameter
					currentState = PENDINGINSIDEPARAM;
				} else if (currentState == PENDINGINSIDEPARAM) {
					// deal with \\ inside quoted parameter
					buffer.append('\\');
					currentState = INSIDEPARAM;
				} else if (currentState == END) {
					currentState = PENDINGEND;
				} else if (currentState == PENDINGEND) {
					// deal with \\\ (after second \ is at the end of the string)
					buffer.append('\\');
					currentState = END;
				}
			} else if (curChar == '"') {
				if (currentState == START) {
					currentState = INSIDEPARAM;
				} else if (currentState == INSIDEPARAM) {
					currentState = END;
				} else if (currentState == END) {
					// fall through
				} else if (currentState == PENDINGEND) {
					// only empty tokens \" will occur at the end of the string (not in the middle)
					buffer.append('"');
					currentState = END;
				} else if (currentState == PENDINGINSIDEPARAM) {
					// inside \" so change back to quote character
					buffer.append('"');
					currentState = INSIDEPARAM;
				}
			} else {
				if (currentState == PENDINGINSIDEPARAM) {
					// deal with \ before non-space on next iteration
					buffer.append('\\');
					currentState = INSIDEPARAM;
				} else if (currentState == PENDINGEND) {
					// deal with \ before non-space at the end of string
					buffer.append('\\');
					currentState = END;
				}
				buffer.append(curChar);
			}
		}

		// Input ending while still inside quotes is not an error. The unterminated argument is
		// kept as it is.
		if (currentState == INSIDEPARAM) {
			// An empty quoted argument such as "" is kept here at end of input. Later arguments
			// are added only when the buffer is non-empty, so "" anywhere else is dropped.
			params.add(buffer.toString());
		} else if (currentState == PENDINGINSIDEPARAM || currentState == PENDINGEND) {
			// deal with \ before the end of string
			buffer.append('\\');
			params.add(buffer.toString());
		} else if (buffer.length() != 0) {
			// Trailing whitespace leaves the buffer empty, so it adds no empty argument. Empty or
			// all-blank input therefore yields an empty array.
			params.add(buffer.toString());
		}

		return params.toArray(new String[0]);
	}

	/**
	 * Writes to standard output only when the jazz.scm.externalCompare.trace system property is
	 * true, which is read once when the class is loaded.
	 */
	private static void TRACE(String message) {
		if (TRACE) {
			System.out.println("ExternalCompareToolsUtil: " + message); //$NON-NLS-1$
		}
	}
}
