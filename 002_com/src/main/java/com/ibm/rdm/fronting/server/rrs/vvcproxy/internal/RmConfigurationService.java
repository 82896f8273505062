/*
 * Serves configurations for global configuration parameters, refusing a request when the
 * configuration is already cached and the current user is not a member of its project.
 * getConfiguration runs the membership check first, then builds the result through an
 * RmConfigurationFactory made from the same parameters. The check reads the configuration's
 * component and that component's associated context from the configuration cache service. It then
 * compares the context URL with the URLs of the current user's project areas.
 */
package com.ibm.rdm.fronting.server.rrs.vvcproxy.internal;

import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.core.spi.AbstractOrdinaryService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.GlobalConfigurationParams;
import com.ibm.rdm.fronting.server.services.vvc.IConfiguration;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IRMConfigurationService;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.Iterator;
import java.util.List;

public class RmConfigurationService extends AbstractOrdinaryService<GlobalConfigurationParams> implements
		IRMConfigurationService {

	protected String getServiceName() {
		return getClass().getName();
	}

	@Override
	public IConfiguration getConfiguration(final GlobalConfigurationParams gp) {

		// A cached configuration can only be requested by a member of the project associated with it
		checkMembershipOfAssociatedProject(gp.getConfigurationUri());

		IConfiguration.IConfigurationFactory factory = new RmConfigurationFactory(gp);


		final IConfiguration conf = factory.make(gp);

		return conf;
	}



	/**
	 * A plain prefix test against the front-side URL from Config: any URI that starts with that
	 * text, including the URL itself, counts as an RM configuration URI.
	 */
	public boolean isRmConfigUri(String uri){
		return uri.startsWith(Config.getInstance().getRDMFrontSideURL());

	}

	private void checkMembershipOfAssociatedProject(String configurationUri) {
		IConfigurationCacheService cmCache = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
		// A configuration that is not yet cached skips the check entirely, so such a request is
		// served without any membership test.
		if (!cmCache.exists(configurationUri)){
			//it may not exist in the cache yet
			return;
		}

		//Find the context associated with the configuration's component, then check whether it is one of the current user's project areas
		String componentUri = cmCache.getComponent(configurationUri);
		String associatedContextUri = cmCache.getAssociatedContext(componentUri);

		IProjectAreaService projectAreaService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
		boolean isMember = false;
		try {
			List<IJAFProjectArea> projects = projectAreaService.getProjectAreasForCurrentUser();
			for (IJAFProjectArea iJAFProjectArea : projects) {
				// Matching uses exact string equality of URLs, so any difference in form, such as
				// a trailing slash, counts as not a member.
				if (iJAFProjectArea.getUrl().equals(associatedContextUri)) {
					isMember = true;
					break;
				}
			}
		} catch (Exception e) {
			// Failures while listing the user's project areas are rethrown unchecked, so the
			// caller gets that error instead of a forbidden response.
			throw Throwables.propagate(e);
		}

		if (!isMember) {
			throw RRSException.newForbiddenException("User is not a member of the project associated with configuration: " + configurationUri);
		}
	}

	
}
