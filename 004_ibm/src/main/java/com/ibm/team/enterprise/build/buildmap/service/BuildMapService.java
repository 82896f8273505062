package com.ibm.team.enterprise.build.buildmap.service;

import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.enterprise.build.buildmap.common.IBuildMapService;
import com.ibm.team.enterprise.build.buildmap.common.InconsistentBuildMapException;
import com.ibm.team.enterprise.build.buildmap.common.internal.IBuildMapMigrationInfoService;
import com.ibm.team.enterprise.build.buildmap.common.model.BuildLog;
import com.ibm.team.enterprise.build.buildmap.common.model.BuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.BuildmapPackage;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildLogHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMapHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.InputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.MigrationInfo;
import com.ibm.team.enterprise.build.buildmap.common.model.MigrationState;
import com.ibm.team.enterprise.build.buildmap.common.model.OutputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.query.BaseBuildMapQueryModel;
import com.ibm.team.enterprise.build.buildmap.common.model.query.BaseMigrationInfoQueryModel;
import com.ibm.team.enterprise.build.buildmap.service.internal.Messages;
import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.MigrationInProgressException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.workitem.common.internal.util.ItemHandleHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.osgi.util.NLS;

/**
 * BuildMapService implementation
 */
public class BuildMapService extends AbstractService implements IBuildMapService, IBuildMapMigrationInfoService
{    
	/**
	 * query used to find the build map for a buildable file and build definition
	 */
	protected static IItemQuery BUILDMAP_QUERY = null;

