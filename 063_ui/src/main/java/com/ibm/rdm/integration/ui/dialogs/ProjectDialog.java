package com.ibm.rdm.integration.ui.dialogs;

import com.ibm.rdm.integration.ReqProIntegrationHandler;
import com.ibm.rdm.integration.common.ResourceUtils;
import com.ibm.rdm.integration.ui.Messages;

import java.io.InputStream;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lets the user pick one of the projects of a ReqPro web server (the Project elements, by Name,
 * that the server's project servlet lists).
 */
public class ProjectDialog extends ElementListSelectionDialog {

	private String server;

	public ProjectDialog(Shell parent, String server) {
		super(parent, new LabelProvider());
		this.server = server;
		setTitle(Messages.ProjectDialog_title);
		setMessage(Messages.ProjectDialog_message);
		setMultipleSelection(false);
	}

	@Override
	public int open() {
		// Any failure while fetching or parsing the list is reported as an invalid server, and the
		// dialog returns CANCEL without opening. A reply with no Project elements still opens an
		// empty list.
		try {
			setElements(getProjects());
		} catch (Exception e) {
			MessageDialog.openError(getParentShell(), Messages.Error, Messages.Invalid_server);
			return Window.CANCEL;
		}
		return super.open();
	}

	private String[] getProjects() throws Exception {
		InputStream in = ReqProIntegrationHandler.getInstance().get(ResourceUtils.buildServletUrl(server), null, null);
		Document doc = ReqProIntegrationHandler.parse(in);
		// No file of the program shows the server's format for its project list (Project@Name here).
		NodeList nodes = ResourceUtils.findNodes("//Project", doc); //$NON-NLS-1$
		String[] names = new String[nodes.getLength()];
		for (int i = 0; i < names.length; i++) {
			// A Project without a Name attribute yields an empty string, which still appears as an
			// entry.
			names[i] = ((Element) nodes.item(i)).getAttribute("Name"); //$NON-NLS-1$
		}
		return names;
	}

	/**
	 * The name of the chosen project.
	 */
	public String getProject() {
		// Null when the dialog was cancelled. With single selection the first result is the only
		// one.
		return (String) getFirstResult();
	}
}
