/*
 * Pairs an index with the DDL text that creates or drops it, both fixed at construction; toString
 * gives just the statement text, with no mention of the index.
 */
package com.ibm.team.repository.service.db.provider;

/**
 * A DDL statement that creates or drops the given index.
 */
public class IndexStatement implements IIndexStatement {

    private final IIndex index;

    private final String statement;

    public IndexStatement(IIndex index, String statement) {
        this.index = index;
        this.statement = statement;
    }

    public IIndex getIndex() {
        return this.index;
    }

    public String getStatement() {
        return this.statement;
    }

    @Override
    public String toString() {
        return this.statement;
    }
}
