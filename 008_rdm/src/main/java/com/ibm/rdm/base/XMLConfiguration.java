/*
 * Builds, in memory, an XML document of switch and storage connection settings read from two
 * database tables, and returns it as an input stream. getXMLConfiguration writes the header and
 * root element. It then runs one query per table through the same RunDbAction and writes each
 * returned row as a connection element inside fabricList or storageList. Every column value passes
 * through NormalizeXMLString first, so markup characters in the data cannot break the document.
 */
package com.ibm.rdm.base;

import com.ibm.rdm.RdmDebug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

public class XMLConfiguration {


	/**
	 * Escapes <, >, & and double quote as entities so that a value cannot close or open an
	 * element. Every other character, including the single quote, is copied unchanged. For
	 * example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	 */
	public String NormalizeXMLString(String strInput) {
		int nLen, nStrlen;
		String strOutput;
		StringBuffer strBuffer;
		char    cTempChar;
		// Null or empty input is returned as given. A null column therefore reaches the caller's
		// string concatenation and prints as the four letters null, for example <ip2>null</ip2>.
		if (strInput == null ||(nStrlen = strInput.length()) == 0)
			return strInput;
		// The input length is only a starting capacity; each escaped character makes the output
		// longer, for example one & adds four characters.
		strBuffer = new StringBuffer(nStrlen);
		for (nLen = 0; nLen < strInput.length(); nLen++ )  {
				 cTempChar = strInput.charAt(nLen);
				 switch (cTempChar)   {
				    case '<':
				        strBuffer.append("&lt;");
				        break;
				    case '>':
				        strBuffer.append("&gt;");
				        break;
				    case '&':
				        strBuffer.append("&amp;");
						break;
				    case '\"':
				        strBuffer.append("&quot;");
				        break;
				    default:
				        strBuffer.append(cTempChar);
				        break;
				    }
		}//for
		strOutput = strBuffer.toString();
		return strOutput;
	}

	public InputStream getXMLConfiguration(){
		ByteArrayOutputStream byteout= new ByteArrayOutputStream();
		// Everything is written to a byte array through a buffering writer chain, and nothing is
		// readable by the caller until the flush at the end.
		PrintWriter xmlwriter = new PrintWriter(new OutputStreamWriter(byteout));
		xmlwriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xmlwriter.println("<ssptConfiguration>");
		
		xmlwriter.println("<fabricList>");
		
		//Select Name, IPAddress1, IPAddress2, UserID, Password, Type from SSPTSwitchConfiguration
		RdmDebug.debug("Getting XML Configuration");
		String sql = "Select Name, IPAddress1, IPAddress2, UserID, Password, Type from SSPTSwitchConfiguration";		
		// Fully qualified name of the row class handed to queryDb; each element of the returned
		// list is cast back to it below, holding six string columns in the SELECT order.
		String dcClass = "com.ibm.rdm.base.DbColumnReturnSixStrings";
		RunDbAction oDbAction = new RunDbAction();
		DbColumnReturnSixStrings oDbReturnSixStrings = null;
		ArrayList arInfo = null;
		arInfo  = oDbAction.queryDb(sql,dcClass,true);
		// Any return code other than 16385 is only logged; the loop below still runs over whatever
		// list queryDb returned.
		if (oDbAction.getReturnCode() != 16385) {
			RdmDebug.error("Get SwitchConfiguration error " + oDbAction.getReturnCode());
		}
		Iterator oIterator = arInfo.iterator();
		while(oIterator.hasNext()) {
			oDbReturnSixStrings = (DbColumnReturnSixStrings) oIterator.next();
			// Each row becomes one connection element whose children follow the column order:
			// Name, IPAddress1, IPAddress2, UserID, Password, Type.
			xmlwriter.println("<connection>");
			xmlwriter.println("<name>" + NormalizeXMLString(oDbReturnSixStrings.getString1()) + "</name>");
			xmlwriter.println("<ip1>" + NormalizeXMLString(oDbReturnSixStrings.getString2()) + "</ip1>");
			xmlwriter.println("<ip2>" + NormalizeXMLString(oDbReturnSixStrings.getString3()) + "</ip2>");
			xmlwriter.println("<userid>" + NormalizeXMLString(oDbReturnSixStrings.getString4()) + "</userid>");
			xmlwriter.println("<password>" + NormalizeXMLString(oDbReturnSixStrings.getString5()) + "</password>");
			xmlwriter.println("<type>" + NormalizeXMLString(oDbReturnSixStrings.getString6()) + "</type>");
			xmlwriter.println("</connection>");
		}
		xmlwriter.println("</fabricList>");

		xmlwriter.println("<storageList>");
		//Select Name, IPAddress1, IPAddress2, UserID, Password, Type from SSPTStorageConfiguration
		sql = "Select Name, IPAddress1, IPAddress2, UserID, Password, Type from SSPTStorageConfiguration";		
		// The same RunDbAction is reused, so the getReturnCode call that follows reports on the
		// storage query, not the switch query.
		arInfo  = oDbAction.queryDb(sql,dcClass,true);
		if (oDbAction.getReturnCode() != 16385) {
			RdmDebug.error("Get StorageConfiguration error " + oDbAction.getReturnCode());
		}
		oIterator = arInfo.iterator();
		while(oIterator.hasNext()) {
			oDbReturnSixStrings = (DbColumnReturnSixStrings) oIterator.next();
			xmlwriter.println("<connection>");
			xmlwriter.println("<name>" + NormalizeXMLString(oDbReturnSixStrings.getString1()) + "</name>");
			xmlwriter.println("<ip1>" + NormalizeXMLString(oDbReturnSixStrings.getString2()) + "</ip1>");
			xmlwriter.println("<ip2>" + NormalizeXMLString(oDbReturnSixStrings.getString3()) + "</ip2>");
			xmlwriter.println("<userid>" + NormalizeXMLString(oDbReturnSixStrings.getString4()) + "</userid>");
			xmlwriter.println("<password>" + NormalizeXMLString(oDbReturnSixStrings.getString5()) + "</password>");
			xmlwriter.println("<type>" + NormalizeXMLString(oDbReturnSixStrings.getString6()) + "</type>");
			xmlwriter.println("</connection>");
		}
		xmlwriter.println("</storageList>");

		xmlwriter.println("</ssptConfiguration>");
		// The flush must come before toByteArray, since the writer chain may still hold buffered
		// characters that would otherwise be missing from the returned stream.
		xmlwriter.flush();
		return new ByteArrayInputStream(byteout.toByteArray());
	}
}
