/*
 * Listens to a z/OS Ant build and turns the compiler's SYSXMLSD diagnostics into compile
 * contributions on the build result. messageLogged watches log text on each thread. It records the
 * current project from source-file messages, adds return codes to a shared collection, and
 * remembers the dataset being built from CRHTC1539I messages. When the compile-result message
 * appears, it copies the SYSXMLSD DD into a temporary XML file. taskFinished on the same thread
 * parses that file and files each message source under its project and folder, or under an
 * unresolved placeholder, and may fail the build on errors. buildFinished flushes queued log
 * messages, prints optional per-task timings, publishes any collected contributions and shuts down
 * the shared executor.
 */
package com.ibm.team.enterprise.zos.build.ant.listener;

import com.ibm.jzos.ZFile;
import com.ibm.team.build.common.BuildItemFactory;
import com.ibm.team.build.common.model.BuildStatus;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.build.common.model.ICompileContribution;
import com.ibm.team.build.common.model.ICompilePackage;
import com.ibm.team.build.common.model.ICompileSource;
import com.ibm.team.build.internal.publishing.ContentPublisher;
import com.ibm.team.enterprise.build.ant.CompilationProblem;
import com.ibm.team.enterprise.build.ant.CompileContributionUtility;
import com.ibm.team.enterprise.build.ant.FileInfoRecord;
import com.ibm.team.enterprise.build.ant.tasks.InitTask;
import com.ibm.team.enterprise.build.common.buildreport.ReturnCodeResource;
import com.ibm.team.enterprise.build.common.buildreport.ReturnCodeResourceCollection;
import com.ibm.team.enterprise.zos.build.ant.internal.messages.Messages;
import com.ibm.team.enterprise.zos.build.ant.internal.utils.EBCDICFilterInputStream;
import com.ibm.team.enterprise.zos.build.ant.internal.utils.ErrorMessages;
import com.ibm.team.enterprise.zos.build.ant.internal.utils.SubProcessMacroExec;
import com.ibm.team.enterprise.zos.build.ant.internal.utils.SubProcessManager;
import com.ibm.team.enterprise.zos.build.ant.internal.utils.ZOS;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.teamz.build.ant.jni.Executable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.SubBuildListener;
import org.apache.tools.ant.Task;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.osgi.util.NLS;

public class ZosErrorMessageFileListener implements SubBuildListener {
    /**
     * Header line printed above the timing table in buildFinished when task statistics are
     * enabled.
     */
    public static final String PERFORMANCE_STATISTICS_TITLE = "[Performance statistics per task type]"; //$NON-NLS-1$
    
    /**
     * Message id whose appearance in the log makes messageLogged capture the SYSXMLSD DD into a
     * temporary file.
     */
    private static final String COMPILE_RESULT_MSG_ID = "CRHTC1656I";
    
    /**
     * Marks a source-file log line; messageLogged stores everything between "component=" and "
     * dataset=" as the thread's project name, so "(source file) component=C1 project=P1 dataset=X"
     * yields "C1 project=P1".
     */
    public static final String SOURCE_FILE_LOG_PREFIX = "(source file) component=";
    public static final String SOURCE_FILE_LOG_PROJECT = " project=";
    public static final String SOURCE_FILE_LOG_DATASET = " dataset=";
    
    /**
     * Markers of a return-code log line; messageLogged accepts the line only when rc=, component=,
     * project= and dataset= appear in that order.
     */
    public static final String RETURN_CODE_LOG_PREFIX = "(return code) rc=";
    public static final String RETURN_CODE_LOG_COMPONENT = " component=";
    public static final String RETURN_CODE_LOG_PROJECT = " project=";
    public static final String RETURN_CODE_LOG_DATASET = " dataset=";

    private static final String COMPILE = "compile"; //$NON-NLS-1$ 
    private static final String XML_EXTENSION = ".xml"; //$NON-NLS-1$
    
	/**
	 * DD name that holds the compiler's XML diagnostics; it is also the name used for the
	 * published copy of a file that fails validation.
	 */
	private static final String SYSXMLSD = "SYSXMLSD";
	
	/**
	 * Prefix that lets ZFile open an allocated DD by name rather than a dataset.
	 */
	private static final String DD_PREFIX = "//DD:"; //$NON-NLS-1$
	
	/**
	 * Encoding of the rewritten temporary XML file and of the content published from it.
	 */
	private static final String UTF_8 = "UTF-8";
	
	/**
	 * Splits a dataset name into qualifier folder and member: "HLQ.COBOL(PROG1)" gives zFolder
	 * "COBOL" and member "PROG1", while a name without a bracket pair is sequential and the whole
	 * name becomes the member.
	 */
	class PdsFileInfo{
		protected String pds = ""; //$NON-NLS-1$
		protected String zFolder = ""; //$NON-NLS-1$
		protected String member = ""; //$NON-NLS-1$
		
		protected boolean isSequentialFile;
		
		/**
		 * 
		 * @param pds dataset name, including member if needed
		 */
		protected PdsFileInfo(String pds){
			 // Null is rejected here; the empty string is allowed and gives a sequential entry
			 // with empty pds and member, which is how "no current dataset" is represented.
			 Assert.isNotNull(pds);
			 this.pds = pds.trim();
			 separateFolderAndMember(this.pds);
		}
		
		/**
		 * Compares the whole trimmed name, member included and ignoring case, so two members of
		 * one PDS count as different datasets.
		 */
		protected boolean isSamePds(PdsFileInfo pdsFileInfo){
			if ((pdsFileInfo!=null) && (pds.equalsIgnoreCase(pdsFileInfo.pds))){
				return true;
			}
			return false;	
		}
		
		/**
		 * Both fields are reset first, so a bracketed name with no dot before the bracket leaves
		 * zFolder and member empty.
		 */
		private void separateFolderAndMember(String pdsMember){
			zFolder=""; //$NON-NLS-1$
			member=""; //$NON-NLS-1$
			
			int openBracketIndex=pdsMember.indexOf("("); //$NON-NLS-1$
			// The closing bracket is searched only after the opening one; with no "(" the search
			// starts from 0, but the name is then treated as sequential anyway.
			int closedBracketIndex=pdsMember.indexOf(")", openBracketIndex); //$NON-NLS-1$
			
			isSequentialFile = (openBracketIndex == -1 || closedBracketIndex == -1);
			
			if (isSequentialFile){
				member = pdsMember;	
			}else{
				int lastDotIndex=pdsMember.lastIndexOf(".", openBracketIndex); //$NON-NLS-1$

				if (lastDotIndex > -1){
					zFolder = pdsMember.substring(lastDotIndex + 1, openBracketIndex);
					member = pdsMember.substring(openBracketIndex + 1, closedBracketIndex);
				}
			}
		}
	}

