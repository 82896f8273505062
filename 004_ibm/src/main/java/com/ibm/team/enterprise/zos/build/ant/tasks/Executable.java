package com.ibm.team.enterprise.zos.build.ant.tasks;

import com.ibm.jzos.RcException;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.ibm.jzos.ZUtil;
import com.ibm.team.build.client.ClientFactory;
import com.ibm.team.build.common.BuildItemFactory;
import com.ibm.team.build.common.IStaticReset;
import com.ibm.team.build.common.model.BuildStatus;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.build.internal.publishing.LogPublisher;
import com.ibm.team.enterprise.build.ant.IFileSystemUtil;
import com.ibm.team.enterprise.build.ant.internal.utils.AbstractMacroExec;
import com.ibm.team.enterprise.build.ant.internal.utils.BuildFileUtil;
import com.ibm.team.enterprise.build.ant.internal.utils.FileSystemUtilFactory;
import com.ibm.team.enterprise.build.ant.internal.utils.SimulationUtil;
import com.ibm.team.enterprise.build.ant.internal.utils.VariableUtil;
import com.ibm.team.enterprise.build.ant.tasks.AbstractEETask;
import com.ibm.team.enterprise.build.ant.tasks.InitTask;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.util.BuildMapSerializer;
import com.ibm.team.enterprise.zos.build.ant.internal.messages.Messages;
import com.ibm.team.enterprise.zos.build.ant.internal.utils.EBCDICFilterInputStream;
import com.ibm.team.enterprise.zos.build.ant.internal.utils.MacroExecZOS;
import com.ibm.team.enterprise.zos.build.ant.internal.utils.SubProcessMacroExec;
import com.ibm.team.enterprise.zos.build.ant.internal.utils.SubProcessManager;
import com.ibm.team.enterprise.zos.build.ant.internal.utils.TaskLog;
import com.ibm.team.enterprise.zos.build.ant.internal.utils.ZOS;
import com.ibm.team.enterprise.zos.build.ant.types.AbstractDD;
import com.ibm.team.enterprise.zos.build.ant.types.Alloc;
import com.ibm.team.enterprise.zos.build.ant.types.Concat;
import com.ibm.team.enterprise.zos.build.ant.types.Variable;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.teamz.build.ant.zos.exceptions.ZosException;
import com.ibm.teamz.build.ant.zos.utils.AllocInfo;
import com.ibm.teamz.build.ant.zos.utils.ISPFGatewayUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.ExecTask;
import org.apache.tools.ant.types.Commandline;
import org.eclipse.emf.common.util.URI;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

/**
 * A task that executes an MVS program.
 */
public class Executable extends AbstractEETask implements IStaticReset {

	// Compilation unit info constants
	private static final int RETURN_CODE_MEMBER_NOT_FOUND = 12;
	private static final String SYSLIB = "SYSLIB"; //$NON-NLS-1$
	private static final String LINK = "LINK"; //$NON-NLS-1$
	private static final String KEY_MEMBER = "MEMBER="; //$NON-NLS-1$
	private static final String KEY_DSNAME = "DSNAME="; //$NON-NLS-1$
	private static final String KEY_TYPE = "TYPE="; //$NON-NLS-1$

	private static final String READ = "r"; //$NON-NLS-1$

	private static final int EBCDIC_NL = 0x15;
	private static final int BUFFER_SIZE = 256;
	private static final String START_CDATA = "<![CDATA["; //$NON-NLS-1$
	private static final String END_CDATA = "]]>"; //$NON-NLS-1$
	private static final String IBM_1047 = "IBM-1047"; //$NON-NLS-1$

	private static final String C_OPTION = "-c"; //$NON-NLS-1$
	private static final String BIN_SH = "/bin/sh"; //$NON-NLS-1$
	private static final String ISPF_PREFIX = "ispf"; //$NON-NLS-1$
	private static final String ISPF_GATEWAY = "ISPFGateway"; //$NON-NLS-1$
	private static final int ONE_MILLION = 1000000;
	private static final int THOUSAND = 1000;
	private static final int ONE_HUNDRED = 100;

	private static final String SSI_INFO = "@{ssi_info}"; //$NON-NLS-1$
	private static final int SIXTEEN = 16;

	private static final String COMMA = ","; //$NON-NLS-1$

	private static final String DD_PREFIX = "//DD:"; //$NON-NLS-1$

	private static final String EIGHT_SPACES = "        ";  //$NON-NLS-1$
	private static final String LOG_EXTENSION = ".log";  //$NON-NLS-1$
	private static final String ZIP_EXTENSION = ".zip";  //$NON-NLS-1$
	private static final String PLAIN_TEXT = "plain/text";  //$NON-NLS-1$

	private static final String READ_ONLY = "r"; //$NON-NLS-1$
	private static final String TASKLIB = "TASKLIB"; //$NON-NLS-1$

	private static final String UTF_8 = "UTF-8"; //$NON-NLS-1$

	private static final String ZERO_LENGTH_STRING = ""; //$NON-NLS-1$

	protected static final String BLD_TOOLKIT = "BLD_TOOLKIT"; //$NON-NLS-1$
	private SubProcessMacroExec getSubProcessMacroExec() {
		if (macroExec instanceof SubProcessMacroExec) {
			return (SubProcessMacroExec) macroExec;
		}
		return null;
	}

	private final static String COMPRESSION_MODULE = formatInEightChars("BLZCMD");
	private final static String COMPRESSION_LOGGING_DD = "BLZERROR";
	private final static String ENCODE_PARAM = "ENCODE";
	private static String TEMPORARY_UNIT;
	private static final String CRLF = "\r\n";
	
	private static final int INITIAL_SIZE = 4;

	private static final int CALL_METHOD_TYPE_ISPF = 1;
	private static final int CALL_METHOD_TYPE_TSO = 2;
	private final ArrayList<AbstractDD> allocs = new ArrayList<AbstractDD>(INITIAL_SIZE);
	private final ArrayList<Variable> variables = new ArrayList<Variable>(INITIAL_SIZE);
	private final HashMap<String, String> variableMap = new HashMap<String, String>(INITIAL_SIZE);
	protected static final Hashtable<String, ReentrantLock> zipLocks = new Hashtable<String, ReentrantLock>();
	private final static String[] defaultFreeHiddenDD = {"CCNDRVR", "REXXCOMP"}; // define the list of toolkit DLLs for whom a hidden DD needs to be freed after load
	private final static String FREE_HIDDEN_DD_VAR = "_FREE_HIDDEN_DD_PROGRAMS"; // define a variable environment for setting the list of toolkit exceptions
	private final static String FREE_HIDDEN_DD_PROPERTY = "freeHiddenDDPrograms"; // define an ant property for setting the list of toolkit exceptions
	private final static String freeHiddenDDFlag = "freeHiddenDD"; //to turn on/off hidden DD free after load
	protected Set<String> freeHiddenDD = null;
	protected static final Hashtable<String, ConcurrentLinkedQueue<File>> zipsToAdd = new Hashtable<String, ConcurrentLinkedQueue<File>>();
	private static AtomicInteger filePublishingCounter = new AtomicInteger(0);
	private static Integer LOG_CONTRIBUTION_BATCH_SIZE;
	private static final Object logContributionMutex = new Object();
	private static final List<Future<IBuildResultContribution>> logContributions = new ArrayList<Future<IBuildResultContribution>>();
	private static List<Future<Object>> futureLogsConribsPublish = new Vector<Future<Object>>();

	private AbstractMacroExec macroExec;
	private String buildResultUUID;
	private String ddnamelist;
	private int maxrc;
	private String name;
	private String parm;
	private String password;
	private File passwordFile;
	private String pgm;
	private boolean publishoutputs;
	private boolean publishoutputsforerrorsonly;
	private boolean publishsuccessfullogsaszips;
	private String publishoutputsdds;
	private int rc;
	private String repositoryAddress;
	private boolean tasklib;
	private String userId;
	private String loadDir;
	private int callMethod;
	private String command;
	private boolean preview;
	private String ssi_info;
	private File certificateFile;
	private boolean smartCard;
	private boolean kerberos;
	private int ispfLogPublishType = 1;
	private int ispfLogConsolidate = 0;
	private boolean ispfLogCompact;

	private static final int PUBLISH_NEVER = 0;
	private static final int PUBLISH_INHERIT = 1;
	private static final int PUBLISH_ALWAYS = 2;
	private static final int PUBLISH_ON_ERROR = 3;

	private static final String PROPERTY_TEMPORARY_PREFIX = "team.enterprise.scm.temporaryPrefix";  //$NON-NLS-1$

	private boolean linkedit;
	private File buildmap;

	/**
	 * @return Returns the smartCard.
	 */
	public boolean isSmartCard() {
		return smartCard;
	}

	/**
	 * @param smartCard
	 *            The smartCard to set.
	 */
	public void setSmartCard(boolean smartCard) {
		this.smartCard = smartCard;
	}

	/**
	 * @return Returns the kerberos.
	 */
	public boolean isKerberos() {
		return kerberos;
	}

	/**
	 * @param kerberos
	 *            The kerberos to set.
	 */
	public void setKerberos(boolean kerberos) {
		this.kerberos = kerberos;
	}

	/**
	 * @return Returns the certificate.
	 */
	public File getCertificateFile() {
		return certificateFile;
	}

	/**
	 * @param certificateFile
	 *            The certificate to set.
	 */
	public void setCertificateFile(File certificateFile) {
		this.certificateFile = certificateFile;
	}

	/**
	 * Called by Ant for each alloc element in the exec.
	 * 
	 * @param alloc
	 *            alloc to add.
	 */
	public void addAlloc(Alloc alloc) {
		allocs.add(alloc);
	}

	/**
	 * Called by Ant for each concat element in the exec.
	 * 
	 * @param concat
	 *            The concat to add
	 */
	public void addConcat(Concat concat) {
		allocs.add(concat);
	}

	/**
	 * Called by Ant for each variable element in the zOSExec.
	 * 
	 * @param variable
	 */
	public final void addVariable(Variable variable){
		variables.add(variable);
	}

	private void allocateDDs() throws IOException {
		for (AbstractDD alloc : allocs) {
			alloc.allocate(this);
			if (tasklib == false) {
				if (TASKLIB.equals(alloc.getDd().toUpperCase(Locale.US))) {
					tasklib = true;
				}
			}

		}
	}

	private List<AllocInfo> getAllocInfoList() {
		List<AllocInfo> result = new ArrayList<AllocInfo>(INITIAL_SIZE);
		for (AbstractDD alloc : allocs) {
			List<AllocInfo> l = alloc.getAllocInfoList(this, false);
			result.addAll(l);
		}
		return result;
	}

	private String buildDdnames() {
		String ddnames = getDdnamelist();
		if (ddnames == null) {
			return null;
		}
		String[] dds = ddnames.split(COMMA);
		String s = ZERO_LENGTH_STRING;
		for (String dd : dds) {
			// ddnamelist entries are concatenated as fixed 8-character slots; an empty entry
			// becomes 8 blanks.
			s += formatInEightChars(dd);
		}
		return s;
	}

