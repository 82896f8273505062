/*
 * Lists a directory's entries, either as DirectoryEntry objects or as one XML string.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import java.util.List;

public interface IDirectoryQuerier
{
    List<DirectoryEntry> getListing(DirectoryName dirName) throws Exception;
    String getListingAsXml(DirectoryName dirName) throws Exception;
}
