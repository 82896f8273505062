/*
 * Runs one z/OS program as an Ant task and then publishes and cleans up its DD outputs. The
 * program runs either through a JNI call to an MVS load module, after this process allocates the
 * DDs, or through an ISPF Gateway request that is piped to ISPZXML. execute first drops DDs whose
 * conditions fail and builds the &variable map. It then takes one of the two paths, records the
 * return code, publishes the chosen DDs as logs, compacts the compact DDs and frees the
 * allocations. For link-edits, postCompile runs BLZLKEPS and merges the linked members it reports
 * into the build map. Log publishing is static state shared by parallel tasks: files become text
 * contributions or go into zip archives and are sent in batches.
 */
package com.ibm.team.enterprise.zos.build.ant.tasks;

import com.ibm.jzos.RcException;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.ibm.jzos.ZUtil;
import com.ibm.team.build.client.ClientFactory;
import com.ibm.team.build.common.BuildItemFactory;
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
 * The parent class of all z/OS executables such as compilers, link-editors and binders containing
 * common operations to prepare for running as well as processing the results afterwards.
 * 
 */
public class Executable extends AbstractEETask {

    /** Return code if LPO member not found during build */
    private static final int RETURN_CODE_MEMBER_NOT_FOUND = 12;

    /** Keywords found in RTCPRINT output */
    private static final String SYSLIB = "SYSLIB", LINK = "LINK", //
                                KEY_MEMBER = "MEMBER=", KEY_DSNAME = "DSNAME=", KEY_TYPE = "TYPE=";

    /** Miscellaneous string constants */
    private static final String READ = "r";

    /**
     * Byte that the raw scan in publishFile(File, String, int) treats as a line end when the job
     * encoding is not IBM-1047.
     */
    private static final int EBCDIC_NL = 0x15;

    /**
     * Largest chunk the raw byte scan collects before it must write; a line longer than this is
     * written in several pieces with no CRLF between them.
     */
    private static final int BUFFER_SIZE = 256;

    /**
     * A gateway log line equal to this after trimming switches the raw scan to decoding the
     * following lines with the job encoding, until a line equal to END_CDATA.
     */
    private static final String START_CDATA = "<![CDATA[";

    private static final String END_CDATA = "]]>";

    private static final String IBM_1047 = "IBM-1047";

    /**
     * Program and argument for running the ISPZXML pipeline through the shell, and the prefix of
     * the temporary gateway output file.
     */
    private static final String C_OPTION = "-c", BIN_SH = "/bin/sh", ISPF_PREFIX = "ispf";

    private static final String ISPF_GATEWAY = "ISPFGateway";

    /**
     * Modulus that keeps the generated REXX dataset qualifier at six digits, e.g. counter
     * 170000012345 gives 12345 and the qualifier ID012345.
     */
    private static final int ONE_MILLION = 1000000;

    private static final int THOUSAND = 1000;

    /**
     * Number of logs per zip archive: publish count 237 goes into logs_002.zip, and the archive is
     * sent when the count modulo 100 reaches 99.
     */
    private static final int ONE_HUNDRED = 100;

    /**
     * Placeholder in parm and command strings that is replaced by ssi_info after &variable
     * substitution.
     */
    private static final String SSI_INFO = "@{ssi_info}";

    /**
     * Radix used to show return codes in hexadecimal beside their decimal value in messages.
     */
    private static final int SIXTEEN = 16;

    private static final String COMMA = ",";

    private static final String DD_PREFIX = "//DD:";

    /**
     * Padding source for formatInEightChars, which pads or truncates names to eight characters.
     */
    private static final String EIGHT_SPACES = "        ";

    private static final String LOG_EXTENSION = ".log", ZIP_EXTENSION = ".zip";

    private static final String PLAIN_TEXT = "plain/text";

    private static final String READ_ONLY = "r", TASKLIB = "TASKLIB", UTF_8 = "UTF-8";

    private static final String ZERO_LENGTH_STRING = "";

    protected static final String BLD_TOOLKIT = "BLD_TOOLKIT";

    /**
     * Returns null whenever the task is not in multi-process mode, so the ZOS helpers that take it
     * then get null instead of a sub-process.
     */
    private SubProcessMacroExec getSubProcessMacroExec() {
        if (macroExec instanceof SubProcessMacroExec) {
            return (SubProcessMacroExec) macroExec;
        }
        return null;
    }

    /**
     * Padded to eight characters because compile is handed program names in the same padded form
     * that exec produces.
     */
    private static final String COMPRESSION_MODULE = formatInEightChars("BLZCMD");

    /**
     * DD allocated only around a compaction so that its error output can be published when BLZCMD
     * fails.
     */
    private static final String COMPRESSION_LOGGING_DD = "BLZERROR";

    private static final String ENCODE_PARAM = "ENCODE";

    /**
     * Static and filled lazily by the first compaction in the JVM from the _TEMPORARY_UNIT
     * environment variable, with SYSALLDA when that is unset or blank.
     */
    private static String TEMPORARY_UNIT;

    private static final String CRLF = "\r\n";

    // initial capacity of the DD and variable collections
    private static final int INITIAL_SIZE = 4;

    // values of callMethod
    private static final int CALL_METHOD_TYPE_ISPF = 1;

    /**
     * Any callMethod value other than these two makes execute use the direct JNI path with local
     * DD allocation.
     */
    private static final int CALL_METHOD_TYPE_TSO = 2;

    /** Datasets and such that are used to execute the program */
    private ArrayList<AbstractDD> allocs = new ArrayList<AbstractDD>(INITIAL_SIZE);

    /** &variables used in parm, lbparm and lkedparm * */
    private ArrayList<Variable> variables = new ArrayList<Variable>(INITIAL_SIZE);

    /**
     * Maps &names to values; filled by initializeVariableMap and read by substituteVars and
     * getReturnCodeVariableName.
     */
    private HashMap<String, String> variableMap = new HashMap<String, String>(INITIAL_SIZE);

    /**
     * Locks guarding writes to each log zip file, keyed by zip file name.
     */
    protected static final Hashtable<String, ReentrantLock> zipLocks = new Hashtable<String, ReentrantLock>();

    /** Zip file name to queue of files waiting to be added to it */
    protected static final Hashtable<String, ConcurrentLinkedQueue<File>> zipsToAdd = new Hashtable<String, ConcurrentLinkedQueue<File>>();

    /**
     * Counts files being published to keep them ordered. This is an {@link AtomicInteger} as these
     * executable tasks can be run in parallel.
     */
    private static AtomicInteger filePublishingCounter = new AtomicInteger(0);

    // number of contributions to be published in one batch
    private static Integer LOG_CONTRIBUTION_BATCH_SIZE = null;

    // for publishing log contributions in batches
    private static final Object logContributionMutex = new Object();

    /**
     * Pending contribution futures, guarded by logContributionMutex, until the batch size is
     * reached or publishLogZips flushes them.
     */
    private static final List<Future<IBuildResultContribution>> logContributions = new ArrayList<Future<IBuildResultContribution>>();

    // pending publish requests of log contribution batches
    private static List<Future<Object>> futureLogsConribsPublish = new Vector<Future<Object>>();

    /**
     * Resolved in execute from the project reference named by the upper-cased description; it
     * decides multi-process mode and the consolidated-log behaviour.
     */
    private AbstractMacroExec macroExec;

    private String buildResultUUID;

    private String ddnamelist;

    /**
     * Highest return code counted as success; used by checkRc, by the publish rules and by the log
     * status.
     */
    private int maxrc;

    private String name;

    private String parm;

    private String password;

    private File passwordFile;

    private String pgm;

    private boolean publishoutputs;

    private boolean publishoutputsforerrorsonly;

    /** Used for compressed log files */
    private boolean publishsuccessfullogsaszips;

    private String publishoutputsdds;

    /** Return code of last exec */
    private int rc;

    private String repositoryAddress;

    /**
     * Becomes true once any allocated DD is named TASKLIB (any case), and is then passed as the
     * attachx flag to every compile call.
     */
    private boolean tasklib;

    private String userId;

    /** For ISPF Gateway log files to be written to (relative to the loadDir) */
    private String loadDir;

    /** Specify the call method used for running the REXX program */
    private int callMethod;

    /** Specify the TSO command to be run under ISPF Gateway */
    private String command;

    /** Select whether to partially preview or not */
    private boolean preview;

    /** Hexadecimal timestamp (seconds since epoch) substituted for @{ssi_info} */
    private String ssi_info;

    /** Certificate file specified by the user, if any */
    private File certificateFile;

    /** Whether a smart card is used or not */
    private boolean smartCard;

    private boolean kerberos;

    /** Specify which types of Gateway log files are published (default= inherit "true" setting) */
    private int ispfLogPublishType = PUBLISH_INHERIT;

    /** Select consolidated or unconsolidated ISPF Gateway log (default=0 unconsolidated) */
    private int ispfLogConsolidate = 0;

    /** Indicates whether the compactLog option is used */
    private boolean ispfLogCompact;

    /**
     * These four values are shared by the publish-type settings and the consolidate settings,
     * where they mean unconsolidated, consolidated and consolidated only on success.
     */
    private static final int PUBLISH_NEVER = 0;

    private static final int PUBLISH_INHERIT = 1;

    private static final int PUBLISH_ALWAYS = 2;

    private static final int PUBLISH_ON_ERROR = 3;

    private boolean linkedit;

    /**
     * Build map file that postCompile reads and rewrites with the parser outputs.
     */
    private File buildmap;

    public boolean isSmartCard() {
        return smartCard;
    }

    public void setSmartCard(boolean smartCard) {
        this.smartCard = smartCard;
    }

    public boolean isKerberos() {
        return kerberos;
    }

    public void setKerberos(boolean kerberos) {
        this.kerberos = kerberos;
    }

    public File getCertificateFile() {
        return certificateFile;
    }

    public void setCertificateFile(File certificateFile) {
        this.certificateFile = certificateFile;
    }

    /**
     * Adds a dataset specification to be included in the runtime JCL
     * 
     * @param alloc
     */
    public void addAlloc(Alloc alloc) {
        allocs.add(alloc);
    }

    /**
     * Adds a concatenation specification to be included in the runtime JCL
     * 
     * @param concat
     */
    public void addConcat(Concat concat) {
        allocs.add(concat);
    }

    /**
     * Adds a variable specification, such as &A=1
     * 
     * @param variable
     */
    public final void addVariable(Variable variable) {
        variables.add(variable);
    }

    /**
     * Allocates datasets for this executable
     */
    private void allocateDDs() throws IOException {
        // DDs are allocated in list order; if one fails with RcException, execute frees the whole
        // list, including entries never allocated.
        for (AbstractDD alloc : allocs) {
            alloc.allocate(this);
            // Checks only while the flag is still false, and matches the DD name in any case.
            if (!tasklib && TASKLIB.equals(alloc.getDd().toUpperCase(Locale.US))) {
                tasklib = true;
            }
        }
    }

