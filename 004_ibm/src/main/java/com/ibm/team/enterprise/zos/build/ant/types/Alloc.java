package com.ibm.team.enterprise.zos.build.ant.types;

import com.ibm.jzos.RcException;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.ibm.jzos.ZUtil;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.extensions.common.debug.Debug;
import com.ibm.team.build.extensions.common.debug.LogString;
import com.ibm.team.build.extensions.common.debug.Mnm;
import com.ibm.team.enterprise.build.ant.internal.utils.VariableUtil;
import com.ibm.team.enterprise.zos.build.ant.internal.messages.Messages;
import com.ibm.team.enterprise.zos.build.ant.internal.utils.SubProcessMacroExec;
import com.ibm.team.enterprise.zos.build.ant.internal.utils.SubProcessManager;
import com.ibm.team.enterprise.zos.build.ant.internal.utils.ZOS;
import com.ibm.team.enterprise.zos.build.ant.tasks.Executable;
import com.ibm.teamz.build.ant.jni.SystemServices;
import com.ibm.teamz.build.ant.zos.utils.AllocInfo;
import com.ibm.teamz.fileagent.internal.jzos.JzosUtility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.eclipse.osgi.util.NLS;

public class Alloc extends AbstractDD {

    private static final byte EBCDIC_SPACE = 0x40;

    private static final int INITIAL_SIZE = 4;

    private static final String COLON = ":", EMPTY = "";

    private static final String SPACE = " ";

    private static final String MOD = "mod", NEW = "new", OLD = "old", SHR = "shr";

    private static final String CAT = "catalog";

    private static final String MOD_CAT = "MOD CATALOG", MOD_KEEP = "MOD KEEP";

    private static final String REUSE = "reuse";

    private static final String STEPLIB = "STEPLIB";

    private static final String STEPLIB_ENV = "@stepLib@";

    private static final String TASKLIB = "TASKLIB";

    private static final String TEMP_STEPLIB = "TMPSLY";

    private static final String TEMP_PREFIX = "&&";

    private static final String VIO_UNIT = "VIO_UNIT";

    private static final String CMD_ALLOCD = "alloc dd(%1$s) dsn(%2$s) shr";

    private static final String CMD_ALLOCP = "alloc dd(%1$s) path('%2$s')";

    private static final String CMD_CONCAT = "concat ddlist(%s)";

    private static final String CMD_DD = "alloc dd(%s)";

    private static final String CMD_DSN = " dsn(%s)";

    private static final String CMD_FREE = "free dd(%s)";

    private static final String CMD_INS_UNIT = "alloc dd(%1$s) tracks space(5,5) unit(%2$s) blksize(0) lrecl(80) recfm(f,b) new";

    private static final String CMD_INS_VIO = "alloc dd(%s) tracks space(5,5) unit(vio) blksize(0) lrecl(80) recfm(f,b) new";

    private static final String CMD_PATHDATA = " filedata(%s)";

    private static final String CMD_PATHDISP = " pathdisp(%s)";

    private static final String CMD_PATHOPTS = " pathopts(%s)";

    private static final String CMD_PATHPERM = " pathperm(%s)";

    private static final String DBG_FREEALL = "Skip freeing \"%s\" because it has already been freed.";

    private static final String DBG_INSTREAM = "\"%1$s\" was converted into \"%2$s\" with variable substitutions.";

    private static final String DBG_LABEL_CMD = "cmd", DBG_LABEL_DSN = "dsn", DBG_LABEL_SHR = "shr";

    private static final String RBA = "ModmustBeReplacedByAnt";

    /**
     * Splits a lowercased parm into the text before, the disposition keyword itself and the text
     * after. The first group is greedy, so the last keyword wins. For "dsntype(library) tracks new
     * catalog" the groups are "dsntype(library) tracks ", "new" and " catalog". The \b boundaries
     * keep a keyword inside a longer word from matching.
     */
    private static final String RGX_DISP = "(.*)?\\b(modmustbereplacedbyant|mod|new|old|shr)\\b(.*)?";

    /**
     * Group 1 is whatever follows the closing dsntype parenthesis in the pre-disposition text. For
     * "dsntype(library) tracks " it yields "tracks ", which is then placed before the shr/mod
     * keyword of the shared command.
     */
    private static final String RGX_PLUS = "dsntype\\(.*\\) (.*)? ?";

    /**
     * Old and shr have no catalog variant. TMPCONV is assigned only when a dsn already has DDs
     * recorded for it.
     */
    private static enum AllocType {
        MODCONV, NEWCONV, MODPERM, NEWPERM, OLDPERM, SHRPERM, MODTEMP, NEWTEMP, OLDTEMP, SHRTEMP, TMPCONV;
        public static AllocType getMod(boolean isConv, boolean isTemp) {
            if (isConv)
                return MODCONV;
            else if (isTemp)
                return MODTEMP;
            else
                return MODPERM;
        }
        public static AllocType getNew(boolean isConv, boolean isTemp) {
            if (isConv)
                return NEWCONV;
            else if (isTemp)
                return NEWTEMP;
            else
                return NEWPERM;
        }
        public static AllocType getOld(boolean isConv, boolean isTemp) {
            if (isTemp)
                return OLDTEMP;
            else
                return OLDPERM;
        }
        public static AllocType getShr(boolean isConv, boolean isTemp) {
            if (isTemp)
                return SHRTEMP;
            else
                return SHRPERM;
        }
    }

