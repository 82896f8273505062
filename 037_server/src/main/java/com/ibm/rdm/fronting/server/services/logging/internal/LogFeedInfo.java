/*
 * Groups a name-keyed map of LogFileInfo by each file's parent directory path, sorts each group
 * newest first by modification time, and answers lookups by file name from the original map.
 */
package com.ibm.rdm.fronting.server.services.logging.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class LogFeedInfo
{
	private Map<String, LogFileInfo> logFiles;

	public Map<String, List<LogFileInfo>> getLogFilesByDir()
	{
		return logFilesByDir;
	}

	private Map<String, List<LogFileInfo>> logFilesByDir;

	public LogFeedInfo(Map<String, LogFileInfo> logFiles)
	{
        this.logFiles = logFiles;
		// Hashtable rejects null keys, so a file whose getParent is null makes put throw
		// NullPointerException.
		logFilesByDir = new Hashtable<String, List<LogFileInfo>>();
		for (LogFileInfo logFileInfo : logFiles.values())
		{
			String parent = logFileInfo.getFile().getParent();
			if (!logFilesByDir.containsKey(parent)) {
				List<LogFileInfo> files = new ArrayList<LogFileInfo>();
				getLogFilesByDir().put(parent, files);
			}

			getLogFilesByDir().get(parent).add(logFileInfo);
		}
		
		// sort each of these lists by timestamp, newest first
		for (List<LogFileInfo> logInfoList : logFilesByDir.values()) {
			Collections.sort(logInfoList, new Comparator<LogFileInfo>() {
				@Override
				public int compare(LogFileInfo f1, LogFileInfo f2) {
					// Comparing f2 to f1 reverses the order: files modified at 200 and 100 end up
					// with the 200 file first.
					return new Long(f2.getFile().lastModified()).compareTo(new Long(f1.getFile().lastModified()));
				}

			});
		}
	}
	
	public boolean containsFile(String fileName)
	{
		// Looks up the original map's keys, not the directory groups.
		return logFiles.containsKey(fileName);
	}
	
	public LogFileInfo getFile(String fileName)
	{
		return logFiles.get(fileName);
	}

}
