/*
 * Holds one configuration together with the related values read alongside it (creator, parent ids,
 * component, project area, contributor, dependencies, security context). Identity, name,
 * description, type, flags and creation time are read live from the wrapped configuration on each
 * call, while the related values are fixed at construction. The object is immutable apart from
 * whatever the wrapped configuration and the dependencies collection allow.
 */
package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.vvc.IConfigurationDetails;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

/**
 * The details of a configuration as read with its related items (parent, component, contributors).
 */
public class ConfigurationDetails implements IConfigurationDetails {

    /**
     * Source of every delegating getter below, each of which dereferences it, so those getters
     * need a non-null configuration.
     */
    private final Configuration configuration;
    private final IContributor creator;
    private final String parentId;
    private final String parentStreamId;
    private final String parentBaselineId;
    private final String componentId;
    private final String projectAreaId;
    private final IContributor contributor;
    /**
     * Never null after construction; the given collection is kept as is, not copied, so later
     * changes to it show through getDependencies.
     */
    private final Collection<String> dependencies;
    private final String securityContextId;

    public ConfigurationDetails(Configuration configuration, IContributor creator, String parentId, String parentStreamId,
            String parentBaselineId, String componentId, String projectAreaId, IContributor contributor,
            Collection<String> dependencies, String securityContextId) {
        this.configuration = configuration;
        this.creator = creator;
        this.parentId = parentId;
        this.parentStreamId = parentStreamId;
        this.parentBaselineId = parentBaselineId;
        this.componentId = componentId;
        this.projectAreaId = projectAreaId;
        this.contributor = contributor;
        // A null argument becomes an immutable empty list, so callers can iterate without a null
        // check.
        this.dependencies = dependencies == null ? Collections.<String>emptyList() : dependencies;
        this.securityContextId = securityContextId;
    }

    public String getId() {
        return configuration.getId();
    }

    public String getTitle() {
        return configuration.getName();
    }

    public String getDescription() {
        return configuration.getDescription();
    }

    public ConfigurationType getType() {
        return configuration.getType();
    }

    /**
     * Returns a lowercase name with no underscores: a type named FOO_BAR would give "foobar"; with
     * no type it returns null.
     */
    public String getTypeName() {
        ConfigurationType type = configuration.getType();
        if (type == null) {
            return null;
        }
        // The immutable change-set type is reported under the ordinary change-set type's name, so
        // both kinds share one type name.
        if (type.getValue() == ConfigurationType.CHANGE_SET_IMMUTABLE) {
            type = ConfigurationType.CHANGE_SET_LITERAL;
        }
        // Locale.ENGLISH keeps the lowercasing independent of the server's default locale, which
        // could otherwise change letters such as I.
        return type.getName().replace("_", "").toLowerCase(Locale.ENGLISH); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public boolean isStream() {
        return configuration.isStream();
    }

    public boolean isBaseline() {
        return configuration.isBaseline();
    }

    public boolean isArchived() {
        return configuration.isArchived();
    }

    public Timestamp getCreationTime() {
        return configuration.getCreationTime();
    }

    public IContributor getCreator() {
        return creator;
    }

    public String getParentId() {
        return parentId;
    }

    public String getParentStreamId() {
        return parentStreamId;
    }

    public String getParentBaselineId() {
        return parentBaselineId;
    }

    public String getComponentId() {
        return componentId;
    }

    public String getProjectAreaId() {
        return projectAreaId;
    }

    public IContributor getContributor() {
        return contributor;
    }

    public Collection<String> getDependencies() {
        return dependencies;
    }

    public String getSecurityContextId() {
        return securityContextId;
    }
}
