/*
 * Turns archive and restore requests for project areas, components and configurations into jobs on
 * a shared TRSArchiveRestoreJobHandler, and builds the visitors that emit TRS events for a job's
 * items. activate must run first, because it fills the repository and settings services and the
 * handler that every request method uses. A project area request that meets a running job of the
 * opposite kind on the same project area flags that job to reverse instead of queuing a new one.
 * generateEventsForJob and generateUndoEventsForJob pass a visitor from getItemVisitor, along with
 * the item explorer, to TRSProjectAreaArchiveRestoreHandler. Per item, the visitor either skips
 * it, emits a configuration event, or emits an item event with code 4 when archiving or code 1
 * when restoring.
 */
package com.ibm.rqm.oslc.archive;

import com.ibm.rqm.common.service.IPersistedPropertiesRestService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.oslc.internal.util.OslcUtils;
import com.ibm.rqm.service.util.StringUtils;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class TRSProjectAreaArchiveRestoreService extends AbstractService implements
        ITRSProjectAreaArchiveRestoreService
{
	/**
	 * Set in activate and used by every request method, so it is null until activate has run.
	 */
	private TRSArchiveRestoreJobHandler jobManager;

	private ISettingsService settingsService;
	private IRepositoryItemService repoService;
	/**
	 * Prefix for trace messages, giving for example
	 * "TRSProjectAreaArchiveRestoreService_archiveProjectArea - ...".
	 */
	private final String className = TRSProjectAreaArchiveRestoreService.class.getSimpleName()+"_";

	/**
	 * The job handler is obtained through its static accessor, which receives the repository,
	 * option and persisted-properties services.
	 */
	@Override
	public void activate()
	{
		repoService = getService(IRepositoryItemService.class);
		settingsService = getService(ISettingsService.class);
		jobManager = TRSArchiveRestoreJobHandler
		        .getTRSArchiveRestoreJobHandlerInstance(
		        		repoService, 
		        		getService(IOptionRestService.class),
		        		getService(IPersistedPropertiesRestService.class));
	}

	/**
	 * Compares item ids. If the job in progress is a restore of this same project area, that job
	 * is flagged to reverse instead of a second, opposite job being queued. In every other case,
	 * including when no job is running, an archive job is added.
	 */
	public void archiveProjectArea(IProjectArea projectArea)
	{
		ArchiveRestoreJob job = jobManager.getJobInProgress();
		if (job != null && !job.isArchive() && job.getProjectArea().getItemId().equals(projectArea.getItemHandle().getItemId()) ) {
			ArchiveRestoreUtils.logTraceMessage(className+"archiveProjectArea - A job  to restore  project area"+StringUtils.serialize(projectArea)+" is active, setting to reverse.");
			job.setIsReverse(true);
		}else {
		jobManager.addArchiveProjectArea(projectArea);
		}
	}
	
	/**
	 * Mirrors archiveProjectArea: a running archive of the same project area is flagged to
	 * reverse, and otherwise a restore job is queued.
	 */
	public void restoreProjectArea(IProjectArea projectArea)
	{
		ArchiveRestoreJob job = jobManager.getJobInProgress();
		if (job != null && job.isArchive() && job.getProjectArea().getItemId().equals(projectArea.getItemHandle().getItemId()) ) {
			ArchiveRestoreUtils.logTraceMessage(className+"restoreProjectArea - A job  to archive  project area"+StringUtils.serialize(projectArea)+" is active, setting to reverse.");
			job.setIsReverse(true);
		}else {
		jobManager.addRestoreProjectArea(projectArea);
		}
	}
	
	/**
	 * Component and configuration requests are queued directly, with no check for an opposite job
	 * in progress.
	 */
	public void archiveComponent(IProjectArea projectArea, IComponent component, List<IConfigurationHandle> archivedConfigurations){

		jobManager.addArchiveComponent(projectArea, component, archivedConfigurations);
	}

	public void restoreComponent(IProjectArea projectArea, IComponent component, List<IConfigurationHandle> restoredConfigurations){
		jobManager.addRestoreComponent(projectArea, component, restoredConfigurations);

	}

	public void archiveConfiguration(IProjectArea projectArea, IConfiguration config){
		jobManager.addArchiveConfiguration(projectArea, config);
	}

	public void restoreConfiguration(IProjectArea projectArea, IConfiguration config){
		jobManager.addRestoreConfiguration(projectArea, config);
	}

	/**
	 * The background context is duplicated on the calling thread and handed to the handler
	 * together with a non-undo visitor. Configuration jobs start processing within the job's
	 * configuration; all other jobs start across the project area.
	 */
	public void generateEventsForJob(ArchiveRestoreJob job, ItemExplorerHelper itemExplorer)
	{
		TeamServiceContext context = TeamServiceContext.duplicateContextForBackground();
		if (job.isConfigOperation())
		{
			TRSProjectAreaArchiveRestoreHandler.startItemProcessingInConfiguration(job.getProjectArea(),
				job.getConfiguration(), itemExplorer, getItemVisitor(job, false), jobManager, context);
		}
		else
		{
			TRSProjectAreaArchiveRestoreHandler.startItemProcessingInProjectArea(job.getProjectArea(),
			        itemExplorer, getItemVisitor(job, false), jobManager, context);
		}
	}

	/**
	 * Only project-area jobs have an undo pass; for a configuration job this method does nothing.
	 */
	public void generateUndoEventsForJob(ArchiveRestoreJob job, ItemExplorerHelper itemExplorer)
	{
		TeamServiceContext context = TeamServiceContext.duplicateContextForBackground();
		if (!job.isConfigOperation())
		{
			TRSProjectAreaArchiveRestoreHandler.startItemUndoProcessingInProjectArea(job
			        .getProjectArea(), itemExplorer, getItemVisitor(job, true), jobManager, context);
		}
	}

	/**
	 * Returns true when either the multi-stream or the single-stream setting is on. A
	 * TeamRepositoryException is logged and treated as false, so a project area whose settings
	 * cannot be read is handled as not CM enabled.
	 */
	private boolean isSingleOrMultiStreamPLEEnabled(IProjectAreaHandle projectAreaHandle) {
		
			boolean rc = true;
			try {
				if (settingsService.isPLEMultiStreamEnabled(projectAreaHandle) || settingsService.isPLESingleStreamEnabled(projectAreaHandle)) {
					rc = true;
				}
				else {
					rc = false;
				}
			} catch (TeamRepositoryException e) {
				
				ArchiveRestoreUtils.logTraceMessage(className+" isSingleOrMultiStreamPLEEnabled -Unable to determine if this project area is CM enabled :"+
						(projectAreaHandle!=null?projectAreaHandle.getItemId().getUuidValue():"null"));
				rc = false;
			}
			return rc;
	}
	/**
	 * The services, project area, flags and the set of sibling configurations are computed once
	 * here and captured by the anonymous visitor, so they stay the same for every visit made
	 * through it.
	 */
	private ItemVisitor getItemVisitor(final ArchiveRestoreJob job, final boolean isUndo)
	{
		final ITrsEventService trsService = getService(ITrsEventService.class);
		final IConfigurationAwareRepositoryItemService  configurationAwareRepositoryItemService = 
				getService(IConfigurationAwareRepositoryItemService.class);
		final IProjectAreaHandle projectAreaHandle = job.getProjectArea();
		final IQualityManagerConfigurationService qmCfgSrvc = getService(IQualityManagerConfigurationService.class);
		final boolean isFromComponent = job.isComponent();
		//archive events for an archive job, or when undoing a restore job
		final boolean archive = (!isUndo && job.isArchive()) || (isUndo && !job.isArchive());
		// Only the restore branch for project-area jobs reads this flag, to decide whether to look
		// for an active configuration before falling back to the default stream.
		final boolean isCMEnabled = isSingleOrMultiStreamPLEEnabled(projectAreaHandle);
		final IComponent component = job.getComponent();
		final IConfiguration config = job.getConfiguration();
		final Set<UUID> configsFromComponentJobs = new HashSet<UUID>();
		//collect the configurations queued by jobs of the same component
		if(isFromComponent)
		{
			List<ArchiveRestoreJob> componentJobs = jobManager.getComponentJobs(job.getComponent());
			if(componentJobs != null)
			{
				for(ArchiveRestoreJob potentialJob : componentJobs)
				{
					// Even if the current job's own configuration lands in this set, the visitor
					// still treats it as its own, because it checks equality with config before
					// checking the set.
					if(potentialJob.getComponent().getItemId().equals(component.getItemId()))
					{
						configsFromComponentJobs.add(potentialJob.getConfiguration().getItemId());
					}
				}
			}
		}

		return new ItemVisitor()
		{
			public void visit(final IItemHandle itemHandle)
			{
				
				ArchiveRestoreUtils.logTraceMessage("Visiting item: "+StringUtils.serialize(itemHandle));
				//Check if the item is in multiple streams for a component job
				try
				{
					// Configuration items of a project area with PLE enabled go to the else branch
					// for configuration events, and every other item goes through the item logic.
					// An exception from isPLEEnabled ends in the catch.
					if (!settingsService.isPLEEnabled(projectAreaHandle) ||
							!(itemHandle instanceof IConfiguration))
					{
						// Configuration-aware items in a configuration job are checked against
						// every active configuration that holds the item's state.
						if(itemHandle.isConfigurationAware() && job.isConfigOperation())
						{
			
							List<IConfiguration> configurations = OslcUtils.getActiveConfigurationsContainingState(configurationAwareRepositoryItemService, repoService, (IConfigurationAwareItemHandle) itemHandle, true);
							// For a plain configuration archive, the item is skipped while another
							// active configuration still holds it. For example, configurations
							// [C], where C is the job's config, pass, while [D] or [C, D] skip.
							if(!isFromComponent && archive && 
								( 	(configurations.size() == 1 && !configurations.get(0).getItemId().equals(config.getItemId())) ||
									configurations.size() > 1  ) )
							{
								ArchiveRestoreUtils.logTraceMessage("ItemVisitor - item:"+itemHandle.getItemId().getUuidValue()+" belongs to other active configuration. Skipping.");
								return;
							}
							// For a component job, each containing configuration is checked. The
							// job's own configuration is ignored, one queued by a job of this
							// component skips the item, and one belonging to a different component
							// also skips it.
							if(isFromComponent && configurations != null)
							{
								for( IConfigurationHandle configHandle : configurations)
								{
									if(configHandle.getItemId().equals(config.getItemId()))
									{
										continue;
									}
									else if(configsFromComponentJobs.contains(configHandle.getItemId()))
									{
										ArchiveRestoreUtils.logTraceMessage("ItemVisitor - An unprocessed config "+configHandle.getItemId().getUuidValue()+" contains item:"+itemHandle.getItemId().getUuidValue() + ", skipping.");
										return;
									}
									else
									{
										// This local config shadows the job configuration captured
										// from the outer method, but only inside this else block.
										IConfiguration config = (IConfiguration)repoService.fetchItem(configHandle,null);
										if(!config.getComponent().getItemId().equals(job.getComponent().getItemId()))
										{
											ArchiveRestoreUtils.logTraceMessage("ItemVisitor - Item "+itemHandle.getItemId().getUuidValue()+" belongs to other component. Skipping.");
											return;
										}
									}
								}
							}
			
							ArchiveRestoreUtils.logTraceMessage("ItemVisitor - Processing item type: "+itemHandle.getItemType().getName()+" for item:"+itemHandle.getItemId().getUuidValue());
				
							// Archive events use the handle's own state id, without fetching the
							// item.
							if (archive)
							{
								trsService.createEvent(itemHandle, 4,
										projectAreaHandle, config, itemHandle.getStateId());
								ArchiveRestoreUtils.logTraceMessage("Creating delete event for: "+StringUtils.serialize(itemHandle) +" with state: "+itemHandle.getStateId().getUuidValue());
							}
							else
							{
								// Restores fetch the item through runWithActiveConfiguration with
								// the job's configuration. Event code 1 is emitted only when
								// OslcUtils.isArchived reports the item is not archived; otherwise
								// only a trace line is written.
								runWithActiveConfiguration(new Callable<Boolean>(){
		
									@Override
									public Boolean call() throws Exception
									{
										IItem item = repoService.fetchItem(itemHandle,null);
										if(!OslcUtils.isArchived(item))
										{
											trsService.createEvent(item, 1, projectAreaHandle,
												config, item.getStateId());
											ArchiveRestoreUtils.logTraceMessage("Creating create event for: "+StringUtils.serialize(item) +" with state: "+item.getStateId().getUuidValue());
										}
										else
										{
											ArchiveRestoreUtils.logTraceMessage("Item is archived"+StringUtils.serialize(item) +" with state: "+item.getStateId().getUuidValue());
										}
										return true;
									}
								}, config);
							}
						}
						else if(!job.isConfigOperation())
						{
							ArchiveRestoreUtils.logTraceMessage("ItemVisitor - Processing item type: "+itemHandle.getItemType().getName()+" for item:"+itemHandle.getItemId().getUuidValue());
							if (archive)
							{
								trsService.createEvent(itemHandle, 4,
										projectAreaHandle, config, itemHandle.getStateId());
								ArchiveRestoreUtils.logTraceMessage("Creating delete event for: "+StringUtils.serialize(itemHandle) +" with state: "+itemHandle.getStateId().getUuidValue());
							}
							else
							{
								// This config shadows the captured job configuration; it starts as
								// null and is resolved below for configuration-aware items.
								IItem item=null;
								IConfiguration config=null;
								// Chooses the configuration to fetch in. With CM enabled, it takes
								// the first active configuration holding the item's state. When CM
								// is off, or no configuration holds the state, it uses the project
								// area's default stream.
								if (itemHandle.isConfigurationAware()) {
									if(isCMEnabled) {
										List<IConfiguration> configs = OslcUtils.getActiveConfigurationsContainingState(configurationAwareRepositoryItemService, repoService, (IConfigurationAwareItemHandle) itemHandle, true);
										if (configs.size() > 0) {
											config = ((IConfiguration)repoService.fetchItem(configs.get(0), null));
										}
									}
									if (config==null) {
									    
										config = qmCfgSrvc.getDefaultStream(projectAreaHandle, null);
									}	
									item = (IItem) runWithActiveConfiguration(new Callable<IItem>(){
										@Override
										public IItem call() throws Exception 
										{
											return repoService.fetchItem(itemHandle, null);
					
										}},config);
								}
								else
								{
									item = repoService.fetchItem(itemHandle,null);	
				
								}
								// Guards against a null fetch result. The event carries the
								// configuration chosen above, which stays null for
								// configuration-unaware items.
								if (item!=null && !OslcUtils.isArchived(item)) {
									ArchiveRestoreUtils.logTraceMessage("Creating create event for: "+StringUtils.serialize(item) +" with state: "+item.getStateId().getUuidValue());
									trsService.createEvent(item, 1, projectAreaHandle, config, item.getStateId());
								}
							}
						}
					}
					else
					{
						//configuration items of a PLE enabled project area
						if (archive)
						{
							// The cast holds because this branch is reached only when the handle
							// is an IConfiguration.
							trsService.createConfigurationDeletedEvent((IConfiguration) itemHandle, projectAreaHandle);
						}
						else
						{
							trsService.createConfigurationAddedEvent((IConfiguration) itemHandle, projectAreaHandle);
						}
					}
				}
				catch (TeamRepositoryException e)
				{
					// Failures are logged with the serialized handle and not rethrown, so visit
					// returns normally after a TeamRepositoryException.
					ArchiveRestoreUtils.logErrorMessage(e, "ARCHIVE_RESTORE_VISIT_ERROR", new Object[]{StringUtils.serialize(itemHandle)});
				}
				ArchiveRestoreUtils.logTraceMessage("Visit completed");
			}

			// Only project-area jobs emit shape events, and configuration jobs do nothing here.
			// The code is 13 when archiving and 14 when restoring, using the same archive flag as
			// visit.
			public void visitShape(IItemType itemType, IProjectAreaHandle projectArea)
			{
				try{
					if(!job.isConfigOperation())
					{
						if (archive)
						{
							trsService.createCustomResourceShapeEvent(13, itemType, projectArea);
						}
						else
						{
							trsService.createCustomResourceShapeEvent(14, itemType, projectArea);
						}
					}
				}
				catch(TeamRepositoryException e)
				{
					ArchiveRestoreUtils.logErrorMessage(e, "ARCHIVE_RESTORE_VISIT_ERROR", new Object[]{itemType.getNamespaceURI()+". "+itemType.getName()});
				}
				
			}
		};
	}

}
