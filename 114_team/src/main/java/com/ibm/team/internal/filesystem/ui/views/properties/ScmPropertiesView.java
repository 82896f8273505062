/*
 * Shows a table of SCM properties for one versionable: the user properties from its stored state
 * plus derived rows such as the executable flag, line delimiter, read-access context and version
 * id. Each new input cancels queued work and enqueues a repository operation that computes the
 * name and fetches the file state, version identifiers, component and permission context off the
 * UI thread. The results are then pushed into the properties area on the display thread through
 * SWTUtil.greedyExec. A preference listener re-runs the same refresh when the repository-id
 * display preference changes, and dispose removes that listener.
 */
package com.ibm.team.internal.filesystem.ui.views.properties;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.rcp.ui.internal.RcpUiPlugin;
import com.ibm.team.filesystem.rcp.ui.internal.properties.SCMPropertyEntry;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.properties.VersionablePropertiesArea;
import com.ibm.team.internal.filesystem.ui.util.ItemPermissionUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.LoggedInRunner;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.AbstractViewWithInput;
import com.ibm.team.repository.rcp.ui.parts.IPartSite;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;

import java.text.DateFormat;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ScmPropertiesView extends AbstractViewWithInput {

    public static final String ID = "com.ibm.team.filesystem.ui.changes.views.ScmPropertiesView";
    private VersionablePropertiesArea propertiesArea;
    /**
     * Empty set shown until the first fetch completes; each refresh gives the area a newly built
     * SCMProperties instead of changing this one.
     */
    private VersionablePropertiesArea.SCMProperties properties = new VersionablePropertiesArea.SCMProperties();
    private LoggedInRunner loggedInRunner;
    /**
     * Latest input, read by refreshView and by the preference listener so that a preference change
     * re-queries the item currently shown; null until inputChanged first runs.
     */
    private ScmPropertiesViewInput input;
    /**
     * Kept in a field so dispose can unregister this same instance from the plugin preference
     * store.
     */
    private final IPropertyChangeListener versionIdentifiersPropertyChangeListener;
    
    public ScmPropertiesView(IPartSite site, Object initialInputObject) {
        super(site, ScmPropertiesViewInput.class, initialInputObject);
        this.loggedInRunner = new LoggedInRunner(site.getOperationRunner());
        Composite parent = site.getParent();
        // Zero margins and spacing let the properties area fill the view's parent.
        GridLayoutFactory.fillDefaults().margins(0, 0).spacing(0, 0).applyTo(parent);
        propertiesArea = new VersionablePropertiesArea(parent);
        propertiesArea.setInput(properties);
        site.setSelectionProvider(propertiesArea.getSelectionProvider());
        versionIdentifiersPropertyChangeListener = new IPropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                String property = event.getProperty();
                if ("pref_show_version_identifiers_repository_id".equals(property)) { //$NON-NLS-1$
                    // Preference events may arrive off the UI thread; asyncExec moves the refresh
                    // onto the display thread, where inputChanged relies on Display.getCurrent().
                    Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            // Passes the field value, possibly null, so the refresh targets
                            // whatever item is currently shown.
                            inputChanged(input);
                        }
                    });
                }
            }};
        RcpUiPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(versionIdentifiersPropertyChangeListener);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.ibm.team.filesystem.ide.ui.view_properties"); //$NON-NLS-1$
    }
    
    @Override
    protected void inputChanged(Object item) {
        // Display.getCurrent() is non-null only on the UI thread; it is captured here so the
        // background operation can post its updates back to it.
        Display display = Display.getCurrent();
        ScmPropertiesViewInput input = (ScmPropertiesViewInput)item;
        // Stored before refreshing because refreshView reads this field, not its parameter, for
        // the repository and the fetches.
        this.input  = input;
        refreshView(input, display, false);
        super.inputChanged(item);
    }
    
    private void refreshView(final ScmPropertiesViewInput item, final Display display, final boolean forceRefresh) {
        final Control control = getSite().getParent();
        // A null input ends the refresh early and leaves the previously shown properties in place.
        if (input == null) return;
        // Snapshot of the field for the fetches; item, the parameter, is still what the
        // description updates and the identifier lookup use.
        final ScmPropertiesViewInput newInput = input;
        // Asks the runner to cancel earlier operations before the new one is queued.
        loggedInRunner.cancelAll();
        loggedInRunner.enqueue(input.getRepository(), Messages.StructuralChangesView_computingInputJobName, new RepositoryOperation() {
            public void repositoryRun(IProgressMonitor monitor, final IStatusCollector problems)
            throws TeamRepositoryException, FileSystemException, OperationFailedException {
                // The 100 units are split 20 for the name, 55 for the state, 15 for the
                // identifiers, 5 for the component and 5 for the permission context.
                SubMonitor progress = SubMonitor.convert(monitor, 100);
                // Shows a pending description on the UI thread while the fetches below run.
                SWTUtil.greedyExec(display, control, new Runnable() {
                    public void run() {
                        setInputDescription(item, Messages.StructuralChangesView_pendingDescription);
                    }});
                final String contentDescription = newInput.computeName(progress.newChild(20));
                SWTUtil.greedyExec(display, control, new Runnable() {
                    public void run() {
                        setInputDescription(item, contentDescription);
                    }});
                final FileState fileState = newInput.fetchState(forceRefresh, progress.newChild(55));
                // Single-element lookup: only identifiers[0] is read, and a null entry becomes an
                // empty version id; otherwise the preference picks the long id (true) or the short
                // id (false).
                IVersionableIdentifier[] identifiers = SCMPlatform.getWorkspaceManager(newInput.getRepository()).getVersionableIdentifiers(new IVersionableHandle[] { item.getVersionableHandle()}, progress.newChild(15));
                // Read inside the operation, so the value current at fetch time decides long
                // versus short id.
                boolean showRepo = RcpUiPlugin.getDefault().getPreferenceStore().getBoolean("pref_show_version_identifiers_repository_id"); //$NON-NLS-1$
                final String versionId = identifiers[0] == null ? "" : (showRepo ? identifiers[0].getLongVersionId() : identifiers[0].getShortVersionId()); //$NON-NLS-1$
                ITeamRepository repo = newInput.getRepository();
                IVersionableHandle vh = newInput.getVersionableHandle();
                IComponentHandle ch = newInput.fetchComponentHandle(progress.newChild(5));
                // Resolved from the versionable, its component and the repository; its display
                // name feeds the read-access row.
                IAuditable context = ItemPermissionUtil.fetchPermissionContext(vh, ch,  repo, progress.newChild(5));
                final String contextName = ItemPermissionUtil.getPermissionContextName(context);
                // All widget updates happen in this runnable on the UI thread, using the final
                // locals computed above.
                SWTUtil.greedyExec(display, control, new Runnable() {
                    public void run() {
                        Map<String,String> props = fileState.getProperties();
                        VersionablePropertiesArea.SCMProperties entries = new VersionablePropertiesArea.SCMProperties();
                        for (Map.Entry<String,String> entry : props.entrySet()) {
                            // skip property that start with scm*
                            if (!entry.getKey().startsWith("scm")) { //$NON-NLS-1$ 
                                SCMPropertyEntry scmPropertyEntry = new SCMPropertyEntry(entry.getKey(), entry.getValue());
                                entries.addEntry(scmPropertyEntry);
                            }
                        }
                        
                        // Derived rows depend on item type: files get executable, content type,
                        // line delimiter, timestamp and encoding; symbolic links get target and
                        // link kind; any other type gets only the user properties plus the two
                        // rows added at the end.
                        if (fileState.getStateId().getItemType().equals(IFileItem.ITEM_TYPE)) {
	                        //add the executable property
	                        entries.addEntry(new SCMPropertyEntry(Messages.ScmPropertiesView_0,
	                        		Boolean.toString(fileState.isExectuable())));
	                        
	                        // The content type row is left out when it is null.
	                        if(fileState.getContentType() != null)
	                        	entries.addEntry(new SCMPropertyEntry(Messages.ScmPropertiesView_1,
	                        			fileState.getContentType()));
	                        entries.addEntry(new SCMPropertyEntry(Messages.ScmPropertiesView_2, 
	                        		fileState.getLineDelimiter().toString()));
	                        // The row is skipped when the timestamp's epoch millis is -1;
	                        // otherwise it is formatted with the default locale's date-time
	                        // format.
	                        if(fileState.getTimestamp().getTime()!=-1) {
	                        	entries.addEntry(new SCMPropertyEntry(Messages.ScmPropertiesView_4, 
	                        			java.text.DateFormat.getDateTimeInstance().format(fileState.getTimestamp())));
	                        }
	                        // add file encoding, if present
	                        if(!"".equals(fileState.getCharacterEncoding())) //$NON-NLS-1$
	                        	entries.addEntry(new SCMPropertyEntry(Messages.ScmPropertiesView_5,
	                        			fileState.getCharacterEncoding()));
	                    }
	                    else if (fileState.getStateId().getItemType().equals(ISymbolicLink.ITEM_TYPE)) {                            
                            entries.addEntry(new SCMPropertyEntry(Messages.ScmPropertiesView_3,
                            		fileState.getTarget()));
                            // Both branches add a row with the same label; only the value text
                            // differs between directory and non-directory links.
                            if(fileState.isDirectoryLink())
                            	entries.addEntry(new SCMPropertyEntry(Messages.ScmPropertiesView_6,
                                		Messages.ScmPropertiesView_6_value));
                            else
                            	entries.addEntry(new SCMPropertyEntry(Messages.ScmPropertiesView_6,
                                		Messages.ScmPropertiesView_6_value2));
	                    }
                        // Added for every item type, after any type-specific rows.
                        entries.addEntry(new SCMPropertyEntry(Messages.ScmPropertiesView_read_access, contextName));
                        entries.addEntry(new SCMPropertyEntry(Messages.ScmPropertiesView_7, versionId));
                        // Replaces the area's whole input with the newly built set.
                        propertiesArea.setInput(entries);
                    }});
            }});
    }
    
    @Override
    public void dispose() {
        // Unregisters the listener so the plugin's preference store stops referring to this
        // disposed view.
        RcpUiPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(versionIdentifiersPropertyChangeListener);
        super.dispose();
    }
}
