/*
 * Maps the repository query model to GEF edit parts for a sidebar list of entries. A result set
 * becomes an ungrouped artifact list, and an entry group becomes a group part drawn with the
 * providers the base class set up. A single entry goes to the subclass hook, and any other model
 * falls back to the base class.
 */
package com.ibm.rdm.ui.explorer.sidebar.result;

import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.EntryGroup;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.ui.explorer.sidebar.result.editparts.SidebarResultEditPart;
import com.ibm.rdm.ui.search.editparts.ArtifactListEditPart;
import com.ibm.rdm.ui.search.editparts.ChildProvider;
import com.ibm.rdm.ui.search.editparts.EntryGroupPart;
import com.ibm.rdm.ui.search.editparts.ResultsChildProvider;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;

import org.eclipse.gef.EditPart;
import org.eclipse.swt.widgets.Composite;

public abstract class EntrySidebarContentComposite extends JobSidebarContentComposite<Entry> {


	public EntrySidebarContentComposite(Composite parent, SidebarSection section) {
		super(parent, section);
	}
	
	
	@Override
	protected EditPart doCreateEditPart(Object model) {
		// Strings and the base class's own result wrapper are handled by the factory before it
		// calls this method.
		if (model instanceof Results) {
			ResultsChildProvider childProvider = new ResultsChildProvider((Results)model);
			return new ArtifactListEditPart((ChildProvider)childProvider, ArtifactControlListEvent.GroupBy.noGroup);
		}			
		else if (model instanceof EntryGroup) 
			return new EntryGroupPart((EntryGroup)model, null, iconProviderForGroup, labelProviderForGroup);
		else if (model instanceof Entry)
			return doCreateEntryEditPart((Entry)model, ArtifactControlListEvent.GroupBy.noGroup, sidebarSection);
		else						
			return super.doCreateEditPart(model);
	}


	protected abstract SidebarResultEditPart doCreateEntryEditPart(Entry model, ArtifactControlListEvent.GroupBy noGroup, SidebarSection section);
	
}
