/*
 * Formats an error message and an optional exception as UTF-8 text into an output stream or a
 * string, and percent-encodes strings for use in URLs. The four-argument writeError does the
 * writing; the three-argument form passes the process service log, and getErrorString writes into
 * an in-memory buffer and decodes it.
 */
package com.ibm.team.process.internal.service.util;

import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.serialize.StackUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ErrorUtil {
	
    private static final String PLUGIN_ID = "com.ibm.team.process.service";

    public static void writeError(OutputStream output, String message, Exception exception) throws TeamRepositoryException {
        writeError(output, message, exception, LogFactory.getLog(PLUGIN_ID));
    }
	
	/**
	 * Writes the message, then a blank line only when both a message and an exception are present,
	 * then either the full stack trace or, when StackUtil asks to avoid serializing exceptions,
	 * the text from formatNoStackTrace. The PrintStream is closed at the end, which also closes
	 * the caller's stream.
	 */
	public static void writeError(OutputStream output, String message, Exception exception, Log log) throws TeamRepositoryException {
		PrintStream printStream = new PrintStream(output);
		try {
		    if (message != null)
		        printStream.write(message.getBytes("UTF-8")); //$NON-NLS-1$
		    if (exception != null) {
		        if (message != null)
		            printStream.write("\n\n".getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		        
		        if (!StackUtil.shouldAvoidSerializingExceptions()) { 
		            exception.printStackTrace(printStream);
		        } else {   		            
		            printStream.append(StackUtil.formatNoStackTrace(exception, log, null));	
		            // For a canceled operation the stack trace is emptied before printing, so only
		            // the exception's header line and any causes appear; this changes the
		            // exception object itself.
		            if (exception instanceof TeamOperationCanceledException) {
		                exception.setStackTrace(new StackTraceElement[0]);
		                printStream.write("\n\n".getBytes("UTF-8"));  //$NON-NLS-1$//$NON-NLS-2$
		                exception.printStackTrace(printStream);
		            }
		        }
		    }
		} catch (IOException e) {
			// PrintStream.write(byte[]) is declared to throw IOException, so the exception is
			// wrapped here.
			throw new TeamRepositoryException(e);
		} finally {
			printStream.close();
		}		
	}

    public static String getErrorString(String message, Exception exception, Log log) throws TeamRepositoryException {   
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after
        // writeError has closed it.
        writeError(output, message, exception, log);
        try {
            return new String(output.toByteArray(), "UTF-8"); //$NON-NLS-1$
        }
        catch (UnsupportedEncodingException e) {
            throw new TeamRepositoryException(e);
        }
    }
    
    public static String encodeString(String str) throws UnsupportedEncodingException {
        // A null input yields the literal text "<null>" and is not encoded.
        if (str == null)
            return "<null>"; //$NON-NLS-1$
        String encoded = URLEncoder.encode(str, "UTF-8"); //$NON-NLS-1$
        // URLEncoder turns spaces into "+" and a literal "+" into "%2B", so this replacement
        // changes only spaces; for example, "a b+c" becomes "a%20b%2Bc".
        encoded = encoded.replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
        return encoded;
    }
}
