/*
 * Migrates one system definition, read through a JFS client, into the repository's EMF item model
 * and returns a report whose result starts at SUCCESS and can drop to PARTIAL_MIGRATION or ERROR.
 * When no target item exists, migrateDefinition replays every JFS history entry in one
 * transaction. Each entry is parsed, mapped onto the target by a type-and-platform mapper, stamped
 * with the source ids, author and date, and saved. If that transaction fails, it maps only the
 * current source onto a fresh item. When a target exists, it maps the current source over it
 * unless the target's migrated state id already equals the source's state id. Mappers are fetched
 * lazily and cached in fDefMappersMap for the life of the migrator.
 */
package com.ibm.team.enterprise.internal.systemdefinition.compatibility.migration;

import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.internal.systemdefinition.service.JfsSystemDefinitionClient;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionParser;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingFactory;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.FunctionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.LanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.ResourceDefinition;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.SearchPath;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.Translator;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.VersionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISearchPath;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslator;
import com.ibm.team.enterprise.systemdefinition.common.model.IVersionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.mapper.ISystemDefinitionModelMapper;
import com.ibm.team.enterprise.systemdefinition.common.model.mapper.SystemDefinitionModelMapperRegistry;
import com.ibm.team.enterprise.systemdefinition.common.parsers.SystemDefinitionParserFactory;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionUtil;
import com.ibm.team.enterprise.systemdefinition.compatibility.migration.IJfsDefinitionMigrationReport;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.LoginFailureException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.impl.ItemHandleImpl;
import com.ibm.team.repository.service.IImpersonationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.osgi.util.NLS;

/**
 * Migrates a system definition to a newer schema. It can re-create past history
 * if that system definition had history in JFS.
 */
public class JfsDefinitionMigrator {

	private IRepositoryItemService fRepoItemService;
	private ITransactionService fTrxService;
	private IImpersonationService fImpersonationService;
	private ISystemDefinitionModelService fSysDefsService;
	private SystemDefinitionParserFactory fParserFactory;
	private JfsSystemDefinitionClient fJfsClient;
	private EnterpriseLog fLogger;
	private ISystemDefinition fSourceDefinition;
	/**
	 * Already migrated item, or null when the source was never migrated; null is what sends
	 * migrateDefinition down the history replay path.
	 */
	private com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition fTargetDefinition;
	/**
	 * Mapper cache keyed first by definition type, then by platform; filled only by
	 * getSystemDefinitionMapper and only with non-null mappers.
	 */
	private Map<String, Map<String, ISystemDefinitionModelMapper>> fDefMappersMap = new HashMap<String, Map<String, ISystemDefinitionModelMapper>>();
	/**
	 * Built once per migrator, so repeated calls to migrateDefinition return the same report
	 * object with its result reset at the start of each call.
	 */
	private JfsDefinitionMigrationReport fMigrationReport;

	/**
	 * Constructor.
	 * @param sysDefsModelService
	 */
	public JfsDefinitionMigrator(EnterpriseLog logger, ISystemDefinitionModelService sysDefsModelService,
			JfsSystemDefinitionClient jfsClient, IRepositoryItemService repoService, ITransactionService trxService,
			IImpersonationService impersonationService, ISystemDefinition sourceDefinition,
			com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition targetDefinition) {
		fSysDefsService = sysDefsModelService;
		fParserFactory = new SystemDefinitionParserFactory();
		fJfsClient = jfsClient;
		fLogger = logger;
		fRepoItemService = repoService;
		fTrxService = trxService;
		fImpersonationService = impersonationService;
		fSourceDefinition = sourceDefinition;
		fTargetDefinition = targetDefinition;
		fMigrationReport = new JfsDefinitionMigrationReport(sourceDefinition);
	}
	
