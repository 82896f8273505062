/*
 * Resolves a Location into an item handle, a current item, or a specific stored state of an item.
 * Each public method first uses the handle the location already carries. Without one, a named
 * location becomes a handle through an equality query on the item type's id property, and a path
 * location goes to a resolver that LocationResolverRegistry picks by the type's namespace URI.
 * Items are then fetched through IRepositoryItemService. activate starts the shared registry and
 * deactivate stops it.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.ILocationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.InternalQueryServiceAccessController;

public class LocationService extends AbstractService implements ILocationService {

	public LocationService() {
		super();
	}

	private static final String VERSIONABLE_RESOLUTION_NOT_CURRENTLY_SUPPORTED = "Versionable resolution not currently supported";

	private static final String UNEXPECTED_LOCATION_TYPE = "Unexpected location type";

	private synchronized void init() {
	}

	protected void activate() {
		LocationResolverRegistry.INSTANCE.start();
		init();
	}

	protected void deactivate() {
		LocationResolverRegistry.INSTANCE.stop();
	}

	/**
	 * A handle carried by the location is returned as is, without checking the repository. Named
	 * and path lookups that find nothing end in ItemNotFoundException: for names this happens
	 * here, and for paths inside getHandleByPath.
	 */
	public IItemHandle resolveItemHandle(Location loc) throws TeamRepositoryException {
		if (loc == null) {
			throw new IllegalArgumentException("location must not be null");
		}
		IItemType itemType = loc.getItemType();
		if (itemType == null) {
			throw new IllegalArgumentException("Location missing required itemType information");
		}
		// the basis of all work is mapping from the location object to an
		// itemhandle
		IItemHandle itemHandle = loc.getItemHandle();
		if (itemHandle != null) {
			return itemHandle;
		}
		// nameToItemHandle returns null for zero matches, so the not-found error is raised here
		// instead.
		if (loc.isNamed()) {
			itemHandle = nameToItemHandle(itemType, loc.getNamedId());
			if (itemHandle == null) {
				String message = NLS.bind(Messages.getClientString("LocationService.ItemNotFoundByIdentifier"), itemType.getName(), new Object[] { loc.getNamedId() });
				throw new ItemNotFoundException(message);
			}
			return itemHandle;
		} else if (loc.isItemPath()) {
			itemHandle = getHandleByPath(itemType, pathToArray(loc.getItemPath()), loc.toString());
		} else {
			throw new IllegalArgumentException(UNEXPECTED_LOCATION_TYPE);
		}
		return itemHandle;
	}

	/**
	 * With a carried handle, simple and auditable handles always fetch the current item, even when
	 * the handle names a state. Unmanaged handles are refused.
	 */
	public IItem resolveItem(Location loc, String[] properties) throws TeamRepositoryException {
		if (loc == null) {
			throw new IllegalArgumentException("location must not be null");
		}

		IItemType itemType = loc.getItemType();
		if (itemType == null) {
			throw new IllegalArgumentException("Location missing required itemType information");
		}

		IItemHandle itemHandle = loc.getItemHandle();
		IItem item = null;
		if (itemHandle == null) {

			if (loc.isNamed()) {
				item = fetchNamedItem(itemType, loc.getNamedId(), properties);
			} else if (loc.isItemPath()) {
				item = fetchItemByPath(itemType, pathToArray(loc.getItemPath()), properties, loc.toString());
			} else {
				throw new UnsupportedOperationException(UNEXPECTED_LOCATION_TYPE);
			}

		} else if (itemHandle.isSimple() || itemHandle.isAuditable()) {

			item = getItemService().fetchItem(itemHandle, properties);

		} else if (itemHandle.isUnmanaged()) {
			throw new UnsupportedOperationException(VERSIONABLE_RESOLUTION_NOT_CURRENTLY_SUPPORTED);
		} else {
			throw new UnsupportedOperationException(UNEXPECTED_LOCATION_TYPE);
		}
		return item;
	}

	/**
	 * Differs from resolveItem only for auditable handles, which are tested before simple ones.
	 * They can select a historical state instead of the current item.
	 */
	public IItem resolveState(Location loc, String[] properties) throws TeamRepositoryException {
		if (loc == null) {
			throw new IllegalArgumentException("Specified uri must not be null");
		}

		IItemType itemType = loc.getItemType();
		if (itemType == null) {
			throw new IllegalArgumentException("Location missing required itemType information");
		}

		IItemHandle itemHandle = loc.getItemHandle();

		IItem item = null;
		if (itemHandle == null) {

			if (loc.isNamed()) {
				item = fetchNamedItem(itemType, loc.getNamedId(), properties);
			} else if (loc.isItemPath()) {
				item = fetchItemByPath(itemType, pathToArray(loc.getItemPath()), properties, loc.toString());
			} else {
				throw new IllegalArgumentException(UNEXPECTED_LOCATION_TYPE);
			}

		} else if (itemHandle.isAuditable()) {

			IAuditableHandle auditable = (IAuditableHandle) itemHandle;

			// A state id picks that exact state via fetchState. Without one, this falls back to
			// the current item, just as resolveItem does.
			if (auditable.getStateId() != null) {
				item = getItemService().fetchState((IAuditableHandle) itemHandle, properties);
			} else {
				item = getItemService().fetchItem(itemHandle, properties);
			}

		} else if (itemHandle.isSimple()) {

			item = getItemService().fetchItem(itemHandle, properties);

		} else if (itemHandle.isUnmanaged()) {
			throw new UnsupportedOperationException(VERSIONABLE_RESOLUTION_NOT_CURRENTLY_SUPPORTED);
		} else {
			throw new IllegalStateException("Unrecogized location type");
		}
		return item;
	}

	private IRepositoryItemService getItemService() {
		return getService(IRepositoryItemService.class);
	}

	/**
	 * Builds a one-parameter equality query on the type's id property and returns null for no
	 * match, the handle for exactly one match, and throws for two or more. The name must match the
	 * stored identifier exactly.
	 */
	private IItemHandle nameToItemHandle(final IItemType type, String name) throws TeamRepositoryException {
		if (type == null) {
			throw new IllegalArgumentException("itemType must not be null");
		}
		if (name == null) {
			throw new IllegalArgumentException("name must not be null");
		}
		// The cast requires the type to be an ItemType instance, or a ClassCastException follows.
		ItemType itemType = (ItemType) type;

		String namedProperty = itemType.idPropertyName();
		if (namedProperty == null) {
			throw new TeamRepositoryException("Specified itemType contains no named identifier annotation");
		}

		Object nameArg = null;
		IDynamicItemQueryModel queryModel = itemType.getQueryModel();
		if (queryModel == null) {
			throw new TeamRepositoryException("Requested type has no query model");
		}
		IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(queryModel);
		IField field = queryModel.getField(namedProperty);
		if (field instanceof IStringField) {
			IStringField stringField = (IStringField) field;
			// The name is compared with _eq, so it must match the identifier exactly.
			itemQuery.filter(stringField._eq(itemQuery.newStringArg()));
			nameArg = name;
		} else if (field instanceof INumericField) {
			INumericField numericField = (INumericField) field;
			itemQuery.filter(numericField._eq(itemQuery.newIntegerArg()));
			// A numeric id field needs a numeric name. "42" becomes 42, while "4a" throws
			// NumberFormatException before any query runs.
			nameArg = new Integer(name).intValue();
		} else {
			throw new TeamRepositoryException("Invalid type for named property field");
		}

		IServerQueryService queryService = getService(IServerQueryService.class);

		IItemQueryResult aResult = queryItemsByLocation(queryService, itemQuery, new Object[] { nameArg });

		// The finally closes the result on every exit: the null return, the duplicate error and
		// the normal return.
		try {
			if (!aResult.hasNext()) {
				return null;
			}
			IItemHandle aHandle = aResult.nextHandle();
			// Uniqueness is checked by asking whether a second row exists, so at most two rows are
			// read.
			if (aResult.hasNext()) {
				String message = NLS.bind("Named identifier ''{0}'' is not unique for item type ''{1}''", name, new Object[] { itemType.getName() });
				throw new TeamRepositoryException(message);
			}
			return aHandle;
		} finally {
			if (aResult != null) {
				aResult.close();
			}
		}
	}

	/**
	 * Runs the query through the permissions-unaware API inside the access controller's Runnable.
	 * Because run cannot throw TeamRepositoryException and an anonymous class can only capture
	 * final locals, one-element arrays carry the result or the caught exception back out, and the
	 * exception is rethrown here.
	 */
	private IItemQueryResult queryItemsByLocation(final IServerQueryService queryService, final IItemQuery itemQuery, final Object[] parameters) throws TeamRepositoryException {
		final IItemQueryResult[] result = new IItemQueryResult[1];
		final TeamRepositoryException[] exception = new TeamRepositoryException[1];
		InternalQueryServiceAccessController.allowCallerToRunInternalQueryServiceAPIs(new Runnable() {
			public void run() {
				try {
					result[0] = queryService.queryItemsPermissionsUnAware(itemQuery, parameters);
				} catch (TeamRepositoryException e) {
					exception[0] = e;
				}

			}

		});
		if (exception[0] != null) {
			throw exception[0];
		}

		return result[0];
	}

	/**
	 * pathToArray("") yields one empty segment, so it passes this check. "/" yields an empty
	 * array, which fails it.
	 */
	private IItem fetchItemByPath(IItemType itemType, String[] path, String[] properties, String uri) throws TeamRepositoryException {
		if (path == null || path.length == 0) {
			throw new IllegalStateException("path must not be null or empty");
		}
		IItemHandle itemHandle = getHandleByPath(itemType, path, uri);

		return getItemService().fetchItem(itemHandle, properties);
	}

	/**
	 * Throws TeamRepositoryException when no resolver is registered for the type's namespace. A
	 * null result from the resolver becomes an ItemNotFoundException that quotes the path rebuilt
	 * by arrayToPath.
	 */
	private IItemHandle getHandleByPath(IItemType itemType, String[] path, String uri) throws TeamRepositoryException, ItemNotFoundException {
		ILocationResolver resolver = getLocationResolver(itemType);
		if (resolver == null) {
			throw new TeamRepositoryException(NLS.bind(Messages.getClientString("LocationService.NoLocationResolver"), ItemUtil.typeToName(itemType)));
		}
		IItemHandle itemHandle = resolver.fetchItemByPath(itemType, path, uri);
		if (itemHandle == null) {
			String msg = NLS.bind(Messages.getClientString("LocationService.ItemNotFoundByPath"), ItemUtil.typeToName(itemType), new Object[] { arrayToPath(path) });
			throw new ItemNotFoundException(msg);
		}
		return itemHandle;
	}

	/**
	 * Only auditable or simple types are accepted. The resulting handle is then fetched as the
	 * current item.
	 */
	private IItem fetchNamedItem(IItemType itemType, String name, String[] properties) throws TeamRepositoryException {
		if (itemType == null) {
			throw new IllegalArgumentException("itemType must not be null");
		}
		if (!itemType.isAuditable() && !itemType.isSimple()) {
			throw new IllegalArgumentException("fetchNamedItem() must be used to fetch an Auditable or a Simple Item");
		}
		if (name == null) {
			throw new IllegalArgumentException("name must not be null");
		}
		IItemHandle itemHandle = nameToItemHandle(itemType, name);
		if (itemHandle == null) {
			String message = NLS.bind(Messages.getClientString("LocationService.ItemNotFoundByIdentifier"), itemType.getName(), new Object[] { name });
			throw new ItemNotFoundException(message);
		}
		return getItemService().fetchItem(itemHandle, properties);
	}

	/**
	 * The lookup key is only the namespace URI, so every item type in one namespace gets the same
	 * resolver.
	 */
	private ILocationResolver getLocationResolver(IItemType itemType) {
		if (itemType == null) {
			throw new IllegalArgumentException("itemType must not be null");
		}
		LocationResolverRegistry resolverRegistry = LocationResolverRegistry.INSTANCE;
		String componentNS = itemType.getNamespaceURI();
		return resolverRegistry.getLocationResolver(componentNS);
	}

	/**
	 * Prefixes every segment with "/". For example, ["a","b"] gives "/a/b", and ["", "a"], which
	 * comes from splitting "/a", gives "//a".
	 */
	private String arrayToPath(String[] path) {
		StringBuffer buf = new StringBuffer(64);
		for (String segment : path) {
			buf.append("/" + segment);
		}
		return buf.toString();
	}

	/**
	 * String.split drops trailing empty strings but keeps leading ones. For example, "a/b/" gives
	 * ["a","b"], and "/a/b" gives ["", "a", "b"].
	 */
	private String[] pathToArray(String itemPath) {
		return itemPath.split("/");
	}
}
