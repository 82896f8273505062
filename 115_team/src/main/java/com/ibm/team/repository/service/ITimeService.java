/*
 * Reports a time reading two ways, as a java.sql.Timestamp and as a long.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import java.sql.Timestamp;
public interface ITimeService {

    Timestamp getCurrentTimestamp() throws TeamRepositoryException;

    long getCurrentTimeMillis() throws TeamRepositoryException;
}