    /**
     * DD list map for temporary datasets and conditional DD datasets that should be freed in the same step.
     */
    private static final ThreadLocal<Map<String, Set<String>>> ddListMapThreadLocal = new ThreadLocal<Map<String, Set<String>>>() {
        @Override
        protected Map<String, Set<String>> initialValue() {
            return new HashMap<String, Set<String>>();
        }
    };

    /**
     * Frees every DD deferred by free(). A DD listed under several datasets is freed only once.
     * The map is cleared at the end so later steps start empty.
     */
    public static void freeAll(Task task, SubProcessMacroExec macroExec) {
        Set<String> freedDDs = new HashSet<String>();
        Map<String, Set<String>> ddListMap = ddListMapThreadLocal.get();
        Set<String> dsns = ddListMap.keySet();
        for (String dsn : dsns) {
            Set<String> ddList = ddListMap.get(dsn);
            for (String dd : ddList) {
                if (!freedDDs.contains(dd)) {
                    ZOS.bpxwdyn(task, String.format(CMD_FREE, dd), macroExec);
                    freedDDs.add(dd);
                }
                else task.log(String.format(DBG_FREEALL, dd), Project.MSG_DEBUG);
            }
        }
        ddListMap.clear();
    }

    /** internal storage for component publishing */
    private boolean compact, input, output, publish, keep;

    private int consolidate, publishType, usageType;

    private String componentName, dsn, filedata, inStream, parm, path, pathperm, pathopts, pathdisp, projectName;

    public static final String TEMP_SOURCE_DATA_SET_NAME = "&&ANTZTEMP";

    /**
     * Map for temporary datasets
     */
    private final Map<String, Set<String>> ddListMap = ddListMapThreadLocal.get();

    private AllocInfo allocInfo;

    private AllocType allocType;

    /**
     * Status variables indicating allocate() has been called, allocation has occurred and the allocation was skipped.
     */
    private boolean allocCalled, allocated, isSkipped;

    /**
     * Construct an Alloc DD Type object.
     * 
     * @param project
     *            A valid project
     */
    public Alloc(Project project) {
        super(project);
    }

    /**
     * Allocates the dataset specified by this alloc object and returns an AllocInfo object. If a new dataset is
     * specified, it is allocated and then freed. If an existing or temporary dataset is specified, the dataset
     * is allocated and not freed until the free call is made.
     * 
     * @param task
     *            A valid ant task.
     * 
     * @return An AllocInfo object.
     */
    @Override
    public AllocInfo allocate(Task task) throws BuildException {
        // Allocation happens once per object. Later calls return the cached result, which is null
        // for a skipped team dataset.
        if (allocCalled)
            return allocInfo;
        allocInfo = allocate(task, true);
        allocCalled = true;
        return allocInfo;
    }

