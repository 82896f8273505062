/*
 * Pins the two URL rewrites in ServerRenameOverallStatusRestService.UrlConversionHelper with fixed
 * examples, as plain JUnit 4 tests that need no repository service.
 */
package com.ibm.team.repository.service.tests.mapping;

import com.ibm.team.repository.service.mapping.internal.ServerRenameOverallStatusRestService;

import org.junit.Assert;
import org.junit.Test;

public class UrlConversionHelperTest {

	@Test
	public void testToRootservicesUrl() {
		// The trailing scr segment becomes rootservices; in the second case the host is also scr
		// and stays unchanged, so only the path segment is rewritten.
		Assert.assertEquals("https://localhost:9443/jts/rootservices",
			ServerRenameOverallStatusRestService.UrlConversionHelper.toRootservicesUrl("https://localhost:9443/jts/scr"));
		Assert.assertEquals("https://scr:9443/jts/rootservices",
			ServerRenameOverallStatusRestService.UrlConversionHelper.toRootservicesUrl("https://scr:9443/jts/scr"));
	}

	@Test
	public void testConstructAppServerRenameStatusUrlFromRootservices() {
		// Likewise the trailing rootservices segment becomes appServerRenameStatus, while a host
		// named rootservices is left alone.
		Assert.assertEquals("https://localhost:9443/jts/appServerRenameStatus",
			ServerRenameOverallStatusRestService.UrlConversionHelper.constructAppServerRenameStatusUrlFromRootservices("https://localhost:9443/jts/rootservices"));
		Assert.assertEquals("https://rootservices:9443/jts/appServerRenameStatus",
			ServerRenameOverallStatusRestService.UrlConversionHelper.constructAppServerRenameStatusUrlFromRootservices("https://rootservices:9443/jts/rootservices"));
	}
}
