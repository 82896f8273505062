package com.ibm.rdm.ui.upload;

import com.ibm.rdm.repository.client.Project;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.eclipse.emf.common.util.URI;

/**
 * An interface for helping to upload comments.
 */
public interface IUploadCommentsHelper {

	/**
	 * 
	 * @param project
	 * @param commentsURL
	 * @param commentsStream
	 * @param userNameMap
	 * @throws IOException if error occurs interacting with repository
	 */
	public void uploadComments(Project project, URL commentsURL,
			InputStream commentsStream, Map<String, URI> userNameMap)
			throws IOException;

	/**
	 * 
	 * @param project
	 * @param containerURL
	 * @param commentsStream
	 * @param userNameList
	 * @throws IOException if error occurs interacting with repository
	 */
	public void uploadNewComments(Project project, URL containerURL,
			InputStream commentsStream, Map<String, URI> userNameList)
			throws IOException;

}