	/**
	 * Call the specified MVS module.
	 * @param pgm The name of the MVS module to call
	 * @param options A string to pass to the MVS module
	 * @param ddnames A string containing names of DDs (not necessarily ending in a number)
	 * @param attachx True attaches module from STEPLIB with exclusively access
	 * 
	 * @return the integer return code, 12345 indicates an internal error.
	 */
	public int compile(String pgm, String options, String ddnames, boolean attachx) {

		// 12345 stays the result when the subprocess reply is missing or not a number.
		int rc = 12345;
		// With performance analysis on, the call is wrapped in a child task so it shows in the Ant
		// timing report like any other task. This path always calls in-process, even in
		// multi-process mode.
		if (InitTask.getInstance() != null
				&& InitTask.getInstance().isPerformanceAnalysisEnabled()) {
			// create an Ant task to make the call
			CallMVSModuleTask callMVSModuleTask = new CallMVSModuleTask(pgm, options, ddnames, attachx);
			// this is how we get the timing report just like any other Ant task in the script
			callMVSModuleTask.bindToOwner(this);
			callMVSModuleTask.setTaskName("(internal) callmvsmoduletask");
			callMVSModuleTask.perform();
			return callMVSModuleTask.getRc();
		}

		if (isMultiProcess()) {
			String ret = null;
			try {
				// Request format: "compile:" followed by pgm, options, ddnames and attachx,
				// separated by "<>"; the reply is the return code as text.
				ret = getSubProcessMacroExec().sendReceive("compile:"+pgm+"<>"+options+"<>"+ddnames+"<>"+attachx);
			} catch (IOException e) {
				throw new BuildException(NLS.bind(Messages.SUBPROCESS_COMMUNICATION_FAILURE, name));
			}
			if (ret == null) {
				log("ERROR :Problem on compile ",Project.MSG_DEBUG);
			} else {
				try {
					rc = Integer.parseInt(ret);
					log("compile returns: " + ret, Project.MSG_DEBUG);
				} catch (NumberFormatException nfe) {
					log("ERROR :Problem on compile :" + ret,Project.MSG_DEBUG);
				}
			}
		} else {
			com.ibm.teamz.build.ant.jni.Executable noSubProcess = new com.ibm.teamz.build.ant.jni.Executable();
			rc = noSubProcess.compile(pgm, options, ddnames, attachx);
		}
		return rc;
	}

	/**
	 * A Task to call the MVS module.
	 */
	public class CallMVSModuleTask extends Task {
		private final String pgm;
		private final String options;
		private final String ddnames;
		private final boolean attachx;
		private int rc;

		/**
		 * Constructor for a new instance of the CallMVSModuleTask class.
		 * 
		 * @param pgm The name of the MVS module to call
		 * @param options A string to pass to the MVS module
		 * @param ddnames A string containing names of DDs (not necessarily ending in a number)
		 * @param attachx True attaches module from STEPLIB with exclusively access
		 */
		CallMVSModuleTask(String pgm, String options, String ddnames, boolean attachx) {
			this.pgm = pgm;
			this.options = options;
			this.ddnames = ddnames;
			this.attachx = attachx;
		}

		/* (non-Javadoc)
		 * @see org.apache.tools.ant.Task#execute()
		 */
		public void execute() {
			com.ibm.teamz.build.ant.jni.Executable executable = new com.ibm.teamz.build.ant.jni.Executable();
			rc = executable.compile(pgm, options, ddnames, attachx);
		}

		/**
		 * Returns the RC from the call to the MVS module.
		 * 
		 * @return the RC from the call to the MVS module.
		 */
		public int getRc() {
			return this.rc;
		}
	}

	/**
	 * Run the program.
	 * 
	 * @param parm
	 *            the parameter string to pass in.
	 * @return the return code of the program. In simulation mode the program itself is not run.
	 * @exception BuildException
	 *                on error not caused by the program being run.
	 */
	public int exec(String parm) throws BuildException {
		int returnCode = 0;
		if (!SimulationUtil.isSimulationMode()) {
			final String pgmName = getPgm();
			final String translatorName = getName();
			if (pgmName == null) {
				throw new BuildException(NLS.bind(Messages.PGM_IS_NULL, translatorName));
			} else if (pgmName.length() > 8) {
				throw new BuildException(NLS.bind(Messages.PGM_TOO_LONG, translatorName, pgmName));
			} else {
				String pgmName8Chars = formatInEightChars(pgmName);
				String parameter = substituteVars(parm);
				if (parameter != null && parameter.contains(SSI_INFO)) {
					parameter = parameter.replace(SSI_INFO, ssi_info);
				}
				log(NLS.bind(Messages.MVSEXEC_INFO, new String[] { translatorName, pgmName8Chars, parameter,
						buildDdnames() }), Project.MSG_VERBOSE);
				// Any DD in the list named TASKLIB, in any case, makes the module attach with
				// exclusive STEPLIB access (tasklib).
				returnCode = compile(pgmName8Chars, parameter, buildDdnames(), tasklib);
			}
		}
		// Link-edit parsing runs only when the compile stayed within maxrc; the higher of the two
		// return codes is kept.
		if (isLinkedit() && returnCode <= getMaxrc()) {
			try {
				int postCompileReturnCode = postCompile();
				if (postCompileReturnCode > returnCode) {
					returnCode = postCompileReturnCode;
				}
			} catch (Exception e) {
				throw new BuildException(e);
			}
		}
		return returnCode;
	}

	private int postCompile() throws IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerFactoryConfigurationError,
			TransformerException, ZosException {
		int returnCode = 0;
		String memberName = getMemberName();
		if (memberName.length() == 0) {
			log(Messages.MEMBER_NAME_IS_NOT_FOUND, Project.MSG_ERR);
			return RETURN_CODE_MEMBER_NOT_FOUND;
		}
		// BLZLKEPS is run here unless it was the program already run, which happens outside
		// simulation when pgm is BLZLKEPS.
		if (!"BLZLKEPS".equals(getPgm()) || SimulationUtil.isSimulationMode()) {
			log(NLS.bind(Messages.MVSEXEC_INFO, new String[] { Messages.LINK_EDIT_PARSER, "BLZLKEPS", memberName, null }), Project.MSG_VERBOSE);
			if (SimulationUtil.isSimulationMode()) {
				// check to see if we can find the source if not alert user
				if (!ZOS.datasetExists(this, getMemberNameInDataSet())) {
					// With skipLKEPSrcMemberNotFound true, a missing member fails with rc 12;
					// otherwise the step passes with rc 0.
					boolean skipLKEPSrcMemberNotFound = Boolean.valueOf(getProject().getProperty("team.enterprise.build.toolkit.simBuild.linkEditParser.skipLKEPSrcMemberNotFound"));
					log(NLS.bind(Messages.MEMBER_OBJECT_IS_NOT_FOUND, memberName),
							skipLKEPSrcMemberNotFound ? Project.MSG_ERR : Project.MSG_INFO);
					return skipLKEPSrcMemberNotFound ? RETURN_CODE_MEMBER_NOT_FOUND : 0;
				}
			}
			returnCode = compile("BLZLKEPS", memberName, null, tasklib);
			log(NLS.bind(Messages.COMPILE_RESULT, new Object[] { Messages.LINK_EDIT_PARSER, Integer.valueOf(returnCode), Integer.toString(returnCode, SIXTEEN) }),
					Project.MSG_VERBOSE);
			if (returnCode > getMaxrc()) {
				return returnCode;
			}
		}

		ZFile f = null;
		BufferedReader br = null;
		try {
			// read RTCPRINT through the subprocess, or directly from the DD
			SubProcessMacroExec spme = SubProcessManager.getSubProcessMacroExec(this);
			if (spme != null) {
				spme.send("getDDContents:RTCPRINT");
			} else {
				f = new ZFile("//DD:RTCPRINT", READ_ONLY);
				br = new BufferedReader(new InputStreamReader(f.getInputStream()));
			}

			Set<IOutputBuildFile> parserOutputs = new HashSet<IOutputBuildFile>();
			String line, dsname = null, member = null, type = null;
			boolean cuiFound = false;
			// RTCPRINT is parsed as groups of lines: TYPE=, then DSNAME=, then MEMBER=, where
			// MEMBER= closes the group. A group with any field missing is ignored by
			// addParserOutput.
			for (;;) {
				line = spme != null ? spme.readLine() : br.readLine();
				if (line == null) {
					break;
				}
				line = line.trim();
				log(line, Project.MSG_DEBUG);
				if (line.startsWith(KEY_TYPE)) {
					cuiFound = true;
					type = line.substring(KEY_TYPE.length()).trim();
				} else if (line.startsWith(KEY_DSNAME)) {
					dsname = line.substring(KEY_DSNAME.length()).trim();
				} else if (line.startsWith(KEY_MEMBER)) {
					member = line.substring(KEY_MEMBER.length()).trim();
					addParserOutput(parserOutputs, dsname, member, type);
					member = dsname = type = null;
				}
			}
			if (!cuiFound) {
				log("No Compile Unit Information was found.", Project.MSG_VERBOSE); //$NON-NLS-1$
			} else if (parserOutputs.size() > 0) { // merge parser outputs into buildmap
				BuildMapSerializer ser = new BuildMapSerializer();
				URI bmURI = URI.createURI(getBuildmap().toURI().toString());
				IBuildMap buildMap = ser.deserialize(bmURI);
				List<IOutputBuildFileHandle> oHandles = buildMap.getParserOutputs();
				// Outputs are merged only when the build map already holds a parser output list,
				// but the map is written back in any case.
				if (oHandles != null) {
					mergeParserOutputs(buildMap, parserOutputs);
				}
				ser.serialize(bmURI, buildMap);
			}
		} finally {
			if (br != null) {
				br.close();
			}
			if (f != null) {
				f.close();
			}
		}
		return returnCode;
	}

	/**
	 * Merge parser outputs that are generated by link edit parser to the current parser outputs.  When
	 * merging, check for duplicates.
	 * 
	 * @param buildMap the buildMap from the buildfile
	 * @param files the generated parser outputs
	 */
	private void mergeParserOutputs(IBuildMap buildMap, Set<IOutputBuildFile> files) {
		if (files == null || buildMap.getParserOutputs() == null) {
			return;
		}
		List<IOutputBuildFileHandle> parserOutputs = buildMap.getParserOutputs();
		for (IOutputBuildFile fileToAdd : files) {
			if (!found(fileToAdd, parserOutputs)) {
				parserOutputs.add(fileToAdd);
			}
		}
	}

