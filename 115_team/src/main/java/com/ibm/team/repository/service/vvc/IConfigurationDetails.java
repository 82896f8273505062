package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;

import java.sql.Timestamp;
import java.util.Collection;

/**
 * What is known of a configuration (stream, baseline or change set) for showing it.
 */
public interface IConfigurationDetails {

    String getId();

    /**
     * @return the configuration's name
     */
    String getTitle();

    String getDescription();

    /**
     * The model's enum for the type; getTypeName gives the same type as the name the REST services
     * use.
     */
    ConfigurationType getType();

    /**
     * @return the type as named in the local versioning REST services ("stream", "baseline",
     *         "changeset", "aggregatestream", "aggregatebaseline")
     */
    String getTypeName();

    boolean isStream();

    boolean isBaseline();

    /**
     * Archiving can be undone, so an archived configuration still has details to show.
     */
    boolean isArchived();

    Timestamp getCreationTime();

    IContributor getCreator();

    String getParentId();

    String getParentStreamId();

    String getParentBaselineId();

    String getComponentId();

    String getProjectAreaId();

    IContributor getContributor();

    Collection<String> getDependencies();

    String getSecurityContextId();
}
