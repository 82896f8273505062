/*
 * Allocates a z/OS ddname for an Ant build step through BPXWDYN commands, in one of three forms:
 * in-stream text written to a new 80-byte fixed-blocked data set, a z/OS UNIX path, or a data set
 * named by dsn with parm giving its disposition and attributes. The public allocate runs the
 * commands, while getAllocationStringList runs the same checks with allocate false and only
 * returns the built commands in an AllocInfo. A per-thread map from upper-case data set name to
 * the ddnames kept for it is shared by every Alloc on that thread. free adds to that map for kept
 * temporary or mod data sets, later allocations reuse those ddnames, and freeAll frees every
 * tracked ddname once and clears the map.
 */
package com.ibm.team.enterprise.zos.build.ant.types;

import com.ibm.jzos.RcException;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.ibm.jzos.ZUtil;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.enterprise.build.ant.internal.utils.VariableUtil;
import com.ibm.team.enterprise.zos.build.ant.internal.messages.Messages;
import com.ibm.team.enterprise.zos.build.ant.internal.utils.SubProcessMacroExec;
import com.ibm.team.enterprise.zos.build.ant.internal.utils.SubProcessManager;
import com.ibm.team.enterprise.zos.build.ant.internal.utils.ZOS;
import com.ibm.team.enterprise.zos.build.ant.tasks.Executable;
import com.ibm.teamz.build.ant.zos.exceptions.ZosException;
import com.ibm.teamz.build.ant.zos.utils.AllocInfo;
import com.ibm.teamz.fileagent.internal.jzos.JzosUtility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("nls")
public class Alloc extends AbstractDD {

	private static final int INITIAL_SIZE = 4;
	private static final String SPACE = " ";
	
	/**
	 * Data set names starting with this prefix are temporary; needsKeep, allocate and the mod
	 * normalisation treat them separately from cataloged names.
	 */
	private static final String TEMP_FILE_PREFIX = "&&";

	private static final String REUSE = "reuse";
	private static final String SHR = "shr";
	private static final String NEW = "new";
	/**
	 * Marker that parm must contain, after at least one character, to count as a mod disposition;
	 * this check is case sensitive, while MODLOWER is the form replaced in the lowercased parm.
	 * The replacement is " MOD" for a temporary dsn and " MOD CATALOG" otherwise in the new
	 * command, and " MOD KEEP" in the shared command.
	 */
	private static final String MOD = " ModmustBeReplacedByAnt";
	private static final String MODLOWER = " modmustbereplacedbyant";                                                    
	private static final String MOD_KEEP = " MOD KEEP";
	private static final String MOD_CATALOG = " MOD CATALOG";
	private static final String MOD_SIMPLE = " MOD";
	private static final String SHR_SPACE = SHR + SPACE;
	/**
	 * A dsn equal to this name counts as existing without any catalog lookup.
	 */
	private static final String NULLFILE = "NULLFILE";
	
	/* space character in EBCDIC */
	private static final byte EBCDIC_SPACE = (byte) 0x40;
    /**
     * Prefix of the ddnames TMPSLY0, TMPSLY1 and so on that each STEPLIB data set gets when
     * TASKLIB is allocated; free releases them by the same numbering.
     */
    private static final String TEMP_STEPLIB = "TMPSLY";

	private static final String ATTR_HFS_PATHMODE = "pathmode";
	private static final String ATTR_HFS_PATHPERM = "pathperm";
	private static final String ATTR_HFS_PATHDISP = "pathdisp";
	private static final String ATTR_HFS_PATHOPTS = "pathopts";
	private static final String ATTR_HFS_FILEDATA = "filedata";
	/**
	 * Internal temporary source data set: allocate treats it as always existing, and free never
	 * frees it through the allocated flag.
	 */
	public static final String TEMP_SOURCE_DATA_SET_NAME = "&&ANTZTEMP";
	/**
	 * Environment variable naming the unit for in-stream allocations; when it is unset or empty,
	 * unit(vio) is used.
	 */
	private static final String VIO_UNIT = "VIO_UNIT";

	private String parm;
	private String inStream;

	private String dsn;

	private String projectName;
	private String componentName;

	private boolean keep;

	private boolean input;

	private boolean output;

	private boolean publish;
	private int publishType;

	private int consolidate;

