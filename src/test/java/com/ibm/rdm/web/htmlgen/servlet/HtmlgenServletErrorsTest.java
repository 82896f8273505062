package com.ibm.rdm.web.htmlgen.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.rdm.fronting.server.start.StartedServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The requests the converter application's HTML generation (served from the server's start at
 * /converter/htmlgen) refuses before it generates anything: without a resource, without a file
 * extension, for a cache file outside its cache folder, for an image it never granted, and for a
 * file that is not in its cache.
 */
class HtmlgenServletErrorsTest {

	private static StartedServer server;
	private static String htmlgen;

	@BeforeAll
	static void start() {
		// The started server needs a display. Without one, every test here is skipped.
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		server = StartedServer.get();
		// This is the same converter address as the render test, so both reach the one
		// application.
		htmlgen = HtmlgenServletRenderTest.converter(server) + "/htmlgen";
	}

	private static int status(String pathAndQuery) throws Exception {
		return server.anonymous("GET", htmlgen + pathAndQuery).status;
	}

	@Test
	void aRequestWithoutResourceOrExtensionIsNotFound() throws Exception {
		// No path, a bare slash, a resource URL with no extension, and a path with no extension
		// all give 404.
		assertEquals(404, status(""));
		assertEquals(404, status("/"));
		assertEquals(404, status("?resourceURL=" + HtmlgenServletRenderTest.encode(server.url("resources/x"))));
		assertEquals(404, status("/resources/x"));
	}

	@Test
	void anImageOutsideTheCacheOrNeverGrantedIsForbidden() throws Exception {
		// the image's cache file is named by the last segment, here ".." (the cache's parent)
		assertEquals(403, status("?resourceURL=" + HtmlgenServletRenderTest.encode("a/...png")));
		// An image on the server that was never granted is refused.
		assertEquals(403, status("?resourceURL=" + HtmlgenServletRenderTest.encode(server.url("resources/x.png"))));
		// A token and secret that were never granted get the same refusal.
		assertEquals(403, status("/x.png?oauthToken=t&requestTokenSecret=s"));
	}

	@Test
	void aFileNotInTheCacheIsNotFound() throws Exception {
		// Revision and content type are given, so the only reason left for 404 is that the file is
		// not in the cache.
		assertEquals(404, status("/x.png?revision=1&contentType=" + HtmlgenServletRenderTest.encode(HtmlgenServletRenderTest.PROCESS)));
	}
}
