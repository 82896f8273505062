/*
 * Checked exception that carries an optional message and adds nothing else.
 */
package com.ibm.rdm.sspt.storage;

public class StorageException extends Exception {
	
	public StorageException()
	{
		super();
	}
	
	public StorageException(String msg)
	{
		super(msg);
	}
}
