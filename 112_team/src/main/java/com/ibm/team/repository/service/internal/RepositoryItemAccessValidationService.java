package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.MigrationInProgressException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.migration.ItemWriteAccessController;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemAccessValidationService;
import com.ibm.team.repository.service.IRepositoryItemAccessValidator;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/*
 * Checks read and write access to repository items while a migration is in
 * progress, using the access validators collected by its registry.
 */
public class RepositoryItemAccessValidationService extends AbstractService implements
		IRepositoryItemAccessValidationService {

	private static final String READ_NOT_ALLOWED_MIGRATION = "RepositoryItemAccessValidationService.ReadNotAllowedMigration"; //$NON-NLS-1$
	private static final String WRITE_NOT_ALLOWED_MIGRATION = "RepositoryItemAccessValidationService.WriteNotAllowedMigration"; //$NON-NLS-1$

	/**
	 * Only the migration mode has message keys; any other mode would look up a null key.
	 */
	private static Map<ServerMode, String> readModeStringMap = new HashMap<ServerMode, String>(1);
	private static Map<ServerMode, String> writeModeStringMap = new HashMap<ServerMode, String>(1);

	static {
		readModeStringMap.put(ServerMode.APPLICATION_MIGRATION_MODE, READ_NOT_ALLOWED_MIGRATION);

		writeModeStringMap.put(ServerMode.APPLICATION_MIGRATION_MODE, WRITE_NOT_ALLOWED_MIGRATION);
	}
	
	private RepositoryItemAccessValidatorRegistry registry = null;

	public RepositoryItemAccessValidationService() {
		super();
	}

	/*
	 * @see com.ibm.team.repository.service.AbstractService#activate()
	 */
	protected void activate() {
		// The registry is created after the superclass activation, so validators are looked up
		// only once the service is active.
		super.activate();
		
		/*
		 * Start up our registry which will go and collect all the access
		 * validators contributed as extensions.
		 */
		registry = new RepositoryItemAccessValidatorRegistry();
		// start() makes the registry read the contributed validators; until then getValidator
		// finds none.
		registry.start();
	}
	
	/*
	 * @see com.ibm.team.repository.service.AbstractService#deactivate()
	 */
	protected void deactivate() {
		// Assumes activate ran first; otherwise the registry is still null here.
		super.deactivate();
		
		/*
		 * Allow our registry to close after this point!  
		 */
		registry.stop();
	}

	public void assertRead(IItemHandle item) throws TeamRepositoryException {
		/*
		 * If the server is not in a mode to be managed, then the read must be
		 * ok...
		 */
		if (!isMigrationInProgress()) {
			// Outside a migration every read is allowed, without consulting any validator.
			return;
		}

		/*
		 * Only the application migration mode is handled.
		 */
		ServerMode serverMode = ServerMode.APPLICATION_MIGRATION_MODE;

		// Validators are looked up by the component that owns the item type.
		String componentId = ComponentRegistry.INSTANCE.getComponentId(item.getItemType());
		IRepositoryItemAccessValidator validator = this.registry.getValidator(serverMode, componentId);

		/*
		 * This can happen simply because not ALL Components will come with an
		 * access validator...In this case, we wish to remain agnostic...
		 */
		if (validator == null) {
			// Reads of components without a validator are allowed, unlike writes in assertWrite.
			return;
		}

		// With several validators for the component, the registry hands back one combined
		// validator.
		boolean readAllowed = validator.isReadAllowed(serverMode, item);

		if (!readAllowed) {
			String message = constructReadErrorMessage(serverMode, item.getItemType().getName());

			throw new MigrationInProgressException(message);
		}
	}

	/**
	 * Unlike assertRead, a missing validator denies the write, so during a migration only
	 * explicitly allowed writes go through.
	 */
	public void assertWrite(IItemHandle item) throws TeamRepositoryException {
		/*
		 * If the server is not in a mode to be managed, then the write must be
		 * ok...
		 */
		if (!isMigrationInProgress()) {
			return;
		}

		/*
		 * Threads granted write access skip the checks.
		 */
		boolean currentThreadAllowedToWriteItems = ItemWriteAccessController.isCurrentThreadAllowedAccess();
		// Threads that ItemWriteAccessController has granted access may write any item, even with
		// no validator.
		if (currentThreadAllowedToWriteItems) {
			return;
		}

		/*
		 * Only the application migration mode is handled.
		 */
		ServerMode serverMode = ServerMode.APPLICATION_MIGRATION_MODE;

		String componentId = ComponentRegistry.INSTANCE.getComponentId(item.getItemType());
		IRepositoryItemAccessValidator validator = this.registry.getValidator(serverMode, componentId);

		/*
		 * Not all Components come with an access validator; without one, the
		 * write is denied.
		 */
		if (validator != null) {
			boolean writeAllowed = validator.isWriteAllowed(serverMode, item);

			if (writeAllowed) {
				return;
			}
		}

		// Reached both when there is no validator and when the validator refuses.
		String message = constructWriteErrorMessage(serverMode, item.getItemType().getName());

		throw new MigrationInProgressException(message);
	}

	/**
	 * Looks up the migration progress service on every call, so a migration starting or ending
	 * takes effect at once.
	 */
	private boolean isMigrationInProgress() throws TeamRepositoryException {
		return getService(IMigrationProgressService.class).isMigrationInProgress();
	}

	private String constructReadErrorMessage(ServerMode serverMode, String itemTypeName) {
		return NLS.bind(Messages.getClientString(readModeStringMap.get(serverMode)), itemTypeName);
	}

	private String constructWriteErrorMessage(ServerMode serverMode, String itemTypeName) {
		return NLS.bind(Messages.getClientString(writeModeStringMap.get(serverMode)), itemTypeName);
	}
}
