/*
 * Defines the operations of the deliver session service, which works with
 * DeliverServiceParameters. create starts a session from a baseline, a target stream, a title and
 * an operation type and returns a string. The other methods act on a session whose URL, selections
 * and conflict resolutions have been parsed into the parameters object.
 */
package com.ibm.rdm.fronting.server.services.vvc.deliver.internal;

import com.ibm.rdm.fronting.server.core.IService;
import com.ibm.rdm.fronting.server.services.vvc.deliver.DeliverServiceParameters;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.vvc.DeliverSession;

import java.util.List;
import java.util.Map;

public interface IDeliverService extends IService<DeliverServiceParameters>{

	
	public String create(String fromBaseline,
			String toStream, String title, DeliverSession.Type operation) throws TeamRepositoryException;
	

	public String getDeliverSession(DeliverServiceParameters params) throws Exception;

	public void setSelectedChangesets(DeliverServiceParameters params) throws Exception;
	
	public String getInterimResults(DeliverServiceParameters params) throws Exception;

	/**
	 * Results are keyed by concept, with a list of version strings for each.
	 */
	public Map<String, List<String>> getAllVersionsForConceptsInSession(DeliverServiceParameters params) throws Exception;

	public void setSelectedVersionInfos(DeliverServiceParameters params) throws Exception;

	public void commitSession(DeliverServiceParameters params) throws Exception;

	public void deleteSession(DeliverServiceParameters params) throws Exception;
	
	public void intializeSessionDetails(DeliverServiceParameters params) throws Exception;
}
