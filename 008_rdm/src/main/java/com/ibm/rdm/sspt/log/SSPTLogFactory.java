package com.ibm.rdm.sspt.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogConfigurationException;
import org.apache.commons.logging.impl.LogFactoryImpl;

/**
 * Picks the Log class used for every SSPT log by overriding getLogClassName().
 */
public class SSPTLogFactory extends LogFactoryImpl {

    /**
     * Class name for the simple log SSPTSimpleLog
     */
    private static final String simpleLogClassName = "com.ibm.rdm.sspt.log.SSPTSimpleLog";
    /**
     * Class name for the file log SSPTFileLog
     */
    private static final String fileLogClassName = "com.ibm.rdm.sspt.log.SSPTFileLog";
    /**
     * Class name for the director log SSPTDirectorLog
     */
    private static final String directorLogClassName = "com.ibm.rdm.sspt.log.SSPTDirectorLog";
    /**
     * Name of the class to be instantiated for the log
     * 
     * @see SSPTSimpleLog
     * @see SSPTDirectorLog
     * @see SSPTFileLog 
     */
    private static String logClassName = null;
    
    /**
     * Singleton instance of the class
     */
    private static SSPTLogFactory logFactoryInstance = null; 
    
    /**
     * Retrieve a log with the given name
     *  
     * @param name Name of the log to be retrieved
     * @return Log instance with the requested name
     * @throws LogConfigurationException
     */
    public static Log getLog(String name) throws LogConfigurationException {
        // Each call goes through LogFactoryImpl.getInstance, which builds the log from the class
        // named by logClassName.
        return logFactoryInstance.getInstance(name);
    }
    /**
     * @see org.apache.commons.logging.impl.LogFactoryImpl#getLogClassName()
     */
    protected String getLogClassName() {
        // Replaces LogFactoryImpl's own class discovery with the choice fixed in the static block.
        return logClassName;
    }
    static {
        //Set the type of log to use here
        int logTypeInt=1;
        // logTypeInt is fixed at 1, so the TWGRas-backed log is always chosen; 2 selects stderr
        // and 3 selects the file log.
        switch (logTypeInt) {
        case 1: {
            logClassName=directorLogClassName;
            break;
        }
        case 2: {
            logClassName=simpleLogClassName;
            break;
        }
        case 3: {
            logClassName=fileLogClassName;
            break;
        }
        }
        // Created after logClassName is set so getLogClassName() never returns null for this
        // instance.
        logFactoryInstance= new SSPTLogFactory();
    }

}
