package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.IUnmanagedItem;
import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.repository.common.IVirtualType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil;

import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

/**
 * The default CRUD operations work only with URI-based Locations and with items stored through the
 * repository item service. Operations on virtuals and on item collections throw
 * UnsupportedOperationException until a subclass overrides them.
 */
public abstract class AbstractCrudService extends AbstractService implements ICrudService {
	
	/**
	 * Returns the generic repository item service for reading/writing defined types.
	 * 
	 * @return IRepositoryItemService the instance 
	 */
	protected abstract IRepositoryItemService getItemService();
	
	/**
	 * Returns the type of the Location provided as a parameter as defined by ICrudService#getType(Location loc).
	 * This method should be overridden by an REST API implementer iff the API is not URI Location based.
	 * @param loc input Location
	 * @return IType the type
	 */
	
	public IType getType(Location loc) {
		if (loc == null)
			throw new IllegalArgumentException("location must not be null");	
		return loc.getType();
	}

	/**
	 * Returns the item handle for the Location provided as a parameter as defined by ICrudService#getItemHandle(Location loc)
	 * This method should be overridden by an REST API implementer iff the API is not URI Location based.
	 * @param loc input Location
	 * @return IItemHandle the item handle
	 */
	
	public IItemHandle getItemHandle(Location loc) throws TeamRepositoryException {
		// Subclasses that do not use URI-based Locations override this to map their own Location
		// form to a handle.
		return loc.getItemHandle();
	}

	/**
	 * Returns a Location (@see com.ibm.team.repository.common.Location) that identifies the given managed or unmanaged item
	 * or virtual. This method should be overridden by an REST API implementer iff the API is not URI Location based.
	 * @param item input item or virtual
	 * @return Location the location
	 */
	@SuppressWarnings("deprecation")
	public Location getLocation(Object item) throws TeamRepositoryException, URISyntaxException {
		if (item == null)
			throw new IllegalArgumentException("item must not be null");	
		// Only item handles and virtuals have a location. Any other object is rejected before the
		// branch below casts to IVirtual.
		if (!(item instanceof IItemHandle) && !(item instanceof IVirtual))
			throw new IllegalArgumentException("item must be of type IType or IVirtual");	
		if (item instanceof IItemHandle)
			return Location.itemLocation((IItemHandle)item, null);
		else {
			// A virtual carries its own URI string, and that string is parsed into the returned
			// Location. A malformed string surfaces as URISyntaxException from the URI
			// constructor.
			String uri = ((IVirtual)item).getLocation();
			if (uri == null)
				throw new IllegalArgumentException("referenced virtual contains no location information");
			return Location.location(new URI(uri));
		}
	}

	
	/**
	 * Creating and updating share the same save path, so both return the saved item's handle. The
	 * args map is ignored here.
	 */
	public IItemHandle createItem(IItem workingCopy, Map<String, String[]> args) throws TeamRepositoryException {
		return save(workingCopy);
	}

	public void deleteItem(IItemHandle handle, Map<String, String[]> args) throws TeamRepositoryException {
		getItemService().deleteItem(handle);
	}

	public IItem readItem(IItemHandle handle, Map<String, String[]> args) throws TeamRepositoryException {
		IItem result = null;
		// Unmanaged items are fetched through the batch call, so an empty or null result has to be
		// turned into ItemNotFoundException here.
		if (handle.isUnmanaged()) {
			IItem[] results = getItemService().fetchStates2(new IItemHandle[] {handle}, IRepositoryItemService.COMPLETE);
			if (results == null || results.length == 0 || results[0] == null)
				throw new ItemNotFoundException(handle);
			result = results[0];
		} else if (handle.isAuditable() && handle.getStateId() != null) {
			IAuditableHandle ah = (IAuditableHandle) handle;
			result =  getItemService().fetchState(ah, IRepositoryItemService.COMPLETE);
		} else {
			// Every other handle resolves to the current state of the item.
			result =  getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
		}
		return result;	
	}
	
	
	/**
	 * Provides a default implementation for the ICrudService#read(Location loc) abstract method. It recognizes only two types:
	 * IItemType or IVirtualType. To support additional types, this method must be overridden.
	 * @param loc The Location object that identifies the target
	 * @return Object the result of the read query
	 * @throws TeamRepositoryException, UnsupportedOperationException
	 */	
	