    static {
        // Runs once when the class loads, so the team platform and build model are ready before
        // any repository fetch or publish.
        if (!TeamPlatform.isStarted()) {
            TeamPlatform.startup();
        }
        BuildItemFactory.initializeBuildPackage();
    }

    /**
     * Build result fetched on first use by getBuildResult and then kept for the life of the
     * listener.
     */
    private IBuildResult fBuildResult = null;
    /**
     * Highest severity seen in the file being processed; reset to -1 per file, raised while
     * messages are added, and compared with SEVERITY_ERROR by checkShouldBuildFail.
     */
    private int highestSev = 0;
    /**
     * Set from the project property buildResultUUID just before a file is processed;
     * getBuildResultHandle depends on it.
     */
    protected String buildResultUUID = null;
    private final char information = 'I';
    private final char warning = 'W';
    /**
     * Severities are kept as strings and turned into numbers with Integer.parseInt when compared,
     * giving the order 0 < 1 < 2.
     */
    private final String SEVERITY_INFO = "0"; //$NON-NLS-1$
    private final String SEVERITY_WARNING = "1"; //$NON-NLS-1$
    private final String SEVERITY_ERROR = "2"; //$NON-NLS-1$
    /**
     * Synchronized list because several task threads can add compile contributions to it, and
     * buildFinished publishes all of them at once.
     */
    protected Collection<IBuildResultContribution> contributions = Collections
            .synchronizedList(new LinkedList<IBuildResultContribution>());
    /**
     * One compile contribution per project name, plus one under UNRESOLVED_PLACE_HOLDER, so later
     * files of the same project reuse the existing contribution tree.
     */
    protected Map<String, ICompileContribution> projects = new Hashtable<String, ICompileContribution>();
    private static final String UNRESOLVED_PLACE_HOLDER="unresolvedPlaceHolder";
    
    /**
     * Per-thread project from the last source-file message, "" until one arrives; it becomes the
     * key for direct-source contributions and the project of return-code resources.
     */
    private ThreadLocal<String> currentProjectName = new ThreadLocal<String>() {
        protected String initialValue() {
            return "";
        }
    };
    /**
     * Per-thread temporary XML file created on the compile-result message and consumed and deleted
     * by taskFinished on the same thread; null when nothing is pending.
     */
    private ThreadLocal<File> compileXML = new ThreadLocal<File>();
    private String COMPILE_CONTRIBUTION_XML = "compileContribution.xml";
    
    /**
     * Messages to log 
     */
    private Map<String, Integer> messagesToLog = new LinkedHashMap<String, Integer>();
    
    /**
     * Message id whose text names the dataset now being built; see parsePDSMemberFromMessage1539I.
     */
    private static final String CRHTC1539I = "CRHTC1539I";
    
	/**
	 * Task stats enabled
	 */
	private boolean taskStatsEnabled;

	/**
	 * Task start time map
	 */
	private Map<String, Long> startTimeMap = new Hashtable<String, Long>();

	/**
	 * Number of calls map
	 */
	private Map<String, Integer> numberOfCallsMap = new Hashtable<String, Integer>();

	/**
	 * Total time map
	 */
	private Map<String, Long> totalTimeMap = new Hashtable<String, Long>();
	
	/**
	 * Dataset named by this thread's last CRHTC1539I message; there is no initial value, so the
	 * feedback methods that read its pds or member need such a message to have been seen on this
	 * thread first.
	 */
	private ThreadLocal <PdsFileInfo> currentPdsFile = new ThreadLocal <PdsFileInfo> ();
	
	/**
	 * Copies the DD lines into xmlFile as UTF-8 under exactly one XML declaration, one banner
	 * comment and one BUILD root, dropping every declaration, processing instruction, BUILD tag,
	 * banner line and plicomp DOCTYPE found in the input. Returns true only when at least one
	 * input line was read.
	 */
	private boolean prepareXMLFileForParsing(File xmlFile, String dsXMLFileName, InputStream ins, BuildEvent event) {

		String xmlQuestionMarkBeginTag = "<?";
		String xmlHeaderLine1 = "<?xml";
		String buildTag = "<BUILD>"; //$NON-NLS-1$
		String endbuildTag = "</BUILD>"; //$NON-NLS-1$

		String headerLine1 = "<?xml version=\"1.0\" standalone=\"yes\"?>";
		String alternateHeaderLine2 = "DOCTYPE plicomp SYSTEM \"plicomp.dtd\">";
		String alternateHeaderLine3 = "DOCTYPE plicomp SYSTEM 'plicomp.dtd'>";

		String headerLine2 = "<!-- ************************************************************************************ -->"; //$NON-NLS-1$
		String headerLine0 = "<!-- ************************************************************************************ -->"; //$NON-NLS-1$

		// the file is only processed if at least one line was read and the header was written
		boolean wroteHeader = false;
		String line=null;
		
		try {
			boolean eof = false;
			BufferedWriter obuff = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(xmlFile), UTF_8));
			// The input is decoded with the encoding reported by the JNI Executable helper, while
			// the output is always written as UTF-8.
			BufferedReader ibuff = new BufferedReader(new InputStreamReader(ins, Executable.retrieveEncoding()));