    private final AllocInfo allocate(Task task, boolean actual) throws BuildException {
        final String cn = simpleName, mn = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (dbg.isTrace())
            Debug.enter(dbg, cn, mn);

        /*************************************************************************
         * Copy data in-stream and alloc as DD.
         *************************************************************************/
        if (getInStream() != null) {
            try {
                AllocInfo result = allocateInStream(task, actual);
                if (dbg.isTrace())
                    Debug.lvmth(dbg, cn, mn);
                return result;
            } catch (ZFileException e) {
                throw new BuildException(e);
            } catch (UnsupportedEncodingException e) {
                throw new BuildException(e);
            }
        }
        /*************************************************************************
         * Perform an HFS Allocation
         *************************************************************************/
        else if (getPath() != null) {
            AllocInfo result = allocateHfs(task, actual);
            if (dbg.isTrace())
                Debug.lvmth(dbg, cn, mn);
            return result;
        }
        /*************************************************************************
         * Perform a Physical Sequential/PDS Allocation
         *************************************************************************/
        String dd = getDd(), dsn = getDsn();
        if (dd == null)
            throw new BuildException(Messages.DD_ATTRIBUTE_MUST_BE_SET);

        // DD names are uppercased so comparisons with TASKLIB and the recorded DD sets match
        // regardless of input case.
        dd = dd.toUpperCase(Locale.US);
        SystemServices services = new SystemServices();

        // Place holders to be used with regular expressions .
        Pattern p = null;
        Matcher m = null;

        // Template for the command that allocates the dataset as "alloc dd(%dd%) dsn(%dsn%)"
        String cmd = String.format(CMD_DD, dd);

        // Template for allocating an existing permanent dataset as "alloc dd(%dd%) dsn(%dsn%) mod|old|shr"
        // this is for staging existing permanent datasets after allocation
        String shr = null;

        // Keyword (disposition) parameters of the alloc command
        // eg. alloc dd(dd) dsn(dsn) [prmPlus] mod
        // note that all PDSE (pre)values are assumed to be the same as DSNTYPE(PDSE) [prmPlus]
        String prm = EMPTY, prmPlus = EMPTY, disp = EMPTY, dispPre = EMPTY, dispPst = EMPTY;

        // flags that are set/derived based on the keyword parameters
        boolean isRba = false, isMod = false, isNew = false, isConv = false, isTemp = false;
        boolean checkTeam = false;

        // Interprete keyword (disposition) parameters of the alloc command
        if (parm != null) {
            // values
            prm = parm.toLowerCase(Locale.US);
            // This check is case-sensitive on the unlowered parm and only counts a match past
            // position 0. The disposition match below also sets isRba when the keyword is
            // recognised there.
            isRba = parm.indexOf(RBA) > 0;
            // regex
            p = Pattern.compile(RGX_DISP);
            m = p.matcher(prm);
            if (m.matches()) {
                dispPre = m.group(1);
                disp = m.group(2);
                dispPst = m.group(3);
            }
            p = Pattern.compile(RGX_PLUS);
            m = p.matcher(dispPre);
            if (m.matches() && m.groupCount() > 0)
                prmPlus = m.group(1);
            // flags
            isTemp = dsn == null || dsn.startsWith(TEMP_PREFIX);
            // Only the dispositions that can carry "catalog" set isConv. For old and shr, isConv
            // stays false, so getOld and getShr never pick a catalog type.
            if (RBA.toLowerCase().equals(disp)) {
                isRba = true;
                isConv = dispPst.contains(CAT);
                allocType = AllocType.getMod(isConv, isTemp);
            } else if (MOD.toLowerCase().equals(disp)) {
                isMod = true;
                isConv = dispPst.contains(CAT);
                allocType = AllocType.getMod(isConv, isTemp);
            } else if (NEW.toLowerCase().equals(disp)) {
                isNew = true;
                isConv = dispPst.contains(CAT);
                allocType = AllocType.getNew(isConv, isTemp);
            } else if (OLD.toLowerCase().equals(disp))
                allocType = AllocType.getOld(isConv, isTemp);
            else if (SHR.toLowerCase().equals(disp))
                allocType = AllocType.getShr(isConv, isTemp);
        }

        // Handle DSN if specified
        if (dsn != null) {
            try {
                // Falls back to the unsubstituted name when substitution gives nothing, so a null
                // or empty result never replaces the dsn.
                String ss = JzosUtility.substituteSystemSymbols(dsn);
                if (ss != null && !ss.isEmpty())
                    dsn = ss;
                dsn = ZOS.convertMemberName(task, dsn);
                dsn = dsn.toUpperCase(Locale.US);

                cmd += String.format(CMD_DSN, dsn);
                //
                // Find the map of already allocated and cataloged
                // conditional DDs for the same dataset.
                //
                Set<String> ddList = ddListMap.get(dsn);
                if (ddList != null && ddList.size() > 0) {
                    // Returns early when the same DD is still allocated and no RBA disposition
                    // asks for a re-allocation. It returns without building a command or setting
                    // allocated.
                    if (ddList.contains(dd) && services.locateDD(dd) && !isRba) {
                        // the DD is already allocated and the disp isn't to be replaced, so we don't need to allocate more.
                        return new AllocInfo(dd, dsn);
                    } else {
                        // special handling for conditional DDs that defined
                        // temporary datasets
                        allocType = AllocType.TMPCONV;
                    }
                }

                // Determine if this is set, is the system a personal build ...
                String teamPrefix = getProject().getProperty("team.enterprise.scm.resourceTeamPrefix");
                Boolean isPersonalBuild = Boolean.valueOf(getProject().getProperty(IBuildResult.PROPERTY_PERSONAL_BUILD));

                boolean isTeamPrefixSet = (teamPrefix != null);

                // if we're talking a personal build ... and shr ... and we can find a team prefix to check
                // then we check for a team prefix ...
                checkTeam = isPersonalBuild && SHR.toLowerCase().equals(prm) && isTeamPrefixSet && dsn.startsWith(teamPrefix);

                // skip the allocation if the team data set doesn't exist
                if (checkTeam) {
                    // the data set is located without its member name
                    if (!services.locateDataset(getDataSetName(dsn))) {
                        task.log(NLS.bind(Messages.DATA_SET_NOT_FOUND_IN_TEAM_BUILD_ALLOCS, getDataSetName(dsn)), Project.MSG_VERBOSE);
                        setSkipped(true);
                        // When not allocating for real, processing continues, so callers still get
                        // the command strings even though the allocation is marked skipped.
                        if (actual)
                            return null;
                    }
                }

                //
                // Finalize the command strings
                //
                shr = cmd;
                if (isConv) {
                    if (isRba)
                        shr += SPACE + prmPlus + MOD.toLowerCase();
                    else
                        shr += SPACE + prmPlus + SHR.toLowerCase();
                } else if (isNew)
                    shr += SPACE + prmPlus + SHR.toLowerCase();
                else if (isMod)
                    shr += SPACE + prmPlus + MOD.toLowerCase();
                else if (isRba)
                    shr += SPACE + prmPlus + MOD.toLowerCase();
                else
                    shr += SPACE + prm;

                // Resolves the RBA placeholder in the primary command. A temporary dataset with
                // keep becomes "mod keep", otherwise "mod". A permanent dataset becomes "mod
                // catalog".
                if (isRba) {
                    if (isTemp) {
                        if (isKeep())
                            prm = prm.replace(RBA.toLowerCase(), MOD_KEEP.toLowerCase());
                        else
                            prm = prm.replace(RBA.toLowerCase(), MOD.toLowerCase());
                    } else {
                        prm = prm.replace(RBA.toLowerCase(), MOD_CAT.toLowerCase());
                    }
                }
                cmd += SPACE + prm;

                // if we've already allocated
                if (services.locateDD(dd)) {
                    cmd += SPACE + REUSE;
                    shr += SPACE + REUSE;
                }

            } catch (Exception e) {
                throw new BuildException(e);
            }
        } else {
            if (prm != null) {
                // cannot specify RBA unless dsn is also provided
                if (isRba)
                    prm = prm.replaceFirst(RBA.toLowerCase(), MOD.toLowerCase());
                cmd += SPACE + prm;
            }
        }

        if (dbg.isDebug()) {
            Debug.debug(dbg, cn, mn, "this.dd", LogString.valueOf(getDd()));
            Debug.debug(dbg, cn, mn, "this.dsn", LogString.valueOf(getDsn()));
            Debug.debug(dbg, cn, mn, "this.parm", LogString.valueOf(getParm()));
            Debug.debug(dbg, cn, mn, "this.keep", LogString.valueOf(isKeep()));
            Debug.debug(dbg, cn, mn, "this.input", LogString.valueOf(isInput()));
            Debug.debug(dbg, cn, mn, "this.output", LogString.valueOf(isOutput()));
            Debug.debug(dbg, cn, mn, "this.publish", LogString.valueOf(isPublish()));
            Debug.debug(dbg, cn, mn, "this.compact", LogString.valueOf(isCompact()));
            Debug.debug(dbg, cn, mn, DBG_LABEL_CMD, LogString.valueOf(cmd));
            Debug.debug(dbg, cn, mn, DBG_LABEL_SHR, LogString.valueOf(shr));
            Debug.debug(dbg, cn, mn, "prm", LogString.valueOf(prm));
            Debug.debug(dbg, cn, mn, "prmPlus", LogString.valueOf(prmPlus));
            Debug.debug(dbg, cn, mn, "disp", LogString.valueOf(disp));
            Debug.debug(dbg, cn, mn, "dispPre", LogString.valueOf(dispPre));
            Debug.debug(dbg, cn, mn, "dispPst", LogString.valueOf(dispPst));
            Debug.debug(dbg, cn, mn, "allocType", LogString.valueOf(allocType));
            Debug.debug(dbg, cn, mn, "isRba", LogString.valueOf(isRba));
            Debug.debug(dbg, cn, mn, "isNew", LogString.valueOf(isNew));
            Debug.debug(dbg, cn, mn, "isMod", LogString.valueOf(isMod));
            Debug.debug(dbg, cn, mn, "isConv", LogString.valueOf(isConv));
            Debug.debug(dbg, cn, mn, "isTemp", LogString.valueOf(isTemp));
            Debug.debug(dbg, cn, mn, "checkTeam", LogString.valueOf(checkTeam));
        }

        if (actual) {
            if (isInput()) {
                log("(source file) component=" + getProjectName() + " dataset=" + dsn, Project.MSG_DEBUG);
            }

            // Catalog types create the dataset and then attach shr. Permanent types get 5 retries,
            // temporary types 2. TMPCONV runs the shr command because the dataset was already
            // created earlier in the step. Without a disposition keyword the command runs as built.
            if (allocType == null)
                allocateDataset(task, dd, cmd, (dsn == null || dsn.startsWith(TEMP_PREFIX)) ? 2 : 5, 100L);
            else switch (allocType) {
                case MODCONV:
                case NEWCONV:
                    /*
                     * This is an allocation for a catalog dataset.
                     */
                    allocateNewDataset(task, dd, getDataSetName(dsn), cmd, shr, 5, 200L);
                    break;
                case MODPERM:
                case NEWPERM:
                case OLDPERM:
                case SHRPERM:
                    /*
                     * This is an allocation for a permanent dataset.
                     */
                    allocateDataset(task, dd, cmd, 5, 100L);
                    break;
                case MODTEMP:
                case NEWTEMP:
                case OLDTEMP:
                case SHRTEMP:
                    /*
                     * This is an allocation for a temporary dataset.
                     */
                    allocateDataset(task, dd, cmd, 2, 100L);
                    break;
                case TMPCONV:
                    // Using shared mode as joining an already allocated temporary dataset
                    // delayed sleep occurs in allocateDataset
                    allocateDataset(task, dd, shr, 2, 100L);
                    break;
            }
            allocated = true;

            // TASKLIB is extended with every dataset in the STEPLIB environment variable. The
            // result is the concatenation TASKLIB,TMPSLY0,TMPSLY1,... The placeholder value
            // "@stepLib@" and an empty value both leave TASKLIB alone.
            if (dd.equals(TASKLIB)) {
                String steplib = System.getenv(STEPLIB);
                String ddlist = dd;
                if ((null != steplib) && (steplib.length() > 0) && (!steplib.equals(STEPLIB_ENV))) {
                    // steplib dsn's are ":" separated
                    String[] steplibDsn = steplib.split(COLON);
                    for (int i = 0; i < steplibDsn.length; i++) {
                        // short name - limitation of 8 chars on dds
                        String steplibDd = TEMP_STEPLIB + i;
                        // free if already allocated from another task step
                        try {
                            // Any earlier allocation of the same name is freed first. Errors are
                            // ignored because the DD is usually not allocated yet.
                            free(task, steplibDd);
                        } catch (Exception e) {
                            ; // no need to generate message to builders
                        }
                        // shared allocate each data set in the path
                        String cmdAlloc = String.format(CMD_ALLOCD, steplibDd, steplibDsn[i]);
                        ZOS.bpxwdyn(task, cmdAlloc, SubProcessManager.getSubProcessMacroExec(task));
                        ddlist += "," + steplibDd;
                    }

                    // create a concatenated dd for TASKLIB
                    String cmdConcat = String.format(CMD_CONCAT, ddlist);
                    ZOS.bpxwdyn(task, cmdConcat, SubProcessManager.getSubProcessMacroExec(task));
                }
            }
        }

        if (dbg.isTrace())
            Debug.leave(dbg, cn, mn, LogString.valueOf(allocated));

        return new AllocInfo(dd, dsn, shr, cmd);
    }