	/**
	 * Every path returns fMigrationReport; failures are logged and recorded in its result rather
	 * than thrown to the caller.
	 */
	public IJfsDefinitionMigrationReport migrateDefinition() {
		fMigrationReport.setResult(IJfsDefinitionMigrationReport.RESULT.SUCCESS);
		//if we are migration the system definition for the first time, we need to retrieve
		//history, then recreate history, then copy the latest version
		if (fTargetDefinition == null) {
			//we need to transform this to a runnable so we can ensure the whole add history is
			//saved in a single transaction
			ITransactionRunnable<Object> trRunnable = new ITransactionRunnable<Object>() {
				public Object run() throws TeamRepositoryException {
					migrateWithHistory(fSourceDefinition);
					return null;
				}
			};

			try {
				//even if one of the historical saves fail, we shouldn't commit the whole migration
				fTrxService.runInTransaction(false, trRunnable);
			} catch (TeamRepositoryException e) {
				// Reached when any history entry fails to load, parse, map or save, since
				// migrateWithHistory wraps or rethrows all of these as TeamRepositoryException.
				String msg = NLS.bind("Error trying to recreate history for system definition {0} of type {1}. A recreation of the last version will be attempted instead.", //$NON-NLS-1$
						fSourceDefinition.getName(), fSourceDefinition.getType());
				fLogger.error(msg, e);
				fMigrationReport.setResult(IJfsDefinitionMigrationReport.RESULT.PARTIAL_MIGRATION);
				//we had a problem in recreating definition history, we should attempt to recreate
				//the latest version though if possible
				com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition targetDef =
						createMatchingEmfDefinition(fSourceDefinition);
				try {
					// Null modifier and date mean setMigrationFields sets no requested-modified
					// time and no modifier, so only the latest content and the migrated ids are
					// recorded.
					migrateSystemDefinition(fSourceDefinition, targetDef, null, null);
				} catch (TeamRepositoryException e1) {
					msg = NLS.bind("Error trying to migrate system definition {0} of type {1}.", //$NON-NLS-1$
							fSourceDefinition.getName(), fSourceDefinition.getType());
					fLogger.error(msg);
					fMigrationReport.setResult(IJfsDefinitionMigrationReport.RESULT.ERROR);
				}
			}
		}
		else {
			//the target definition already exist and we need to make sure it's not
			//migrated to the same version
			if (fTargetDefinition.getMigratedStateId().equals(fSourceDefinition.getStateId())) {
				String msg = NLS.bind("The system definition {0} of type {1} was already migrated. No need to perform any additional migration action", //$NON-NLS-1$
						fSourceDefinition.getName(), fSourceDefinition.getType());
				fLogger.debug(msg);
			}
			else {
				try {
					// Only the current source content is applied; no history is replayed over an
					// existing target.
					migrateSystemDefinition(fSourceDefinition, fTargetDefinition, null, null);
					String msg = NLS.bind("Successful migration of system definition {0} of type {1}.", //$NON-NLS-1$
							fSourceDefinition.getName(), fSourceDefinition.getType());
					fLogger.debug(msg);
				} catch (TeamRepositoryException e) {
					String msg = NLS.bind("Error trying to recreate system definition {0} of type {1}.", //$NON-NLS-1$
							fSourceDefinition.getName(), fSourceDefinition.getType());
					fLogger.error(msg);
					fMigrationReport.setResult(IJfsDefinitionMigrationReport.RESULT.ERROR);
				}
			}
		}
		return fMigrationReport;
	}

	/**
	 * Migrates all the historical versions for the given definition.
	 * It reads all the versions and recreate them in the new repo.
	 * 
	 * @param sourceDef
	 * @throws TeamRepositoryException 
	 */
	private void migrateWithHistory(ISystemDefinition sourceDef) throws TeamRepositoryException {
		// The slug pairs the source's UUID with its current state id and is the key used to ask
		// JFS for the version list.
		String slug = SystemDefinitionUtil
				.createSystemDefinitionSlug(sourceDef.getUuid(),
						sourceDef.getStateId());
		ISystemDefinitionParser parser = getSystemDefinitionParser(sourceDef);
		com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition targetDef = null;
		List<IResource> sysdefsH = null;
		try {
			// Any retrieval failure, checked or not, is turned into a TeamRepositoryException so
			// the transaction runnable can propagate it and the whole history save is abandoned.
			sysdefsH = fJfsClient.retrieveSystemDefinitionHistory(slug);
		} catch (Exception e) {
			String msg = NLS.bind("Unable to retrieve history for {0} of type {1}", //$NON-NLS-1$
					sourceDef.getName(), sourceDef.getType());
			fLogger.error(msg, e);
			throw new TeamRepositoryException(msg, e);
		}
		// A null list is treated as invalid history, but an empty list simply runs the loop zero
		// times and the method returns without saving anything.
		if (sysdefsH != null) {
			//process each historical definition
			for (IResource resource : sysdefsH) {
				ISystemDefinition oldSysDef = null;
				try {
					// The first entry creates a new item with the source's UUID; each later entry
					// re-fetches the item by that id so the next version is mapped onto what the
					// previous iteration saved. With three entries: one create, two fetches, three
					// saves.
					if (targetDef == null) {
						targetDef = createMatchingEmfDefinition(sourceDef);
					}
					else {
						ISystemDefinitionHandle handle = (ISystemDefinitionHandle) targetDef.getItemType().
								createItemHandle(targetDef.getItemId(), null);
						targetDef = fSysDefsService.fetchDefinition(handle, null);
					}

					String historyContent = fJfsClient.getResourceContent(resource);
					// One parser, chosen from the current source's type, is reused for the content
					// of every historical version.
					oldSysDef = parser.parse(historyContent);
				} catch (Exception e) {
					String msg = NLS.bind("Error recreating history entry for {0} of type {1}", //$NON-NLS-1$
							sourceDef.getName(), sourceDef.getType());
					fLogger.error(msg, e);
					throw new TeamRepositoryException(msg, e);
				}
				// Author and modification time come from the JFS resource, so each recreated
				// version keeps the metadata of the entry it came from.
				migrateSystemDefinition(oldSysDef, targetDef, resource.getModifiedBy(), resource.getModified());
			}
		}
		else {
			String msg = NLS.bind("Invalid history for {0} of type {1}", //$NON-NLS-1$
					sourceDef.getName(), sourceDef.getType());
			fLogger.error(msg);
			throw new TeamRepositoryException(msg);
		}
	}