	@SuppressWarnings("unchecked")
	public Object read(Location loc) throws UnsupportedOperationException, TeamRepositoryException
	{
		if (loc == null)
			throw new IllegalArgumentException("location must not be null");		
		// Dispatch order matters: a Location is checked for item or virtual first, then for
		// collection or single. Only the two collection cases need the type, and the casts assume
		// getType returns a type matching that kind.
		if (loc.isItem()) {
			if (loc.isItemCollection()) {
				IItemType type = (IItemType) getType(loc);
				return readItemCol(type, loc.getQueryParms()); 
			} else {
				IItemHandle handle = loc.getItemHandle();
				if (handle == null)
					throw new IllegalArgumentException("location must reference an item handle");
				return readItem(handle, loc.getQueryParms());
			}
		} else if (loc.isVirtual()) {
			if (loc.isVirtualCollection()) {
				IVirtualType type = (IVirtualType) getType(loc);
				return readVirtualCol(type, loc.getQueryParms());
			} else
				return readVirtual(loc);
		} else
			throw new IllegalArgumentException("unrecognized location type");
	}
	
	

	
	
	/**
	 * Reading item collections by query parameters is not supported by default, so any collection
	 * Location read through read() throws here until a subclass overrides this.
	 */
	public List<IItem> readItemCol(IItemType item_type, Map<String, String[]> parms) throws UnsupportedOperationException, TeamRepositoryException
	{
		throw new UnsupportedOperationException("read with query args");
	}

	public IItemHandle updateItem(IItem workingCopy, Map<String, String[]> args) throws TeamRepositoryException {
		return save(workingCopy);
	}

	public void deleteVirtual(Location loc, HttpUtil.MediaType form_type, InputStreamReader r) throws TeamRepositoryException {
		throw new UnsupportedOperationException("deleteVirtual");
	}


	public IVirtual readVirtual(Location loc) throws TeamRepositoryException {
		throw new UnsupportedOperationException("read for virtuals");
	}
	public List<IVirtual> readVirtualCol(IVirtualType t, Map<String, String[]> parms) throws UnsupportedOperationException, TeamRepositoryException
	{
		throw new UnsupportedOperationException("read for virtual collections");
	}

	public IVirtual createVirtual(IVirtual item, Map<String, String[]> parms) throws UnsupportedOperationException, TeamRepositoryException
	{
		throw new UnsupportedOperationException("create for virtuals");
	}
	/**
	 * Provides a default implementation for the ICrudService#create(IVirtual item, Location loc)abstract method. It passes through
	 * to {@link #createVirtual(IVirtual, Map)}. This method should be overridden if your service needs to override the createVirtual
	 * in definition.
	 * @param item The item to create
	 * @param loc The non-null location that may have query parameters
	 * @return IVirtual the result of the create
	 * @throws TeamRepositoryException, UnsupportedOperationException
	 */	
	public IVirtual create(IVirtual item, Location loc) throws UnsupportedOperationException, TeamRepositoryException
	{
		if (loc == null)
			throw new IllegalArgumentException("location must not be null");		
		return createVirtual(item, loc.getQueryParms());
	}
	public IVirtual updateVirtual(Location loc, IVirtual item, Map<String, String[]> parms) throws UnsupportedOperationException, TeamRepositoryException 
	{
		throw new UnsupportedOperationException("update for virtuals");	
	}

	public ICrudSerializer getSerializer() {
		return new BaseCrudSerializer(this, getRepositoryURL());
	}

	public ICrudDeserializer getDeserializer() {
		return new BaseCrudDeserializer(this);
	}
	 
	/**
	 * Returns the handle for the item to save (maybe just the item id...)
	 */
	private final IItemHandle save(IItem workingCopy) throws TeamRepositoryException {
		IRepositoryItemService itemService = getItemService();
		IItemHandle resultHandle;
		if (workingCopy instanceof IUnmanagedItem) {
			IUnmanagedItem miWorkingCopy = (IUnmanagedItem) workingCopy;
			resultHandle = itemService.saveItemInTxn(miWorkingCopy);
		} else {
			IManagedItem miWorkingCopy = (IManagedItem) workingCopy;
			IItem result = itemService.saveItem(miWorkingCopy);
			resultHandle = result.getStateHandle();
		}
		return resultHandle;

	}
	
	/**
	 * Throws an exception if the provided arguments are not empty. This is a common check for libraries that don't expect
	 * or understand any query arguments.
	 * @param args arguments to check
	 * @throws TeamRepositoryException if there are args.
	 */
	protected void requireEmptyArgs(Map<String, ? extends Object> args) throws TeamRepositoryException {
		// A null map counts as empty. The offending map is attached to the exception so callers
		// can report which arguments were rejected.
		if (args != null && args.size() > 0) {
			TeamRepositoryException ex = new TeamRepositoryException("Unsupported arguments provided");
			ex.setData(args);
			throw ex;
		}
	}
}
