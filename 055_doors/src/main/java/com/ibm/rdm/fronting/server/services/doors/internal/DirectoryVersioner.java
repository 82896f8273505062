package com.ibm.rdm.fronting.server.services.doors.internal;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Versions a directory by its own ETag together with its listing: the version changes when the
 * directory resource changes or when an entry is added to it or removed from it.
 */
public class DirectoryVersioner implements IDirectoryVersioner
{
    private final IDirectoryQuerier querier;

    public DirectoryVersioner(IDoorsResourceUtil resourceUtil)
    {
        this.querier = new DirectoryQuerier(resourceUtil);
    }

    public String getVersion(DirectoryName dirName, String dirETag) throws Exception
    {
        List<String> names = new ArrayList<String>();
        for (DirectoryEntry entry : querier.getListing(dirName))
        {
            names.add(entry.getResourceName().getResourceName());
        }
        // the query answers in no particular order
        Collections.sort(names);

        MessageDigest digest = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
        // String.valueOf turns a null ETag into "null", so a directory without an ETag still gets
        // a version.
        digest.update(String.valueOf(dirETag).getBytes("UTF-8")); //$NON-NLS-1$
        for (String name : names)
        {
            // The newline before each name keeps ["ab"] and ["a", "b"] from hashing alike.
            digest.update((byte) '\n');
            digest.update(name.getBytes("UTF-8")); //$NON-NLS-1$
        }
        // The version is the 20-byte SHA-1 as 40 hex digits in double quotes, the form of an HTTP
        // entity tag.
        StringBuilder version = new StringBuilder("\""); //$NON-NLS-1$
        for (byte b : digest.digest())
        {
            // "%02x" keeps leading zeros: byte 0x0a gives "0a". A negative byte is formatted by
            // its unsigned value, so -1 gives "ff".
            version.append(String.format("%02x", b)); //$NON-NLS-1$
        }
        return version.append('"').toString();
    }
}
