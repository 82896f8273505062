/*
 * Adds a per-request object map keyed by arbitrary objects to service lookup. It also adds share,
 * which in InternalServiceContextBase makes both contexts use one merged map, with the argument's
 * entries winning on equal keys.
 */
package com.ibm.rdm.fronting.server.core.internal;

public interface IInternalServiceExecutionContext extends IInternalServiceProvider
{

	public static enum VALIDATION_STYLE
    {
    	VALIDATION_AND_TRANSFORMATION,
    	VALIDATION_ONLY
    };
    
    public static enum RETURN_STYLE
    {
    	HTTP_RESPONSE,
    	INTERNAL_CONTEXT
    };

    public static Object	JENA_MODEL	= initJenaModelKey();
    public static Object	initJenaModelKey()
    {
        return "STORED_MODEL";
    }
    
    <T> T getService(Class<T> clazz);
    
    public void putObject(Object key, Object value);
    public Object getObject(Object key);
    
    public void share(IInternalServiceExecutionContext context);
    

}
