/*
 * Lets the user pick one revision of a wrapper URL in a list dialog and restores it by delegating
 * to RestoreVersionAction with the active window's shell. The dialog's content provider fetches
 * revisions for the URL set as input, and its label provider shows each revision's date and last
 * modifier. OK stays disabled until a row is selected, and cancelling makes getRevision return
 * null, so run does nothing.
 */
package com.ibm.rdm.ui.versioning;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.repository.client.utils.RevisionUtil;

import java.net.URL;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListDialog;

public class RestoreWrapperVersionAction extends Action {
	
	class LabelProvider extends BaseLabelProvider implements ILabelProvider
	{
		public Image getImage( Object element )
		{
			return null;
		}
		
		/**
		 * The date uses Date.toString rather than a locale format and is bound with the modifier's
		 * name into the message pattern.
		 */
		public String getText( Object element )
		{
			Entry entry = (Entry) element;
			return NLS.bind(Messages.RestoreWrapperVersionAction_0 ,
					new String[]{ entry.getLastModifiedDate().toString() ,
					RepositoryUtil.getInstance().getLastModifiedByUserName(entry) } );
		}
	}
	
	class ContentProvider implements IStructuredContentProvider
	{
		public void dispose()
		{
		}
		
		/**
		 * The input must be the URL given to setInput; revisions are fetched again each time the
		 * viewer asks for its elements.
		 */
		public Object[] getElements( Object inputElement )
		{
			URL url = (URL)inputElement;
			List<Entry> revisions = RevisionUtil.getRevisions( url );
			return revisions.toArray( new Object[revisions.size()] );
		}
		
		public void inputChanged( Viewer viewer , Object oldInput , Object newInput )
		{
		}
	}
	
	private URL wrapperUrl;
	private final static String id = "com.ibm.rdm.ui.versioning.restorewrapper"; //$NON-NLS-1$

	public RestoreWrapperVersionAction(URL url) {
		super(Messages.RestoreWrapperVersionAction_Restore_Version);
		setId(id);
		this.wrapperUrl = url;
	}

	public boolean isEnabled() {
		return true;
	}
	
	public void run() {
		Entry revision = getRevision();
		if (revision != null) {
			new RestoreVersionAction(revision, getShell()).run();
		}
	}

	Shell getShell()
	{
		// Assumes an active workbench window exists when the action runs.
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	Entry getRevision() {
		ListDialog dialog = new ListDialog(getShell()) {
			
			Table table;
			
			protected Control createContents(Composite parent)
			{
				Control contents = super.createContents(parent);
				
				table = getTableViewer().getTable();
				table.addSelectionListener( new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e)
					{
						// OK follows the selection: enabled when at least one row is selected,
						// disabled again when none is.
						getButton(IDialogConstants.OK_ID).setEnabled(table.getSelectionCount()>0);
					}
				});
				
				return contents;
			}
			
			protected void createButtonsForButtonBar(Composite parent)
			{
				super.createButtonsForButtonBar(parent);
				// The OK button exists only after the super call, and disabling it here stops the
				// dialog from closing with nothing chosen.
				getButton(IDialogConstants.OK_ID).setEnabled(false);
			}
		};
		dialog.setInput(wrapperUrl);
		dialog.setContentProvider( new ContentProvider());
		dialog.setLabelProvider( new LabelProvider());
		dialog.setMessage( Messages.RestoreWrapperVersionAction_Select_Revision);
		dialog.setTitle( Messages.RestoreWrapperVersionAction_Restore_Wrapper);
		dialog.open();
		
		Object[] result = dialog.getResult();
		// ListDialog gives null on cancel; otherwise the first selected element is the revision to
		// restore.
		return result==null ? null : (Entry)result[0];
	}
}
