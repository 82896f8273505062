package com.ibm.team.repository.service;

/**
 * The kinds of configurations a search for the configurations containing an item or state covers.
 */
public enum ConfigurationQueryType {
    /**
     * Declaration order fixes ordinal() and the order of values().
     */
    STREAM, CHANGE_SET, BASELINE
}
