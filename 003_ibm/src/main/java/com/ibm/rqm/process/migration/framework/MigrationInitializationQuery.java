package com.ibm.rqm.process.migration.framework;

import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;

/**
 * Utility class to contain a query to identify a certain item type along with its creation date.
 */
public class MigrationInitializationQuery {
    /**
     * Immutable holder: all three values are fixed at construction and public to read; none is
     * checked for null.
     */
    public final IItemQueryModel queryModel;
    public final IPredicate queryPredicate;
    public final IDateTimeField creationDate;
    
    public MigrationInitializationQuery(IItemQueryModel queryModel, IPredicate queryPredicate, IDateTimeField creationDate) {
        this.queryModel = queryModel;
        this.queryPredicate = queryPredicate;
        this.creationDate = creationDate;
    }
}