	/**
	 * Search for file in the existing parser outputs to prevent duplicates.
	 * 
	 * @param file the file to be added to good file list
	 * @param files the existing good file list
	 * @return true if the file is already in the good file list
	 */
	private boolean found(IOutputBuildFile file, List<IOutputBuildFileHandle> files) {
		String buildFile = file.getBuildFile();
		String buildPath = file.getBuildPath();
		for (IOutputBuildFileHandle fh : files) {
			IOutputBuildFile f = (IOutputBuildFile) fh;
			// Duplicates are matched on build file and build path together.
			if (buildFile.equals(f.getBuildFile()) && buildPath.equals(f.getBuildPath())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the member name for the linked-edit output.
	 *
	 * @return the member name
	 */
	private String getMemberName() {
		String memberName = ZERO_LENGTH_STRING;
		for (AbstractDD alloc : allocs) {
			if (!(alloc instanceof Alloc)) {
				continue;
			}
			if (!"SYSLMOD".equals(alloc.getDd())) {
				continue;
			}
			String dsn = ((Alloc) alloc).getDsn();
			int i = dsn.lastIndexOf("("); //$NON-NLS-1$
			int j = dsn.lastIndexOf(")"); //$NON-NLS-1$
			// A DSN such as A.B(MEM) gives MEM; a DSN without a member in parentheses is skipped.
			if (i <= 0 || j <= i) {
				continue;
			}
			memberName = dsn.substring(i + 1, j);
			break;
		}
		return memberName;
	}
	
	/**
	 * Returns the data set name, including the member, of the linked-edit output.
	 *
	 * @return the data set name
	 */
	private String getMemberNameInDataSet() {
		String memberName = ZERO_LENGTH_STRING;
		for (AbstractDD alloc : allocs) {
			if (!(alloc instanceof Alloc)) {
				continue;
			}
			if (!"SYSLMOD".equals(alloc.getDd())) {
				continue;
			}
			memberName = ((Alloc) alloc).getDsn();
			break;
		}
		return memberName;
	}

	/**
	 * Adds a parser output.  The members found from the COMPUNIT block will get added as
	 * parser outputs for deploy unless they are coming from an existing library
	 * 
	 * @param parserOutputs the existing parser output set
	 * @param dsname the dataset name
	 * @param member the member name
	 * @param type the type
	 */
	private void addParserOutput(Set<IOutputBuildFile> parserOutputs, String dsname, String member, String type) {
		if (dsname == null || dsname.length() == 0 || member == null || member.length() == 0 || type == null
				|| type.length() == 0) {
			return;
		}
		for (IOutputBuildFile file : parserOutputs) {
			if (dsname.equals(file.getBuildPath()) && member.equals(file.getBuildFile())) {
				return;
			}
		}
		if (BuildFileUtil.isDsNameExcludedFromParserOutput(dsname, member, this)) {
			return;
		}

		String newDsName = dsname;

		// In simulation the output may be found in a SYSLIB data set other than the one named by
		// the parser; usage-type-3 entries are skipped, and the first match wins.
		if (SimulationUtil.isSimulationMode()) {
			boolean ignoreSearchPath = Boolean.valueOf(getProject().getProperty("team.enterprise.build.toolkit.simBuild.linkEditParser.ignoreSyslib"));
			if (!ignoreSearchPath) {
				String foundNewDsName = findMatchInSyslib(dsname, member);
				if (foundNewDsName != null) {
					newDsName = foundNewDsName;
				}
			}
		}

		// SYSLIB data sets of usage type 3 count as existing libraries, so their members are not
		// outputs of this build. Data sets not in SYSLIB are still added.
		if (!isExistingDataSetType(newDsName, member)) { // excluded if from existing data sets
			IOutputBuildFile file = (IOutputBuildFile) IOutputBuildFile.ITEM_TYPE.createItem();
			file.setType(LINK);
			file.setBuildFile(member);
			file.setBuildPath(newDsName);
			IFileSystemUtil util = FileSystemUtilFactory.createFileSystemUtil();
			long timestamp = util.lastModified(this, file, false);
			// Outputs without a time stamp, such as members that cannot be found, are excluded.
			if (timestamp > 0L) {
				file.setTimestamp(new Timestamp(timestamp));
				parserOutputs.add(file);
				log(NLS.bind(Messages.ADD_PARSER_OUTPUT, formatDatasetMember(newDsName, member)),
						Project.MSG_VERBOSE);
			} else {
				log(formatDatasetMember(newDsName, member)
						+ " was excluded from the parser output list because no time stamp was found.", Project.MSG_DEBUG); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Return true if the source file is from existing libraries like SYSLIB datasets
	 * 
	 * @param dsname the name of the dataset that contains the source file
	 * @param member the name of the file to check existing status
	 * @return true if the file is from existing libraries
	 */
	private boolean isExistingDataSetType(String dsname, String member) {
		for (AbstractDD alloc : allocs) {
			if (!(alloc instanceof Concat)) {
				continue;
			}
			if (!SYSLIB.equals(alloc.getDd())) {
				continue;
			}
			Concat syslib = (Concat) alloc;
			List<Alloc> syslibdds = syslib.getAllocs();
			for (Alloc dd : syslibdds) {
				if (!dsname.equals(dd.getDsn())) {
					continue;
				}
				boolean excluded = dd.getUsageType() == 3;
				if (excluded) {
					log(dsname + "(" + member + ")"
							+ " was excluded from the parser output list because it is from an existing data set.", Project.MSG_DEBUG); //$NON-NLS-1$
					return true;
				}
				log(dsname + "(" + member + ")"
						+ " is still considered for adding to the parser output list because it is NOT from an existing data set.", Project.MSG_DEBUG); //$NON-NLS-1$
				return false;
			}
		}
		log(dsname + "(" + member + ")"
				+ " was excluded from the parser output list list because it is NOT found in the SYSLIB.", Project.MSG_DEBUG); //$NON-NLS-1$
		return false;
	}

	/**
	 * Execute the program.
	 * 
	 * @exception BuildException
	 *                on error
	 */
	public void execute() throws BuildException {
		if (isPreview()) {
			return;
		}
		if (SimulationUtil.isSimulationMode()) {
			if (!this.linkedit) {
				return;
			}
			// in simulation mode only the link-edit parser runs, which requires z/OS
			if (!ZOS.isZOS()) {
				throw new BuildException(Messages.LINK_EDIT_PARSER_UNSUPPORTED_PLATFORM);
			}
		}

		validateDDs();
		initializeVariableMap();
		// The macro is looked up by the upper-cased task description, which must not be null, and
		// only an AbstractMacroExec is accepted.
		Object macroExec2 = getProject().getReference(getDescription().toUpperCase());
		if (macroExec2 instanceof AbstractMacroExec) {
			this.macroExec = (AbstractMacroExec) macroExec2;
		}

		if (this.callMethod == CALL_METHOD_TYPE_ISPF || this.callMethod == CALL_METHOD_TYPE_TSO) {
			// The gateway failure is held back until logs are published and DDs compacted, so its
			// output is still published; a compaction error is rethrown only when the gateway
			// itself succeeded.
			try {
				if (!SimulationUtil.isSimulationMode()) {
					RuntimeException ispfRuntimeException = null;
					try {
						executeTso();
					} catch (BuildException e) {
						ispfRuntimeException = e;
					}
					setReturnCodeVariable(Integer.toString(rc));
					 // now we are ready to publish the logs
					if (macroExec instanceof MacroExecZOS) {
						MacroExecZOS zmacro = (MacroExecZOS) macroExec;
						log("(return code) rc=" + rc + " component=" + zmacro.getBuildableResource().getComponentName() + " project="
								+ zmacro.getBuildableResource().getProjectName() + " dataset=" + zmacro.getBuildableResource().getName(), //$NON-NLS-1$ //$NON-NLS-2$
								Project.MSG_DEBUG);
					}
					publishDDs(rc);
					// cleanup
					try {
						compactDDs();
					} catch (RuntimeException e) {
						if (ispfRuntimeException != null) {
							e.printStackTrace();
						} else {
							ispfRuntimeException = e;
						}
					}
					if (ispfRuntimeException != null) {
						throw ispfRuntimeException;
					}
				}
			} catch (Exception e) {
				log(e.getMessage(), e, Project.MSG_INFO);
				throw new BuildException(e);
			}
		} else {
			RuntimeException badException = null;
			try {
				allocateDDs();
			} catch (RcException rce) {
				freeDDs();
				throw new BuildException(rce);
			} catch (IOException ioe) {
				throw new BuildException(ioe);
			}

			try {
				// Freeing hidden DDs is on unless the freeHiddenDD property says otherwise, and
				// only applies to programs in the free list.
				boolean freeHiddenDD = getProject().getProperty(freeHiddenDDFlag) == null? true : Boolean.valueOf(getProject().getProperty(freeHiddenDDFlag)).booleanValue();
				List<String> ddNamesBefore = null;
				String pgmName = getPgm();
				if (freeHiddenDD) {
					if (isFreeHiddenDD(pgmName)){
						log("hidden ddNamesBefore pgmName: "+pgmName, Project.MSG_DEBUG);
						try {
							SubProcessMacroExec spme = SubProcessManager.getSubProcessMacroExec(this);
							// The DD list is captured before the call so that DDs the program
							// leaves allocated can be identified afterwards.
							ddNamesBefore = ZOS.getDDNames(this, spme);
							log ("hidden ddNamesBefore DD list: "+ddNamesBefore, Project.MSG_DEBUG);
						} catch (UnsatisfiedLinkError mle) {
							log("Build toolkit is using an old version of libRTCzMVSExec",Project.MSG_WARN);
						}
					}
				}
				rc = exec(getParm());
				log(NLS.bind(Messages.COMPILE_RESULT, new Object[] { name, Integer.valueOf(rc), Integer.toString(rc, SIXTEEN) }), Project.MSG_VERBOSE);
				rc = convertRc(rc);
				setReturnCodeVariable(Integer.toString(rc));
				// log the return code with more details
				for (AbstractDD alloc : allocs) {
					if (alloc instanceof Alloc && ((Alloc) alloc).isInput()) {
						Alloc alloc2 = (Alloc) alloc;
						log("(return code) rc=" + rc + " component=" + alloc2.getComponentName() + " project=" + alloc2.getProjectName() + " dataset=" //$NON-NLS-1$ //$NON-NLS-2$
								+ alloc2.getDsn(), Project.MSG_DEBUG);
					}
				}
				publishDDs(rc);
				// checkRc throws when rc exceeds maxrc, so the hidden DDs are not freed for a
				// failing step, although freeDDs in the finally block still runs.
				checkRc(rc);
				
				if (ddNamesBefore != null && freeHiddenDD) {
					if (isFreeHiddenDD(pgmName)){
						SubProcessMacroExec spme = SubProcessManager.getSubProcessMacroExec(this);
						List<String> ddNamesAfter =  ZOS.getDDNames(this, spme);
						log ("hidden ddNamesAfter DD list: "+ddNamesAfter, Project.MSG_DEBUG);
						// Any DD present after the call but not before is freed; a free failure is
						// only logged.
						if (ddNamesAfter.size() > ddNamesBefore.size()) {
							for (String s: ddNamesAfter){
								if (!ddNamesBefore.contains(s)){
									try {
										ZOS.free(this, s, SubProcessManager.getSubProcessMacroExec(this));
									} catch (ZFileException e) {
										getProject().log(e.getMessage(), e, Project.MSG_DEBUG);
									}
								}
							}
						}
					}
				}
			} catch (RuntimeException e) {
				badException = e;
				throw e;
			} finally {
				// Compaction always runs before the DDs are freed. When the body already failed, a
				// compaction error is only printed so the original exception propagates.
				try {
					compactDDs();
				} catch (RcException e) {
					if (badException != null) {
						e.printStackTrace();
					} else {
						throw e;
					}
				} finally {
					freeDDs();
				}
			}
		}
	}


	private void validateDDs() {
		String passedConditions = getProject().getProperty("team.enterprise.conditional.dds");

		// Conditional DDs only apply when the property is true. The if and unless values are
		// compared as literal "true" strings, not resolved as property names.
		if (!Boolean.valueOf(passedConditions)) {
			return; 
		}

		// Remove allocs whose if condition is false or whose unless condition is true
		for (Iterator<AbstractDD> it = allocs.iterator(); it.hasNext();) {
			AbstractDD dd = it.next();
			String ifProp = dd.getIf();
			String unless = dd.getUnless();
			if (ifProp != null && !ifProp.isEmpty()) {
				if (!Boolean.valueOf(ifProp)) {
					getProject().log(NLS.bind(Messages.CONDITIONAL_DD_SKIPPED_FALSE_CONDITION, dd.getDd(), dd.getIf()), Project.MSG_DEBUG);
					it.remove();
				}
			} else if (unless != null && !unless.isEmpty()) {
				// The unless value may list several conditions separated by ';'; any one that is
				// true drops the DD. A non-empty if suppresses the unless check.
				String[] unlessProps = unless.split(";");
				for (String nextUnless : unlessProps) {
					if (Boolean.valueOf(nextUnless)) {
						getProject().log(NLS.bind(Messages.CONDITIONAL_DD_SKIPPED_SUPERCEDED, dd.getDd()), Project.MSG_VERBOSE);
						it.remove();
						break;
					}
				}
			}
		}

		// Ensure that the remaining DDs do not share the same name
		Set<String> seen = new HashSet<String>(allocs.size());
		for (AbstractDD next : allocs) {
			String ddName = next.getDd().toUpperCase(Locale.US);
			if (seen.contains(ddName)) {
				throw new BuildException(NLS.bind(Messages.MULTIPLE_CONDITIONAL_DDS_TRUE, ddName));
			}
			seen.add(ddName);
		}
	}

	private void setReturnCodeVariable(String sRc) {
		String rcVar = getReturnCodeVariableName();
		if (rcVar == null || rcVar.isEmpty()) {
			return; 
		}
		getProject().setProperty(rcVar, sRc);
	}

	private void freeDDs() {
		for (AbstractDD alloc : allocs) {
			alloc.free(this);
		}
	}

	private void compactDDs() throws RcException {
		String user = null;
		RcException firstException = null;
		boolean useGateway = callMethod == CALL_METHOD_TYPE_ISPF || callMethod == CALL_METHOD_TYPE_TSO;
		for (AbstractDD dd : allocs) {
			
			if (dd instanceof Alloc) {
				
				Alloc alloc = (Alloc)dd;
				// Compaction runs BLZCMD with the ENCODE parameters for each compact DD; rc 0 and
				// 4 count as success.
				if (alloc.isCompact()) {
					if (useGateway) {
						alloc.allocate(this);
					}
					// The temporary unit comes from _TEMPORARY_UNIT, else SYSALLDA, and is cached
					// statically for the life of the JVM.
					if (TEMPORARY_UNIT == null) {
						TEMPORARY_UNIT = System.getenv("_TEMPORARY_UNIT");
						if (TEMPORARY_UNIT==null||(TEMPORARY_UNIT.trim().isEmpty())) {
							TEMPORARY_UNIT = "SYSALLDA";
						}
					}
					if (user == null) {
						user = ZUtil.getCurrentUser();
					}
					boolean blzerrorAllocated = false;
					// BLZERROR only gets an allocation when this DD would be published at rc 10
					// with maxrc 0, i.e. when publishing on error applies; its content is
					// published only for a failing compaction.
					if (shouldPublish(alloc, 10, 0)) {
						try {
							ZOS.bpxwdyn(this, "ALLOC DD(BLZERROR) cyl space(1,1) dsorg(ps) unit(sysallda) lrecl(131) recfm(f,b)  new msg(1)",
									getSubProcessMacroExec());
							blzerrorAllocated = true;
						} catch (Exception e) {
							getProject().log(e.getMessage(), e, Project.MSG_DEBUG);
						}
					}

					try {
						String parms = 
								ENCODE_PARAM+COMMA+
								      alloc.getDd()+COMMA+ 
								      alloc.getDd()+COMMA+
								      TEMPORARY_UNIT+COMMA+
								      user+COMMA+
								      "Y";
						getProject().log("Compacting DD "+alloc.getDd()+" with: "+COMPRESSION_MODULE+" "+parms, Project.MSG_DEBUG);
						int rc = compile(COMPRESSION_MODULE, parms, null, tasklib);
						
						if (rc != 0 && rc != 4) {
							RcException rcEx = new RcException(NLS.bind(Messages.DD_COMPACT_FAILED, alloc.getDd()), rc);
							// All compact DDs are processed even after a failure; the first
							// failure is rethrown at the end and later ones are only printed.
							if (firstException == null) {
								firstException = rcEx;
							} else {
								rcEx.printStackTrace();
							}

							if (blzerrorAllocated) {
								try {
									publishFile(COMPRESSION_LOGGING_DD, rc, alloc);
								} catch (Exception e) {
									// publishing errors are logged, but don't fail the build
									getProject().log(e.getMessage(), e, Project.MSG_DEBUG);
								}
							}

						}
						if (useGateway) {
							alloc.free(this);		
						}
					} finally {
						if (blzerrorAllocated) {
							try {
								ZOS.free(this, COMPRESSION_LOGGING_DD, getSubProcessMacroExec());
							} catch (Exception e) {
								getProject().log(e.getMessage(), e, Project.MSG_DEBUG);
							}
						}
					}
				}			
			}
		}
		if (firstException != null) {
			throw firstException;
		}
	}

	private void publishDDs(int rc) {
		boolean useGateway = callMethod == CALL_METHOD_TYPE_ISPF || callMethod == CALL_METHOD_TYPE_TSO;
		Set<String> outputdds = getCandidateDDsToBePublished(rc);
		for (AbstractDD alloc : allocs) {
			String ddname = alloc.getDd().toUpperCase(Locale.US);
			if (!outputdds.contains(ddname)) {
				continue;
			}
			if (!(alloc instanceof Alloc)) {
				continue;
			}
			Alloc alc = ((Alloc) alloc);
			// With the gateway, DDs are freed after the run, so each one is reallocated around its
			// publish and freed again; DDs without a data set name cannot be reallocated and are
			// skipped.
			if (useGateway && alc.getDsn() == null) { // do not publish DD parameter on DD allocs when using gateway
				continue;
			}
			try {
				if (shouldPublish(alc, rc, getMaxrc())) {
					if (useGateway) {
						try {
							alc.allocate(this);
							publishFile(ddname, rc, alc);
						} catch(ZFileException ze) {
							log(ze.toString(), Project.MSG_INFO);
						} finally {
							try {
								alc.free(this);
							} catch(Exception e) {
							}
						}
					} else {
						publishFile(ddname, rc, alc);
					}
				}
			} catch (ZFileException ze) {
				log(ze.toString(), Project.MSG_INFO);
			} catch (IOException e) {
				throw new BuildException(e);
			}
		}
	}

	private boolean shouldPublish(Alloc alloc, int rc, int maxrc) {
		boolean shouldPublish = true;
		// A DD is decided by its publish type unless it is marked for publishing with type NEVER,
		// in which case the task-level flags decide. Type ALWAYS (2) is not matched in the switch
		// and keeps the default true.
		if (!alloc.isPublish() || alloc.getPublishType() != PUBLISH_NEVER) {
			switch (alloc.getPublishType()) {
			case PUBLISH_NEVER:
				shouldPublish = false;
				break;
			case PUBLISH_INHERIT:
				shouldPublish = isPublishoutputs() && (!isPublishoutputsforerrorsonly() || rc > maxrc);
				break;
			case PUBLISH_ON_ERROR:
				shouldPublish = (rc > maxrc); 
				break;
			}
		} else {
			shouldPublish = isPublishoutputs() && (!isPublishoutputsforerrorsonly() || rc > maxrc);
		}
		return shouldPublish;
	}

	private Set<String> getCandidateDDsToBePublished(int rc) {
		Set<String> outputdds = new HashSet<String>(INITIAL_SIZE);
		// A value that is blank or starts with '$', an unexpanded property reference, falls back
		// to the DDs marked for publishing.
		if (!(getPublishoutputsdds() == null || getPublishoutputsdds().trim().length() <= 0 || getPublishoutputsdds().charAt(0) == '$')) {
			String s = getPublishoutputsdds().trim().toUpperCase(Locale.US);
			String[] dds = s.split(Executable.COMMA);
			for (String dd : dds) {
				outputdds.add(dd);
			}	
		} else {// Publish marked DDs 
			for (AbstractDD alloc : allocs) {
				if (alloc instanceof Alloc && ((Alloc) alloc).isPublish()) {
					String ddname = alloc.getDd().toUpperCase(Locale.US);
					outputdds.add(ddname);
				}
			}
		}
		return outputdds;
	}

	/**
	 * Pads or truncates to exactly 8 characters, e.g. "IEWL" gives "IEWL    " and "ABCDEFGHIJ"
	 * gives "ABCDEFGH"; null is returned unchanged.
	 */
	private static String formatInEightChars(String s) {
		if (s == null || s.length() == 8) {
			return s;
		}
		return (s + EIGHT_SPACES).substring(0, 8);
	}

	/**
	 * Getter for the field <code>buildResultUUID</code>.
	 * 
	 * return the string
	 */
	public String getBuildResultUUID() {
		return buildResultUUID;
	}

	/**
	 * Getter for the field <code>ddnamelist</code>.
	 * 
	 * return the string
	 */
	public String getDdnamelist() {
		return ddnamelist;
	}

	/**
	 * Getter for the field <code>maxrc</code>.
	 * 
	 * return the int
	 */
	public int getMaxrc() {
		return maxrc;
	}

	/**
	 * Getter for the field <code>name</code>.
	 * 
	 * return the string
	 */
	public String getName() {
		return name;
	}

	/**
	 * Getter for the field <code>parm</code>.
	 * 
	 * return the string
	 */
	public String getParm() {
		return parm;
	}

	/**
	 * Getter for the field <code>password</code>.
	 * 
	 * return the string
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Getter for the field <code>passwordFile</code>.
	 * 
	 * return the File
	 */
	public File getPasswordFile() {
		return passwordFile;
	}

	/**
	 * Getter for the field <code>pgm</code>.
	 * 
	 * return the string
	 */
	public String getPgm() {
		return pgm;
	}

	/**
	 * Getter for the field <code>publishoutputsdds</code>.
	 * 
	 * return the string
	 */
	public String getPublishoutputsdds() {
		return publishoutputsdds;
	}

	/**
	 * Getter for the field <code>rc</code>.
	 * 
	 * return the int
	 */
	protected int getRc() {
		return rc;
	}

	/**
	 * Getter for the field <code>repositoryAddress</code>.
	 * 
	 * return the string
	 */
	public String getRepositoryAddress() {
		return repositoryAddress;
	}

	/**
	 * Getter for the field <code>userId</code>.
	 * 
	 * return the string
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * Checks if acceptable.
	 * 
	 * @param maxRc
	 *            the max rc
	 * @return true, if is ok
	 */
	public boolean isOK(int maxRc) {
		if (getRc() <= maxRc) {
			return true;
		}
		return false;
	}

	/**
	 * Getter for the field <code>publishoutputs</code>.
	 * 
	 * return the boolean
	 */
	public boolean isPublishoutputs() {
		return publishoutputs;
	}

	/**
	 * Is publishoutputsforerrorsonly.
	 * 
	 * @return the boolean
	 */
	public boolean isPublishoutputsforerrorsonly() {
		return publishoutputsforerrorsonly;
	}
	
	/**
	 * Getter for the field <code>publishsuccessfullogsaszips</code>.
	 * 
	 * return the boolean
	 */
	public boolean isPublishsuccessfullogsaszips() {
		return publishsuccessfullogsaszips;
	}

	/**
	 * Set this to true if the files need to be dynamically zipped
	 * The default is false.
	 */
	public void setPublishsuccessfullogsaszips(boolean publishsuccessfullogsaszips) {
		this.publishsuccessfullogsaszips = publishsuccessfullogsaszips;
	}

	private void publishOrZip (File filePath, int rc, boolean isConsolidated) {
		BuildStatus status = rc > maxrc ? BuildStatus.ERROR : rc > 0 ? BuildStatus.WARNING : BuildStatus.OK;
		this.log("publishOrZip: rc="+rc+" error="+(status == BuildStatus.ERROR)+" isPublishsuccessfullogsaszips():"+isPublishsuccessfullogsaszips(), Project.MSG_DEBUG);
		
		if (isConsolidated && macroExec != null) { 
			// using macro method to record log severity status
			macroExec.recordLogSeverity(status);
		} else {
			// regular method w/o macro/severity
			String logLabel = NLS.bind(Messages.SYSPRINT_DESCRIPTION, 
					getName(), "&&ANTZTEMP".equals(getDescription())? Messages.INSTREAM_SOURCE : getDescription());
			String zipInfoMessageInsert = NLS.bind(Messages.SYSPRINT_STORED_AS_SINGLE_INSERT, 
					new String[]{filePath.getName(), getName(), "&&ANTZTEMP".equals(getDescription())? Messages.INSTREAM_SOURCE : getDescription()});
			publishOrZip(filePath, status, getProject(), this, logLabel, zipInfoMessageInsert);
		}
	}
	
	public static void publishOrZip(File filePath, BuildStatus status, Project project, Task task,  String logLabel, String zipInfoMessageInsert) {
		// Empty logs are deleted, not published, unless the step failed; an empty log of a failed
		// step is still published.
		if (status != BuildStatus.ERROR && filePath.length() == 0) {
			project.log(NLS.bind(Messages.SKIPPING_EMPTY_LOG, logLabel), Project.MSG_VERBOSE);
			filePath.delete();
			return;
		}
		if (status != BuildStatus.ERROR && Boolean.parseBoolean(project.getProperty("team.enterprise.build.publishoutputs.successfulLogsAsZips"))) {
			String tmpdir = AbstractMacroExec.getLoadDir(project);
			// get a unique id
		int publishCount = filePublishingCounter.getAndIncrement();
			File zipFile = new File(tmpdir + File.separator
					+ String.format("logs_%03d", (publishCount / 100)) + ZIP_EXTENSION);

			// give the file a unique name to keep the same named files in the same zip
			String absolutePath = filePath.getAbsolutePath();
			String newName = absolutePath;
			if (absolutePath != null && absolutePath.endsWith(LOG_EXTENSION)) {
				newName = absolutePath.substring(0, absolutePath.length()
						- LOG_EXTENSION.length())
						+ String.format("_%05d", publishCount) + LOG_EXTENSION;
				filePath.renameTo(new File(newName));
				filePath = new File(newName);
			}

			try {
				addFileToZip(zipFile, filePath, project);
			} catch (IOException e) {
				throw new BuildException(e);
			}
			project.log(NLS.bind(Messages.SYSPRINT_STORED_AS, new Object[]{zipInfoMessageInsert, filePath.getName(), zipFile.getName()}), Project.MSG_VERBOSE);
			// The hundredth log in a zip (count 99, 199, ...) triggers publishing that zip. Zips
			// left with fewer than 100 entries are published later by publishLogZips.
			if (publishCount % 100 == 99) {
				//every 100 runs, publish the file
				publishZipFile(zipFile, project);
			}
		} else {
			// either we're in error, or we're not publishing successful log as zips
			publishTextFile (filePath, project, logLabel, status);
		}
	}

	private void publishFile(String dd, int rc, Alloc alloc) throws IOException {
		boolean isConsolidated;
		// Consolidation values: 1 means never, 2 means always, 3 means only when rc is within
		// maxrc, anything else follows the macro's setting, or false when there is no macro.
		switch (alloc.getConsolidate()) {
			case 1: isConsolidated = false; break;
			case 2: isConsolidated = true; break;
			case 3: isConsolidated = (rc <= maxrc); break;
			default:
				isConsolidated = (macroExec == null) ? false : macroExec.isConsolidatedLogs();
		}

		File tempFile;
		// A consolidated log is appended to the macro's shared file, with two blank CRLF lines in
		// front when the file already has content; otherwise it goes to a fresh <name>.log in the
		// load directory.
		if (!(isConsolidated && macroExec != null)) {
			String tmpdir = AbstractMacroExec.getLoadDir(getProject());
			String newName = convertSYSPRINT2MemberName(dd);
			String tempFileName = tmpdir + File.separator + newName + LOG_EXTENSION;
			tempFile = new File(tempFileName);
		} else { // reuse macro's consolidated log file when log is needed in the macro's consolidated format
			tempFile = macroExec.getConsolidatedLog();
		}
		final boolean needSeparator = isConsolidated && tempFile.exists();
		final boolean compact = alloc.isCompact();
		
		// In-process, the DD is read directly through ZFile; in multi-process mode the DD belongs
		// to the subprocess, so it writes the file itself.
		if (!isMultiProcess()) {
			InputStream ins = new EBCDICFilterInputStream(new ZFile(DD_PREFIX+dd, READ).getInputStream());
			BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile,isConsolidated),UTF_8));
			BufferedReader r = new BufferedReader(new InputStreamReader(ins,com.ibm.teamz.build.ant.jni.Executable.retrieveEncoding()));
	
			if (needSeparator) {
				w.write(CRLF);w.write(CRLF);
			}
			
			String x = null;
			while ((x = r.readLine())!=null) {
				w.write(x, 0, compact?getCompactedLength(x):x.length());
				w.write(CRLF);
			}
			w.flush();
			w.close();
			r.close();
		} else {
			saveDDContent(dd,tempFile.getAbsolutePath(),isConsolidated,needSeparator,compact);
		}
		publishOrZip(tempFile, rc, isConsolidated);
}

	private int getCompactedLength(String s) {
		int i;
		// This gives the length without trailing whitespace, e.g. "AB  " gives 2 and an all-blank
		// line gives 0.
		for (i = s.length() - 1; i >= 0 && Character.isWhitespace(s.charAt(i)); i--) {}
		return i+1;
	}

	
	private void saveDDContent(String dd, String tempFileName, boolean isConsolidated, boolean needSeparator, boolean compact) {
		String command = 
			"saveContent:"+
				dd+"<>"+
				tempFileName+"<>"+
				(isConsolidated?"1":"0")+"<>"+
				(needSeparator?"1":"0")+"<>"+
				(compact?"1":"0");
		try {
			getSubProcessMacroExec().sendReceive(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	private void publishFile(File f, String name, int rc) throws IOException {
		boolean isConsolidated;
		switch (getIspfLogConsolidate()) {
		case 1: isConsolidated = false; break;
		case 2: isConsolidated = true; break;
		case 3: isConsolidated = (rc <= maxrc); break;
		default:
			isConsolidated = (macroExec == null) ? false : macroExec.isConsolidatedLogs();
		}

		File tempFile;
		if (!(isConsolidated && macroExec != null)) {
			String tmpdir = AbstractMacroExec.getLoadDir(getProject());
			tempFile = new File(tmpdir + File.separator + name + LOG_EXTENSION);
		} else { // reuse macro's consolidated log file when log is needed in the macro's consolidated format
			tempFile = macroExec.getConsolidatedLog();
		}
		final boolean needSeparator = isConsolidated && tempFile.exists();

		InputStream ins = new EBCDICFilterInputStream(new FileInputStream(f));
		BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile,isConsolidated),UTF_8));

		if (needSeparator) {
			w.write(CRLF);w.write(CRLF);
		}
		
		String encoding = com.ibm.teamz.build.ant.jni.Executable.retrieveEncoding();
		if (IBM_1047.equals(encoding)) {
			BufferedReader r = new BufferedReader(new InputStreamReader(ins,encoding));
			String x = null;
			while ((x = r.readLine())!=null) {
				w.write(x, 0, ispfLogCompact?getCompactedLength(x):x.length());
				w.write(CRLF);
			}
			r.close();
		} else {
		    BufferedInputStream bis = new BufferedInputStream(ins, BUFFER_SIZE);
		    int ch, i = 0;
		    byte[] buffer = new byte[BUFFER_SIZE];
		    boolean cdata = false;

		    // Bytes are split into lines at the EBCDIC newline (0x15). A line longer than 256
		    // bytes is flushed in 256-byte chunks without a CRLF, so only the last chunk of that
		    // line gets compaction and a line break.
		    while ((ch = bis.read()) != -1) {
		      boolean newline = (ch == EBCDIC_NL);
		      if (!newline) {
		        buffer[i++] = (byte) ch;
		        if (i < BUFFER_SIZE) {
		          continue;
		        }
		      }
		      
		      // Write the buffer (using the appropriate encoding)
		      if (newline && i > 0 && buffer[i-1] == '\r') i--; // Remove trailing '\r'
		      // The buffer is always decoded as IBM-1047 first so the CDATA markers can be
		      // recognized whatever the target encoding is; only lines strictly inside a CDATA
		      // block are re-decoded with the retrieved encoding.
		      String s = new String(buffer, 0, i, IBM_1047);
		      String s2 = s.trim();
		      // The closing marker line is checked before the cdata test below, so the "]]>" line
		      // itself is decoded as IBM-1047, not in the target encoding.
		      if (cdata && END_CDATA.equals(s2)) {
		        cdata = false;
		      }
		      if (cdata) {
		        s = new String(buffer, 0, i, encoding);
		      } else if (START_CDATA.equals(s2)) {
		        cdata = true;
		      }
		      if (newline) {
		        w.write(s, 0, ispfLogCompact?getCompactedLength(s):s.length());
				w.write(CRLF);
		      } else {
		        w.write(s);
		      }
		      i = 0;
		    }

		    // Write leftovers
		    if (i > 0) {
		      String s = new String(buffer, 0, i, IBM_1047);
		      w.write(s, 0, ispfLogCompact?getCompactedLength(s):s.length());
		      w.write(CRLF);
		    }
		    bis.close();
		}
		w.flush();		
		w.close();
		publishOrZip(tempFile, rc, isConsolidated);
	}

	/**
	 * Setter for the field <code>buildResultUUID</code>.
	 */
	public void setBuildResultUUID(String buildResultUUID) {
		this.buildResultUUID = buildResultUUID;
	}

	/**
	 * Setter for the field <code>ddnamelist</code>.
	 */
	public void setDdnamelist(String ddnamelist) {
		this.ddnamelist = ddnamelist;
	}

	/**
	 * Setter for the field <code>maxrc</code>.
	 */
	public void setMaxrc(int maxrc) {
		this.maxrc = maxrc;
	}

	/**
	 * Setter for the field <code>name</code>.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Setter for the field <code>parm</code>.
	 */
	public void setParm(String parm) {
		this.parm = parm;
	}

	/**
	 * Setter for the field <code>password</code>.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Setter for the field <code>passwordFile</code>.
	 */
	public void setPasswordFile(File passwordFile) {
		this.passwordFile = passwordFile;
	}

	/**
	 * Setter for the field <code>pgm</code>.
	 */
	public void setPgm(String pgm) {
		this.pgm = pgm;
	}

	/**
	 * Setter for the field <code>publishoutputs</code>.
	 */
	public void setPublishoutputs(boolean publishoutputs) {
		this.publishoutputs = publishoutputs;
	}

	/**
	 * Is publishoutputsforerrorsonly.
	 * 
	 * @param publishoutputsforerrorsonly
	 *            the publishoutputsforerrorsonly to set
	 */
	public void setPublishoutputsforerrorsonly(
			boolean publishoutputsforerrorsonly) {
		this.publishoutputsforerrorsonly = publishoutputsforerrorsonly;
	}

	/**
	 * Setter for the field <code>publishoutputsdds</code>.
	 * 
	 * @param publishoutputsdds
	 *            the new publishoutputsdds
	 */
	@Deprecated
	public void setPublishoutputsdds(String publishoutputsdds) {
		this.publishoutputsdds = publishoutputsdds;
	}

	/**
	 * Setter for the field <code>rc</code>.
	 */
	protected void setRc(int rc) {
		this.rc = rc;
	}

	/**
	 * Setter for the field <code>repositoryAddress</code>.
	 */
	public void setRepositoryAddress(String repositoryAddress) {
		this.repositoryAddress = repositoryAddress;
	}

	/**
	 * Setter for the field <code>userId</code>.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Returns the load directory.
	 * 
	 * @return the load directory.
	 */
	public String getLoadDir() {
		return loadDir;
	}

	/**
	 * Sets the load directory.
	 * 
	 */
	public void setLoadDir(String loadDir) {
		this.loadDir = loadDir;
	}

	/**
	 * Gets the callMethod for the call (e.g. ISPF or TSO).
	 * 
	 * @return the callMethod
	 */
	public int getCallMethod() {
		return this.callMethod;
	}

	/**
	 * Sets the command to run.
	 *
	 * @param command the command to run
	 */
	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * Gets the command.
	 *
	 * @return the command
	 */
	public String getCommand() {
		return this.command;
	}

	/**
	 * Sets the callMethod for the call (e.g. ISPF or TSO).
	 * 
	 * @param callMethod the callMethod to be set
	 */
	public void setCallMethod(int callMethod) {
		this.callMethod = callMethod;
	}

	/**
	 * Return true if the execution of the task is preview only.
	 * 
	 * @return the preview
	 */
	public boolean isPreview() {
		return this.preview;
	}

	/**
	 * Setup the task in preview mode so that it is not executed.
	 * Read values still exist. e.g. Alloc, Variables
	 * 
	 * @param preview the preview to set
	 */
	public void setPreview(boolean preview) {
		this.preview = preview;
	}

	public boolean isLinkedit() {
		return linkedit;
	}

	public void setLinkedit(boolean linkedit) {
		this.linkedit = linkedit;
	}

	/**
	 * The program set is built once per task instance: the defaults plus comma-separated entries
	 * from _FREE_HIDDEN_DD_PROGRAMS and the freeHiddenDDPrograms property. Names are matched
	 * exactly as given.
	 */
	public boolean isFreeHiddenDD(String pgmName) {
		if (freeHiddenDD == null) {
			log("Initialize freeHiddenDD",Project.MSG_DEBUG);
			String newFreeHiddenDDvar = System.getenv(FREE_HIDDEN_DD_VAR);
			log("_FREE_HIDDEN_DD="+newFreeHiddenDDvar,Project.MSG_DEBUG);
			String[] newFreeHiddenDDvars = null;
			if (newFreeHiddenDDvar != null && newFreeHiddenDDvar.length()>0) {
				newFreeHiddenDDvars = newFreeHiddenDDvar.split(",");
			}
			String newFreeHiddenDDprop = getProject().getProperty(FREE_HIDDEN_DD_PROPERTY);
			log("freeHiddenDD="+newFreeHiddenDDprop,Project.MSG_DEBUG);
			String[] newFreeHiddenDDprops = null;
			if (newFreeHiddenDDprop != null && newFreeHiddenDDprop.length() > 0) {
				newFreeHiddenDDprops = newFreeHiddenDDprop.split(",");
			}
			freeHiddenDD = new HashSet<String>(
						Arrays.asList(
									defaultFreeHiddenDD
									));
			if (newFreeHiddenDDvars != null && newFreeHiddenDDvars.length > 0) {
				for (String s: newFreeHiddenDDvars){
					freeHiddenDD.add(s);
				}
			}
			if (newFreeHiddenDDprops != null && newFreeHiddenDDprops.length > 0) {
				for (String s: newFreeHiddenDDprops){
					freeHiddenDD.add(s);
				}
			}
			log("Initialize freeHiddenDD done",Project.MSG_DEBUG);
		}
		return freeHiddenDD.contains(pgmName);
	}
	
	public File getBuildmap() {
		return buildmap;
	}

	public void setBuildmap(File buildmap) {
		this.buildmap = buildmap;
	}

	/**
	 * Negative return codes become positive, e.g. -8 becomes 8, unless allowNegativeReturnCode is
	 * true.
	 */
	private int convertRc(int rc) {
		int convertedRc = rc;
		if (rc < 0) {
			boolean allowNegativeReturnCode = Boolean.valueOf(getProject().getProperty("team.enterprise.build.ant.allowNegativeReturnCode"));
			if (!allowNegativeReturnCode) {
				int positiveRc = Math.abs(rc);
				log(NLS.bind(Messages.CONVERT_NEGATIVE_RC, rc, positiveRc), Project.MSG_VERBOSE);
				convertedRc = positiveRc;
			}
		}
		return convertedRc;
	}

	private void checkRc(int rc) {
		if (rc > getMaxrc()) {
			throw new BuildException(NLS.bind(Messages.RC_EXCEEDS_MAXRC, new Object[] { name, Integer.valueOf(rc), Integer.toString(rc, SIXTEEN),
					Integer.valueOf(maxrc), Integer.toString(maxrc, SIXTEEN) }));
		}
	}

	/* return the value of the property that provides the maximum times
	 * the program will attempt to allocate the rexex script. 
	 * 
	 * @return the default is 100;
	 */
	private int getAllocRetry() {
		final String retryValue = getProject().getProperty("team.enterprise.build.tempRexxDatasetAllocRetry");
		if (retryValue != null) {
			try {
				int retry = Integer.parseInt(retryValue.trim());
				if (retry < 0) {
					return Integer.MAX_VALUE;
				} else {
					return retry;
				}
			} catch(Exception e) {
				return 100;
			}
		}
		return 100;
	}

	private static AtomicLong rexxScriptCounter = new AtomicLong(0);
	private String allocateRexxScript() throws BuildException, ZosException {
		String prefix = null;
		final String temporaryPrefix = getProject().getProperty(PROPERTY_TEMPORARY_PREFIX);
		if (temporaryPrefix != null && !temporaryPrefix.isEmpty()) {
			prefix = temporaryPrefix;
		} else {
			prefix = getProject().getProperty("team.enterprise.scm.resourcePrefix");
		}

		// The counter is seeded once from the clock in hundredths of a second, so runs in
		// different JVMs are unlikely to start at the same name. Only the low six digits are used,
		// e.g. ID123456.
		rexxScriptCounter.compareAndSet(0, System.currentTimeMillis()/10);
		String rexxScript = null;
    	final int allocRetry= getAllocRetry();
		// An allocation failure is assumed to be a name clash and retried with the next number. A
		// negative retry property means effectively unlimited; a missing or invalid one gives 100.
		for (int i = 0; i < allocRetry; i++) {
			try {
	    		final String tempName = String.format("ID%06d", rexxScriptCounter.getAndIncrement()%ONE_MILLION, Locale.US);
	    		rexxScript = String.format("%s.%s.EXEC", prefix, tempName);
		    	log("Allocate " + rexxScript + " as the REXX script for ISPF Gateway.",Project.MSG_DEBUG); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
				String allocationString = 
						"alloc da("+rexxScript+") fi("+tempName+")"
						+" RECFM(V,B) LRECL(255) BLKSIZE(0)"
						+" TRACKS SPACE(1,1) DSORG(PS)"
						+" NEW CATALOG";
				ZOS.bpxwdyn(this, allocationString, getSubProcessMacroExec());
				// The script is only created and cataloged here; the DD is freed right away so the
				// gateway can allocate the data set by name.
				ZOS.bpxwdyn(this, "FREE FI("+tempName+")", getSubProcessMacroExec());
		    	log(rexxScript + " is allocated.",Project.MSG_DEBUG); //$NON-NLS-1$
		    	return rexxScript;
	    	} catch (RcException e) {
		    	continue; 
	    	}
		}
    	throw new ZosException(NLS.bind(Messages.ZOS_COULD_NOT_ALLOC_TEMP_REXX_SCRIPT, 
    			new Object[]{ rexxScript, ""+allocRetry }));
	}

	private void executeTso() throws TransformerFactoryConfigurationError, Exception {
		final Project project = getProject();
		boolean reuseISPFSession = Boolean.valueOf(project.getProperty("team.enterprise.build.ant.reuseISPFSession"));
		boolean debugISPFGateway = Boolean.valueOf(project.getProperty("team.enterprise.build.ant.debugISPFGateway"));
		String cmd = substituteVars(getCommand());
		if (cmd != null && cmd.contains(SSI_INFO)) { // we know how to replace ssi_info
			cmd = cmd.replace(SSI_INFO, ssi_info); 
		}
		String dirName = AbstractMacroExec.getLoadDir(getProject());
		final File dir = new File(dirName);
		String rexxScript = allocateRexxScript();
		List<AllocInfo> allocationStringList = getAllocInfoList();
		SubProcessMacroExec spme = SubProcessManager.getSubProcessMacroExec(this);
		boolean firstOne = false;
		if (spme != null) {
			firstOne = spme.isFirstOne();
		}
		final File xml = ISPFGatewayUtil.generateXmlFile(new TaskLog(this), dir, rexxScript, cmd, getCallMethod() == CALL_METHOD_TYPE_TSO? "TSO" : "ISPF", reuseISPFSession ? "REUSE" : "NONE", allocationStringList, isMultiProcess(), firstOne, debugISPFGateway);

		final File out = File.createTempFile(ISPF_PREFIX, LOG_EXTENSION, dir);
		log(NLS.bind(Messages.RUNNING_TSO_COMMAND, new Object[]{getName(), cmd}), Project.MSG_VERBOSE);		
		if (isMultiProcess()) {
			String myISPFBinPath = getProject().getProperty("team.enterprise.build.ant.myISPFBinPath");
			String path = ( (myISPFBinPath == null || myISPFBinPath.length()<=0) ? "" : myISPFBinPath+":" )+
			"${PATH}:"+System.getenv("_CMDSERV_BASE_HOME")+"/bin";
			// In multi-process mode the subprocess runs the shell command and redirects the
			// gateway output to the out file; in-process, ExecTask captures it instead.
			final String command = "execute:"+
			"export PATH="+path+";"+
			" cat "+xml.getCanonicalPath()+"|ISPZXML >"+out.getCanonicalPath();
			try {
				getSubProcessMacroExec().sendReceive(command);
				rc = ISPFGatewayUtil.getTranslatorReturnCode(out, debugISPFGateway);
				log(NLS.bind(Messages.COMPILE_RESULT, new Object[]{name, Integer.valueOf(rc), Integer.toString(rc, SIXTEEN)}), Project.MSG_VERBOSE);
				rc = convertRc(rc);
				if (shouldPublishISPFGatewayLog(rc)) {
					publishFile(out,convertISPFGateway2MemberName(),rc);
				}
				checkRc(rc);
			} catch (IOException e) {
				throw new BuildException(e);
			} finally {
				// With gateway debugging on, the XML, the REXX script data set and the output file
				// are kept for inspection.
				if (!debugISPFGateway) {
					if (xml != null) {
						xml.delete(); 
					}
					if (rexxScript != null) {
						ZOS.removeDataset(this, rexxScript); 
					}
					if (out != null) {
						out.delete();
					}
				}
			}
		} else {
			ExecTask execTask = new ExecTask();
			execTask.bindToOwner(this);
			execTask.setTaskName("(internal) exectask");
			execTask.setDir(dir);
			execTask.setOutput(out);
			execTask.setExecutable(BIN_SH);
			Commandline.Argument arg1 = execTask.createArg();
			arg1.setValue(C_OPTION);
			Commandline.Argument arg2 = execTask.createArg();	
			String myISPFBinPath = getProject().getProperty("team.enterprise.build.ant.myISPFBinPath");
			String path = ( (myISPFBinPath == null || myISPFBinPath.length()<=0) ? "" : myISPFBinPath+":" )+
			"${PATH}:"+System.getenv("_CMDSERV_BASE_HOME")+"/bin";
			arg2.setValue(
					"export PATH="+path+";"+
					" cat "+xml.getCanonicalPath()+"|ISPZXML"
					);
			execTask.setFailIfExecutionFails(true);
			try {
				execTask.perform();
				rc = ISPFGatewayUtil.getTranslatorReturnCode(out, debugISPFGateway);
				log(NLS.bind(Messages.COMPILE_RESULT, new Object[]{name, Integer.valueOf(rc), Integer.toString(rc, SIXTEEN)}), Project.MSG_VERBOSE);
				rc = convertRc(rc);
				if (shouldPublishISPFGatewayLog(rc)) {
					publishFile(out,convertISPFGateway2MemberName(),rc);
				}
				checkRc(rc);
			} finally {
				if (!debugISPFGateway) {
					if (xml != null) {
						xml.delete(); 
					}
					if (rexxScript != null) {
						ZOS.removeDataset(this, rexxScript); 
					}
					if (out != null) {
						out.delete();
					}
				}
			}
		}
	}

	private boolean shouldPublishISPFGatewayLog(int rc) {
		switch (getIspfLogPublishType()) {
		case PUBLISH_NEVER: return false;
		case PUBLISH_ALWAYS: return true;
		case PUBLISH_ON_ERROR: if (rc > maxrc) return true; else return false;
		case PUBLISH_INHERIT:
		default: return isPublishoutputs() && (!isPublishoutputsforerrorsonly() || rc > maxrc);
		}
	}

	/**
	 * Computes ssi information and stores it as a hex string.  Also initializes a map
	 * of the variables with substitution keys (the key is the string to be replaced).
	 * This map will contain all of the variables for the build process.
	 */
	private void initializeVariableMap() {
		// &F and &N are put in first so variables with the same names replace them.
		variableMap.put("&F", "@{source.dataset}"); 
		variableMap.put("&N", "@{source.member.name}");

		if (!variables.isEmpty()){
			for (Iterator<Variable> it = variables.iterator(); it.hasNext();){
				Variable var = it.next();
				variableMap.put(var.getName(), var.getValue());
			}
		}

		final long seconds = System.currentTimeMillis() / THOUSAND;
		// ssi_info is the current time in epoch seconds as 8 upper-case hex digits, e.g.
		// 1700000000 gives "6553F100".
		ssi_info = String.format("%08x", Long.valueOf(seconds)).toUpperCase(Locale.US); //$NON-NLS-1$
	}

	private String substituteVars(String str) {
		String strAfter = VariableUtil.substituteVars(str, variableMap, this);
		if (!strAfter.equals(str)) {
			log("\"" + str + "\" was converted into \"" + strAfter + "\" with variable substitutions.", Project.MSG_DEBUG); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
		}
		return strAfter;
	}

	public static void publishLogZips(Project project) {
		try {
		project.log("publishLogZip: entry", Project.MSG_DEBUG);		
		// scan load directory to get the zips
		String dir = AbstractMacroExec.getLoadDir(project);
		File[] files = new File(dir).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return Pattern.matches("^logs_\\d{3}\\.zip$", name);
			}
		});
		
		if (files != null) {
			project.log("publishLogZip: # of files to be published: "+files.length, Project.MSG_DEBUG);
		}
		// publish the zips
		if (files != null) {
			for (File file : files) {
				publishZipFile (file, project);
			}
		}
		
		String buildResultUUID = project.getProperty("buildResultUUID");
		// This is reached even when buildResultUUID is null, in which case UUID.valueOf throws and
		// the error is logged by the catch below.
		IBuildResultHandle buildResultHandle = (IBuildResultHandle) IBuildResult.ITEM_TYPE.createItemHandle(UUID.valueOf(buildResultUUID), null);
		//publish the contributions from all the zips we've published
		publishLogContributions(buildResultHandle, project);
		//finish any unfinished publishing contribution
		
		project.log("publishLogZip: looping through log contribution results of size "+futureLogsConribsPublish.size(), Project.MSG_DEBUG);
		// This waits for every batch submitted so far, so all contributions are attached before
		// the method returns; any failure is only logged.
		for (int i=0; i<futureLogsConribsPublish.size(); i++) {
			Future<Object> contribsList = futureLogsConribsPublish.get(i);
			contribsList.get();
		}
		project.log("publishLogZip: exit", Project.MSG_DEBUG);
		} catch (Exception e) {
			project.log(Messages.FAILED_PUBLISHING_RESULTS, e, Project.MSG_ERR);
			if (e.getMessage() != null)  {
				project.log(e.getMessage());
			}
		}
	}

