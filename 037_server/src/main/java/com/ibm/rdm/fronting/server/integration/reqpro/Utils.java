package com.ibm.rdm.fronting.server.integration.reqpro;

import com.ibm.rdm.fronting.server.util.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class Utils {

	
	/**
	 * 
	 * returns a String representation of the InputStream Object
	 * 
	 * @param in
	 * @return
	 */
	public static String getStringFromInputStream(InputStream in){
		
		// Uses the platform default charset, so non-ASCII input decodes differently from host to
		// host.
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String response = "";
		try{
	
			char[] resp = new char[1];
			StringBuffer responseBuffer = new StringBuffer(8192);
			
			// Reads one char per call; the loop ends only at end of stream, so a stream that never
			// closes blocks here.
			while (br.read(resp,0,1) != -1){
				responseBuffer.append(resp[0]);
				
			}
			
			// The trim drops leading and trailing whitespace, including a final newline, from the
			// whole body.
			response = responseBuffer.toString().trim();
		}catch(IOException e ){
			
		}
		// Gives "" when reading fails, the same as for an empty stream, so callers cannot tell the
		// two apart.
		return response;
	}
	
	/**
	 * 
	 * returns a decoded URL String
	 * 
	 * @param url
	 * @return
	 */
	public static String decodeURL(String url){
		String decodedUrl= "";
		URLCodec decoder = new URLCodec();
		try {
			// A malformed escape such as a trailing "%" makes the method return "" rather than the
			// input.
			decodedUrl = decoder.decode(url);
		} catch (DecoderException e) {
			
			e.printStackTrace();
		}   
		return decodedUrl;
	}
	
	/**
	 * returns a String value for the specified HTTP response header 
	 * 
	 * @param response
	 * @param headerName
	 * @return
	 */
	public static String getHeaderValue(HttpResponse response, String headerName){
		String value = "";
		Header[] headers = response.getHeaders(headerName);
		// Gives "" both when the header is missing and when it appears more than once; only a
		// single occurrence yields a value.
		if(headers.length == 1){
			value = headers[0].getValue();
		}
		return value;
	}


	/**
	 * The Base Identifier of an RRC artifact is determined by removing the
	 * portion of uri in the Content-Location HTTP header leaving the Base
	 * Identifier predicated on the RRC server. If there is query string,
	 * i.e. if GET does not request just the artifact, a delimiter '?' is
	 * found. Remove it to end up with just the Base Identifier.
	 * 
	 * @param contentLocation
	 * @param uri
	 * @return
	 */
	public static String getBaseIdentifier(String contentLocation, String uri){
		String value = "";
		int index = 0;
		value = contentLocation.replace(uri, "");
		index = value.indexOf("?");
		if (index != -1){
			value = value.substring(0, index);
		}
		
		return value;
	}

	/**
	 * returns true if the string contain only numbers that can be parsed to an integer, otherwise false is returned
	 * @param value
	 * @return
	 */
	public static boolean isNumeric(String value) {  
		  try {  
		    Integer.parseInt(value);  
		    return true;  
		  } catch(NumberFormatException e) {  
		    // Values outside the int range, such as "99999999999", are rejected even though they
		    // are all digits.
		    return false;  
		  }  
	}  
	
	/**
	 * get the rdm server url
	 */
	 public static String getFrontsideServerURL() {
		 return Config.getInstance().getRDMFrontSideURL();
	 }
	 
	/*
	 * get the url of the jfs server
	 */
	public static String getJFSServerURL(){
		return Config.getInstance().getJFSServerURL();
	}
	
}
