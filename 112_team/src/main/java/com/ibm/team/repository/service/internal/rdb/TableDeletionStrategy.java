package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.schemagen.AbstractSchemaProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This strategy simply drops the tables or views in use by the schema.
 */
public class TableDeletionStrategy extends SchemaDeletionStrategy {

    static final String VIEW = "VIEW"; //$NON-NLS-1$
    static final String TABLE = "TABLE"; //$NON-NLS-1$
    static final String SELECT = "SELECT {TABLE_NAME} FROM {%s} WHERE {SCHEMA_NAME} = ? AND {TYPE} = ?"; //$NON-NLS-1$
    static final String COLLECT_MSG = Messages.getServerString("TableDeletionStrategy.needToDrop"); //$NON-NLS-1$

    public TableDeletionStrategy(Schema masterSchema,
            Connection connection, AbstractDatabaseService service) {
        super(masterSchema, connection, service);
    }

    @Override
    protected void doDropSchema(String schemaName, Connection txConnection)
            throws TeamRepositoryException {

        // if we are using a default schema, then drop the
        // tables from the default schema name
        String realDbSchema = schemaName;
        // In single-schema mode the objects live under the shared schema name, but the catalog is
        // still queried by the logical schema name.
        if (getProvider().useSingleSchema())
            realDbSchema = getProvider().getSingleSchemaName();

        // drop the views
        List<String> views = getTablesOrViewsToDrop(schemaName, txConnection, VIEW);
        for (String view : views)
            getProvider().dropView(realDbSchema, view, txConnection);

        // drop the real tables
        List<String> tables = getTablesOrViewsToDrop(schemaName, txConnection, TABLE);
        for (String table : tables)
            getProvider().dropTable(realDbSchema, table, txConnection);

        // drop other tables that may have been generated
        AbstractSchemaProvider provider = null;
        // The TYTO schema may hold extra generated tables that its own provider knows how to
        // remove; if that provider is absent they are left alone.
        if ("TYTO".equals(schemaName)) {
            provider = getSchemaProviderByName("com.ibm.team.jfs.rdf.internal.tyto.TytoSchemaProvider"); //$NON-NLS-1$
            if (provider != null)
                provider.deleteSchemaTables(schemaName, txConnection);
        }

        // and now drop the schema itself, unless we are using a single schema other than this one
        if (!getProvider().useSingleSchema() || getProvider().getSingleSchemaName().equalsIgnoreCase(schemaName))
            getProvider().dropSchema(schemaName, txConnection, false);
    }

    /**
     * Returns the names of every object of the given type ("VIEW" or "TABLE") recorded for the
     * schema; an empty list means nothing to drop.
     */
    private List<String> getTablesOrViewsToDrop(String schemaName,
            Connection txConnection, String type) throws
            TeamRepositoryException {

        List<String> tablesToDrop = new ArrayList<String>(20);

        try {
        // gather tables first
        String query = String.format(Locale.ENGLISH, SELECT, getQualifiedLogicalTableMap());

        PreparedStatement statement = txConnection
                .prepareStatement(getRewriter().rewriteQuery(query));
        try {
            statement.setString(1, schemaName);
            statement.setString(2, type);
            ResultSet set = statement.executeQuery();
            try {
                // collect the names to drop
                while (set.next()) {
                    String tableName = set.getString(1);
                    tablesToDrop.add(tableName);
                }
            } finally {
                set.close();
            }
        } finally {
            statement.close();
        }
        } catch (SQLException e) {
            throw new TeamRepositoryException(COLLECT_MSG, e);
        }
        return tablesToDrop;
    }
}