	/**
	 * Migrates the toMigDefinition over the targetDef
	 * @param toMigDefinition
	 * @param targetDef
	 * @return the handle of the saved definition
	 * @throws TeamRepositoryException 
	 */
	private ISystemDefinitionHandle migrateSystemDefinition(ISystemDefinition toMigDefinition,
			com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition targetDef,
			IContributorHandle modifier, Date modifDate) throws TeamRepositoryException {
		// The mapper and the setters below write into the item, so a protected item is swapped for
		// its working copy first; a working copy passed in is used as is.
		if (!targetDef.isWorkingCopy()) {
			targetDef = (com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition)
					targetDef.getWorkingCopy();
		}
		// The mapper is chosen from the definition being migrated, which for history replay is the
		// parsed historical version rather than the current source.
		ISystemDefinitionModelMapper mapper = getSystemDefinitionMapper(toMigDefinition);
		if (mapper == null) {
			String msg = NLS.bind("Error identifying the mapping to migrate system definition {0} of type {1}", //$NON-NLS-1$
					toMigDefinition.getName(), toMigDefinition.getType());
			fLogger.error(msg);
			throw new TeamRepositoryException(msg);
		}
		mapper.updateMappedDefinition(toMigDefinition, targetDef);
		// The migrated state id recorded here is what migrateDefinition later compares against the
		// source state id to detect that migration already ran.
		setMigrationFields(targetDef,
				toMigDefinition.getUuid(),
				toMigDefinition.getStateId(),
				modifier, modifDate);
		return saveDefinitionWithoutProcess(targetDef);
	}
	
	private com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition createMatchingEmfDefinition(
			ISystemDefinition sourceDef) {
		// Item type comes from the source's type and platform; when no item type matches, the
		// method returns null.
		IItemType type = SystemDefinitionUtil.convertToItemType(sourceDef.getType(),
				sourceDef.getPlatform());
		Object definition = null;
		if (type != null) {
			// The version and the function branch build their definitions through
			// PackagingFactory; every other type is built from its item type.
			if (SystemDefinitionUtil.isExactType(type, IVersionDefinition.ITEM_TYPE)) {
				definition = PackagingFactory.createVersionDefinition();
			}
			else if (SystemDefinitionUtil.isExactType(type, IFunctionDefinition.ITEM_TYPE)) {
				definition = PackagingFactory.createFunctionDefinition();
			}
			else {
				definition = type.createItem();
			}
			if (definition != null) {
				// The new item starts protected, so it is unprotected to allow setting its id and
				// protected again afterwards.
				ItemUtil.unprotect((ItemHandle) definition);
				
				ItemHandleImpl impl = (ItemHandleImpl) definition;
				// Reusing the source UUID as the item id keeps the migrated item's identity tied
				// to the JFS definition, and is the id the history loop fetches by.
				impl.setItemId(UUID.valueOf(sourceDef.getUuid()));

				((com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition) definition).protect();
			}
		}
		return (com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition) definition;
	}
	
