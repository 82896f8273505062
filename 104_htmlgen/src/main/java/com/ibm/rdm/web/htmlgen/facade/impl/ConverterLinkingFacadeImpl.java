package com.ibm.rdm.web.htmlgen.facade.impl;

import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkImpl;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import org.eclipse.swt.widgets.Shell;

public class ConverterLinkingFacadeImpl extends LinkingFacade {

	/**
	 * get the link properties
	 */
	public ILink getLinkProperties(Shell shell, String elementId, String linkId){
		
		// the shell is not used in the converter environment
		
		ILink link = null;
		
		//make the link's repository the default one and register it
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(linkId);
		if (repository == null) {
			return link;
		}
		// The resolved repository becomes the default for later lookups in this process. If no
		// repository is found for linkId, no link is returned.
		RepositoryList.getInstance().setDefaultRepository(repository);
		RepositoryList.getInstance().addRepository(repository);
		
		//get the title and description from the query server
		RestMethodObject rmo = new RestMethodObject();
		// Returns null when the describe gives no result; a link with no title or description
		// keeps those properties unset.
		DescribeResult describeResource = QueryServiceClient.describeResource(linkId, repository.getJFSRepository(), rmo);
		
		if (describeResource != null) {
			
			//create return value
			link = new ILinkImpl(null);
			
			DescribeEntry titleEntry = describeResource.getFirstDescribeEntry("title");
			if (titleEntry != null) {
				// The title is stored as the link's alternative text and the description as its
				// relation.
				link.setAlternative(titleEntry.getValue());
			}
			
			DescribeEntry descriptionEntry = describeResource.getFirstDescribeEntry("description");
			if (descriptionEntry != null) {
				link.setRelation(descriptionEntry.getValue());
			}
		}
		return link;
	}
}
