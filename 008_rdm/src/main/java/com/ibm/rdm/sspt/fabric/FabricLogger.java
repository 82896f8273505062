/*
 * Routes a message by one-letter severity: "A" goes bare to the audit log; "T", "I", "W" and "E"
 * go to this class's log at the matching level, prefixed with the source and severity. Any other
 * value is dropped, and a null severity throws.
 */
package com.ibm.rdm.sspt.fabric;

import com.ibm.rdm.sspt.log.SSPTAuditLog;
import com.ibm.rdm.sspt.log.SSPTLogFactory;

import org.apache.commons.logging.Log;

public class FabricLogger {
	private static Log log = SSPTLogFactory.getLog(FabricLogger.class.getName());

	public static void log(String s, String severity, String msg) {
		if (severity.equals("A")){
			SSPTAuditLog.log(msg);
			
		} else if (severity.equals("T")) {
		
			log.trace(s + ".sev(" + severity + "): " + msg);
		
		} else if (severity.equals("I")) {
		
			log.info(s + ".sev(" + severity + "): " + msg);
		
		} else if (severity.equals("W")) {
		
			log.warn(s + ".sev(" + severity + "): " + msg);
		
		} else if (severity.equals("E")) {
		
			log.error(s + ".sev(" + severity + "): " + msg);
		
		}
	}
	

}
