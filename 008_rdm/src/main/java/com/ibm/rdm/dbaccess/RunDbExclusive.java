/*
 * Gives the RDM code one shared query runner: getInstance makes a single instance, and runDbQuery
 * is synchronized on it, so queries from all callers run one after another. Each query looks up
 * the row class's ResultSet constructor, takes a connection from JdbcConnection, binds the
 * parameters, builds one row object per result row in order, and closes the statement. Every
 * failure on the way reaches the caller as a DbAccessException.
 */
package com.ibm.rdm.dbaccess;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.dbaccess.exception.DbAccessException;
import com.tivoli.twg.log.TWGRas;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Runs database requests on the shared JDBC connection one at a time.
 * A query gives one object per row, made by the row class's constructor that takes the
 * ResultSet positioned on that row.
 */
public class RunDbExclusive
{
    private static final String DB_TAG = "jet";

    private static final int WAIT_TIME = 600000;

    private static RunDbExclusive RUN_DB_EXCLUSIVE = null;

    /**
     * Synchronized, so callers racing on first use still share one instance and therefore one
     * lock.
     */
    public synchronized static RunDbExclusive getInstance()
    {
        if (RUN_DB_EXCLUSIVE == null)
        {
            RUN_DB_EXCLUSIVE = new RunDbExclusive();
        }
        return RUN_DB_EXCLUSIVE;
    }

    private RunDbExclusive()
    {
    }

    /**
     * Runs the query and returns an object of the named class for each row, in row order.
     */
    public ArrayList runDbQuery(String sqlStatement, String fullyQualifiedClassName) throws DbAccessException
    {
        // Passes null parameters, so no ? mark is bound; it still takes the lock by calling the
        // synchronized overload.
        return runDbQuery(sqlStatement, null, fullyQualifiedClassName);
    }

    /**
     * Runs the query with the given values for its ? marks, in order, and returns an object of
     * the named class for each row.
     */
    public synchronized ArrayList runDbQuery(String sqlStatement, Object[] parameters, String fullyQualifiedClassName) throws DbAccessException
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("RunDbExclusive.runDbQuery()");
        }
        Constructor rowConstructor;
        try
        {
            // The row class is resolved before a connection is taken, so a wrong class name fails
            // without touching the database; getConstructor finds only a public constructor.
            rowConstructor = Class.forName(fullyQualifiedClassName).getConstructor(new Class[] { ResultSet.class });
        }
        catch (ClassNotFoundException e)
        {
            throw new DbAccessException("Unknown row class " + fullyQualifiedClassName, e);
        }
        catch (NoSuchMethodException e)
        {
            throw new DbAccessException(fullyQualifiedClassName + " has no constructor taking a ResultSet", e);
        }

        Connection connection = JdbcConnection.getInstance().getConnection(DB_TAG, WAIT_TIME);
        if (connection == null)
        {
            throw new DbAccessException("No database connection");
        }

        ArrayList rows = new ArrayList();
        PreparedStatement statement = null;
        try
        {
            statement = connection.prepareStatement(sqlStatement);
            // JDBC markers count from 1, so parameters[0] binds the first ? and parameters[1] the
            // second.
            for (int i = 0; parameters != null && i < parameters.length; i++)
            {
                statement.setObject(i + 1, parameters[i]);
            }
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next())
            {
                // The row constructor must read its columns now, because the next call to next()
                // moves this same ResultSet on.
                rows.add(rowConstructor.newInstance(new Object[] { resultSet }));
            }
            resultSet.close();
        }
        catch (SQLException se)
        {
            throw new DbAccessException(DbAccessUtil.printSQLException(se), se);
        }
        catch (InvocationTargetException e)
        {
            throw new DbAccessException("Can't read a row into " + fullyQualifiedClassName + ": " + e.getTargetException(), e);
        }
        catch (Exception e)
        {
            throw new DbAccessException("Can't make a " + fullyQualifiedClassName + ": " + e, e);
        }
        finally
        {
            // The statement is closed on success and failure alike; a failed close only goes to
            // printSQLException, so rows already read are still returned.
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (SQLException se)
                {
                    DbAccessUtil.printSQLException(se);
                }
            }
        }

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.debugH("-- rows: " + rows.size());
            RdmDebug.exitH("RunDbExclusive.runDbQuery()");
        }
        return rows;
    }
}