    /**
     * Retries the command until it returns 0. With retryLimit n there are at most n+1 attempts. A
     * sleep follows every failed attempt, including the last, and grows by 100 ms each time.
     * Example: limit 5 at 100 ms gives 6 attempts and 100+200+...+600 = 2100 ms of sleep. Limit 2
     * gives 3 attempts and 600 ms.
     */
    private final void allocateDataset(Task task, String dd, String cmd, int retryLimit, long sleep) throws RcException {

        final String cn = simpleName, mn = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (dbg.isTrace())
            Debug.enter(dbg, cn, mn);

        SubProcessMacroExec exec = SubProcessManager.getSubProcessMacroExec(task);
        RcException e = null;
        int rc = -1, retry = 0;

        // have a minimum sleep time of 100 milliseconds to insure a specified value to call sleep function
        sleep = Math.max(sleep, 100L);
        do {
            // invoke the bpxwdyn command to allocate a dataset
            try {
                ZOS.bpxwdyn(task, cmd, exec);
                rc = 0;
            } catch (RcException rce) {
                e = rce;
                rc = rce.getRc();
            }

            if (dbg.isDebug()) {
                Debug.debug(dbg, cn, mn, "dsn", dsn, "rc", LogString.valueOf(rc));
            }

            // if did not successfully allocate sleep before retrying
            if (rc != 0) {
                if (dbg.isDebug())
                    Debug.debug(dbg, cn, mn, "dsn", dsn, "retry", LogString.valueOf(retry));
                try {
                    Thread.sleep(sleep);
                    sleep += 100L;
                } catch (InterruptedException e1) {
                    // On interrupt the last allocation failure is rethrown when one exists, so its
                    // return code is kept. Otherwise a new exception carrying the current rc is
                    // thrown.
                    if (e == null)
                        throw new RcException("InterruptedException", rc);
                    else
                        throw e;
                }
            }

        } while (rc != 0 && retry++ < retryLimit);

        // one more nice failure case to catch and issue a message for
        if (rc != 0)
            throw new RcException("Allocation failed for DD: " + dd, rc);

        if (dbg.isTrace())
            Debug.leave(dbg, cn, mn, LogString.valueOf(retry));
    }

