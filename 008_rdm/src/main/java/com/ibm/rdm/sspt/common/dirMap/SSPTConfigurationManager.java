/*
 * Loads the SSPT configuration from XML supplied by an XMLConfiguration source and returns its
 * fabric or storage connection list. Each public getter parses the data again into an
 * SSPTConfiguration tree, traces the first connection of the list it returns, and returns null if
 * parsing failed. The source is a static field that every constructor call replaces, so all
 * instances read through the most recently created source.
 */
package com.ibm.rdm.sspt.common.dirMap;

import com.ibm.rdm.base.XMLConfiguration;
import com.ibm.rdm.sspt.common.dirMap.SSPTConfiguration.ConnectionListType;
import com.ibm.rdm.sspt.common.dirMap.SSPTConfiguration.ConnectionType;
import com.ibm.rdm.sspt.common.dirMap.SSPTConfiguration.SSPTConfiguration;
import com.ibm.rdm.sspt.common.dirMap.SSPTConfiguration.SSPTConfigurationFactory;
import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.xml.sax.InputSource;

public class SSPTConfigurationManager{
	//Logging
	private static final Log log = SSPTLogFactory.getLog(SSPTConfigurationManager.class.getName());
	private static XMLConfiguration xmlConfigurationSource;

	/**
	 * Builds a manager, parses the configuration and traces the first connection of both the
	 * fabric list and the storage list.
	 */
	public static void main(){
		SSPTConfigurationManager cm = new SSPTConfigurationManager();
		SSPTConfiguration obj = cm.getSSPTConfiguration();
		cm.printSSPTConfiguration( obj);
		}
	
	public ConnectionListType getFabricList(){
		log.trace("getFabricList - enter");
		
		ConnectionListType ret = null;
		SSPTConfiguration cfg = getSSPTConfiguration();
		if (cfg != null){
			ret = cfg.getFabricList();
			printConnectionListType( ret);
		}
		log.trace("getFabricList - exit");	
		return ret;
	}
	
	/**
	 * Any exception from the factory is logged as a warning and swallowed, so a null result means
	 * parsing failed. Both public getters pass that null straight back to their callers.
	 */
	private final SSPTConfiguration getSSPTConfiguration(){
		log.trace("getSSPTConfiguration - enter");
		
		SSPTConfiguration cfg = null;
		log.debug("getSSPTConfiguration - call RDM for the xml configuration data");
		InputSource inputSource = new InputSource( xmlConfigurationSource.getXMLConfiguration() );
		log.debug("getSSPTConfiguration - xml data received:");
		// getXMLConfiguration is called a second time here, and logData reads this second stream
		// to its end. The parser works on the stream from the first call.
		logData( xmlConfigurationSource.getXMLConfiguration());
		SSPTConfigurationFactory factory = new SSPTConfigurationFactory();
		factory.setPackageName("com.ibm.rdm.sspt.common.dirMap.SSPTConfiguration");
		try{
			log.debug("getSSPTConfiguration - parsing the xml data");
			cfg = (SSPTConfiguration) factory.loadDocument("SSPTConfiguration", inputSource );
		}catch(Exception ex){
			log.warn("getSSPTConfiguration - exception occured",ex);
		}
		
		log.trace("getSSPTConfiguration - exit");
		
		return cfg;
	}
	
	public ConnectionListType getStorageList(){
		log.trace("getStorageList - enter");
		
		ConnectionListType ret = null;
		SSPTConfiguration cfg = getSSPTConfiguration();
		if (cfg != null){
			ret = cfg.getStorageList();
			printConnectionListType( ret);
		}
		log.trace("getStorageList - exit");
		
		return ret;
	}
	
	private final void logData(InputStream reader){
		if (reader == null){
			log.warn("logData - received null for data");
			return;
		}
		// The data is read in 256-byte chunks until read returns 0 or less, or throws. Each chunk
		// is decoded with the platform charset, so a multi-byte character split across chunks may
		// be miscounted.
		byte[] buf = new byte[256];
		// The buffer starts with a newline, which is why one is subtracted when the length is
		// logged. For 300 single-byte characters, the reads return 256 and then 44, the buffer
		// holds 301 characters, and 300 is logged.
		StringBuffer strBuf = new StringBuffer("\n");
		
		while(true){
			int count;
			try{
				count = reader.read(buf, 0, buf.length);	
			}catch(IOException ioe){
				log.debug("logData - ioexception reading data",ioe);
				break;
			}
			if ( count <= 0 ){
				log.debug("logData - finished reading data");
				break;
			}else{
				strBuf.append(new String(buf, 0, count));				
			}
		}
		// Only the size of the data is logged at trace level, so password fields never appear in
		// the log.
		log.trace("logData - characters read: " + (strBuf.length() - 1));
	}
	
	private final void printConnectionListType(ConnectionListType conList){
		if (conList == null){
			log.warn("printConnectionListType - received null connection list");
			return;
		}
		// Only the connection at index 0 is traced; the rest of the list is never printed.
		ConnectionType con = conList.getConnection(0);
		printConnectionType( con );
	}
	
	private final void printConnectionType( ConnectionType con){
		if (con == null){
			log.warn("printConnectionType - received null connection");
			return;
		}
		log.trace(con.getName());
		log.trace(con.getIp1());
		log.trace(con.getIp2());
		log.trace(con.getUserid());
		// the password itself is never written to the log
		log.trace(con.getPassword() == null ? null : "********");
		log.trace(con.getType());		
	}
	
	private final void printSSPTConfiguration(SSPTConfiguration obj){
		printConnectionListType( obj.getFabricList());
		printConnectionListType( obj.getStorageList());		
	}
	
	public SSPTConfigurationManager(){
		xmlConfigurationSource = new XMLConfiguration();
	}
}
