/*
 * Forwards requirement-update events to CoreUpdatesManager.processCoreUpdate, passing the concept
 * URI, new and old version URIs, originator, project, configuration, both models and the
 * last-modified details. Module, binding and dependent update events are skipped, as is any event
 * whose type name is not that of UpdateReqEvent. When an event carries no new version URI, it is
 * looked up in the configuration cache, falling back to the concept URI. A failure in
 * processCoreUpdate is logged for that event, and the loop moves on to the next one.
 */
package com.ibm.rdm.fronting.server.core.changeevents.handlers;

import com.google.common.collect.Multimap;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.artifacts.internal.CoreUpdatesManager;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEvent;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventListener;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventType;
import com.ibm.rdm.fronting.server.core.changeevents.RRSModelEvent;
import com.ibm.rdm.fronting.server.core.changeevents.URLChecker;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.DependentUpdated;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.ReqUpdated;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.BindingUpdatedEvent;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.ModuleUpdatedEvent;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.util.CharUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CoreArtifactsEventHandler extends RRSEventListener {

	private static Log _logger = LogFactory.getLog(CoreArtifactsEventHandler.class);

	@Override
	public void handleEvents(Multimap<RRSEventType, RRSEvent> events) {
		for (RRSEvent event : events.values()) {
			_logger.debug("Processing the event of type" + event.getEventType().getEventTypeName());
			// These subclasses are excluded even when they report the requirement-update event
			// type.
			if (!(event instanceof ModuleUpdatedEvent) && !(event instanceof BindingUpdatedEvent) && !(event instanceof DependentUpdated)) {
				// Event types are matched by their name string rather than by enum identity.
				if (RRSEventType.UpdateReqEvent.getEventTypeName().equals(event.getEventType().getEventTypeName())) {
					String projectUri = event.getProjectURL();
					String configurationUri = event.getConfiguration();
					// The cast assumes every remaining requirement-update event is an
					// RRSModelEvent. A ClassCastException here is outside the try below and is not
					// caught by this method.
					RRSModelEvent mEvent = (RRSModelEvent) event;
					String uri = URLChecker.check(mEvent.getConceptURL());
					String originator = null;
					// The originator is kept only when a ReqUpdated event supplies it as a String.
					// Any other originator object, or any other event class, leaves it null.
					if (mEvent instanceof ReqUpdated) {
						Object source = ((ReqUpdated)mEvent).getOriginator();
						if (source instanceof String) {
							originator = (String)source;
						}
					}
					String newVersionUri = mEvent.getNewVersionURL();
					// Null or blank both count as missing, so an empty string also triggers the
					// lookup.
					if (CharUtil.isNullOrBlank(newVersionUri)){
						//When no new version is given we need to look up the version
						newVersionUri = getVersion(uri, configurationUri);
					}
					String oldVersionUri = mEvent.getPreviousURL();
					String lastModified = mEvent.getLastModifiedTime();
					String lastModifiedBy = mEvent.getLastModifiedUser();

					try {
						// The try wraps only this call, so a failure is logged with its artifact,
						// version, project and configuration, and the loop continues with the next
						// event.
						CoreUpdatesManager.processCoreUpdate(uri, newVersionUri, oldVersionUri, originator, projectUri, configurationUri, 
								mEvent.getCurrentModel(), mEvent.getPreviousModel(), lastModified, lastModifiedBy);
					} catch (Exception e) {
						_logger.error("Could not update the bindings for updated core artifact " + uri, e); //$NON-NLS-1$
						_logger.error("Using version " + newVersionUri); //$NON-NLS-1$
						_logger.error("Using project " + projectUri); //$NON-NLS-1$
						_logger.error("Using configuration " + configurationUri); //$NON-NLS-1$
					}
				}
			}

		}

	}
	
	/**
	 * Retrieve the version of an artifact in the given configuration;
	 * falls back to the concept URI if the lookup fails.
	 */
	private String getVersion(String conceptUri, String configuration)  {
		// Any exception, whether from obtaining the service or from the lookup, yields the concept
		// URI. In that case processCoreUpdate receives the concept URI itself as the new version,
		// e.g. "…/res/A" for both.
		try {
			IConfigurationCacheService service = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
			
			return service.getVersion(new CoreParams().setConceptUri(conceptUri).setConfigurationUri(configuration));
		} catch (Exception e) {
			return conceptUri;
		}
	}
}
