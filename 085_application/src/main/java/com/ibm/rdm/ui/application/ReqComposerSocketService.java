/*
 * Listens on a free loopback port on its own thread so later launches can hand commands to this
 * instance. run records the port in the PID file that ReqComposerApplication.start reads. It then
 * accepts connections, starting a CommandReaderThread for each; the file is deleted when the loop
 * ends or stop is called.
 */
package com.ibm.rdm.ui.application;

import com.ibm.rdm.core.RDMPlatform;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Requisite Composer Command Service.
 */
public class ReqComposerSocketService implements Runnable {
	
	private ServerSocket server = null;
	private boolean isActive = true;	
	private Thread thread;	
	
	private static final String SERVICE_NAME = "Requisite Composer Command Service";
	
	public void start() {
		// Only the first call starts a thread.
		if (thread == null) {
			thread = new Thread(new ReqComposerSocketService(), SERVICE_NAME);
			thread.start();
		}
	}
	
	
	public void stop() {
		isActive = false;
		deletePID();
	}
	
	/**
	 * Writes the port as plain decimal text, such as 51234, which start reads back with readLine
	 * and parseInt.
	 */
	private void createPID(int port) {
		File pid = RDMApplicationPlugin.getDefault().getProductIDFile();
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(pid));
			out.write(String.valueOf(port));
		}
		catch (IOException e) {
			RDMPlatform.log(RDMApplicationPlugin.getPluginId(), e);
		}
		finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					RDMPlatform.log(RDMApplicationPlugin.getPluginId(), e);
				}
		}
	}
	
	private void deletePID() {
		// Does nothing when there is no plugin instance or no file.
		if (RDMApplicationPlugin.getDefault() != null) {
			File pid = RDMApplicationPlugin.getDefault().getProductIDFile();
			if (pid.exists()) {
				pid.delete();
			}
		}
	}
	
	public void run() {
		// create a serversocket on the next available loopback port and record its port in the PID file
		try {
			// Port 0 asks for any free port, 50 is the backlog, and getByName(null) gives the
			// loopback address.
			server = new ServerSocket(0, 50, InetAddress.getByName(null));
			createPID(server.getLocalPort());		
			// isActive is checked only after accept returns a connection.
			while(isActive) {
				CommandReaderThread reader = new CommandReaderThread(server.accept());
				reader.start();				
			}
		} catch (IOException e) {
			RDMPlatform.log(RDMApplicationPlugin.getPluginId(), e);
		} finally {
			deletePID();
			try {
				server.close();
			} catch (IOException e) {
				RDMPlatform.log(RDMApplicationPlugin.getPluginId(), e);
			}
		}
	}
}