	private void setMigrationFields(com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition targetDef,
			String itemUuid, String stateUuid, IContributorHandle modifier, Date modifDate) {

		// Converted to a Timestamp as the requested modification time; a null date leaves that
		// field untouched.
		if (modifDate != null) {
			targetDef.setRequestedModified(new Timestamp(modifDate.getTime()));
		}

		// assumes target def is a working copy
		if (SystemDefinitionUtil.isTypeOf(targetDef.getItemType(), IResourceDefinition.ITEM_TYPE)) {
			ResourceDefinition resDef = (ResourceDefinition) targetDef;
			resDef.setMigratedItemId(itemUuid);
			// A null state id keeps whatever migrated state id the item already had, while the
			// migrated item id is always overwritten.
			if (stateUuid != null) {
				resDef.setMigratedStateId(stateUuid);
			}
			if (modifier != null) {
				resDef.setModifiedBy(modifier);
			}
		}
		if (SystemDefinitionUtil.isTypeOf(targetDef.getItemType(), ISearchPath.ITEM_TYPE)) {
			SearchPath spath = (SearchPath) targetDef;
			spath.setMigratedItemId(itemUuid);
			if (stateUuid != null) {
				spath.setMigratedStateId(stateUuid);
			}
			if (modifier != null) {
				spath.setModifiedBy(modifier);
			}

		}
		if (SystemDefinitionUtil.isTypeOf(targetDef.getItemType(), ITranslator.ITEM_TYPE)) {
			Translator trs = (Translator) targetDef;
			trs.setMigratedItemId(itemUuid);
			if (stateUuid != null) {
				trs.setMigratedStateId(stateUuid);
			}
			if (modifier != null) {
				trs.setModifiedBy(modifier);
			}
		}
		if (SystemDefinitionUtil.isTypeOf(targetDef.getItemType(), ILanguageDefinition.ITEM_TYPE)) {
			LanguageDefinition langDef = (LanguageDefinition) targetDef;
			langDef.setMigratedItemId(itemUuid);
			if (stateUuid != null) {
				langDef.setMigratedStateId(stateUuid);
			}
			if (modifier != null) {
				langDef.setModifiedBy(modifier);
			}
		}
		if (SystemDefinitionUtil.isTypeOf(targetDef.getItemType(), IFunctionDefinition.ITEM_TYPE)) {
			FunctionDefinition funcDef = (FunctionDefinition) targetDef;
			funcDef.setMigratedItemId(itemUuid);
			if (stateUuid != null) {
				funcDef.setMigratedStateId(stateUuid);
			}
			if (modifier != null) {
				funcDef.setModifiedBy(modifier);
			}
		}
		if (SystemDefinitionUtil.isTypeOf(targetDef.getItemType(), IVersionDefinition.ITEM_TYPE)) {
			VersionDefinition versDef = (VersionDefinition) targetDef;
			versDef.setMigratedItemId(itemUuid);
			if (stateUuid != null) {
				versDef.setMigratedStateId(stateUuid);
			}
			if (modifier != null) {
				versDef.setModifiedBy(modifier);
			}
		}
	}
	
	private ISystemDefinitionParser getSystemDefinitionParser(ISystemDefinition jfsDefinition) throws TeamRepositoryException {
		ISystemDefinitionParser parser;
		//resource definitions are specific
		if (jfsDefinition.getType().equals("resourcedefinition")) { //$NON-NLS-1$
			com.ibm.team.enterprise.systemdefinition.common.IResourceDefinition resDef =
					(com.ibm.team.enterprise.systemdefinition.common.IResourceDefinition) jfsDefinition;
			parser =  fParserFactory.getResourceDefinitionParser(
					resDef.getPlatform(), resDef.getUsageType() + ""); //$NON-NLS-1$
		}
		else {
			parser = fParserFactory.getSystemDefinitionParser(jfsDefinition);
		}
		// A missing parser fails the migration before any history is requested from JFS.
		if (parser == null) {
			String msg = NLS.bind("Error getting a parser for system definition {0} of type {1}", //$NON-NLS-1$
					jfsDefinition.getName(), jfsDefinition.getType());
			fLogger.error(msg);
			throw new TeamRepositoryException(msg);
		}
		return parser;
	}
	
