/*
 * Sends the simple log's already-formatted messages to TWGRas under one fixed constant, with error
 * and fatal going to TWGRas.error and trace, debug, info and warn going to TWGRas.debug.
 */
package com.ibm.rdm.sspt.log;

import com.tivoli.twg.log.TWGRas;

public class SSPTDirectorLog extends SSPTSimpleLog {
    protected void writeDebugMessage(StringBuffer lMsg) {
        TWGRas.debug(4294967296L, lMsg.toString());
    }
    protected void writeErrorMessage(StringBuffer lMsg) {
        TWGRas.error(4294967296L, lMsg.toString());        
    }
    protected void writeFatalMessage(StringBuffer lMsg) {
        TWGRas.error(4294967296L, lMsg.toString());
    }
    protected void writeInfoMessage(StringBuffer lMsg) {
        TWGRas.debug(4294967296L, lMsg.toString());                
    }
    protected void writeTraceMessage(StringBuffer lMsg) {
        TWGRas.debug(4294967296L, lMsg.toString());
    }
    protected void writeWarnMessage(StringBuffer lMsg) {
        TWGRas.debug(4294967296L, lMsg.toString());
    }

    public SSPTDirectorLog(String lLogName) {
        super(lLogName);
        // Level ALL (0) lets every message through, because isLevelEnabled passes any level at or
        // above the current one.
        setLevel(SSPTSimpleLog.LOG_LEVEL_ALL);
    }
}
