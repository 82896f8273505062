package com.ibm.rdm.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.rdm.fronting.server.start.StartedServer;
import com.ibm.rdm.integration.common.ResourceUtils;

import org.junit.jupiter.api.Test;

/**
 * The ReqPro connection pages check the server a user enters through the handler (the "Test
 * Connection" button, the schema check of the server page). A server that is no ReqPro web server,
 * here the started requirements server, serves no project servlet: the handler throws the refusal
 * with its status code as the message, which the pages read (403 as a bad user name or password,
 * any other as a server that can't be used).
 */
class ReqProIntegrationHandlerTest {

	@Test
	void aServerWithoutTheReqProProjectServletIsRefusedWithItsStatus() throws Exception {
		StartedServer server = StartedServer.get();
		Exception refused = assertThrows(Exception.class, () -> ReqProIntegrationHandler.getInstance()
				.get(ResourceUtils.buildSchemaUrl(server.frontSide(), "Sample"), "alice", "alice"));
		assertEquals("404", refused.getMessage());
	}
}
