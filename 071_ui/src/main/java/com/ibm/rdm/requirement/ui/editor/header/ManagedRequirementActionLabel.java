/*
 * Toolbar button in a requirement header that either opens the externally managed counterpart of a
 * requirement or hands the requirement to an integration adapter. Its label and enabled state come
 * from updateReqTypeManagement, which the constructor calls and callers can repeat after the
 * requirement changes. The handleClicks flag set there also gates the hand-off path. A click with
 * a managed requirement decodes the stored link and opens it in an editor. Otherwise the user may
 * be asked to save a dirty model before the fetched repository entry is passed to the adapter.
 */
package com.ibm.rdm.requirement.ui.editor.header;

import com.ibm.rdm.attribute.AttributeGroup;
import com.ibm.rdm.base.Annotation;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.ui.Messages;
import com.ibm.rdm.requirement.ui.RequirementUIPlugin;
import com.ibm.rdm.requirement.ui.util.RequirementUtil;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.figures.ToolbarButton;
import com.ibm.rdm.ui.integration.IRequirementIntegration;
import com.ibm.rdm.ui.integration.IntegrationTypes;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Label;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class ManagedRequirementActionLabel extends ToolbarButton {
	/**
	 * Set by updateReqTypeManagement; it decides both whether the button is enabled and whether
	 * pushToReqPro does anything.
	 */
	private boolean handleClicks;
	private Requirement requirement;
	private String uriPortion;
		
	public ManagedRequirementActionLabel(final Requirement requirement) {
		super();
		this.requirement = requirement;
		setUnderline(false);
		updateReqTypeManagement();
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				try {
					if (requirement.getManagedRequirement() != null) {
						String link = requirement.getManagedRequirement().getLinkToReqPro();
						// Decoded as form encoding in UTF-8 before becoming an EMF URI, so a plus
						// sign in the stored link turns into a space.
						link = URLDecoder.decode(link, "UTF-8");
						EditorInputHelper.openEditor(URI.createURI(link));
					} else {
						pushToReqPro();
					}
				} catch (Exception ex)  {
					RDMPlatform.log(RequirementUIPlugin.getPluginId(), ex);
				}
			}			
		});
	}
	
	private void pushToReqPro() throws Exception {
		if (handleClicks) {
			// If the user declines to save, nothing is handed over. If the user accepts, the
			// resource is saved first, so the integration sees the current content.
			if (RequirementUtil.getInstance().getRequirementEditModel(requirement.eResource().getURI()).isDirty()) {
				boolean save = MessageDialog.openQuestion(null, Messages.ManagedRequirementActionLabel_0, Messages.ManagedRequirementActionLabel_1);
				if (!save) {
					return;
				} else {
					RequirementUtil.getInstance().saveResource(requirement.eResource(), null);
				}
			}
			// The platform adapter manager may load the contributing plugin to supply this
			// adapter.
			IRequirementIntegration integration = (IRequirementIntegration) Platform.getAdapterManager()
				.loadAdapter(IntegrationTypes.RequisitePro, IRequirementIntegration.class.getName());
			integration.manageRequirements(Display.getCurrent().getActiveShell(), getEntry());
		}
	}

	private List<Entry> getEntry() throws Exception {
		URL url = new URL(requirement.eResource().getURI().toString());
		
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
		
		// Computed at most once per label, as the part of the resource URL after the repository's
		// resources URL.
		if (uriPortion == null && repo!=null) {
			uriPortion = url.toString().substring(repo.getResourcesUrl().toString().length());
		}	
		
		List<Entry> temp = new ArrayList<Entry>();
		// Wraps the fetched properties of this single resource in a one-element list, the form the
		// integration call takes.
		temp.add(FetchProperties.fetch(repo.getJFSRepository(), url.toString()));
		return temp;
	}
	
	public void updateReqTypeManagement() {
		if (requirement.getManagedRequirement() != null) {
			handleClicks = true;
			setLabel(requirement.getManagedRequirement().getReqProTag());
			setToolTip(new org.eclipse.draw2d.Label(Messages.ManagedRequirementActionLabel_2));
		} else if (!requirement.getAnnotations().isEmpty()) {
			for (final Annotation annotation : requirement.getAnnotations()) {
				if (annotation instanceof AttributeGroup) {
					handleClicks = true;
					setLabel(Messages.ManagedRequirementActionLabel_4);
					break;
				}
			}
		} else {
			handleClicks = false;
			setLabel(Messages.ManagedRequirementActionLabel_3);
		}
		// Enabled state always mirrors handleClicks, whichever branch ran.
		setEnabled(handleClicks);
	}
}
