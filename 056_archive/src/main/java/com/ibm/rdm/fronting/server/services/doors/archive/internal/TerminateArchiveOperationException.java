package com.ibm.rdm.fronting.server.services.doors.archive.internal;

/**
 * Used to terminate extraction of an archive after we've got the data we want
 */

public class TerminateArchiveOperationException extends Exception {

}