			// The file already exists because the caller made it with createTempFile, and opening
			// the output stream above creates it in any case.
			if (xmlFile.exists()) {
				while (!eof) {
					boolean skip = false;
					line = ibuff.readLine();
					if (line == null) {
						eof = true;
					} else {

						// The header is written only once a line has been read, so empty input
						// leaves an empty file and the method returns false.
						if (!wroteHeader) {
							obuff.write(headerLine1, 0, headerLine1.length());
							obuff.newLine();
							obuff.write(headerLine2, 0, headerLine2.length());
							obuff.newLine();
							obuff.write(buildTag, 0, buildTag.length());
							obuff.newLine();

							wroteHeader = true;
						}

						// Lines are trimmed before comparison, so indented BUILD tags still match,
						// and leading spaces are lost from the copy.
						line=line.trim();
						if (line.equals(buildTag)) {
							skip = true;
						}
						if (line.equals(endbuildTag)) {
							skip = true;
						}
						if (line.equals(headerLine0)) {
							skip = true;
						}
						// Any line starting with "<?" is dropped, covering both the XML
						// declaration and processing instructions, so the single written header
						// stays the only one.
						if (line.startsWith(xmlQuestionMarkBeginTag)) {
							skip = true;
						}
						if (line.startsWith(xmlHeaderLine1)) {
							skip = true;
						}
						// Both quote styles of the plicomp DOCTYPE are removed, since a DOCTYPE
						// placed inside the BUILD root would not be valid XML.
						if (line.indexOf(alternateHeaderLine2) > -1) {
							skip = true;
						}
						if (line.indexOf(alternateHeaderLine3) > -1) {
							skip = true;
						}

						if (!skip) {
							obuff.write(line, 0, line.length());
							obuff.newLine();
						}
					}
				}
				ibuff.close();
			}
			eof = false;

			// The closing root tag is added only when the opening one was written, keeping an
			// empty input file empty.
			if (wroteHeader) {
				obuff.write(endbuildTag, 0, endbuildTag.length());
			}

