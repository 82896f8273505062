package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.InputArg;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the generated SQL with its parameter types, output shape and argument map, and expands
 * caller arguments into JDBC parameter order.
 */
public class SqlQuery
{
    private String       fSqlQuery;
    private int[]        fParmTypes;
    private List         fOutputShape;
    private InputArgPositionMap             fInputArgMap;
    private Object[]     fUserSuppliedContextInfo;
    
    public String query()
    {
        return fSqlQuery;
    }
    
    public void query(String q)
    {
        fSqlQuery = q;
    }
    
    public int[] parmTypes()
    {
        if (fParmTypes == null)
            fParmTypes = new int[0];
        return fParmTypes;
    }
    
    /**
     * Answer an array of the parameters to the query, in order, each representing the JDBC type to be used.
     * 
     * <p>Note that this array does not correspond exactly to the <i>Jazz</i> query argument positions.  I.e. an 
     * argument with position 1 is <i>not</i> necessarily in index 0.  This can be investigated using the
     * <code>InputArgPositionMap</code>, which also holds the query arguments that are supplied implicitly
     * (i.e. these are not inputs from the call to <code>query()</code>).
     * 
     * @return the array of parameter types of length = number of Jazz query arguments + number of implicitly supplied
     * arguments
     */
    public int[] expandedParmTypes()
    {
        // Query argument numbers are 1-based, so argument n takes the type at index n-1.
        int [] types = new int [inputArgMap().size()];
        Iterator it = inputArgMap().iterator();
        int i = 0;
        while(it.hasNext()) {
            Object each = it.next();
            if  (each instanceof InputArg)
                types[i++] = parmTypes()[((InputArg)each).getNum() -1];
            else
                types[i++] = ((SqlInputArg)each).getType();
        }
        return types;
    }
    
    public Object[] expandedParms(Object[] parms)
    {
        Object [] expanded = new Object [inputArgMap().size()];
        Iterator it = inputArgMap().iterator();
        int i = 0;
        while(it.hasNext()) {
            Object each = it.next();
            if  (each instanceof InputArg)
                expanded[i++] = parms[((InputArg)each).getNum() -1];
            else
                expanded[i++] = readAccessContextInfo()[(((SqlInputArg)each).getNumber() -1)%readAccessContextInfo().length];
        }
        return expanded;
    }
    
    /**
     * Answer any user supplied UUID ids that are used as place holders for user information that is required
     * to optimize items that are read access controlled.  
     * @return the array of UUIDs if any
     */
    public Object[] userSuppliedContextInfo() {
        return fUserSuppliedContextInfo;
    }
    
    public void userSuppliedContextInfo(Object [] uuids)
    {
        fUserSuppliedContextInfo = uuids;
    }
    
    public List outputShape()
    {
        if (fOutputShape == null)
            fOutputShape = new ArrayList();
        return fOutputShape;
    }
    
    public InputArgPositionMap inputArgMap()
    {
        return fInputArgMap;
    }
    
    public void inputArgMap(InputArgPositionMap aMap)
    {
        fInputArgMap = aMap;
    }
    
    public void parmTypes(int[] types)
    {
        fParmTypes = types;
    }
    
    public void outputShape(List out)
    {
        fOutputShape = out;
    }
    
    public int[] toQueryTypeOutputShape()
    {
        // outputShape() creates an empty list when unset, so this yields an empty array rather
        // than null.
        if (outputShape() == null)
            return new int[0];
        int n = outputShape().size();
        int [] out = new int[n];
        for (int i = 0;i<n; i++){
            out[i] = ((DataType)outputShape().get(i)).queryValue();
        }
        return out;
    }
    
    /**
     * Return an array of length 2*(user identities) +2.  The first value is the public identity
     * and then the user identities follow.  Then the public identity and the user
     * identities are repeated once more.
     * 
     *  <p>WARNING:  This value depends on the <i>exact</i> fashion in which the identifiers appear in the 
     *  query construction.
     */
    private Object[] readAccessContextInfo()
    {
        // Caller-supplied context info is used as it is, in place of the current user's
        // identities.
        if (userSuppliedContextInfo() != null)
            return userSuppliedContextInfo();
        
        UUID[] userIdentities = TeamServiceContext.getCurrent().getContributorIdentities();
        // the public identity and the user identities, twice over
        Object[] contextInfo = new Object[(userIdentities.length * 2)+2];
        contextInfo[0] = IContext.PUBLIC;
        System.arraycopy(userIdentities, 0, contextInfo, 1, userIdentities.length);
        
        // The second copy starts right after the first: with 2 identities, PUBLIC is at 0 and 3
        // and the identities are at 1 to 2 and 4 to 5.
        contextInfo[userIdentities.length + 1] = IContext.PUBLIC; 
        System.arraycopy(userIdentities, 0, contextInfo, (userIdentities.length +2), userIdentities.length);

        return contextInfo;
    }
}
