package com.ibm.rdm.ui.utils;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.dialogs.RepositoryDialog;

import java.io.IOException;
import java.net.URL;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class RPCUtil {
	private final static String APP_PROTOCOL = "rpc://";
	private final static String HTTPS_PROTOCOL = "https://";
	private final static String HTTP_PROTOCOL = "http://";
	/**
	 * Marks the end of the repository root within a link.
	 */
	private final static String RRS_PREFIX = "/rdm/";
	
	public static URL getRPCToHttp(String rpclink) throws IOException{
		
		return getRPCToHttp(rpclink, true);
	}
	
	public static URL getRPCToHttp(String rpclink, final boolean promptToCreateRepo) throws IOException {
		URL url = null;
		url = new URL(rpclink.replace(APP_PROTOCOL, HTTP_PROTOCOL));
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
		if(repo != null) {
			return url;
		}
		
		url = new URL(rpclink.replace(APP_PROTOCOL, HTTPS_PROTOCOL));
		repo = RepositoryList.getInstance().findRepositoryForResource(url);
		if(repo != null) {
			return url;
		}
		
		if (promptToCreateRepo) {
			String urlString = null;
			
			String port = null;
			try {
				port = getPort(rpclink);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			if ("9080".equals(port)) {
				urlString = rpclink.replace(APP_PROTOCOL, HTTP_PROTOCOL);
			} else {
				urlString = rpclink.replace(APP_PROTOCOL, HTTPS_PROTOCOL);
			}
		
			if (urlString != null) {
				final int indexOf = urlString.indexOf(RRS_PREFIX);
				if (-1 != indexOf) {
					urlString = urlString.substring(0, indexOf + RRS_PREFIX.length());
				}
				final String repoURLString = urlString;
				
				Display display = PlatformUI.getWorkbench().getDisplay();
				// syncExec blocks until the dialog closes, so the retry below sees any repository
				// the dialog added.
				display.syncExec(new Runnable() {
					public void run() {
						RepositoryDialog dialog = new RepositoryDialog(
								PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								NLS.bind(RDMUIMessages.RepositoryControl_connection_needed_to_open, new String[] { repoURLString }),
								repoURLString,
								new RepositoryDialog.OnFinish() {
									// Registers the validated repository and stores its
									// credentials so the retry can find it.
									public void doConnectionValidated(String name, Repository repo) {
										RepositoryList.getInstance().addRepository(repo);
										repo.saveAuthenticationInfo();
									}
								});
						dialog.create();
						dialog.open();
					}
				});
				
				// try again without prompting, now that the repository may have been added
				return getRPCToHttp(rpclink, false);
			}
		}
		
		return null;
	}
	
	// try to get the port specified from the link.
	private static String getPort(String rpclink) {
		String port = rpclink.replaceFirst("[^:]*:", ""); // get rid of first segment.
		port = port.replaceFirst("[^:]*:", "");
		port = port.replaceFirst("/.*", "");
		
		
		if (port != null) {
			return port;
		}
		
		return "9080";
	}

	
}
