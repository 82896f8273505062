/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the start hook of an
 * application, called once by the host before the first request.
 */
package com.ibm.team.jfs.app;

import java.io.IOException;

import org.apache.http.params.HttpParams;

public interface IAppInitializer {

	void init(HttpParams params, IAppStaticContext appStaticContext) throws InitializationException, IOException;
}
