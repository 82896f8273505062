/*
 * Drives the server connection-status and status-content services through remote service proxies.
 * The ping test passes as long as the call does not throw. The database ping test checks only that
 * the result is not negative. The download test checks the size and the opening text of the
 * "downloadTest" content. The upload test builds a TeamContent around a fixed string and puts it,
 * passing if no exception is thrown.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.ITeamServerStatusContentService;
import com.ibm.team.repository.service.internal.IServerConnectionStatusRestService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ServerConnectionStatusRestServiceTest extends
		AbstractRemoteServiceTestCase {
	
	/**
	 * Serves both as the body that testUploadTest sends and as the prefix that testDownloadTest
	 * expects at the start of the downloaded bytes.
	 */
	private static String STRING_CONTENT = "ABCDEFGHIJKLMNOPQRSTUVWXTZabcdefghiklmnopqrstuvwxyz0123456789";
	
	private static String ENCODING = "utf-8"; 
	
	private static String CONTENT_TYPE = "text/html"; 
	
	public ServerConnectionStatusRestServiceTest(String testName) {
		super(testName);
	}

	public void testGetPingTime() {
		IServerConnectionStatusRestService serverConnStatus = (IServerConnectionStatusRestService) getService(IServerConnectionStatusRestService.class);
		serverConnStatus.getPingTime();
		// Always true; the test fails only if getPingTime throws.
		assertTrue(true);
	}
	
	public void testGetDatabasePingTime() throws TeamRepositoryException {
		IServerConnectionStatusRestService serverConnStatus = (IServerConnectionStatusRestService) getService(IServerConnectionStatusRestService.class);
		int t = serverConnStatus.getDatabasePingTime();
		//make sure this does something sensible, real time is determined by load of system.
		assertTrue(t >= 0);
		// Printed because the actual time depends on system load and cannot be asserted.
		System.out.println("ServerConnectionStatusRestService testGetDatabasePingTime result=" + t);		
	}
	
	public void testDownloadTest() throws IOException, TeamRepositoryException {
		ITeamServerStatusContentService contentService = (ITeamServerStatusContentService) getService(ITeamServerStatusContentService.class);
		
		TeamContent content = contentService.get("downloadTest");
		// 4*1024*1024 = 4,194,304 bytes.
		assertEquals(4*1024*1024, content.getSize());
		
		//make sure that the content starts with what we expect. 
		InputStream in = content.getInputStream();
		byte[] byteContent = new byte[content.getSize()];
		// A single InputStream.read may fill fewer bytes than the array holds. Only the prefix is
		// asserted below, so the test needs just the first bytes to arrive.
		in.read(byteContent);
		// Decodes with the platform default charset.
		String strContent = new String(byteContent);
		assertTrue(strContent.startsWith(STRING_CONTENT));
	}
	
	public void testUploadTest() throws IOException, TeamRepositoryException {
		TeamContent teamContent = new TeamContent();
		byte[] bytes = STRING_CONTENT.getBytes(ENCODING);
		// The hash is computed from a separate stream over the same bytes, so the stream handed to
		// teamContent is still unread when put consumes it.
		HashCode contentHashCode = HashCode.createHashCode(new ByteArrayInputStream(bytes));		
		
		teamContent.setContentDisposition(TeamContent.DISPOSITION_NONE);
		teamContent.setMediaType(CONTENT_TYPE);
		teamContent.setCharacterEncoding(ENCODING);
		teamContent.setInputStream(new ByteArrayInputStream(bytes));
		teamContent.setContentHashCode(contentHashCode);
		// The size is the UTF-8 byte count. For these ASCII-only characters it equals the string
		// length.
		teamContent.setSize(bytes.length);
		teamContent.setLineDelimiter(LineDelimiter.LINE_DELIMITER_NONE);
		teamContent.setCharacterEncoding(ENCODING);
		
		ITeamServerStatusContentService contentService = (ITeamServerStatusContentService) getService(ITeamServerStatusContentService.class);
		contentService.put(teamContent);
		// Always true; the test fails only if put throws.
		assertTrue(true);
		
		
		
	}
}