	public IBuildMapHandle save(IBuildMap buildMap)
		throws TeamRepositoryException 
    {
		ITransactionService transactionService = (ITransactionService)getService(ITransactionService.class);
		if (logger.isDebugEnabled())
			logger.debug("Entering buildmapservice.save with " + buildMap.getItemId().getUuidValue());
		
		//migration check
		if (buildMap.getBuildDefinition() != null && 
			buildMap.getBuildDefinition().getItemId() != null)
		{
			//the ba field has not been migrated, we are probably
			//in the middle of it, and its only because of the console
			//that we would be here, so lets allow it to update and 
			//everything works its way out over time
			if (!isMigrated(buildMap.getBuildDefinition().getItemId()) ){
				MigrationInfo info = queryMigrationInfo(buildMap.getBuildDefinition().getItemId());
				// A migration state value of 2 lets the save go ahead while this definition is
				// still being migrated. Any other non-complete state, or no info at all, goes to
				// checkMigrated, which throws unless isMigrated becomes true on the second look.
				if (info != null && info.getState().getValue() == 2)
				{
					if (logger.isDebugEnabled())
						logger.debug("migration is currently ongoing, but we are allowing the save");
				}else{
					logger.debug("Checking migration state of build for the buildmap");
					checkMigrated(buildMap.getBuildDefinition().getItemId());
				}
			}
		}
		
		// The class of the incoming buildMap is the working copy form of BuildMap
		// This causes issues with eSet and setting empty collections.  So we need to fetch the 
		// working copy of the buildMap and set the actual empty collection.
		//
		IBuildMap bm = (IBuildMap) buildMap.getWorkingCopy();
		
		
		List<?> features = ((EObject)bm).eClass().getEAllStructuralFeatures();
		for (Iterator<?> i = features.iterator(); i.hasNext();)
		{
			EStructuralFeature feature = (EStructuralFeature)i.next();
			// Many-valued persistent features that were never set get an explicit empty list, so
			// an item read back from a remote call is stored as empty collections instead of unset
			// features.
			if (feature.isMany() && !((EObject)bm).eIsSet(feature) && 
					ItemUtil.isPersistent(((EObject)bm).eClass(), feature))
			{
				if (logger.isDebugEnabled())
					logger.debug("Setting an empty list on feature " + feature.getName() + 
								" this item was de-marshalled from remote");
				((EObject)bm).eSet(feature, Collections.EMPTY_LIST);				
			}			
		}
    	
		bm.protect();        	    
    	
		// All file, log and map saves run in one transaction (the false flag is passed straight to
		// runInTransaction). A failure on any item rolls back the items already saved in this
		// call.
		IBuildMapHandle bmh = (IBuildMapHandle)transactionService.runInTransaction(false, 
		    new ITransactionRunnable<IBuildMapHandle>()
			{
				public IBuildMapHandle run() throws TeamRepositoryException
				{					
					IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
	        	
					//
					// The create and update service sets the audit fields, and persists the object in an active transaction
					//
	        	        	        	        	        	        	        	
					/*
					 * process InputBuildFiles
					 */
					//int_state needs to be saved seperately
					List<IItemHandle> itemsToFetch = new ArrayList<IItemHandle>();
					List<Integer> indexes = new ArrayList<Integer>();
					
					// When the state list is marked out of sync it is rebuilt from scratch below,
					// one entry per input, so it has to be emptied first or the old entries would
					// stay in front of the new ones.
					if (((BuildMap)bm).isInputStatesOutOfSync())
					{
						if (logger.isDebugEnabled())
							logger.debug("Input states were out of sync: " + bm.getInputStates());
						
						bm.getInputStates().clear();
					}
					
					
					
					// Each working-copy input is saved before the map itself, and its slot is
					// replaced with the returned handle, so the map refers to the saved state
					// rather than the unsaved working copy.
					for (int i = 0; i < bm.getInputs().size(); ++i)
					{						
						logger.debug(NLS.bind("About to check {0} inputs for the buildmap", bm.getInputs().size()));
						
						IInputBuildFileHandle bfh = (IInputBuildFileHandle)bm.getInputs().get(i);
						
						if ((bfh instanceof IInputBuildFile) && ((IInputBuildFile)bfh).isWorkingCopy())
						{
							//lets quickly make sure that if there is an input file identified as
							//self, that we set self
							if (bm.getSelf() == null && "SELF".equals(((IInputBuildFile)bfh).getType()))
							{
								if (logger.isDebugEnabled())
									logger.debug("Setting " + bfh.getItemId().getUuidValue() + " to SELF item");
								((BuildMap)bm).setSelf(bfh);								
							}
							
							// Unset or null fields are filled with model defaults or "" before the
							// save. buildFile, buildPath and resolvedTo are never persisted as
							// null.
							evolveInputBuildFile((InputBuildFile)bfh);							
							
							bfh = (IInputBuildFileHandle)itemService.saveItemInTxn((IInputBuildFile)bfh);
							bm.getInputs().set(i, bfh); 
						}
						
						// When the list was not out of sync, getInputStates() is left alone and
						// only the input handles change.
						if (((BuildMap)bm).isInputStatesOutOfSync())
						{													
							// Since this item was simply read from local store, it should have all
							// fields fully set and not a dehydrated proxy
							//
							if (bfh.hasStateId())
							{
								bm.getInputStates().add(bfh.getStateId());
							}
							else
							{
								// Trying to use itemService.fetchState on a local StateHandle will trigger
								// a lookup of that item via remote and will return the latest item and not
								// the state that we asked for.  Hence, this code back fetches that needed
								// state and gets the state value of that state.

								indexes.add(i);
								itemsToFetch.add(bfh);							
							}
						}
					}

					if (!itemsToFetch.isEmpty())
					{
						if (logger.isDebugEnabled())
							logger.debug("Due to missing state information, fetching " + itemsToFetch.size() + " InputBuildFiles");
						
						IItem[] items = Utils.getItemsFromRepository(itemService, 
									itemsToFetch.toArray(new IItemHandle[0]), 
									new String[] {IInputBuildFile.STATE_ID_PROPERTY});
					
						for (int i = 0; i < items.length; ++i)
						{
							// Each fetched state goes back into the slot its file holds in
							// getInputs(), so the state list stays index-aligned with the input
							// list even though the states with a known id were appended first.
							// This works because indexes is ascending and items come back in the
							// order itemsToFetch was built, so every inserted position is at most
							// the current list size.
							bm.getInputStates().add(indexes.get(i), items[i].getStateId());
						}
					}

					((BuildMap)bm).setInputStatesOutOfSync(false);
					

					/*
					 * Process OutputBuildFiles
					 */
					//int_state needs to be saved seperately
					itemsToFetch.clear();
					indexes.clear();
					
					if (((BuildMap)bm).isOutputStatesOutOfSync())
					{
						if (logger.isDebugEnabled())
							logger.debug("Output states were out of sync: " + bm.getOutputStates());
						
						bm.getOutputStates().clear();
					}
					
					for (int i = 0; i < bm.getOutputs().size(); ++i)
					{						
						logger.debug(NLS.bind("About to check {0} outputs for the buildmap", bm.getOutputs().size()));
						IOutputBuildFileHandle bfh = (IOutputBuildFileHandle)bm.getOutputs().get(i);
						if ((bfh instanceof IOutputBuildFile) && ((IOutputBuildFile)bfh).isWorkingCopy())
						{
							logger.debug(NLS.bind("Saving output file {0}", ((IOutputBuildFile)bfh).getBuildFile()));
							evolveOutputBuildFile((OutputBuildFile)bfh);						
							
							bfh = (IOutputBuildFileHandle)itemService.saveItemInTxn((IOutputBuildFile)bfh);
							bm.getOutputs().set(i, bfh); 							
						}
						
						if (((BuildMap)bm).isOutputStatesOutOfSync())
						{
							// Since this item was simply read from local store, it should have all
							// fields fully set and not a dehydrated proxy
							//
							if (bfh.hasStateId())
							{
								bm.getOutputStates().add(bfh.getStateId());
							}
							else
							{
								// Trying to use itemService.fetchState on a local StateHandle will trigger
								// a lookup of that item via remote and will return the latest item and not
								// the state that we asked for.  Hence, this code back fetches that needed
								// state and gets the state value of that state.
								indexes.add(i);
								itemsToFetch.add(bfh);														
							}
						}
					}
					
					if (!itemsToFetch.isEmpty())
					{
						if (logger.isDebugEnabled())
							logger.debug("Due to missing state information, fetching " + itemsToFetch.size() + " OutputBuildFiles");
						
						IItem[] items = Utils.getItemsFromRepository(itemService, 
									itemsToFetch.toArray(new IItemHandle[0]), 
									new String[] {IOutputBuildFile.STATE_ID_PROPERTY});
					
						for (int i = 0; i < items.length; ++i)
						{
							// Same index-aligned insert as for inputs: indexes is ascending, so
							// inserting in order rebuilds the output state list position for
							// position with getOutputs().
							bm.getOutputStates().add(indexes.get(i), items[i].getStateId());
						}
					}
					
					((BuildMap)bm).setOutputStatesOutOfSync(false);
					
					/*
					 * Process ParserOutputBuildFiles
					 */
					//int_state needs to be saved seperately
					itemsToFetch.clear();
					indexes.clear();
					
					if (((BuildMap)bm).isParserOutputStatesOutOfSync())
					{
						if (logger.isDebugEnabled())
							logger.debug("Parser Output states were out of sync: " + bm.getParserOutputStates());
						
						bm.getParserOutputStates().clear();
					}
					
					for (int i = 0; i < bm.getParserOutputs().size(); ++i)
					{						
						IOutputBuildFileHandle bfh = (IOutputBuildFileHandle)bm.getParserOutputs().get(i);
						if ((bfh instanceof IOutputBuildFile) && ((IOutputBuildFile)bfh).isWorkingCopy())
						{
							evolveOutputBuildFile((OutputBuildFile)bfh);						
							
							bfh = (IOutputBuildFileHandle)itemService.saveItemInTxn((IOutputBuildFile)bfh);
							bm.getParserOutputs().set(i, bfh); 							
						}
						
						if (((BuildMap)bm).isParserOutputStatesOutOfSync())
						{
							// Since this item was simply read from local store, it should have all
							// fields fully set and not a dehydrated proxy
							//
							if (bfh.hasStateId())
							{
								bm.getParserOutputStates().add(bfh.getStateId());
							}
							else
							{
								// Trying to use itemService.fetchState on a local StateHandle will trigger
								// a lookup of that item via remote and will return the latest item and not
								// the state that we asked for.  Hence, this code back fetches that needed
								// state and gets the state value of that state.
								indexes.add(i);
								itemsToFetch.add(bfh);														
							}
						}
					}
					
					if (!itemsToFetch.isEmpty())
					{
						if (logger.isDebugEnabled())
							logger.debug("Due to missing state information, fetching " + itemsToFetch.size() + " ParserOutputBuildFiles");
						
						IItem[] items = Utils.getItemsFromRepository(itemService, 
									itemsToFetch.toArray(new IItemHandle[0]), 
									new String[] {IOutputBuildFile.STATE_ID_PROPERTY});
					
						for (int i = 0; i < items.length; ++i)
						{
							// Same index-aligned insert as for inputs, rebuilding the parser
							// output state list to line up with getParserOutputs().
							bm.getParserOutputStates().add(indexes.get(i), items[i].getStateId());
						}
					}
					
					((BuildMap)bm).setParserOutputStatesOutOfSync(false);
	       	        	        	        	        	        	        	        	        	        	        	        
					/*
					 * Process any BuildLogs
					 */
	        	        	
					List<IBuildLogHandle> logs = bm.getLogs();
					for(int i = 0; i < logs.size(); ++i)
					{
						IBuildLogHandle log = logs.get(i);
						if((log instanceof BuildLog) && ((BuildLog)log).isWorkingCopy())
						{
							evolveBuildLog((BuildLog)log);
							
							log = (IBuildLogHandle)itemService.saveItemInTxn((BuildLog)log);
							bm.getLogs().set(i, log);				
						}
					}	    					
					
					// The map is saved last, after every child slot points at a saved state, so
					// the saved map never holds an unsaved working copy.
					IBuildMapHandle bmh = (IBuildMapHandle)itemService.saveItemInTxn(bm);	
					logger.debug(NLS.bind("Buildmap with UUID {0} saved", bm.getItemId().getUuidValue()));
					return bmh;
				}
			});
		
		return bmh;	
	}

