package com.ibm.rdm.dbaccess;

import com.ibm.rdm.RdmDebug;
import com.tivoli.twg.log.TWGRas;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.StringTokenizer;

/**
 * This class provides utility methods for the database accessing related classes
 * 
 */
public class DbAccessUtil
{
    // Line separators
    private static final String LINEFEED = "\n";
    private static final String DOUBLE_LINEFEED = LINEFEED + LINEFEED;

    // Utility methods
    // ====================================================================================================================

    /**
     * Iterate the exception chain and display the information
     * 
     * @param sqle
     * @return exception string
     */
    public static String printSQLException(SQLException sqle)
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("DbAccessUtil.printSQLException()");
        }

        // The result always starts with a linefeed and header, so callers can append it directly
        // to a log line.
        StringBuffer sbuf = new StringBuffer(LINEFEED + "SQLException-------------------" + LINEFEED);
        sbuf.append(LINEFEED + "SQLState: " + sqle.getSQLState());
        sbuf.append(LINEFEED + "Message : " + sqle.getMessage());

        // Walks every chained exception after the first; the first one is reported only by state
        // and message, while each chained one also prints its stack trace to standard error.
        while ((sqle = sqle.getNextException()) != null)
        {
            sqle.printStackTrace();
            sbuf.append(LINEFEED + "  next:" + sqle.getMessage());
        }

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.debugH(sbuf.toString());
            RdmDebug.exitH("DbAccessUtil.printSQLException()");
        }

        return sbuf.toString();
    }

    /**
     * Iterate the warning chain and display the information
     * 
     * @param warn
     * @return boolean true if there is a warning
     */
    public static boolean checkForWarning(SQLWarning warn) throws SQLException
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("DbAccessUtil.checkForWarning()");
        }

        // Stays false for a null argument, so a null warning chain reports no warning without
        // logging anything.
        boolean rc = false;

        // If a SQLWarning object was given, display the
        // warning messages. Note that there could be
        // multiple warnings chained together
        if (warn != null)
        {
            // This header is written whenever a warning exists, even with RDM tracing off; only
            // the per-warning details depend on the trace flag.
            RdmDebug.debugH(LINEFEED + "SQL Warning-------------------" + LINEFEED);
            rc = true;
            while (warn != null)
            {
                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("SQLState: " + warn.getSQLState());
                    RdmDebug.debugH("Message:  " + warn.getMessage());
                    RdmDebug.debugH("Vendor:   " + warn.getErrorCode());
                    RdmDebug.debugH("");
                }
                warn = warn.getNextWarning();
            }
        }

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.exitH("DbAccessUtil.checkForWarning()");
        }

        return rc;

    }

    /**
     * Remove the given suffix from a given string
     * 
     * @param str
     *            is the source string
     * @param suffix
     *            Suffix to trim
     * @return string
     */
    private static final String removeSuffix(String str, String suffix)
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("DbAccessUtil.removeSuffix()");
        }

        String ret;
        // Cuts at the last occurrence of the suffix, not only at the end, so "A;B" with ";" gives
        // "A". Callers here pass only tokens that end with the suffix, where the two agree.
        int idx = str.lastIndexOf(suffix);
        if (-1 != idx)
        {
            ret = str.substring(0, idx);
        }
        else
        {
            ret = str;
        }

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.exitH("DbAccessUtil.removeSuffix()");
        }

        return ret;
    }

    /**
     * Get the table name from a CREATE TABLE or DROP TABLE SQL String
     * 
     * @param create_table_sql_src
     * @return string
     */
    public static String getTableName(String create_table_sql_src) throws IllegalArgumentException
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("DbAccessUtil.getTableName()");
        }

        String tableName = null;
        // Tokens are split on whitespace only, so "CREATE TABLE T(" yields "T(" as the name, and a
        // quoted name containing spaces is cut short.
        StringTokenizer tokens = new StringTokenizer(create_table_sql_src.trim());
        int numTokens = tokens.countTokens();
        // Fewer than three tokens can't hold keyword, TABLE and a name, so those inputs fail
        // before any token is examined.
        if (numTokens < 3)
        {
            throw new IllegalArgumentException("Not a valid input");
        }

        for (int i = 0; i < numTokens; i++)
        {
            String token = tokens.nextToken();
            switch (i)
            {
                case 0:
                    // Only the first two keywords are checked, case-insensitively; anything after
                    // the name, such as a column list, is ignored.
                    if (!"CREATE".equalsIgnoreCase(token) && !"DROP".equalsIgnoreCase(token))
                    {
                        throw new IllegalArgumentException("Not a valid input");
                    }
                    break;
                case 1:
                    if (!"TABLE".equalsIgnoreCase(token))
                    {
                        throw new IllegalArgumentException("Not a valid input");
                    }
                    break;
                // Case 2 falls through into default, which only breaks, so later tokens are
                // skipped without effect. "DROP TABLE T1;" gives "T1".
                case 2:
                    if (token.endsWith(";"))
                        tableName = removeSuffix(token, ";");
                    else
                        tableName = token;
                default:
                    break;
            }
        }

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.exitH("DbAccessUtil.getTableName()");
        }

        return tableName;
    }

}
