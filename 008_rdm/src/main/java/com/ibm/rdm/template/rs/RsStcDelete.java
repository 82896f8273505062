package com.ibm.rdm.template.rs;

/**
 * class holding the delete selection for a LUN mapping
 * of a storage server.
 */
public class RsStcDelete
{

	private String deleteSelection;
	private String LUNname;
	private int LUNnumber;
	private String storageServer;

	public String getDeleteSelection()
	{
		return this.deleteSelection;
	}

	/**
	 * The setter is package-private, unlike the other setters, so only classes in this package can
	 * change the selection.
	 */
	void setDeleteSelection( String s )
	{
		this.deleteSelection = s;
	}

	public String getLUNname()
	{
		return this.LUNname;
	}

	public void setLUNname( String l )
	{
		this.LUNname = l;
	}

	public int getLUNnumber()
	{
		return this.LUNnumber;
	}

	public void setLUNnumber( int l )
	{
		this.LUNnumber = l;
	}

	public String getStorageServer()
	{
		return this.storageServer;
	}

	public void setStorageServer( String s )
	{
		this.storageServer = s;
	}

	/**
	 * Default constructor.  Just does parent constructor.
	 */
	public RsStcDelete()
	{
	}


	/**
	 * Constructor that also sets the deleteSelection, LUNname, LUNnumber and StorageServer variables
	 */
	public RsStcDelete( String sDeleteSelection, String sLUNname, int iLUNnumber, String sStorageServer )
	{
		this.deleteSelection = sDeleteSelection;
		this.LUNname = sLUNname;
		this.LUNnumber = iLUNnumber;
		this.storageServer = sStorageServer;
	}
}
