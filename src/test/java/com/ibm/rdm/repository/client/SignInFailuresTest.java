package com.ibm.rdm.repository.client;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.rdm.client.api.util.AuthenticationException;
import com.ibm.rdm.fronting.server.start.StartedServer;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** How the repository client fails to sign in: a wrong password, a server that does not answer. */
class SignInFailuresTest {

	@AfterEach
	void forget() {
		// Both tests add a repository to the client's shared list. Removing them by name keeps
		// later tests from finding them.
		RepositoryList.getInstance().removeRepository("Wrong password", false);
		RepositoryList.getInstance().removeRepository("No server", false);
	}

	@Test
	void wrongPasswordIsRefusedByTheSignInForm() throws Exception {
		// the started server under another name, so that the client's list tells this repository apart
		URL url = new URL(StartedServer.get().frontSide().replace("localhost", "127.0.0.1") + "/");
		// bob is not alice's password, so the sign-in form refuses her.
		StartedServerClient.repository("Wrong password", url, "alice", "bob");

		assertThrows(AuthenticationException.class, () -> RepositoryClient.INSTANCE.read(new URL(url, "folders"), null));
	}

	@Test
	void serverThatDoesNotAnswerFailsTheCall() throws Exception {
		int port;
		// Binding port 0 takes a free port. Closing the socket leaves nothing listening there, so
		// the client's connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		URL url = new URL("http://localhost:" + port + "/rm/");
		StartedServerClient.repository("No server", url, "alice", "alice");

		assertThrows(ConnectException.class, () -> RepositoryClient.INSTANCE.read(new URL(url, "folders"), null));
	}
}
