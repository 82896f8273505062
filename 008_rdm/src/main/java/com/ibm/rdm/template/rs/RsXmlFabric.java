/*
 * Holds a fabric name and type, a zone name and type, and a wwPNames string array. Each value is
 * set and read through a getter/setter pair that does no checks, and every field stays null until
 * it is set.
 */
package com.ibm.rdm.template.rs;

/**
 * Class holds information about Fabric
 */

public class RsXmlFabric {

	private String fName;
	private String fType;
	private String fZName;
	private String fZType;
	private String[] wwPNames;	 
	
	public RsXmlFabric() {
	}
	
	public String getFabricName() {       
	      return fName;
	}
	public void setFabricName(String fNamePram) {       
	      fName  = fNamePram;
	}
	public String getfabricType() {       
	      return fType;
	}
	public void setFabricType(String fTypePram) {       
		  fType  = fTypePram;
	}
	public String getzoneName() {       
	      return fZName;
	}
	public String getzoneType() {       
	      return fZType;
	}
	public void setzoneName(String fZNamePram) {       
	      fZName  = fZNamePram;
	}
	public void setzoneType(String fZTypePram) {       
		 fZType  = fZTypePram;
	}
	public String[] getwwPNames() {       
	      return wwPNames;
	}
	/**
	 * Stores the caller's array itself, so later changes to that array show through the getter.
	 */
	public void setwwPNames(String[] wwPNamesPram) {       
		 wwPNames  = wwPNamesPram;
	}
}
