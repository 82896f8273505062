/*
 * Pairs a log file with a URL parsed at construction and reports the file's modification time as
 * an RFC 3339 string.
 */
package com.ibm.rdm.fronting.server.services.logging.internal;

import com.ibm.team.jfs.app.http.util.DateUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;

public class LogFileInfo
{
    private File file;
    private URL associatedUrl;

    public LogFileInfo(File file, String associatedUrl)
    {
        this.file = file;
        // A malformed URL string is rethrown unchecked, so construction fails instead of leaving a
        // null URL.
        try
        {
            this.associatedUrl = new URL(associatedUrl);
        }
        catch (MalformedURLException e)
        {
            throw new RuntimeException(e);
        }
    }

    public File getFile()
    {
        return file;
    }

    public URL getAssociatedUrl()
    {
        return associatedUrl;
    }

    public String getLastModified()
    {
        // File.lastModified returns 0 for a missing file, so such a file formats as the epoch.
        return DateUtil.formatTimeRFC3339(new Timestamp(file.lastModified()));
    }
}
