/*
 * Drains an input stream on its own thread, writing each line to the trace log with the type label
 * as a prefix, until end of stream.
 */
package com.ibm.rdm.sspt.storage.fasttInterface;

import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.commons.logging.Log;

/**
 * This thread reads a stream line by line and traces each line
 */
class StreamParserThread extends Thread {
	InputStream 			is;
	String 					type;
	private Log log = SSPTLogFactory.getLog(StreamParserThread.class.getName());
	
	StreamParserThread(InputStream is, String type)
	{
		this(is, type, null);
	}
	
	StreamParserThread(InputStream is, String type, OutputStream redirect)
	{
		this.is = is;
		this.type = type;
	}
	
	public void run()
	{
		try
		{
			InputStreamReader isr = null;
			BufferedReader br = null;
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			String line=null;
			// Reading until null keeps the stream emptied, so the writing side is not left waiting
			// on a full stream.
			while ( (line = br.readLine()) != null)
            {
				// here we only output to the trace log
				log.trace(type + '>' + line);
            }
			isr.close();
			log.debug("Stream Parser Thread " + type + " ended");
        } catch (IOException ioe)
            {
              // A read failure only prints the stack trace and ends the thread; the close above is
              // skipped in that case.
              ioe.printStackTrace();
        }
    }	
}
