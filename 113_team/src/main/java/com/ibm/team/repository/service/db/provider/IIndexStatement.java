package com.ibm.team.repository.service.db.provider;

/**
 * A DDL statement that creates or drops an index.
 */
public interface IIndexStatement {

    /**
     * The index that this statement creates or drops.
     */
    IIndex getIndex();

    /**
     * The DDL text, ready to run as it stands.
     */
    String getStatement();
}