	private static final Random rand = new Random(System.currentTimeMillis());

	private static final int BUF_SIZE = 8192;
	

	private static void publishTextFile(File filePath, Project project, String logLabel, BuildStatus status) {
		// publish the .log
		// rename to a unique temporary file; the original name is passed to the publisher
		File temp = new File(filePath.getAbsolutePath()+rand.nextLong());
		
		final String name = filePath.getName();
		filePath.renameTo(temp);
		
		// the temporary file is deleted after publishing
		doPublish(temp, name, logLabel, project, status, "plain/text");
	}
	private static Future<IBuildResultContribution> publishZipFile(File filePath, Project project) {
		// publish the .zip
		String label = getZipFileLabel(filePath.getName(), filePublishingCounter.get());
		return doPublish(filePath, label, project, BuildStatus.OK, "application/zip");
	}

	private static Future<IBuildResultContribution> doPublish(final File filePath, final String label, final Project project, final BuildStatus contributionStatus, final String contentType) {
		return doPublish(filePath, null, label, project, contributionStatus, contentType);
	}

	private static Future<IBuildResultContribution> doPublish(final File filePath, final String desiredName, final String label, final Project project, final BuildStatus contributionStatus, final String contentType) {
		Future<IBuildResultContribution> contribution = getExecutor().submit(
				
				new Callable<IBuildResultContribution>() {
					public IBuildResultContribution call() throws Exception {
						// When there is no repository connection, the file is dropped and the
						// future yields null.
						if (InitTask.getInstance().getTeamRepository() == null) {
							filePath.delete();
							return null;
						}
						BasicLogPublisher publisher = new BasicLogPublisher(filePath.getAbsolutePath(), 
								label, contentType, UTF_8, desiredName);
						try {
							return publisher.createContribution(InitTask.getInstance().getTeamRepository(), contributionStatus);
						} catch (TeamRepositoryException e) {
							throw new BuildException(e);
						} finally {
							filePath.delete();
						} 
					}
				}
		);
		synchronized (logContributionMutex) {
			logContributions.add(contribution);
		}
		
		String buildResultUUID = project.getProperty("buildResultUUID");
		// Without a build result UUID the future stays queued and is only sent when publishLogZips
		// flushes the remaining contributions.
		if (buildResultUUID == null || buildResultUUID.trim().isEmpty()) {
			// no build result defined, so don't bother accumulating contributions
			return contribution;
		}
		IBuildResultHandle buildResultHandle = (IBuildResultHandle) IBuildResult.ITEM_TYPE.createItemHandle(UUID.valueOf(buildResultUUID), null);
		if (LOG_CONTRIBUTION_BATCH_SIZE == null) {
			try {
				LOG_CONTRIBUTION_BATCH_SIZE = Integer.parseInt(project.getProperty("team.enterprise.build.publishoutputs.batchsize"));
				if(LOG_CONTRIBUTION_BATCH_SIZE < 1) {
					LOG_CONTRIBUTION_BATCH_SIZE = 1;
				}
			} catch (Exception e) {
				project.log("Error parsing publish batch size, defaulting to 10: "+e.getMessage(), Project.MSG_DEBUG);
				LOG_CONTRIBUTION_BATCH_SIZE = 10;
			}
		}
		synchronized (logContributionMutex) {
			// Contributions are sent to the build result in batches of
			// LOG_CONTRIBUTION_BATCH_SIZE; a size below 1 becomes 1, and a missing or unparsable
			// property gives 10. The size is parsed once and cached statically until
			// staticMemoryReset.
			if (logContributions.size() >= LOG_CONTRIBUTION_BATCH_SIZE ) {
				// publish a batch of logs
				publishLogContributions(buildResultHandle, project);
			}	
		}
		return contribution;
	}

