package com.ibm.team.repository.service.vvc;

/**
 * The local version explorer REST resource (<code>/localVersionExplorer</code>): paged views of
 * configurations and change sets.
 */
public interface ILocalVersioningViewRestService {
}