	private void evolveOutputBuildFile(OutputBuildFile outputFile) 
	{			
		if (!outputFile.isSetModule()) 
		{
			outputFile.setModule(BuildmapPackage.eINSTANCE.getOutputBuildFile_Module()
				.getDefaultValueLiteral());
		}
		if (!outputFile.isSetServiceProgram()) 
		{
			outputFile.setServiceProgram(BuildmapPackage.eINSTANCE.getOutputBuildFile_ServiceProgram()
				.getDefaultValueLiteral());
		}
		if (!outputFile.isSetHFS())
		{
			outputFile.setHFS(Boolean
					.valueOf(BuildmapPackage.eINSTANCE.getOutputBuildFile_HFS()
							.getDefaultValueLiteral())
							.booleanValue());
		}
	}

	private void evolveInputBuildFile(InputBuildFile inputFile) 
	{			
		if (!inputFile.isSetHFS())
		{
			inputFile.setHFS(Boolean
					.valueOf(BuildmapPackage.eINSTANCE.getInputBuildFile_HFS()
							.getDefaultValueLiteral())
							.booleanValue());
		}
		
		if (inputFile.getBuildFile() == null)
		{
			inputFile.setBuildFile("");
		}
		
		if (inputFile.getBuildPath() == null)
		{
			inputFile.setBuildPath("");			
		}
		
		if (inputFile.getResolvedTo() == null)
		{
			inputFile.setResolvedTo("");
		}
	}

	private void evolveBuildLog(BuildLog log) 
	{			
		if (!log.isSetLogFile()) 
		{
			log.setLogFile(BuildmapPackage.eINSTANCE.getBuildLog_LogFile()
				.getDefaultValueLiteral());
		}
	}
	
	public IBuildMap fetchComplete(IBuildMapHandle buildMapHandle)
			throws TeamRepositoryException {
		IBuildMap bm = fetch(buildMapHandle);
		doFetchCompleteBuildMapParts(bm);
		return bm;
	}

	public IBuildMap fetchStateComplete(IBuildMapHandle buildMapStateHandle)
			throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        IBuildMap bm = (IBuildMap) itemService.fetchState(buildMapStateHandle, IRepositoryItemService.COMPLETE);
                
