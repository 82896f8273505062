package com.ibm.team.repository.migration;

/**
 * The phase of a migration, given by the type of the export being imported (or made):
 * fullOfflineExport, initialOnlineExport, incrementalOnlineExport or incrementalOfflineExport.
 */
public interface IMigrationPhase {

    /** True for the import of a full offline export (the default phase). */
    boolean isFullOfflineImport();

    /** True for the import of the initial export of an online migration. */
    boolean isInitialOnlineImport();

    /** True for the import of an incremental export, online or offline. */
    boolean isIncrement();

    /** True for the import of an incremental online export. */
    boolean isOnlineIncrement();

    /** True while the source server stays online: initial or incremental online export. */
    boolean isOnline();
}
