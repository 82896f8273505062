/*
 * Starts the application as a single instance. start reads the PID file for the port of an
 * instance that is already running. If it can connect, it forwards the -uri argument to that
 * instance and exits. Otherwise it hands the argument to RDMWorkbenchAdvisor, starts
 * ReqComposerSocketService so later launches can reach this one, and runs the workbench until it
 * closes.
 */
package com.ibm.rdm.ui.application;

import com.ibm.rdm.ui.presentations.ReqComposerPresentationFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;

import org.eclipse.e4.ui.internal.workbench.E4Workbench;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ReqComposerApplication implements IApplication {

	public static final String URI_ARG = "-uri"; //$NON-NLS-1$
	
	private ReqComposerSocketService service = null;
	
	public ReqComposerApplication() {
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.equinox.app.IApplication#run(java.lang.Object)
	 */
	public Object run(Object args) {
		return IApplication.EXIT_OK;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
	 */
	@SuppressWarnings("unchecked")
	public Object start(IApplicationContext context) throws Exception {
		
		//look for running persistent service PID file
		int portNum = 0;
		// The file holds the port as its first line; an unreadable or non-numeric file, including
		// an empty one where readLine gives null, is deleted and treated as no running instance.
		File pid = RDMApplicationPlugin.getDefault().getProductIDFile();
		if (pid.exists()) {
			try {
				BufferedReader in = new BufferedReader(new FileReader(pid));
				String port = in.readLine();
				portNum = Integer.parseInt(port);
				in.close();
			} catch (java.io.IOException e) {
				portNum = 0;
				pid.delete();
			} catch (java.lang.NumberFormatException e) {
				portNum = 0;
				pid.delete();
			}
		}
		
		String uriarg = null;
		RDMWorkbenchAdvisor workbenchAdvisor = new RDMWorkbenchAdvisor();
		
		Display display = PlatformUI.createDisplay();
		
		if (context.getArguments().containsKey("application.args")) {
			String args[] = (String[])context.getArguments().get("application.args");
			for (int i=0; i<args.length; i++) {
				// Matches "-uri" ignoring case and takes the next argument: for {"-clean", "-uri",
				// "X"} uriarg becomes "X", while a trailing "-uri" with nothing after it is
				// skipped.
				if (args[i].equalsIgnoreCase(URI_ARG) && args.length-i > 1) {
					uriarg = args[i+1];
					break;
				}
			}
		}
			
		if (portNum != 0) {
			String hostName = null; // loopback or 127.0.0.1
			try {
				Socket socket = new Socket(hostName, portNum);
				DataOutputStream os = new DataOutputStream(socket.getOutputStream());
				// Without a -uri argument this sends "-uri null", which
				// ReqComposerCommandManager.execute drops.
				os.writeBytes(URI_ARG + " " + uriarg); //$NON-NLS-1$
				os.flush();
				os.close();
				return IApplication.EXIT_OK;
			} catch (ConnectException e) {
				if (pid.exists()) {
					pid.delete();
				}
			}
		}
		
		if (uriarg != null) {
			workbenchAdvisor.setURIArgument(uriarg);
		}
			
		service = new ReqComposerSocketService();
		service.start();
		
		// Set before the workbench is created, so the E4 renderer uses the RDM presentation
		// factory.
		System.setProperty(E4Workbench.RENDERER_FACTORY_URI, ReqComposerPresentationFactory.URI);
		
		try {
			// Blocks until the workbench closes; a restart request becomes EXIT_RESTART.
			int returnCode = PlatformUI.createAndRunWorkbench(display, workbenchAdvisor);
			if (returnCode == PlatformUI.RETURN_RESTART)
				return IApplication.EXIT_RESTART;
			return IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}		
	}
	
	public void stop() {
		if (service != null) {
			service.stop();
		}
	}
}
