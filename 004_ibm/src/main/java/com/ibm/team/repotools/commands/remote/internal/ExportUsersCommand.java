/*
 * Writes every contributor in the repository to a UTF-8 text file, one comma-separated line per
 * user. execute first enforces the overwrite rule and the admin check, then pages through a query
 * over all contributors, 50 handles at a time, fetches the full items for each page and passes
 * them to exportContributor. A failure for one user is logged and counted, and the export carries
 * on with the next user. The log helpers keep the timing fields and counters, which are reported
 * once the loop ends. Group lookups go through an external registry service that is fetched once
 * and cached.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.UnknownUserException;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * This command exports all the users of a Jazz repository to a text file. Each
 * line of the exported file is composed of the user's userId, name, email
 * address, the Jazz licenses assigned to the user, the user's groups (if the
 * external registry is queryable) and an archived flag. If the
 * "onlyValidLicenses" argument is set, only valid licenses are exported.
 * 
 * usage: ... -toFile=<filepath> [overwrite=yes] [onlyValidLicenses=yes]
 */
@SuppressWarnings("restriction")
public class ExportUsersCommand extends AbstractUserCommand {

    /**
     * The command returns RC_USERS_NOT_EXPORTED if the specified file already
     * exists and overwrite is false
     */
    public static final int RC_USERS_NOT_EXPORTED = 2;

    /**
     * Return code for an error when exporting the user data
     */
    public static final int RC_ERROR_EXPORTING_USERS = 3;

    /**
     * The command returns RC_USERS_EXPORTED when the export has completed.
     */
    public static final int RC_USERS_EXPORTED = 10;

    /**
     * Required parameter naming the output path; getToFile reads it fresh on each call.
     */
    private static final String TO_FILE_ARGUMENT = "toFile"; //$NON-NLS-1$
    
    public static final String OVERWRITE_ARGUMENT = "overwrite"; //$NON-NLS-1$

    private static final String VALID_LICENSES = "onlyValidLicenses"; //$NON-NLS-1$

    private static final char COMMA = ',';

    private static final char NEWLINE = '\n';

    /**
     * Square brackets, despite the name, wrap the license and group list fields, and SEMICOLON
     * separates their elements, giving fields such as [L1;L2].
     */
    private static final char OPEN_PAREN = '[';

    private static final char CLOSE_PAREN = ']';

    private static final char SEMICOLON = ';';

    private IExternalUserRegistryService externalUserRegistryService;

    /**
     * Set by logBeginExportingUsers and used by logEndExportingUsers to compute the total export
     * time in milliseconds.
     */
    private long beginExportTime;

    /**
     * Overwritten for each user in logExportingUser, so it only measures the user currently being
     * written.
     */
    private long beginUserExportTime;

    /**
     * Incremented only after a user's line has been written without an exception.
     */
    private long numberOfUsersExported;

    /**
     * Count of users whose export threw; incremented in logErrorExportingUser and reported at the
     * end.
     */
    private long errorExportingUsers;

    private static final String AUDIT_EXPORT_USERS = Messages
            .getString("ExportUsersCommand.auditExportUsers"); //$NON-NLS-1$

