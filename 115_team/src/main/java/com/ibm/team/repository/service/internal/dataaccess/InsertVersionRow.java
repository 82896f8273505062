package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IConfigurationAwareItem;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.UniqueTimestampProvider;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.PreparedStatement;
import java.sql.Timestamp;

/**
 * Adds a state to a configuration: inserts the version row that makes it the configuration's
 * current state (or, through {@link #forDelete}, the mark that the item was deleted there).
 */
public class InsertVersionRow extends AbstractVersionRow {

    private static final String NO_CONFIGURATION_MSG = "No current configuration is set for the version row of {0}"; //$NON-NLS-1$

    private final UUID itemId;
    private final UUID stateId;
    private final UUID configId;
    /**
     * Either CURRENT, for a state, or DELETED, for a deletion mark.
     */
    private final int isCurrent;
    private final Timestamp created;

    private InsertVersionRow(ItemHandle handle, Table versionTable, UUID itemId, UUID stateId, UUID configId, int isCurrent, Timestamp created) {
        super(handle, versionTable);
        this.itemId = itemId;
        this.stateId = stateId;
        this.configId = configId;
        this.isCurrent = isCurrent;
        this.created = created;
    }

    /**
     * The item's state becomes the current state in the current configuration; the row gets the
     * next unique time of that configuration.
     */
    public InsertVersionRow(IConfigurationAwareItem item, Table versionTable) throws TeamRepositoryException {
        // created stays null, so the time is drawn only when the parameters are bound, not when
        // the row is built.
        this((ItemHandle) item, versionTable, item.getItemId(), item.getStateId(), currentConfigurationId(item),
            CURRENT, null);
    }

    /**
     * The mark that the item was deleted in the configuration at the given time.
     */
    public static InsertVersionRow forDelete(Table versionTable, UUID itemId, UUID configId, Timestamp created) {
        // A deletion mark has no state and no handle: stateId is null, and getHandle returns null,
        // which IRow allows. The caller's time is used instead of a drawn one.
        return new InsertVersionRow(null, versionTable, itemId, null, configId, DELETED, created);
    }

    /**
     * The configuration comes from the current TeamServiceContext. If none is set, the row cannot
     * be built and this throws. UpdateVersionRow uses the same lookup.
     */
    static UUID currentConfigurationId(IConfigurationAwareItem item) throws TeamRepositoryException {
        IConfiguration configuration = TeamServiceContext.getCurrent().getConfiguration();
        if (configuration == null) {
            throw new InternalRepositoryException(com.ibm.team.repository.common.util.NLS.bind(NO_CONFIGURATION_MSG, item.getItemId()));
        }
        return configuration.getItemId();
    }

    @Override
    public String getSQL() {
        return "insert into " + table() + " (" + col(VersionTable.COLUMN_ITEM_ID) + ", " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + col(VersionTable.COLUMN_STATE_ID) + ", " + col(VersionTable.COLUMN_CONFIG_ID) + ", " //$NON-NLS-1$ //$NON-NLS-2$
            + col(VersionTable.COLUMN_IS_CURRENT) + ", " + col(VersionTable.COLUMN_CREATED) //$NON-NLS-1$
            + ") values (?, ?, ?, ?, ?)"; //$NON-NLS-1$
    }

    @Override
    public void setParameters(PreparedStatement ps) throws InternalRepositoryException {
        setUUID(ps, VersionTable.COLUMN_ITEM_ID, 1, itemId);
        setUUID(ps, VersionTable.COLUMN_STATE_ID, 2, stateId);
        setUUID(ps, VersionTable.COLUMN_CONFIG_ID, 3, configId);
        setInt(ps, VersionTable.COLUMN_IS_CURRENT, 4, isCurrent);
        // A new time is drawn each time the parameters are bound. It comes from the provider keyed
        // by the configuration, so rows of one configuration get times from a single sequence.
        Timestamp time = created != null ? created : UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(configId);
        setTimestamp(ps, VersionTable.COLUMN_CREATED, 5, time);
    }
}
