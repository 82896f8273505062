/*
 * Routes the text output of a CLI program, line by line, to the audit log or the fabric log. log
 * cuts the text at each newline and passes every complete line to logOneLine, which reads a
 * severity letter at a fixed offset past the program name and dispatches on it.
 */
package com.ibm.rdm.sspt.fabric.commonInterface;

import com.ibm.rdm.sspt.fabric.FabricLogger;
import com.ibm.rdm.sspt.log.SSPTAuditLog;
import com.ibm.rdm.sspt.log.SSPTLogFactory;

import org.apache.commons.logging.Log;

public class FabricCliLogHandler
{


	private static Log log =SSPTLogFactory.getLog(com.ibm.rdm.sspt.fabric.commonInterface.FabricCliLogHandler.class.getName());

	public void log (String prog, String logFile)
	{
		String tmpString = logFile;
		
		log.trace("log - enter");
		// A null logFile logs nothing, and text after the last newline is dropped.
		while(tmpString != null)
		{
			int a1 = tmpString.indexOf("\n");
			if (a1 >= 0)
			{
				String line = tmpString.substring(0, a1);
				log.debug("log -line: " + line);
				logOneLine(prog, line);
				try
				{
					tmpString = tmpString.substring(a1+1);
				}
				catch(Exception e)
				{
					log.warn("log -Exception:" + e.getMessage());
					break;
				}
				
			}
			else
				break;
		}
			
		log.trace("log- exit");
	}
	
	private final void logOneLine(String prog, String line)
	{
		String severity;
		log.trace("logOneLine -enter");
		int i = prog.length();
		if((line != null)&&(!line.equals("")))
		{
			try{
				// the severity letter follows the program name; the message starts after it
				severity = line.substring(i+3, i+4);
				log.debug("logOneLine - severity is : " + severity);
				// The offsets depend on the program name's length: for a prog of length 3,
				// severity is the character at index 6 and the message starts at index 10.
				String message = line.substring(i+7);	
					
				if (severity.equals("A"))
					SSPTAuditLog.log(message);	
				else if (severity.equals("T")||severity.equals("I")||severity.equals("W")||severity.equals("E"))
					FabricLogger.log(prog, severity,message);
				else
					log.warn("logOneLine - The severity is unknow and the line is: " + line);
			}

			catch(Exception e){
				// A line too short for these offsets throws here and is skipped with a warning.
				log.warn("logOneLine -Exception:" + e.getMessage());
			}
		}
		
		log.trace("logOneLine -exit");
		
	}

}