    @Override
    protected int execute() throws Exception {

        // Check if the file exists and overwrite is false
        boolean overwrite = overwrite();

        // With overwrite set, the existence check is skipped and FileOutputStream truncates any
        // existing file.
        if (!overwrite) {
            boolean exists = toFileExists();
            if (exists) {
                // We can't overwrite this file
                logToFileExistsError();
                return RC_USERS_NOT_EXPORTED;
            }
        }

        // if we get here, than we can attempt to export the users

        // The command will export the users only if the caller
        // is a Jazz admin
        boolean isAdmin = assertJazzAdmins(AUDIT_EXPORT_USERS);
        // A non-admin caller gets return code 1; the output file has not been opened yet, so an
        // existing file stays untouched.
        if (!isAdmin) {
            return 1;
        }

        String filename = getToFile();
        // Opening the stream creates or truncates the target file, so this comes only after the
        // overwrite and admin checks have passed.
        OutputStream fileOutputStream = new FileOutputStream(filename);
        Writer outputStreamWriter = new OutputStreamWriter(fileOutputStream,
                "UTF-8"); //$NON-NLS-1$
        Writer writer = new BufferedWriter(outputStreamWriter);

        // Now we can query all users
        // and save them into a text file overwriting the existing data.
        IQueryService queryService = getQueryService();
        IItemQuery allContributorsQuery = createAllContributorsQuery();
        // First page of at most 50 contributor handles; the query takes no parameters.
        IItemQueryPage itemQueryPage = queryService.queryItems(
                allContributorsQuery, IQueryService.EMPTY_PARAMETERS, 50);

        logBeginExportingUsers();

        try {
            boolean hasMoreItems = true;
            // hasNext is checked after the current page is written, so the last page is exported
            // before the loop stops.
            while (hasMoreItems) {
                List<IItemHandle> contributorHandles = itemQueryPage
                        .getItemHandles();
                List<IItem> contributors = fetchItems(contributorHandles);

                exportContributors(writer, contributors);

                hasMoreItems = itemQueryPage.hasNext();

                if (hasMoreItems) {
                    // The next page is requested with the page's token and next start position,
                    // keeping the same page size of 50.
                    itemQueryPage = (IItemQueryPage) queryService.fetchPage(
                            itemQueryPage.getToken(),
                            itemQueryPage.getNextStartPosition(), 50);
                }
            }
        } finally {
            // Runs whether the loop completes or throws, so the summary is logged and lines
            // already buffered reach the file before it is closed.
            logEndExportingUsers();
            writer.flush();
            writer.close();
        }

        return RC_USERS_EXPORTED;
    }

    private IItemQuery createAllContributorsQuery() {
        // Query all contributors
        BaseContributorQueryModel.ContributorQueryModel queryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT;
        return IItemQuery.FACTORY
                .newInstance(queryModel);
    }

    /**
     * A null list writes nothing; the valid-licenses flag is read once per page and applied to
     * every contributor on it.
     */
    private void exportContributors(Writer writer, List<IItem> contributors) {
        if (contributors == null) {
            return;
        }

        boolean onlyValidLicenses = exportOnlyValidLicenses();

        for (IItem item : contributors) {
            IContributor contributor = (IContributor) item;
            exportContributor(writer, contributor, onlyValidLicenses);
        }
    }

    private void exportContributor(Writer writer, IContributor contributor,
            boolean onlyValidLicenses) {
        // Any exception from license lookup, group fetch or writing is caught here, so the user is
        // counted as an error and the caller moves on to the next contributor.
        try {
            logExportingUser(contributor.getUserId());
            String[] licenseAssignments = getLicenseAssignments(contributor,
                    onlyValidLicenses);
            String[] groups = fetchGroups(contributor);

            exportContributor(writer, contributor, licenseAssignments, groups);
            logExportedUser(contributor.getUserId());
        } catch (Exception e) {
            logErrorExportingUser(contributor.getUserId(), e);
        }
    }

    /**
     * Returns the assigned license IDs, or only the valid ones when the flag is set, keeping their
     * order. For example, assigned {A, B, C} with only B invalid yields {A, C}.
     */
    private String[] getLicenseAssignments(IContributor contributor,
            boolean onlyValidLicenses) throws TeamRepositoryException {

        ILicenseAdminService licenseAdminService = getLicenseAdminService();
        String[] assignedLicenses = licenseAdminService
                .getAssignedLicenses(contributor);

        if (onlyValidLicenses) {
            ArrayList<String> validAssignedLicenses = new ArrayList<String>();
            for (String licenseId : assignedLicenses) {
                if (licenseAdminService.isValidLicense(licenseId)) {
                    validAssignedLicenses.add(licenseId);
                }

            }
            return validAssignedLicenses
                    .toArray(new String[validAssignedLicenses.size()]);
        }

        return assignedLicenses;
    }

