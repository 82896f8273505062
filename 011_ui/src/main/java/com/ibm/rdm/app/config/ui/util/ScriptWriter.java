/*
 * Creates a temp script file with the prefix "dbdm" and the given extension, and writes lines to
 * it through a PrintWriter. Its path can then be run, and delete removes the file either at once
 * or at JVM exit.
 */
package com.ibm.rdm.app.config.ui.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Script Writer
 * Utility that encapsulates a temporal script creation 
 *
 */
public class ScriptWriter {

	private File scriptFile;
	private PrintWriter writer;
	
	public ScriptWriter(String scriptExtension) throws Exception {
		scriptFile = File.createTempFile("dbdm", "." + scriptExtension);
		writer = new PrintWriter(new FileWriter(scriptFile));
		if(scriptExtension.equals("sh")){
			// For "sh" scripts, this grants the owner execute permission and throws if chmod exits
			// non-zero. The shebang is then written as the first line.
			if(Runtime.getRuntime().exec(new String[]{"chmod","u+x",scriptFile.getPath()}).waitFor()!=0){
				throw new Exception(Messages.RRCScriptFileCreation_Error);
			}
			writer.println("#!/bin/sh");
		}
	}
	
	public String getStriptPath(){
		return (scriptFile!=null)?scriptFile.getPath():null;
	}
	
	public void println(String line){
		writer.println(line);
	}
	
	public void println(){
		writer.println();
	}
	
	public void println(String[] lines){
		for(String line : lines){
			writer.println(line);
		}
	}
	
	public void close(){
		writer.flush();
		writer.close();
	}
	
	
	
	/**
	 * If async is true, deletion waits until JVM exit. Otherwise the file is deleted at once.
	 */
	public void delete(boolean async){
		if(async)
			scriptFile.deleteOnExit();
		else
			scriptFile.delete();
	}
}