    /**
     * Runs in two passes. When the dataset does not exist, it is allocated with the creating
     * command and freed at once to catalog it. rc stays non-zero, so the loop sleeps and the next
     * pass finds the dataset and attaches it with the shr command. A failure after creation
     * therefore costs at least one retry. With the limit 5 and 200 ms used here, the sleeps are
     * 200, 300, and so on.
     */
    private final void allocateNewDataset(Task task, String dd, String dsn, String cmd, String shr, int retryLimit, long sleep) throws RcException {

        final String cn = simpleName, mn = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (dbg.isTrace())
            Debug.enter(dbg, cn, mn);

        SubProcessMacroExec exec = SubProcessManager.getSubProcessMacroExec(task);
        SystemServices services = new SystemServices();
        RcException e = null;
        int rc = -1, retry = 0;

        // have a minimum sleep time of 100 milliseconds to insure a specified value
        // to call sleep function
        sleep = Math.max(sleep, 100L);
        do {

            if (services.locateDataset(dsn)) {
                // if the dataset exists ... shared allocate
                if (dbg.isDebug())
                    Debug.debug(dbg, cn, mn, DBG_LABEL_SHR, dsn);
                // use the given shr cmd for shared mode
                try {
                    ZOS.bpxwdyn(task, shr, exec);
                    rc = 0;
                } catch (RcException rce) {
                    e = rce;
                    rc = rce.getRc();
                }
            } else {
                // as dataset does not yet exist,
                // for dataset creation, allocate then free the dd as desired shr
                // allocation shall occur in subsequent step
                if (dbg.isDebug())
                    Debug.debug(dbg, cn, mn, DBG_LABEL_CMD, dsn);
                // do the pre-alloc and free to catalog the dataset
                try {
                    // Freeing right after creation leaves the dataset cataloged but unallocated,
                    // ready for the shared allocation on the next pass.
                    ZOS.bpxwdyn(task, cmd, exec);
                    ZOS.bpxwdyn(task, String.format(CMD_FREE, dd), exec);
                } catch (RcException rce) {
                    e = rce;
                }
            }

            if (dbg.isDebug())
                Debug.debug(dbg, cn, mn, "dsn", dsn, "rc", LogString.valueOf(rc));

            // if did not successfully allocate sleep before retrying
            if (rc != 0) {
                if (dbg.isDebug())
                    Debug.debug(dbg, cn, mn, "dsn", dsn, "retry", LogString.valueOf(retry));
                try {
                    Thread.sleep(sleep);
                    sleep += 100L;
                } catch (InterruptedException e1) {
                    if (e == null)
                        throw new RcException("InterruptedException", rc);
                    else
                        throw e;
                }
            }

        } while (rc != 0 && retry++ < retryLimit);

        // one more nice failure case to catch and issue a message for
        if (rc != 0)
            throw new RcException("Allocate new data set failed", rc);

        if (dbg.isTrace())
            Debug.leave(dbg, cn, mn, LogString.valueOf(retry));
    }

