/*
 * Base class for the ReqPro wizards: subclasses supply the edited connection, and
 * checkConnectionChanged copies a changed server or project onto the original connection and saves
 * it.
 */
package com.ibm.rdm.integration.ui.wizards;

import com.ibm.rdm.integration.common.ReqProConnection;

import org.eclipse.jface.wizard.Wizard;

public abstract class RequirementsWizard extends Wizard
{
	public abstract ReqProConnection getConnection();
	
	public void checkConnectionChanged(ReqProConnection originalConnection, ReqProConnection newConnection)
	{
		if(!newConnection.getReqProServer().equals(originalConnection.getReqProServer()) ||
				!newConnection.getReqProProject().equals(originalConnection.getReqProProject()))
		{
			originalConnection.setReqProServer(newConnection.getReqProServer());
			originalConnection.setReqProProject(newConnection.getReqProProject());
			originalConnection.save();
		}
	}

}