	private boolean compact;
	/**
	 * Set only after a BPXWDYN allocation ran; free uses it to decide whether this object's ddname
	 * must be freed when no ddname list is tracked for its dsn.
	 */
	private boolean allocated;

	private int usageType;

	/**
	 * Both flags are read from project properties on each public allocate. disabledExistsCache
	 * makes the team-sandbox existence check skip the cache, and disabledDDCache makes the reuse
	 * check query the system instead of scanning the per-thread map.
	 */
	protected boolean disabledExistsCache = false;
	protected boolean disabledDDCache = false;

	// hfs file attributes
	private String path;
	private String pathperm;
	private String pathopts;
	private String pathdisp;
	private String filedata;

	public void setParm(String parm) {
		this.parm = parm;
	}

	public String getParm() {
		return this.parm;
	}

	public void setDsn(String dsn) {
		this.dsn = dsn;
	}
	
	public String getDsn() {
		return this.dsn;
	}

	public void setKeep(boolean keep) {
		this.keep = keep;
	}
	
	public boolean isKeep() {
		return this.keep;
	}

	public void setInput(boolean input) {
		this.input = input;
	}
	
	public boolean isInput() {
		return this.input;
	}

	public void setOutput(boolean output) {
		this.output = output;
	}

	public boolean isOutput() {
		return this.output;
	}
	
	public void setPublish(boolean publish) {
		this.publish = publish;
	}
	
