/*
 * Records timed call pairs and writes them as CSV-style text lines to one TCP client at a time, on
 * the port named by the rrs.logport system property. A lazily created singleton starts one
 * background thread that runs itself. That thread accepts a connection, turns capturing on while
 * the client is connected, and drains a bounded queue to the socket. captureStart stores a start
 * time under a new token, and captureEnd removes that entry and queues the finished record.
 */
package com.ibm.rdm.fronting.server.common.log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

public class HttpLogService  implements Runnable{


	private ServerSocket server = null;

	private boolean isActive = true;

	private Thread thread;

	private static final String SERVICE_NAME = "Requisite Composer Command Service";

	private static HttpLogService INSTANCE = getService();

	private static String LOG_PORT = System.getProperty("rrs.logport");
	
	private Socket socket = null;

	private int counter;
	
	private boolean enable = false;

	/**
	 * Open captures keyed by token; each value holds the start Date at index 0 and the caller's
	 * String array at index 1.
	 */
	ConcurrentHashMap<String, Object[]> map = new ConcurrentHashMap<String, Object[]>();

	/**
	 * Finished records wait here for the socket writer; offer drops a new record rather than
	 * blocking when all 200 slots are full.
	 */
	ArrayBlockingQueue<LogData> logDataQueue = new ArrayBlockingQueue<LogData>(200);

	
	DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

	long inittime ;
	
	private HttpLogService() {
	}

	public static HttpLogService getService() {
		if (INSTANCE == null) {
			INSTANCE = new HttpLogService();
			INSTANCE.start();
		}
		return INSTANCE;
	}

	private void start() {
		if (thread == null) {
			thread = new Thread(getService(), SERVICE_NAME);
			thread.start();
		}
	}

	private synchronized String getNewToken() {
		counter = counter + 1;
		return String.valueOf(counter);
	}

	public String captureStart(String ... strings){

		// While capturing is off the empty token is returned, and captureEnd finds no map entry
		// for it and ignores it.
		String tokenStr = "";
		if (isEnable()) {
			tokenStr = getNewToken();


			Object[] objs = new Object[2];
			objs[0] = new Date();
			objs[1]=strings;
			map.put(tokenStr, objs);
		}
		return tokenStr;
	}

	public void captureEnd(String token,String ... strs){
		
		// Removing first means each token is logged at most once; unknown or repeated tokens
		// return here.
		Object[] objs = map.remove(token);

		if (objs == null){
			return;
		}

		Date startdate = (Date)objs[0];
		Date enddate = new Date();
		String[] strings = (String[])objs[1];
		if (isEnable()) {
			logDataQueue.offer(new LogData(token, startdate, enddate, strings,strs));
		}
	}
	
	

	private class LogData{
		private String token;
		private Date startdate;
		private Date enddate;
		private String[] preCallData;
		private String[] postCallData;
		
		
		
		public LogData(String token2, Date startdate2, Date enddate2,
				String[] string,String[] str1) {
			
			token=token2;
			startdate=startdate2;
			enddate=enddate2;
			preCallData=string;
			postCallData = str1;
		}



		@Override
		public String toString(){
			
			StringBuffer buffer = new StringBuffer();
		
			// Times are in milliseconds; a start at 10:00:00.000 and an end at 10:00:00.250 give a
			// diff of 250, and both offsets are measured from inittime.
			long diff = enddate.getTime()-startdate.getTime();
			long diffinit = startdate.getTime()-inittime;
			long diffend = enddate.getTime()-inittime;
			
			buffer.append(token+","+dateFormat.format(startdate)+","+ diffinit +","+diffend+","+dateFormat.format(enddate)+","+ diff );
			
			int i;
			
			for (i = 0;i<preCallData.length;i++)
			{
				buffer.append(","+formatString(preCallData[i]));
			}
			
			for (i= 0;i<postCallData.length;i++)
			{
				buffer.append(","+formatString(postCallData[i]));
			}
							
			buffer.append("\r\n");
			return buffer.toString();
		
		}

		/**
		 * Null becomes an empty unquoted field; otherwise quotes are doubled and line breaks
		 * become spaces, so a"b is written as "a""b".
		 */
		private String formatString(String column) {
			// surround values in quotation marks, and escape them inside the values
			if (column == null){
				return "";
			}
			column = column.replace("\"", "\"\"");
			
			// line breaks need to be replaced with spaces.
			column = column.replace("\n", " "); 
			column = column.replace("\r", " ");
			
			return "\"" + column + "\"";
			
		}
		
	}

	public boolean isEnable() {
		return enable;
	}


	@Override
	public void run() {

		if(LOG_PORT!=null){
			try {
				server = new ServerSocket(Integer.parseInt(LOG_PORT));
				while (isActive) {
					socket = server.accept();
					enable = true;
					pushToServer();
					enable = false;
				}
			} catch (IOException e) {
			}
		}

	
	}

	private void pushToServer() {

		while (isActive) {
			try {
				LogData data = logDataQueue.take();
				OutputStream os = socket.getOutputStream();
		
				os.write(data.toString().getBytes());
			} catch (SocketException e) {
				// A broken connection discards the backlog and returns, so run turns capturing off
				// and waits for the next client.
				logDataQueue.clear();
				break;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
