/*
 * Records the time between paired start and end calls and streams each finished pair as one
 * comma-separated line to a TCP client. A single instance is built when the class loads, and its
 * background thread listens on the port named by the rrs.logport system property, keeping the most
 * recently accepted connection in socket. captureStart hands out a numeric token and stores the
 * start time and parameters under it. captureEnd consumes that token and passes both times and
 * both parameter sets to writeToFile, which drops the line when no client is connected.
 */
package com.ibm.rdm.fronting.server.common.log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class HttpLogService implements Runnable {

	// the listening socket
	private ServerSocket server = null;
	
	/**
	 * Keeps the accept loop in run going; nothing shown sets it to false.
	 */
	private boolean isActive=true;
	/**
	 * Set once by start, so a repeated start call does not launch a second listener thread.
	 */
	private Thread thread;
	
	// the name of the service
	private static final String SERVICE_NAME = "Requisite Composer Command Service";
	
	// singleton instance
	private static HttpLogService INSTANCE = getService();
	//port
	private static String LOG_PORT = System.getProperty("rrs.logport");
	
	// The active socket
	private Socket socket = null;
	
	/**
	 * Incremented under the object lock in captureStart, so tokens are unique per instance: the
	 * first call returns "1", the next "2".
	 */
	private int counter;
	
	/**
	 * Maps each open token to a two-element array: the start Date and the String[] passed to
	 * captureStart.
	 */
	HashMap<String, Object[]> map = new HashMap<String, Object[]>();
	/**
	 * SimpleDateFormat is not thread-safe, so it is used only inside the synchronized block of
	 * writeToFile.
	 */
	DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
	long inittime;
	// constructor is hidden
	private HttpLogService() {   
	}
	
	/**
	 * Get the service object
	 */
	public static HttpLogService getService() {
		if (INSTANCE == null) {
			INSTANCE = new HttpLogService();
			// start the service immediately
			INSTANCE.start();
		}
		return INSTANCE;
	}
	
	/**
	 * Start the log service.
	 * 
	 */
	private void start() {
		if (thread == null) {
			// The thread runs the singleton's run method; INSTANCE is already assigned at this
			// point, so getService returns it without recursing.
			thread = new Thread(getService(), SERVICE_NAME);
			thread.start();
		}
	}
	
	public synchronized String captureStart(String... params)
	{
		counter++;
		String tokenStr = counter+"";
		
		Object[] entry = new Object[2];
		entry[0] = new Date();
		entry[1] = params;
		map.put(tokenStr, entry);
		return tokenStr;
	}
	
	/**
	 * The token must come from captureStart and is removed here, so each token can be ended only
	 * once.
	 */
	public synchronized void captureEnd(String token, String... params)
	{
		Object[] objs = map.remove(token);
		Date startdate = (Date)objs[0];
		Date enddate = new Date();
		String[] startParams = (String[])objs[1];
		
		writeToFile(token,startdate,enddate, startParams,params);
	}
	
	
	/**
	 * Builds one line: token, start time, start and end offsets from inittime, end time, duration
	 * in ms, then the quoted start and end parameters. For example, a call starting at
	 * 10:00:00.000 and ending at 10:00:00.250 has a duration of 250.
	 */
	private void writeToFile(String token, Date startdate, Date enddate, String[] row, String[] row1)
	{
		
		// With no client, the record is lost, because captureEnd has already removed it from the
		// map.
		if(socket ==null)
			return;
		if(!socket.isConnected())
		{
			return;
		}
		// The lock is re-entrant (captureEnd already holds it), and it keeps lines from concurrent
		// callers from interleaving on the stream.
		synchronized (this) {
			StringBuffer buffer = new StringBuffer();
			long diff = enddate.getTime() - startdate.getTime();
			long diffinit = startdate.getTime()-inittime;
			long diffend = enddate.getTime()-inittime;
			try {
				buffer.append(new StringBuilder(token).append(",").append(dateFormat.format(startdate)).append(",").append(diffinit).append(",").append(diffend).append(",").append(dateFormat.format(enddate)).append(",").append(diff).toString());
				int i=0;
				for(;i<row.length;i++)
				{
					buffer.append(new StringBuilder(",").append(formatString(row[i])).toString());
				}
				for(i=0;i<row1.length;i++)
				{
					buffer.append(new StringBuilder(",").append(formatString(row1[i])).toString());
				}
				buffer.append("\r\n");
				// getBytes uses the platform default charset; a write failure is printed and that
				// line is lost.
				socket.getOutputStream().write(buffer.toString().getBytes());
			
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * Quotes a value CSV-style by doubling embedded quotes and turning \n into a space, so a"b
	 * becomes "a""b"; \r is left unchanged.
	 */
	private String formatString(String column)
	{
		//escape quotation marks
		column =  column.replace("\"", "\"\"");
		//remove newlines
		column =  column.replace("\n", " ");
		return new StringBuilder("\"").append(column).append("\"").toString();
	}
	
	@Override
	public void run() {
		// Without the property the thread ends at once, socket stays null, and every record is
		// dropped.
		if(LOG_PORT!=null)
		{
			try {
				server=new ServerSocket(Integer.parseInt(LOG_PORT));
				// accept blocks until a client connects; each new client replaces socket, so only
				// the latest connection receives lines.
				while(isActive)
					socket = server.accept();
				
			} catch (IOException e) {
				// the log service stays inactive
			}
			
		}

	}
}
