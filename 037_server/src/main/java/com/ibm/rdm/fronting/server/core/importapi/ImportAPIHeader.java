/*
 * Lists the X-Jazz headers the import API recognises, each with its exact header name and whether
 * it must be present when creating and when updating a resource. Callers map an incoming header
 * name to its constant with fromLiteral and then read the two flags.
 */
package com.ibm.rdm.fronting.server.core.importapi;

public enum ImportAPIHeader
{
    //header name                requiredForCreate   requiredForUpdate
    X_JAZZ_ARCHIVED("X-Jazz-Archived",   false,   false),
    X_JAZZ_CONTRIBUTOR("X-Jazz-Contributor",true,   true),                
    X_JAZZ_CREATED("X-Jazz-Created",    true,    false),
    X_JAZZ_CREATOR("X-Jazz-Creator",    true,    false),
    X_JAZZ_CURRENT("X-Jazz-Current",    true,    true),
    X_JAZZ_MIGRATION("X-Jazz-Migration",  false,   false),
    X_JAZZ_MODIFIED("X-Jazz-Modified",  false,   true )
    ;
  
    /**
     * The comparison ignores case, so "x-jazz-current" resolves to X_JAZZ_CURRENT. A name that
     * matches no constant yields null rather than an exception.
     */
    public static ImportAPIHeader fromLiteral(String headerLiteral)
    {
        for (ImportAPIHeader importAPIHeader : ImportAPIHeader.values())
        {
            if (headerLiteral.toLowerCase().equals(importAPIHeader.headerName.toLowerCase()))
                return importAPIHeader;
        }
        return null;
    }
    
    private final String headerName;
    private final boolean requiredForCreate; 
    private final boolean requiredForUpdate;

    private ImportAPIHeader(String headerName, boolean requiredForCreate, boolean requiredForUpdate)
    {
        this.headerName = headerName;   
        this.requiredForCreate = requiredForCreate;
        this.requiredForUpdate = requiredForUpdate;
    
    }

    public String getHeaderName()
    {
        return headerName;
    }

    public boolean isRequiredForCreate()
    {
        return requiredForCreate;
    }
    
    public boolean isRequiredForUpdate()
    {
        return requiredForUpdate;
    }
}
