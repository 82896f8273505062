/*
 * Base for migration tasks: subclasses report each resource they handle to a status writer and
 * record the URLs they create and the exceptions they meet, which callers read back through the
 * getters after the task has run.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseTransformationTask  {
	private static Log logger = LogFactory.getLog(BaseRRMMigrationTask.class);
	protected final Writer statusWriter;
	private final List<String> createResourceUrls = new ArrayList<String>();
	private final List<Exception> taskExceptions = new ArrayList<Exception>();

	/**
	 * Writes only the text after the last '/', followed by two spaces, so ".../resources/ABC"
	 * writes "ABC  " and text with no '/' is written whole; a failed write is logged and not
	 * rethrown, so the task carries on.
	 */
	protected void registerStatus(String currentResource) {	
		try {
			String slug = currentResource.substring(currentResource.lastIndexOf('/') + 1);
			statusWriter.write(slug + "  ");
		} catch (IOException e) {
			logger.error(Messages.BaseTransformationTask_0, e);
		}
	}
	
	public BaseTransformationTask(Writer statusWriter) {
		this.statusWriter = statusWriter;
	}
	
	protected void addException(Exception e) {
		taskExceptions.add(e);
	}
	
	protected void addCreatedResourceUrl(String url) {
		createResourceUrls.add(url);
	}
	
	/**
	 * Returns the list itself rather than a copy, so callers see later additions.
	 */
	public List<String> getCreateResourceUrls() {
		return createResourceUrls;
	}

	public List<Exception> getTaskExceptions() {
		return taskExceptions;
	}
}
