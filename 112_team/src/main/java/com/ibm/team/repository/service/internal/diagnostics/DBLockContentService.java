/*
 * Builds an HTML diagnostics page whose body is the database lock status text from the lock status
 * service, shown inside a pre block. If fetching the status throws a TeamRepositoryException, its
 * stack trace is written into the page instead, so the page still renders.
 */
package com.ibm.team.repository.service.internal.diagnostics;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.counters.contentservice.CounterContentService;

import java.io.PrintWriter;

public class DBLockContentService extends CounterContentService implements
        IDBLockContentService {

    @Override
    protected void generateContent(PrintWriter pWriter) {
        IFetchDBLockStatusService dbLockService = getService(IFetchDBLockStatusService.class);
        
        pWriter.println("<html>"); //$NON-NLS-1$
        pWriter.println("<head>"); //$NON-NLS-1$
        pWriter.println("<title>" + getClass().getName() + "</title>");     //$NON-NLS-1$ //$NON-NLS-2$
        pWriter.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>");  //$NON-NLS-1$
        pWriter.println("<style type='text/css'>"); //$NON-NLS-1$
        pWriter.println(cssContent);
        pWriter.println("</style>"); //$NON-NLS-1$
        pWriter.println("</head>"); //$NON-NLS-1$
        pWriter.println("<body>\n"); //$NON-NLS-1$
        pWriter.println("<pre>\n");  //$NON-NLS-1$

        try {
            String lockStatus = dbLockService.fetchDBLockStatus();
            pWriter.println(lockStatus);
        } catch (TeamRepositoryException e) {
            // The stack trace goes to the same writer, so a failed fetch appears as page content
            // rather than as a failed request.
            e.printStackTrace(pWriter);
        } finally {
            // Closing the pre block in finally keeps the markup balanced whether the status text
            // or the stack trace was printed.
            pWriter.println("</pre>\n");  //$NON-NLS-1$
        }
        pWriter.println("</body>\n"); //$NON-NLS-1$
        pWriter.println("</html>\n"); //$NON-NLS-1$
    }

}
