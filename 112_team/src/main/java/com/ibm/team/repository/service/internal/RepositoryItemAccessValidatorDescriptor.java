/*
 * Describes one contributed "validator" extension element and lazily creates the access validator
 * it names. As the superclass walks the element's children, an "extensionService" child supplies
 * the service descriptor, the implementation class name and the component id. Each "validatorMode"
 * child adds one server mode to a set. The registry starts and stops the extension service and
 * asks for the modes and the validator when it chooses validators for a component.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.service.IRepositoryItemAccessValidationService;
import com.ibm.team.repository.service.IRepositoryItemAccessValidator;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.osgi.util.NLS;

/*
 * This is a registry descriptor that describes an extension which contributes
 * information about Repository Item Access Restrictions - which dictate if an
 * item can be read or written in various different Server Modes.
 * 
 */
public class RepositoryItemAccessValidatorDescriptor extends AbstractElementDescriptor implements
		IRepositoryItemValidatorDescriptor {

	/**
	 * Message templates are resolved once, when the class loads.
	 */
	private static final Log LOGGER = LogFactory.getLog(RepositoryItemAccessValidatorDescriptor.class);
	private static final String CANNOT_CREATE_EXTENSION = Messages.getServerString("RepositoryItemAccessValidatorDescriptor.CannotCreateExtension"); //$NON-NLS-1$
	private static final String INVALID_SERVER_MODE = Messages.getServerString("RepositoryItemAccessValidatorDescriptor.InvalidServerMode"); //$NON-NLS-1$

	/*
	 * Element and attribute names of the extension, and the server modes a
	 * validator can be active in.
	 */
	private static final String ELEMENT = "validator"; //$NON-NLS-1$
	private static final String VALIDATOR_MODE_ELEMENT = "validatorMode"; //$NON-NLS-1$
	private static final String VALIDATOR_MODE_ATTR = "mode"; //$NON-NLS-1$

	private static final String APPLICATION_MIGRATION_MODE = "APPLICATION_MIGRATION_MODE"; //$NON-NLS-1$
	private static final String ONLINE_DEBUG_MODE = "ONLINE_DEBUG_MODE"; //$NON-NLS-1$

	/**
	 * Maps the exact attribute text to its mode; any other spelling, including a different letter
	 * case, finds no entry in processServerMode.
	 */
	private static Map<String, IRepositoryItemAccessValidationService.ServerMode> serverModeMap = new HashMap<String, IRepositoryItemAccessValidationService.ServerMode>();

	static {
		serverModeMap.put(APPLICATION_MIGRATION_MODE, IRepositoryItemAccessValidationService.ServerMode.APPLICATION_MIGRATION_MODE);
		serverModeMap.put(ONLINE_DEBUG_MODE, IRepositoryItemAccessValidationService.ServerMode.ONLINE_DEBUG_MODE);
	}

	/**
	 * Created in initialize and filled in processChild; several validatorMode children naming the
	 * same mode leave a single entry.
	 */
	private Set<IRepositoryItemAccessValidationService.ServerMode> serverModes;

	private String implementationClass = null;
	/**
	 * Set from the extensionService child, and stays null if no such child is processed.
	 */
	IExtensionServiceElementDescriptor<IRepositoryItemAccessValidator> extensionServiceDescriptor;

	private IRepositoryItemAccessValidator validator = null;

	public RepositoryItemAccessValidatorDescriptor(IConfigurationElement element) {
		super(element, ELEMENT);
	}

	/**
	 * The set is created here so that processChild has somewhere to add modes.
	 */
	protected void initialize() {
		super.initialize();

		serverModes = new HashSet<IRepositoryItemAccessValidationService.ServerMode>(1);

	}

	protected void checkElement() {
		super.checkElement();
	}

	/*
	 * Reads the extension service and the server modes of the validator.
	 * 
	 * @see
	 * com.ibm.team.repository.common.transport.AbstractElementDescriptor#processChild
	 * (org.eclipse.core.runtime.IConfigurationElement)
	 */
	protected void processChild(IConfigurationElement element) {
		String name = element.getName();
		// Children other than these two are handed to the superclass.
		if ("extensionService".equals(name)) { //$NON-NLS-1$

			extensionServiceDescriptor = new ExtensionServiceElementDescriptor<IRepositoryItemAccessValidator>(
					element, IRepositoryItemAccessValidator.class);

			implementationClass = extensionServiceDescriptor.getImplementationClassAttribute();

		} else if (VALIDATOR_MODE_ELEMENT.equals(name)) {
			/*
			 * Used to say when we should turn on or off this Access Validator.
			 * Basically say which Server Modes we should be active in...
			 */
			String serverModeString = element.getAttribute(VALIDATOR_MODE_ATTR);

			processServerMode(serverModeString);

		} else {
			super.processChild(element);
		}
	}

	public Set<IRepositoryItemAccessValidationService.ServerMode> getModes() {
		return serverModes;
	}

	/**
	 * Read from the extensionService child, so that child must have been processed before this is
	 * called.
	 */
	public String getComponentId() {
		return extensionServiceDescriptor.getComponentIdAttribute();
	}

	public IRepositoryItemAccessValidator getValidator() {
		// Locking on the descriptor means concurrent first calls create the implementation at most
		// once when creation succeeds.
		synchronized (this) {
			if (validator == null) {
				try {
					validator = extensionServiceDescriptor.getImplementation();
				} catch (TeamServiceRegistryException e) {
					String message = NLS.bind(CANNOT_CREATE_EXTENSION, implementationClass);

					LOGGER.error(message, e);
				}
			}
		}
		return validator;
	}

	public void startExtensionService() throws TeamServiceRegistryException {
		extensionServiceDescriptor.start();
	}

	public void stopExtensionService() throws TeamServiceRegistryException {
		extensionServiceDescriptor.stop();
	}

	private void processServerMode(String serverModeString) {

		checkAttributeIsSet(serverModeString, VALIDATOR_MODE_ATTR);

		IRepositoryItemAccessValidationService.ServerMode serverMode = serverModeMap.get(serverModeString);

		// An unknown mode string, for example "OFFLINE", finds no entry and stops processing with
		// an IllegalArgumentException that names the implementation class.
		if (serverMode == null) {
			throw new IllegalArgumentException(NLS.bind(INVALID_SERVER_MODE, implementationClass));
		}

		serverModes.add(serverMode);
	}
}
