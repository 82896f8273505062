/*
 * Join step for the query's root table: it takes the table, alias and root class name as its path,
 * reports itself as the root, has no previous step, and markInclusion does nothing.
 */
package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;

/*
 * The root join sets the root table that must be 
 * included in the FROM clause.
 *
 */

public class RootJoinStep extends AbstractJoinStep
{
    
    public RootJoinStep(IMappingService mappingService,TableMap aMap, String alias, String rootClassName) throws InternalRepositoryException
    {
        super(mappingService);
        table(aMap.getTable());
        alias(alias);
        path(rootClassName);
    }

    public IJoinStep previous()
    {
        return null;
    }
    
    @Override
    public boolean isRoot()
    {
        return true;
    }
    

    public void markInclusion()
    {
    }

}
