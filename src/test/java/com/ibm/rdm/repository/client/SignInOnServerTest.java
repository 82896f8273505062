package com.ibm.rdm.repository.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.start.StartedServer;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.repository.client.utils.UserOperationsUtil;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * The repository client signs in to the started server as alice (the storage server's sign-in
 * form and OAuth authorization), finds her project, and her call to a licensed service (a new
 * requirement; collections, glossary terms, tags, templates and reviews are licensed the same) is
 * refused: the storage server assigns her no client access licence.
 */
class SignInOnServerTest {

	@Test
	void aliceSignsInFindsHerProjectAndHerLicensedCallIsRefused() throws Exception {
		Project project = StartedServerClient.project();

		// The project the client finds by name has the started server's project-area URL.
		assertEquals(StartedServer.get().projectArea(), project.getURL().toString());
		// Finding the project left the client's HTTP client signed in.
		assertTrue(RRCRestClient.isAuthenticated(StartedServerClient.repository().getJFSRepository().getHttpClient()));
		// Signing in succeeds, yet creating a requirement is refused with 403 because alice holds
		// no client access licence.
		IOException refused = assertThrows(IOException.class,
				() -> StartedServerClient.create(RRMRequirements.requirementType.getURI(), "Sign in"));
		assertTrue(refused.getMessage().contains("403"), refused.getMessage());
	}

	/**
	 * The client lists a user's projects from the storage server's user entry, and takes a project
	 * area's address for that project; the project's own permission report refuses her writing
	 * for the licence.
	 */
	@Test
	void herUserEntryListsHerProjectInWhichTheLicenceCheckRefusesHerWriting() throws Exception {
		RepositoryUtil.RepositoryUser alice = RepositoryUtil.getInstance().getUser(StartedServerClient.repository(), "alice");
		// alice belongs to exactly one project area, whose URL ends in the sample project's name.
		assertEquals(1, alice.getProjectAreas().size(), alice.getProjectAreas().toString());
		assertTrue(alice.getProjectAreas().get(0).endsWith("/" + StartedServerClient.PROJECT), alice.getProjectAreas().toString());
		Project project = ProjectUtil.getInstance().getProject(StartedServer.get().projectArea());
		assertEquals(StartedServerClient.PROJECT, project.getName());
		// The permission report refuses resource changes and names the missing licence in its
		// message.
		UserOperationsUtil.Permission permission = project.getPermission(UserOperationsUtil.MODIFY_RESOURCE);
		assertFalse(permission.getIsAllowed());
		assertTrue(permission.getMessage().contains("No client access licence is assigned to alice"), permission.getMessage());
	}
}
