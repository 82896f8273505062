/*
 * Declares schema creation and rebuilding, each returning a CountDownLatch a caller can await, and
 * an action after table creation that reports its outcome as an IStatus.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import java.util.concurrent.CountDownLatch;
import org.eclipse.core.runtime.IStatus;
public interface IDatabaseCreationService {

    CountDownLatch createAllSchemas() throws TeamRepositoryException;

    CountDownLatch rebuildAllSchemasWithIndices() throws TeamRepositoryException;

    CountDownLatch rebuildAllSchemas(boolean includeIndices) throws TeamRepositoryException;

    IStatus performPostCreateTablesAction();
}