		doFetchCompleteBuildMapParts(bm);
		return bm;
	}
	
	private void doFetchCompleteBuildMapParts(IBuildMap bm) 
		throws TeamRepositoryException
	{
		if (bm != null)
		{
			if (bm.getBuildDefinition() != null && bm.getBuildDefinition().getItemId() != null)
				checkMigrated(bm.getBuildDefinition().getItemId());
			
			// The item returned by fetch is protected and must be unprotected before its lists can
			// be replaced. protect() at the end makes it read-only again.
			ItemUtil.unprotect((ItemHandle)bm);               

			IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

			// Replace state-only references to input build files with fully populated forms
			if (!bm.getInputs().isEmpty())
			{
				IInputBuildFileHandle inputs[] = new IInputBuildFileHandle[bm.getInputs().size()];

				for (int i = 0; i < inputs.length; ++i)
				{
					// The handle pairs the item id in inputs[i] with the state UUID at the same
					// index in getInputStates(). This relies on the two lists being kept in the
					// same order by save(); if one is shorter, get(i) throws.
					inputs[i] = (IInputBuildFileHandle) InputBuildFile.ITEM_TYPE.createItemHandle(
							((IInputBuildFileHandle)bm.getInputs().get(i)).getItemId(),
							(UUID)bm.getInputStates().get(i));
				}

				// The trailing false asks for null entries instead of an exception when a state is
				// missing, so each gap can be reported with its own detailed message below.
				IItem items[] = Utils.getItemsFromRepository(itemService, inputs, IRepositoryItemService.COMPLETE, false);              		

				for (int i = 0; i < items.length; ++i)
				{
					// One missing input state makes the whole build map unusable, so this throws
					// rather than skipping the entry the way missing logs are skipped.
					if (items[i] == null) 
						buildAndThrowInconsistentBuildMapException(itemService, bm, inputs[i], "input");
					
					// check in the case that the self build file has never been set because 
					// it was from internally generated
					IInputBuildFile in = (IInputBuildFile) items[i];
					// SELF is taken as the input whose item id matches the stored self handle.
					// When no self was ever stored, it falls back to the first input typed "SELF",
					// so the fully populated item replaces the bare handle.
					if ((bm.getSelf() != null && in.getItemId().equals(bm.getSelf().getItemId())) ||
							(bm.getSelf() == null && "SELF".equals(in.getType())))
					{
						((BuildMap)bm).setSelf(in);
					}
									
					bm.getInputs().set(i, (IInputBuildFile)items[i]);
				}
				
			}

			// Replace state-only references to build outputs with fully populated forms
			if (!bm.getOutputs().isEmpty())
			{
				IOutputBuildFileHandle outputs[] = new IOutputBuildFileHandle[bm.getOutputs().size()];

				for (int i = 0; i < outputs.length; ++i)
				{
					outputs[i] = (IOutputBuildFileHandle) OutputBuildFile.ITEM_TYPE.createItemHandle(
							((IOutputBuildFileHandle)bm.getOutputs().get(i)).getItemId(),
							(UUID)bm.getOutputStates().get(i));
				}

				IItem items[] = Utils.getItemsFromRepository(itemService, outputs, IRepositoryItemService.COMPLETE, false);

				for (int i = 0; i < items.length; ++i)
				{
					if (items[i] == null) 
						buildAndThrowInconsistentBuildMapException(itemService, bm, outputs[i], "output");
					
					bm.getOutputs().set(i, (IOutputBuildFile)items[i]);
				}                
			}	
			
			// Replace state-only references to parser outputs with fully populated forms
			if (!bm.getParserOutputs().isEmpty())
			{
				IOutputBuildFileHandle outputs[] = new IOutputBuildFileHandle[bm.getParserOutputs().size()];

				for (int i = 0; i < outputs.length; ++i)
				{
					outputs[i] = (IOutputBuildFileHandle) OutputBuildFile.ITEM_TYPE.createItemHandle(
							((IOutputBuildFileHandle)bm.getParserOutputs().get(i)).getItemId(),
							(UUID)bm.getParserOutputStates().get(i));
				}

				IItem items[] = Utils.getItemsFromRepository(itemService, outputs, IRepositoryItemService.COMPLETE, false);
                			
				for (int i = 0; i < items.length; ++i)
				{
					if (items[i] == null) 
						buildAndThrowInconsistentBuildMapException(itemService, bm, outputs[i], "parser output");
					
					bm.getParserOutputs().set(i, (IOutputBuildFile)items[i]);
				}                
			}

			if (!bm.getLogs().isEmpty())
			{
				// Logs that are missing from the repository are skipped and only reported in the debug log
				IItem items[] = Utils.getItemsFromRepository(itemService, bm.getLogs().toArray(new IBuildLogHandle[0]), IRepositoryItemService.COMPLETE);
                
				for (int i = 0; i < items.length; ++i)
				{				
					if(items[i] != null) 
					{
						bm.getLogs().set(i, (BuildLog)items[i]);
					}
					else
					{
						if(logger.isDebugEnabled())
						{
							// The file and result names are needed only for the debug message. A
							// handle that is not a fully fetched item falls back to its UUID.
							String file = bm.getBuildableFile() instanceof IVersionable ?
								((IVersionable)bm.getBuildableFile()).getName() :
									bm.getBuildableFile().getItemId().getUuidValue();
							
							String buildResult = bm.getBuildResult() instanceof IBuildResult ?
									((IBuildResult)bm.getBuildResult()).getLabel() :
										bm.getBuildResult().getItemId().getUuidValue();
									
							logger.debug(NLS.bind("Found a missing/deleted log in the build map:{0} \t Build: {1} . File: {2} . Build Result: {3}", 
										new Object[] {System.lineSeparator(), bm.getBuildLabel(), ( file), ( buildResult )})); 
						}
					}
				}
			}         		

			bm.protect();         
		}                   
	}
	
	
	/**
	 * This method is used due to finding the flaw that build map's can
	 * be persisted with build file handles set to a state other then 
	 * where it was created.  That state may or may not be present in
	 * the server that is requesting the build map
	 * 
	 * @param itemService is the item service used to look up the build file
	 * @param offendingBuildMap is the build map that "cant" be fetched
	 * @param buildFile is the build file handle that caused failure to fetch
	 * @param missingElementTypeName is the name the type of build map element that  is missing
	 * 
	 * @throws InconsistentBuildMapException
	 * @throws TeamRepositoryException
	 */
	private void buildAndThrowInconsistentBuildMapException(IRepositoryItemService itemService,IBuildMap offendingBuildMap
			,IBuildFileHandle buildFile,String missingElementTypeName) 
					throws InconsistentBuildMapException
	, TeamRepositoryException{
		
		if(missingElementTypeName==null)
			missingElementTypeName = "element";
			
			StringBuilder exceptionMsg = new StringBuilder(NLS.bind("Expected build map {0} is missing:",missingElementTypeName));
			exceptionMsg.append(System.lineSeparator());
			exceptionMsg.append("\t");
			try
			{
				// The build file is fetched again with no state handle (null), to show the latest
				// state next to the missing one. If the item id is gone entirely,
				// ItemNotFoundException adds its own message instead.
				IItem curItem = itemService.fetchItem(buildFile,null);
				
				if(curItem instanceof IInputBuildFile )
				{
					IInputBuildFile currBuildFile = (IInputBuildFile)curItem;
					exceptionMsg.append(NLS.bind("The {0} file {1} ({2}) is referenced in the build map with missing state {3}. "
							+ "Latest state in repository is {4} ",
									new Object[] {(missingElementTypeName),
											(currBuildFile.getBuildFile()),
											(currBuildFile.getSCMLocation()),
											(buildFile.getStateId()),
											(currBuildFile.getFileStateUUID())}));
				}
				else if(curItem instanceof IOutputBuildFile)
				{
					IOutputBuildFile currBuildFile = (IOutputBuildFile)curItem;
					exceptionMsg.append(NLS.bind("The {0} file {1} ({2}) is referenced in the build map with missing state {3}. Latest state in repository is {4}",
							new Object[] {
									(missingElementTypeName),
									(currBuildFile.getBuildFile()),
									(currBuildFile.getBuildPath()),
									(buildFile.getStateId()),
									(currBuildFile.getItemId())
							}
					));
				}else{
					//best shot, just show what we were looking for and what we had
					exceptionMsg.append(NLS.bind("The {0} file is referenced in the build map with state {1}. Latest state in repository is {2}",
											new Object[] {
													(missingElementTypeName),
													(buildFile.getStateId()),
													(curItem.getItemId())
											}
							));
				}
				
			} catch(ItemNotFoundException e)
			{
				exceptionMsg.append(NLS.bind("There is no item in the repository with an item ID matching {0}",buildFile.getItemId().getUuidValue()));
			} catch(Exception e) 
			{
				exceptionMsg.append(NLS.bind("Failed to compute build map error: {0}", e.toString()));
			}
			
			throw new InconsistentBuildMapException(offendingBuildMap,exceptionMsg.toString());		
	}  


	public IBuildMapHandle getBuildMapHandle(UUID buildableFile, UUID buildDefinition) throws TeamRepositoryException {
		checkMigrated(buildDefinition);
		
		
		// The query is built once and kept in a static field shared by all instances. Only its two
		// UUID arguments change per call.
		if (BUILDMAP_QUERY == null) 
		{ 
			//              
			// Create a dynamic query of the form:
			//
			//      model.temporary()._isFalse() && model.buildableFile().itemId()._eq(model.newUUIDArg()) && model.buildDefinition().itemId()._eq(model.newUUIDArg())
			//
			BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
			IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
			query.filter(model.temporary()._isFalse()
					._and(
					model.buildableFile().itemId()._eq(query.newUUIDArg())
					._and(
					model.buildDefinition().itemId()._eq(query.newUUIDArg())))
			); 

			//duplicates were showing up, so trying to appease by adding distinct to the query
			query.distinct();
			
			BUILDMAP_QUERY = query;
		}
		

		// With more than 512 matches, only the first page is looked at.
		IQueryService queryService = (IQueryService)getService(IQueryService.class);
		//
		// Page size -- will probably never have more than one result, so 
		// using arbitrary small number
		//
		final int QUERY_PAGE_SIZE = 512;
		//
		// bind arguments
		//
		IItemQueryPage page =
			queryService.queryItems(BUILDMAP_QUERY, 
								new Object[] {
									buildableFile,
									buildDefinition
									},
								QUERY_PAGE_SIZE);

		List<?> l = page.getItemHandles();

		if (l.size() > 0)
		{			
			if (l.get(0) instanceof IBuildMapHandle)
			{
				// Several maps matched one buildable file and definition. A non-archived map beats
				// an archived one, and among maps with the same archived flag the later modified()
				// wins. Every loser is archived.
				if(l.size() > 1)
				{
					/*
					Work around an edge condition where query against Index which is "eventually consistent" returns multiple buildmaps 
					for a single build definition + buildable file pair.  Return the newest buildmap as the identified buildmap, archive
					the others and log their handles to allow for correct manual identification.
					*/
					
					// unwind the page into an array of buildmaps
					logger.warn("Unexpected number of buildmaps (" + l.size() + 
							") found for buildableFile= " + buildableFile.getUuidValue() +
							" buildDefinintion= " + buildDefinition.getUuidValue());
					// Each archive save below runs in the caller's transaction through
					// saveItemInTxn. A failed save is only logged and does not stop the lookup.
					IItem[] buildmaps = Utils.getItemsFromRepository((IRepositoryItemService)getService(IRepositoryItemService.class), page.handlesAsArray(), IRepositoryItemService.COMPLETE);
					IBuildMap newest = null, toArchive = null;
					int newestIdx = 0;
					for(int i = 0; i < buildmaps.length; i++)
					{
						// have a BuildMap in the array to compare
						if(buildmaps[i] != null && buildmaps[i] instanceof IBuildMap)
						{
							IBuildMap temp = (IBuildMap)buildmaps[i];
							// Cleared on each pass, so only the loser of this comparison is
							// archived. A map that loses gets toArchive set in the else branch.
							toArchive = null;
							if(newest == null 
								|| (newest.isArchived() && !temp.isArchived()) 
								|| (newest.isArchived() == temp.isArchived() && newest.modified().before(temp.modified()))) 
							{
								if(newest != null)
								{
									toArchive = newest;
								}
								newest = temp;
								newestIdx = i;
							}
							else
							{
								toArchive = temp;
							}

							// archive the one not accepted for use
							if(toArchive != null)
							{
								if(toArchive.isArchived())
								{
									logger.warn("Handle= " + Location.itemLocation(toArchive.getItemHandle(), null).toRelativeUri().toString() + " already archived");
								}
								else
								{
									// archive Duplicate BuildMap
									toArchive = (IBuildMap)toArchive.getWorkingCopy();
									logger.warn("Handle= " + Location.itemLocation(toArchive.getItemHandle(), null).toRelativeUri().toString() + " will be archived");
									toArchive.setArchived(true);
									try
									{
										((IRepositoryItemService)getService(IRepositoryItemService.class)).saveItemInTxn(toArchive);
									}
									catch(TeamRepositoryException e)
									{
										// log the exception and continue
										logger.warn("Exception attempting to archive duplicate buildmap " + Location.itemLocation(toArchive.getItemHandle(), null).toRelativeUri().toString(), e);
									}
								}
							}
						}
						else
						{
							// some error PROBLEM with the handle, pick what we can to return
							logger.warn("Handle= " + Location.itemLocation((IBuildMapHandle)l.get(i), null).toRelativeUri().toString() + " cannot be retrieved");
						}
					}
					// If no entry could be fetched, newestIdx stays 0 and the first handle is
					// returned.
					logger.warn("Handle= " + Location.itemLocation((IBuildMapHandle)l.get(newestIdx), null).toRelativeUri().toString() + " will be used");
					
					return (IBuildMapHandle)l.get(newestIdx);
				}
				else
				{
					return (IBuildMapHandle)l.get(0);
				}
			}
			else
			{
				// The first handle is not a build map handle, so nothing is returned even when
				// more results follow.
				return null;
			}
		}


		return null;
    }

    public IBuildMap fetch(IBuildMapHandle buildMapHandle) throws TeamRepositoryException
    {
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        return(IBuildMap)itemService.fetchItem(buildMapHandle, IRepositoryItemService.COMPLETE);
    }

    public void delete(final IBuildMapHandle buildMapHandle) throws TeamRepositoryException
    {
        ITransactionService transactionService = (ITransactionService)getService(ITransactionService.class);       
        transactionService.runInTransaction(false, new ITransactionRunnable<Object>() {
        	    public Object run() throws TeamRepositoryException
        	    {
    				IRepositoryItemService repo = (IRepositoryItemService)getService(IRepositoryItemService.class);
    				if (logger.isDebugEnabled())
						logger.debug("permanently deleting buildmap " + buildMapHandle.getItemId().getUuidValue());

    				// Every historical state of the map is read, so that files and logs referenced
    				// only by older states are deleted too.
    				IAuditableHandle[] states = repo.fetchAllStates(buildMapHandle);
					IAuditable[] bms = repo.fetchStates(states, IRepositoryItemService.COMPLETE);
					
					// ItemHandleHashSet keeps each referenced item once across all states, so no
					// handle is passed to deleteItemInTxn twice.
					ItemHandleHashSet<IInputBuildFileHandle> inputs = new ItemHandleHashSet<IInputBuildFileHandle>();
					ItemHandleHashSet<IOutputBuildFileHandle> outputs = new ItemHandleHashSet<IOutputBuildFileHandle>();
					ItemHandleHashSet<IBuildLogHandle> logs = new ItemHandleHashSet<IBuildLogHandle>();
					
					if (logger.isDebugEnabled())
						logger.debug("during " + buildMapHandle.getItemId().getUuidValue() + " deletion I am iterating through " + bms.length + " states");
					
					for (IAuditable state : bms)
					{
						IBuildMap bm = (IBuildMap)state;
						inputs.addAll(bm.getInputs());
						outputs.addAll(bm.getOutputs());
						// Parser outputs go into the same set as outputs because they are the same
						// item type.
						outputs.addAll(bm.getParserOutputs());
						logs.addAll(bm.getLogs());
					}

					if (logger.isDebugEnabled())
						logger.debug("during " + buildMapHandle.getItemId().getUuidValue() + " deletion, deleting " + inputs.size() + " inputfiles");
					for (IInputBuildFileHandle i : inputs)
					{
						repo.deleteItemInTxn(i);
					}
					
					if (logger.isDebugEnabled())
						logger.debug("during " + buildMapHandle.getItemId().getUuidValue() + " deletion, deleting " + outputs.size() + " outputfiles");
					for (IOutputBuildFileHandle o : outputs)
					{
						repo.deleteItemInTxn(o);
					}

					for (IBuildLogHandle log : logs)
					{
						repo.deleteItemInTxn(log);
					}

					// The map goes last, in the same transaction as its children.
					repo.deleteItemInTxn(buildMapHandle);
					return null;
        	    }
        	  });
    }
	/**
	 * Migration status is only pushed up, once a job is marked done it should
	 * only ever be done from that point on, because of this we can use
	 * a static
	 */
	private static boolean isMigrationComplete = false;

	/**
	 * Map of Build Defs which have been checked for migration:
	 * UUID of buildDefinition --> Boolean
	 */
	Map<UUID, Boolean> migrationMap = new Hashtable<UUID, Boolean>();
	
	/**
	 * Checks to see if the buildDef id provided has been migrated,
	 * if not it will throw a MigrationInProgressException
	 * 
	 * @param buildDef to check for
	 * @throws TeamRepositoryException
	 */
	private void checkMigrated(UUID buildDef) 
			throws TeamRepositoryException
	{
		if (isMigrated(buildDef))
			return;
		else
			throw new MigrationInProgressException(Messages.bind(Messages.MigrationInProgressUUID,
					buildDef.getUuidValue()));
	}
	
	/**
	 * Checks to see if the buildDef id provided has been migrated,
	 * 
	 * @param buildDef to check for
	 * @return true is migrated, false is not migrated
	 * @throws TeamRepositoryException
	 */
	public boolean isMigrated(UUID buildDef) 
			throws TeamRepositoryException
	{
		// A definition is treated as migrated if migration is globally complete, or if its cached
		// entry is true.
		if (isMigrationComplete || 
				(migrationMap.containsKey(buildDef)) && migrationMap.get(buildDef)) 
			return true;
		else
		{
			MigrationInfo info = queryMigrationInfo(buildDef);
			if (info != null)
			{
				// State value 3 is the only value treated as complete, here and in
				// getMigrationStateBounds.
				boolean complete = info.getState().getValue() == 3;
				migrationMap.put(buildDef, complete);
				return complete;
			}
			else
			{
				//there is a possibility no migration info has been saved yet
				MigrationState[] state = getMigrationStateBounds();
				// When there is no per-definition info, the global bounds decide. A maximum of 0,
				// or none at all, means migration has not started.
				if (state[1] == null || state[1].getValue() == 0)
				{
					//we haven't even started yet
					return false;
				}
				
				if (state[0].getValue() == 3)
				{
					//complete, no more checking that I need to do
					isMigrationComplete = true;
					migrationMap.clear();
					return true;
				}
				else 
				{
					//on going, so we probably have magically
					//migrated from the last time we tried to check the query
					migrationMap.put(buildDef, true);
					return true;					
				}
			}
		}
	}

	public static EnterpriseLog logger = new EnterpriseLog(BuildMapService.class);
	
	/**
	 * query used to find the migration info for buildmap
	 */
	protected IItemQuery MIGRATION_ITEM_QUERY = null;

	/**
	 * Used to perform a query on the build definition id to see
	 * if there is any state associated with it
	 * 
	 * @param buildDef to lookup
	 * @return returns the migration info for the build definition
	 * @throws TeamRepositoryException
	 */
	public MigrationInfo queryMigrationInfo(UUID buildDef) 
			throws TeamRepositoryException 
	{
		// Built once per instance and then reused with a different definition UUID each call.
		if (MIGRATION_ITEM_QUERY == null) 
		{ 
			//              
			// Create a dynamic query of the form:
			//
			//      model.buildDefinition().itemId()._eq(model.newUUIDArg())
			//
			BaseMigrationInfoQueryModel.MigrationInfoQueryModel model = BaseMigrationInfoQueryModel.MigrationInfoQueryModel.ROOT;
			IItemQuery temp = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
			temp.filter(
				model.buildDefinition().itemId()._eq(
					temp.newUUIDArg())
			);
			MIGRATION_ITEM_QUERY = temp;
		}
			
		IServerQueryService queryService = (IServerQueryService)getService(IServerQueryService.class);
		//
		// bind arguments
		//
		IItemQueryResult result = queryService.queryItems(MIGRATION_ITEM_QUERY,
							new Object[] { buildDef }
						);

		try
		{
			IItemHandle[] handles = result.toHandleArray();
			// Only the first matching info is used when several exist.
			if (handles == null || handles.length == 0)
				return null;
			
			IItem item = ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(
							handles[0], 
							IRepositoryItemService.COMPLETE);
			return (MigrationInfo)item;
		}
		finally
		{
			// The result is closed even when the fetch throws.
			result.close();
		}

   }

	/**
	 * Deletes all of the existing migration information and resets
	 * the isMigrationComplete flag to false to this point in time
	 */
	public void deleteAllMigrationInfo() throws TeamRepositoryException
	{
		logger.log("Deleting all buildmap migration info");

		BaseMigrationInfoQueryModel.MigrationInfoQueryModel model = BaseMigrationInfoQueryModel.MigrationInfoQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		IServerQueryService queryService = (IServerQueryService)getService(IServerQueryService.class);
		IItemQueryResult result = queryService.queryItems(query, new Object[] {});
		
		while(result.hasNext())
		{
			IItemHandle handle = result.nextHandle();
			((IRepositoryItemService)getService(IRepositoryItemService.class)).deleteItem(handle);
		}
		result.close();
		
		//reset the in memory cache flag
		isMigrationComplete = false;
	}
	
	/**
	 * Find the current lowest possible migration state
	 * 
	 * @return current overall migration state
	 * @throws TeamRepositoryException
	 */
	public MigrationState getMinimumMigrationState() throws TeamRepositoryException
	{
		return getMigrationStateBounds()[0];
	}
	
	
	/**
	 * Get the min and max migration states from the database
	 * 
	 * @return MigrationState array of length 2, [0] is minimum, [1] is maximum
	 */
	private MigrationState[] getMigrationStateBounds() throws TeamRepositoryException
	{
		BaseMigrationInfoQueryModel.MigrationInfoQueryModel model = BaseMigrationInfoQueryModel.MigrationInfoQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		query.select(query.min(model.state()), query.max(model.state()));
		
		IQueryService queryService = (IQueryService)getService(IQueryService.class);
		IDataQueryPage page = queryService.queryData(query, new Object[] {}, 1);
		
		// With no info rows, both bounds are reported as PROCESSING, so isMigrated treats
		// migration as under way rather than not started.
		if (page == null || page.getResultSize() == 0)
		{
			//There is a possibility no migration info has been saved yet
			//because the database is installing, so this is an alternative
			//way to do the processing part.
			logger.log("No BuildMap Migration Info was found, returning PROCESSING, PROCESSING");
			return new MigrationState[] {MigrationState.PROCESSING_LITERAL,MigrationState.PROCESSING_LITERAL};
		}
		
		// The complete flag is set only from the minimum, so it turns on only when every row is in
		// state 3.
		if(page.getRow(0).getInt(0) == 3)
		{
			isMigrationComplete = true;
		}
		
		MigrationState[] result = new MigrationState[] { 
				MigrationState.get(page.getRow(0).getInt(0)), 
				MigrationState.get(page.getRow(0).getInt(1)) };
		
		if (logger.isDebugEnabled())
			logger.debug("Returning buildmap migration state bounds ["
					 + result[0].getName() + ", " + result[1].getName() + "]");
		return result;
	}
	
	/**
	 * Fetches all the migration info 
	 * 
	 * @return MigrationInfo array of all MigrationInfo
	 * @throws TeamRepositoryException
	 */
	public MigrationInfo[] fetchAllMigrationInfo() throws TeamRepositoryException
	{
		BaseMigrationInfoQueryModel.MigrationInfoQueryModel model = BaseMigrationInfoQueryModel.MigrationInfoQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		IServerQueryService queryService = (IServerQueryService)getService(IServerQueryService.class);
		IItemQueryResult result = queryService.queryItems(query, new Object[] {});
		
		try
		{
		IItemHandle[] handles = result.toHandleArray();
		if (handles == null || handles.length == 0)
			return new MigrationInfo[0];
		
		IItem[] items = Utils.getItemsFromRepository(
				(IRepositoryItemService)getService(IRepositoryItemService.class),
				handles,
				IRepositoryItemService.COMPLETE
		);
		
		// Assumes every fetched item is a MigrationInfo. A null entry carries through into the
		// array.
		return Arrays.asList(items).toArray(new MigrationInfo[0]);
		}
		finally
		{
			result.close();
		}
	}
	
    /**
     * Persists pre-existing migration info.
     * 
     * @param info
     *            The migration info to be persisted
     */
    public MigrationInfo saveMigrationInfo(MigrationInfo info) throws TeamRepositoryException
    {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        return (MigrationInfo)itemService.saveItem(info);
    }
    
    public void deleteBuildLog(final IBuildLogHandle buildLog) throws TeamRepositoryException
    {
    	// A null log is a no-op and no transaction is opened.
    	if(buildLog == null)
    	{
    		return;
    	}
         
        ITransactionService transactionService = (ITransactionService)getService(ITransactionService.class);        

        transactionService.runInTransaction(false, new ITransactionRunnable<Object>() {
        	    public Object run() throws TeamRepositoryException
        	    {
    				IRepositoryItemService repo = (IRepositoryItemService)getService(IRepositoryItemService.class);
    				if (logger.isDebugEnabled())
						logger.debug("permanently deleting build logs: " + buildLog.toString());
					
					if(buildLog != null)
					{
						repo.deleteItemInTxn(buildLog);
					}
    				
					return null;
        	    }
        	  });
    }
    
    public IAuditableHandle[] fetchStatesArray(IBuildMapHandle buildmapHandle) throws TeamRepositoryException
    {
    	logger.debug("Entering buildmapservice.fetchStatesArray() with:," + buildmapHandle.toString());
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IAuditableHandle[]bmapStatesHandles = itemService.fetchAllStates(buildmapHandle);
		logger.debug("Exiting buildmapservice.fetchStateArrays()");
		return bmapStatesHandles;		    	
    }
    
    public String[] fetchBuildNamesArray(IAuditableHandle[] buildmapHandles) throws TeamRepositoryException
    {
		String[] buildLabels = new String[0];
    	logger.debug("Entering buildmapservice.fetchBuildNamesArray()");
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		int i = 0;
		// A null or empty input returns an empty array. Otherwise the labels are in the same order
		// as the handles.
		if(buildmapHandles != null && buildmapHandles.length > 0)
		{
			buildLabels = new String[buildmapHandles.length];
			for(IAuditableHandle h : buildmapHandles) 
			{
				String label = "";
				IBuildResult result;
				// A fetchState failure is not caught and ends the whole call. Only failures
				// reading the label or fetching the result turn into a label ending in "-".
				IBuildMap bm = (IBuildMap)itemService.fetchState(h, IRepositoryItemService.COMPLETE);
				try
				{
					label = bm.getBuildLabel();
					result = (IBuildResult)itemService.fetchItem(bm.getBuildResult(), IRepositoryItemService.COMPLETE);
				}
				catch(Exception e)
				{
					label += "-";
				}
				logger.debug("<" + i + ">" + h.getStateId().getUuidValue() + "/" + label);
				buildLabels[i++] = label;
				
			}
		}
		logger.debug("Exiting buildmapservice.fetchBuildNamesArray()");
		return buildLabels;
		
    }
    
    /**
     * Retrieves the value defining the number of build map states to show. Default = all.
     * 
     * @return Integer value for maximum number of build map states to show.
     */
    public int getBuildMapStatesLimit()
    {
    	Integer i = getIntegerConfigProperty("BuildMap.HistoryEntriesDisplayLimit1");
    	// -1 means no limit when the property is not set.
    	return (i == null) ? -1 : i.intValue();
    }
    
}
