package com.ibm.teamz.fileagent.internal.extensions.impl;

import com.ibm.jzos.PdsDirectory;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.ibm.team.build.extensions.common.debug.Debug;
import com.ibm.team.build.extensions.common.debug.DebugMessage;
import com.ibm.team.build.extensions.common.debug.Debugger;
import com.ibm.team.build.extensions.common.debug.IDebugLogger;
import com.ibm.team.build.extensions.common.debug.IDebugMessage;
import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.build.extensions.common.debug.LogField;
import com.ibm.team.build.extensions.common.debug.Mnm;
import com.ibm.team.enterprise.scmee.common.EEZFileException;
import com.ibm.team.enterprise.scmee.common.SCMEELoadTracing;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IShareableInternal;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.ContentLineDelimiterError;
import com.ibm.team.repository.common.utils.ReaderToInputStream;
import com.ibm.teamz.build.ant.jni.ISPFStatistics;
import com.ibm.teamz.build.ant.jni.SystemServices;
import com.ibm.teamz.build.ant.zos.exceptions.UndefinedRecordFormatException;
import com.ibm.teamz.dsdef.common.model.IDataSetDefinition;
import com.ibm.teamz.fileagent.DebuggerLoggerLoad;
import com.ibm.teamz.fileagent.PDSUtility;
import com.ibm.teamz.fileagent.UniqueDD;
import com.ibm.teamz.fileagent.importz.PDSInfo;
import com.ibm.teamz.fileagent.importz.PDSManager;
import com.ibm.teamz.fileagent.importz.PDSManagerException;
import com.ibm.teamz.fileagent.internal.binary.BinaryConverterException;
import com.ibm.teamz.fileagent.internal.binary.zos.ZosBinaryConverter;
import com.ibm.teamz.fileagent.internal.jzos.FileAgentJZOSException;
import com.ibm.teamz.fileagent.internal.jzos.JzosUtility;
import com.ibm.teamz.fileagent.internal.logging.LogUtility;
import com.ibm.teamz.fileagent.internal.messages.Messages;
import com.ibm.teamz.fileagent.internal.utility.ReaderToInputStreamEE;
import com.ibm.teamz.mapping.agent.AgentMapping;
import com.ibm.teamz.mapping.agent.MappingException;
import com.ibm.teamz.mapping.api.MappingValidation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ZFileInterface provides a basic interface to ZFile.
 */

public class ZFileInterface {
    /**
     * Simple class name for logging.
     */
    private static final String cls = ZFileInterface.class.getSimpleName();

    /**
     * Bridge to the Load trace log mechanism.
     */
    private final SCMEELoadTracing loadTracing;

    /**
     * The instance of SystemServices for ZFile access.
     */
    private final SystemServices services;

    /**
     * The instance of the debugger.
     */
    private final IDebugger dbg;

    /**
     * True (lowercase) if the debugger is on.
     */
    private final boolean debug;

    /**
     * True (lowercase) if data items are to be displayed.
     */
    private final boolean items;

    /**
     * True (lowercase) if traces are to be displayed.
     */
    private final boolean trace;

    /**
     * True if messages are to be written to the Load trace log.
     */
    private final boolean traceLoad;

    /**
     * Logging control
     */
    private static final Log LOG = LogFactory.getLog(ZFileInterface.class);
    
    /**
     * True if processing of SSI members should be skipped. Disabled by default. Can be enabled using
     * scmee.skipSSICheck system property. SSI processing check will be skipped after enabling by
     * scmee.skipSSICheck.
     */
    private static final boolean SCMEE_SKIP_SSI_CHECK;
    static {
        SCMEE_SKIP_SSI_CHECK = System.getProperty("scmee.skipSSICheck") != null; //$NON-NLS-1$
	}

    /**
     * True if performing SO/SI pseudo code points conversion performed is disabled. Disabled by
     * default. Can be enabled using scmee.sosi.conversion.disabled system property.
     */
    public final static boolean SCMEE_SOSI_CONVERSION_DISABLED;
    static {
        SCMEE_SOSI_CONVERSION_DISABLED = System.getProperty("scmee.sosi.conversion.disabled") != null; //$NON-NLS-1$
    }

    /**
     * True if coding error report from client charset decoder is disabled. Disabled means malformed
     * and unmappable input is replaced before converting to server encoding. Can be set using the
     * scmee.coding.error.report.disabled system property.
     */
    public final static boolean SCMEE_ENCODING_REPORT_DISABLED;
    static {
        SCMEE_ENCODING_REPORT_DISABLED = System.getProperty("scmee.coding.error.report.disabled") != null; //$NON-NLS-1$
    }

    /**
     * True if removal of last line break disabled. Enabled by default. Can be disabled using
     * scmee.remove.last.nl.disabled system property.
     */
    private final static boolean SCMEE_REMOVE_LAST_NL_DISABLED;
    static {
        SCMEE_REMOVE_LAST_NL_DISABLED = System.getProperty("scmee.remove.last.nl.disabled") != null; //$NON-NLS-1$
    }

    /**
     * Predefined list of double byte code pages that requires SOSI conversion.
     */
    private final static List<String> predefinedDBCScodepages = new ArrayList<String>(
            Arrays.asList("x-IBM930", //$NON-NLS-1$
                    "x-IBM933", //$NON-NLS-1$
                    "x-IBM935", //$NON-NLS-1$
                    "x-IBM937", //$NON-NLS-1$
                    "x-IBM939", //$NON-NLS-1$
                    "x-IBM1364", //$NON-NLS-1$
                    "x-IBM1371", //$NON-NLS-1$
                    "x-IBM1388", //$NON-NLS-1$
                    "x-IBM1390", //$NON-NLS-1$
                    "x-IBM1399"));//$NON-NLS-1$

    /**
     * Set of code page names which require SOSI conversion. It is built on first use from the
     * predefined double byte code pages supported by the VM and those whose names are given by the
     * "SOSICP" environment variable.
     */
    private static Set<String> codePage4ExtraSOSIProcessing = null;

    /**
     * Byte for searching.
     */
    private static byte[] AllBytes = { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09,
            0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17,
            0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D, 0x1E, 0x1F, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25,
            0x26, 0x27, 0x28, 0x29, 0x2A, 0x2B, 0x2C, 0x2D, 0x2E, 0x2F, 0x30, 0x31, 0x32, 0x33,
            0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3A, 0x3B, 0x3C, 0x3D, 0x3E, 0x3F, 0x40, 0x41,
            0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F,
            0x50, 0x51, 0x52, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5A, 0x5B, 0x5C, 0x5D,
            0x5E, 0x5F, 0x60, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6A, 0x6B,
            0x6C, 0x6D, 0x6E, 0x6F, 0x70, 0x71, 0x72, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79,
            0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F, (byte) 0x80, (byte) 0x81, (byte) 0x82, (byte) 0x83,
            (byte) 0x84, (byte) 0x85, (byte) 0x86, (byte) 0x87, (byte) 0x88, (byte) 0x89,
            (byte) 0x8A, (byte) 0x8B, (byte) 0x8C, (byte) 0x8D, (byte) 0x8E, (byte) 0x8F,
            (byte) 0x90, (byte) 0x91, (byte) 0x92, (byte) 0x93, (byte) 0x94, (byte) 0x95,
            (byte) 0x96, (byte) 0x97, (byte) 0x98, (byte) 0x99, (byte) 0x9A, (byte) 0x9B,
            (byte) 0x9C, (byte) 0x9D, (byte) 0x9E, (byte) 0x9F, (byte) 0xA0, (byte) 0xA1,
            (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5, (byte) 0xA6, (byte) 0xA7,
            (byte) 0xA8, (byte) 0xA9, (byte) 0xAA, (byte) 0xAB, (byte) 0xAC, (byte) 0xAD,
            (byte) 0xAE, (byte) 0xAF, (byte) 0xB0, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3,
            (byte) 0xB4, (byte) 0xB5, (byte) 0xB6, (byte) 0xB7, (byte) 0xB8, (byte) 0xB9,
            (byte) 0xBA, (byte) 0xBB, (byte) 0xBC, (byte) 0xBD, (byte) 0xBE, (byte) 0xBF,
            (byte) 0xC0, (byte) 0xC1, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4, (byte) 0xC5,
            (byte) 0xC6, (byte) 0xC7, (byte) 0xC8, (byte) 0xC9, (byte) 0xCA, (byte) 0xCB,
            (byte) 0xCC, (byte) 0xCD, (byte) 0xCE, (byte) 0xCF, (byte) 0xD0, (byte) 0xD1,
            (byte) 0xD2, (byte) 0xD3, (byte) 0xD4, (byte) 0xD5, (byte) 0xD6, (byte) 0xD7,
            (byte) 0xD8, (byte) 0xD9, (byte) 0xDA, (byte) 0xDB, (byte) 0xDC, (byte) 0xDD,
            (byte) 0xDE, (byte) 0xDF, (byte) 0xE0, (byte) 0xE1, (byte) 0xE2, (byte) 0xE3,
            (byte) 0xE4, (byte) 0xE5, (byte) 0xE6, (byte) 0xE7, (byte) 0xE8, (byte) 0xE9,
            (byte) 0xEA, (byte) 0xEB, (byte) 0xEC, (byte) 0xED, (byte) 0xEE, (byte) 0xEF,
            (byte) 0xF0, (byte) 0xF1, (byte) 0xF2, (byte) 0xF3, (byte) 0xF4, (byte) 0xF5,
            (byte) 0xF6, (byte) 0xF7, (byte) 0xF8, (byte) 0xF9, (byte) 0xFA, (byte) 0xFB,
            (byte) 0xFC, (byte) 0xFD, (byte) 0xFE, (byte) 0xFF, };

    /**
     * Character set map with "New line" character. This could be a heavy object. This object should
     * be shared through the life time of applications.
     */
    private static Map<Charset, Set<Byte>> charsetMap = new HashMap<Charset, Set<Byte>>(10);

    /**
     * Instance of DataSetLocation.
     */
    private final DataSetLocation location;

    /**
     * The instance of the storage.
     */
    private final IFileStorage storage;

    /**
     * Command to allocate a data set shared to a DD name.
     */
    private static final String CMD_ALLOC_SHR = "alloc fi(%1$s) da('%2$s') shr"; //$NON-NLS-1$
    
    /**
     * Constant value to specify file need to be reusable
     */
    private static final String CMD_ALLOC_SHR_REUSE = "alloc fi(%1$s) da('%2$s') shr reuse"; //$NON-NLS-1$

    /**
     * Constant value to specify the full statement to free a file
     */
    private static final String CMD_FREE = "free fi(%s)"; //$NON-NLS-1$

    /**
     * Command to remove an existing physical sequential dataset (that is, "//DD:MBGBCKUP").
     */
    private static final String CMD_REMOVE = "//DD:%1$s"; //$NON-NLS-1$

    /**
     * Creates the ZFile command to remove an existing ISPF PDS member (that is,
     * "//DD:SCMDUT01(MBGBCKUP)").
     */
    private static final String CMD_REMOVE_MBR = "//DD:%1$s(%2$s)"; //$NON-NLS-1$

    /**
     * Pattern for quoted fully qualified data set names for SCM (that is, "//'HLQ.SPF.PDS(MEMBER)'").
     */
    private static final String FMT_SCM_PATH = "//'%1$s'"; //$NON-NLS-1$
    /**
     * Read BINARY member contents options String.
     */
    private static final String READ_BINARY = "rb"; //$NON-NLS-1$

    /**
     * Read BINARY member contents by record options String.
     */
    private static final String READ_BINARY_NOSEEK = "rb,type=record,noseek"; //$NON-NLS-1$

    /**
     * Read Text member contents options String.
     */
    private static final String READ_TEXT_FILE_OPTIONS = "rt"; //$NON-NLS-1$

    /**
     * Write BINARY member options String.
     */
    private static final String WRITE_BINARY_FILE_OPTIONS = "wb,type=record,noseek"; //$NON-NLS-1$

    /**
     * Write Text member options String.
     */
    private static final String WRITE_TEXT_FILE_OPTIONS = "wt"; //$NON-NLS-1$

    /**
     * Write XMIT member options String.
     */
    private static final String WRITE_XMIT_FILE_OPTIONS = "wb,type=record,recfm=fb,lrecl=80,blksize=3120,noseek"; //$NON-NLS-1$

    /**
     * Debug message to store the information regarding the codepage that make an attempt to SOSI
     * conversion
     */
    private final static String DBG_MSG_CODEPAGE = "Codepage is illegal: {0} - "; //$NON-NLS-1$

    /**
     * Debug message to store the information regarding the charset that not supported by the VM
     */
    private final static String DBG_MSG_CHARSET_NS = "Charset not supported by VM: {0} - "; //$NON-NLS-1$

    /**
     * Debug message to handle the exception while creating Xmit file
     */
    private static final String DBG_MSG_CreateXmit = "Creating XMIT file failed: {0} - "; //$NON-NLS-1$

    /**
     * Debug message to handle the exception while receiving command
     */
    private static final String DBG_MSG_ReceiveCmd = "RECEIVE command failed: {0} - "; //$NON-NLS-1$

    /**
     * Debug message to handle the exception while transmitting file to SCM
     */
    private static final String DBG_MSG_ScmMember = "Transmitting member to SCM: {0}"; //$NON-NLS-1$

    /**
     * Debug message to store the information regarding the code page is supported for SOSI
     * conversion.
     */
    private final static String DBG_MSG_SOSI_Needed = "SOSI Conversion needed for {0}: {1}"; //$NON-NLS-1$

    /**
     * Debug message for unable to check New Line character due to PDSInfo failed
     */
    private static final String DBG_MSG_UnableToCheckNL = "Unable to check NL character due to PDSInfo failed: {0} ({1}) - "; //$NON-NLS-1$

    /**
     * Debug message for Unable to PDSInfo due to PDSManagerException
     */
    private static final String DBG_MSG_UnableToGetPdsCh = "Unable to obtain PDSInfo due to: ({0}) {1} - "; //$NON-NLS-1$

    /**
     * Debug message for Unable to get ISPF statistics due to Exception
     */
    private static final String DBG_MSG_UnableToGetStats = "Unable to get ISPF statistics for: ({0}) {1} - "; //$NON-NLS-1$

    /**
     * Debug message for Unable to update ISPF Statistics.
     */
    private static final String DBG_MSG_UnableToUpdStats = "Unable to update ISPF statistics for: ({0}) {1} - "; //$NON-NLS-1$

    /**
     * Buffer size unknown. Allocates a default buffer instead.
     */
    private static final int BUFFER_SIZE_UNDEFINED = 0;

    /**
     * ZFileInterface member variable constructor.
     * 
     * @param location The dataset name location
     * @param storage The storage
     * @param lt SCMEELoadTracing instance, for logging in Load and not in Scmee log
     * @throws FileSystemException
     */
    public ZFileInterface(DataSetLocation location, IFileStorage storage, SCMEELoadTracing lt) throws FileSystemException {

        this.location = location;
        this.storage = storage;
        this.loadTracing = lt;

        services = new SystemServices();

        /*
         * Initialize the internal debug support and save the used variables for subclasses.
         */
        dbg = new Debugger();
        IDebugLogger logger = (loadTracing == null) ? null : (IDebugLogger) new DebuggerLoggerLoad(lt, dbg);
        dbg.setLogger(logger); 
        debug = dbg.isDebug();
        items = dbg.isItems();
        trace = dbg.isTrace();
        traceLoad = (loadTracing != null);

        /*
         * If needed, then log environment variables and file class.
         */
        if (trace) {
            Debug.setup(dbg, cls, LogField.valueOf(location));
        }
        if (items) {
            String loc = LogField.valueOf(location);
            Debug.setup(dbg, cls, Debug.data(loc, "SCMEE_SKIP_SSI_CHECK", LogField.valueOf(SCMEE_SKIP_SSI_CHECK))); //$NON-NLS-1$
            Debug.setup(dbg, cls, Debug.data(loc, "SCMEE_SOSI_CONVERSION_DISABLED", LogField.valueOf(SCMEE_SOSI_CONVERSION_DISABLED))); //$NON-NLS-1$
            Debug.setup(dbg, cls, Debug.data(loc, "SCMEE_ENCODING_REPORT_DISABLED", LogField.valueOf(SCMEE_ENCODING_REPORT_DISABLED))); //$NON-NLS-1$
            Debug.setup(dbg, cls, Debug.data(loc, "SCMEE_REMOVE_LAST_NL_DISABLED", LogField.valueOf(SCMEE_REMOVE_LAST_NL_DISABLED))); //$NON-NLS-1$
        }

        /*
         * Validate the location and allow any exception to pass into the caller.
         */
        validate(location);

        /*
         * Adjust the member name only when the ZLANG variable names code page 1142 or 277.
         */
        String zLang = System.getenv("ZLANG"); //$NON-NLS-1$
        // Only code pages 1142 or 277 in ZLANG trigger member name translation. Any other value
        // leaves the name unchanged.
        if (zLang != null &&
            zLang.length() > 0 &&
            (zLang.contains("1142") || //$NON-NLS-1$
                zLang.contains("277"))) { //$NON-NLS-1$
            adaptMemberNameIfNecessary();
        }
    }

    /**
     * Validate the dataset and member names as part of constructing this instance of this class.
     * 
     * @param location The dataset name location
     * @return int from MappingValidation
     * @throws FileSystemException
     */
    private int validate(DataSetLocation location) throws FileSystemException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }

