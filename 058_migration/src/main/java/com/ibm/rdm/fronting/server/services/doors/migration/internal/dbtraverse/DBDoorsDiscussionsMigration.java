/*
 * Reads every row of the ObjectDiscussion table from an SQLite file. It prints each row's Id,
 * ModuleIndex, AbsNo and the two discussion identifiers to standard output, one dash-separated
 * line per row.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class DBDoorsDiscussionsMigration
{
	private static String discussionsDBFile;

	public static void doJDBCStuff() throws Exception
	{
		// first - make sure we can load the JDBC Driver
		Class.forName("org.sqlite.JDBC");
		// The static file path is appended directly after the jdbc:sqlite: prefix, so it must hold
		// a path the SQLite driver can open.
		Connection conn = DriverManager
				.getConnection("jdbc:sqlite:" + discussionsDBFile);

		Statement stmt = conn.createStatement();
		ResultSet rs = stmt
				.executeQuery("select Id,ModuleIndex,AbsNo,DiscussionExternalId,DiscussionId from ObjectDiscussion"); //$NON-NLS-1$

		while (rs.next())
		{
			System.out.println(rs.getInt("Id") + " - " //$NON-NLS-1$ //$NON-NLS-2$
					+ rs.getString("ModuleIndex") + " - " //$NON-NLS-1$ //$NON-NLS-2$
					+ rs.getInt("AbsNo") + " - " //$NON-NLS-1$ //$NON-NLS-2$
					+ rs.getString("DiscussionExternalId") + " - " //$NON-NLS-1$ //$NON-NLS-2$
					+ rs.getInt("DiscussionId")); //$NON-NLS-1$
		}

		rs.close();
		conn.close();
	}

}
