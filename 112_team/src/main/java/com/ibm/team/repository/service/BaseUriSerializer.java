/*
 * Converts between URIs and repository objects for serialization by delegating to an ICrudService:
 * it parses URIs into Locations to look up item handles and types, and maps objects to relative
 * URIs. BaseCrudSerializer creates it as the URI strategy for its JSON serializers. Syntax errors
 * and lookup failures are rethrown as SerializeException; parse errors and URI-retrieval errors
 * are also logged at debug level.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.serialize.IURISerializer;
import com.ibm.team.repository.common.serialize.SerializeException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * A base implementation of IURISerializer that expects a #ICrudService
 * dependency.
 * </p>
 */
public class BaseUriSerializer implements IURISerializer {

	/**
	 * package access (used by BaseCrudSerializer)
	 * 
	 * @param crudService
	 */
	BaseUriSerializer(ICrudService crudService) {
		// There is no null check here; BaseCrudSerializer rejects a null service before it creates
		// this object.
		_crudService = crudService;
	}

	/*
	 * @see com.ibm.team.repository.common.serialize.IURISerializer#getItemHandle(java.net.URI)
	 */
	public IItemHandle getItemHandle(URI loc) throws SerializeException {
		Location itemLoc = null;
		try {
			// An IllegalArgumentException while parsing the URI into a Location becomes a
			// SerializeException that carries the localized syntax message.
			itemLoc = Location.location(loc);
		} catch (IllegalArgumentException e) {
			final String msg = NLS.bind(Messages.getServerString("BaseUriSerializer.ErrorLocationSyntax"), loc, //$NON-NLS-1$
					new Object[] { e.getMessage() });
			_logger.debug(msg);
			throw new SerializeException(msg);
		}
		try {
			return _crudService.getItemHandle(itemLoc);
		} catch (TeamRepositoryException e) {
			// Lookup failures keep only the original message and are not logged, unlike the parse
			// failures above.
			throw new SerializeException(e.getMessage());
		}
	}

	/*
	 * @see com.ibm.team.repository.common.serialize.IURISerializer#getUri(java.lang.Object)
	 */
	public URI getUri(Object object) throws SerializeException {
		try {
			// The location's relative URI is returned; any failure, including one from the
			// service, becomes a SerializeException that carries the object and the cause's
			// message.
			return _crudService.getLocation(object).toRelativeUri();
		} catch (Exception e) {
			final String msg = NLS.bind(Messages.getServerString("BaseUriSerializer.ErrorURIRetrieval"), object, //$NON-NLS-1$
					new Object[] { e.getMessage() });
			_logger.debug(msg);
			throw new SerializeException(msg);
		}
	}

	/*
	 * @see com.ibm.team.repository.common.serialize.IURISerializer#getType(java.net.URI)
	 */
	public IType getType(URI loc) throws SerializeException {
		Location itemLoc = null;
		try {
			itemLoc = Location.location(loc);
		} catch (IllegalArgumentException e) {
			final String msg = NLS.bind(Messages.getServerString("BaseUriSerializer.ErrorLocationSyntax"), loc, //$NON-NLS-1$
					new Object[] { e.getMessage() });
			_logger.debug(msg);
			throw new SerializeException(msg);
		}
		// Only URI parsing is guarded here; the type lookup is returned exactly as the service
		// produces it.
		return _crudService.getType(itemLoc);
	}

	/**
	 * The field has package access, not private, so other classes in this package can read it.
	 */
	final ICrudService _crudService;
	private final static Log _logger = LogFactory.getLog(BaseUriSerializer.class);
}
