/*
 * Stores text of a content type with a predecessor id and returns the resulting IContent.
 */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
public interface IContentComparisonService {

    IContent storeText(String contentType, String content, UUID predecessorId) throws TeamRepositoryException;
}
