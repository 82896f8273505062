/*
 * Reads input streams fully into memory, returning bytes, a UTF-8 string or a new in-memory
 * stream. Every path goes through toBytes, which closes the input once it has been read or reading
 * fails.
 */
package com.ibm.rdm.fronting.server.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {

	/**
	 * Read once when the class loads; a value that is not a number fails class initialization with
	 * NumberFormatException.
	 */
	private static int bufferSize = Integer.parseInt(
			System.getProperty("rrc.buffer.size","1024"));
	
	public static byte[] toBytes (InputStream in) throws IOException{
		ByteArrayOutputStream fileBytesOutputStream = new ByteArrayOutputStream();
		try{
			byte[] next = new byte[bufferSize];
			int read;
			while ((read = in.read(next)) != -1) {
				fileBytesOutputStream.write(next, 0, read);
			}
		}
		finally{
			in.close();
			fileBytesOutputStream.close();
		}
		
		return fileBytesOutputStream.toByteArray();
	}
	
	/**
	 * A null stream is ignored; otherwise the remaining data is read and thrown away.
	 */
	public static void flushStream (InputStream in) throws IOException{
		if(in == null)
			return;
		
		readStream(in);
		in.close();
	}
	
	public static String readStream(InputStream in) throws IOException {
	    return inputStreamToString(in);
	}
	
	public static InputStream copy(InputStream in) throws IOException{
		byte[] byteArray = toBytes(in);
		return new ByteArrayInputStream(byteArray);
	}
	
	public static String inputStreamToString(InputStream in) throws IOException {
		return new String(toBytes(in), "UTF-8");
	}
}
