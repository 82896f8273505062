/*
 * Classifies archive file names by extension, ignoring case, to tell project, module and contained
 * archives apart, with the summary file direct.dac set aside.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

public class ArchiveFileClassifier {

	public static final String DOORS_MODULE_ARCHIVE_EXT = "dma";
	public static final String DOORS_PROJECT_ARCHIVE_EXT = "dpa";
	public static final String DOORS_CONTAINED_ARCHIVE_EXT = "dac";
	public static final String DIRECT_DAC_FILE = "direct.dac";
	
	public static boolean isArchiveSummary(String name) 
	{
		// Throws on null, unlike the extension checks; in isContainedArchive it runs only after
		// hasFileExt has already ruled out null.
		return name.equalsIgnoreCase(DIRECT_DAC_FILE);
	}

	public static boolean isProjectArchive(String fileName) 
	{
		return ArchiveFileClassifier.hasFileExt(fileName, DOORS_PROJECT_ARCHIVE_EXT);
	}
	
	public static boolean isModuleArchive(String fileName)
	{
		return ArchiveFileClassifier.hasFileExt(fileName, DOORS_MODULE_ARCHIVE_EXT);
	}

	public static boolean isContainedArchive(String fileName)
	{
		return (ArchiveFileClassifier.hasFileExt(fileName, DOORS_CONTAINED_ARCHIVE_EXT) 
				&& 
				!isArchiveSummary(fileName)
			);
	}
	
	private static boolean hasFileExt(String fileName, String fileExt) 
	{
			// Lower-cases both sides and adds the dot, so "Plan.DPA" matches "dpa" while "plandpa"
			// does not; a null name gives false.
			return (fileName != null && fileName.toLowerCase().endsWith("." + fileExt.toLowerCase()));
	}
	
}