    /**
     * Builds an internal allocation string list for this executable which is to be used by
     * RexxInterpreter.
     */
    private List<AllocInfo> getAllocationStringList() {
        // Gathers the allocation descriptions of every DD, in list order, so the gateway request
        // can allocate them in the ISPF session instead of in this process.
        List<AllocInfo> allocationStringList = new ArrayList<AllocInfo>(INITIAL_SIZE);
        for (AbstractDD alloc : allocs) {
            List<AllocInfo> l = alloc.getAllocationStringList(this);
            allocationStringList.addAll(l);
        }
        return allocationStringList;
    }

    /**
     * Builds a string with ddnames for this executable, with each padded to 8 characters
     */
    private String buildDdnames() {
        // Joins the comma list into fixed eight-character slots, e.g. "SYSIN,SYSPRINT" becomes
        // "SYSIN   SYSPRINT"; returns null when no list was set.
        String ddnames = getDdnamelist();

        if (ddnames == null) {
            return null;
        }
        String[] dds = ddnames.split(COMMA);
        String s = ZERO_LENGTH_STRING;
        for (String dd : dds) {
            s += formatInEightChars(dd);
        }
        return s;
    }

    public int compile(String pgm, String options, String ddnames, boolean attachx) {
        // Sentinel returned on the sub-process path when the reply is missing or is not a number.
        int rc = 12345;
        
        // With performance analysis on, the same JNI call runs inside an internal Ant task, so the
        // call is reported as a task of its own.
        if (InitTask.getInstance() != null && InitTask.getInstance().isPerformanceAnalysisEnabled()) {
            // with performance analysis the JNI call is run as its own task
            CallMVSModuleTask callMVSModuleTask = new CallMVSModuleTask(pgm, options, ddnames,
                    attachx);
            callMVSModuleTask.bindToOwner(this);
            callMVSModuleTask.setTaskName("(internal) callmvsmoduletask");
            callMVSModuleTask.perform();
            return callMVSModuleTask.getRc();
        }
        // The sub-process protocol is one line: "compile:" followed by program, options, ddnames
        // and attachx joined by "<>"; a null argument travels as the text "null".
        if (isMultiProcess()) {
            String ret = null;
            try {
                ret = getSubProcessMacroExec().sendReceive(
                        "compile:" + pgm + "<>" + options + "<>" + ddnames + "<>" + attachx);
            } catch (IOException e) {
                throw new BuildException(NLS.bind(Messages.SUBPROCESS_COMMUNICATION_FAILURE, name));
            }

            if (ret == null) {
                log("ERROR :Problem on compile ", Project.MSG_DEBUG);
            } else {
                try {
                    rc = Integer.parseInt(ret);
                    log("compile returns: " + ret, Project.MSG_DEBUG);
                } catch (NumberFormatException e) {
                    log("ERROR :Problem on compile :" + ret, Project.MSG_DEBUG);
                }
            }
            return rc;
        }
        // Direct in-process JNI call, used when there is neither performance analysis nor a
        // sub-process.
        return new com.ibm.teamz.build.ant.jni.Executable().compile(pgm, options, ddnames, attachx);
    }

    /**
     * Wrapper that lets the JNI call run through Ant's perform so that it is reported like any
     * other task; the return code is kept for compile to read back.
     */
    public class CallMVSModuleTask extends Task {
        private String pgm;

        private String options;

        private String ddnames;

        private boolean attachx;

        private int rc;

        CallMVSModuleTask(String pgm, String options, String ddnames, boolean attachx) {
            this.pgm = pgm;
            this.options = options;
            this.ddnames = ddnames;
            this.attachx = attachx;
        }

        public void execute() {
            rc = new com.ibm.teamz.build.ant.jni.Executable().compile(pgm, options, ddnames, attachx);
        }

        public int getRc() {
            return rc;
        }
    }