	//lazy mapper retriever
	private ISystemDefinitionModelMapper getSystemDefinitionMapper(
			ISystemDefinition jfsDefinition) {
		// Two-level lookup: the inner map for the type is created on first use and stored so later
		// calls for that type share it.
		Map<String, ISystemDefinitionModelMapper> defsMapperByPtf = fDefMappersMap
				.get(jfsDefinition.getType());
		if (defsMapperByPtf == null) {
			defsMapperByPtf = new HashMap<String, ISystemDefinitionModelMapper>();
			fDefMappersMap.put(jfsDefinition.getType(), defsMapperByPtf);
		}
		ISystemDefinitionModelMapper modelMapper = defsMapperByPtf
				.get(jfsDefinition.getPlatform());
		// The registry is consulted only when the cache has no entry; because null results are not
		// cached, a type and platform with no mapper hits the registry on every call.
		if (modelMapper == null) {
			modelMapper = SystemDefinitionModelMapperRegistry.getInstance()
					.getMapperForTypePlatform(jfsDefinition.getType(),
							jfsDefinition.getPlatform());
			// The registry may return no mapper for the type and platform; a null mapper is
			// left to the null check made by the caller.
			if (modelMapper != null) {
				// The mapper is handed the model service before it is cached and before its first
				// use by migrateSystemDefinition.
				modelMapper.setService(fSysDefsService);
				defsMapperByPtf.put(jfsDefinition.getPlatform(), modelMapper);
			}
		}
		return modelMapper;
	}
	
	private ISystemDefinitionHandle saveDefinitionWithoutProcess(
			final com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition sysdef)
					throws TeamRepositoryException {
		// The one-element array lets the anonymous runnables below hand the saved handle back to
		// this method.
		final com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition sd = (com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition) sysdef.getWorkingCopy();
		final ISystemDefinitionHandle[] sdh = new ISystemDefinitionHandle[] { null };
		List<?> features = ((EObject) sd).eClass().getEAllStructuralFeatures();
		for (Iterator<?> i = features.iterator(); i.hasNext();) {
			EStructuralFeature feature = (EStructuralFeature) i.next();
			// A many-valued feature that is persistent but was never set gets an empty list, so
			// the saved item carries an explicit empty value instead of an unset one.
			if (feature.isMany() && !((EObject) sd).eIsSet(feature)
					&& ItemUtil.isPersistent(((EObject) sd).eClass(), feature)) {
				if (fLogger.isDebugEnabled()) {
					fLogger.debug(new StringBuilder(
							"Setting an empty list on feature ") //$NON-NLS-1$
					.append(feature.getName()).append(
							" this item was de-marshalled from remote") //$NON-NLS-1$
					.toString());
				}
				((EObject) sd).eSet(feature, Collections.EMPTY_LIST);
			}
		}
		// Protected again once the feature defaults are filled in, before the save runnable is
		// built.
		sd.protect();

		final ITransactionRunnable<ISystemDefinitionHandle> trRunnable = new ITransactionRunnable<ISystemDefinitionHandle>() {
			public ISystemDefinitionHandle run() throws TeamRepositoryException {
				// The save runs inside whichever transaction the caller below starts, either as
				// the recorded author or as the current user.
				return (ISystemDefinitionHandle) fRepoItemService
						.saveItemInTxn(sysdef);
			}
		};

		// Try to impersonate the modifier as the last author of the system
		// definition
		if (sysdef.getModifiedBy() != null) {
			try {
				// Runs the save transaction as the definition's recorded modifier, so the
				// repository attributes the saved state to that contributor.
				fImpersonationService.runAs(sysdef.getModifiedBy(),
						new IImpersonationService.ImpersonationRunnable() {
							public void run() throws Exception {
								sdh[0] = (ISystemDefinitionHandle) fTrxService
										.runInTransaction(false, trRunnable);
							}
						});
			} catch (PermissionDeniedException pde) {
				// Last author no longer have permission, just commit with
				// current user (could be a batch user)
				sdh[0] = (ISystemDefinitionHandle) fTrxService.runInTransaction(
						false, trRunnable);
			} catch (LoginFailureException lfe) {
				// Last author is not a user in the system, just commit with
				// current user (could be a batch user)
				sdh[0] = (ISystemDefinitionHandle) fTrxService.runInTransaction(
						false, trRunnable);
			} catch (ExecutionException ee) {
				// Failures raised from inside the impersonated run are rethrown as
				// TeamRepositoryException, which aborts any enclosing history transaction.
				throw new TeamRepositoryException(ee);
			}
		} else {
			sdh[0] = (ISystemDefinitionHandle) fTrxService.runInTransaction(
					false, trRunnable);
		}
		// Holds the handle from whichever of the transaction paths above ran.
		return sdh[0];    
	}

}
