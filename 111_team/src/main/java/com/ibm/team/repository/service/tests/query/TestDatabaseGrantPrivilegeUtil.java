/*
 * Builds the grant script for the repository tables through DatabaseGrantPrivilegeUtil, reads the
 * database user name from the connection inside a transaction, grants privileges to that user and
 * prints the script. If the grant throws an exception whose direct cause is an SQLException that
 * the database provider classifies as insufficient authority, the test reports it and passes. Any
 * other failure is rethrown. Output goes through print, which does nothing unless the static
 * fShowDataFlag is true.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.db.util.DatabaseGrantPrivilegeUtil;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Creates the grant script for the repository tables and grants the privileges
 * to the current database user. Lack of authority to execute the grants is
 * tolerated.
 */
public class TestDatabaseGrantPrivilegeUtil extends AbstractRemoteServiceTestCase {

    /**
     * Static, so it is shared by every instance. It is false by default, which turns both print
     * overloads into no-ops.
     */
    protected static boolean fShowDataFlag = false;

    public TestDatabaseGrantPrivilegeUtil(String name) {
        super(name);
    }

    public TestDatabaseGrantPrivilegeUtil() {
    }

    protected boolean isShowingData() {
        return fShowDataFlag;
    }

    /**
     * The util is given the metadata manager, transaction and component services. The script is
     * created before grants are issued.
     */
    public void testIt()
            throws Exception {
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        IComponentService componentService = getService(IComponentService.class);
        IInternalTransactionService transactionService = getService(IInternalTransactionService.class);

        DatabaseGrantPrivilegeUtil util = new DatabaseGrantPrivilegeUtil(cmpms, transactionService, componentService);

        // create script
        util.createScript(true);

        // Issue grants
        String aName = getUserName();
        try {
            util.grantPrivilegesToUser(true, aName);
            print(util.toScriptString());
        } catch (Exception me) {
            // Only the immediate cause is inspected. An SQLException nested deeper, or an
            // authority error the provider does not recognise, is rethrown.
            Throwable cause = me.getCause();
            if (cause instanceof SQLException && getProvider().isInsufficientAuthorityException((SQLException)cause)) {
                print("insufficient authority to execute grants");
            } else {
                throw me;
            }
        }
    }

    /**
     * Concatenates the arguments with no separator, e.g. print("a", 1) prints "a1".
     */
    protected void print(Object... args) {
        if (!isShowingData())
            return;

        StringBuffer b = new StringBuffer();

        for (int i = 0; i < args.length; i++) {
            b.append(args[i]);
        }

        System.out.println(b.toString());
    }

    protected void print(StringBuffer b) {
        if (!isShowingData())
            return;

        System.out.println(b);
    }

    /**
     * Runs a block through the internal transaction service to read the user name from the JDBC
     * connection metadata. The mediator is cast to IRdbRepositoryDataMediator to reach that
     * connection. An SQLException is wrapped into a TeamRepositoryException.
     */
    private String getUserName() throws TeamRepositoryException {
        IRepositoryRunnable<Object> block = new IRepositoryRunnable<Object>() {
            public String run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                Connection c = ((IRdbRepositoryDataMediator)txMediator).getTxConnection();
                String aName = null;

                try {
                    aName = c.getMetaData().getUserName();
                } catch (SQLException se) {
                    throw TeamRepositoryExceptionHelper.wrapException(se);
                }

                return aName;
            }
        };

        // The runnable is typed Object, so its result is cast back to String.
        return (String)getTransactionService().runInTransaction(false, block);
    }

    private IInternalTransactionService getTransactionService() {
        return getService(IInternalTransactionService.class);
    }

    /**
     * Looks up the database provider again from the metadata manager service on each call.
     */
    private IDbProvider getProvider() {
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        return cmpms.getDbProvider();
    }
}