	public boolean isPublish() {
		return this.publish;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	
	public String getProjectName() {
		return this.projectName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}
	
	public int getPublishType() {
		return this.publishType;
	}

	public void setPublishType(int publishType) {
		this.publishType = publishType;
	}
	
	public int getConsolidate() {
		return this.consolidate;
	}

	public void setConsolidate(int consolidate) {
		this.consolidate = consolidate;
	}

	public void setCompact(boolean compact) {
		this.compact = compact;
	}
	
	public boolean isCompact() {
		return this.compact;
	}

	public String getComponentName() {
		return this.componentName;
	}
	
	public int getUsageType() {
		return this.usageType;
	}

	public void setUsageType(int usageType) {
		this.usageType = usageType;
	}

	/**
	 * True only for a kept data set that has no dsn or a temporary one; free then records the
	 * ddname in the map instead of freeing it.
	 */
	private boolean needsKeep() {
		if (isKeep() && (dsn == null || (dsn != null && dsn.startsWith(TEMP_FILE_PREFIX)))) {
			// we catch temp dataset here
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Runs the whole allocate path with allocate false, so no allocation command is issued, and
	 * wraps the single result in a fixed-size one-element list. The cache flags keep whatever
	 * values the last public allocate set, and are false before then.
	 */
	@Override
	public List<AllocInfo> getAllocationStringList(Task task)
			throws BuildException, RcException {
		
	    // do all error checking that allocate would - then return an allocation string list
		AllocInfo temp = allocate(task, false);
	    return Arrays.asList(temp);

	}
	
	@Override
	public AllocInfo allocate(Task task) throws BuildException {
		disabledExistsCache = Boolean.parseBoolean(getProject().getProperty("team.enterprise.build.disableDatasetCache"));
		disabledDDCache = Boolean.parseBoolean(getProject().getProperty("team.enterprise.build.disableDDCache"));
	    return allocate(task, true);	
	}

	/**
	 * Allocates a new 5-by-5-track, 80-byte fixed-blocked data set and fills it with the in-stream
	 * text, one record per non-empty line. When allocating with a sub-process macro exec, the text
	 * is sent to it as "inStream:dd<>text<>", and any reply other than "0" fails the build with
	 * that reply. Otherwise the records are written here. With allocate false, the lines are only
	 * returned in the AllocInfo.
	 */
	private AllocInfo allocateInStream(Task task, boolean allocate) throws ZFileException, UnsupportedEncodingException {
		
		String ddname = getDd();
		// allocate to the VIO_UNIT unit if set, otherwise to vio
		String unit = System.getenv(VIO_UNIT);
		String cmd = "";
		if (unit != null && unit.length() > 0) {
			cmd = new StringBuilder("alloc dd(").append(ddname).append(") tracks space(5,5) unit(").append(unit).append(") blksize(80) lrecl(80) recfm(f,b) new").toString();		
		} else {
			cmd = new StringBuilder("alloc dd(").append(ddname).append(") tracks space(5,5) unit(vio) blksize(80) lrecl(80) recfm(f,b) new").toString();
		}

		if (allocate) {

			ZOS.bpxwdyn(task, cmd, SubProcessManager.getSubProcessMacroExec(task));
			allocated  = true;
		}

		
		String inStreamData;
		if (task instanceof Executable) {
				// Executable tasks substitute their variables into the text first; other tasks use
				// the text as given.
				inStreamData = getInStream((Executable) task);
		} else {

			inStreamData = getInStream();

		}
		
		List<String> lines = new ArrayList<String>();
		
		if (allocate && (SubProcessManager.getSubProcessMacroExec(task) != null)) {
			
			try {

				String command = new StringBuilder("inStream:").append(ddname).append("<>").append(inStreamData).append("<>").toString();

				String ret = SubProcessManager.getSubProcessMacroExec(task).sendReceive(command);

				if (!ret.equals("0")) {

					throw new BuildException(ret);

				}

				
			} catch (IOException e) {
				throw new BuildException(e);
			}

		} else {
			// Carriage returns are dropped so CRLF text splits on newline alone. StringTokenizer
			// also skips consecutive newlines, so blank lines produce no record.
			inStreamData = inStreamData.replace("\r", "");
			StringTokenizer st = new StringTokenizer(inStreamData, "\n");
			if (allocate) {
				
				ZFile zFileOut = new ZFile("//DD:" + ddname,  "wb,type=record,recfm=fb,lrecl=80,noseek");
				int lrecl = zFileOut.getLrecl();
				byte[] recBuf = new byte[lrecl];
				while (st.hasMoreTokens()) {
					String line = st.nextToken();
	
					byte[] b = line.getBytes(ZUtil.getDefaultPlatformEncoding());
					int len = b.length;
					// Each encoded line must fit in lrecl bytes, which is 80 as the file is opened
					// here; a longer line makes arraycopy throw.
					System.arraycopy(b, 0, recBuf, 0, len);
					// The rest of the record is padded, so a 10-byte line gets 70 EBCDIC spaces
					// and every record written is exactly lrecl bytes.
					for (int i = len; i < lrecl; i++) {
						recBuf[i] = EBCDIC_SPACE;
					}
					zFileOut.write(recBuf, 0, lrecl);
				}
	
				zFileOut.flush();
				zFileOut.close();

			} else {
				
				while (st.hasMoreTokens()) {
					String line = st.nextToken();
					lines.add(line);
				}
				
			}
		}
		
		return new AllocInfo(ddname, null, false, null, cmd, false, lines.toArray(new String[0])); 

		
	}

	/**
	 * Chooses one of three flavors: inStream takes precedence over path, and dsn/parm is used only
	 * when both are unset. For a data set it builds cmd, the parm as given with mod normalised,
	 * and shrCmd, the shared form that is tried first when the data set is thought to exist. It
	 * returns early without allocating when this ddname is already tracked for the dsn and still
	 * allocated, unless parm holds the mod marker.
	 */
	private AllocInfo allocate(Task task, boolean allocate) throws BuildException {
		
		String ddname = getDd();
		// make sure required attributes are set
		if (getDd() == null) {
			throw new BuildException(Messages.DD_ATTRIBUTE_MUST_BE_SET);
		}
		
		boolean isPersonalBuild = Boolean.valueOf(getProject().getProperty(IBuildResult.PROPERTY_PERSONAL_BUILD));
		boolean isFullMinimumLoad = Boolean.valueOf(getProject().getProperty("team.enterprise.build.ant.fullMinimumLoad"));
		String teamPrefix = getProject().getProperty("team.enterprise.scm.resourceTeamPrefix");
		boolean teamPrefixSet = teamPrefix != null;

		// 3 flavors of allocate
		if (getInStream() != null) {
			try {

				return allocateInStream(task, allocate);
				
			} catch (ZFileException e) {
				throw new BuildException(e);
			} catch (UnsupportedEncodingException e) {
				throw new BuildException(e);
			}
		} else if (getPath() != null) {
		 	return allocateHfs(task, allocate);
		}
		
		// default is data set type
		String cmd = new StringBuilder("alloc dd(").append(getDd()).append(")").toString();
		// If dsn or parm is null, shrCmd stays the bare "alloc dd(x)" and datasetExists stays
		// false, so only cmd, with parm alone if given, is run.
		String shrCmd = cmd;

		String parmsLower = parm == null ? null : parm.toLowerCase(Locale.US);

		boolean isMod = false;
		// The marker starts with a space, so a match at position 0 does not count.
		if (this.parm != null && this.parm.indexOf(MOD) > 0) {
			isMod = true;
		}
		
		boolean datasetExists = false;
		boolean checkTeamSandbox = false;
		if (this.dsn != null && this.parm != null) {
			try {

				// A parm starting with "shr " names an existing data set with extra keywords;
				// those keywords are kept as given in shrCmd.
				boolean existingDataSetWithAdditionalParms = parmsLower.startsWith(SHR_SPACE);
				
				// substitute system symbols in the data set name
				String ss = JzosUtility.substituteSystemSymbols(this.dsn);
				// The substituted name permanently replaces the dsn field unless substitution
				// returns null or empty.
				if (ss != null && ! ss.isEmpty()) dsn = ss;
				
				// build the command
				cmd = cmd + " dsn(" + dsn + ")";
				
				String dsnU = dsn.toUpperCase(Locale.US);
				String ddU = getDd().toUpperCase(Locale.US);

				if (dsn.startsWith(TEMP_FILE_PREFIX)) {

					// temporary data sets are tracked by the ddnames kept for them
					Set<String> ddList = ddListMap.get(dsnU);
					if (ddList != null && ddList.size() > 0 ) {
						
						// The same ddname is already allocated to this temporary data set, so
						// allocating again would only replace it; a mod request still goes on.
						if (ddList.contains(ddU) && ZOS.ddnameExists(task, ddU, SubProcessManager.getSubProcessMacroExec(task))) {

							// not modifying dataset, do not attempt to replace by allocating again
							if (! isMod) {
								return new AllocInfo(getDd(), dsnU, datasetExists, null, null, false, null); 
							}
						}

						// When allocating, a temporary dsn with tracked ddnames is assumed to
						// exist and is allocated shared first. The check-only path instead asks
						// whether one tracked ddname is still allocated.
						if (allocate) {
							
							datasetExists = true;
							
						} else {
							
							// take any ddname kept for this temporary data set
							ddU = ddList.iterator().next().toUpperCase();
	
							// check to see if someone else freed theirs already
							datasetExists = ZOS.ddnameExists(task, ddU, SubProcessManager.getSubProcessMacroExec(task));
							
						}
						
					}
					
					// the internal temporary source data set always exists
					if (dsn.equals(TEMP_SOURCE_DATA_SET_NAME)) {
						datasetExists = true;
					}

				} else {

					Set<String> ddList = ddListMap.get(dsnU); 
					if (ddList != null && ddList.size() > 0 && ddList.contains(ddU)) {

							if (ZOS.ddnameExists(task, ddU, SubProcessManager.getSubProcessMacroExec(task))) {
								if (! isMod) {
									return new AllocInfo(getDd(), dsnU, datasetExists, null, null, false, null); 
								}
							}

					}
					

					// isPersonalBuild && isFullMinimumLoad && itsOutOfSandbox - has to be allocated shr from build outputs
					checkTeamSandbox = isPersonalBuild && isFullMinimumLoad && SHR.equals(parmsLower) && teamPrefixSet && dsn.startsWith(teamPrefix);

					// For a personal build with full minimum load, a plain "shr" dsn under the
					// team prefix is looked up in the catalog below before anything is allocated.
					// In every other data set case with allocate true, existence is assumed and a
					// missing data set is handled by the retry paths.
					if (allocate) {
						
						datasetExists = true;
						
					} else {

						// In the check-only path, existence is assumed for "shr ..." parms,
						// NULLFILE and plain "shr" outside the team sandbox; only the remaining
						// cases cost a catalog lookup on the name without its member.
						if (existingDataSetWithAdditionalParms || NULLFILE.equals(dsn) || (SHR.equals(parmsLower) && !checkTeamSandbox)) {
							
							datasetExists = true;
	
						} else {
							
							datasetExists = ZOS.datasetExists(task, getDataSetName(dsn));
							
						}
						
					}
				}
				
				// A team-sandbox data set that is not found is skipped: no command runs and
				// allocated stays false, so a later free does not free this ddname.
				if (allocate && checkTeamSandbox) {
					
					if (!ZOS.datasetExists(task, getDataSetName(dsn), !disabledExistsCache)) {

						task.log(NLS.bind(Messages.DATA_SET_NOT_FOUND_IN_TEAM_BUILD_OUTPUTS, getDataSetName(dsn)), Project.MSG_VERBOSE);
						return new AllocInfo(getDd(), dsnU, datasetExists, null, null, false, null);
						
					}
					
				}
				
				// shr command that is valid in bpxwdyn
				shrCmd = cmd;
				if (existingDataSetWithAdditionalParms) {
					shrCmd = shrCmd + SPACE + parmsLower;
				} else if (isMod) {
					// normalize mod
					shrCmd = shrCmd + parmsLower.replace(MODLOWER, MOD_KEEP);
				} else {
					// catch additionals and throw them in with shr
					String additionals = findAdditionals(parmsLower);
					if (additionals != null && additionals.length() > 0) {
						shrCmd = shrCmd + SPACE + additionals + SHR;
					} else {
						shrCmd = shrCmd + SPACE + SHR;
					}
				}

				// normalize mod
				if (isMod) {
					// For example, "new ModmustBeReplacedByAnt" is lowercased to "new
					// modmustbereplacedbyant", and cmd then ends "new MOD" for a temporary dsn or
					// "new MOD CATALOG" otherwise.
					if (dsn.startsWith(TEMP_FILE_PREFIX)) {
						parmsLower = parmsLower.replace(MODLOWER, MOD_SIMPLE);
					} else {
						parmsLower = parmsLower.replace(MODLOWER, MOD_CATALOG);
					}
				}
				
				// Next, "reuse" is appended to both commands when the ddname is already allocated.
				// With the DD cache disabled this is checked on the system; otherwise the ddname
				// is looked for in any tracked list of this thread.
				cmd = cmd + SPACE + parmsLower;

				//first check for current ddname
				if (disabledDDCache && (ZOS.ddnameExists(task, getDd(), SubProcessManager.getSubProcessMacroExec(task)))
				|| (!disabledDDCache && (knownToExist(task, getDd().toUpperCase())))) {
					// the ddname is already allocated, reuse it
					cmd = cmd + " " + REUSE;
					shrCmd = shrCmd + " " + REUSE;
				} 

			} catch (ZosException e) {
				throw new BuildException(e);
			}
		} else if (parmsLower != null) {
			// no dataset name, allocate with the parameters only
			if (isMod) {
				// Without a dsn, only the first marker is replaced, and always by plain " MOD".
				parmsLower = parmsLower.replaceFirst(MODLOWER, MOD_SIMPLE);
			}
			cmd = cmd + SPACE + parmsLower;
		}

		if (allocate) {
			if (isInput()) {
				log("(source file) component=" + getProjectName() + " dataset=" + dsn, Project.MSG_DEBUG);
			}
			
			if (datasetExists) {

				// add a shared disposition if the dsn exists 
				try {
					
					ZOS.bpxwdyn(task, shrCmd, SubProcessManager.getSubProcessMacroExec(task));
					
				} catch (RcException e) {

					// Code 386400258 outside a team-sandbox check leads to a new allocation with
					// up to 30 shared retries one second apart. The two listed codes retry the
					// shared command only, and any other failure propagates.
					datasetExists = false;

					if (e.getRc() == 386400258 && ! checkTeamSandbox) {

						// alloc failed
						// add new parm and retry
						allocNewWithShrRetries(task, cmd, shrCmd, 30, 1000); // allocate again
						
					} else if ((e.getRc() == 1460142080) || (e.getRc() == 34603008)) {
						
						// 1460142080 IKJ56229I DATA SET ... ALREADY EXISTS
						// 34603008 IKJ56246I DATA SET ... NOT CATALOGUED
						// retry every second
						allocShrRetries(task, shrCmd, 30, 1000);
						
					} else {
						throw e;
					}
					
				}

			} else {
				try {
					
					// A data set not known to exist is allocated with cmd; on any of the three
					// retryable codes, allocation falls back to shrCmd with up to 15 retries 500
					// ms apart.
					allocNewWithShrRetries(task, cmd, shrCmd, 15, 500);
					
				} catch (RcException e) {
					throw e;
				}
			}

			allocated  = true;

            // for TASKLIB, concatenate the STEPLIB data sets after it
            if (ddname.toUpperCase().equals("TASKLIB")) {
                        
                 // For TASKLIB, each colon-separated STEPLIB data set is allocated shared to
                 // TMPSLYn, after freeing any leftover ddname of that name and ignoring errors
                 // from the free. These ddnames are then concatenated behind TASKLIB. For example,
                 // STEPLIB "A.LOAD:B.LOAD" gives "concat ddlist(TASKLIB,TMPSLY0,TMPSLY1)".
                 String Steplib = System.getenv("STEPLIB"); 

                 String ddlist = ddname;
                 if (Steplib != null && Steplib.length() > 0) { 
                	 
                     // STEPLIB is a colon separated list of data sets
                     String [] dsnStepLib = Steplib.split(":"); 
                     
                     for(int i=0; i< dsnStepLib.length; i++) {
                        String dd = TEMP_STEPLIB + i;
                        
                        try {
                                       
                        	free(task, dd);
                        	
                        } catch (Exception e) { 
                        	
                        } 
                        
                        String cmdAlloc = "alloc dd(" + dd + ") dsn(" + dsnStepLib[i] + ") shr"; 
                        
                        ZOS.bpxwdyn(task, cmdAlloc, SubProcessManager.getSubProcessMacroExec(task));
                        
                        ddlist = ddlist + "," + dd;
                    } 
                     
                    // concat all  
                    String cmdConcat = "concat ddlist(" + ddlist + ")"; 
                    ZOS.bpxwdyn(task, cmdConcat, SubProcessManager.getSubProcessMacroExec(task)); 
                     
                } 
                                
            }
			
			return new AllocInfo(getDd(), dsn, datasetExists, shrCmd, cmd, true, null); 

		} else {
			// just passback the string for error checking
			return new AllocInfo(getDd(), dsn, datasetExists, shrCmd, cmd, true, null); 
		}

	}

	/**
	 * Each optional keyword is added only when non-empty. For example, path "/u/x" with pathopts
	 * "ordonly" gives "alloc dd(x) path('/u/x') pathopts(ordonly)".
	 */
	private AllocInfo allocateHfs(Task task, boolean allocate) {

		String ddname = getDd();
		String cmd = new StringBuilder("alloc dd(").append(ddname).append(") path('").append(getPath()).append("')").toString();

		if (getPathopts() != null && getPathopts().length() > 0) {
			cmd = new StringBuilder(cmd).append(" pathopts(").append(getPathopts()).append(")").toString();
		}
		
		if (getPathperm() != null && getPathperm().length() > 0) {
			cmd = new StringBuilder(cmd).append(" pathperm(").append(getPathperm()).append(")").toString();
		}
		
		if (getPathdisp() != null && getPathdisp().length() > 0) {
			cmd = new StringBuilder(cmd).append(" pathdisp(").append(getPathdisp()).append(")").toString();
		}
		
		if (getFiledata() != null && getFiledata().length() > 0) {
			cmd = new StringBuilder(cmd).append(" filedata(").append(getFiledata()).append(")").toString();
		}

		if (allocate) {

			ZOS.bpxwdyn(task, cmd, SubProcessManager.getSubProcessMacroExec(task));
			allocated = true;

		}
		
		return new AllocInfo(ddname, null, false, null, cmd, false, null); 

	}

	/**
	 * Repeats the shared allocation while it fails with one of the three retryable codes; any
	 * other code ends the loop and is thrown. Each failure is followed by a sleep, so with
	 * retryCount 30 the command runs at most 31 times. An interrupt during the sleep rethrows the
	 * allocation error.
	 */
	private void allocShrRetries(Task task, String shrCmd, int retryCount,
			long sleep) throws RcException {
		
		RcException e = null;

		int count = 0;
		
		do {
			
			e = null;
			
			try {
				
				ZOS.bpxwdyn(task, shrCmd,  SubProcessManager.getSubProcessMacroExec(task));
				
			} catch (RcException e1) {
				
				e = e1;
				
				if (sleep > 0) {
					try {
						Thread.sleep(sleep);
					} catch (InterruptedException e2) {
						throw e1;
					}
				}
			}
		} while ((e != null) && ((e.getRc() == 1460142080) || (e.getRc() == 34603008) 
				|| (e.getRc() == 386400258)) && (count++ < retryCount));
		
		if (e != null) {
			throw e;
		}
		
	}
	
	private void allocNewWithShrRetries(Task task, String cmd, String shrCmd, int retryCount, long sleep) throws RcException {
		
		try {
			
			ZOS.bpxwdyn(task, cmd, SubProcessManager.getSubProcessMacroExec(task));
			
		} catch (RcException e) {
			
			// When the new allocation fails with one of the return codes that allocShrRetries
			// retries, the call falls back to allocating the existing data set shared with
			// retries. Other return codes are rethrown.
			if ((e.getRc() == 1460142080) || (e.getRc() == 34603008) 
					|| (e.getRc() == 386400258)) {
				
				allocShrRetries(task, shrCmd, retryCount, sleep);
				

			} else {
				throw e;
			}
			
		}
		
	}

	/**
	 * Strip the optional member name from a dataset name.
	 * @param dsn
	 * @return just the dataset name portion without the optional member name ( DSN.PDS(MEMB) -> DSN.PDS )
	 */
	private String getDataSetName(String dsn) {
		
		if (dsn == null) return dsn;
		
		// drop off any extraneous for PDS and PDSE members
		int i = dsn.indexOf('(');
		return i < 0 ? dsn :  dsn.substring(0, i);
		
	}

	/**
	 * Given a specific ddname, search the map and return whether or not the ddname is known to exist in any of the dataset lists
	 * @param ddU the upper case ddname
	 * @return true if the ddname is in any of the dataset lists
	 */
	protected boolean knownToExist(Task task, String ddU) {
		
		Set<String> dds;
		// Linear scan over every tracked ddname list of this thread; a ddname kept for any data
		// set counts.
		for (Iterator<Set<String>> iterator = ddListMap.values().iterator(); iterator.hasNext();) {
			
			dds = iterator.next();
			if (dds.contains(ddU)) return true;
			
		}
		
		return false;
	}
	
	// frees the ddname, or keeps track of it if the data set has to be kept
	@Override
	public void free(Task task) throws BuildException {
		
		// The order of checks matters. First, TASKLIB's STEPLIB ddnames are freed. Next, a kept or
		// mod allocation is only recorded in the map. Then a dsn with a tracked list has its whole
		// list freed. Only otherwise is this object's own allocation freed.
		String ddname = getDd();
		// make sure required attributes are set
		if (ddname == null) {
			throw new BuildException(Messages.DD_ATTRIBUTE_MUST_BE_SET);
		}
		                        
		// Unlike in allocate, a failure to free any TMPSLYn ddname here stops the free with a
		// BuildException.
		if (ddname.toUpperCase().equals("TASKLIB")) {

			String Steplib = System.getenv("STEPLIB");
			if (Steplib != null && Steplib.length() > 0) { 

				String[] dsnStepLib = Steplib.split(":"); 
				for (int i = 0; i < dsnStepLib.length; i++) {
					String dd = TEMP_STEPLIB + i;

					free(task, dd);

				}
			}
		}

		String dsnU = dsn == null ? null : dsn.toUpperCase(Locale.US);
		String ddU = getDd().toUpperCase(Locale.US);
		Set<String> ddList = dsnU == null ? null : ddListMap.get(dsnU);
		
		// The ddname stays allocated and is recorded under its dsn so later allocations reuse it;
		// a null dsn is stored under a null key, which HashMap allows.
		if (needsKeep() || (this.parm != null && this.parm.indexOf(MOD) > 0)) {
			
			if (ddList == null) {
				ddList = new HashSet<String>(INITIAL_SIZE);
				ddListMap.put(dsnU, ddList);
			}
			if (! ddList.contains(ddU)) {
				ddList.add(ddU);
			}
			return;
		}
		
		// Other allocations kept this data set, so every ddname in its list, including this one,
		// is freed and the entry removed.
		if (ddList != null) {
			// someone must have allocated this previously,
			// have the entire dataset list we must free all ddnames
			// found in this list
			if (! ddList.contains(ddU)) {
				ddList.add(ddU);
			}
			for (String dd : ddList) {
				free(task, dd);
			}
			ddListMap.remove(dsnU);
			return;
		} else {
			if (! TEMP_SOURCE_DATA_SET_NAME.equals(dsn)  // allocated internally to the Alloc command
					&& allocated) {
				
				free(task, getDd());
				allocated = false;
				return;
				
			}
		}

	}

	/**
	 * Wraps both z/OS failure types in BuildException so callers handle a single exception type.
	 */
	private void free(Task task, String ddname) {

		try {
			ZOS.free(task, ddname, SubProcessManager.getSubProcessMacroExec(task));
		} catch (ZFileException e) {
			throw new BuildException(e);
		} catch (RcException e) {
			throw new BuildException(e);
		}

	}

	/**
	 * Works on the calling thread's map, not on an instance, and issues the free with the given
	 * macro exec. A ddname kept for several data sets is freed only once; repeats are logged at
	 * debug level.
	 */
	public static void freeAll(Task task, SubProcessMacroExec macroExec) { 

		Set<String> freedDDs = new HashSet<String>();
		Map<String, Set<String>> ddListMap = ddListMapThreadLocal.get();

		Set<String> dsns = ddListMap.keySet();
		String dd;
		for (String dsn : dsns) {
			
			Set<String> ddList = ddListMap.get(dsn);
			for (String element : ddList) {

				dd = element;
				if (! freedDDs.contains(dd)) {

					ZOS.bpxwdyn(task, new StringBuilder("free dd(").append(dd).append(")").toString(), 
							macroExec);
					freedDDs.add(dd);
					
				} else {
					task.log(new StringBuilder("Skip freeing ").append(dd).append(" because it has already been freed.").toString(), Project.MSG_DEBUG);
				}
			}

		}
		
		ddListMap.clear();
		
	}

	private String getInStream(Executable task) {
		
		// The original and substituted text are logged at debug level only when substitution
		// changed something.
		String strAfter = VariableUtil.substituteVars(inStream, task.getVariableMap(), task);
		if (! strAfter.equals(inStream)) {
			log("\""+ inStream + "\" was converted into \"" + strAfter + "\" with variable substitutions.", Project.MSG_DEBUG);
		}
		return strAfter;

	}
	
	public String getInStream() {
		return inStream;
	}

	public void setInStream(String inStream) {
		this.inStream = inStream;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPathperm() {
		return pathperm;
	}

	public void setPathPerm(String pathperm) {
		this.pathperm = pathperm;
	}

	public String getPathopts() {
		return pathopts;
	}

	public void setPathopts(String pathopts) {
		this.pathopts = pathopts;
	}

	public String getPathdisp() {
		return pathdisp;
	}

	public void setPathdisp(String pathdisp) {
		this.pathdisp = pathdisp;
	}

	public String getFiledata() {
		return filedata;
	}

	public void setFiledata(String filedata) {
		this.filedata = filedata;
	}

	// parameters between the dsntype and the disposition
	private String findAdditionals(String parmsLower) {

		// find the last new, shr, or mod
		int end = parmsLower.lastIndexOf(NEW);
		// Returns the parm text between the dsntype keyword and the last disposition. Any "new"
		// wins over "shr", which wins over "mod". A dsntype found after position 0 cuts off
		// everything up to its closing parenthesis. For example, "tracks dsntype(pds) space(1,1)
		// new" yields " space(1,1) ", so shrCmd ends "  space(1,1) shr".
		if (end < 0)  {
			end = parmsLower.lastIndexOf(SHR);
			if (end < 0) {
				end = parmsLower.lastIndexOf("mod");
			}
		}
		
		// get rid of the dsntype, don't need it
		int start = parmsLower.indexOf("dsntype");
		if (start > 0) {
			start = parmsLower.indexOf(")", start) + 1;
		}
		
		if (start < 0) {
			start = 0;
		}
		
		if (end < 0) {
			return parmsLower.substring(start);
		} else {
			return parmsLower.substring(start, end);
		}
	}

	/**
	 * Each thread gets its own map, created empty on first access.
	 */
	private static final ThreadLocal<Map<String, Set<String>>> ddListMapThreadLocal = new ThreadLocal<Map<String, Set<String>>>() {   
	    @Override
		protected Map<String, Set<String>> initialValue() {
	        return new HashMap<String, Set<String>>();
	    }
	}; 
	
	/**
	 * Captured when the object is constructed, so an Alloc created on one thread keeps using that
	 * thread's map even when called from another thread.
	 */
	protected Map<String, Set<String>> ddListMap = ddListMapThreadLocal.get();
	
}
