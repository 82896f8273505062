package com.ibm.rdm.fronting.server.core.servlet;

import com.ibm.team.jfs.app.IRestService;

/**
 * A streaming rest service uses servlet output streams, {@link javax.servlet.ServletOutputStream} for
 * responding to client requests.
 */
public interface IStreamingRestService extends IRestService{};
