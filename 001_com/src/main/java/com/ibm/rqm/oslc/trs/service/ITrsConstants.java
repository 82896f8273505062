/*
 * Names and formats for the TRS2 zip download: the directory and file names of the archive
 * entries, the page file patterns, and the Content-Disposition value that offers the archive as
 * TRS2.zip.
 */
package com.ibm.rqm.oslc.trs.service;

public interface ITrsConstants {
    public static final String TRS2_DIRECTORY_NAME = "TRS2";
    public static final String CHANGE_LOG_PAGES_DIRECTORY_NAME = "Change_Log_Pages";
    public static final String BASE_PAGES_DIRECTORY_NAME = "Base_Pages";
    public static final String TRS2_ZIP_FILE_NAME = "TRS2.zip";
    public static final String TRS2_FILE_NAME = "trs2.xml";
    /**
     * Formatted with String.format, so page 1 becomes change_log_page_1.xml.
     */
    public static final String CHANGE_LOG_PAGE_FILE_NAME = "change_log_page_%d.xml";
    public static final String BASE_PAGE_FILE_NAME = "base_page_%d.xml";
    public static final String CONTENT_DISPOSITION_HEADER_NAME = "Content-Disposition";
    public static final String TRS2_ATTACHMENT_CONTENT_DISPOSITION_HEADER_VALUE = "attachment; filename=\"" + TRS2_ZIP_FILE_NAME + "\"";
    public static final String FORWARD_SLASH_SEPARATOR = "/";
}