        /*
         * Get the instance of MappingValidation and set the local variables.
         */
        MappingValidation valider = new MappingValidation();
        String codeVariants = null;
        int result;

        /*
         * Validate the member name only if it exists, and format an error message as necessary.
         */
        if ((location.getMember() != null)) {
            /*
             * Validate the member name, checking if the name has values.
             */
            String[] messages = new String[2];
            int i = 0;
            // codeVariants is always null here, so validation uses its default variant.
            result = valider.isValidMemberName(location.getMember(), codeVariants);
            if (result > 0) {
                messages[i++] = valider.getMemberErrorMessage(result);
            }

            /*
             * Validate the dataset name as part of the member name check, checking again if the
             * name has values.
             */
            result = valider.isValidDSName(location.getDatasetName(), codeVariants);
            if (result > 0) {
                messages[i++] = valider.getDSNameErrorMessage(result);
            }

            /*
             * Check if the short or long variant of the error message is to be shown.
             */
            if (i == 1) {
                /*
                 * Show the short variant of the error message.
                 */
                throw new FileSystemException(NLS.bind(
                    Messages.ZFileInterface_2,
                    location.toOSString(),
                    new Object[] { messages[0] }));
            }
            if (i == 2) {
                /*
                 * Show the long variant of the error message.
                 */
                throw new FileSystemException(
                    NLS.bind(
                        Messages.ZFileInterface_2,
                        location.toOSString(),
                        new Object[] { messages[0] + " & " + messages[1] })); //$NON-NLS-1$
            }
        }
        else {
            /*
             * Validate the dataset name only, checking if the dataset name has values.
             */
            result = valider.isValidDSName(location.getDatasetName(), codeVariants);
            if (result > 0) {
                /*
                 * Show an error message for the dataset name.
                 */
                throw new FileSystemException(
                    NLS.bind(
                        Messages.ZFileInterface_2,
                        location.toOSString(),
                        new Object[] { valider.getDSNameErrorMessage(result) }));
            }
        }