	private static Future<Object> publishLogContributions(final IBuildResultHandle buildResultHandle, final Project project) {
		List<Future<IBuildResultContribution>> futures;
		synchronized (logContributionMutex) {
			// The pending list is copied and cleared under the mutex, so each contribution future
			// is sent in exactly one batch.
			futures = new ArrayList<Future<IBuildResultContribution>>(logContributions);
			logContributions.clear();
		}
		final List<Future<IBuildResultContribution>> finalFutures = futures;
		Future<Object> future = getExecutor().submit(
				new Callable<Object>() {
					public Object  call() throws Exception {
						project.log("Log Contribution Publishing callable attempting to publish "+finalFutures.size()+" contributions", Project.MSG_DEBUG);
						IBuildResultContribution [] buildResultContributions = new IBuildResultContribution[finalFutures.size()];
						for (int i = 0; i < finalFutures.size(); i++) {
							// The batch callable blocks on every contribution future; one failed
							// upload fails the whole batch, and that shows up when publishLogZips
							// waits on it.
							buildResultContributions[i] = finalFutures.get(i).get();
						}
						if (buildResultContributions.length > 0) {
							ClientFactory.getTeamBuildClient(InitTask.getInstance().getTeamRepository()).addBuildResultContributions(buildResultHandle, buildResultContributions, null);
						}
						return null;
					}
				}
		);
		futureLogsConribsPublish.add(future);
		return future;
	}

