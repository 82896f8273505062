/*
 * Collects URL lists into text files in a per-post folder under the system temp directory, then
 * bundles them into a zip beside the log files. The constructor must run first: it creates that
 * folder, named by the post id, and finds the logs folder from the root logger's rmLog file
 * appender. Each dump call appends lines to one named file and records that output exists.
 * makeResultsAvailable zips every file in the folder and returns the zip's path.
 */
package com.ibm.rdm.fronting.server.services.trs.internal;

import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.services.trs.Trs2UtilsHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

public class LQEValidatorResults {
	
	private String postUUID;
	private String outputPath;
	private boolean outputAvailable;
	private String logsFolder;
	
	private static final String EXT = ".list";
	
	public LQEValidatorResults(String postUUID) throws IOException{
		this.postUUID = postUUID;
		
		// a throwaway temp file is created only to locate the temporary directory
		File dummy = File.createTempFile(System.currentTimeMillis()+"",null);
		String tempDirPath = dummy.getParent();
		
		if(tempDirPath == null)
			throw new IOException("Cannot find the temporary directory through " + dummy.getAbsolutePath());
		
		if(!tempDirPath.endsWith(File.separator)){
			tempDirPath += File.separator;
		}
		
		outputPath = tempDirPath+this.postUUID;
		// mkdir returns false when the folder already exists, so the check below accepts an
		// existing folder, and a later instance with the same post id appends to its files.
		boolean created = new File(outputPath).mkdir();
		
		if(!created && !(new File(outputPath).exists()))
			throw new IOException("Cannot create " + outputPath + "; make sure DNG process can create folders and files in " + tempDirPath);
		
		Appender appender = Logger.getRootLogger().getAppender("rmLog");
		
		// A missing rmLog appender is null and fails this instanceof test, so it takes the same
		// error path as a non-file appender.
		if(appender instanceof FileAppender){
			logsFolder = new File(((FileAppender)appender).getFile()).getParent();
		}else{
			throw new IOException("Cannot identify the logs directory; make sure rmLog appender is defined for the root logger: e.g. log4j.rootLogger=WARN, rmLog");
		}
		
	}
	
	public void dump(Collection<String> urls, String fileName) throws IOException{
		// Each fileName maps to fileName.list; because the writer opens in append mode, dumping
		// two URLs twice to the same name leaves four lines.
		File outputFile = new File(outputPath+File.separator+fileName+EXT);
	
		
		BufferedWriter writer = new BufferedWriter (new FileWriter(outputFile,true));
		try{
			for (String url : urls){
				writer.write(url);
				writer.newLine();
			}
			
			// Reached only after every URL is written, and also for an empty collection.
			setOutputAvailable();
		}finally{
			writer.flush();
			Trs2UtilsHelper.close(writer);
		}
	}
	
	/**
	 * Writes one "url,configurationURL" line per URL.
	 */
	public void dump(Set<String> urls,String configurationURL,String fileName) throws IOException{
		
		File outputFile = new File(outputPath+File.separator+fileName+EXT);
		
		BufferedWriter writer = new BufferedWriter (new FileWriter(outputFile,true));
		
		try {
			for (String url : urls){
				writer.write(url);
				writer.write(",");
				writer.write(configurationURL);
				writer.newLine();
			}
			
			setOutputAvailable();
		}finally{
			Trs2UtilsHelper.close(writer);
		}
	}
	
	/**
	 * Writes one "url,structureURL,configurationURL" line per URL.
	 */
	public void dump(Set<String> urls, String structureURL, String configurationURL,String fileName) throws IOException{
		File outputFile = new File(outputPath+File.separator+fileName+EXT);
		
		BufferedWriter writer = new BufferedWriter (new FileWriter(outputFile,true));
		
		try {
			for (String url : urls){
				writer.write(url);
				writer.write(",");
				writer.write(structureURL);
				writer.write(",");
				writer.write(configurationURL);
				writer.newLine();
			}
			
			setOutputAvailable();
		}finally{
			writer.flush();
			Trs2UtilsHelper.close(writer);
		}
	}

	private void setOutputAvailable() {
		outputAvailable = true;
	}
	
	public boolean hasOutputAvailable(){
		return outputAvailable;
	}
	
	public String makeResultsAvailable() throws IOException{
		File outputFolder = new File(this.outputPath);
		File [] files = outputFolder.listFiles();

		// The zip is named after the post id, for example abc.zip in the logs folder.
		String zipFile = new File(this.logsFolder)+File.separator+this.postUUID+".zip";
		OutputStream fos = new FileOutputStream(zipFile);
		ZipOutputStream zout = new ZipOutputStream(fos);
		
		for (File file : files) {
			ZipEntry e = new ZipEntry(file.getName());
			zout.putNextEntry(e);
			StreamUtil.copyStreams(new FileInputStream(file), zout);
		}
		
		// finish writes the zip's central directory before the stream is closed.
		zout.finish();
		zout.flush();
		zout.close();
		
		return zipFile;
	}
}
