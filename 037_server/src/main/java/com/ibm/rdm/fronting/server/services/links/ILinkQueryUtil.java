package com.ibm.rdm.fronting.server.services.links;

import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.util.List;

/**
 * Link queries against the RR extension; each method follows every result page before returning.
 */
public interface ILinkQueryUtil {

		/**
		 * Queries the RR extension for relationships. Handles paging.
		 * @param httpServiceExeContext
		 * @param sourceId The String representation of the source resource UUID.
		 * @param destId The String representation of the destination resource UUID.
		 * @param direction Direction of the relationship 'to' or 'from'
		 * @return A list of ClientLinks to the related artifacts
		 * @throws Exception
		 */
		public List<ClientLink> getLinks(IInternalHttpServiceExecutionContext httpServiceExeContext, String sourceId, String destId, String direction) throws Exception;
		
		/**
		 * Queries the RR extension for relationships and returns the count. Handles paging.
		 * @param httpServiceExeContext
		 * @param sourceId The String representation of the resource UUID.
		 * @param direction Direction of the relationship 'to' or 'from'
		 * @return An int representing the count of related artifacts
		 * @throws Exception
		 */
		public int countLinks(IInternalHttpServiceExecutionContext httpServiceExeContext, String sourceId, String direction) throws Exception;
		
		/*
		 * Queries the RR extension for relationships. Handles paging.
		 * @param httpServiceExeContext
		 * @param sourceId The String representation of the resource UUID.
		 * @param direction Direction of the relationship 'to' or 'from' or both based on args
		 * @return A list of ClientLinks representing the one way links to the related artifacts.
		 * @throws Exception
		 */
		public List<ClientLink> getLinks(IInternalHttpServiceExecutionContext httpServiceExeContext, String sourceId, String direction)throws Exception;
}