			obuff.close();
		} catch (IOException ioe) {
			// ignore
		}

		// Queued as debug text and logged at the next taskFinished or buildFinished, because this
		// runs inside messageLogged; an IOException above is swallowed, so the result depends only
		// on whether the header was written.
		if (wroteHeader) {
			synchronized(messagesToLog){
				messagesToLog.put("Processed "+dsXMLFileName, Project.MSG_DEBUG);
			}
			return true;
		}else{
			synchronized(messagesToLog){
				messagesToLog.put("Did not process "+dsXMLFileName+" - contents were empty", Project.MSG_DEBUG);
			}
			return false;
		}
	}
	
	public void subBuildFinished(BuildEvent event) {
	}

	public void subBuildStarted(BuildEvent event) {
	}

	/**
	 * Ordered teardown: queued messages first, then the timing table, then publishing, then log
	 * zips and executor shutdown.
	 */
	public void buildFinished(BuildEvent event) {

		synchronized(messagesToLog){
			for (Map.Entry<String, Integer> msg : messagesToLog.entrySet()) {
				event.getProject().log(msg.getKey(), msg.getValue());
			}

			messagesToLog.clear();
		}

		// Task names are sorted so the table is alphabetical.
		if (taskStatsEnabled) {
			event.getProject().log(PERFORMANCE_STATISTICS_TITLE, Project.MSG_VERBOSE);
			event.getProject().log("================================================================================", Project.MSG_VERBOSE); //$NON-NLS-1$
			event.getProject().log("# of Calls   Total Time (ms)      Average (ms)   Task Name", Project.MSG_VERBOSE); //$NON-NLS-1$
			event.getProject().log("================================================================================", Project.MSG_VERBOSE); //$NON-NLS-1$

			Set<String> taskNamesSet = totalTimeMap.keySet();
			String[] taskNames = new String[taskNamesSet.size()];
			taskNamesSet.toArray(taskNames);
			Arrays.sort(taskNames);

			for (String taskName : taskNames) {
				long totalTime =  totalTimeMap.get(taskName);
				int numberOfCalls = numberOfCallsMap.get(taskName);
				// Integer average; each name in totalTimeMap also has a call count of at least one
				// because taskFinished updates both maps together. For example, 3 calls totalling
				// 100 ms report an average of 33.
				long averageTime = totalTime / numberOfCalls;
				event.getProject().log(String.format("%10d   %15d   %15d   %s", numberOfCalls, totalTime, averageTime, taskName), Project.MSG_VERBOSE); //$NON-NLS-1$			
			}
			event.getProject().log("================================================================================", Project.MSG_VERBOSE); //$NON-NLS-1$
		}
		
		try {
			// publish the collected results to the repository
			if (contributions.size() > 0) {
				CompileContributionUtility.publishBuildResultContributions(getBuildResult(event),
						InitTask.getInstance().getTeamRepository(), contributions);
				
				// publish the compile contributions xml
                if (Boolean.valueOf(System.getProperty("team.enterprise.build.toolkit.publishSampleFiles"))) {  
                    File compileContFile = new File(new File(event.getProject().getProperty("team.enterprise.scm.fetchDestination")), COMPILE_CONTRIBUTION_XML);  //$NON-NLS-1$
                    if (compileContFile.exists()) {
                        compileContFile.delete();
                    }
                    event.getProject().log("Publishing compile contribution data to file " + compileContFile.getAbsolutePath()); //$NON-NLS-1$
                    CompileContributionUtility.publishCompileContributionsXml(compileContFile, getBuildResult(event),
                            InitTask.getInstance().getTeamRepository(), contributions);
                }
            }
		} catch (Exception e) {
			// Publishing failures are logged rather than rethrown, so log zips and executor
			// shutdown below still run.
			event.getProject().log(Messages.FAILED_PUBLISHING_RESULTS, e, Project.MSG_ERR);
			if (e.getMessage() != null) {
				event.getProject().log(e.getMessage());
			}
        }
        
        com.ibm.team.enterprise.zos.build.ant.tasks.Executable.publishLogZips(event.getProject());
        // The pool figures are read after shutdown; they report the largest pool size reached and
        // the total number of tasks submitted.
        com.ibm.team.enterprise.zos.build.ant.tasks.Executable.getExecutor().shutdown();
        event.getProject().log("Max thread simul count: " + com.ibm.team.enterprise.zos.build.ant.tasks.Executable.getExecutor().getLargestPoolSize() //$NON-NLS-1$
            + " total thread utilization: " + com.ibm.team.enterprise.zos.build.ant.tasks.Executable.getExecutor().getTaskCount(), Project.MSG_DEBUG); //$NON-NLS-1$
    }
    
	public void buildStarted(BuildEvent buildEvent) {
		// Boolean.valueOf returns false for a missing property, so statistics are off unless the
		// property is "true", in any letter case.
		taskStatsEnabled = Boolean.valueOf(System.getProperty("team.enterprise.build.toolkit.enableAntTaskStats")); //$NON-NLS-1$
	}

	/**
	 * Each message is matched against the markers in order and handled by the first matching
	 * branch only, so a line holding several markers triggers one action.
	 */
	public void messageLogged(BuildEvent buildEvent) {
		String message = buildEvent.getMessage();
		if (message != null) {
			// A source-file message only updates the current thread's project name; nothing is
			// queued or published.
			if (message.contains(SOURCE_FILE_LOG_PREFIX)) {
				int i = message.indexOf(SOURCE_FILE_LOG_PREFIX);
				int j = message.indexOf(SOURCE_FILE_LOG_DATASET);
				// Requires the dataset marker after the prefix; otherwise the thread's project
				// name keeps its previous value.
				if (j > i) {
					currentProjectName.set(message.substring(i + SOURCE_FILE_LOG_PREFIX.length(), j));
				}
			} else if (message.contains(COMPILE_RESULT_MSG_ID)) {
				try {
					Task task = buildEvent.getTask();
					Object spme = SubProcessManager.getSubProcessMacroExec(task);
					// Only a SubProcessMacroExec is used; anything else is treated as absent, so
					// the DD is read directly through ZFile on this process.
					if (!(spme instanceof SubProcessMacroExec)) {
						spme = null;
					}
					if (ZOS.ddnameExists(task, SYSXMLSD, (SubProcessMacroExec)spme)) {
						// A new temporary file is made for each compile-result message on this
						// thread and replaces any earlier reference held by the ThreadLocal.
						compileXML.set(File.createTempFile(COMPILE, XML_EXTENSION));
						InputStream ins;
						if (spme != null) {
							//z/OS Logical file on the spme
							SubProcessMacroExec tmpSPME = (SubProcessMacroExec)spme;
							// The subprocess is asked for the DD contents and every line is read
							// until null, then the lines are joined with "\n" and turned into
							// bytes with the platform default charset.
							tmpSPME.send("getDDContents:" + SYSXMLSD);
							String results = "";
							String s;
							while ((s = tmpSPME.readLine()) != null) {
								results += s + "\n";
							}
							ins = new EBCDICFilterInputStream(new ByteArrayInputStream(results.getBytes()));
						} else {
							ins = new EBCDICFilterInputStream(new ZFile(DD_PREFIX + SYSXMLSD, "r").getInputStream()); //$NON-NLS-1$
						}
						// An empty DD leaves nothing to parse, so the file is deleted and the
						// reference cleared, and taskFinished then skips processing.
						if (!prepareXMLFileForParsing(compileXML.get(), SYSXMLSD, ins, buildEvent)) {
							compileXML.get().delete();
							compileXML.set(null);
						}
					} else {
						synchronized(messagesToLog){
							messagesToLog.put(SYSXMLSD + " does not exist", Project.MSG_DEBUG); //$NON-NLS-1$
						}
					}
				} catch (Exception e) {
					// Any failure here, including a missing ZFile DD, is rethrown as
					// BuildException from the listener.
					throw new BuildException(e);
				}
			} else if (message.contains(RETURN_CODE_LOG_PREFIX)) {
				// Example: "(return code) rc=4 component=C project=P dataset=HLQ.COBOL(PROG1)"
				// gives rc "4", component "C", project "P", build path "HLQ.COBOL" and file
				// "PROG1", the last character of the dataset being dropped as the closing bracket.
				int i = message.indexOf(RETURN_CODE_LOG_PREFIX);
				int j = message.indexOf(RETURN_CODE_LOG_COMPONENT);
				int k = message.indexOf(RETURN_CODE_LOG_PROJECT);
				int l = message.indexOf(RETURN_CODE_LOG_DATASET);
				if (j > i && k > j && l >k) {
					String rc = message.substring(i + RETURN_CODE_LOG_PREFIX.length(), j).trim();
					String rcComponentName = message.substring(j + RETURN_CODE_LOG_COMPONENT.length(), k).trim();
					String rcProjectName = message.substring(k + RETURN_CODE_LOG_PROJECT.length(), l).trim();
					String rcDataset = message.substring(l + RETURN_CODE_LOG_DATASET.length()).trim();
					
					int bracketIndex = rcDataset.lastIndexOf("("); 
					// A dataset without "(" (or starting with one) is ignored, so return codes of
					// sequential datasets are not recorded.
					if (bracketIndex > 0) {
						String rcBuildPath = rcDataset.substring(0, bracketIndex);
						String rcBuildFile = rcDataset.substring(bracketIndex + 1, rcDataset.length() - 1);
						
						// The resource takes the project of this thread's last source-file message, while
						// the collection key uses the project parsed from this line.
						ReturnCodeResource rcResource = new ReturnCodeResource(rcComponentName, currentProjectName.get(), rcBuildPath, rcBuildFile, rc);
						ReturnCodeResourceCollection.getInstance().addResource(rcComponentName, rcProjectName, rcResource);
					}
				}
			} else if (message.contains(CRHTC1539I)) {
				// if a PDS for build changes, remember the new name for more accurate compile contributions
				String pds = parsePDSMemberFromMessage1539I(message);
				// clear current pds if PDS for build was not found
				currentPdsFile.set(pds==null?new PdsFileInfo(""):new PdsFileInfo(pds)); //$NON-NLS-1$
			} 
		}
	}
	
	public void targetFinished(BuildEvent event) {
	}

	public void targetStarted(BuildEvent event) {
	}

	/**
	 * Runs on the task's thread, so the ThreadLocal compile XML set by messageLogged for this task
	 * is visible here.
	 */
	public void taskFinished(BuildEvent buildEvent) {

		Task task = buildEvent.getTask();

		// Queued messages go to this task's log, even when another thread queued them.
		synchronized(messagesToLog){
			for (Map.Entry<String, Integer> msg : messagesToLog.entrySet()) {
				task.log(msg.getKey(), msg.getValue());
			}

			messagesToLog.clear();
		}

		// update performance statistics,
		// if enabled
		if (taskStatsEnabled) {
			String taskName = task.getTaskName();
			// Same key as taskStarted, so a task object's start and finish pair up; a finish with
			// no recorded start (statistics enabled mid-task) is ignored.
			String key = String.valueOf(task.hashCode());

			// The start entry is removed so a reused task object starts a new interval next time.
			Long startTimeLong = (Long)startTimeMap.get(key);
			if (startTimeLong != null) {
				startTimeMap.remove(key);

				// update total time
				Long totalTimeLong = (Long)totalTimeMap.get(taskName);
				long totalTime = (totalTimeLong == null) ? 0 : totalTimeLong.longValue();
				totalTime += (System.currentTimeMillis() - startTimeLong.longValue());
				totalTimeMap.put(taskName, new Long(totalTime));

				// update number of calls
				Integer numberOfCallsInteger = (Integer)numberOfCallsMap.get(taskName);
				int numberOfCalls = (numberOfCallsInteger == null) ? 0 : numberOfCallsInteger.intValue();
				numberOfCalls++;
				numberOfCallsMap.put(taskName, new Integer(numberOfCalls));
			}
		}

		// process the error message file prepared for this thread, if any
		if (compileXML.get() != null) {
			try {
				task.log("Process an error message file for feedback.", Project.MSG_DEBUG);
				Project project = task.getProject();
				String buildResultUUID = project.getProperty("buildResultUUID");
				// Throws when the project lacks buildResultUUID, because the build result cannot
				// be found without it.
				Assert.isNotNull(buildResultUUID);
				setBuildResultUUID(buildResultUUID);
				// The finally block below deletes the temporary file and clears the reference even
				// when processing throws, so a stale file is never processed twice.
				processErrorMessageFile(compileXML.get(), SYSXMLSD, buildEvent);
			} finally {
				compileXML.get().delete();
				compileXML.set(null);
			}
		}
	}

	/**
	 * Records the start time only when statistics are on; taskFinished computes the elapsed time.
	 */
	public void taskStarted(BuildEvent buildEvent) {
		if (taskStatsEnabled) {
			Task task = buildEvent.getTask();
			String key = String.valueOf(task.hashCode());
			startTimeMap.put(key, new Long(System.currentTimeMillis()));
		}
	}
	
	/**
	 * Synchronized on the listener because highestSev, the cached build result and the projects
	 * map are shared by all task threads.
	 */
	public synchronized void processErrorMessageFile(File xmlFile, String dsXMLFileName, BuildEvent event) {
		try {
			// Starting at -1 means a file with no messages never reaches the error threshold in
			// checkShouldBuildFail.
			this.highestSev = -1;
			parseErrorMessagesFile(xmlFile, dsXMLFileName, event);
			
			// fail the build if an error occurred and failOnError is set
			checkShouldBuildFail(event);
		} catch (OperationCanceledException e) {
			// Logged together with a repository-connection error instead of failing the task.
			if (e.getMessage() != null) {
				event.getProject().log(e.getMessage());
			}
			event.getProject().log(Messages.COULD_NOT_CONNECT_TO_REPOSITORY,
			        Project.MSG_ERR);
		} catch (BuildException e) {
		    // keep exception as is
			throw e;
		} catch (Exception e) {
			// Other failures are logged with the exception class name and do not stop the build.
			event.getProject().log(Messages.ERROR_PARSING_EVENT_FILE + e.getClass().getName(), e,
			        Project.MSG_ERR);
			if (e.getMessage() != null) {
				event.getProject().log(e.getMessage());
			}
		}
	}

	public void cleanup() {
	}

	/**
	 * Returns false when the file is missing and true after adding valid messages; an invalid file
	 * is published to the build result and then reported by throwing BuildException.
	 */
	private boolean parseErrorMessagesFile(File xmlFile, String dsXMLFileName, BuildEvent event) throws BuildException,
			TeamRepositoryException, Exception {

		ErrorMessages parsedOutput = new ErrorMessages();
		if (!xmlFile.exists()) {
			return false;
		}
		parsedOutput.read(xmlFile);

		/*
		 * The message file and message number vectors must be the same size in order for there to be a one-to-one
		 * correspondence between each error message and each file (it will be at the index). Resource must exist.
		 */
		Vector validityResourceVector = parsedOutput.getCmpMsgResourceVector();
		Vector validityMsgFileVector = parsedOutput.getCmpMsgFileVector();
		Vector validityMsgNumberVector = parsedOutput.getCmpMsgNumberVector();

		// Valid only when there is at least one resource and the file and message-number vectors
		// have equal sizes, because the i-th file is paired with the i-th message.
		if (validityResourceVector.size() >= 1 && validityMsgFileVector.size() == validityMsgNumberVector.size()) {
			Vector msgFileNumberVector = parsedOutput.getFileNumberVector();

			// Data does exist, but it must be cleaned !
			// The value '-1' must be removed from this vector
			if (msgFileNumberVector.size() > 0 && ((String) (msgFileNumberVector.elementAt(0))).equalsIgnoreCase("-1")) { //$NON-NLS-1$
				msgFileNumberVector.remove(0);
			}

			addErrorMessagesToCompileContribution(parsedOutput, event);
			return true;

		} else {

			IBuildResult buildResult = getBuildResult(event);
			String errorMsg;
			Object[] inserts;
			try {
				// Copy xmlFile to this build result with the same name as dataset
				String remoteName = dsXMLFileName + XML_EXTENSION;
				errorMsg = Messages.INVALID_ERROR_FEEDBACK_FILE;
				inserts = new Object[] { dsXMLFileName, remoteName };
				publishFile(xmlFile, buildResult, InitTask.getInstance().getTeamRepository(), remoteName, 
						Messages.ERROR_FEEDBACK_FILE_DESCRIPTION, BuildStatus.ERROR);
			} catch (BuildException e) {
				// When the upload itself fails, the message without the remote file name is used
				// instead and the upload error is logged.
				inserts = new Object[] { dsXMLFileName };
				errorMsg = Messages.INVALID_ERROR_FEEDBACK_FILE_UPLOAD_FAILED;
				event.getProject().log(e.getMessage(), e, Project.MSG_ERR);
			}
			// Thrown in both cases, so an invalid feedback file always fails the task via
			// processErrorMessageFile.
			throw new BuildException(NLS.bind(errorMsg, inserts));
		}
	}
	
	/**
	 * Copies a file to this build result
	 * @param file The file to publish
	 * @param buildResult The build result that uses this file
	 * @param displayName Name to associate with the file on the server
	 * @throws BuildException if no contribution was published
	 */
	private void publishFile(File file, IBuildResult buildResult, ITeamRepository teamRepository, final String displayName, String description, BuildStatus status)
		throws TeamRepositoryException {
		
		// The status passes through its name and BuildStatus.valueOf, giving back the same
		// constant.
		final String contributionStatus = status.name();
		
		// Publishes the file as an extended artifact contribution of type text/xml in UTF-8; the
		// subclass only adds the display file name property to the contribution.
		ContentPublisher filePublisher = new ContentPublisher(IBuildResultContribution.ARTIFACT_EXTENDED_CONTRIBUTION_ID,
				file.getAbsolutePath(), description, "text/xml", UTF_8) {

			protected void initializeContribution(IBuildResultContribution contribution, ITeamRepository teamRepository) 
				throws TeamRepositoryException {
				super.initializeContribution(contribution, teamRepository);
				contribution.setExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_FILE_NAME, displayName);
			}
			
		};
		
		IBuildResultContribution contribution = filePublisher.publish(buildResult, BuildStatus.valueOf(contributionStatus), teamRepository);
		
		// A null contribution is reported as BuildException so the caller can switch to its
		// upload-failed message.
		if(contribution == null) throw new BuildException((this.getClass().getSimpleName() + ".publishFile() failed (contribution == null)"));		
	}

	/**
	 * @param buildResultUUID the buildResultUUID to set
	 */
	public void setBuildResultUUID(String buildResultUUID) {
		this.buildResultUUID = buildResultUUID;
	}
	
	/**
	 * @param event a Build event
	 * @return read-only handle to the build result attribute at the server
	 */
	private IBuildResultHandle getBuildResultHandle(BuildEvent event) throws TeamRepositoryException {
		// Built from buildResultUUID, so setBuildResultUUID has to run first; it only creates a
		// handle and does not contact the repository.
		return (IBuildResultHandle) IBuildResult.ITEM_TYPE.createItemHandle(UUID.valueOf(buildResultUUID), null);
	}
	
	/**
	 * Fails the build when failOnError is set and the highest severity found is an error.
	 */
	private void checkShouldBuildFail(BuildEvent event) throws BuildException {
		// Fails only when the project property com.ibm.teamz.build.ant.failOnError is "true", in
		// any case, and the highest severity reached SEVERITY_ERROR, i.e. 2.
		boolean failOnError = Boolean.valueOf((String) event.getProject().getProperty("com.ibm.teamz.build.ant.failOnError")).booleanValue();
		if (failOnError == true && highestSev >= Integer.parseInt(SEVERITY_ERROR)) {// errors
			throw new BuildException(Messages.SEVERITY_THRESHOLD_HIT);
		}
	}
	
	/**
	 * @param event
	 * @return {@link IBuildResult}
	 * @throws BuildException
	 */
	protected IBuildResult getBuildResult(BuildEvent event) throws BuildException {
		// The result is fetched once with the build result handle and cached; both repository
		// exceptions are wrapped in BuildException.
		try {
			if (fBuildResult == null) {
				IBuildResultHandle resultHandle = (IBuildResultHandle) getBuildResultHandle(event);
				fBuildResult = (IBuildResult)InitTask.getInstance().getTeamRepository().itemManager().fetchCompleteItem(resultHandle,
				        1, CompileContributionUtility.getProgressMonitor());	
			}
			return fBuildResult;
		} catch (ItemNotFoundException e) {
			throw new BuildException(e);
		} catch (TeamRepositoryException e) {
			throw new BuildException(e);
		}
	}
	
	/**
	 * Adds the parsed compiler messages to the compile contributions, grouped by message file.
	 * 
	 * @param errorMsgs
	 *            the parsed error messages
	 */

	private void addErrorMessagesToCompileContribution(ErrorMessages errorMsgs, BuildEvent event) throws TeamRepositoryException {

		// Consecutive messages with the same file are grouped into one record: files [A, A, B, A]
		// give records A with 2 messages, B with 1 and A with 1, so A gets two separate source
		// entries.
		Vector<String> messageNumbers = errorMsgs.getCmpMsgNumberVector();
		if (messageNumbers.size() == 0) {

			// Reads currentPdsFile for the log text, which relies on a CRHTC1539I message having
			// set it on this thread.
			event.getTask().log(NLS.bind("There are no error messages found for {0} to add to Compilation Results", currentPdsFile.get().pds), Project.MSG_DEBUG);
			return;
		}

		IBuildResultHandle buildResultHandle = (IBuildResultHandle) getBuildResultHandle(event);

		FileInfoRecord record = new FileInfoRecord();
		String currentMessageFile = ""; //$NON-NLS-1$
			
		Vector<String> messageFiles = errorMsgs.getCmpMsgFileVector();
		Vector<Integer> lineNumbers = errorMsgs.getCmpMsgLineVector();
		Vector<String> messageTexts = errorMsgs.getCmpMsgTextVector();

		event.getTask().log(NLS.bind("Found {0} messages when processing {1}",messageNumbers.size(), currentPdsFile.get().pds), Project.MSG_DEBUG);
		// consecutive messages of the same file are collected into one record
		for (int i = 0; i < messageNumbers.size(); i++) {

			String messageNumber = messageNumbers.get(i);
			String messageFile= messageFiles.get(i);
			// A message with no file is skipped without closing the current group, so messages of
			// that file on either side stay in one record.
			if (messageFile==null||messageFile.isEmpty()){
				event.getTask().log(NLS.bind("Found a message error {0} that is not responding to any file",messageNumber), Project.MSG_DEBUG);
				continue;
			}
			
			//If the file is changed we add errors to the new file.
			if (!currentMessageFile.equals(messageFile)){
				//will be true on the first iteration or the first iteration of a new file.

				//add errors to the previous one before continuing.
				if(!currentMessageFile.isEmpty() && (record.getWarningCount()>0 || record.getErrorCount()>0)){
					PdsFileInfo pdsFileInfo=new PdsFileInfo(currentMessageFile);
					addErrorSource(pdsFileInfo, record, buildResultHandle, event);
				}
				currentMessageFile=messageFile;
				record=new FileInfoRecord();
			}

			// Only error-severity messages count as errors; both informational and warning
			// messages are counted and stored as warnings.
			String severity = getSeverityFromMessageNumber(messageNumber);
			String messageId = getMessageIdFromMessageNumber(messageNumber);
			
			// Missing line numbers default to 0 and missing texts to "", so vectors shorter than
			// the message list do not cause index errors.
			Integer lineNumber = i < lineNumbers.size() ? lineNumbers.get(i) : 0;
			String messageText = i < messageTexts.size() ? trimNewLine(messageTexts.get(i)) : ""; //$NON-NLS-1$
			if (SEVERITY_ERROR.equals(severity)) {
				record.incrementErrorCount();
				record.addError(lineNumber, severity, messageId, messageText);
			} else {
				record.incrementWarningCount();
				record.addWarning(lineNumber, severity, messageId, messageText);
			}
			
			// Keeps the highest severity across all groups for checkShouldBuildFail.
			int severityNumber = Integer.parseInt(severity);
			if (severityNumber > highestSev) {
				highestSev = severityNumber;
			}
		}
		
		//When we finish the flow, we add the last record.
		if(!currentMessageFile.isEmpty()&&(record.getWarningCount()>0 || record.getErrorCount()>0)){
			PdsFileInfo pdsFileInfo = new PdsFileInfo(currentMessageFile);
			addErrorSource(pdsFileInfo, record, buildResultHandle, event);
		}
			
	}
	
	/**
	 * Chooses where a message source is filed. Sequential datasets, and PDS members other than the
	 * dataset currently being built, go under the unresolved placeholder. Other members go under
	 * their project and folder. For example, while building "HLQ.COBOL(PROG1)", messages for
	 * "HLQ.COPY(CPY1)" go to the placeholder.
	 */
	private void addErrorSource(PdsFileInfo pdsFileInfo, FileInfoRecord fileInfoRecord, IBuildResultHandle buildResultHandle, BuildEvent buildEvent){
		try {
			if (pdsFileInfo.isSequentialFile || (!currentPdsFile.get().pds.isEmpty() && !currentPdsFile.get().isSamePds(pdsFileInfo))) {
				// Sequential files and members of another PDS go to the unresolved place holder on the structure
				// CompileContribution->CompilePackages->Sources->Errors
				addErrorSourceForImmediateFile(pdsFileInfo, fileInfoRecord, buildResultHandle);
			} else {
				// When is a PDS and it is the current currently built file,
				// this will be the default workflow
				addErrorSourceForDirectSourceFile(pdsFileInfo, fileInfoRecord, buildResultHandle);
			}
		} catch (Exception e) {
			// Failures are logged at debug level and swallowed, so one bad source does not stop
			// the remaining groups from being added.
			buildEvent.getTask().log("Cannot add error source for " + pdsFileInfo.member, Project.MSG_DEBUG);
		}
	}
	
	private void addErrorSourceForDirectSourceFile(PdsFileInfo pdsFileInfo, FileInfoRecord fileInfoRecord, IBuildResultHandle buildResultHandle){
		// The member name is used both as the source name and as its path.
		ICompileSource sourceFile = CompileContributionUtility.createSourceFile(
				pdsFileInfo.member,
				pdsFileInfo.member, 
				fileInfoRecord.getErrorCount(),
				fileInfoRecord.getWarningCount());
		
		for (int i=0;i < fileInfoRecord.getErrorCount(); i++){
			CompilationProblem problem = (CompilationProblem) fileInfoRecord.getErrors().get(i);
	    	CompileContributionUtility.addErrorToSource(sourceFile, problem.getLineNumber(), problem.getProblemMessage());
		}
	    
		for (int i=0;i < fileInfoRecord.getWarningCount(); i++){
			CompilationProblem problem = (CompilationProblem) fileInfoRecord.getWarnings().get(i);
	    	CompileContributionUtility.addWarningToSource(sourceFile, problem.getLineNumber(), problem.getProblemMessage());
		}
	    
		ICompilePackage compileZFolder=null;
		
		// The project key is this thread's last source-file value; it is created on first use and
		// reused later, and the surrounding synchronized processErrorMessageFile keeps this
		// check-then-put from racing.
		String projectName = currentProjectName.get();
		ICompileContribution compileContribution = projects.get(projectName);
		
	    if (compileContribution==null) {
	        compileContribution = CompileContributionUtility.createProject(projectName, buildResultHandle, contributions);
	        projects.put(projectName, compileContribution);
	    }

	    // The first compile package of a project contribution is the project node that holds the
	    // folder packages.
	    ICompilePackage compileProject = (ICompilePackage)compileContribution.getCompilePackages().get(0);
	    
		List packages = compileProject.getSubCompilePackages();
		for (int i=0; i<packages.size(); ++i) {
			ICompilePackage pck = (ICompilePackage)packages.get(i);
			// Folders are matched by the dataset's last qualifier, e.g. "COBOL", and a new folder
			// package is added when none matches.
			if (pck.getPackageName().equals(pdsFileInfo.zFolder)) {
				compileZFolder = pck;
				break;
			}
		}
	    
	    if (compileZFolder==null){
	    	compileZFolder = CompileContributionUtility.addCompilePackage(
	    			compileProject, 
	    			pdsFileInfo.zFolder, 
	    			buildResultHandle);
	    }

	    List compileSources = compileZFolder.getCompileSources();
	    compileSources.add(sourceFile);
	    // Counts are raised on both the folder and the project node so each level shows totals
	    // that include this source.
	    CompileContributionUtility.updateCompilePackageCounts(compileZFolder, fileInfoRecord.getErrorCount(),fileInfoRecord.getWarningCount());
	    CompileContributionUtility.updateCompilePackageCounts(compileProject, fileInfoRecord.getErrorCount(),fileInfoRecord.getWarningCount());
	}
	
	private void addErrorSourceForImmediateFile(PdsFileInfo pdsFileInfo, FileInfoRecord fileInfoRecord, IBuildResultHandle buildResultHandle){
		// The label combines the member being built with the member that produced the messages,
		// and the entry's path is the member being built.
		String fileNameLabel = NLS.bind(Messages.COMPILE_RESULT_INTERMEDIATE_FILE_LABEL, currentPdsFile.get().member, pdsFileInfo.member);
		ICompileSource sourceFile = CompileContributionUtility.createSourceFile(
				fileNameLabel,
				currentPdsFile.get().member, 
				fileInfoRecord.getErrorCount(),
				fileInfoRecord.getWarningCount());
		
		for (int i=0;i < fileInfoRecord.getErrorCount(); i++){
			CompilationProblem problem = (CompilationProblem) fileInfoRecord.getErrors().get(i);
	    	CompileContributionUtility.addErrorToSource(sourceFile, problem.getLineNumber(), problem.getProblemMessage());
		}
	    
		for (int i=0;i < fileInfoRecord.getWarningCount(); i++){
			CompilationProblem problem = (CompilationProblem) fileInfoRecord.getWarnings().get(i);
	    	CompileContributionUtility.addWarningToSource(sourceFile, problem.getLineNumber(), problem.getProblemMessage());
		}
	    
		// All unresolved sources share one placeholder contribution, created on first use under
		// the reserved key.
		ICompileContribution compileContribution = projects.get(UNRESOLVED_PLACE_HOLDER);
		
	    if (compileContribution==null) {
	        compileContribution = CompileContributionUtility.createPlaceHolderCompilePackage(Messages.COMPILE_RESULT_UNRESOLVED_FOLDER, buildResultHandle, contributions);
	        projects.put(UNRESOLVED_PLACE_HOLDER, compileContribution);
	    }

	    ICompilePackage unresolvedHolder = (ICompilePackage)compileContribution.getCompilePackages().get(0);
	    
		unresolvedHolder.getCompileSources().add(sourceFile);
	    // Only the placeholder package's counts are raised, since it has no project above it.
	    CompileContributionUtility.updateCompilePackageCounts(unresolvedHolder, fileInfoRecord.getErrorCount(),fileInfoRecord.getWarningCount());	
	}
	
	/**
	 * Parse CRHTC1539I message from the message log.
	 * 
	 * @param message full message line from message log 
	 * @return PDS name from message, or null if not able to parse
	 */
	private String parsePDSMemberFromMessage1539I(String message) {
		
		// Builds a regex from the buildable-file message pattern so the message can be found
		// inside a longer log line before MessageFormat parses it.
		String logMessageString = com.ibm.team.enterprise.build.ant.internal.messages.Messages.PROCESSING_BUILDABLE_FILE;
		MessageFormat messageFormat = new MessageFormat(logMessageString);
		// One filler per format element, so every argument in the pattern is replaced by "*".
		int numPatterns = messageFormat.getFormats().length;
		
		// populate array with filler string; length is the number of variables the message supports
		String[] strings = new String[numPatterns];
    	for( int i=0; i < numPatterns; i++ ){
    		strings[i] = "*";
    	}
		
    	// the formatted message will have asterisks in place of the variables
    	String regex = MessageFormat.format(messageFormat.toPattern(), strings);
    	
    	// escape special characters for regular expressions
    	String[] specials = new String[] { "\\", ".", "(", ")", "^", "$", "+", "{", "}", "[", "]" };
    	// The backslash is escaped first so the backslashes added for later characters are not
    	// escaped again; "*" is not in the list, so the fillers survive for the next step.
    	for (String special : specials) {
    		if (regex.contains(special)) {
    			regex = regex.replace(special, new StringBuilder("\\").append(special).toString());
    		}
    	}
    	
    	// replace the asterisks with a pattern for any number of characters
    	regex = regex.replace("*", ".+");
    	// replace any space with regular space pattern
    	regex = regex.replace(" ", "\\s");

    	// compile regular expression and find match
		Pattern pattern = Pattern.compile(regex);
		Matcher match = pattern.matcher(message);
		// With a match, only the matched part is parsed, removing any prefix such as a timestamp;
		// without one, the whole message is parsed and may fail.
		if (match.find()) {
			message = match.group();
		}
		
		try {
			// parse the PDS name from the formatted message
			Object[] uniqueStrings = messageFormat.parse(message);
			// The first argument of the pattern is taken as the dataset name; a parse failure
			// returns null, which messageLogged turns into an empty entry.
			return (String)uniqueStrings[0];
		} catch (ParseException e){
			// could not parse with this message
			return null;
		}
	}
	
	/**
	 * Get severity from the letter trailing the message number
	 * 
	 * @param messageNumber messageNumber including appended letter severity (e.g. IGYPP0104I)
	 * @return SEVERITY_*
	 */
	private String getSeverityFromMessageNumber(String messageNumber) {
		// The trailing letter decides the severity: "IGYPP0104I" gives "0", "ABC1234W" gives "1",
		// and "ABC1234S" or a one-character string gives "2".
		String message = messageNumber.trim();
		char severityIndicator = ' ';
		if (message.length() > 1) {
			severityIndicator = message.charAt(message.length() - 1);
		}
		switch (severityIndicator) {
			case information :
				return SEVERITY_INFO;
			case warning :
				return SEVERITY_WARNING;
			default :
				return SEVERITY_ERROR;
		}
	}

	/**
	 * Extract message id from a message number whose last letter indicates the severity
	 * 
	 * @param messageNumber messageNumber including appended letter severity (e.g. IGYPP0104I)
	 * @return messageId
	 */
	private String getMessageIdFromMessageNumber(String messageNumber) {
		// Drops the last character and then a trailing dash: "IGYPP0104I" gives "IGYPP0104" and
		// "ABC123-W" gives "ABC123". Unlike the severity lookup, the input is not trimmed first.
		String messageId = messageNumber;

		// If it ends with a letter, remove it
		if (messageNumber.length() > 1) {
			messageId = messageNumber.substring(0, messageNumber.length() - 1);
		}

		// If it now also ends with a dash, remove it
		if (messageId.endsWith("-")) {
			messageId = messageId.substring(0, messageId.length() - 1);
		}

		return messageId;
	}

	// Replace end-of-line characters with spaces
	private String trimNewLine(String message) {
		if (message != null && !message.isEmpty()) {
			// "\r\n" is tried first, so a CRLF pair becomes one space: "a\r\nb" gives "a b"; null
			// and empty text are returned unchanged.
			return message.replaceAll("(\r\n|\r|\n|\n\r)", " ");
		}

		return message;
	}

}
