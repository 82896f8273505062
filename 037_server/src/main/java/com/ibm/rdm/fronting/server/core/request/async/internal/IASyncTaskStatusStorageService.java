package com.ibm.rdm.fronting.server.core.request.async.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;

/*******************************************************************************
 * This is the interface for services which provide a repository for Asynchronous
 * tasks.
 * 
 *
 */
public interface IASyncTaskStatusStorageService {
	
	/***************************************************************************
	 * Create a new RRS Manifest Resinstance and record a new task.
	 * 
	 * @return the mapping of the created task resource
	 */
	public IRRSResourceMapping createTask(String taskStatusUri) throws Exception;
	
	/***************************************************************************
	 * Create a new RRS Manifest Resinstance and record a new task.
	 * 
	 * @return the mapping of the created task resource
	 */
	public IRRSResourceMapping createTask(String taskStatusUri, IJFSServices jfsServices) throws Exception;

	/***************************************************************************
	 * Update a task status.
	 * 
	 * @param taskStatus
	 *            Not null. The new status of the task.
	 * @param taskResourceMapping
	 * @return the HTTP status code of the update
	 */
	public int updateTask(String taskStatus, IRRSResourceMapping taskResourceMapping) 
	throws Exception;
	
	

	/***************************************************************************
	 * Update a task status.
	 * 
	 * @param taskStatus
	 *            Not null. The new status of the task.
	 * @param taskResourceMapping
	 * @return the HTTP status code of the update
	 */
	public int updateTask(String taskStatus, IRRSResourceMapping taskResourceMapping, IJFSServices jfsServices) 
	throws Exception;
	/***************************************************************************
	 * Update a task status.
	 * 
	 * @param taskStatus
	 *            Not null. The new status of the task.
	 * @param taskResourceMapping
	 * @return the HTTP status code of the update
	 */
	public int updateTask(String taskStatus, int percentComplete, IRRSResourceMapping taskResourceMapping) 
	throws Exception;

	

	/***************************************************************************
	 * Update a task status.
	 * 
	 * @param taskStatus
	 *            Not null. The new status of the task.
	 * @param taskResourceMapping
	 * @return the HTTP status code of the update
	 */
	public int updateTask(String taskStatus, int percentComplete, IRRSResourceMapping taskResourceMapping, IJFSServices jfsServices)
		throws Exception;
	
	/***************************************************************************
	 * Update a task status.
	 * 
	 * @param taskStatus
	 *            Not null. The new status of the task.
	 * @param taskResourceMapping
	 * @return the HTTP status code of the update
	 */
	public int updateTask(String taskStatus, int percentComplete, IRRSResourceMapping taskResourceMapping, IJFSServices jfsServices, Model model)
		throws Exception;
	
	
	
	/***************************************************************************
	 * Update a task status to indicate the task has completed.
	 * 
	 * @param taskStatus
	 *            Not null. The new status of the task.
	 * @param resultUrl
	 * @param taskResourceMapping
	 * @return the HTTP status code of the update
	 */
	public int completeTask(String taskStatus, String resultUrl,
			IRRSResourceMapping taskResourceMapping) throws Exception;

	
	/***************************************************************************
	 * Update a task status to indicate the task has completed.
	 * 
	 * @param taskStatus
	 *            Not null. The new status of the task.
	 * @param resultUrl
	 * @param taskResourceMapping
	 * @return the HTTP status code of the update
	 */
	public int completeTask(String taskStatus, String resultUrl,
			IRRSResourceMapping taskResourceMapping, IJFSServices jfsServices) throws Exception;
}
