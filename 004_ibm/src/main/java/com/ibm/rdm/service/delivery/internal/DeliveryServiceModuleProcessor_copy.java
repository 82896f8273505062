/*
 * Decides how a module changed between a source configuration and a target changeset
 * configuration. diffModuleStates loads both module states through fetchModuleState, which fetches
 * the complete state under the given configuration and turns it into an IModule through the model
 * adapter. It then compares the structure hashes directly and hands attribute comparison to a
 * checker built once per processor. The outcome is an immutable ModuleChangeInfo holding three
 * flags.
 */
package com.ibm.rdm.service.delivery.internal;

import com.ibm.rdm.service.artifacts.model.IModule;
import com.ibm.rdm.service.provider.IModelItemAdapter;
import com.ibm.rdm.service.provider.internal.JazzContext;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeliveryServiceModuleProcessor_copy {

	protected static final Log logger = LogFactory.getLog(DeliveryServiceModuleProcessor_copy.class);
	private IRepositoryItemService itemService;
	private IModelItemAdapter modelAdapter;
	private ModuleConflictEquivalenceChecker_copy attributeConflictEquivalenceChecker;

	/**
	 * Immutable set of change flags. The factories fix the combinations: a deleted module reports
	 * no attribute or structure change, an added one reports both, and an update reports whatever
	 * the caller measured.
	 */
	public static class ModuleChangeInfo {

		public final Boolean isAttributesChanged;
		public final Boolean isStructureChanged;
		public final Boolean isDeleted;

		public static ModuleChangeInfo createDeletedChange() {
			return new ModuleChangeInfo(false, false, true);
		}
		public static ModuleChangeInfo createAddedChange() {
			return new ModuleChangeInfo(true, true, false);
		}
		public static ModuleChangeInfo createUpdatedChange(boolean isAttributesChanged, boolean isStructureChanged) {
			return new ModuleChangeInfo(isAttributesChanged, isStructureChanged, false);
		}

		private ModuleChangeInfo(boolean isAttributesChanged, boolean isStructureChanged, boolean isDeleted) {
			this.isAttributesChanged = isAttributesChanged;
			this.isStructureChanged = isStructureChanged;
			this.isDeleted = isDeleted;
		}
	}

	public DeliveryServiceModuleProcessor_copy(IRepositoryItemService itemService, IModelItemAdapter modelAdapter) {
		this.itemService = itemService;
		this.modelAdapter = modelAdapter;
		this.attributeConflictEquivalenceChecker = new ModuleConflictEquivalenceChecker_copy();
	}


	/**
	 * Compares a module's state in the source with its state in the target changeset.
	 *
	 * Reports whether the module's attributes changed and whether the module's structure changed between the source and target.
	 * Without a target state, no change is reported.
	 *
	 * @throws ItemNotFoundException
	 *
	 */
	public ModuleChangeInfo diffModuleStates(
			final IConfiguration srcConfig,
			final IConfiguration tgtChangesetConfig,
			final IConfigurationAwareItemHandle srcState,
			final IConfigurationAwareItemHandle targetState) throws ItemNotFoundException {

		// The source state is loaded before targetState is checked for null, so a missing source
		// item still throws ItemNotFoundException even when there is nothing to compare against.
		IModule moduleStateInSource = fetchModuleState(srcConfig, srcState);
		if (targetState == null) {
			return new ModuleChangeInfo(false, false, false);
		}

		IModule moduleStateInTargetChangeset = fetchModuleState(tgtChangesetConfig, targetState);


		final boolean structureChanged = structureChangedBetween(moduleStateInSource, moduleStateInTargetChangeset);
		// Source goes in as the first module and target as the second, so in the checker's entries
		// value1 holds the source value and value2 the target value.
		final boolean attributesChanged = attributesChangedBetween(moduleStateInSource, moduleStateInTargetChangeset);
		return new ModuleChangeInfo(attributesChanged, structureChanged, false);
	}


	private boolean attributesChangedBetween(IModule current, IModule previous) {
		ModuleConflictEquivalenceResult_copy result = attributeConflictEquivalenceChecker.checkModules(current, previous);
		return !result.modulesAreEquivalent();
	}


	/**
	 * Structure equality rests only on the hash of each module's structure: equal hashes mean
	 * unchanged, and any difference means changed.
	 */
	private boolean structureChangedBetween(IModule previousState, IModule nextModuleState) {
		if(previousState.getStructure().hash.equals(nextModuleState.getStructure().hash)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The handle is cast to IAuditableHandle for fetchState and the adapted item is cast to
	 * IModule, so a handle or item of another kind fails with ClassCastException.
	 */
	private IModule fetchModuleState(IConfiguration config, final IConfigurationAwareItemHandle commonAncestorHandle) throws ItemNotFoundException {
		try {
			return JazzContext.runWithActiveConfiguration(new Callable<IModule>() {
				@Override
				public IModule call() throws TeamRepositoryException {
					IAuditable state = itemService.fetchState((IAuditableHandle)commonAncestorHandle, IRepositoryItemService.COMPLETE);
					return (IModule) modelAdapter.getModelItem(state);
				}
			}, config);
		} catch (ItemNotFoundException nfEx) {
			throw nfEx;
		} catch (TeamRepositoryException tre) {
			throw new RuntimeException(tre);
		}
	}
}
