package com.ibm.rdm.fronting.server.services.uid;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

/**
 * Hands out sequential UID numbers per UID type and key, kept in the database.
 */
public interface IUIDService {

	/**
	 * Reads the number from the database for next Avaliable number to use
	 */
	int getNextNumber(String uidType, String uidKey,
			IInternalHttpServiceExecutionContext context);

	/**
	 * Get number from database.  
	 * Then increases number in db by one.
	 * @throws UIDService.UIDUpdateException 
	 */
	int getAndIncrementNextNumber(String uidType, String uidKey,
			IInternalHttpServiceExecutionContext context) throws UIDService.UIDUpdateException;

	/**
	 * If the number is the next number, then get number from database.  
	 * Otherwise return -1.
	 * If it is the next number, then increases number in db by one.
	 * @throws UIDService.UIDUpdateException 
	 */
	int getAndIncrementNextNumber(String uidType, String uidKey,
			int nextUIDNumber, IInternalHttpServiceExecutionContext context) throws UIDService.UIDUpdateException;

	/**
	 * Removes the UID entry from the database
	 * 
	 * @param uidPrefix
	 *            - Displayed UID prefix
	 * @param subtypeIdentifier
	 *            - Used to track whether the UID is unique to a single entity
	 *            (e.g. ObjectType UID) or is used by all entities in a case
	 *            (e.g. Module Artifact UID)
	 * @throws Exception
	 */
	public abstract void deleteUID(String uidPrefix,
			String subtypeIdentifier,
			IInternalHttpServiceExecutionContext context) throws Exception;

	/**
	 * Sets the next number to use to the startNumber
	 */
	int createUID(String type, String subtypeIdentifier, int startNumber,
			IInternalHttpServiceExecutionContext context);

	/**
	 * Attempts to decrement the number for this uid (works if it was the most
	 * recently generated) else does nothing.
	 * 
	 * @return boolean if success
	 */
	boolean returnUID(String uidPrefix, String subtypeIdentifier, int uidNumber,
			IInternalHttpServiceExecutionContext context);

}