    /**
     * Performs an HFS allocation.
     * 
     * @param task
     *            A valid ant task.
     * @param actual
     *            Whether the allocation is actually performed.
     * @return An AllocInfo object.
     */
    private final AllocInfo allocateHfs(Task task, boolean actual) {
        final String cn = simpleName, mn = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (dbg.isTrace())
            Debug.enter(dbg, cn, mn);

        // Internal name of the allocated work file
        String dd = getDd();

        if (dd == null)
            throw new BuildException(Messages.DD_ATTRIBUTE_MUST_BE_SET);
        dd = dd.toUpperCase(Locale.US);

        // Each optional HFS keyword is added only when its value is non-empty. The path is placed
        // inside single quotes as given.
        String cmd = String.format(CMD_ALLOCP, dd, getPath());
        //
        // Add the HFS alloc options
        //
        if (getPathopts() != null && getPathopts().length() > 0) {
            cmd += String.format(CMD_PATHOPTS, getPathopts());
        }
        if (getPathperm() != null && getPathperm().length() > 0) {
            cmd += String.format(CMD_PATHPERM, getPathperm());
        }
        if (getPathdisp() != null && getPathdisp().length() > 0) {
            cmd += String.format(CMD_PATHDISP, getPathdisp());
        }
        if (getFiledata() != null && getFiledata().length() > 0) {
            cmd += String.format(CMD_PATHDATA, getFiledata());
        }
        if (actual) {
            ZOS.bpxwdyn(task, cmd, SubProcessManager.getSubProcessMacroExec(task));
            allocated = true;
        }

        if (dbg.isTrace())
            Debug.leave(dbg, cn, mn, LogString.valueOf(allocated));

        // An HFS allocation has no dsn, no shr command and no in-stream lines.
        return new AllocInfo(dd, null, null, cmd, null);
    }

    private final AllocInfo allocateInStream(Task task, boolean actual) throws ZFileException, UnsupportedEncodingException {
        final String cn = simpleName, mn = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (dbg.isTrace())
            Debug.enter(dbg, cn, mn);

        String dd = getDd();
        if (dd == null)
            throw new BuildException(Messages.DD_ATTRIBUTE_MUST_BE_SET);
        dd = dd.toUpperCase(Locale.US);

        // The VIO_UNIT environment variable, when non-empty, replaces the vio unit. Both forms
        // allocate a new FB 80 work dataset of 5 tracks plus 5.
        String unit = System.getenv(VIO_UNIT), cmd = EMPTY;
        if (null != unit && unit.length() > 0) {
            cmd = String.format(CMD_INS_UNIT, dd, unit);
        } else {
            cmd = String.format(CMD_INS_VIO, dd);
        }

        if (actual) {
            /*
             * Allocate the VIO resource that we are going to write to.
             */
            ZOS.bpxwdyn(task, cmd, SubProcessManager.getSubProcessMacroExec(task));
            allocated = true;
        }

        /****************************************************************************
         * Retrieve the in-stream text data.
         ****************************************************************************/
        String inStreamData = null;

        /**
         * Use the substitution algorithm only if running an Executable task.
         */
        if (task instanceof Executable) {
            inStreamData = getInStream((Executable) task);
        } else {
            inStreamData = getInStream();
        }
        /*
         * Now replace the Ant Properties with real data.
         */
        inStreamData = task.getProject().replaceProperties(inStreamData);
        List<String> lines = new ArrayList<>();
        // when running with long running process, the data is sent to that process instead
        if (!actual || SubProcessManager.getSubProcessMacroExec(task) == null) {
            /****************************************************************************
             * Write the data to the in-stream file.
             ****************************************************************************/
            //
            // Tolerate data with both line separator forms by first getting rid of
            // any carriage returns that might be present and then using a line feed
            // as the token.
            //
            inStreamData = inStreamData.replace("\r", "");
            StringTokenizer st = new StringTokenizer(inStreamData, "\n");

            if (actual) {
                // Each line becomes one 80-byte record padded with EBCDIC spaces. An encoded line
                // longer than lrecl makes arraycopy throw, so lines must fit within the record
                // length.
                ZFile zFileOut = new ZFile("//DD:" + dd, "wb,type=record,recfm=fb,lrecl=80,noseek");
                int lrecl = zFileOut.getLrecl();
                byte[] recBuf = new byte[lrecl];
                while (st.hasMoreTokens()) {
                    String line = st.nextToken();
                    byte[] b = line.getBytes(ZUtil.getDefaultPlatformEncoding());
                    int len = b.length;
                    System.arraycopy(b, 0, recBuf, 0, len);
                    for (int i = len; i < lrecl; i++) {
                        recBuf[i] = EBCDIC_SPACE;
                    }
                    zFileOut.write(recBuf, 0, lrecl);
                }
                zFileOut.flush();
                zFileOut.close();
            } else {
                // extract lines from in-stream (blank lines are skipped)
                while (st.hasMoreTokens()) {
                    String line = st.nextToken();
                    lines.add(line);
                }
            }
        } else {

            try {
                /*
                 * send to long running process (SubProcess) with dd and data ...
                 */
                String command = "inStream:" + dd + "<>" + inStreamData + "<>";
                String ret = SubProcessManager.getSubProcessMacroExec(task).sendReceive(command);
                if (!ret.equals("0")) {
                    throw new BuildException(ret);
                }
            } catch (IOException e) {
                throw new BuildException(e);
            }
        }
        if (dbg.isTrace())
            Debug.leave(dbg, cn, mn, LogString.valueOf(allocated));

        // lines is filled only when no real allocation happened. In the real paths it is empty.
        return new AllocInfo(dd, null, null, cmd, lines.toArray(new String[0]));
    }

