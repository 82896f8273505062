package com.ibm.teamz.fileagent.internal.jzos;

import com.ibm.jzos.RcException;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.ibm.jzos.ZUtil;
import com.ibm.team.enterprise.scmee.common.SCMEELoadTracing;
import com.ibm.teamz.fileagent.internal.logging.LogUtility;
import com.ibm.teamz.fileagent.internal.messages.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/**
 * 
 * Wrapper class for JZOS methods.
 * When the system property below is set, system symbol substitution is skipped:
 *   -Dscmee.simulate
 *
 */

public class JzosUtility {

    /**
     * Read once when the class loads, so the property must be set at JVM start; only its presence
     * counts, and any value, even an empty one, turns simulation on.
     */
    public static final boolean SIMULATION_ENABLED = System.getProperty("scmee.simulate") != null;
    private static final Log LOG = LogFactory.getLog(JzosUtility.class);

    
    static {
        // The private constructor has an empty body, so creating an instance here has no effect
        // beyond running that constructor once.
        new JzosUtility();
    }
    
    private JzosUtility() {
    }

    
    /**
     * Utility to get data set high level qualifier (HLQ)
     * 
     * @return The TSO prefix.
     */
    public static String getDefaultHLQ() {
        return ZFile.getDefaultHLQ();
    }

    /**
     * Execute the specified command against the local server.
     * 
     * @param cmd TSO command to execute.  It must include the ATTR quoted.
     * @param lt An instance of the SCMEELoadTracing class.
     * 
     * @throws FileAgentJZOSException
     */
    public static void executeCommand(String cmd, SCMEELoadTracing lt ) throws FileAgentJZOSException {

        
        try {

            // Add the msg(1) to attempt to get better error messages.
            
            cmd += " msg(1)";
            
            LogUtility.logTrace(LOG, null, new String[] {"JzosUtility.executeCommand: ", cmd});

            if (lt != null) {
                lt.printToLog(NLS.bind(Messages.JzosUtility_logging_1, cmd));                
            }

            // Returns normally only when the command succeeds; an RcException from JZOS is logged
            // and rethrown below as FileAgentJZOSException.
            ZFile.bpxwdyn(cmd);
            return;
        } catch (RcException rce) {
            LogUtility.logTrace(LOG, rce, new String[] { cmd });
            if (lt != null) {
                lt.printToLog(NLS.bind(Messages.JzosUtility_logging_1, cmd));
                lt.printToLog(rce.getMessage());
            }
            
            // The original RcException is kept as the cause so its return-code detail is not lost
            // to the caller.
            throw new FileAgentJZOSException(cmd, rce);
        } 
    }

    /**
     * Utility to check whether the data set or PDS already exists.
     * 
     * @param dsName Data set name.
     * @param prefix Optional prefix to put in front of the data set name.
     * @return True if it exists.
     * @throws FileAgentJZOSException
     */
    public static boolean dataSetAlreadyExists(String dsName, String prefix) throws FileAgentJZOSException {

        // Always overwritten by ZFile.exists or bypassed by the throw, so the initial true is
        // never returned.
        boolean result = true;

        String pdsName = dsName;
        // A null, empty or blank prefix leaves the name unqualified; otherwise "TEST" with prefix
        // "USER" becomes "USER.TEST".
        if (prefix != null && prefix.trim().length() != 0) {
            pdsName = prefix + "." + dsName;
        }

        // The quotes stop z/OS from adding the TSO prefix to the name; see getSlashSlashQuotedDSN.
        String quotName = getSlashSlashQuotedDSN(pdsName);

        LogUtility.logTrace(LOG, null, new String[] { ">>allocPDS==DataSet: " + dsName + " pdsName: " + pdsName
                + " quoteName: " + quotName + "exists?" });

        try {
            result = ZFile.exists(quotName);
        } catch (ZFileException zfe) {
            LogUtility.logTrace(LOG, zfe, new String[] { zfe.toString() });
            throw new FileAgentJZOSException(zfe);
        }

        LogUtility.logTrace(LOG, null, new String[] { result ? "-- exists!" : "-- doesn't exist!" });

        return result;
    }
    

    /**
     * @param pdsName Data set name.
     * @return The data set name in the form //'name'.
     */
    public static String getSlashSlashQuotedDSN(String pdsName) {
        // For "USER.TEST" this gives //'USER.TEST'. The name is wrapped as given and is not
        // checked or trimmed.
        return "//'" + pdsName + "'";
    }
    
    
    /**
     * Swap in values of system symbols e.g. &LIBPRFX
     * 
     * @param s Text that may contain system symbols.
     * @return The substituted text, or the input if nothing was substituted.
     */
    public static String substituteSystemSymbols(String s) {
        
        // Returns early in simulation mode, for null or empty text, and when there is no '&' to
        // substitute, so JZOS is called only when a symbol could be present.
        if (SIMULATION_ENABLED || s == null || s.isEmpty() || s.indexOf('&') == -1) {
            return s;
        }
        
        String ss = ZUtil.substituteSystemSymbols(s);
        
        // A null or empty result falls back to the original text, so callers never get null back
        // for non-null input.
        if (ss != null && !ss.isEmpty()) {
            return ss;
        } else {
            return s;
        }
    }


 
}
