/*
 * Copies resources described by a list of Duplicate pairs and returns a DoorsResourceName.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import java.util.List;

public interface IResourceCopier
{
    DoorsResourceName copy(List<Duplicate> duplicates) throws Exception;
}
