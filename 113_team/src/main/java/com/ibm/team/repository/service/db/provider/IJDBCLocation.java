package com.ibm.team.repository.service.db.provider;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Properties;

/**
 * A database location as a provider reads it: the JDBC URL to connect with, the form that tells
 * locations apart (used to name the repository lock), the form that may be logged (no password)
 * and any other form built from a template over the location's values.
 */
public interface IJDBCLocation {

    /**
     * @return the JDBC URL for this location
     */
    String getJDBCString();

    /**
     * @return the form that identifies this database; two locations of the same database give the
     *         same string
     */
    String getUniqueLocationString();

    /**
     * @return the location with its password hidden
     */
    String getMaskedLocationString();

    /**
     * Fills the given template with the values of this location.
     * 
     * @param template text with <code>${name}</code> variables
     * @param strict whether a variable without a value is an error (else it becomes empty)
     * @throws TeamRepositoryException if strict and a variable has no value
     */
    String getCustomString(String template, boolean strict) throws TeamRepositoryException;

    /**
     * Fills the given template with the values of this location, then of the given properties.
     * 
     * @throws TeamRepositoryException if strict and a variable has no value
     */
    String getCustomString(String template, Properties properties, boolean strict) throws TeamRepositoryException;

    /**
     * @return the template the location string was read with
     */
    String getParsingTemplate();
}
