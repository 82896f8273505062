package com.ibm.team.projectmove.handler;

import com.ibm.team.projectmove.util.TargetServerAccessor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.oauth.IOAuthConsumerService;

import java.io.ByteArrayInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EPackage;

/**
 * Abstract implementation of {@link IProjectMoveDataHandler} extension points that other
 * such handlers can subclass. This handler only provides service functionality and 
 * does not do anything directly in response to the invocation of its 
 * handler methods.
 */
public abstract class AbstractProjectMoveHandler extends AbstractService {

	private String name;

	/**
	 * Returns the name of this handler
	 * 
	 * @return the name of the handler
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Set the name of this handler
	 * 
	 * @param name the name of the handler.
	 */
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the {@link EPackage} associated with the given namespace URI.
	 * 
	 * @param namespaceURI the namespace uri associated with the desired package
	 * @return the package
	 */
	protected final EPackage getEPackage(String namespaceURI) {
		// Looks up the global EMF package registry; the result is null when no package is
		// registered for the URI.
		return EPackage.Registry.INSTANCE.getEPackage(namespaceURI);
	}	
	
	/**
	 * Converts the specified serialized form of an item into an actual item.
	 * 
	 * @param serializedItem the serialized form of the item
	 * @return the item.
	 */
	protected IItem deserializeItem(String serializedItem) throws TeamRepositoryException {
		// getBytes() uses the platform default charset, so non-ASCII content depends on the
		// server's encoding setting.
		ByteArrayInputStream in = new ByteArrayInputStream(serializedItem.getBytes());
		Marshaller marshaller = MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.EOBJECT_LITERAL);
		try {
			// The cast to IItem throws ClassCastException if the stream holds some other object,
			// and that is not wrapped as TeamRepositoryException.
			Object obj = marshaller.demarshalInputStreamToObject(in);
			return (IItem) obj;
		} catch (MarshallingException e) {
			// The MarshallingException cause is not attached, so its detail is lost.
			throw new TeamRepositoryException("Error demarshalling the item"); //$NON-NLS-1$
		}
	}

	/**
	 * Creates and returns an OK status whose severity is {@link IStatus#OK} and
	 * with the name of this handler as the plugin id.
	 * 
	 * @return the status
	 */
	protected IStatus createOKStatus() {
		// The handler name is used as the plugin id, so a handler whose name was never set
		// produces a status with a null plugin id.
		return new Status(IStatus.OK, getName(), ""); //$NON-NLS-1$
	}
	
	/**
	 * Returns the {@link TargetServerAccessor} to be used to access to the target repository.
	 * This should be used by handlers that need to communicate with the target repository.
	 * 
	 * @return the accessor
	 */
	protected TargetServerAccessor getTargetServerAccessor() {
		IOAuthConsumerService oAuthConsumerService = getOAuthConsumerService();
		// A new accessor is built on each call, sharing only the OAuth consumer service.
		return new TargetServerAccessor(oAuthConsumerService);
	}
	
	/**
	 * Returns the {@link IOAuthConsumerService} to use for communication with the target server.
	 * 
	 * @return the service
	 */
	private IOAuthConsumerService getOAuthConsumerService() {
		return getService(IOAuthConsumerService.class);
	}
	
}