    /**
     * Returns null, which leaves the group field empty, when the registry is not queryable or does
     * not know the user. Other registry errors are ignored only for default users; for anyone else
     * they are rethrown, and exportContributor then logs that user as failed.
     */
    private String[] fetchGroups(IContributor contributor)
            throws TeamRepositoryException {

        IExternalUserRegistryService userRegistryService = getExternalUserRegistryService();
        boolean isQueryable = userRegistryService.isExternalRegistryQueryable();
        if (!isQueryable) {
            return null;
        }

        try {
            return userRegistryService
                    .fetchGroupsForUser(contributor.getUserId());
        } catch (UnknownUserException e) {
            return null;
        } catch (TeamRepositoryException e) {
            // Ignore the error if this contributor is a default user.
            String userId = contributor.getUserId();
            boolean isDefaultUser = isDefaultUser(userId,
                    contributor.getItemId());
            if (isDefaultUser) {
                return null;
            }

            throw e;
        }
    }

    /**
     * Builds the six fields in a fixed order: user ID, name, email, licenses, groups, archived
     * flag. A user holding licenses L1 and L2, with no groups and not archived, yields
     * userId,name,email,[L1;L2],,0. The line is assembled in full before anything is written.
     */
    private void exportContributor(Writer writer, IContributor contributor,
            String[] assignedLicenses, String[] groups) throws IOException {
        // 100 is only an initial capacity; the buffer grows for longer lines.
        StringBuffer buffer = new StringBuffer(100);
        appendContributorUserId(buffer, contributor.getUserId(),
                contributor.getItemId());
        buffer.append(COMMA);
        appendContributorName(buffer, contributor.getName());
        buffer.append(COMMA);
        appendContributorEmail(buffer, contributor.getEmailAddress());
        buffer.append(COMMA);
        appendLicensesToBuffer(buffer, assignedLicenses);
        buffer.append(COMMA);
        appendGroupsToBuffer(buffer, groups);
        buffer.append(COMMA);
        appendArchivedToBuffer(buffer, contributor);

        writer.write(buffer.toString());
        writer.write(NEWLINE);
    }

    /**
     * A default user is marked by a '#' placed before the escaped user ID.
     */
    private void appendContributorUserId(StringBuffer buffer, String userId,
            UUID itemId) {
        // check if this contributor is a default user
        boolean isDefaultUser = isDefaultUser(userId, itemId);
        if (isDefaultUser) {
            buffer.append("#");//$NON-NLS-1$
        }
        String escaped = escapeString(userId);
        buffer.append(escaped);
    }

    private void appendContributorName(StringBuffer buffer, String name) {
        String escaped = escapeString(name);
        buffer.append(escaped);
    }

    private void appendContributorEmail(StringBuffer buffer, String emailAddress) {
        String escaped = escapeEmail(emailAddress);
        buffer.append(escaped);
    }

    private void appendLicensesToBuffer(StringBuffer buffer,
            String[] licensesToAppend) {
        appendStringArrayToBuffer(buffer, licensesToAppend);
    }

    private void appendGroupsToBuffer(StringBuffer buffer, String[] groups) {
        appendStringArrayToBuffer(buffer, groups);
    }

    /**
     * A null or empty array appends nothing, so the field stays empty between its commas. Elements
     * are appended without escaping: {"a","b","c"} gives [a;b;c], and {"a"} gives [a].
     */
    private void appendStringArrayToBuffer(StringBuffer buffer,
            String[] arrayToAppend) {
        if (arrayToAppend == null || arrayToAppend.length == 0) {
            return;
        }

        buffer.append(OPEN_PAREN);
        int size = arrayToAppend.length;
        int lengthProcessed = 0;

        // lengthProcessed counts the elements written so far; the closing bracket follows the last
        // one, a semicolon follows each of the others, so no separator trails.
        for (String element : arrayToAppend) {
            buffer.append(element);
            lengthProcessed++;
            if (size == lengthProcessed) {
                buffer.append(CLOSE_PAREN);
                return;
            }

            buffer.append(SEMICOLON);
        }
    }

