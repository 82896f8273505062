/*
 * Forwards commenting requests to a PluginWindowBridge stored in the shell's data under the key
 * "bridge", sending a request name followed by parameter name and value pairs, and turns a missing
 * bridge or an unsuccessful response into a neutral result.
 */
package com.ibm.rdm.rrcx.ui.facade.impl.commenting;

import com.ibm.rdm.commenting.base.facade.CommentingFacade;
import com.ibm.rdm.rrcx.ui.npapi.PluginWindowBridge;
import com.ibm.rdm.rrcx.ui.npapi.Response;

import java.net.URL;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

public class RRCEditorCommentingFacadeImpl extends CommentingFacade {

	private static final String ADD_COMMENT_REQUEST = "addComment";
	private static final Object TARGET_URL_PARAMETER = "targetURL";
	
	/**
	 * Returns 0 when there is no bridge, no successful response or a null result; otherwise the
	 * result string is parsed, so "3" gives 3, and a non-numeric string throws
	 * NumberFormatException.
	 */
	public int getCommentCount(Shell shell, URL serviceURL, String locationId) {
		int retVal = 0;
		PluginWindowBridge bridge = (PluginWindowBridge)shell.getData("bridge");
		if (bridge != null) {
			Response response = bridge.sendRequest("getCommentCount", new Object[] { "locationId", locationId });
			if (response != null && response.getStatus().isOk()) {
				String count = (String)response.getResult();
				if (count != null) {
					retVal = Integer.parseInt(count);
				}
			}
		}
		return retVal;
	}

	/**
	 * Returns false without a bridge or after a failed response; otherwise the bridge's result is
	 * taken as the Boolean answer.
	 */
	public boolean addComment(IWorkbenchPart part, String targetURL) {
		Shell shell = part.getSite().getWorkbenchWindow().getShell();
		PluginWindowBridge bridge = (PluginWindowBridge)shell.getData("bridge");

		if(bridge == null)//special cases
			return false;
		
		Response response = bridge.sendRequest(ADD_COMMENT_REQUEST, new Object[] { TARGET_URL_PARAMETER, targetURL });
		
		if(response == null || !response.getStatus().isOk()){
			return false;
		}
		return (Boolean)response.getResult();
	}

	
	
}
