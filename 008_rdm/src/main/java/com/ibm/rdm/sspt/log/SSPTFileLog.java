package com.ibm.rdm.sspt.log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Appends log lines to a single file shared by all instances of this class.
 */
public class SSPTFileLog extends SSPTSimpleLog {

    /**
     * File where SSPT log messages are written to
     */
    private static FileOutputStream SSPTLogFile = null;
    /**
     * Name of the file where the logs for SSPT are written to
     */
    private static final String SSPTLogName = "c:\\SSPT.log";
    /**
     * Each line is flushed right away so entries survive an abrupt stop, at the cost of one write
     * per message.
     */
    protected void writeLogMessage(StringBuffer lMsg) {
        lMsg.append("\n");
        try {
            // If the static open failed, the stream is null and every write lands in the catch and
            // prints to stderr.
            SSPTLogFile.write(lMsg.toString().getBytes());
            SSPTLogFile.flush();
        } catch (Exception e) {
            // Print exception to stderr if log writing fails
            e.printStackTrace();
        }
    }
    public SSPTFileLog(String lLogName) {
        super(lLogName);
        setLevel(SSPTSimpleLog.LOG_LEVEL_ALL);
    }
    static {
        try {
            // Opened once per class load in append mode; a failure is only printed, and the class
            // still loads.
            SSPTLogFile = new FileOutputStream(SSPTLogName,true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

}
