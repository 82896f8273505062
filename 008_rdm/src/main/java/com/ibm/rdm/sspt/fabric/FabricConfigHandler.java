/*
 * Moves fabric configuration XML between memory and two fixed files in the data directory.
 * saveCfgFile writes a given string to the retrieved-configuration file, while loadCfgFile reads
 * the set-configuration file into a field that getCfgFile returns. Both return 0 on success and -1
 * on failure, logging any IOException.
 */
package com.ibm.rdm.sspt.fabric;

import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.tivoli.twg.libs.TWGEnvironment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.logging.Log;

public class FabricConfigHandler {
	/**
	 * Only ever appended to, so a second loadCfgFile on the same instance adds the file's content
	 * again, and lines read before an IOException stay here.
	 */
	private String xmlString = "";
	public static final String setCfgFileName = "setFabric.xml";
	public static final String getCfgFileName = "retrievedFabric.xml";
	public static final String filePath = TWGEnvironment.getDataDirectory();
	private static Log log = SSPTLogFactory.getLog(FabricConfigHandler.class.getName());
	
	public FabricConfigHandler(){
		
	}
	
	public int saveCfgFile(String configFile){
		FileWriter file;
		if (configFile == null){
			return -1;
		}else{
			try{
				StringReader sread = new StringReader(configFile);
				BufferedReader bread = new BufferedReader(sread);
				String tmp;
				file = new FileWriter(filePath+File.separator+getCfgFileName);
				BufferedWriter bfile = new BufferedWriter(file);
				
				// Rewriting line by line ends every line, including the last, with a single \n
				// whatever the input used; for example "a\r\nb" is written as "a\nb\n".
				while (true){
					tmp = bread.readLine();
					if (tmp == null)
						break;
					bfile.write(tmp);
					bfile.write("\n");
				}
				bfile.flush();
				bfile.close();
				return 0;
			}catch(IOException e){
				log.error("FabricConfigHandler class saveCfgFile failed" + e);
			}
			return -1;
		}
	}

	public int loadCfgFile(){
		BufferedReader bfile = null;
		try{
			// Loading reads setFabric.xml, not the file saveCfgFile writes, so a saved string is
			// not read back here.
			FileReader file = new FileReader(new File(filePath+File.separator+setCfgFileName));
			bfile = new BufferedReader(file);
			String tmp;
			
			//reads the file line by line and adds "\n" to the end of each line.
			while(true){
				tmp = bfile.readLine();
				if (tmp == null){
					break;
				}
				xmlString += tmp;	
				xmlString += "\n";
			}
			
			return 0;
		}catch (IOException e){
			log.error("FabricConfigHandler class loadCfgFile failed:" + e);
		}finally{
			if (bfile != null){
				try{
					bfile.close();
				}catch (IOException e){
					log.error("FabricConfigHandler class loadCfgFile close failed:" + e);
				}
			}
		}
		// Reached only after an IOException, because the try block returns 0 once the whole file
		// is read.
		return -1;
	}
	
	public String getCfgFile(){
		return xmlString;
	}
}