        /*
         * Finish by logging the message, and returning to the caller.
         */
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location), LogField.valueOf(result));
        }
        return result;
    }

    /**
     * Perform character translation for the member name.
     * 
     * Characters \u00d8 \u00c6 \u00c5 get replaced with @ # $.
     */
    private void adaptMemberNameIfNecessary() {
        // adapt member name
        String memberName = location.getMember();

        if (memberName != null && memberName.length() > 0) {
            String newName = convertMemberName(memberName);

            if (!newName.equals(memberName)) {
                location.setMember(newName);
            }
        }

        /*
         * Finish by logging the location information, and returning to the caller.
         */
        if (trace) {
            Debug.inout(dbg, cls, new Mnm() {
            }.get(), LogField.valueOf(location));
        }
    }

    /**
     * Perform character translation of string.
     * 
     * @param memberName java.lang.String member name
     * 
     * @return java.lang.String - the translated String
     */
    private String convertMemberName(String memberName) {

        // Maps national characters into the characters valid in member names.
        String correctedMemberName = memberName.replace('\u00d8', '@');
        correctedMemberName = correctedMemberName.replace('\u00c6', '#');
        correctedMemberName = correctedMemberName.replace('\u00c5', '$');

        return correctedMemberName;
    }


    /**
     * Determine whether the specified member (or PS dataset) exists.
     * 
     * @return Returns <b>true</b> if the member exists.
     */
    public boolean exists() throws ZFileException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }

        boolean result = false;

        /*
         * Adjust the datasetInformation to re-use the instance from the cache, if one is available.
         */
        if (!hasDatasetInformation() && hasDatasetInformationCached()) {
            datasetInformation = DataSetInformationCache.getInstance().getMap().get(location.getDatasetName());
            if (debug) {
                Debug.debug(dbg, cls, mnm, LogField.valueOf(location), "Cached"); //$NON-NLS-1$
            }
        }

        /*
         * Handle whether a dataset is a folder or a member.
         */
        if (location.hasMember()) {
            /*
             * Check if the information is available locally.
             */
            if (hasDatasetInformation() && datasetInformation.isMemberMapped(location.getMember())) {
                /*
                 * Make sure the dataset exists.
                 */
                if (datasetInformation.isDatasetExists()) {
                    /*
                     * Check if the member exists.
                     */
                    result = datasetInformation.memberExists(location.getMember());
                }
                if (debug) {
                    Debug.debug(dbg, cls, mnm, LogField.valueOf(location), "DsInfo"); //$NON-NLS-1$
                }
            }
            else {
                /*
                 * Use the ZFile approach.
                 */
                result = ZFile.dsExists(JzosUtility.getSlashSlashQuotedDSN(getFullName()));
                if (debug) {
                    Debug.debug(dbg, cls, mnm, LogField.valueOf(location), "ZFile"); //$NON-NLS-1$
                }
            }
        }
        else {
            /*
             * Handle whether the information is available locally.
             */
            if (hasDatasetInformation()) {
                /*
                 * Make sure the dataset exists.
                 */
                if (datasetInformation.isDatasetExists()) {
                    result = true;
                }
                if (debug) {
                    Debug.debug(dbg, cls, mnm, LogField.valueOf(location), "DsInfo"); //$NON-NLS-1$
                }
            }
            else {
                /*
                 * Use the service approach.
                 */
                result = services.locateDataset(location.getDatasetName());
                if (debug) {
                    Debug.debug(dbg, cls, mnm, LogField.valueOf(location), "Locate"); //$NON-NLS-1$
                }
            }
        }

        /*
         * Finish by logging whether we have a result for the dataset or member which exists, and
         * then return that information.
         */
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location), LogField.valueOf(result));
        }
        return result;
    }

    /**
     * Is this a PDS or PS, i.e. do we have a member?
     * 
     * @return Returns <b>true</b> if a PDS or PS, (<b>false</b> if a member).
     */
    public boolean isFolder() {
        boolean result = !location.hasMember();
        if (trace) {
            Debug.inout(dbg, cls, new Mnm() {
            }.get(), LogField.valueOf(location), LogField.valueOf(result));
        }
        return result;
    }

    /**
     * Does this represent a member of a PDS
     * 
     * @return Returns <b>true</b> if a member of a PDS (<b>false</b> if a PDS or PS).
     */
    public boolean isMember() {
        boolean result = location.hasMember();
        if (trace) {
            Debug.inout(dbg, cls, new Mnm() {
            }.get(), LogField.valueOf(location), LogField.valueOf(result));
        }
        return result;
    }

    /**
     * Does this member exist
     * 
     * @return Returns <b>true</b> if the member exists.
     * @throws ZFileException If checking the existence fails.
     */
    public final boolean memberExists() throws ZFileException {
        boolean result;

        /*
         * Get the existing result for the member.
         */
        if (hasDatasetInformation()) {
            // With local information, only its member map is consulted and no I/O is done.
            result = datasetInformation.memberExists(location.getMember());
        }
        else {
            result = exists();
        }

        /*
         * Finish with the result from checking if the member exists.
         */
        if (trace) {
            Debug.inout(dbg, cls, new Mnm() {
            }.get(), LogField.valueOf(location), LogField.valueOf(result));
        }
        return result;
    }

    /**
     * Returns the last modification time of this member.
     * 
     * @return The time the file was last modified.
     */
    public long getModificationStamp() throws IOException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }
        long result = 0;
        Date date = null;

        /*
         * Handle the case where the existing information includes the MemberInfo data.
         */
        if (hasDatasetInformation() && datasetInformation.getDatasetMemberMap().containsKey(location.getMember())) {
            /*
             * Get the modification date from the existing MemberInfo data.
             */
            MemberInfo info = datasetInformation.getDatasetMemberMap().get(location.getMember());
            date = info.getModificationDate();
        }
        else {
            /*
             * Handle the case where the statistics for the member should be used.
             */
            IISPFStatistics stats = getMemberStatistics();
            if (stats != null) {
                date = stats.getModificationDate();
            }
        }

        /*
         * Set the result to the modification date, if found.
         */
        if (date != null) {
            result = date.getTime();
        }

        /*
         * Finish with the result for this member's modification date.
         */
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location), LogField.valueOf(result));
        }
        return result;
    }

    /**
     * Updates the last modification time of this object.
     * 
     * @param timestamp New modification time to set for the object
     */
    public void setModificationStamp(long timestamp) throws UnsupportedEncodingException, IOException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }

        /*
         * Handle checking the statistics for this member.
         */
        IISPFStatistics stats = getMemberStatistics();
        if (stats != null) {
            /*
             * Update the member's statistics using the given timestamp.
             */
            stats.setModificationDate(new Date(timestamp));
            // Keeps creation no later than modification after a timestamp is moved backwards.
            if (stats.getCreationDate().after(stats.getModificationDate())) {
                stats.setCreationDate(stats.getModificationDate());
            }
            stats.save();

            // The saved statistics are cached so that later reads see the new date without reading
            // it from disk again.
            memberStatistics = stats;

            /*
             * Plug in the member's updated modification date into the existing member information.
             */
            if (hasDatasetInformation() && datasetInformation.getDatasetMemberMap().containsKey(
                location.getMember())) {
                MemberInfo info = datasetInformation.getDatasetMemberMap().get(location.getMember());
                info.setModificationDate(stats.getModificationDate());
            }
        }

        /*
         * Finish by logging the location's statistics for this member, and returning to the caller.
         */
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location), LogField.nonNull(stats));
        }
    }

    /**
     * Get current number of line of the member.
     * 
     * @return the number of member's current full length
     * @throws IOException if can not read members statistics readable
     */
    public int getCurrentNumberOfLines() throws IOException {

        IISPFStatistics stats = getMemberStatistics();

        if (trace) {
            Debug.inout(dbg, cls, new Mnm() {
            }.get(), LogField.valueOf(location), LogField.nonNull(stats));
        }

        // -1 means no ISPF statistics are available for the member.
        return (stats == null) ? -1 : stats.getCurrentLines();
    }

    /**
     * Get Created number of line of the member.
     * 
     * @return the number of members full length when created
     * @throws IOException if can not read members statistics readable
     */
    public int getInitialNumberOfLines() throws IOException {

        IISPFStatistics stats = getMemberStatistics();

        if (trace) {
            Debug.inout(dbg, cls, new Mnm() {
            }.get(), LogField.valueOf(location), LogField.nonNull(stats));
        }

        return (stats == null) ? -1 : stats.getInitialLines();
    }

    /**
     * Get dataset name or member name.
     * 
     * @return the dataset name or member name
     */
    public String getName() {                                  
        return location.getName();
    }

    /**
     * Get the contents from the member and encode it to a given encoding.
     * 
     * @param localEncoding the java accepted encoding string encoded locally.
     * @param serverEncoding Encoding for DBCS characters
     * @return the inputStream encoded by given string
     * @exception ZFileException if can not read from dataset
     * @exception UnsupportedEncodingException if encoding string is not a supported charset
     */
    public InputStream getEncodedContents(
        String localEncoding,
        String serverEncoding) throws ZFileException,
        UnsupportedEncodingException {
        /*
         * Initialize variables to be used as needed.
         */
        Reader readerToConvert = null;
        Reader reader = null;
        
        String mnm = dbg.isOn() ? new Mnm() {}.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }
        
        String member = JzosUtility.getSlashSlashQuotedDSN(location.toOSString());
        
        // With SCMEE_ENCODING_REPORT_DISABLED, bad input bytes are silently replaced. Otherwise
        // decoding fails on malformed or unmappable input.
        final CharsetDecoder decoder = Charset.forName(localEncoding).newDecoder().onMalformedInput(
            SCMEE_ENCODING_REPORT_DISABLED ? CodingErrorAction.REPLACE : CodingErrorAction.REPORT).onUnmappableCharacter(
            SCMEE_ENCODING_REPORT_DISABLED ? CodingErrorAction.REPLACE : CodingErrorAction.REPORT);
        
        
        IDebugMessage debugMsg = null;
        if (LOG.isDebugEnabled()) {
            debugMsg = new DebugMessage(cls, mnm, true);
            debugMsg.append(" For member: "); //$NON-NLS-1$
            debugMsg.append(member);
            debugMsg.append(" locally encoded in: "); //$NON-NLS-1$
            debugMsg.append(localEncoding);
            debugMsg.append(" to server encoding: "); //$NON-NLS-1$
            debugMsg.append(serverEncoding);
        }
        try {
            if (!ZFileInterface.SOSIConversionNeeded(localEncoding, location, dbg)) {
                reader = new InputStreamReader(
                    getInputStream(member, ZFileInterface.READ_TEXT_FILE_OPTIONS), decoder);
            }
            else {
                if (LOG.isDebugEnabled()) {
                    debugMsg.append(" with SO/SI conversion"); //$NON-NLS-1$
                }
                reader = new InputStreamReader(new ConvertToPseudoSOSIInputStream(
                    getInputStream(member, ZFileInterface.READ_TEXT_FILE_OPTIONS)), decoder);
            }
            // Newline checking uses the record format. Fixed records are checked by counting
            // separators against the line count. Variable records are checked by scanning the raw
            // bytes for newline bytes. Other formats, or an unknown format, get no check.
            if (isNewLineCheckingWanted()) {
                String recfm = null;
                try {
                    PDSInfo info = getPDSInfo();
                    recfm = info.getRecfm();
                }
                catch (PDSManagerException e) {
                    if (LOG.isWarnEnabled()) {
                        IDebugMessage msg = new DebugMessage(cls, mnm, true, ZFileInterface.DBG_MSG_UnableToCheckNL,
                            new Object[] { location, e.getMessage() });
                        LogUtility.logWarn(LOG, e, new String[] {msg.bind() });
                    }
                }
                if (recfm != null) {
                    if (recfm.toLowerCase().startsWith("f")) { //$NON-NLS-1$
                        if (LOG.isDebugEnabled()) {
                            debugMsg.append(" with RECFM=F"); //$NON-NLS-1$
                        }

                        // The line count comes from the member itself. A result of -1 turns the
                        // check off.
                        readerToConvert = getWrapperInputStream(reader, getNumberOfLine(member), '\n', getFullName());

                    }
                    else if (recfm.toLowerCase().startsWith("v")) { //$NON-NLS-1$
                        if (LOG.isDebugEnabled()) {
                            debugMsg.append(" with RECFM=V"); //$NON-NLS-1$
                        }

                        Set<Byte> NLbytes = checkNLbytesFor(localEncoding);

                        readerToConvert = getWrapperInputStream(
                            reader,
                            getBinaryContents(),
                            NLbytes,
                            getFullName());
                        
                    }
                }
            }
            
            if (readerToConvert == null) {
                readerToConvert = reader;
            }
        }
        finally {
            // debugMsg is created only when debug is enabled, so every access to it repeats the
            // same guard.
            if (LOG.isDebugEnabled()) {
                LogUtility.logDebug(LOG, null, new String[] {debugMsg.toString() });
            }
        }

        // Applied outermost, so the NL checks above see every separator, including the trailing
        // one that gets dropped.
        if (!SCMEE_REMOVE_LAST_NL_DISABLED) {
            readerToConvert = getRemoveLastNLInputStreamReader(readerToConvert, '\n');
        }

        /*
         * Finish by logging the location, and returning to the caller.
         */
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location));
        }
        return new ReaderToInputStream(readerToConvert, serverEncoding);
    }

    protected Reader getRemoveLastNLInputStreamReader(Reader wrapped, char lineSeparator) {
        return new RemoveLastNLInputStreamReader(wrapped, lineSeparator);
    }

    /**
     * Wrapped inputstream reader that drops the line separator ending the stream.
     * 
     */
    private class RemoveLastNLInputStreamReader extends Reader {
        /**
         * Inner class name
         */
        private final String icls;

        /**
         * Wrapped input stream
         */
        private Reader wrapped;

        private final char lineSeparator;

        private int pendingInt;

        private boolean isPendingInt = false;

        /**
         * Constructor
         * 
         * @param wrapped the reader to wrap
         * @param lineSeparator the line separator to drop at the end of the stream
         */
        private RemoveLastNLInputStreamReader(Reader wrapped, char lineSeparator) {
            super(wrapped);
            this.wrapped = wrapped;
            this.lineSeparator = lineSeparator;

            icls = this.getClass().getSimpleName();
            if (trace) {
                Debug.setup(dbg, icls, LogField.valueOf(location));
            }
        }

        /**
         * Close the wrapped inputstream
         * 
         * @throws IOException
         */
        public void close() throws IOException {
            if (wrapped != null) {
                Reader in = wrapped;
                wrapped = null;
                in.close();
            }
        }

        /**
         * Mark the wrapped inputstream
         * 
         * @param readAheadLimit
         * @throws IOException
         */
        public void mark(int readAheadLimit) throws IOException {
            wrapped.mark(readAheadLimit);
        }

        /**
         * Return markSupported status of the wrapped inputstream
         */
        public boolean markSupported() {
            return wrapped.markSupported();
        }

        /**
         * Read one character, holding back a line separator until it is known not to end the stream
         */
        public int read() throws IOException {
            // Order matters here: a character held back by an earlier look-ahead is returned
            // before anything new is read from the wrapped reader.
            int ret;
            if (isPendingInt) {
                isPendingInt = false;
                ret = pendingInt;
            }
            else {
                ret = wrapped.read();
            }

            if (ret == -1) {
                return -1;
            }
            else if (ret == lineSeparator) {
                // Reads one character ahead to learn whether this separator is the last character
                // of the stream. A separator followed by end of stream is swallowed and -1 is
                // returned in its place.
                pendingInt = wrapped.read();

                if (pendingInt == -1) {
                    // last line separator
                    return -1;
                }
                else {
                    isPendingInt = true;
                }
            }
            return ret;
        }

        /**
         * Read into buffer, dropping the line separator ending the stream
         */
        public int read(char[] cbuf) throws IOException {
            return read(cbuf, 0, cbuf.length);
        }

        /**
         * Read into buffer, dropping the line separator ending the stream
         */
        public int read(char[] cbuf, int offset, int length) throws IOException {

            int newOffset = offset;
            int remaining = length;
            int ret = 0;
            int readCount = 0;

            if (isPendingInt) {
                isPendingInt = false;
                // A pendingInt of -1 means a trailing separator was already dropped, so the stream
                // is over.
                if (pendingInt == -1) {
                    // last line separator is already read
                    return -1;
                }
                else {
                    // The character held back by the previous call must be delivered before
                    // anything new is read from the wrapped reader.
                    cbuf[offset] = (char) pendingInt;
                    newOffset++;
                    remaining--;
                    ret = 1;
                }
            }

            if (remaining > 0) {
                readCount = wrapped.read(cbuf, newOffset, remaining);

                // The held-back character was already copied into cbuf. End of stream is
                // remembered as a pending -1 so that this call still returns the one character and
                // the next call returns -1.
                if (readCount == -1) {
                    if (ret == 1) {
                        isPendingInt = true;
                        pendingInt = -1;
                        return ret;
                    }
                    else {
                        // end of stream
                        return -1;
                    }
                }

                // A chunk that ends on the separator may be the true end of the stream, so one
                // more character is read ahead. If that read hits end of stream, the separator is
                // dropped from the count. Otherwise the extra character is held in pendingInt and
                // returned first by the next call.
                if (cbuf[newOffset + readCount - 1] == lineSeparator) {
                    isPendingInt = true;
                    pendingInt = wrapped.read();
                    if (pendingInt == -1) {
                        readCount--;
                    }
                }
                ret += readCount;
            }

            return ret;
        }

        /**
         * Read into charbuffer, dropping the line separator ending the stream
         */
        public int read(CharBuffer target) throws IOException {
            // Routed through the char[] read so the trailing separator is dropped the same way for
            // every read variant.
            int len = target.remaining();
            char[] cbuf = new char[len];
            int n = read(cbuf, 0, len);
            if (n > 0) {
                target.put(cbuf, 0, n);
            }
            return n;
        }

        /**
         * Get ready status of the wrapped inputstream
         */
        public boolean ready() throws IOException {
            return wrapped.ready();
        }

        /**
         * Reset the wrapped inputstream
         */
        public void reset() throws IOException {
            wrapped.reset();
        }

        /**
         * Skip n chars in the wrapped inputstream
         */
        public long skip(long n) throws IOException {
            return wrapped.skip(n);
        }
    }

    /**
     * Get Wrapper inputstream to be used in member content converter. Verifies that the number of
     * new line characters read does not exceed the expected number of lines; reading fails with
     * an error otherwise.
     * 
     * @param wrapped InputStreamReader from client
     * @param numberOfLines long the number of lines of the member, -1 if unknown
     * @param lineSeparator char the line separator character expected for instance '\n'or such
     * @return InputStream wrapper for member update processing.
     */
    private Reader getWrapperInputStream(
        Reader wrapped,
        long numberOfLines,
        char lineSeparator,
        String name) {
        /*
         * Initialize variables to be used by the trace.
         */
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }

        Reader result;
        // A count of -1 means the line count could not be worked out, so the reader is returned
        // unwrapped and nothing is checked.
        if (numberOfLines == -1) {
            /*
             * No check of number of line separators when the number of lines is unknown.
             */
            result = wrapped;
        }
        else {
            result = new NLVerifyFixedRecfmInputStreamReader(wrapped, numberOfLines, lineSeparator, name);
        }

        /*
         * Finish by logging the location, and returning to the caller.
         */
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location));
        }
        return result;
    }

    /**
     * Wrapped inputstream reader for checking fixed record format of the dataset.
     * 
     */
    private class NLVerifyFixedRecfmInputStreamReader extends Reader {
        /**
         * Inner class name
         */
        private final String icls;

        /**
         * Wrapped inputStreamReader
         */
        private Reader wrapped;
        
        /**
         * A number of lines to be verified.
         */
        private final long numberOfLines;

        /**
         * the line separator to be verified.
         */
        private final char lineSeparator;

        /**
         * the count of line separators found during read
         */
        private long separatorCount;

        /**
         * the name of the input stream
         */
        private final String name;

        /**
         * Constructor
         * 
         * @param wrapped the reader to wrap
         * @param numberOfLines the expected number of lines
         * @param lineSeparator the line separator to count
         * @param name the name of the input stream
         */
        private NLVerifyFixedRecfmInputStreamReader(Reader wrapped, long numberOfLines, char lineSeparator, String name) {
            super(wrapped);
            this.wrapped = wrapped;
            this.numberOfLines = numberOfLines;
            this.lineSeparator = lineSeparator;
            separatorCount = 0;
            this.name = name;

            icls = this.getClass().getSimpleName();
            if (trace) {
                Debug.setup(dbg, icls, LogField.valueOf(location));
            }
        }

        /**
         * Close the wrapped inputstream
         * 
         * @throws IOException
         */
        public void close() throws IOException {
            if (wrapped != null) {
                Reader in = wrapped;
                wrapped = null;
                in.close();
            }
        }

        /**
         * Mark the wrapped inputstream
         * 
         * @param readAheadLimit
         * @throws IOException
         */
        public void mark(int readAheadLimit) throws IOException {
            wrapped.mark(readAheadLimit);
        }

        /**
         * Return markSupported status of the wrapped inputstream
         */
        public boolean markSupported() {
            return wrapped.markSupported();
        }

        /**
         * Read the wrapped inputstream, counting the line separator
         */
        public int read() throws IOException {
            int ret = wrapped.read();
            // Verification happens only when the wrapped reader reports end of stream, so a caller
            // that stops reading early never gets the check.
            if (ret == -1) {
                verify();
                return -1;
            }
            else if ((char) ret == lineSeparator) {
                ++separatorCount;
            }
            return ret;
        }

        /**
         * Read into buffer and count the line separator in buffer
         */
        public int read(char[] cbuf) throws IOException {
            int ret = wrapped.read(cbuf);
            if (ret == -1) {
                verify();
                return -1;
            }
            for (int m = 0; m < ret; m++) {
                if (cbuf[m] == lineSeparator) {
                    ++separatorCount;
                }
            }
            return ret;
        }

        /**
         * Read into buffer and count the line separator in buffer
         */
        public int read(char[] cbuf, int offset, int length) throws IOException {

            int ret = wrapped.read(cbuf, offset, length);
            if (ret == -1) {
                verify();
                return -1;
            }
            for (int m = offset; m < offset + ret; m++) {
                if (cbuf[m] == lineSeparator) {
                    ++separatorCount;
                }
            }

            return ret;
        }

        /**
         * Read into charbuffer and count the line separator in charbuffer
         */
        public int read(CharBuffer target) throws IOException {
            int ret = wrapped.read(target);
            if (ret == -1) {
                verify();
                return -1;
            }
            checkCharBuffer(target, ret);
            return ret;
        }

        /**
         * Check the character buffer for the number of characters representing a line separator
         * 
         * @param buf
         * @param count
         */
        void checkCharBuffer(CharBuffer buf, int count) {
            // Only the first count characters from the buffer start are counted, which assumes the
            // read began at position 0. The position is restored afterwards so the caller sees the
            // buffer as the read left it.
            int currentPos = buf.position();
            buf.rewind();
            for (int i = 0; i < count; i++) {
                char read = buf.get();
                if (read == lineSeparator) {
                    ++separatorCount;
                }
            }
            buf.position(currentPos);
        }

        /**
         * Get ready status of the wrapped inputstream
         */
        public boolean ready() throws IOException {
            return wrapped.ready();
        }

        /**
         * Reset the wrapped inputstream
         */
        public void reset() throws IOException {
            wrapped.reset();
        }

        /**
         * Skip n chars in the wrapped inputstream
         */
        public long skip(long n) throws IOException {
            return wrapped.skip(n);
        }

        /**
         * Verify the number of line separators does not exceed numberOfLines. If it does, produce
         * an error logging and throw an exception.
         */
        private void verify() throws IOException {
            // More separators than the record count means the text holds line breaks inside
            // records, which would shift the record boundaries on write. Fewer is allowed, because
            // the last line may have no trailing separator.
            if (separatorCount > numberOfLines) {
                IDebugMessage msg = new DebugMessage();
                msg.setClassName(cls);
                msg.setInnerClassName(icls);
                msg.setMethodName(new Mnm() {
                }.get());
                msg.append(NLS.bind(Messages.ZFileInterface_3, name, new Object[] {}));
                msg.append(" [separatorCount:"); //$NON-NLS-1$
                msg.append(separatorCount);
                msg.append("][numberOfLines:"); //$NON-NLS-1$
                msg.append(numberOfLines);
                msg.add("]"); //$NON-NLS-1$
                String errorMsg = msg.get();
                if (LOG.isErrorEnabled()) {
                    LogUtility.logError(LOG, null, new String[] {errorMsg });
                }
                throw new ContentLineDelimiterError(errorMsg);
            }

            if (trace) {
                Debug.inout(dbg, icls, new Mnm() {
                }.get(), LogField.valueOf(location), LogField.valueOf(separatorCount));
            }
        }
    }

    /**
     * Get Wrapper inputstream to be used in member content converter. Reading fails with an error
     * if the binary contents of the member contain a byte that decodes to a new line character.
     * 
     * @param wrapped InputStreamReader from client
     * @param inputStream BinaryInputStream of the member
     * @param aNLbytes Byte set representing New Line Character for the given encoding
     * @return InputStream wrapper for member update processing.
     */
    private Reader getWrapperInputStream(
        Reader wrapped,
        InputStream inputStream,
        Set<Byte> aNLbytes,
        String name) {
        /*
         * Initialize variables to be used by the trace.
         */
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }

        Reader result =
            new NLVerifyVariableRecfmInputStreamReader(wrapped, inputStream, aNLbytes, name);

        /*
         * Finish by logging the location, and returning to the caller.
         */
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location));
        }
        return result;
    }

    /**
     * Wrapped inputstream reader for checking variable record format of the dataset.
     * 
     */
    private class NLVerifyVariableRecfmInputStreamReader extends Reader {
        /**
         * Inner class name
         */
        private final String icls;

        /**
         * Wrapped inputStreamReader
         */
        private final Reader wrapped;

        /**
         * Binary inputstream of the member.
         */
        private InputStream binaryStream;

        /**
         * the set of NL characters for charset of the wrapped inputstream
         */
        private final Set<Byte> checkForNLbytes;

        /**
         * control flag for first read operation.
         */
        private boolean alreadyChecked;

        /**
         * the name of the input stream
         */
        private final String name;

        /**
         * Constructor
         * 
         * @param wrapped InputStreamReader from client
         * @param inputStream BinaryInputStream of the member
         * @param aNLbytes Byte set representing New Line Character for the given encoding
         */
        private NLVerifyVariableRecfmInputStreamReader(
            Reader wrapped,
            InputStream inputStream,
            Set<Byte> aNLbytes,
            String name) {
            this.wrapped = wrapped;
            binaryStream = inputStream;
            checkForNLbytes = aNLbytes;
            alreadyChecked = false;
            this.name = name;

            icls = this.getClass().getSimpleName();
            if (trace) {
                Debug.setup(dbg, icls, LogField.valueOf(location));
            }
        }

        /**
         * Close the wrapped inputstream
         */
        public void close() throws IOException {
            wrapped.close();
        }

        /**
         * Mark the wrapped inputstream
         */
        public void mark(int readAheadLimit) throws IOException {
            wrapped.mark(readAheadLimit);
        }

        /**
         * Return markSupported status of the wrapped inputstream
         */
        public boolean markSupported() {
            return wrapped.markSupported();
        }

        /**
         * Read wrapped inputstream following the checks.
         */
        public int read() throws IOException {
            if (!alreadyChecked) {
                checks();
            }
            return wrapped.read();
        }

        /**
         * Read wrapped inputstream into buffer following the checks
         */
        public int read(char[] cbuf) throws IOException {
            if (!alreadyChecked) {
                checks();
            }
            return wrapped.read(cbuf);
        }

        /**
         * Read wrapped inputstream into buffer following the checks
         */
        public int read(char[] cbuf, int offset, int length) throws IOException {
            if (!alreadyChecked) {
                checks();
            }
            return wrapped.read(cbuf, offset, length);
        }

        /**
         * Read wrapped inputstream into buffer following the checks
         */
        public int read(CharBuffer target) throws IOException {
            if (!alreadyChecked) {
                checks();
            }
            return wrapped.read(target);
        }

        /**
         * Get ready status of the wrapped inputstream
         */
        public boolean ready() throws IOException {
            return wrapped.ready();
        }

        /**
         * Reset the wrapped inputstream
         */
        public void reset() throws IOException {
            wrapped.reset();
        }

        /**
         * Skip n chars in the wrapped inputstream
         */
        public long skip(long n) throws IOException {
            return wrapped.skip(n);
        }

        /**
         * Runs once, on the first read of any kind. The whole binary member is scanned before any
         * decoded character is returned. Any raw byte that decodes to '\n' in the local charset
         * fails the read, because such a byte would be taken as an extra line break inside a
         * variable-length record.
         */
        private void checks() throws IOException {

            // Set first so that an exception thrown from the scan does not repeat the scan on a
            // later read.
            alreadyChecked = true;

            byte[] buffer = new byte[8192];
            boolean ended = false;
            try {
                int n = 0;
                int m = 0;

                while (true) {
                    if (-1 == (n = binaryStream.read(buffer))) {
                        break;
                    }
                    else {

                        for (m = 0; m < n; m++) {
                            for (byte b : checkForNLbytes) {

                                if (buffer[m] == b) {
                                    throwAppropriateException();
                                }
                            }
                        }
                    }
                }
                ended = true;
            }
            finally {
                try {
                    InputStream in = binaryStream;
                    binaryStream = null;
                    in.close();
                }
                catch (IOException e) {
                    // Only report a close failure when the check itself completed.
                    if (ended) {
                        throw e;
                    }
                }
            }

            if (trace) {
                Debug.inout(dbg, icls, new Mnm() {
                }.get(), LogField.valueOf(location));
            }
        }

        private void throwAppropriateException() throws ContentLineDelimiterError {
            throw new ContentLineDelimiterError(
                NLS.bind(Messages.ZFileInterface_4, name, new Object[] {}));
        }
    }

    /**
     * Gets the set of NL character bytes for tested set of charset
     * 
     * @param encoding
     * @return the set of bytes representing the New Line characater for the charset
     */
    private Set<Byte> checkNLbytesFor(String encoding) {
        // The mapping of byte values to '\n' depends only on the charset, so it is computed once
        // per charset and cached in the static charsetMap. The map is unsynchronized, so
        // concurrent first use of the same charset may compute the set twice.
        Charset cs = Charset.forName(encoding);

        if (charsetMap.get(cs) == null) {
            // Decodes all 256 byte values in order, so index i in the result corresponds to the
            // byte value i. This holds only while the charset decodes every single byte to exactly
            // one char. Otherwise the positions would drift out of line with AllBytes.
            CharBuffer cb = cs.decode(ByteBuffer.wrap(AllBytes));

            Set<Byte> bytes = new HashSet<Byte>();
            // The set is put into the map before it is filled. Because it is the same object, the
            // entries added below still appear in the cache.
            charsetMap.put(cs, bytes);

            int i = 0;
            while (cb.hasRemaining()) {
                if (cb.get() == '\n') { // Add all NL byte in charset map
                    bytes.add(AllBytes[i]);
                }
                i++;
            }
        }

        return (Set<Byte>) charsetMap.get(cs);
    }

    public boolean isNewLineCheckingWanted() {
        boolean result = PDSManager.isNLCheckingAllowed() && PDSManager.isNLCheckingWanted();
        /*
         * Finish by logging whether new line checking is wanted, and then return that information.
         */
        if (trace) {
            Debug.inout(dbg, cls, new Mnm() {
            }.get(), LogField.valueOf(location), LogField.valueOf(result));
        }

        return result;
    }

    /**
     * get the stream used to read the contents of this member
     * 
     * @return a Binary file InputStream
     */
    public InputStream getBinaryContents() throws ZFileException {

        String member = JzosUtility.getSlashSlashQuotedDSN(location.toOSString());
        if (trace) {
            Debug.inout(dbg, cls, new Mnm() {
            }.get(), LogField.valueOf(location));
        }

        return new ZBinaryInputStream(getUnderlyingZFile(member, READ_BINARY_NOSEEK));
    }

    /**
     * Binary Inputstream to be read from the ZFile. 
     * 
     */
    private class ZBinaryInputStream extends InputStream {

        private ZFile zFile;

        private final byte[] buffer;

        private int offset;

        private int size;

        private final boolean isTemporary;

        public ZBinaryInputStream(ZFile fileToRead) throws ZFileException {

            this(fileToRead, false);
        }

        public ZBinaryInputStream(ZFile fileToRead, boolean isTemporaryFile) throws ZFileException {

            zFile = fileToRead;
            // The buffer is sized to one logical record, so a record longer than LRECL cannot be
            // read whole.
            buffer = new byte[zFile.getLrecl()];
            offset = -1;
            size = 0;
            isTemporary = isTemporaryFile;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // A whole record is read into buffer at a time. offset == -1 means the buffer is used
            // up. size == -1 means end of file was reached and no more reads are made.
            if (offset == -1 && size != -1) {
                size = zFile.read(buffer, 0, buffer.length);
                if (size != -1) {
                    offset = 0;
                }
            }
            if (size == -1) {
                return size;
            }

            // At most the rest of the current record is returned per call, so a caller may get
            // fewer bytes than it asked for even before end of file. For example, with an LRECL of
            // 80 and len of 100, the call returns 80.
            int toCopy = Math.min(len, (size - offset));
            for (int i = 0; i < toCopy; i++) {
                b[off + i] = buffer[offset];
                offset++;
            }
            if (offset == size) {
                offset = -1;
            }
            return toCopy;
        }

        @Override
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public int read() throws IOException {
            if (offset == -1 && size != -1) {
                size = zFile.read(buffer, 0, buffer.length);
                if (size != -1) {
                    offset = 0;
                }
            }
            if (offset == -1) {
                return -1;
            }
            byte toReturn = buffer[offset];
            offset++;
            if (offset == size) {
                offset = -1;
            }
            // Masked to 0..255 so that byte values from 0x80 up are not returned as negatives,
            // which callers would confuse with end of stream.
            return toReturn & 0xFF;
        }

        @Override
        public void close() throws IOException {
            if (zFile != null) {
                zFile.close();

                offset = -1;
                size = 0;
                String name = zFile.getFilename();
                zFile = null;
                // Temporary files, such as the transmitted copy made for SCM, are deleted once the
                // stream is closed. The name is taken before zFile is cleared.
                if (isTemporary) {
                    ZFile.remove(name);
                }
            }
        }

    }

    /**
     * @param inputStream InputStream representation of the file to update/create with
     * @param isBinaryType boolean represents if it is a binary (PDSE load module) file or not
     * @param ddName ddName
     * @param timestamp If not provided pass -1. This will update the modified time to the point in
     *            time the file modification is complete
     */
    public boolean updateMemberContents(
        InputStream inputStream,
        boolean isBinaryType,
        String ddName,
        long timestamp,
        boolean bConvertSOSI) throws IOException, FileSystemException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }
        int intialSize = -1;
        Date creationDate = new Date(0);
        boolean alreadyExist = false;
        /*
         * Get the existing information for the member.
         */
        if (hasDatasetInformation()) {
            MemberInfo info =
                datasetInformation.getDatasetMemberMap().get(location.getMember());
            if (info != null) {
                intialSize = info.getInitialLines();
                creationDate = info.getCreationDate();
                alreadyExist = true;
            }
        }
        else {
            // Check if exists
            alreadyExist = exists();
            IISPFStatistics stats = null;
            if (alreadyExist) {
                stats = getMemberStatistics();
                if (stats != null) {
                    intialSize = stats.getInitialLines();
                    creationDate = stats.getCreationDate();
                }
            }
        }

        boolean success = false;

        StringBuffer formattedMemberBuffer = null;
        String formattedMember = null;

        // ddName specified.
        if (ddName != null && ddName.length() > 0) {
            // With a DD name supplied, the full location, member included, is allocated to a fresh
            // unique DD, and output goes to //DD:name. The DD is always freed afterwards, even
            // when writing fails.
            String dd = UniqueDD.getInstance().get();
            String cmd = String.format(CMD_ALLOC_SHR, dd, location.toString());
            formattedMemberBuffer = new StringBuffer();
            formattedMemberBuffer.append("//DD:"); //$NON-NLS-1$
            formattedMemberBuffer.append(dd);
            formattedMember = formattedMemberBuffer.toString();
            allocate(cmd);

            try {
                if (isBinaryType) {
                    success = updateMemberBinaryContents(inputStream, formattedMember);
                }
                else {
                    success = updateMemberTextContents(inputStream, formattedMember, bConvertSOSI);
                }

                if (success) {
                    // Statistics are only touched after a successful write, so a failed write
                    // leaves the old ISPF statistics in place.
                    updateStatistics(formattedMember, alreadyExist, intialSize, creationDate, timestamp);
                }
            }
            finally {
                freePF(dd);
            }
        }
        // ddName not specified.
        else {
            // Without a DD name, only the dataset is allocated with REUSE, and the member is
            // addressed as //DD:name(member).
            String tempDDName = instantAllocateByDDName();   
            try {
            	formattedMemberBuffer = new StringBuffer();
                formattedMemberBuffer.append("//DD:"); //$NON-NLS-1$
                formattedMemberBuffer.append(tempDDName);
                formattedMemberBuffer.append("("); //$NON-NLS-1$
                formattedMemberBuffer.append(location.getMember());
                formattedMemberBuffer.append(")"); //$NON-NLS-1$
                formattedMember = formattedMemberBuffer.toString();
               
                if (isBinaryType) {
                    success = updateMemberBinaryContents(inputStream, formattedMember);
                }
                else {
                    success = updateMemberTextContents(inputStream, formattedMember, bConvertSOSI);
                }
            
                // Update statistics of the member
                if (success) {
                    // Update statistics
                    updateStatistics(formattedMemberBuffer.toString(), alreadyExist, intialSize,creationDate, timestamp);
                }   
            } finally {
                // A free failure is turned into FileSystemException. Because it is thrown from
                // finally, it replaces any exception already in flight.
                try {
                    freeByDDname(tempDDName);
                } catch (FileAgentJZOSException e) {
                    throw new FileSystemException(e);
                }
            }  
        }

        /*
         * Finish by logging whether the update succeeded, and then return that information.
         */
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location), LogField.valueOf(success));
        }
        return success;
    }

    /**
     * Allocate command
     * 
     * @param cmd String
     * @return boolean
     * @throws IOException
     */

    protected boolean allocate(String cmd) throws IOException {
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }

        try {
            JzosUtility.executeCommand(cmd, loadTracing);
        } catch (FileAgentJZOSException e) { 
            if (traceLoad) {
                IDebugMessage msg = new DebugMessage(cls, mnm, true, e.getMessage(), new Object[] {});
                loadTracing.printToLog(msg.bind());
            }
        	throw new IOException(e);
        }
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location));
        }

        return true;
    }
    
    /**
     * Allocate the data set to a unique DD name using an Alloc command with the 'reuse' option.
     * The allocation is skipped when simulating.
     * 
     * @return String The unique generated dd name.
     */
    protected String instantAllocateByDDName() throws FileSystemException, ZFileException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() { }.get() : null;
        if (trace) { Debug.enter(dbg, cls, mnm, LogField.valueOf(location)); }
        String result = getUniqueDD();
        String allocCmd = String.format(CMD_ALLOC_SHR_REUSE, result, location.getDatasetName());

        // In simulation no allocation is done. The DD name is still generated and returned so that
        // callers use the same code path.
        if (!MVSStorageManager.SIMULATION_ENABLED) {
            try {
                JzosUtility.executeCommand(allocCmd, loadTracing);
            } catch (FileAgentJZOSException e) {
                throw new FileSystemException(e);
            }
        }

        /*
         * Finish by logging the location, and then return the DD name.
         */
        if (trace) { Debug.leave(dbg, cls, mnm, LogField.valueOf(location)); }

        return result;
    }

    /**
     * Check if DD allocated
     * 
     * @param ddName
     * @return
     */

    protected boolean ddExists(String ddName) {
        boolean result = services.locateDD(ddName);
        if (trace) {
            Debug.inout(dbg, cls, new Mnm() {
            }.get(), LogField.valueOf(location), LogField.valueOf(result));
        }

        return result;
    }

    /**
     * update statistics of the member
     * 
     * @param formattedMember
     * @param alreadyExist
     * @param intialSize
     * @param creationDate
     * @param timestampToProcess if -1 it will use current time
     */
    private void updateStatistics(
        String formattedMember,
        boolean alreadyExist,
        int intialSize,
        Date creationDate,
        long timestampToProcess) {
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }

        IISPFStatistics stats = null;
        stats = getMemberStatistics();
        if (stats != null) {


            // For an existing member the original creation date and initial line count are carried
            // over, because a fresh write would otherwise reset them.
            if (alreadyExist) {
                stats.setInitialLines(intialSize);
                stats.setCreationDate(creationDate);
            }


            long timestamp = timestampToProcess;


            if (timestamp == -1) {
                timestamp = System.currentTimeMillis();
            }

            /*
             * Truncate the timestamp to whole seconds.
             */
            timestamp = (timestamp / 1000) * 1000;

            stats.setModificationDate(new Date(timestamp));

            // Keeps creation no later than modification. An older timestamp passed in would
            // otherwise leave the statistics inconsistent.
            if (stats.getCreationDate().after(stats.getModificationDate())) {
                stats.setCreationDate(stats.getModificationDate());
            }

            /*
             * Update number of lines from the written member.
             */

            int lines = -1;
            // A failure to count lines is logged but does not fail the update. The old line counts
            // are kept instead.
            try {
                lines = (int) getNumberOfLine(formattedMember);
            }
            catch (ZFileException e) {
                // try to continue
                if (LOG.isErrorEnabled()) {
                    IDebugMessage msg = new DebugMessage(cls, mnm, true, DBG_MSG_UnableToUpdStats,
                        new Object[] { 1, getFullName() });
                    LogUtility.logError(LOG, e, new String[] {msg.bind() });
                }
            }
            if (lines != -1) {
                stats.setCurrentLines(lines);
                // A new member starts with the initial line count equal to the current line count.
                if (!alreadyExist) {
                    stats.setInitialLines(lines);
                }
            }

            try {
                if (traceLoad) {
                    IDebugMessage msg = new DebugMessage(cls, mnm, true, Messages.ZFileInterface_logging_3, new Object[] {getFullName()});
                    loadTracing.printToLog(msg.bind());
                }
            	stats.save();

            	memberStatistics = stats;
                if (hasDatasetInformation()) {
                    if (datasetInformation.getDatasetMemberMap().containsKey(location.getMember())) {
                        /*
                         * The member statistics were already available.
                         */
                        MemberInfo info =
                            datasetInformation.getDatasetMemberMap().get(location.getMember());
                        info.setCreationDate(stats.getCreationDate());
                        info.setCurrentLines(stats.getCurrentLines());
                        info.setInitialLines(stats.getInitialLines());
                        info.setModificationDate(stats.getModificationDate());
                    }
                    else {
                        /*
                         * The dataset information structures need to be made available for use as
                         * the member statistics were updated. Not done when simulating.
                         */
                        if (!MVSStorageManager.SIMULATION_ENABLED) {
                            // The directory entry is built from the statistics' BLDL entry, so the
                            // cached member information matches what was just saved.
                            MemberInfo info =
                                new PDSMemberInfo(new PdsDirectory.MemberInfo(
                                    stats.getMemberInfoBldlEntry(),
                                    0), dbg);
                            datasetInformation.getDatasetMemberMap().put(location.getMember(), info);
                        }
                    }
                }
                else {
                    // Without dataset information, a new cache entry is registered for the parent
                    // dataset so that later calls can reuse this member's statistics.
                    ISandbox sandbox = storage.getShareable().getSandbox();
                    DataSetLocation loc = (DataSetLocation) location.getParent();
                    IShareableInternal shr =
                        (IShareableInternal) sandbox.findShareable(new RelativeLocation(
                            new String[] {loc.getDatasetName() }), ResourceType.FOLDER);
                    MemberInfo info =
                        new PDSMemberInfo(new PdsDirectory.MemberInfo(stats.getMemberInfoBldlEntry(), 0), dbg);

                    IDataSetInformation datasetInformation =
                        DataSetInformationCache.getInstance().put(null, loc, shr, info, dbg);

                    if (datasetInformation != null) {
                        this.datasetInformation = datasetInformation;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                if (LOG.isErrorEnabled()) {
                	IDebugMessage msg = new DebugMessage(cls, mnm, true, DBG_MSG_UnableToUpdStats, new Object[] {2, getFullName()});
                    LogUtility.logError(LOG, e, new String[] {msg.bind()});
                }
            }
        }
        /*
         * Finish by logging the location, and returning to the caller.
         */
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location));
        }

    }

    /**
     * get member lines
     * 
     * @param formattedMember
     * @return long the number of line of this member
     * @throws ZFileException
     */
    protected long getNumberOfLine(String formattedMember) throws ZFileException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }

        ZFile zFileOut = null;
        long lines = -1;
        boolean ended = false;
        try {
            // A line count saved by the last copyByte call wins over measuring the file.
            // reinitialize clears it after a remove or rename.
            if (memberLines != null) {
                lines = memberLines;
            }
            else {
                // Seeking to the end of a binary open gives the data length. The line count is
                // that length divided by LRECL, rounded up. For example, 250 bytes with an LRECL
                // of 80 gives 3 lines of 80 plus one partial line, so 4.
                zFileOut = getUnderlyingZFile(formattedMember, READ_BINARY);
                zFileOut.seek(0, ZFile.SEEK_END);
                long length = zFileOut.tell();
                if (length != -1) {
                    int lineLength = zFileOut.getLrecl();
                    if (lineLength > 0) {
                        lines = length / lineLength;
                        if (length % lineLength > 0) {
                            lines++;
                        }
                    }
                }
            }
            ended = true;
        }
        finally {
            try {
                if (zFileOut != null) {
                    zFileOut.close();
                }
            }
            catch (ZFileException e) {
                // A close failure is rethrown only after a successful measurement, so it does not
                // hide the first error.
                if (ended) {
                    throw e;
                }
            }
        }
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location), LogField.valueOf(lines));
        }

        return lines;
    }

    /**
     * Update member text contents
     * 
     * @param inputStream
     * @param formattedMember
     * @return boolean
     * @throws IOException
     */
    private boolean updateMemberTextContents(
        InputStream inputStream,
        String formattedMember,
        boolean bConvertSOSI) throws IOException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }

        boolean success = false;
        OutputStream outputStream = null;

        /*
         * Write all the contents of the passed file to the zFile
         */
        int buf_size = 0;
        try {
            outputStream = getOutputStream(formattedMember, WRITE_TEXT_FILE_OPTIONS);
            if (traceLoad) {
                IDebugMessage msg = new DebugMessage(cls, mnm, true, Messages.ZFileInterface_logging_1, new Object[] {getFullName()});
                loadTracing.printToLog(msg.bind());
            }
                              
            if (!bConvertSOSI) {
                copyByte(inputStream, outputStream, buf_size);
            }
            else {
                copyByte(new ConvertFromPseudoSOSIInputStream(inputStream), outputStream, buf_size);
            }
            outputStream.flush();
            success = true;
        }
        finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            catch (IOException e) {
                // Same rule as for binary writes: a close error is raised only if nothing failed
                // before it.
                if (success) {
                    success = false;
                    throw e;
                }
            }
        }
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location), LogField.valueOf(success));
        }

        return success;
    }

    /**
     * Update member binary contents
     * 
     * @param inputStream
     * @param formattedMember
     * @return boolean
     * @throws FileSystemException
     * @throws IOException
     */
    private boolean updateMemberBinaryContents(
        InputStream inputStream,
        String formattedMember) throws FileSystemException, IOException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }

        boolean success = false;
        IZFile zFileOut = null;

        /*
         * Write all the contents of the passed file to the zFile
         */
        try {
            zFileOut = createZFile(formattedMember, WRITE_BINARY_FILE_OPTIONS);
            String recfm = zFileOut.getRecfm();
            // Binary writes only support fixed and variable formats. Undefined or other formats
            // fail before any data is written.
            if (!recfm.toLowerCase().startsWith("f") && !recfm.toLowerCase().startsWith("v")) { //$NON-NLS-1$ //$NON-NLS-2$
                IDebugMessage msg = new DebugMessage(cls, mnm, true, Messages.ZFileInterface_1, new Object[] {recfm});
                if (LOG.isDebugEnabled()) {
                    LogUtility.logDebug(LOG, null, new String[] {msg.bind()});
                }
                throw new FileSystemException(msg.bind());
            }

            // Variable records leave 4 bytes of the LRECL for the record descriptor word.
            int bufferSize =
                recfm.toLowerCase().startsWith("v")
                    ? zFileOut.getLrecl() - 4
                    : zFileOut.getLrecl();
            // An LRECL of 0 gets an 8192-byte buffer. The read length, however, still uses
            // bufferSize, so readFully then reads nothing and returns 0 bytes, not -1.
            byte[] buffer = new byte[bufferSize == 0 ? 8192 : bufferSize];
            if (traceLoad) {
                IDebugMessage msg = new DebugMessage(cls, mnm, true, Messages.ZFileInterface_logging_2, new Object[] {getFullName()});
                loadTracing.printToLog(msg.bind());
            }
            
            int n = 0;
            // Write all the contents of the passed file to the zFile
            while (-1 != (n = readFully(inputStream, buffer, 0, bufferSize))) {
                zFileOut.write(buffer, 0, n);
            }

            zFileOut.flush();
            success = true;
        }
        finally {
            try {
                if (zFileOut != null) {
                    zFileOut.close();
                }
            }
            catch (IOException e) {
                // A close failure is rethrown only when the write itself had succeeded, so it does
                // not replace an earlier exception. It also turns the result to false.
                if (success) {
                    success = false;
                    throw e;
                }
            }
        }
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location), LogField.valueOf(success));
        }

        return success;

    }

    /**
     * Read fully.
     * 
     * @param inputStream
     * @param buffer
     * @param offset
     * @param len
     * @return
     * @throws IOException
     */
    protected int readFully(InputStream inputStream, byte[] buffer, int offset, int len) throws IOException {
        // Loops until len bytes are read or the stream ends. It returns -1 only when end of stream
        // comes before any byte was copied. A short final chunk is returned as a count.
        int len_copied = 0;
        while (len > 0) {
            int n = inputStream.read(buffer, offset, len);
            if (n < 0) {
                if (len_copied == 0) {
                    return -1;
                }
                else {
                    return len_copied;
                }
            }
            offset += n;
            len -= n;
            len_copied += n;
        }
        return len_copied;

    }

    /**
     * Removes the member from the PDS, or physical sequential dataset.
     */
    public void remove() throws ZFileException, FileAgentJZOSException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() { }.get() : null;
        if (trace) { Debug.enter(dbg, cls, mnm, LogField.valueOf(location)); }

        /*
         * Acquire a dynamic DD name and perform an Allocate command in order to process the file.
         */
        String ddName = getUniqueDD();

        String cmd = String.format(CMD_ALLOC_SHR_REUSE, ddName, location.getDatasetName());
        JzosUtility.executeCommand(cmd, loadTracing);

        try {
            if (isMember()) {
                if (traceLoad) {
                    IDebugMessage msg = new DebugMessage(cls, mnm, true, Messages.ZFileInterface_logging_4, new Object[] {getFullName()});
                    loadTracing.printToLog(msg.bind());
                }

                ZFile.remove(String.format(CMD_REMOVE_MBR, ddName, location.getMember()));
            } else {
                if (traceLoad) {
                    IDebugMessage msg = new DebugMessage(cls, mnm, true, Messages.ZFileInterface_logging_4, new Object[] {getFullName()});
                    loadTracing.printToLog(msg.bind());
                }

                ZFile.remove(String.format(CMD_REMOVE, ddName));
            }
        } finally {
            // Frees the DD and drops cached state even when the remove fails.
            freeByDDname(ddName);
            reinitialize();
        }

        /*
         * Finish by logging the location, and returning to the caller.
         */
        if (trace) { Debug.leave(dbg, cls, mnm, LogField.valueOf(location)); }
    }

    /**
     * get a unique DD
     * 
     * @return UniqueDD.getInstance().get
     */

    public String getUniqueDD() {

        return UniqueDD.getInstance().get();
    }

    /**
     * Rename the member or PS dataset to a specified name.
     */
    public void rename(ZFileInterface target) throws ZFileException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }

        /*
         * Rename the ZFile to the target name.
         */
        ZFile.rename(
            JzosUtility.getSlashSlashQuotedDSN(getFullName()),
            JzosUtility.getSlashSlashQuotedDSN(target.getFullName()));

        /*
         * Reset fields that have stale values, which can affect later processing.
         */
        reinitialize();

        /*
         * Finish by logging the location, and returning to the caller.
         */
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location));
        }
    }

    /**
     * Allocates a dataset and creates its resources.
     * 
     * @param dsdef The DataSetDefinition for the data set being allocated.
     * @throws ZFileException If the data set can not be allocated.
     * @throws MappingException If there is a server error
     * @throws FileAgentJZOSException From the JZOS implementation class for this method.
     */
    public void allocateDataset(IDataSetDefinition dsdef) throws ZFileException, MappingException,
        FileAgentJZOSException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }
        /*
         * Allocate the data set only if it does not exist yet.
         */
        if (!services.locateDataset(getFullName())) {
            AgentMapping mapping = new AgentMapping();
            String cmd = null;
            cmd = mapping.pdsMapping(dsdef, location.getDataSetPrefix());
            JzosUtility.executeCommand(cmd, loadTracing);
            cmd = mapping.pdsFree();
            JzosUtility.executeCommand(cmd, loadTracing);
        }

        /*
         * Finish by logging the location, and returning to the caller.
         */
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location));
        }
    }

    /**
     * Allocates a dataset and creates its resources. The dataset will be allocated against ddName.
     * 
     * @param dsdef The DataSetDefinition for the data set being allocated.
     * @param ddName The DD name to allocate the data set against.
     * @throws ZFileException If the data set can not be allocated.
     * @throws MappingException If there is a server error
     * @throws FileAgentJZOSException From the JZOS implementation class for this method.
     */
    public void allocateDatasetByDDname(IDataSetDefinition dsdef, String ddName) throws ZFileException,
        MappingException, FileAgentJZOSException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }


        String cmd = null;
        // A dsType of 1 is treated as non-PDS, so PDS information and the member map are set up
        // only for other types.
        boolean pds = dsdef.getDsType() != 1;

        AgentMapping mapping = new AgentMapping();

        if (!services.locateDataset(getFullName())) {
            if (hasDatasetInformation()) {
                datasetInformation.setDatasetIsNew(true);
                datasetInformation.setDatasetExists(true);
            }

            cmd = mapping.pdsMappingDDName(ddName, dsdef, location.getDataSetPrefix(), true);
            JzosUtility.executeCommand(cmd, loadTracing);
            // The first allocation creates the dataset and is freed at once. The second
            // allocation, with REUSE, reopens it under the same DD for later use.
            freeByDDname(ddName);
        }

        try {
            if (pds && hasDatasetInformation()) {
                datasetInformation.setDatasetPDSInfo();
                datasetInformation.setDatasetMemberMap();
            }
        }
        catch (Exception e) {
            throw new FileAgentJZOSException(e.getLocalizedMessage(), e);
        }

        cmd = mapping.pdsMappingDDName(ddName, dsdef, location.getDataSetPrefix(), false);
        // REUSE lets the allocation succeed when the DD name is already allocated.
        cmd = cmd + " REUSE"; //$NON-NLS-1$
        JzosUtility.executeCommand(cmd, loadTracing);

        /*
         * Finish by logging the location, and returning to the caller.
         */
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location));
        }
    }

    /**
     * frees the dataset that was allocated.
     * 
     * @param dsdef The dataset definition.
     * @throws ZFileException If an error occurs freeing the data set.
     * @throws FileAgentJZOSException From the JZOS implementation class for this method.
     * @throws MappingException
     */
    public void free(IDataSetDefinition dsdef) throws ZFileException, FileAgentJZOSException,
        MappingException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }
        AgentMapping mapping = new AgentMapping();
        mapping.pdsMapping(dsdef, location.getDataSetPrefix());
        JzosUtility.executeCommand(mapping.pdsFree(), loadTracing);
        /*
         * Finish by logging the location, and returning to the caller.
         */
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location));
        }
    }

    /**
     * frees the dataset that was allocated against ddname.
     * 
     * @param ddName The ddname.
     * @throws ZFileException If an error occurs freeing the data set.
     * @throws FileAgentJZOSException From the JZOS implementation class for this method.
     */
    public void freeByDDname(String ddName) throws FileAgentJZOSException, ZFileException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }

        // Freeing is skipped when the DD does not exist, so a double free is harmless.
        if (ZFile.ddExists(ddName)) {
            JzosUtility.executeCommand(String.format(CMD_FREE, ddName), loadTracing);
        }

        /*
         * Finish by logging the location, and returning to the caller.
         */
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location));
        }
    }

    /**
     * Frees a dd that as previously allocated against.
     * 
     * @param ddName
     */
    protected void freePF(String ddName) throws IOException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }

        try {
            JzosUtility.executeCommand(String.format(CMD_FREE, ddName), loadTracing);
        } catch (FileAgentJZOSException e) {
            if (traceLoad) {
                IDebugMessage msg = new DebugMessage(cls, mnm, true, e.getMessage(), new Object[] {});
                loadTracing.printToLog(msg.bind());
            }
        	throw new IOException(e);
        }
        /*
         * Finish by logging the location, and returning to the caller.
         */
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location));
        }

        return;
    }

    /**
     * Receive binary contents from the pc into the dataset/member
     * 
     * @param in InputStream representation of the file to update or create with
     * @throws IOException
     * @throws BinaryConverterException
     */
    public boolean receiveBinaryContents_PC(InputStream in) throws IOException, BinaryConverterException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() {}.get() : null;
        if (trace) { Debug.enter(dbg, cls, mnm, LogField.valueOf(location)); }

        boolean success = false;

        ZosBinaryConverter zosBinaryConverter = new ZosBinaryConverter();

        // Create the untransmitted version of the file.
        OutputStream out = null;
        String member = getFullName();
        String xmitFile = ZosBinaryConverter.getGeneratedFile(member);
        try {
            ZFile zFileOut = getUnderlyingZFile(JzosUtility.getSlashSlashQuotedDSN(xmitFile), WRITE_XMIT_FILE_OPTIONS);
            int buf_size = zFileOut.getLrecl();
            out = zFileOut.getOutputStream();
            copyByte(in, out, buf_size);
            out.flush();
            // Closed twice on purpose: here so that close errors surface on the success path, and
            // again in finally for the failure path.
            out.close();
            success = true;
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                if (success) {
                    success = false;
                    throw e;
                }
            }
        }

        // Runs only when writing the generated file did not throw. The method returns true
        // whatever success ends as.
        zosBinaryConverter.scmToHost(xmitFile);

        if (trace) { Debug.leave(dbg, cls, mnm, LogField.valueOf(location), LogField.valueOf(success)); }

        return true;
    }

    /**
     * create dataset and update member contents
     * 
     * @param in InputStream representation of the file to update or create with
     * @throws IOException
     * @throws BinaryConverterException
     * @throws FileSystemException
     */
    public boolean updateSpecialMemberContents(InputStream in)
        throws IOException, BinaryConverterException, FileSystemException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() {}.get() : null;
        if (trace) { Debug.enter(dbg, cls, mnm, LogField.valueOf(location)); }
        boolean success = false;

        // Create the XMITted file if required.
        String xmitFile = ZosBinaryConverter.getGeneratedFile(getFullName());
        String formatted = JzosUtility.getSlashSlashQuotedDSN(xmitFile);
        try {
            try {
            	success = createTemporaryXMITtedFile(in, formatted);
            }
            catch (FileSystemException e) {
                if (LOG.isTraceEnabled()) {
                    IDebugMessage msg = new DebugMessage(cls, mnm, true, DBG_MSG_CreateXmit, new Object[] { formatted });
                    LogUtility.logTrace(LOG, e, new String[] { msg.bind() });
                }
                throw e;
            }
            catch (IOException e) {
                if (LOG.isTraceEnabled()) {
                    IDebugMessage msg = new DebugMessage(cls, mnm, true, DBG_MSG_CreateXmit, new Object[] { formatted });
                    LogUtility.logTrace(LOG, e, new String[] { msg.bind() });
                }
                throw e;
            }

            if (success) {
                try {
                    convertXMITFile(xmitFile);
                }
                catch (BinaryConverterException e) {
                    if (LOG.isTraceEnabled()) {
                        IDebugMessage msg = new DebugMessage(cls, mnm, true, DBG_MSG_ReceiveCmd, new Object[] { xmitFile });
                        LogUtility.logTrace(LOG, e, new String[] { msg.bind() });
                    }
                    throw e;
                }
            }
        }
        finally {
            // Remove the temporary data set only if it was created.
            if (success) {
            	removeZFile(formatted);
            }
        }

        /*
         * Finish by logging whether we have a result from the transmission of the member, and then
         * return that information.
         */
        if (trace) { Debug.leave(dbg, cls, mnm, LogField.valueOf(location), LogField.valueOf(success)); }

        return success;
    }


    /**
     * Create Temporary XMITted file with which is allocated for binary
     * 
     * @param inputStream InputStream representation of the file to update/create with
     * @return Returns <b>true</b> if the file was written.
     */
    private boolean createTemporaryXMITtedFile(InputStream inputStream,
                                               String formattedMember)
                                            		throws FileSystemException, IOException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }


        boolean success = false;

        IZFile zFileOut = null;

        // Write all the contents of the passed file to the zFile
        int bufferSize = 0;
        try {
        	zFileOut = createZFile(formattedMember, WRITE_XMIT_FILE_OPTIONS);
        	bufferSize = zFileOut.getLrecl();
        	byte[] buffer = new byte[bufferSize == 0 ? 8192 : bufferSize];
        	// Write all the contents of the passed file to the temp file
        	int n = 0;
        	while (-1 != (n = readFully(inputStream, buffer, 0, bufferSize))) {
        		zFileOut.write(buffer, 0, n);
        	}

        	zFileOut.flush();
            success = true;
        }
        finally {
            try {
                if (zFileOut != null) {
                    zFileOut.close();
                }
            }
            catch (IOException e) {
                if (success) {
                    success = false;
                    throw e;
                }
            }
        }

        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location), LogField.valueOf(success));
        }

        return success;
    }

    /**
     * Get transmitted contents of this member
     * 
     * @return a Binary file InputStream
     * @throws BinaryConverterException
     */
    public InputStream transmitBinaryContents() throws BinaryConverterException, ZFileException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) {
            Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        }


        // Create the transmitted version of the file.
        String path = getFullName();
        ZosBinaryConverter zosBinaryConverter = new ZosBinaryConverter();
        String scmPath = String.format(FMT_SCM_PATH, zosBinaryConverter.hostToScm(path));

        if (LOG.isTraceEnabled()) {
            IDebugMessage msg = new DebugMessage(cls, mnm, true, DBG_MSG_ScmMember, new Object[] { scmPath });
            LogUtility.logTrace(LOG, null, new String[] { msg.bind() });
        }    

        /*
         * Finish by logging the location, and then return the inputStream to the caller.
         */
        if (trace) { Debug.leave(dbg, cls, mnm, LogField.valueOf(location)); }
        // Opened as temporary, so closing the stream deletes the transmitted copy.
        return new ZBinaryInputStream(getUnderlyingZFile(scmPath, READ_BINARY_NOSEEK), true);
    }

    /**
     * Read inputStream to outputStream
     * 
     * @param input java.io.InputStream representation of the file to read
     * @param output java.io.OutputStream representation of file to write the contents to
     * @param buffer_size the buffer size, 0 for a default buffer
     * @return the number of bytes copied
     * @throws IOException
     */

    private int copyByte(InputStream input, OutputStream output, int buffer_size) throws IOException {

        String mnm = dbg.isOn() ? new Mnm() { }.get() : null;

        if (trace) { Debug.enter(dbg, cls, mnm, LogField.valueOf(location)); }

        boolean gotline = false;
        byte[] buffer = new byte[buffer_size==0?8192:buffer_size];
        // Only the first byte of the platform line separator is used to count lines.
        byte newline = System.lineSeparator().getBytes()[0];
        int count = 0;
        int lines = 0;

        ReaderToInputStreamEE eeReader = null;
        if (input instanceof ReaderToInputStreamEE) {
            eeReader = (ReaderToInputStreamEE) input;
        }

        int n = 0;

        /*
         * Column within the current line, used to locate decoding errors.
         */
        int partial = 0;
        int errorColumn = 0;
        int errorLine = lines + 1;
        int errorPosition = 0;
        boolean endsWithNewline = false;

        if (eeReader != null) {
            while (n != -1) {

                try {
                    n = eeReader.read(buffer);
                } catch (IOException e) {

                    // A positive error position from the decoder turns the failure into
                    // EEZFileException with a line and a column. The line and column are worked
                    // out from the current buffer, starting from the lines and partial column
                    // already counted. A non-positive position rethrows the original error
                    // unchanged.
                    int cursorPositionInError = eeReader.getErrorPosition();
                    if (cursorPositionInError > 0) {
                        String errorMessage = null;

                        errorLine = lines + 1;
                        errorColumn = partial;
                        int i;
                        for (i = 0; i < cursorPositionInError - 1 && i < buffer.length; i++) {

                            if (buffer[i] == newline) {
                                errorLine++;
                                errorColumn = 0;
                            } else {
                                errorColumn++;
                            }
                        }

                        /*
                         * add one as errorColumn is incremented when checking previous character
                         */
                        errorColumn++;

                        /*
                         * Allocate, customize and log error message
                         */
                        if (e instanceof UnmappableCharacterException) {
                            errorMessage = NLS.bind(Messages.ZFileInterface_IO_1, LogField.valueOf(location), new Object[] { LogField.valueOf(errorLine), LogField.valueOf(errorColumn) });
                            LogUtility.logWarn(LOG, null, new String[] { errorMessage });
                        } else if (e instanceof MalformedInputException) {
                            errorMessage = NLS.bind(Messages.ZFileInterface_IO_2, LogField.valueOf(location), new Object[] { LogField.valueOf(errorLine), LogField.valueOf(errorColumn) });
                            LogUtility.logWarn(LOG, null, new String[] { errorMessage });
                        } else {
                            errorMessage = e.getMessage();
                        }

                        /*
                         * Add cursor error position reported by the decoder
                         */
                        errorPosition = count + cursorPositionInError;
                        throw new EEZFileException(errorMessage, e, errorLine, errorColumn, errorPosition);
                    } else {
                        throw e;
                    }

                }

                if (n == -1) {
                    if (gotline) {
                        // A final line with no trailing newline still counts as a line. An empty
                        // input leaves the count at 0 and does not save a line count.
                        if (!endsWithNewline) { 
                            lines++; // increment to count last non terminated lines.
                        }
                    }
                    break;
                }

                gotline = true;

                int gotlines = 0;
                for (int i = 0; i < n; i++) {
                    if (buffer[i] == newline) {
                        gotlines++;
                        partial = 0;
                    }
                    partial++;
                }

                endsWithNewline = (n > 0) && (buffer[n-1] == newline);

                try {

                    output.write(buffer, 0, n);
                    output.flush();
                    count += n;
                    lines += gotlines;
                }
                catch(ZFileException e) {
                    // EDC5003I from a write is analysed for a record that is too long before the
                    // original exception is rethrown.
                    if (e.getMessage().contains("EDC5003I")) {  //$NON-NLS-1$
                        catch_EDC5003I(e, count, lines, buffer, n);
                    }
                    throw e;
                }
            }
        } else {
            while (n != -1) {

                n = input.read(buffer);
                if (n == -1) {
                    if (gotline) {
                        if (!endsWithNewline) { 
                            lines++; // increment to count last non terminated lines.
                        }
                    }
                    break;
                }

                gotline = true;
                int gotlines = 0;

                for (int i = 0; i < n; i++) {
                    if (buffer[i] == newline) {
                        gotlines++;
                    }
                }

                endsWithNewline = (n > 0) && (buffer[n-1] == newline);

                try {
                    output.write(buffer, 0, n);
                    output.flush();
                    count += n;
                    lines += gotlines;
                }
                catch(ZFileException e) {
                    if (e.getMessage().contains("EDC5003I")) {  //$NON-NLS-1$
                        catch_EDC5003I(e, count, lines, buffer, n);
                    }
                    throw e;
                }
            }
        }

        /*
         * If something was read, remember the number of lines for the later statistics update.
         */
        if (gotline) { 
            // The line count is saved so that the statistics update after the write does not need
            // to reopen the member.
            memberLines = lines; 
        }
        
        if (trace) { Debug.leave(dbg, cls, mnm, LogField.valueOf(location), LogField.valueOf(lines)); }
        
        return count;
    }


    /**
     * Called when EDC5003I received from ZFile.write
     * @param buffer read bytes 
     * @param read length of read bytes 
     * 
     * @throws ZFileException
     * @throws EEZFileException + Verbose logging
     */
    private void catch_EDC5003I(ZFileException original, int alreadyRead, int lines, byte[] buffer, int read) throws ZFileException, EEZFileException {
        String mnm = dbg.isOn() ? new Mnm() { }.get() : null;
        if(debug) { Debug.error(dbg, cls, mnm, LogField.valueOf(location));   }           

        int lrecl=0;

        try {
            PDSInfo info = getPDSInfo();
            lrecl = info.getLrecl();
        } catch (PDSManagerException e) {
            if(LOG.isDebugEnabled()) {
                IDebugMessage msg = new DebugMessage(cls, mnm, true, DBG_MSG_UnableToCheckNL, new Object[] {location});
                LogUtility.logDebug(LOG, e, new String[] {msg.bind(), original.getMessage()});
            }
            throw original;
        }


        /*
         * No check if we don't know the lrecl of the dataset.
         */
        if (lrecl != 0) {
            int errorColumn = 0;
            int errorLine = lines;
            int errorPosition = 0;
            int start = 0;

            for (int i = 0; i < read; i++) {

                // Each 0x15 byte is taken as a record boundary. A gap between two boundaries
                // greater than LRECL is reported as a record that is too long at that column.
                // Without a known LRECL, the original error is rethrown unchanged.
                if (buffer[i] == 0x15) {

                    if ((i - start) > lrecl) { 
                        errorColumn = i;
                        errorPosition = alreadyRead + i - 1 ;
                        String errorMessage = NLS.bind(Messages.ZFileInterface_IO_3, LogField.valueOf(location), new Object[] { LogField.valueOf(errorLine), LogField.valueOf(errorColumn) });
                        throw new EEZFileException(errorMessage, original, errorLine, errorColumn, errorPosition);
                    }

                    start = i;
                }
            }
        }

        // When no long record is found, the original write error is propagated.
        throw original;
    }

    public java.lang.String getFullName() {
        return location.toString();
    }

    /**
     * @param name
     * @return Quoted name
     */
    private String getQuotedName(String name) {
        String fName = name;
        StringBuffer sb = new StringBuffer();
        sb.append("//'");   //$NON-NLS-1$
        sb.append(fName);
        sb.append("'");     //$NON-NLS-1$
        return sb.toString();
    }

    private IISPFStatistics memberStatistics;
    
    /**
     * Get the ISPF Satistics information for this member
     * 
     * @return IISPFStatistics the Statistics information for the PDS member, or null if unavailable.
     */
    protected IISPFStatistics getMemberStatistics() {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() { }.get() : null;
        if (trace) { Debug.enter(dbg, cls, mnm, LogField.valueOf(location)); }
        IISPFStatistics result = null;
        ISPFStatistics stats = null;

        /*
         * Fill in the member statistics information, if it hasn't been already.
         */
        if (memberStatistics != null) {
            result = memberStatistics;
        } else {
            if (isMember()) {
                try {
                    try {
                        // An undefined record format makes a second attempt with the extra flag.
                        // SCMEE_SKIP_SSI_CHECK skips that retry and leaves the statistics null.
                        stats =
                                new ISPFStatistics(location.getDatasetName(), location.getMember());
                    } catch (UndefinedRecordFormatException e2) {
                        if (!ZFileInterface.SCMEE_SKIP_SSI_CHECK) {
                            stats =
                                    new ISPFStatistics(location.getDatasetName(), location.getMember(),
                                        true);
                        }
                    }
                } catch (Exception e2) {
                    // Any failure to read statistics is logged at info level only, and null is
                    // returned, so callers must handle missing statistics.
                    if (LOG.isInfoEnabled()) {
                        IDebugMessage msg = new DebugMessage(cls, mnm, true, DBG_MSG_UnableToGetStats, new Object[] {getFullName()});
                        LogUtility.logInfo(LOG, e2, new String[] {msg.bind()});
                    }
                }

                if (stats != null) {
                    result = new ISPFStatisticsWrapper(stats);
                    // Cached per instance. reinitialize clears it after a remove or rename so that
                    // stale statistics are not reused.
                    memberStatistics = result;
                    if (debug) {
                        Debug.debug(dbg, cls, new Mnm(){}.get(), LogField.valueOf(location), "New");
                    }
                }
            }
        }
        
        
        /*
         * Finish by logging the location's statistics for this member, and returning to the caller.
         */
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location), LogField.nonNull(result));
        }
        return result;
    }

    /**
     * get member names from the PDS
     * 
     * @return List list of the member names as string.
     * @throws IOException
     */
    public java.util.List<String> getMemberNames() throws IOException {

        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() { }.get() : null;
        if (trace) { Debug.enter(dbg, cls, mnm, LogField.valueOf(location)); }

        List<String> result = new ArrayList<String>();
        PdsDirectory dir = null;
        try {
            // The name is quoted as a full dataset name, so no user prefix is added.
            dir = new PdsDirectory(getQuotedName(getFullName()));
            Iterator iter = dir.iterator();
            while (iter.hasNext()) {
                PdsDirectory.MemberInfo info = (PdsDirectory.MemberInfo) iter.next();
                result.add(info.getName());
            }
        }
        finally {
            if (dir != null) {
                dir.close();
            }
        }
        
        /*
         * Finish by logging the member names, and returning to the caller.
         */
        if (trace) { Debug.leave(dbg, cls, mnm, LogField.valueOf(location), LogField.valueOf(result)); }
        return result;
    }

    /**
     * determined if member is U recfm type
     * 
     * @return boolean true if recfm = U, i.e. the member has special binary contents
     * @throws PDSManagerException
     * @throws FileSystemException
     * @throws ZFileException
     */
    public boolean isSpecialBinary() throws PDSManagerException, FileSystemException, ZFileException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() { }.get() : null;
        if (trace) { Debug.enter(dbg, cls, mnm, LogField.valueOf(location)); }

        boolean result = false;
        if (isMember()) {
            if (hasDatasetInformation() && datasetInformation.hasDatasetPDSInfo()) {
                // Only an exact "U" format counts as special binary.
                if ("U".equals(datasetInformation.getDatasetPDSInfo().getRecfm())) { //$NON-NLS-1$
                    result = true;
                }
            }
            else {
                try {
                    PDSInfo info = getPDSInfo();
                    if ("U".equals(info.getRecfm())) { //$NON-NLS-1$
                        result = true;
                    }
                }
                catch (PDSManagerException e) {
                    if (LOG.isTraceEnabled()) {
                        IDebugMessage msg = new DebugMessage(cls, mnm, true, DBG_MSG_UnableToGetPdsCh, new Object[] {location, e.getMessage()});
                        LogUtility.logTrace(LOG, e, new String[] {msg.bind()});
                    }

                    throw e;
                }
            }
        }
        /*
         * Finish with the result.
         */
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location), LogField.valueOf(result));
        }

        return result;
    }

    /**
     * Static factory method to create ZFileInterface implementation instances.
     * 
     * @return ZFileInterface implementation instance
     */
    public static ZFileInterface createZFileInterface(
        DataSetLocation location,
        IFileStorage storage,  
        SCMEELoadTracing lt)
        throws FileSystemException {
        // Simulation mode swaps in the simulated subclass, so callers need not check the flag
        // themselves.
        if (MVSStorageManager.SIMULATION_ENABLED) {
            return new SimulatedZFileInterface(location, storage, lt);
        } else {
            return new ZFileInterface(location, storage, lt);
        }
    }

    /**
     * Convert XMIT File to the HOST side.
     * 
     * @param xmitFile File name to convert
     * @exception BinaryConverterException Thrown if conversion failed for some reason
     */
    protected void convertXMITFile(String xmitFile) throws BinaryConverterException {
        ZosBinaryConverter zosBinaryConverter = new ZosBinaryConverter();
        zosBinaryConverter.scmToHost(xmitFile);
    }

    /**
     * Remove dataset by given formatted name.
     * 
     * @param formatted formatted dataset name
     * @throws ZFileException
     */
    protected void removeZFile(String formatted) throws ZFileException {
        ZFile.remove(formatted);
        reinitialize();
    }

    /**
     * Clears every cached value for this member, including the shared dataset information entries,
     * because the member's contents or name changed. The datasetInformation reference is then
     * dropped so that later calls read fresh values.
     */
    private void reinitialize() {
        memberLines = null;
        memberStatistics = null;

        if (datasetInformation != null) {
            datasetInformation.getDatasetMemberMap().remove(location.getMember());
            datasetInformation.getDatasetMembers().remove(location.getMember());
            datasetInformation = null;
        }
    }

    /**
     * Creates zFile with the passed location name and open options
     * 
     * @param formattedMember full disposition name
     * @param options java.lang.String open options
     * @return ZFile based on the ZFileWrapper
     * @throws ZFileException
     */
    protected IZFile createZFile(String formattedMember, String options) throws ZFileException {

        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() { }.get() : null;
        if (trace) { Debug.enter(dbg, cls, mnm, LogField.valueOf(location)); }
        IZFile zFile = null;

        ZFileWrapper wrapper = null;
        try {
        	wrapper = new ZFileWrapper(formattedMember, options, dbg);
        } catch (ZFileException e) {
        	if (traceLoad) {
        		IDebugMessage msg = new DebugMessage(cls, mnm, true, e.getMessage(), new Object[] {});
        		loadTracing.printToLog(msg.bind());
        	}
            throw e;
        }

        /*
         * Finish by logging the location information, and returning to the caller.
         */
        if (trace) { Debug.leave(dbg, cls, mnm, LogField.valueOf(location)); }

        return (IZFile) wrapper;
    }

    /**
     * Get the actual ZFile for the basic ZFile operations.
     * 
     * @param formattedMember
     * @param options
     * @return
     * @throws ZFileException
     */
    private ZFile getUnderlyingZFile(String formattedMember, String options) throws ZFileException {
        ZFileWrapper zFile = (ZFileWrapper)createZFile(formattedMember, options);
        return zFile.getUnderlyingZFile();
    }

    /**
     * Gets the InputStream using ZFile
     * 
     * @param member the quoted member name to read from
     * @param options the open options
     * @return InputStream
     * @throws ZFileException
     */
    protected InputStream getInputStream(String member, String options) throws ZFileException {
        return getUnderlyingZFile(member, options).getInputStream();
    }

    /**
     * Gets the OutputStream using ZFile
     * 
     * @param formattedMember the member name to write to
     * @param options the open options
     * @return OutputStream
     * @throws ZFileException
     */
    protected OutputStream getOutputStream(String formattedMember, String options) throws ZFileException {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() { }.get() : null;
        if (trace) { Debug.enter(dbg, cls, mnm, LogField.valueOf(location)); }
        OutputStream out = getUnderlyingZFile(formattedMember, options).getOutputStream();

        /*
         * Finish with the outputStream to where the contents will be written.
         */
        if (trace) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location), LogField.nonNull(out));
        }

        return out;
    }


    
    protected PDSInfo getPDSInfo() throws PDSManagerException {
        PDSInfo result;
        if (hasDatasetInformation() && datasetInformation.hasDatasetPDSInfo()) {
            result = datasetInformation.getDatasetPDSInfo();
        }
        else {
            // A member's characteristics are looked up on its parent dataset. The result is cached
            // in the dataset information when that exists.
            result =
                PDSUtility.getPDSCharacteristics(((ILocation) (isMember() ? location.getParent()
                    : location)).toOSString());
            if (hasDatasetInformation()) {
                datasetInformation.setDatasetPDSInfo(result);
            }
        }

        /*
         * Finish with the retrieved PDSInfo object.
         */
        if (trace) {
            Debug.inout(dbg, cls, new Mnm() { }.get(), LogField.valueOf(location));
        }
        return result;
    }

    /**
     * Convenience method.
     * 
     * @see #SOSIConversionNeeded(String, DataSetLocation, IDebugger)
     * @param localEncoding String
     * @return boolean
     */
    public static boolean SOSIConversionNeeded(String localEncoding) {
        return SOSIConversionNeeded(localEncoding, null, new Debugger());
    }

    /**
     * Check whether the localEncoding requires SOSI conversion. SOSI conversion is needed for
     * double byte code pages where the SO and SI bytes interfere with the multiple byte
     * representation.
     * 
     * @param localEncoding String representing the encoding
     * @return boolean representing should SOSI conversion be performed.
     */
    public static synchronized boolean SOSIConversionNeeded(
        String localEncoding,
        DataSetLocation location,
        IDebugger dbg) {
        /*
         * Initialize variables to be used as needed.
         */
        String mnm = dbg.isOn() ? new Mnm() { }.get() : null;
        if (dbg.isTrace()) { Debug.enter(dbg, cls, mnm, LogField.valueOf(location)); }

        /*
         * Handle disabled SOSI conversion if requested - the rest of the method doesn't matter.
         */
        if (SCMEE_SOSI_CONVERSION_DISABLED) { return false; }

        // Built once, under the static lock, from the predefined code pages the VM supports plus
        // any colon-separated names in SOSICP. Names are uppercased and compared in their
        // canonical form. Later changes to SOSICP are not seen.
        if (codePage4ExtraSOSIProcessing == null) {
            /*
             * Initialise tables.
             */
            ArrayList<String> checkedCharsets = new ArrayList<String>(predefinedDBCScodepages.size());

            /*
             * Get the names of the codepages that are supported by the VM.
             */
            for (String charsetName : predefinedDBCScodepages) {
                try {
                    checkedCharsets.add(Charset.forName(charsetName).name());
                }
                catch (IllegalCharsetNameException e1) {
                    /*
                     * Will never happen as all codepages are fixed names.
                     */
                }
                catch (UnsupportedCharsetException e2) {
                    if (LOG.isDebugEnabled()) {
                        IDebugMessage msg = new DebugMessage(cls, mnm, true, DBG_MSG_CHARSET_NS,
                            new Object[] { charsetName });
                        LogUtility.logDebug(LOG, e2, new String[] { msg.bind() });
                    }
                }
            }
            codePage4ExtraSOSIProcessing = new HashSet<String>(checkedCharsets);

            /*
             * Will check also what additional code pages we need to take care of honouring env.
             * variable 'SOSICP'. Example: setenv SOSICP x-IBM834:x-IBM933
             */
            String value = System.getenv("SOSICP"); //$NON-NLS-1$
            if (value != null) {
                StringTokenizer st = new StringTokenizer(value, ":"); //$NON-NLS-1$
                String charsetName = null;
                while (st.hasMoreElements()) {
                    try {
                        charsetName = ((String) st.nextElement()).trim().toUpperCase();
                        codePage4ExtraSOSIProcessing.add(Charset.forName(charsetName).name());
                    }
                    catch (IllegalCharsetNameException e1) {
                        /*
                         * Need to report, but shouldn't fail.
                         */
                        if (LOG.isDebugEnabled()) {
                            IDebugMessage msg = new DebugMessage(cls, mnm, true, DBG_MSG_CODEPAGE, new Object[] { charsetName });
                            LogUtility.logDebug(LOG, e1, new String[] { msg.bind() });
                        }
                    }
                    catch (UnsupportedCharsetException e2) {
                        if (LOG.isDebugEnabled()) {
                            IDebugMessage msg = new DebugMessage(cls, mnm, true, DBG_MSG_CHARSET_NS, new Object[] { charsetName });
                            LogUtility.logDebug(LOG, e2, new String[] { msg.bind() });
                        }
                    }
                }
            }
        }

        /*
         * Determine needed flag.
         */
        boolean needed = codePage4ExtraSOSIProcessing.contains(Charset.forName(localEncoding.trim().toUpperCase()).name());

        /*
         * Display log information if required, and return whether SOSI conversion is needed.
         */
        if (LOG.isDebugEnabled()) {
            IDebugMessage msg = new DebugMessage(cls, mnm, true, DBG_MSG_SOSI_Needed, new Object[] {localEncoding, needed});
            LogUtility.logDebug(LOG, null, new String[] { msg.bind() });
        }

        if (dbg.isTrace()) {
            Debug.leave(dbg, cls, mnm, LogField.valueOf(location), LogField.valueOf(needed));
        }
        return needed;
    }

    /**
     * @return the datasetInformation
     */
    public final IDataSetInformation getDatasetInformation() {
        return datasetInformation;
    }

    /**
     * @return boolean for datasetInformation null
     */
    public final boolean hasDatasetInformation() {
        if (datasetInformation != null) {
            return true;
        }
        return false;
    }

    /**
     * @param datasetInformation the datasetInformation to set
     */
    public final void setDatasetInformation(IDataSetInformation datasetInformation) {
        this.datasetInformation = datasetInformation;
        if (trace) {
            Debug.inout(dbg, cls, new Mnm() {
            }.get(), LogField.valueOf(location), LogField.nonNull(datasetInformation));
        }
    }

    /**
     * @return boolean for datasetInformation in cache
     */
    public final boolean hasDatasetInformationCached() {
        return DataSetInformationCache.getInstance().getMap().containsKey(location.getDatasetName());
    }

    private IDataSetInformation datasetInformation;
    private Integer memberLines = null;

    /**
     * Determine whether the specified data set exists.
     * 
     * @return Returns <b>true</b> if the data set exists.
     * @throws ZFileException If checking the existence fails.
     */
    public final boolean datasetExists() throws ZFileException {
        /*
         * Get the existing information for the dataset.
         */
        boolean result = datasetInformation != null ?
            datasetInformation.isDatasetExists() :
            exists();

        /*
         * Finish with the result from checking if the dataset exists.
         */
        return result;
    }

    /**
     * Conditional write of a string to the log.
     *
     * @param s String to write to the log.
     */
    protected void logLoadTrace(String s) {
        if (traceLoad) {
            loadTracing.printToLog(s);
        }
    }
}