    private void appendArchivedToBuffer(StringBuffer buffer,
            IContributor contributor) {
        // The archived flag is always the last field on the line, written as 1 or 0.
        if (contributor.isArchived()) {
            buffer.append('1');
        } else {
            buffer.append('0');
        }
    }

    private String getToFile() {
        return getParameter(TO_FILE_ARGUMENT);
    }

    /**
     * Checks the same toFile path that execute later opens; false means the export will create the
     * file.
     */
    private boolean toFileExists() {
        String filename = getToFile();
        File file = new File(filename);

        return file.exists();
    }

    /**
     * The message binds the target path and the literal hint overwrite=yes, built with the same
     * argument name the command reads.
     */
    private void logToFileExistsError() {
        String binaryParameterPattern = "{0}={1}"; //$NON-NLS-1$
        String binaryParameter = NLS.bind(binaryParameterPattern,
                OVERWRITE_ARGUMENT, "yes"); //$NON-NLS-1$

        String filename = getToFile();
        String pattern = Messages.getString("ExportUsersCommand.FileAlreadyExists"); //$NON-NLS-1$
        String message = NLS.bind(pattern, filename, binaryParameter);
        logError(message);
    }

    private boolean overwrite() {
        return getBooleanParameter(OVERWRITE_ARGUMENT);
    }

    private boolean exportOnlyValidLicenses() {
        return getBooleanParameter(VALID_LICENSES);
    }

    /**
     * The service is fetched from the client library on first use and then reused; the lock on
     * this keeps concurrent callers from fetching it twice.
     */
    private IExternalUserRegistryService getExternalUserRegistryService()
            throws TeamRepositoryException {
        synchronized (this) {
            if (externalUserRegistryService == null) {
                externalUserRegistryService = (IExternalUserRegistryService) getServiceFromClientLibrary(IExternalUserRegistryService.class);
            }
            return externalUserRegistryService;
        }

    }

    @Override
    protected String getJazzPermissionsRequiredErrorMessage(String userId,
            String repositoryURL) {
        String message = NLS.bind(
                Messages.getString("ExportUsersCommand.NotAnAdminUser"), userId, new Object[] { repositoryURL }); //$NON-NLS-1$
        return message;
    }

    private void logBeginExportingUsers() {
        beginExportTime = System.currentTimeMillis();
        logInfo(Messages.getString("ExportUsersCommand.ExportingUsers")); //$NON-NLS-1$
    }

    /**
     * Logs the number of users exported with the total duration in milliseconds, then the number
     * of users that failed.
     */
    private void logEndExportingUsers() {
        logNewLine();
        long duration = System.currentTimeMillis() - beginExportTime;

        logInfo(NLS.bind(
                Messages.getString("ExportUsersCommand.ExportedUsers"), numberOfUsersExported, duration)); //$NON-NLS-1$
        logInfo(NLS.bind(Messages
                .getString("ExportUsersCommand.ErrorExportedUsers"), errorExportingUsers)); //$NON-NLS-1$
    }

    private void logExportingUser(String userId) {
        beginUserExportTime = System.currentTimeMillis();
        String message = NLS.bind(
                Messages.getString("ExportUsersCommand.ExportingUser"), userId); //$NON-NLS-1$
        logInfo(message);
    }

    /**
     * Measures the time since the matching logExportingUser call and logs it at the extra-info
     * level, not the info level.
     */
    private void logExportedUser(String userId) {
        long duration = System.currentTimeMillis() - beginUserExportTime;

        numberOfUsersExported++;

        String message = NLS.bind(Messages
                .getString("ExportUsersCommand.ExportedUser"), userId, duration); //$NON-NLS-1$
        logExtraInfo(message);
    }

    private void logErrorExportingUser(String userId, Throwable throwable) {
        errorExportingUsers++;
        String message = NLS.bind(Messages
                .getString("ExportUsersCommand.ErrorExportingUser"), userId); //$NON-NLS-1$

        logError(message, throwable);
    }

}
