/*
 * Builds database GRANT statements that give a named user privileges on every schema the
 * repository knows: the schema of each component EMF package, in dependency-sorted order, followed
 * by the schemas that registered schema providers contribute. The database provider writes the
 * statement text. Each statement is appended to an in-memory script unless script creation is
 * turned off. With forReal set, the statements also run in one transaction that commits once after
 * all of them succeed and rolls back on the first failure. The script builder is created once and
 * never cleared, so text from later calls adds to what is already there.
 */
package com.ibm.team.repository.service.internal.db.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.rdb.ConnectionRunnable;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.schemagen.AbstractSchemaProvider;
import com.ibm.team.repository.service.internal.schemagen.SchemaProviderRegistry;
import com.ibm.team.repository.service.internal.util.EMFPackageUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EPackage;

public class DatabaseGrantPrivilegeUtil {

    static final String PLUGIN_NOT_CREATED_PKG_ALREADY_IN_USE_MSG = com.ibm.team.repository.service.internal.rdb.Messages.getServerString("AbstractDatabaseService.schemCreationFailed"); //$NON-NLS-1$

    static final String CONTRIBUTED_BY_MORE_THAN_ONE_MSG = com.ibm.team.repository.service.internal.rdb.Messages.getServerString("AbstractDatabaseService.schemaContributedByMoreThanOne"); //$NON-NLS-1$

    /**
     * When false, both print methods return at once, so neither statements nor error details reach
     * the script; execution is not affected.
     */
    private boolean fCreateScript = true;

    /**
     * Created on first use by report(); each printed line in it ends with a newline.
     */
    private StringBuilder fScript;

    private final IComponentMetadataProviderManagerService fCmpms;
    
    private final IInternalTransactionService fTransactionService;
    
    private final IComponentService fComponentService;



    public DatabaseGrantPrivilegeUtil(IComponentMetadataProviderManagerService cmpms, IInternalTransactionService transactionService, IComponentService componentService) {
        fCmpms = cmpms;
        fTransactionService = transactionService;
        fComponentService = componentService;
    }

    /**
     * Only controls script collection; whether statements run is decided by the forReal argument
     * of grantPrivilegesToUser.
     */
    public void createScript(boolean aFlag) {
        fCreateScript = aFlag;
    }

    private boolean isCreatingScript() {
        return fCreateScript;
    }

    /**
     * Lazy creation lets toScriptString return an empty string when nothing has been printed.
     */
    private StringBuilder report() {
        if (fScript == null) {
            fScript = new StringBuilder();
        }
        return fScript;
    }

    public String toScriptString() {
        return report().toString();
    }

    private IComponentMetadataProviderManagerService cmpmService() {
        return fCmpms;
    }

    /**
     * Returns true whenever no exception is thrown; with forReal false it is a dry run that only
     * fills the script with the statements for the user.
     */
    public boolean grantPrivilegesToUser(boolean forReal, String user) throws TeamRepositoryException {
        
        // The order of this array fixes the order of package schemas in the list handed to the
        // provider.
        EPackage[] sorted = getAllPackagesSorted(false); // true means sort from root to leaf
        
        List<ISchema> schemas = new ArrayList<ISchema>();

        Timer t = new Timer();
        t.start();

        for (EPackage ePackage : sorted) {
           
            schemas.add(getSchema(ePackage.getNsURI()));

        }
        
        // Contributed schemas are appended after the package schemas, in provider order, because
        // the map is a LinkedHashMap.
        Map<ISchema, AbstractSchemaProvider> contributedSchemas = getContributedSchemas();
        for (ISchema contributedSchema : contributedSchemas.keySet()) {
            
            schemas.add(contributedSchema);
            
        }
        
        // The provider turns the schema list and user name into statement strings for its own
        // database dialect.
        List<String> stmts = getProvider().getGrantStatements(schemas, user);
        
        // The script is filled before execution, so it holds the statements even when execution
        // then fails.
        createScript(stmts);

        if (forReal) {
            // An empty parameter array means each statement runs with no bound arguments.
            executeStmts(stmts, new Object[0]);
        }

        t.stop();
        return true;
    }
    
    private void createScript(List<String> stmts) {
        for (String stmt : stmts) {
            print(stmt);
        }
        
    }

    private IDbProvider getProvider() {
        return cmpmService().getDbProvider();
    }

    /**
     * Chooses the setter from the value's runtime class; values of other classes, including null,
     * go to setObject. Positions are 1-based.
     */
    private void setArg(PreparedStatement ps, int position, Object value) throws SQLException {
        if (value instanceof Integer) {
            ps.setInt(position, ((Integer) value).intValue());
        } else if (value instanceof String) {
            ps.setString(position, (String) value);
        } else if (value instanceof BigDecimal) {
            ps.setBigDecimal(position, (BigDecimal) value);
        } else if (value instanceof Long) {
            ps.setLong(position, (Long) value);
        } else {
            ps.setObject(position, value);
        }
    }

