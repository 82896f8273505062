/*
 * Runs three consistency checks on versioned configuration data through the internal configuration
 * management service and folds their results into one status. verify validates the level, then
 * calls each private check in turn. Each check asks the service for offending IDs; if any are
 * found it logs them at error level and returns an ERROR status tagged with its check name,
 * otherwise an OK status. Any exception, including a bad level, becomes a single ERROR status
 * carrying the component id.
 */
package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.verifiers.AbstractRepositoryVerifier;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalVersioningVerifier extends AbstractRepositoryVerifier {

  /**
   * Used as the plugin id of each check's Status, so a combined result shows which check produced
   * each entry.
   */
  private static final String VERIFY_MULTIPLE_VERSIONS_AS_CURRENT = "verifyMultipleVersionsAsCurrent";
  private static final String VERIFY_UNREFERENCED_VERSIONS = "verifyUnreferencedVersions";
  private static final String VERIFY_VERSIONS_WITH_IDENTICAL_TIMESTAMP = "verifyVersionsWithIdenticalTimestamp";

  private static final Logger LOGGER = LoggerFactory.getLogger(LocalVersioningVerifier.class);

  private IStatus verifyMultipleVersionsAsCurrent() throws TeamRepositoryException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("The LocalVersioningVerifier is about to start checking configurations");
    }
    // An empty list means no configuration has more than one version flagged current; the returned
    // message gives only the count, while the log line lists the IDs.
    List<UUID> configIds = getInternalConfigMgmtService().getConfigsWithMultipleVersionsAsCurrent();
    if(!configIds.isEmpty()) {
      String errorMsg = String.format("Found %d configurations having multiple versions of an item as current. Please run the -repairMultipleVersionsMarkedAsCurrent repotools command.", configIds.size());
      LOGGER.error(String.format("Found configurations having multiple current versions for a concept: %s. Please run the -repairMultipleVersionsMarkedAsCurrent repotools command.", configIds));
      return new Status(IStatus.ERROR, VERIFY_MULTIPLE_VERSIONS_AS_CURRENT, IStatus.ERROR, errorMsg, null);
    }
    return new Status(IStatus.OK, VERIFY_MULTIPLE_VERSIONS_AS_CURRENT, "ok");
  }

  private IStatus verifyUnreferencedVersions() throws TeamRepositoryException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("The LocalVersioningVerifier is about to start checking unreferenced versions");
    }
    Set<UUID> list = getInternalConfigMgmtService().getIncorrectUnreferencedVersions(new NullProgressMonitor());
    if(!list.isEmpty()) {
      String errorMsg = String.format("Found %d version(s) incorrectly Unreferenced. Please run the -repairUnreferencedVersions repotools command.", list.size());
      LOGGER.error(String.format("Found version(s) incorrectly Unreferenced: %s. Please run the -repairUnreferencedVersions repotools command.", list));
      return new Status(IStatus.ERROR, VERIFY_UNREFERENCED_VERSIONS, IStatus.ERROR, errorMsg, null);
    }
    return new Status(IStatus.OK, VERIFY_UNREFERENCED_VERSIONS, "ok");
  }

  private IStatus verifyVersionsWithIdenticalTimestamp() throws TeamRepositoryException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("The LocalVersioningVerifier is about to start checking versions with identical timestamps");
    }
    // Unlike the other two checks, the returned message itself embeds the full list of
    // configuration IDs, and the same text is logged.
    List<UUID> configIds = getInternalConfigMgmtService().getConfigsWithMultipleVersionsAtSameTimestamp();
    if(!configIds.isEmpty()) {
      String errorMsg = String.format("Found configurations having versions for item with identical timestamps: %s. Please run the -repairVersionsWithIdenticalTimestamp repotools command.", configIds);
      LOGGER.error(errorMsg);
      return new Status(IStatus.ERROR, VERIFY_VERSIONS_WITH_IDENTICAL_TIMESTAMP, IStatus.ERROR, errorMsg, null);
    }
    return new Status(IStatus.OK, VERIFY_VERSIONS_WITH_IDENTICAL_TIMESTAMP, "ok");
  }

  /**
   * Looked up on each call, so every check uses whichever service instance getService returns at
   * that moment.
   */
  private final IInternalConfigurationManagementService getInternalConfigMgmtService() {
    return getService(IInternalConfigurationManagementService.class);
  }

  public IStatus verify(final int level) {
    try {
      // The IllegalArgumentException is caught by the catch below, so an out-of-range level such
      // as 0 or 11 yields an ERROR status rather than a thrown exception.
      if (level < 1 || level > 10) {
        throw new IllegalArgumentException("Validation level should be between 1 and 10");
      }
      IStatus[] allStatus = new Status[3];
      // Every level that passed the range check enters this branch, so levels 1 through 10 all run
      // the same three checks, in this order.
      if(level >= 1) {
        // Level 1: quick validation
        allStatus[0] = verifyMultipleVersionsAsCurrent();
        allStatus[1] = verifyUnreferencedVersions();
        allStatus[2] = verifyVersionsWithIdenticalTimestamp();
      }
      return createMultiStatus(allStatus);
    } catch (final Exception e) {
        LOGGER.error("Exception occured during verification: ", e); //$NON-NLS-1$
        return new Status(IStatus.ERROR, getComponentId(), 0, e.getMessage(), e);
    }
  }

}