    @Override
    public void free(Task task) throws BuildException {
        final String cn = simpleName, mn = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (dbg.isTrace())
            Debug.enter(dbg, cn, mn);

        String dd = getDd(), dsn = getDsn();

        if (dd == null)
            throw new BuildException(Messages.DD_ATTRIBUTE_MUST_BE_SET);

        dd = dd.toUpperCase(Locale.US);

        // free the temporary task libs
        if (dd.equals(TASKLIB)) {
            String steplib = System.getenv(STEPLIB);
            if ((null != steplib) && (steplib.length() > 0) && (!steplib.equals(STEPLIB_ENV))) {
                String[] dsnStepLib = steplib.split(COLON);
                for (int i = 0; i < dsnStepLib.length; i++) {
                    String steplibDd = TEMP_STEPLIB + i;
                    free(task, steplibDd);
                }
            }
        }

        if (dsn != null) {
            dsn = ZOS.convertMemberName(task, dsn);
            dsn = dsn.toUpperCase(Locale.US);
        }
        Set<String> ddList = (dsn == null) ? null : ddListMap.get(dsn);
        /*
         * RBA special keep processing is really only for temporary datasets which are assumed to only require a
         * single free on the dsn.
         */
        if (needsKeep() || (parm != null && parm.indexOf(RBA) > 0)) {
            if (ddList == null) {
                // set initial size to 4
                ddList = new HashSet<String>(INITIAL_SIZE);
                ddListMap.put(dsn, ddList);
            }

            if (!ddList.contains(dd))
                ddList.add(dd);
        } else {
            // Frees every DD recorded for this dsn together with the current one, then drops the
            // entry so it is not freed again.
            if (ddList != null) {
                // add the current dd if not there already
                if (!ddList.contains(dd))
                    ddList.add(dd);
                // now free them all
                for (String ddItem : ddList) {
                    free(task, ddItem);
                }
                // finally remove the dsn from the map
                ddListMap.remove(dsn);
            } else {
                // The shared temporary source dataset is never freed here, and a DD is only freed
                // when this object allocated it.
                if (!TEMP_SOURCE_DATA_SET_NAME.equals(dsn)) {
                    if (allocated) {
                        free(task, getDd());
                        allocated = false;
                    }
                }
            }
        }

        if (dbg.isTrace())
            Debug.lvmth(dbg, cn, mn);
    }

    private final void free(Task task, String ddname) {
        try {
            ZOS.free(task, ddname, SubProcessManager.getSubProcessMacroExec(task));
        } catch (ZFileException e) {
            throw new BuildException(e);
        } catch (RcException e) {
            throw new BuildException(e);
        }
    }

    /**
     * 
     * @param task
     *            A valid ant task.
     * @return A non-null list of AllocInfo objects.
     * @throws BuildException
     * @throws RcException
     */
    @Override
    public List<AllocInfo> getAllocInfoList(Task task) throws BuildException, RcException {
        return getAllocInfoList(task, true);
    }