    /**
     * Formats the PGM and ddnamelist for CallMVSModule, substitutes variables in parm and calls
     * CallMVSModule.
     * 
     * @return the return code of CallMVSModule, or of the link-edit parser if higher
     */
    public int exec(String parm) throws BuildException {
        int returnCode = 0;
        // In simulation mode no program runs and returnCode stays 0, so only the link-edit parser
        // step below can run.
        if (SimulationUtil.isSimulationMode() == false) {
            String pgmName = getPgm();
            String translatorName = getName();
            if (pgmName == null) {
                // If the Program is null then you should throw an exception here. Note: The length
                // of the pgm should always be 1-8.
                throw new BuildException(NLS.bind(Messages.PGM_IS_NULL, translatorName));
            } else if (pgmName.length() > 8) {
                throw new BuildException(NLS.bind(Messages.PGM_TOO_LONG, translatorName, pgmName));
            }
            // Pads the program name to eight characters, e.g. "IEWL" becomes "IEWL    "; names
            // over eight characters were rejected above.
            pgmName = formatInEightChars(pgmName);
            String parameter = substituteVars(parm);
            // The @{ssi_info} placeholder is replaced after &variable substitution, using the hex
            // timestamp set in initializeVariableMap.
            if (null != parameter && parameter.contains(SSI_INFO)) {
                parameter = parameter.replace(SSI_INFO, ssi_info);
            }
            log(NLS.bind(Messages.MVSEXEC_INFO, new String[] { translatorName, pgmName, parameter,
                    buildDdnames() }), Project.MSG_VERBOSE);
            returnCode = compile(pgmName, parameter, buildDdnames(), tasklib);
        }
        // continue for post-compile functionality
        if (isLinkedit() && returnCode <= getMaxrc()) {
            try {
                // Runs only for link-edits whose return code is within maxrc; the higher of the
                // two codes is kept, e.g. link rc 4 and parser rc 8 give 8.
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

    /**
     * Parse the RTCPRINT DD to find out datasets and members that are linked
     * 
     * @throws SAXException
     * @throws IOException
     * @throws ZosException
     * @throws TransformerFactoryConfigurationError
     * @throws TransformerException
     * @throws TransformerConfigurationException
     * @throws ParserConfigurationException
     */
    private int postCompile() throws IOException, SAXException, ParserConfigurationException,
            TransformerConfigurationException, TransformerFactoryConfigurationError,
            TransformerException, ZosException {
        int returnCode = 0;
        String memberName = getMemberName();
        // The member comes from the SYSLMOD dataset name; with no SYSLMOD member the parser cannot
        // run and return code 12 is reported.
        if (memberName.length() == 0) {
            log(Messages.MEMBER_NAME_IS_NOT_FOUND, Project.MSG_ERR);
            return RETURN_CODE_MEMBER_NOT_FOUND;
        }
        // BLZLKEPS is run here unless the task's own program already is BLZLKEPS outside
        // simulation; in that case the RTCPRINT written by the main run is parsed directly.
        if ((!"BLZLKEPS".equals(getPgm())) || SimulationUtil.isSimulationMode()) {
            log(NLS.bind(Messages.MVSEXEC_INFO, new String[] { Messages.LINK_EDIT_PARSER,
                    "BLZLKEPS", memberName, null }), Project.MSG_VERBOSE);
            // In simulation nothing was link-edited, so the SYSLMOD member must already exist for
            // the parser to have something to read.
            if (SimulationUtil.isSimulationMode()
                    && !ZOS.datasetExists(this, getMemberNameInDataSet())) {
                log(NLS.bind(Messages.MEMBER_OBJECT_IS_NOT_FOUND, memberName), Project.MSG_ERR);
                return RETURN_CODE_MEMBER_NOT_FOUND;
            }
            // Runs the parser with the member name as its parameter and no DD list; a result above
            // maxrc ends the step without touching the build map.
            returnCode = compile("BLZLKEPS", memberName, null, tasklib);
            log(NLS.bind(Messages.COMPILE_RESULT, new Object[] { Messages.LINK_EDIT_PARSER,
                    returnCode, Integer.toString(returnCode, SIXTEEN) }), Project.MSG_VERBOSE);
            if (returnCode > getMaxrc()) {
                return returnCode;
            }
        }

        // file the parse result output
        ZFile f = null;
        BufferedReader br = null;
        try {
            // RTCPRINT is read from the sub-process when one exists, because the DD is allocated
            // there, and otherwise directly through ZFile in this process.
            SubProcessMacroExec spme = SubProcessManager.getSubProcessMacroExec(this);
            if (spme != null) {
                spme.send("getDDContents:RTCPRINT");
            } else {
                f = new ZFile("//DD:RTCPRINT", READ_ONLY);
                br = new BufferedReader(new InputStreamReader(f.getInputStream()));
            }
            HashSet<IOutputBuildFile> parserOutputs = new HashSet<IOutputBuildFile>();
            // process the parse result
            String s;
            String dsname = null, member = null, type = null;
            boolean cuiFound = false;
            // Each record is a group of TYPE=, DSNAME= and MEMBER= lines closed by MEMBER=. For
            // example, TYPE=LOAD, DSNAME=A.B and MEMBER=X give A.B(X); the fields are then reset,
            // so a group missing a field is dropped by addParserOutput.
            while (true) {
                if (spme != null) {
                    s = spme.readLine();
                } else {
                    s = br.readLine();
                }
                if (s == null) {
                    break;
                }
                s = s.trim();
                log(s, Project.MSG_DEBUG);
                if (s.startsWith(KEY_TYPE)) {
                    cuiFound = true;
                    type = s.substring(KEY_TYPE.length()).trim();
                } else if (s.startsWith(KEY_DSNAME)) {
                    dsname = s.substring(KEY_DSNAME.length()).trim();
                } else if (s.startsWith(KEY_MEMBER)) {
                    member = s.substring(KEY_MEMBER.length()).trim();
                    addParserOutput(parserOutputs, dsname, member, type);
                    dsname = member = type = null;
                }
            }
            // Only a TYPE= line counts as compile unit information; without one the build map is
            // left alone.
            if (!cuiFound) {
                log("No Compile Unit Information was found.", Project.MSG_DEBUG);
                return returnCode;
            }

            // Deserializes, merges and serializes the build map in place, so the file is rewritten
            // whenever at least one output survived filtering.
            if (parserOutputs.size() > 0) {
                BuildMapSerializer ser = new BuildMapSerializer();
                URI bmURI = URI.createURI(getBuildmap().toURI().toString());
                IBuildMap buildMap = ser.deserialize(bmURI);
                List<IOutputBuildFileHandle> oHandles = buildMap.getParserOutputs();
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

    private void mergeParserOutputs(IBuildMap buildMap, Set<IOutputBuildFile> files) {
        // Adds only files whose member and dataset pair is not already listed, so repeated builds
        // do not duplicate parser outputs.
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

    private boolean found(IOutputBuildFile file, List<IOutputBuildFileHandle> files) {
        String buildFile = file.getBuildFile();
        String buildPath = file.getBuildPath();
        for (IOutputBuildFileHandle fh : files) {
            // Casts each handle to the full item, so the list must hold full items rather than
            // bare handles.
            IOutputBuildFile f = (IOutputBuildFile) fh;
            if (buildFile.equals(f.getBuildFile()) && buildPath.equals(f.getBuildPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the first Alloc whose DD is exactly "SYSLMOD" and whose name has "(" after position 0
     * with ")" after it, e.g. "HLQ.LOAD(PROG1)" gives "PROG1"; otherwise returns "".
     */
    private String getMemberName() {
        String memberName = ZERO_LENGTH_STRING;
        for (AbstractDD alloc : allocs) {
            if (alloc instanceof Alloc) {
                if ("SYSLMOD".equals(alloc.getDd())) {
                    String dsn = ((Alloc) alloc).getDsn();
                    int i = dsn.lastIndexOf("(");
                    int j = dsn.lastIndexOf(")");
                    if (i > 0 && j > i) {
                        memberName = dsn.substring(i + 1, j);
                        break;
                    }
                }
            }
        }
        return memberName;
    }

    /**
     * Returns the whole SYSLMOD name, member included, for the existence check in simulation mode,
     * or "" when there is no such DD.
     */
    private String getMemberNameInDataSet() {
        String dsname = ZERO_LENGTH_STRING;
        for (AbstractDD alloc : allocs) {
            if (alloc instanceof Alloc) {
                if ("SYSLMOD".equals(alloc.getDd())) {
                    dsname = ((Alloc) alloc).getDsn();
                    break;
                }
            }
        }
        return dsname;
    }

    private void addParserOutput(Set<IOutputBuildFile> parserOutputs, String dsname, String member,
            String type) {
        // Filters in order: incomplete record, a duplicate within this parse, a dataset excluded
        // by BuildFileUtil, a usage-type-3 SYSLIB dataset, and a member with no timestamp; in
        // simulation the dataset may first be resolved through SYSLIB.
        if (dsname == null || dsname.length() == 0 || member == null || member.length() == 0
                || type == null || type.length() == 0) {
            return;
        }

        for (IOutputBuildFile f : parserOutputs) {
            if (dsname.equals(f.getBuildPath()) && member.equals(f.getBuildFile())) {
                return; // avoid creating the same output dependency
            }
        }

        if (BuildFileUtil.isDsNameExcludedFromParserOutput(dsname, member, this)) {
            return;
        }

        String newDsName = dsname;
        if (SimulationUtil.isSimulationMode()) {
            // Setting this property to true keeps the dataset the parser reported, skipping the
            // SYSLIB search.
            boolean ignoreSearchPath = Boolean.valueOf(getProject().getProperty(
                    "team.enterprise.build.toolkit.simBuild.linkEditParser.ignoreSyslib"));
            if (!ignoreSearchPath) {
                String foundNewDsName = findMatchInSyslib(dsname, member);
                if (foundNewDsName != null) {
                    newDsName = foundNewDsName;
                }
            }
        }
        
        if (isExistingDataSetType(newDsName, member)) {
            return;
        }

        IOutputBuildFile file = (IOutputBuildFile) IOutputBuildFile.ITEM_TYPE.createItem();
        file.setType(LINK);
        file.setBuildFile(member);
        file.setBuildPath(newDsName);

        IFileSystemUtil util = FileSystemUtilFactory.createFileSystemUtil();
        // A timestamp of 0 or less is read as "member not found", and the file is left out of the
        // build map.
        long timestamp = util.lastModified(this, file, false);
        if (timestamp > 0) {
            file.setTimestamp(new Timestamp(timestamp));
            parserOutputs.add(file);
            log(formatDatasetMember(newDsName, member)
                    + " was added to the parser output list.", Project.MSG_DEBUG);
        } else {
            log(formatDatasetMember(newDsName, member)
                    + " was excluded from the parser output list because no time stamp was found.",
                    Project.MSG_DEBUG);
        }
    }

    private boolean isExistingDataSetType(String dsname, String member) {
        // Returns true when the dataset is one of the SYSLIB concatenation members with usage type
        // 3, which the log message calls an existing data set.
        for (AbstractDD alloc : allocs) {
            if (alloc instanceof Concat) {
                if (SYSLIB.equals(alloc.getDd())) {
                    Concat syslib = (Concat) alloc;
                    List<Alloc> syslibdds = syslib.getAllocs();
                    for (Alloc dd : syslibdds) {
                        if (dsname.equals(dd.getDsn())) {
                            boolean excluded = dd.getUsageType() == 3;
                            if (excluded) {
                                log(dsname + "(" + member + ")"
                                        + ") was excluded from the parser output list because it is from an existing data set."
                                                .substring(1), Project.MSG_DEBUG);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Executes the program
     */
    @Override
    public void execute() throws BuildException {
        // Preview does nothing. In simulation, only link-edits run, and only on z/OS, because the
        // link-edit parser must still execute for real.
        if (isPreview()) {
            return;
        }
        if (SimulationUtil.isSimulationMode()) {
            if (!linkedit) {
                return;
            }
            if (!ZOS.isZOS()) {
                throw new BuildException(Messages.LINK_EDIT_PARSER_UNSUPPORTED_PLATFORM);
            }
        }
        // Conditional DDs are pruned first so that removed DDs are never allocated, published,
        // compacted or freed.
        validateDDs();

        initializeVariableMap();

        // The macro executor is looked up by the upper-cased description; when none is registered,
        // the task runs in-process without consolidated logs.
        Object macroExec = getProject().getReference(getDescription().toUpperCase());
        if (macroExec instanceof AbstractMacroExec) {
            this.macroExec = (AbstractMacroExec) macroExec;
        }

        if (callMethod == CALL_METHOD_TYPE_ISPF || callMethod == CALL_METHOD_TYPE_TSO) {
            try {
                // On the gateway path a failure from executeTso is held back so that the return
                // code variable, publishing and compaction still happen. A compaction error is
                // raised only when no earlier error exists. In simulation this path does nothing.
                if (!SimulationUtil.isSimulationMode()) {
                    RuntimeException e = null;
                    try {
                        executeTso();
                    } catch (BuildException be) {
                        e = be;
                    }
                    setReturnCodeVariable(Integer.toString(rc));
                    if (macroExec instanceof MacroExecZOS) {
                        MacroExecZOS zmacro = (MacroExecZOS) macroExec;
                        log("(return code) rc=" + rc + " component="
                                + zmacro.getBuildableResource().getComponentName() + " project="
                                + zmacro.getBuildableResource().getProjectName() + " dataset="
                                + zmacro.getBuildableResource().getName(), Project.MSG_DEBUG);
                    }
                    publishDDs(rc);
                    try {
                        compactDDs();
                    } catch (RuntimeException e2) {
                        if (e != null) {
                            // do not squelch the error from above...
                            e2.printStackTrace();
                        } else {
                            e = e2;
                        }
                    }
                    if (e != null) {
                        throw e;
                    }
                }
            } catch (Exception e) {
                throw new BuildException(e);
            }
            return;
        }

        try {
            // If allocation fails with RcException, every DD in the list is freed before the
            // failure is raised.
            allocateDDs();
        } catch (RcException rce) {
            freeDDs();
            throw new BuildException(rce);
        } catch (IOException e) {
            throw new BuildException(e);
        }

        boolean caughtException = false;
        try {
            rc = exec(getParm());
            log(NLS.bind(Messages.COMPILE_RESULT, new Object[] { name, rc,
                    Integer.toString(rc, SIXTEEN) }), Project.MSG_VERBOSE);
            // Convert negative return code if necessary
            rc = convertRc(rc);
            setReturnCodeVariable(Integer.toString(rc));
            for (AbstractDD alloc : allocs) {
                if (alloc instanceof Alloc && ((Alloc) alloc).isInput()) {
                    Alloc inputAlloc = (Alloc) alloc;
                    log("(return code) rc=" + rc + " component=" + inputAlloc.getComponentName()
                            + " project=" + inputAlloc.getProjectName() + " dataset="
                            + inputAlloc.getDsn(), Project.MSG_DEBUG);
                }
            }
            publishDDs(rc);
            checkRc(rc);
        } catch (RuntimeException e) {
            caughtException = true;
            throw e;
        } finally {
            try {
                // Compaction errors are printed rather than raised when a runtime exception is
                // already in flight; freeing always runs last.
                compactDDs();
            } catch (RcException e) {
                if (caughtException) {
                    e.printStackTrace();
                } else {
                    throw e;
                }
            } finally {
                // unallocate any datasets that were allocated
                freeDDs();
            }
        }
    }

    private void validateDDs() {
        // Conditions passed by the build form one semicolon list. A DD with "if" stays only on an
        // exact match; a DD with "unless" is removed when any of its own semicolon entries
        // matches. "if" wins when both are set, e.g. passed "A;B" removes if="C" and unless="X;B".
        String passedConditions = getProject().getProperty("team.enterprise.conditional.dds");
        String[] passedConditionsArray;

        if (passedConditions != null && !passedConditions.isEmpty()) {
            passedConditionsArray = passedConditions.split(";");
        } else {
            passedConditionsArray = new String[0];
        }

        getProject().log("team.enterprise.conditional.dds: " + passedConditions,
                Project.MSG_DEBUG);

        // remove DDs whose if condition was not passed or whose unless condition was passed
        Iterator<AbstractDD> it = allocs.iterator();
        while (it.hasNext()) {
            AbstractDD dd = it.next();
            String ifProp = dd.getIf();
            String unless = dd.getUnless();

            if (ifProp != null && !ifProp.isEmpty()) {
                boolean remove = true;
                for (String next : passedConditionsArray) {
                    if (next.equals(ifProp)) {
                        remove = false;
                        break;
                    }
                }

                if (remove) {
                    getProject().log(
                            NLS.bind(Messages.CONDITIONAL_DD_SKIPPED_FALSE_CONDITION, dd.getDd()),
                            Project.MSG_VERBOSE);
                    it.remove();
                }
            } else if (unless != null && !unless.isEmpty()) {
                String[] unlessProps = unless.split(";");
                boolean remove = false;
                outer: for (String nextUnless : unlessProps) {
                    for (String next : passedConditionsArray) {
                        if (next.equals(nextUnless)) {
                            remove = true;
                            break outer;
                        }
                    }
                }

                if (remove) {
                    getProject().log(
                            NLS.bind(Messages.CONDITIONAL_DD_SKIPPED_SUPERCEDED, dd.getDd()),
                            Project.MSG_VERBOSE);
                    it.remove();
                }
            }
        }

        // make sure if/unless conditions don't result in multiple DDs for the same DD name
        Set<String> seen = new HashSet<String>(allocs.size());
        // After pruning, each DD name may appear at most once, compared case-insensitively, or the
        // build fails.
        for (AbstractDD next : allocs) {
            String ddName = next.getDd().toUpperCase(Locale.US);
            if (seen.contains(ddName)) {
                throw new BuildException(NLS.bind(Messages.MULTIPLE_CONDITIONAL_DDS_TRUE, ddName));
            }
            seen.add(ddName);
        }
    }

    /**
     * Sets the return code variable, if defined, to rc
     * 
     * @param sRc
     *            return code
     */
    private void setReturnCodeVariable(String sRc) {
        // The value of the &RTCReturnCodeForTranslator variable names the Ant property that
        // receives the return code.
        String rcVar = getReturnCodeVariableName();
        if (rcVar != null && !rcVar.isEmpty()) { // Make sure it was defined by the user
            getProject().setProperty(rcVar, sRc);
        }
    }

    /**
     * Frees all dds after an exec has run
     */
    private void freeDDs() {
        // dynamic unallocation of datasets allocated previously
        for (AbstractDD alloc : allocs) {
            // Frees in list order whatever each DD allocated, and runs after compaction.
            alloc.free(this);
        }
    }

    /**
     * Compact all DDs that are asking for compaction
     */
    private void compactDDs() throws RcException {
        String user = null;
        RcException firstException = null;
        // Gateway DDs were allocated in the ISPF session, so each compact DD is allocated here
        // first and freed again after BLZCMD.
        boolean useGateway = callMethod == CALL_METHOD_TYPE_ISPF
                || callMethod == CALL_METHOD_TYPE_TSO;
        for (AbstractDD dd : allocs) {
            if (dd instanceof Alloc) {
                Alloc alloc = (Alloc) dd;
                if (alloc.isCompact()) {
                    if (useGateway) {
                        alloc.allocate(this);
                    }
                    if (TEMPORARY_UNIT == null) {
                        TEMPORARY_UNIT = System.getenv("_TEMPORARY_UNIT");
                        if (TEMPORARY_UNIT == null || TEMPORARY_UNIT.trim().isEmpty()) {
                            TEMPORARY_UNIT = "SYSALLDA";
                        }
                    }
                    if (user == null) {
                        user = ZUtil.getCurrentUser();
                    }
                    boolean blzerrorAllocated = false;
                    // Asking with rc 10 against maxrc 0 checks whether this DD would be published
                    // on an error; only then is BLZERROR allocated to catch compression messages.
                    if (shouldPublish(alloc, 10, 0)) {
                        try {
                            // be sure to use sub-process when allocating DDs
                            ZOS.bpxwdyn(
                                    this,
                                    "ALLOC DD(BLZERROR) cyl space(1,1) dsorg(ps) unit(sysallda) lrecl(131) recfm(f,b)  new msg(1)",
                                    getSubProcessMacroExec());
                            blzerrorAllocated = true;
                        } catch (Exception e) {
                            // ignore
                            getProject().log(e.getMessage(), e, Project.MSG_DEBUG);
                        }
                    }
                    try {
                        // Parameters for BLZCMD, e.g. "ENCODE,SYSPRINT,SYSPRINT,SYSALLDA,USER1,Y"
                        // for DD SYSPRINT.
                        String parms = ENCODE_PARAM + COMMA + alloc.getDd() + COMMA + alloc.getDd()
                                + COMMA + TEMPORARY_UNIT + COMMA + user + COMMA + "Y";
                        getProject().log(
                                "Compacting DD " + alloc.getDd() + " with: " + COMPRESSION_MODULE
                                        + " " + parms, Project.MSG_DEBUG);
                        int rc = compile(COMPRESSION_MODULE, parms, null, tasklib);
                        // Return codes 0 and 4 count as success; the first failure is raised after
                        // the loop, later ones are only printed, and BLZERROR is published on each
                        // failure.
                        if (rc != 0 && rc != 4) {
                            RcException rcEx = new RcException(NLS.bind(Messages.DD_COMPACT_FAILED,
                                    alloc.getDd()), rc);
                            if (firstException == null) {
                                firstException = rcEx;
                            } else {
                                // do not squelch first exception. just print it
                                rcEx.printStackTrace();
                            }
                            if (blzerrorAllocated) {
                                try {
                                    publishFile(COMPRESSION_LOGGING_DD, rc, alloc);
                                } catch (Exception e) {
                                    // ignore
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
                                // ignore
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

    /**
     * Publish output of all publishable output datasets
     * 
     */
    private void publishDDs(int rc) {
        // Gateway DDs without a dataset name cannot be reopened here and are skipped; the others
        // are allocated, published and freed. A ZFileException is logged without failing the
        // build, while any other IOException fails it.
        boolean useGateway = callMethod == CALL_METHOD_TYPE_ISPF
                || callMethod == CALL_METHOD_TYPE_TSO;
        Set<String> outputdds = getCandidateDDsToBePublished(rc);
        for (AbstractDD alloc : allocs) {
            String ddname = alloc.getDd().toUpperCase(Locale.US);
            if (outputdds.contains(ddname)) {
                if (alloc instanceof Alloc) {
                    Alloc alc = (Alloc) alloc;
                    if (useGateway && alc.getDsn() == null)
                        continue;
                    try {
                        boolean shouldPublish = shouldPublish(alc, rc, getMaxrc());
                        if (shouldPublish) {
                            if (useGateway) {
                                alc.allocate(this);
                            }
                            publishFile(ddname, rc, alc);
                            if (useGateway) {
                                alloc.free(this);
                            }
                        }
                    } catch (ZFileException ze) {
                        log(ze.toString(), Project.MSG_INFO);
                    } catch (IOException e) {
                        throw new BuildException(e);
                    }
                }
            }
        }
    }

    /**
     * Examines each dataset to be published to decide if it should be published This version uses
     * the per-dataset option if present or else the global options
     * 
     */
    private boolean shouldPublish(Alloc alloc, int rc, int maxrc) {
        boolean shouldPublish = true;
        // A DD that is marked for publishing but has publish type 0 falls back to the global rule;
        // type 2 keeps the default true. The global rule with errors-only, rc 4 and maxrc 4 gives
        // false, and rc 8 gives true.
        if (alloc.isPublish() && alloc.getPublishType() == PUBLISH_NEVER) { // per-dddef option
            // inherit global option
            shouldPublish = isPublishoutputs()
                    && !(isPublishoutputsforerrorsonly() && rc <= maxrc);
        } else {
            switch (alloc.getPublishType()) {
            case PUBLISH_NEVER:
                shouldPublish = false;
                break;

            case PUBLISH_INHERIT: // either per-dddef argument was absent or was inherit
                shouldPublish = isPublishoutputs()
                        && !(isPublishoutputsforerrorsonly() && rc <= maxrc);
                // handled: case PUBLISH_ALWAYS:
                break;

            case PUBLISH_ON_ERROR:
                shouldPublish = (rc > maxrc);
                break;

            }
        }
        return shouldPublish;
    }

    /**
     * Gets a list of DDs to be published. If the publishoutputsdds attribute was set then it is
     * assumed to be a comma-separated list of DD names to publish, otherwise all DDs marked for
     * publishing are used.
     * 
     */
    private Set<String> getCandidateDDsToBePublished(int rc) {
        Set<String> outputdds = new HashSet<String>(INITIAL_SIZE);
        // An explicit list wins unless it is blank or starts with '$'. Only the whole string is
        // trimmed and upper-cased, so the entries must not carry spaces around the commas.
        if (getPublishoutputsdds() != null && getPublishoutputsdds().trim().length() > 0
                && getPublishoutputsdds().charAt(0) != '$') {
            // build the list of dds to publish from the trimmed attribute
            String s = getPublishoutputsdds().trim().toUpperCase(Locale.US);
            String[] dds = s.split(COMMA);
            for (String dd : dds) {
                outputdds.add(dd);
            }
        } else {
            for (AbstractDD alloc : allocs) {
                if (alloc instanceof Alloc) {
                    if (((Alloc) alloc).isPublish()) {
                        String ddname = alloc.getDd().toUpperCase(Locale.US);
                        outputdds.add(ddname);
                    }
                }
            }
        }
        return outputdds;
    }

    /**
     * Formats a DD name in 8 characters
     */
    private static String formatInEightChars(String s) {
        // Pads or truncates to eight characters, e.g. "SYSLMOD" becomes "SYSLMOD " and
        // "LONGDDNAME" becomes "LONGDDNA"; null is returned unchanged.
        if (s != null && s.length() != 8) {
            return (s + EIGHT_SPACES).substring(0, 8);
        }
        return s;
    }

    public String getBuildResultUUID() {
        return buildResultUUID;
    }

    public String getDdnamelist() {
        return ddnamelist;
    }

    public int getMaxrc() {
        return maxrc;
    }

    public String getName() {
        return name;
    }

    public String getParm() {
        return parm;
    }

    public String getPassword() {
        return password;
    }

    public File getPasswordFile() {
        return passwordFile;
    }

    public String getPgm() {
        return pgm;
    }

    public String getPublishoutputsdds() {
        return this.publishoutputsdds;
    }

    protected int getRc() {
        return rc;
    }

    public String getRepositoryAddress() {
        return repositoryAddress;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isOK(int maxRc) {
        // Compares the last stored return code, so it is meaningful only after execute has set rc.
        if (this.getRc() <= maxRc) {
            return true;
        }
        return false;
    }

    public boolean isPublishoutputs() {
        return publishoutputs;
    }

    public boolean isPublishoutputsforerrorsonly() {
        return publishoutputsforerrorsonly;
    }

    /**
     * Whether successful logs are published as zips
     * 
     * @return
     */
    public boolean isPublishsuccessfullogsaszips() {
        return publishsuccessfullogsaszips;
    }

    /**
     * Sets whether successful logs are published as zips
     * 
     * @param isPublishsuccessfullogsaszips
     */
    public void setPublishsuccessfullogsaszips(boolean isPublishsuccessfullogsaszips) {
        publishsuccessfullogsaszips = isPublishsuccessfullogsaszips;
    }

    private void publishOrZip(File filePath, int rc, boolean isConsolidated) {
        // Status from the return code: with maxrc 4, rc 8 gives ERROR, rc 4 gives WARNING and rc 0
        // gives OK. Consolidated logs are not published here; only their severity is recorded on
        // macroExec.
        BuildStatus status = (rc > maxrc) ? BuildStatus.ERROR
                : (rc > 0) ? BuildStatus.WARNING : BuildStatus.OK;
        log("publishOrZip: rc=" + rc + " error=" + (status == BuildStatus.ERROR)
                + " isPublishsuccessfullogsaszips():" + isPublishsuccessfullogsaszips(),
                Project.MSG_DEBUG);

        if (isConsolidated && macroExec != null) {
            macroExec.recordLogSeverity(status);
        } else {
            // An in-stream source, whose description is &&ANTZTEMP, is labelled with a fixed
            // message instead of the temporary name.
            String logLabel = NLS.bind(
                    Messages.SYSPRINT_DESCRIPTION,
                    new String[] {
                            getName(),
                            "&&ANTZTEMP".equals(getDescription()) ? Messages.INSTREAM_SOURCE
                                    : getDescription() });

            String zipInfoMessageInsert = NLS.bind(
                    Messages.SYSPRINT_STORED_AS_SINGLE_INSERT,
                    new String[] {
                            filePath.getName(),
                            getName(),
                            "&&ANTZTEMP".equals(getDescription()) ? Messages.INSTREAM_SOURCE
                                    : getDescription() });

            publishOrZip(filePath, status, getProject(), this, logLabel, zipInfoMessageInsert);
        }
    }

    /**
     * Try to zip the result file. If zipping is disabled, then publish the text file.
     * 
     * @param filePath
     * @param status
     * @param project
     * @param task
     * @param logLabel
     * @param zipInfoMessageInsert
     */
    public static void publishOrZip(File filePath, BuildStatus status, Project project, Task task,
            String logLabel, String zipInfoMessageInsert) {
        // Empty logs are deleted and skipped unless the step failed. Zipping is chosen by the
        // project property, not by the instance field, and error logs always go out as plain text.
        if (status != BuildStatus.ERROR && filePath.length() == 0) {
            project.log(NLS.bind(Messages.SKIPPING_EMPTY_LOG, logLabel), Project.MSG_VERBOSE);
            filePath.delete();
            return;
        }

        if (status != BuildStatus.ERROR
                && Boolean
                        .parseBoolean(project
                                .getProperty("team.enterprise.build.publishoutputs.successfulLogsAsZips")) == true) {
            String tmpdir = AbstractMacroExec.getLoadDir(project);

            // zip up successful logs in compressed archive
            int publishCount = filePublishingCounter.getAndIncrement();
            File zipFile = new File(tmpdir + File.separator
                    + String.format("logs_%03d", publishCount / ONE_HUNDRED) + ZIP_EXTENSION);

            /*
             * Rename the log file with the publish counter before adding it to the zip file.
             */
            String absolutePath = filePath.getAbsolutePath();
            String newName = absolutePath;
            if (absolutePath != null && absolutePath.endsWith(LOG_EXTENSION)) {
                newName = absolutePath.substring(0, absolutePath.length() - LOG_EXTENSION.length())
                        + String.format("_%05d", publishCount) + LOG_EXTENSION;
                filePath.renameTo(new File(newName));

                filePath = new File(newName);
            }

            try {
                addFileToZip(zipFile, filePath, project);
            } catch (IOException e) {
                throw new BuildException(e);
            }

            project.log(NLS.bind(Messages.SYSPRINT_STORED_AS, new Object[] { zipInfoMessageInsert,
                    filePath.getName(), zipFile.getName() }), Project.MSG_VERBOSE);

            // send the full zip to the repository every 100 logs zipped
            if (publishCount % ONE_HUNDRED == (ONE_HUNDRED - 1)) {
                publishZipFile(zipFile, project);
            }
        } else {
            publishTextFile(filePath, project, logLabel, status);
        }
    }

    /**
     * Publishes a DD just after the allocation job step has finished running. If the DD is
     * "compact" then trailing whitespace is removed from each line.
     * 
     * @param dd
     *            DD name
     * @param rc
     *            return code
     * @throw IOException
     */
    private void publishFile(String dd, int rc, Alloc alloc) throws IOException {
        boolean isConsolidated;

        // Consolidate setting 1 keeps a separate log, 2 always consolidates, 3 consolidates only
        // when rc is within maxrc, and any other value uses the macro executor's setting.
        switch (alloc.getConsolidate()) {
        case PUBLISH_INHERIT:
            isConsolidated = false;
            break;
        case PUBLISH_ALWAYS:
            isConsolidated = true;
            break;
        case PUBLISH_ON_ERROR:
            isConsolidated = rc <= maxrc;
            break;
        default:
            isConsolidated = (macroExec == null) ? false : macroExec.isConsolidatedLogs();
        }
        File tempFile;

        if (isConsolidated && macroExec != null) {
            tempFile = macroExec.getConsolidatedLog();
        } else {
            // create temporary log file to store SYSPRINT or other DDs
            String tmpdir = AbstractMacroExec.getLoadDir(getProject());
            // generating a filename in the temp directory with the DD name
            String newName = convertSYSPRINT2MemberName(dd);

            String tempFileName = tmpdir + File.separator + newName + LOG_EXTENSION;

            tempFile = new File(tempFileName);
        }

        // Don't write new line characters when creating a separate log
        boolean needSeparator = isConsolidated && tempFile.exists();

        // true if compactLog option is used false otherwise
        boolean compact = alloc.isCompact();

        // translate contents of the DD into UTF-8, store as a temp file, then call
        // publishOrZip(file, rc, isConsolidated)
        if (!isMultiProcess()) {
            // The DD is decoded with the job encoding, written as UTF-8 with CRLF line ends and
            // appended when consolidated; compact trims trailing whitespace from each line.
            InputStream ins = new EBCDICFilterInputStream(
                    new ZFile("//DD:" + dd, READ_ONLY).getInputStream());
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                    tempFile, isConsolidated), UTF_8));
            BufferedReader r = new BufferedReader(new InputStreamReader(ins,
                    com.ibm.teamz.build.ant.jni.Executable.retrieveEncoding()));

            if (needSeparator) {
                w.write(CRLF);
                w.write(CRLF);
            }

            String x = null;
            while ((x = r.readLine()) != null) {
                w.write(x, 0, compact ? getCompactedLength(x) : x.length());
                w.write(CRLF);
            }
            w.flush();
            w.close();
            r.close();
        } else {
            // In multi-process mode the sub-process owns the DD, so it writes the same file from
            // the flags sent to it.
            saveDDContent(dd, tempFile.getAbsolutePath(), isConsolidated, needSeparator, compact);
        }
        publishOrZip(tempFile, rc, isConsolidated);
    }

    private int getCompactedLength(String s) {
        // Scans back to the last non-whitespace character, e.g. "ABC   " gives 3 and an all-blank
        // line gives 0.
        int i;
        for (i = s.length() - 1; i >= 0; i--) {
            if (!Character.isWhitespace(s.charAt(i))) {
                break;
            }
        }
        return i + 1;
    }

    private void saveDDContent(String dd, String tempFileName, boolean isConsolidated,
            boolean needSeparator, boolean compact) {
        // Flags travel as "1" or "0" joined by "<>". A failed exchange is only printed, and
        // publishing then goes on with whatever file exists.
        String command = "saveContent:" + dd + "<>" + tempFileName + "<>"
                + (isConsolidated ? "1" : "0") + "<>" + (needSeparator ? "1" : "0") + "<>"
                + (compact ? "1" : "0");
        try {
            getSubProcessMacroExec().sendReceive(command);
        } catch (IOException e) {
            // ignore
            e.printStackTrace();
        }
    }
    
    private void publishFile(File f, String name, int rc) throws IOException {
        boolean isConsolidated;

        // Same consolidation rules as the DD version, but driven by ispfLogConsolidate, whose
        // default 0 defers to the macro executor.
        switch (getIspfLogConsolidate()) {
        case PUBLISH_INHERIT:
            isConsolidated = false;
            break;
        case PUBLISH_ALWAYS:
            isConsolidated = true;
            break;
        case PUBLISH_ON_ERROR:
            isConsolidated = rc <= maxrc;
            break;
        default:
            isConsolidated = (macroExec == null) ? false : macroExec.isConsolidatedLogs();
        }
        File tempFile;
        if (isConsolidated && macroExec != null) {
            tempFile = macroExec.getConsolidatedLog();
        } else {
            // create temporary log file to store the ISPF Gateway log
            String tmpdir = AbstractMacroExec.getLoadDir(getProject());

            String tempFileName = tmpdir + File.separator + name + LOG_EXTENSION;

            tempFile = new File(tempFileName);
        }

        // Don't write new line characters when creating a separate log
        boolean needSeparator = isConsolidated && tempFile.exists();
        // translate contents of the file into UTF-8, store as a temp file, then call
        // publishOrZip(file, rc, isConsolidated)
        InputStream ins = new EBCDICFilterInputStream(new FileInputStream(f));
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile,
                isConsolidated), UTF_8));

        if (needSeparator) {
            w.write(CRLF);
            w.write(CRLF);
        }

        String encoding = com.ibm.teamz.build.ant.jni.Executable.retrieveEncoding();
        // With IBM-1047 as the job encoding the log is read line by line. Otherwise bytes are
        // scanned so that only CDATA blocks are decoded with the job encoding and all else as
        // IBM-1047.
        if (IBM_1047.equals(encoding)) {
            BufferedReader r = new BufferedReader(new InputStreamReader(ins,
                    encoding));
            String x = null;
            while ((x = r.readLine()) != null) {
                w.write(x, 0, ispfLogCompact ? getCompactedLength(x) : x.length());
                w.write(CRLF);
            }
            r.close();
        } else {
            BufferedInputStream bis = new BufferedInputStream(ins, BUFFER_SIZE);
            byte[] b = new byte[BUFFER_SIZE];
            boolean cdata = false;
            String s;
            int c, i = 0;
            // Bytes gather until the newline byte or a full buffer, and a CR just before a newline
            // is dropped. A full-buffer chunk is written without CRLF, so the next chunk continues
            // the same output line.
            while ((c = bis.read()) != -1) {
                boolean newline = (c == EBCDIC_NL);
                if (!newline) {
                    b[i++] = (byte) c;
                    if (i < BUFFER_SIZE) {
                        continue;
                    }
                }
                if (newline && i > 0 && b[i - 1] == '\r') {
                    --i;
                }
                // String returned directly by EBCDICFilterInputStream is in IBM-1047
                s = new String(b, 0, i, IBM_1047);
                String trimmed = s.trim();

                // CDATA content is decoded with the retrieved encoding
                if (cdata && END_CDATA.equals(trimmed)) {
                    cdata = false;
                }
                if (cdata) {
                    s = new String(b, 0, i, encoding);
                } else if (START_CDATA.equals(trimmed)) {
                    cdata = true;
                }
                if (newline) {
                    w.write(s, 0, ispfLogCompact ? getCompactedLength(s) : s.length());
                    w.write(CRLF);
                } else {
                    w.write(s);
                }
                i = 0;
            }
            // Writes the last bytes when the log does not end with a newline byte.
            if (i > 0) {
                s = new String(b, 0, i, IBM_1047);
                w.write(s, 0, ispfLogCompact ? getCompactedLength(s) : s.length());
                w.write(CRLF);
            }
            bis.close();
        }
        w.flush();
        w.close();
        publishOrZip(tempFile, rc, isConsolidated);
    }

    public void setBuildResultUUID(String buildResultUUID) {
        this.buildResultUUID = buildResultUUID;
    }

    public void setDdnamelist(String ddnamelist) {
        this.ddnamelist = ddnamelist;
    }

    public void setMaxrc(int maxrc) {
        this.maxrc = maxrc;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParm(String parm) {
        this.parm = parm;
    }

    public void setPassword(String password) {
        this.password = password;

    }

    public void setPasswordFile(File passwordFile) {
        this.passwordFile = passwordFile;
    }

    public void setPgm(String pgm) {
        this.pgm = pgm;
    }

    public void setPublishoutputs(boolean publishoutputs) {
        this.publishoutputs = publishoutputs;
    }

    public void setPublishoutputsforerrorsonly(boolean publishoutputsforerrorsonly) {
        this.publishoutputsforerrorsonly = publishoutputsforerrorsonly;
    }

    public void setPublishoutputsdds(String publishoutputsdds) {
        this.publishoutputsdds = publishoutputsdds;
    }

    protected void setRc(int rc) {
        this.rc = rc;
    }

    public void setRepositoryAddress(String repositoryAddress) {
        this.repositoryAddress = repositoryAddress;

    }

    public void setUserId(String userId) {
        this.userId = userId;

    }

    public String getLoadDir() {
        return loadDir;
    }

    public void setLoadDir(String loadDir) {
        this.loadDir = loadDir;
    }

    /**
     * @return the callMethod
     */
    public int getCallMethod() {
        return callMethod;
    }

    /**
     * @param command
     *            the command to set
     */
    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * @return the command
     */
    public String getCommand() {
        return this.command;
    }

    /**
     * Sets the call method
     * 
     * @param callMethod
     *            the callMethod to set
     */
    public void setCallMethod(int callMethod) {
        this.callMethod = callMethod;
    }

    /**
     * Determines if only partial preview
     */
    public boolean isPreview() {
        return preview;
    }

    /**
     * Sets if this task should merely preview structure
     */
    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    /**
     * Indicates if Link Edit Parser is enabled
     * 
     * @return
     */
    public boolean isLinkedit() {
        return linkedit;
    }

    public void setLinkedit(boolean linkedit) {
        this.linkedit = linkedit;
    }

    public File getBuildmap() {
        return buildmap;
    }

    public void setBuildmap(File buildmap) {
        this.buildmap = buildmap;
    }

    /**
     * Checks RC and converts negative return code to positive number if necessary. If property
     * "team.enterprise.build.ant.allowNegativeReturnCode" is not true (default), the negative
     * return code is converted to positive number.
     * 
     * @param rc
     *            Return code
     * 
     * @return The converted return code
     */
    private int convertRc(int rc) {
        int convertedRc = rc;
        // Negative codes become positive, e.g. -8 becomes 8, unless
        // team.enterprise.build.ant.allowNegativeReturnCode is true.
        if (rc < 0) {
            boolean allowNegativeReturnCode = Boolean.valueOf(getProject().getProperty(
                    "team.enterprise.build.ant.allowNegativeReturnCode"));
            if (allowNegativeReturnCode == false) {
                // RC is negative number and the user allows negative number is not true.
                // So convert it to a positive number.
                int positiveRc = Math.abs(rc);
                log(NLS.bind(Messages.CONVERT_NEGATIVE_RC, rc, positiveRc), Project.MSG_VERBOSE);
                convertedRc = positiveRc;
            }
        }
        return convertedRc;
    }

    private void checkRc(int rc) {
        // Fails the step with the return code and maxrc in decimal and hex.
        if (rc > getMaxrc()) {
            throw new BuildException(NLS.bind(Messages.RC_EXCEEDS_MAXRC, new Object[] { name, rc,
                    Integer.toString(rc, SIXTEEN), maxrc, Integer.toString(maxrc, SIXTEEN) }));
        }
    }

    /** Number of times to retry a failed allocation */
    private int getAllocRetry() {
        // Default 100 tries; a negative value means Integer.MAX_VALUE tries, and a value that does
        // not parse falls back to 100.
        String retryValue = getProject().getProperty("team.enterprise.build.tempRexxDatasetAllocRetry");
        if (retryValue != null) {
            try {
                int retry = Integer.parseInt(retryValue.trim());
                if (retry < 0) {
                    retry = Integer.MAX_VALUE;
                }
                return retry;
            } catch (Exception e) {
                /* ignore using default */
            }
        }
        return 100;
    }

    /** Counter incremented whenever a new dataset name is generated for REXX scripts */
    private static AtomicLong rexxScriptCounter = new AtomicLong(0);

    /** Allocates a temporary REXX script dataset */
    private String allocateRexxScript() throws BuildException, ZosException {
        String prefix = getProject().getProperty("team.enterprise.scm.resourcePrefix");
        // The shared counter is seeded once, while still 0, from the clock in tens of
        // milliseconds, and each try takes the next number. A name that fails to allocate is
        // skipped, and after the last try the last name is reported.
        rexxScriptCounter.compareAndSet(0, System.currentTimeMillis() / 10);
        String rexxScript = null;
        int allocRetry = getAllocRetry();
        for (int i = 0; i < allocRetry; ++i) {
            try {
                String tempName = String.format("ID%06d",
                        rexxScriptCounter.getAndIncrement() % ONE_MILLION, Locale.US);
                rexxScript = String.format("%s.%s.EXEC", prefix, tempName);
                log("Allocate " + rexxScript + " as the REXX script for ISPF Gateway.",
                        Project.MSG_DEBUG);
                // Creates and catalogs the new dataset, then frees only the DD so that the dataset
                // stays cataloged for the gateway request.
                String allocationString = "alloc da(" + rexxScript + ") fi(" + tempName
                        + ") RECFM(F,B) LRECL(80) TRACKS SPACE(1,1) DSORG(PS) NEW CATALOG";
                // be sure to use sub-process when allocating REXX dataset
                ZOS.bpxwdyn(this, allocationString, getSubProcessMacroExec());
                ZOS.bpxwdyn(this, "FREE FI(" + tempName + ")", getSubProcessMacroExec());
                log(rexxScript + " is allocated.", Project.MSG_DEBUG);
                return rexxScript;
            } catch (RcException e) {
                // ignore exception, try again
            }
        }
        // if we get here we have tried (allocRetry) times and are getting
        // nowhere... die with a ZosException
        throw new ZosException(NLS.bind(Messages.ZOS_COULD_NOT_ALLOC_TEMP_REXX_SCRIPT, new Object[] {
                rexxScript, allocRetry + "" }));
    }

    /**
     * Execute tso command
     * 
     * @throws Exception
     * @throws TransformerFactoryConfigurationError
     */
    private void executeTso() throws TransformerFactoryConfigurationError, Exception {
        Project project = getProject();
        // Substitutes variables into the TSO command, allocates the REXX dataset, generates the
        // XML request and pipes it to ISPZXML. The return code is then read from the gateway
        // output file. Both branches differ only in who runs the shell.
        boolean reuseISPFSession = Boolean.valueOf(project.getProperty("team.enterprise.build.ant.reuseISPFSession"));
        boolean debugISPFGateway = Boolean.valueOf(project.getProperty("team.enterprise.build.ant.debugISPFGateway"));
        String rexxScript;
        String cmd = substituteVars(getCommand());
        if (cmd != null && cmd.contains(SSI_INFO)) {
            cmd = cmd.replace(SSI_INFO, ssi_info);
        }

        // where to put on unix the temporary REXX script, its log...
        String dirName = AbstractMacroExec.getLoadDir(getProject());
        File dir = new File(dirName);

        // create a REXX script dataset to write the generated REXX code to
        rexxScript = allocateRexxScript();

        List<AllocInfo> allocationStringList = getAllocationStringList();
        // Get REXX code
        File xml = ISPFGatewayUtil.generateXmlFile(new TaskLog(this), dir, rexxScript, cmd,
                getCallMethod() == CALL_METHOD_TYPE_TSO ? "TSO" : /* CALL_METHOD_TYPE_ISPF */"ISPF",
                reuseISPFSession ? "REUSE" : "NONE", allocationStringList, isMultiProcess());
        // Execute xml to ispf at cmdserv so the return code can be
        // returned. The gateway output goes to this file
        File out = File.createTempFile(ISPF_PREFIX, LOG_EXTENSION, dir);

        if (isMultiProcess()) {
            SubProcessMacroExec spme = getSubProcessMacroExec();
            String myISPFBinPath = getProject().getProperty("team.enterprise.build.ant.myISPFBinPath");
            // PATH is the optional myISPFBinPath, then the inherited PATH, then the bin directory
            // under _CMDSERV_BASE_HOME, where ISPZXML is found.
            String path = ((myISPFBinPath != null && myISPFBinPath.length() > 0) ? (myISPFBinPath + ":")
                    : "") + "${PATH}:" + System.getenv("_CMDSERV_BASE_HOME") + "/bin"; // ISPZXML at
                                                                                       // cmdserv
                                                                                       // bin
            String command = "execute:export PATH=" + path + "; cat " + xml.getCanonicalPath()
                    + "|ISPZXML >" + out.getCanonicalPath();
            try {
                spme.sendReceive(command);
                rc = ISPFGatewayUtil.getTranslatorReturnCode(out);
                log(NLS.bind(Messages.COMPILE_RESULT, new Object[] { name, rc,
                        Integer.toString(rc, SIXTEEN) }), Project.MSG_VERBOSE);
                // Convert negative return code if necessary
                rc = convertRc(rc);
                // Publish the log file
                if (shouldPublishISPFGatewayLog(rc)) {
                    // The log is named from the member in the description, e.g. PGMA_ISPFGateway,
                    // before checkRc may fail the step.
                    publishFile(out, convertISPFGateway2MemberName(), rc);
                }
                checkRc(rc);
            } catch (IOException e) {
                throw new BuildException(e);
            } finally {
                // delete the generated files unless debugging, since they may contain a
                // parameterized password
                if (!debugISPFGateway) {
                    if (xml != null)
                        xml.delete();
                    if (rexxScript != null) {
                        ZOS.removeDataset(this, rexxScript);
                    }
                    if (out != null)
                        out.delete();
                }
            }
        } else {
            ExecTask execTask = new ExecTask();
            execTask.bindToOwner(this);
            // Runs /bin/sh -c with the pipeline and sends its standard output to the gateway
            // output file; the exec task fails if the shell cannot be started.
            execTask.setTaskName("(internal) exectask");

            execTask.setDir(dir);
            execTask.setOutput(out);
            execTask.setExecutable(BIN_SH);
            Commandline.Argument arg1 = execTask.createArg();
            arg1.setValue(C_OPTION);
            Commandline.Argument arg2 = execTask.createArg();

            String myISPFBinPath = getProject().getProperty("team.enterprise.build.ant.myISPFBinPath");
            String path = ((myISPFBinPath != null && myISPFBinPath.length() > 0) ? (myISPFBinPath + ":")
                    : "") + "${PATH}:" + System.getenv("_CMDSERV_BASE_HOME") + "/bin"; // ISPZXML at
                                                                                       // cmdserv
                                                                                       // bin

            arg2.setValue("export PATH=" + path + "; cat " + xml.getCanonicalPath() + "|ISPZXML");

            execTask.setFailIfExecutionFails(true);
            try {
                execTask.perform();
                rc = ISPFGatewayUtil.getTranslatorReturnCode(out);
                log(NLS.bind(Messages.COMPILE_RESULT, new Object[] { name, rc,
                        Integer.toString(rc, SIXTEEN) }), Project.MSG_VERBOSE);
                // Convert negative return code if necessary
                rc = convertRc(rc);
                // Publish the log file
                if (shouldPublishISPFGatewayLog(rc)) {
                    publishFile(out, convertISPFGateway2MemberName(), rc);
                }
                checkRc(rc);
            } finally {
                // delete the generated files unless debugging, since they may contain a
                // parameterized password
                if (!debugISPFGateway) {
                    if (xml != null)
                        xml.delete();
                    if (rexxScript != null) {
                        ZOS.removeDataset(this, rexxScript);
                    }
                    if (out != null)
                        out.delete();
                }
            }
        }
    }

    private boolean shouldPublishISPFGatewayLog(int rc) {
        // Type 0 never publishes, 2 always does, 3 publishes only above maxrc; 1 and any other
        // value follow the publishoutputs and errors-only settings.
        switch (getIspfLogPublishType()) {
        case PUBLISH_NEVER:
            return false;
        case PUBLISH_ALWAYS:
            return true;
        case PUBLISH_ON_ERROR:
            if (rc > maxrc) {
                return true;
            } else {
                return false;
            }
        case PUBLISH_INHERIT:
            // If setting is to inherit then ISPF Gateway log should follow publish outputs setting
        default:
            if (isPublishoutputs() && !(isPublishoutputsforerrorsonly() && rc <= maxrc)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Initializes variable map
     */
    private void initializeVariableMap() {
        // Add source dataset & member name
        variableMap.put("&F", "@{source.dataset}");
        // User variables are added after &F and &N and can override them. ssi_info holds the epoch
        // seconds in eight upper-case hex digits, e.g. 255 gives "000000FF".
        variableMap.put("&N", "@{source.member.name}");

        // Add user defined rexx variables
        if (!variables.isEmpty()) {
            for (Variable var : variables) {
                variableMap.put(var.getName(), var.getValue());
            }
        }

        // Add SSI_INFO
        long l = System.currentTimeMillis() / THOUSAND;
        ssi_info = String.format("%08x", Long.valueOf(l)).toUpperCase(Locale.US);
    }

    /**
     * Substitutes the variables declared for this executable with their values
     */
    private String substituteVars(String str) {
        // Substitution is logged only when it changed the text.
        String strAfter = VariableUtil.substituteVars(str, variableMap, this);
        if (!strAfter.equals(str)) {
            log("\"" + str + "\" was converted into \"" + strAfter + "\" with variable substitutions.",
                    Project.MSG_DEBUG);
        }
        return strAfter;
    }

    public static void publishLogZips(Project project) {
        // Run at the end of the build: it sends every logs_NNN.zip still in the load directory and
        // then flushes the pending contributions. It waits for every batch, and any failure is
        // logged, not raised.
        try {
            project.log("publishLogZip: entry", Project.MSG_DEBUG);
            String dir = AbstractMacroExec.getLoadDir(project);
            File[] files = new File(dir).listFiles(new FilenameFilter() {

                public boolean accept(File dir, String name) {
                    return Pattern.matches("^logs_\\d{3}\\.zip$", name);
                }

            });
            if (files != null) {
                project.log("publishLogZip: # of files to be published: " + files.length,
                        Project.MSG_DEBUG);
                // send zip files
                for (File file : files) {
                    publishZipFile(file, project);
                }
            }
            // send build log contributions
            String buildResultUUID = project.getProperty("buildResultUUID");
            IBuildResultHandle buildResultHandle = (IBuildResultHandle) IBuildResult.ITEM_TYPE
                    .createItemHandle(UUID.valueOf(buildResultUUID), null);
            publishLogContributions(buildResultHandle, project);
            project.log("publishLogZip: looping through log contribution results of size "
                    + futureLogsConribsPublish.size(), Project.MSG_DEBUG);
            for (int i = 0; i < futureLogsConribsPublish.size(); ++i) {
                futureLogsConribsPublish.get(i).get();
            }
            project.log("publishLogZip: exit", Project.MSG_DEBUG);

        } catch (Exception e) {
            project.log(Messages.FAILED_PUBLISHING_RESULTS, e, Project.MSG_ERR);
            if (e.getMessage() != null) {
                project.log(e.getMessage());
            }
        }
    }

    // rand is used to provide a random suffix for the renamed log file in publishTextFile()
    private static final Random rand = new Random(System.currentTimeMillis());

    private static final int BUF_SIZE = 8192;

    /**
     * Renames the temporary log file before publishing
     * 
     * @param filePath
     *            the File to publish
     * @param project
     *            the Ant Project
     * @param logLabel
     *            the label of the log (e.g. 'COMPILE' or 'SYSPRINT stored as...')
     */
    private static void publishTextFile(File filePath, Project project, String logLabel,
            BuildStatus status) {
        // The upload is asynchronous and deletes its file when done, so the log is first renamed
        // with a random suffix; a later step can then reuse the name, while the contribution keeps
        // the original file name.
        File temp = new File(filePath.getAbsolutePath() + rand.nextLong());
        String name = filePath.getName();
        filePath.renameTo(temp);
        doPublish(temp, name, logLabel, project, status, PLAIN_TEXT);
    }

    /**
     * Publishes a zip file, e.g. captured logs
     * 
     * @param filePath
     *            the Zip file
     * @param project
     *            the Ant Project
     * @return
     */
    private static Future<IBuildResultContribution> publishZipFile(File filePath, Project project) {
        // The label shows the range of log numbers in the archive, based on the shared counter at
        // the time of sending.
        String label = getZipFileLabel(filePath.getName(), filePublishingCounter.get());
        return doPublish(filePath, label, project, BuildStatus.OK, "application/zip");
    }

    /**
     * Publishes a temp file to the build result and deletes the temp file.
     * 
     * @param filePath
     *            the temp file to publish
     * @param label
     *            the label of the contribution
     * @param project
     *            the Ant Project
     * @param contributionStatus
     *            status of the contribution
     * @param contentType
     *            content type of the file
     */
    private static Future<IBuildResultContribution> doPublish(final File filePath, String label,
            Project project, BuildStatus contributionStatus, String contentType) {
        return doPublish(filePath, null, label, project, contributionStatus, contentType);
    }

    /**
     * The upload runs on the executor and always deletes the file; without a repository it only
     * deletes. The batch size is parsed once per JVM, defaults to 10 and is at least 1. Without a
     * build result UUID, contributions wait for publishLogZips.
     */
    private static Future<IBuildResultContribution> doPublish(final File filePath,
            final String desiredName, final String label, final Project project,
            final BuildStatus contributionStatus, final String contentType) {
        Future<IBuildResultContribution> contribution = getExecutor().submit(
                new Callable<IBuildResultContribution>() {
                    public IBuildResultContribution call() throws Exception {
                        if (InitTask.getInstance().getTeamRepository() == null) {
                            filePath.delete();
                            return null;
                        } else {
                            BasicLogPublisher publisher = new BasicLogPublisher(
                                    filePath.getAbsolutePath(), label, contentType,
                                    UTF_8, desiredName);
                            try {
                                return publisher.createContribution(
                                        InitTask.getInstance().getTeamRepository(),
                                        contributionStatus);
                            } catch (TeamRepositoryException e) {
                                throw new BuildException(e);
                            } finally {
                                filePath.delete();
                            }
                        }
                    }
                });

        // store contributions until we hit a certain threshold then send to server (see below)
        synchronized (logContributionMutex) {
            logContributions.add(contribution);
        }
        String buildResultUUID = project.getProperty("buildResultUUID");
        if (buildResultUUID != null && !buildResultUUID.trim().isEmpty()) {
            IBuildResultHandle buildResultHandle = (IBuildResultHandle) IBuildResult.ITEM_TYPE
                    .createItemHandle(UUID.valueOf(buildResultUUID), null);

            if (LOG_CONTRIBUTION_BATCH_SIZE == null) {
                try {
                    LOG_CONTRIBUTION_BATCH_SIZE = Integer.parseInt(project
                            .getProperty("team.enterprise.build.publishoutputs.batchsize"));
                    if (LOG_CONTRIBUTION_BATCH_SIZE < 1) {
                        LOG_CONTRIBUTION_BATCH_SIZE = 1;
                    }
                } catch (Exception e) {
                    project.log("Error parsing publish batch size, defaulting to 10: "
                            + e.getMessage(), Project.MSG_DEBUG);
                    LOG_CONTRIBUTION_BATCH_SIZE = 10;
                }
            }

            // publish contributions in batches
            synchronized (logContributionMutex) {
                if (logContributions.size() >= LOG_CONTRIBUTION_BATCH_SIZE) {
                    publishLogContributions(buildResultHandle, project);
                }
            }
            return contribution;
        } else {
            return contribution;
        }
    }

    private static Future<Object> publishLogContributions(
            final IBuildResultHandle buildResultHandle, final Project project) {
        List<Future<IBuildResultContribution>> futures;
        // Takes and clears the pending list under the mutex. The upload callable waits for every
        // contribution in order and sends them in one call, and the future is kept so that
        // publishLogZips can wait for it.
        synchronized (logContributionMutex) {
            futures = new ArrayList<Future<IBuildResultContribution>>(logContributions);
            logContributions.clear();
        }

        final List<Future<IBuildResultContribution>> finalFutures = futures;

        Future<Object> future = getExecutor().submit(new Callable<Object>() {
            public Object call() throws Exception {
                project.log("Log Contribution Publishing callable attempting to publish "
                        + finalFutures.size() + " contributions", Project.MSG_DEBUG);

                IBuildResultContribution[] buildResultContributions = new IBuildResultContribution[finalFutures
                        .size()];
                for (int i = 0; i < finalFutures.size(); ++i) {
                    buildResultContributions[i] = finalFutures.get(i).get();
                }
                if (buildResultContributions.length > 0) {
                    ClientFactory
                            .getTeamBuildClient(InitTask.getInstance().getTeamRepository())
                            .addBuildResultContributions(buildResultHandle, buildResultContributions,
                                    null);
                }

                return null;
            }
        });
        futureLogsConribsPublish.add(future);

        return future;
    }

    /**
     * Determines a human-readable label for the zip file - includes counter
     * 
     * @param counter
     * @return
     */
    public static String getZipFileLabel(String label, int counter) {
        String s = label;
        // Turns "logs_002.zip" with counter 250 into a label for the range 00200 to 00249; any
        // other name is returned unchanged.
        if (Pattern.matches("^logs_\\d{3}\\.zip$", s)) {
            int n = Integer.parseInt(label.substring(5, 8));
            s = NLS.bind(Messages.ZIP_FILE_LABEL,
                    new Object[] { String.format("%05d", n * ONE_HUNDRED),
                            String.format("%05d", counter - 1) });
        }
        return s;
    }

    /**
     * Utility method for copying contents of one stream to another
     * 
     * @param in
     *            the source stream
     * @param out
     *            the destination stream
     * @throws IOException
     */
    private static void copyStreams(InputStream in, OutputStream out) throws IOException {
        // Copies until end of stream and flushes, but closes neither stream; the callers close
        // them.
        byte[] buffer = new byte[BUF_SIZE];
        int length;
        while ((length = in.read(buffer)) >= 0) {
            out.write(buffer, 0, length);
        }
        out.flush();
    }

    /**
     * Adds a file to a zip archive and deletes that file
     * 
     * @param zipfile
     *            the zip file to add the text files to
     * @param fileToAdd
     *            the file to add to the zip file
     * @throws IOException
     */
    private static void addFileToZip(File zipfile, File fileToAdd, Project project)
            throws IOException {
        String zipfileName = zipfile.getName();

        // queue files to add to zip before we obtain the lock
        ConcurrentLinkedQueue<File> fileQueue = zipsToAdd.get(zipfileName);
        if (fileQueue == null) {
            synchronized (zipsToAdd) {
                if (!zipsToAdd.containsKey(zipfileName)) {
                    zipsToAdd.put(zipfileName, new ConcurrentLinkedQueue<File>());
                }
                fileQueue = zipsToAdd.get(zipfileName);
            }
        }
        fileQueue.add(fileToAdd);

        // synchronize on a lock so that only one thread writes at a time (even on the same task)
        ReentrantLock lock = zipLocks.get(zipfileName);
        if (lock == null) {
            // The per-name lock is created at most once, under the Hashtable monitor, so all
            // threads for the same archive share one lock.
            synchronized (zipLocks) {
                if (!zipLocks.containsKey(zipfileName)) {
                    zipLocks.put(zipfileName, new ReentrantLock());
                }
                lock = zipLocks.get(zipfileName);
            }
        }
        // If another thread holds the lock, this thread waits for it, since that thread's drain
        // loop may already be past this file; only one thread rewrites a given zip file at a time.
        lock.lock();
        try {
            File savedFile = null;
            // save zip file to temp location then copy back into original file
            // this avoids concurrency problems and allows us to cheaply and easily copy contents
            // of the zip into our new buffered zip output stream...
            if (zipfile.exists()) {
                // back up old zip and entries in old zip into new zip if necessary
                BufferedOutputStream out = null;
                BufferedInputStream in = null;
                try {
                    String tmpdir = AbstractMacroExec.getLoadDir(project);
                    savedFile = File.createTempFile(zipfileName, ZIP_EXTENSION, new File(tmpdir));
                    in = new BufferedInputStream(new FileInputStream(zipfile), BUF_SIZE);
                    out = new BufferedOutputStream(new FileOutputStream(savedFile), BUF_SIZE);
                    copyStreams(in, out);
                } finally {
                    if (in != null)
                        in.close();
                    if (out != null)
                        out.close();
                }
            }

            // write new or old zip file and write old entries into it if necessary, then close
            // them
            ZipOutputStream zipout = null;
            BufferedOutputStream out = null;
            BufferedInputStream in = null;
            try {
                // New entries are written first and the old entries after them; the temporary copy
                // is deleted afterwards.
                zipout = new ZipOutputStream(new FileOutputStream(zipfile));
                out = new BufferedOutputStream(zipout, BUF_SIZE);
                if (zipout != null) {

                    while (!fileQueue.isEmpty()) {
                        File fileFromQueue = fileQueue.remove();
                        try {
                            in = new BufferedInputStream(new FileInputStream(fileFromQueue),
                                    BUF_SIZE);
                            if (in != null) {
                                zipout.putNextEntry(new ZipEntry(fileFromQueue.getName()));
                                copyStreams(in, out);
                                zipout.closeEntry();
                                in.close();
                                in = null;
                            }
                        } finally {
                            // clean up
                            if (fileFromQueue != null) {
                                project.log("addFileToZip: delete temp file", Project.MSG_DEBUG);
                                fileFromQueue.delete();
                            }
                        }
                    }
                    if (savedFile != null) {
                        ZipFile oldzip = new ZipFile(savedFile);
                        Enumeration<? extends ZipEntry> entries = oldzip.entries();
                        while (entries.hasMoreElements()) {
                            ZipEntry entry = entries.nextElement();
                            zipout.putNextEntry(entry);
                            in = new BufferedInputStream(oldzip.getInputStream(entry), BUF_SIZE);
                            copyStreams(in, out);
                            zipout.closeEntry();
                            in.close();
                            in = null;
                        }
                    }
                }
            } finally {
                if (savedFile != null) {
                    savedFile.delete(); // get rid of this temporary
                }
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only SYSPRINT is renamed, to the member from the description; without one the DD name is
     * kept.
     */
    private String convertSYSPRINT2MemberName(String dd) {
        if (!"SYSPRINT".equals(dd)) {
            return dd;
        }
        String memberName = getMemberNameFromDescription();
        if (memberName == null) {
            return dd;
        }
        return memberName;
    }

    private String convertISPFGateway2MemberName() {
        // Gives member_ISPFGateway, e.g. PGMA_ISPFGateway, or plain ISPFGateway when the
        // description names no member.
        String memberName = getMemberNameFromDescription();
        if (memberName == null) {
            return ISPF_GATEWAY;
        }
        return memberName + '_' + ISPF_GATEWAY;
    }

    private String getMemberNameFromDescription() {
        // Takes the text between the last "(" and the next ")", e.g. "A.B(C)" gives "C"; returns
        // null for "A.B" or an unclosed parenthesis.
        String dsd = getDescription();
        if (dsd == null) {
            return null;
        }
        int index = dsd.lastIndexOf("(");
        if (index == -1) {
            return null;
        }
        int index2 = dsd.indexOf(")", index);
        if (index2 == -1) {
            return null;
        }
        return dsd.substring(index + 1, index2);
    }

    public HashMap<String, String> getVariableMap() {
        return this.variableMap;
    }

    /**
     * @return the name of the return code variable or null.
     */
    private String getReturnCodeVariableName() {
        // Looks for the exact key &RTCReturnCodeForTranslator and returns its value, which names
        // the property for the return code.
        Set<String> keys = variableMap.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator != null && iterator.hasNext()) {
            String currentKey = iterator.next();
            if (currentKey.equals("&RTCReturnCodeForTranslator")) {
                return variableMap.get(currentKey);
            }
        }
        return null;
    }
    
    protected static int getMsgLogLevel(Project project) {        
        // Level 2 unless the property is set; a value that is not a number throws
        // NumberFormatException.
        String propertyValue = project.getProperty("team.enterprise.build.ant.msgLogLevel");
        if (propertyValue != null) {
            return Integer.parseInt(propertyValue);
        }
        return 2;
    }

    /**
     * Log publisher that can also set the file name of the contribution.
     */
    private static class BasicLogPublisher extends LogPublisher {
        private final String label;
        private final String name;
        
        public BasicLogPublisher(String fileLocation, String label, String contentType,
                String characterEncoding, String name) {
            super(fileLocation, label, contentType, characterEncoding);
            this.label = label;
            this.name = name;
        }

        public IBuildResultContribution createContribution(ITeamRepository teamRepository,
                BuildStatus contributionStatus) throws TeamRepositoryException {
            // Builds the contribution directly so that it affects the primary result with the
            // given status, and adds the file-name property only when a name was supplied.
            IBuildResultContribution contribution = BuildItemFactory.createBuildResultContribution();
            contribution.setLabel(label);
            contribution.setImpactsPrimaryResult(true);
            contribution.setStatus(contributionStatus);
            contribution.setExtendedContributionTypeId(getExtendedContributionTypeId());
            initializeContribution(contribution, teamRepository);
            if (name != null) {
                contribution.setExtendedContributionProperty(
                        IBuildResultContribution.PROPERTY_NAME_FILE_NAME, name);
            }
            return contribution;
        }    
    }

    public boolean isMultiProcess() {
        // False until execute has resolved macroExec, so calls made before that take the
        // in-process paths.
        return macroExec instanceof SubProcessMacroExec;
    }

    public void setIspfLogCompact(boolean compact) {
        this.ispfLogCompact = compact;
    }

    public boolean isIspfLogCompact() {
        return ispfLogCompact;
    }

    public void setIspfLogConsolidate(int consolidate) {
        this.ispfLogConsolidate = consolidate;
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
    
    /**
     * Find the top-level member in the data set specification of SYSLIB.
     * @param dsname  Data set name to search.
     * @param member  Member name.
     * @return  Data set name for the member if it's found; otherwise null.
     */
    private String findMatchInSyslib(String dsname, String member) {
        // Walks the SYSLIB concatenation in order and skips usage type 3. The reported dataset
        // itself wins, and otherwise the first dataset holding the member: with SYSLIB
        // A.LOAD,B.LOAD and member X only in B.LOAD, B.LOAD is returned. Failed checks count as
        // not found.
        for (AbstractDD alloc : allocs) {
            if (alloc instanceof Concat) {
                if (SYSLIB.equals(alloc.getDd())) {
                    Concat syslib = (Concat) alloc;
                    List<Alloc> syslibdds = syslib.getAllocs();
                    for (Alloc syslibdd : syslibdds) {
                        if (syslibdd.getUsageType() == 3) {
                            log("Skip " + syslibdd.getDsn() + " because it is an existing dataset type");
                            continue;
                        }
                        if (syslibdd.getDsn().equals(dsname)) {
                            log("Found " + dsname + " itself in the SYSLIB");
                            // Found the data set itself in the syslib search path
                            return dsname;
                        }
                        boolean found = false;
                        try {
                            log("Checking " + 
                                    formatDatasetMember(syslibdd.getDsn(), member) +
                                    " for existence in the system");
                            found = ZOS.datasetExists(this, formatDatasetMember(syslibdd.getDsn(), member), true, true);
                        } catch (ZosException e) {
                            log("An exception occurred while checking existence of " + 
                                    formatDatasetMember(syslibdd.getDsn(), member) + " :" + 
                                    e.getLocalizedMessage(), Project.MSG_DEBUG);
                            found = false;
                        }
                        if (found) {
                            log("Found: " + member + " in " + syslibdd.getDsn() + " so use that to replace " + 
                                    formatDatasetMember(dsname, member), Project.MSG_DEBUG);
                            return syslibdd.getDsn();
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Format data set name and member name as dsname(member).
     * @param dsname  data set name
     * @param member  member name
     * @return  formatted data set member
     */
    private String formatDatasetMember(String dsname, String member) {
        // Gives "dsname(member)", or the dataset name alone when member is null.
        if (member == null) {
            return dsname;
        } else {
            return dsname + '(' + member + ')';
        }
    }
}