    /**
     * Rollback errors are ignored, so the statement error thrown by the caller is the one
     * reported.
     */
    private void rollback(Connection c) {
        try {
            c.rollback();
        } catch (SQLException e) {
            // who cares
        }
    }

    private void commit(Connection c) throws TeamRepositoryException {
        try {
            c.commit();
        } catch (SQLException e) {
            throw new  TeamRepositoryException("commit failed", e);
        }
    }

    /**
     * Accepts null, so it can be called even when prepareStatement never returned a statement.
     */
    private void close(PreparedStatement ps) {
        try {
            if (ps != null) {
                ps.close();
            }
        } catch (SQLException e) {
            // who cares
        }
    }

    /**
     * All statements run on the one connection supplied by the transaction service, and the same
     * parms fill positions 1..n of every statement.
     */
    private void executeStmts(final List<String> stmts, final Object[] parms) throws TeamRepositoryException {
        
        fTransactionService.runInTransaction(false, new ConnectionRunnable() {
            
            @Override
            protected void run(Connection c) throws TeamRepositoryException {
                PreparedStatement ps = null;
                for (String aStmt : stmts) {
                    try {
                        ps = c.prepareStatement(aStmt);
                        for (int i = 0; i < parms.length; i++) {
                            setArg(ps, i + 1, parms[i]);
                        }
                        ps.execute();
                        ps.close();
                    } catch (SQLException e) {
                        print(e);
                        close(ps);
                        rollback(c);
                        throw new TeamRepositoryException("stmt failed => " + aStmt, e); //$NON-NLS-1$
                    }
                }
                // Commit happens once, only after every statement in the list has executed.
                commit(c);
                
            }
        });
    }

    /**
     * Arguments are joined with no separator and then a newline is added; for example,
     * print("error code => ", 42) appends "error code => 42" and a line break.
     */
    private void print(Object... args) {
        if (!isCreatingScript()) {
            return;
        }
        for (Object arg : args) {
            report().append(arg);
        }
        report().append("\n"); //$NON-NLS-1$
    }

    private void print(Exception e) {
        if (!isCreatingScript()) {
            return;
        }
        if (e instanceof SQLException) {
            printSQLExceptionDetail((SQLException) e);
        }
        // fillInStackTrace records the current call stack into the exception, so the trace printed
        // below begins at this method.
        e.fillInStackTrace();
        StringWriter aSw = new StringWriter();
        e.printStackTrace(new PrintWriter(aSw));
        print(aSw.toString());
    }

    private void printSQLExceptionDetail(SQLException e) {
        print("message = > ", e.getMessage()); //$NON-NLS-1$
        print("error code => ", e.getErrorCode()); //$NON-NLS-1$
        print("sql state = > ", e.getSQLState()); //$NON-NLS-1$
    }
    
    /**
     * The cast array throws ArrayStoreException if the component service returns anything other
     * than EPackage instances.
     */
    private EPackage[] getAllPackagesSorted(boolean rootFirst) {
        IComponentService componentService = fComponentService;
        Collection verticalPackages = componentService.getComponentPackages();
        return EMFPackageUtil.INSTANCE.asDependencySortedArray(
            (EPackage[]) verticalPackages.toArray(new EPackage[verticalPackages.size()]),
            rootFirst);
    }

    /**
     * A fresh registry is started only for this lookup and is stopped in finally even if a
     * provider throws. A schema that two providers return keeps its first position in the map, but
     * it is mapped to the later provider.
     */
    private Map<ISchema, AbstractSchemaProvider> getContributedSchemas() throws TeamRepositoryException {
        SchemaProviderRegistry schemaProviderRegistry = new SchemaProviderRegistry();
        schemaProviderRegistry.start();
        try {
            List<AbstractSchemaProvider> providers = schemaProviderRegistry.getSchemaProviders();
            Map<ISchema, AbstractSchemaProvider> schemas = new LinkedHashMap<ISchema, AbstractSchemaProvider>(providers.size());
            for (AbstractSchemaProvider provider : providers) {
                for (ISchema schema : provider.getSchemas()) {
                    schemas.put(schema, provider);
                }
            }
            return schemas;
        }
        finally {
            schemaProviderRegistry.stop();
        }
    }
    
    private Schema getSchema(String packageNsUri) throws TeamRepositoryException {
        return cmpmService().getSchema(packageNsUri);
    }



}