    /**
     * 
     * @param task
     *            A valid ant task.
     * @return A non-null list of AllocInfo objects.
     * @throws BuildException
     * @throws RcException
     */
    @Override
    public List<AllocInfo> getAllocInfoList(Task task, boolean actual) throws BuildException, RcException {
        // Results are cached only for real allocations, so a non-actual call can be followed by a
        // real one. A null result from a skipped allocation becomes an empty list.
        AllocInfo allocInfo;
        if (allocCalled)
            allocInfo = this.allocInfo;
        else {
            allocInfo = allocate(task, actual);
            if (actual) {
                allocCalled = true;
                this.allocInfo = allocInfo;
            }
        }
        List<AllocInfo> result;
        if (allocInfo == null)
            result = new ArrayList<AllocInfo>();
        else
            result = Arrays.asList(allocInfo);

        return result;

    }

    /**
     * Strips a member name, for example "A.B(MEM)" becomes "A.B". A null dsn returns null.
     */
    private final String getDataSetName(String dsn) {
        if (dsn == null)
            return dsn;
        int i = dsn.indexOf('(');
        return (i < 0) ? dsn : dsn.substring(0, i);
    }

    /**
     * Only Executable tasks supply the variable map. The substituted text is logged only when it
     * differs.
     */
    private final String getInStream(Executable task) {
        String strAfter = VariableUtil.substituteVars(inStream, task.getVariableMap(), task);
        if (!strAfter.equals(inStream))
            log(String.format(DBG_INSTREAM, inStream, strAfter), Project.MSG_DEBUG);
        return strAfter;
    }

    /**
     * Keep counts only for temporary datasets, meaning a missing dsn or one starting with "&&".
     */
    private final boolean needsKeep() {
        if (isKeep()) {
            if (dsn == null || (dsn != null && dsn.startsWith(TEMP_PREFIX))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flag indicating if COMPACT is to be executed on this data set.
     */
    public final boolean isCompact() {
        return compact;
    }

    /**
     * Set this to <i>true</i> to have COMPACT executed on this data set.
     */
    public final void setCompact(boolean compact) {
        this.compact = compact;
        if (dbg.isTrace())
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(compact));
    }

    public final String getComponentName() {
        return componentName;
    }

    public final void setComponentName(String componentName) {
        this.componentName = componentName;
        if (dbg.isTrace())
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(componentName));
    }

    public final int getConsolidate() {
        return consolidate;
    }

    public final void setConsolidate(int consolidate) {
        this.consolidate = consolidate;
        if (dbg.isTrace())
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(consolidate));
    }

    public final String getDsn() {
        return dsn;
    }

    public final void setDsn(String dsn) {
        this.dsn = dsn;
        if (dbg.isTrace())
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(dsn));
    }

    public final String getFiledata() {
        return filedata;
    }

    public final void setFiledata(String filedata) {
        this.filedata = filedata;
        if (dbg.isTrace())
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(filedata));
    }

    public final boolean isInput() {
        return input;
    }

    public final void setInput(boolean input) {
        this.input = input;
        if (dbg.isTrace())
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(input));
    }

    public final String getInStream() {
        return inStream;
    }

    public final void setInStream(String inStream) {
        this.inStream = inStream;
        if (dbg.isTrace())
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(inStream));
    }

    public final boolean isKeep() {
        return keep;
    }

    public final void setKeep(boolean keep) {
        this.keep = keep;
        if (dbg.isTrace())
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(keep));
    }

    public final boolean isOutput() {
        return output;
    }

    public final void setOutput(boolean output) {
        this.output = output;
        if (dbg.isTrace())
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(output));

    }

    public final String getParm() {
        return parm;
    }

    public final void setParm(String parm) {
        this.parm = parm;
        if (dbg.isTrace())
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(parm));
    }

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = path;
        if (dbg.isTrace())
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(path));
    }

    public final String getPathdisp() {
        return pathdisp;
    }

    public final void setPathdisp(String pathdisp) {
        this.pathdisp = pathdisp;
        if (dbg.isTrace())
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(pathdisp));
    }

    public final String getPathopts() {
        return pathopts;
    }

    public final void setPathopts(String pathopts) {
        this.pathopts = pathopts;
        if (dbg.isTrace())
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(pathopts));
    }

    public final String getPathperm() {
        return pathperm;
    }

    public final void setPathPerm(String pathperm) {
        this.pathperm = pathperm;
        if (dbg.isTrace())
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(pathperm));
    }

    public final String getProjectName() {
        return projectName;
    }

    public final void setProjectName(String projectName) {
        this.projectName = projectName;
        if (dbg.isTrace())
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(projectName));
    }

    public final boolean isPublish() {
        return publish;
    }

    public final void setPublish(boolean publish) {
        this.publish = publish;
        if (dbg.isTrace())
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(publish));
    }

    public final int getPublishType() {
        return publishType;
    }

    public final void setPublishType(int publishType) {
        this.publishType = publishType;
        if (dbg.isTrace())
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(publishType));

    }

    public final int getUsageType() {
        return usageType;
    }

    public final void setUsageType(int usageType) {
        this.usageType = usageType;
        if (dbg.isTrace())
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(usageType));
    }

    /**
     * @return the isSkipped
     */
    public boolean isSkipped() {
        return isSkipped;
    }

    /**
     * @param isSkipped
     *            the isSkipped to set
     */
    public void setSkipped(boolean isSkipped) {
        this.isSkipped = isSkipped;
    }
}
