package com.ibm.rdm.ui.application;

import com.ibm.rdm.core.RDMPlatform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Reads one command from a connection to the command service (the text a second launch writes
 * before it closes the connection) and hands it to the command manager.
 */
public class CommandReaderThread extends Thread {

	private final Socket socket;

	public CommandReaderThread(Socket socket) {
		super("Requisite Composer Command Reader"); //$NON-NLS-1$
		this.socket = socket;
	}

	public void run() {
		StringBuilder command = new StringBuilder();
		try {
			// ISO-8859-1 maps every byte to exactly one char, so no input fails to decode.
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1")); //$NON-NLS-1$
			char[] buf = new char[1024];
			int n;
			// Reads until the other side closes the connection, since the command is only complete
			// then.
			while ((n = in.read(buf)) != -1) {
				command.append(buf, 0, n);
			}
		} catch (IOException e) {
			RDMPlatform.log(RDMApplicationPlugin.getPluginId(), e);
			// On a read failure no command runs. The finally block still closes the socket.
			return;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				RDMPlatform.log(RDMApplicationPlugin.getPluginId(), e);
			}
		}
		// Runs on this reader thread, after the socket is closed.
		ReqComposerCommandManager.getCommandManager().execute(command.toString());
	}
}