	public static String getZipFileLabel(String label, int counter) {
		String s = label;
		if (Pattern.matches("^logs_\\d{3}\\.zip$", s)) {
			// The label derives from the zip number: logs_003.zip with a counter of 350 gives the
			// bounds 00300 and 00349.
			int n = Integer.parseInt(label.substring(5, 8));
			// The counter is read when the label is built, so the upper bound reflects the total
			// number of logs published so far, not the last log of this zip.
			s = NLS.bind(Messages.ZIP_FILE_LABEL, String.format("%05d", n*ONE_HUNDRED), String.format("%05d", counter-1));
		}
		return s;
	}
		
 	private static void copyStreams(InputStream in, OutputStream out) throws IOException {
 		byte[] buffer = new byte[BUF_SIZE];
        int length;
        while ( (length = in.read(buffer)) >= 0) {
        	out.write(buffer, 0, length);
        }
        out.flush();
 	}

	/**
	 * Queues the file for the zip. The thread holding the zip's lock copies the existing zip
	 * to a temporary file, rewrites the zip with all queued files and then appends the
	 * entries of the previous zip. If another thread holds the lock, this thread waits for it.
	 * @param zipfile
	 * @param fileToAdd
	 * @param project
	 * @throws IOException
	 */
	private static void addFileToZip(File zipfile, File fileToAdd, Project project) throws IOException {
		String zipfileName = zipfile.getName();
		ConcurrentLinkedQueue<File> fileQueue = zipsToAdd.get(zipfileName);
		if (fileQueue == null) {
			synchronized(zipsToAdd) {
				if(!zipsToAdd.containsKey(zipfileName)) {
					ConcurrentLinkedQueue<File> temp = new ConcurrentLinkedQueue<File>();
					zipsToAdd.put(zipfileName, temp);
				}
				fileQueue = zipsToAdd.get(zipfileName);
			}
			
		}
		fileQueue.add(fileToAdd);
		
		ReentrantLock lock = zipLocks.get(zipfileName);
		if (lock == null) {
			synchronized(zipLocks) {
				if (!zipLocks.containsKey(zipfileName)) {
					ReentrantLock temp = new ReentrantLock();
					zipLocks.put(zipfileName, temp);
				}
				lock = zipLocks.get(zipfileName);
			}
		}
		// Only one thread rewrites a given zip at a time; a thread that loses the race waits for
		// the lock, since the holder's drain loop may already be past its file.
		lock.lock();
		try {
			File savedFile = null;
			// The existing zip is copied aside first because the ZipOutputStream below truncates
			// the same file; its entries are appended back after the new ones.
			if (zipfile.exists()) {
				BufferedOutputStream out = null;
				BufferedInputStream in = null;
				try {
					final String tmpdir = AbstractMacroExec.getLoadDir(project);
					// save the old zip file
					savedFile = File.createTempFile(zipfileName, ZIP_EXTENSION, new File(tmpdir));

					in = new BufferedInputStream(new FileInputStream(zipfile), BUF_SIZE);
					out = new BufferedOutputStream(new FileOutputStream(savedFile), BUF_SIZE);
					copyStreams(in, out);
				} finally {
					if (in != null) {
						in.close();
						in = null;
					}
					if (out != null) {
						out.close();
						out = null;
					}
				}
			}
			
			ZipOutputStream zipout = null;
			BufferedOutputStream out = null;
			BufferedInputStream in = null;
			try {
				// create a new zip
				zipout = new ZipOutputStream(new FileOutputStream(zipfile));
				
				out = new BufferedOutputStream(zipout, BUF_SIZE);
				if (zipout != null) {
					// first add all of the queued files
					while (!fileQueue.isEmpty()) {
						File fileFromQueue = fileQueue.remove();
						try {
							in = new BufferedInputStream(new FileInputStream(fileFromQueue), BUF_SIZE);
							if (in != null) {
								zipout.putNextEntry(new ZipEntry(fileFromQueue.getName()));
								copyStreams(in, out);
								zipout.closeEntry();
								in.close();
								in = null;
							}
						} finally {
							if (fileFromQueue != null) {
								project.log("addFileToZip: delete temp file", Project.MSG_DEBUG);
								// Each queued log is deleted once added, whether or not the copy
								// into the zip succeeded.
								fileFromQueue.delete();
								fileFromQueue = null;
							}
						}
					}
					
					// then append the entries of the previous zip
					if (savedFile != null) {
						ZipFile oldzip = new ZipFile(savedFile);
						for (Enumeration<? extends ZipEntry> entries = oldzip.entries(); entries.hasMoreElements(); ) {
							ZipEntry entry = entries.nextElement();
							zipout.putNextEntry(entry);
							in = new BufferedInputStream(oldzip.getInputStream(entry), BUF_SIZE);
							copyStreams(in, out);
							zipout.closeEntry();
							in.close();
							in = null;
						}
						oldzip.close();
						oldzip = null;
					}
				}
			} finally {
				if (savedFile != null) {
					 savedFile.delete();
				}
				if (in != null) {
					in.close();
					in = null;
				}
				if (out != null) {
					out.close();
					out = null;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	private String convertSYSPRINT2MemberName(String dd) {
		// SYSPRINT logs are named after the member from the description, e.g. "X.SRC(PROG)" gives
		// PROG, and SYSCPRT and SYSOUT give PROG_SYSCPRT and PROG_SYSOUT.
		if (!"SYSPRINT".equals(dd)&&!("SYSCPRT".equals(dd)||("SYSOUT".equals(dd)))) {// not a SYSPRINT DD
			return dd;
		}
		
		// Get member name from the description
		String memberName = getMemberNameFromDescription(); 
		
		if (memberName == null) {
			return dd;
		}
		
		// SYSPRINT ischanged to the Member Name
		if ("SYSPRINT".equals(dd)) {
			return memberName;
		}
		
		// SYSxxxx (not SYSPRINT) is changed to memberName_SYSxxxx
		return memberName+"_"+dd;
	}
	
	private String convertISPFGateway2MemberName() {
		// Get member name from the description
		String memberName = getMemberNameFromDescription(); 
		
		if (memberName == null) {
			return ISPF_GATEWAY;
		}
		
		// Change ISPFGateway to memberName_ISPFGateway
		return memberName+'_'+ISPF_GATEWAY; 
	}
	
	private String getMemberNameFromDescription() {
		String dsd = getDescription();
		if (dsd == null) {
			return null;
		}
		// Get Member Name from its description
		int index = dsd.lastIndexOf("(");
		if (index==-1) {
			return null;
		}
		// The member is taken from the last '(' up to the next ')'.
		int index2 = dsd.indexOf(")",index);
		if (index2 == -1) {
			return null;
		}
		return dsd.substring(index+1,index2);
	}

	/**
	 * get the (Key,Value) map of variable substitutions for the build process
	 * 
	 * @return HashMap of variables substitutions
	 */
	public HashMap<String, String> getVariableMap() {
		return variableMap;
	}
	
	/**
	 * Extract the name of the property that will hold the translator return code
	 * 
	 * @return name of the property
	 */
	private String getReturnCodeVariableName() {
		Set<String> keys = variableMap.keySet();
		Iterator<String> iterator = keys.iterator();
		while ((iterator != null) && iterator.hasNext()) {
			String currentKey = iterator.next();
			// The property name is the value of the variable &RTCReturnCodeForTranslator; without
			// that variable, no property is set.
			if (currentKey.equals("&RTCReturnCodeForTranslator")) {
				return variableMap.get(currentKey);
			}
		}
		return null;
	}

	protected static int getMsgLogLevel(Project project) {
		String propertyValue = project.getProperty("team.enterprise.build.ant.msgLogLevel");
		if (propertyValue != null) {
			return Integer.parseInt(propertyValue);
		}
		else {
			return Project.MSG_INFO;
		}
	}


	private static class BasicLogPublisher extends LogPublisher {
		private final String label;
		private final String name;
		public BasicLogPublisher(String fileLocation, String label, String contentType, String characterEncoding, String name) {
			super(fileLocation, label, contentType, characterEncoding);
			this.label = label;
			this.name = name;
		}

		public IBuildResultContribution createContribution(
				ITeamRepository teamRepository, BuildStatus contributionStatus)
		throws TeamRepositoryException {
			IBuildResultContribution contribution = BuildItemFactory
			.createBuildResultContribution();
			contribution.setLabel(label);
			contribution.setImpactsPrimaryResult(true);
			contribution.setStatus(contributionStatus);
			contribution.setExtendedContributionTypeId(getExtendedContributionTypeId());
			initializeContribution(contribution, teamRepository);
			if (name != null) {
				contribution.setExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_FILE_NAME, name);
			}
			return contribution;
		}

	}

	public boolean isMultiProcess() {
		return macroExec instanceof SubProcessMacroExec;
	}

	public void setIspfLogCompact(boolean compact) {
		ispfLogCompact = compact;
	}

	public boolean isIspfLogCompact() {
		return ispfLogCompact;
	}

	public void setIspfLogConsolidate(int consolidate) {
		ispfLogConsolidate = consolidate;
	}

	public int getIspfLogConsolidate() {
		return ispfLogConsolidate;
	}

	public void setIspfLogPublishType(int type) {
		ispfLogPublishType = type;
	}

	public int getIspfLogPublishType() {
		return ispfLogPublishType;
	}

	private String findMatchInSyslib(String dsname, String member) {
		for (AbstractDD alloc : allocs) {
			if (!(alloc instanceof Concat)) {
				continue;
			}
			if (!SYSLIB.equals(alloc.getDd())) {
				continue;
			}
			Concat syslib = (Concat) alloc;
			List<Alloc> syslibdds = syslib.getAllocs();
			for (Alloc syslibdd : syslibdds) {
				if (syslibdd.getUsageType() == 3) {
					log("Skip " + syslibdd.getDsn() + " because it is an existing dataset type", Project.MSG_DEBUG);
					continue;
				}
				if (syslibdd.getDsn().equals(dsname)) {
					log("Found " + dsname + " itself in the SYSLIB", Project.MSG_DEBUG);
					return dsname;
				}
				boolean found = false;
				try {
					log("Checking "+formatDatasetMember(syslibdd.getDsn(), member) + " for existence in the system", Project.MSG_DEBUG);
					found = ZOS.datasetExists(this, formatDatasetMember(syslibdd.getDsn(), member), true, true);
				} catch (ZosException zosException) {
					log("An exception occurred while checking existence of " + formatDatasetMember(syslibdd.getDsn(), member) + 
							" :" + zosException.getLocalizedMessage(), Project.MSG_DEBUG);
					found = false;
				}
				if (found) {
					log("Found: " + member + " in " + syslibdd.getDsn() + " so use that to replace " + formatDatasetMember(dsname, member), Project.MSG_DEBUG);
					return syslibdd.getDsn();
				}
			}
		}
		return null;
	}

	private String formatDatasetMember(String dsname, String member) {
		return member == null ? dsname : dsname + '(' + member + ')';
	}

	/**
	 * Called on cleanup to cleaning memory
	 */
	public static void staticMemoryReset() {
		// Queued contribution futures are dropped and the batch size is read again on next use.
		if (futureLogsConribsPublish != null) {
			futureLogsConribsPublish.clear();
		}
		LOG_CONTRIBUTION_BATCH_SIZE = null;
	}
}
