/*
 * Runs a workbench preference page where the user edits a working copy of the repository list: a
 * table of repositories with add, edit and remove, plus caching and proxy options that apply to
 * the single selected repository. init must run before createContents, because it builds the
 * working copy that populateTable reads and registers the page as a proxy change listener, which
 * the content's dispose listener later removes. Each TableItem holds its RepositoryWorkingCopy as
 * data, and every control handler reads the selected copy back through getSelectedRepository and
 * edits it in place. Selection changes drive updateButtons, updateCachingSchemeControls and
 * updateProxyControls, and performOk reconciles the edits and rebinds the table to a fresh copy.
 */
package com.ibm.rdm.ui.preferences;

import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.cache.AcceptancePolicy;
import com.ibm.rdm.repository.client.cache.CachedBytesEvictionPolicy;
import com.ibm.rdm.repository.client.cache.EvictionPolicy;
import com.ibm.rdm.repository.client.cache.EvictionStrategy;
import com.ibm.rdm.repository.client.cache.LRUEvictionStrategy;
import com.ibm.rdm.repository.client.cache.MimeTypeAcceptancePolicy;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.dialogs.DocumentTypeListSelectionDialog;
import com.ibm.rdm.ui.dialogs.RepositoryDialog;
import com.ibm.rdm.ui.dialogs.SaveAllDirtyEditorsForRepositoryDialog;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.eclipse.core.net.proxy.IProxyChangeEvent;
import org.eclipse.core.net.proxy.IProxyChangeListener;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferenceLinkArea;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * Implements a preference page to allow the user to view, add, edit and
 * remove the repositories of the repositories list, along with their
 * caching and proxy settings.
 *
 */
public class GeneralPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage, IProxyChangeListener {
	
	public static final String ID = "com.ibm.rdm.ui.general"; //$NON-NLS-1$
	private RepositoryListWorkingCopy repoListWorkingCopy; // manage a working copy of the repository list and all of the edits
	private Table repoTable;
	private ButtonsBlock buttonsBlock;
	private Group cachingSchemeGroup;
	/**
	 * Its checked state mirrors the inverse of disableCache on the selected repository, and
	 * toggling it writes that flag back.
	 */
	private Button cachingSchemeEnableButton;
	private Button cachingSchemeEditMimeListButton;
	private Text cacheSizeText;
	private Text mimeListText;
	private Combo cachePolicyCombo;
	
	/**
	 * Collapsed to zero size rather than disposed whenever proxies do not apply, so the same
	 * widget can be shown again later.
	 */
	private Button useProxyButton;
	/**
	 * Shown only when proxies are enabled but no proxy host is set for the selected repository's
	 * protocol.
	 */
	private Composite noProxyWarningComp;
	private Label noProxyWarningLabel;
	
	/**
	 * Pairs building a strategy with recognising an existing one, so one map entry can both set
	 * the combo's choice on a repository and find the label to display for a repository's current
	 * strategy.
	 */
	private static interface EvictionStrategyFactory {
		EvictionStrategy create();
		boolean matches(EvictionStrategy strategy);
	}
	/**
	 * Keyed by the label shown in the combo; the static block adds only the least-recently-used
	 * entry.
	 */
	private static final Map<String, EvictionStrategyFactory> CACHE_EVICTION_STRATEGIES =
		new HashMap<String, EvictionStrategyFactory>();
	static {
		CACHE_EVICTION_STRATEGIES.put(
			RDMUIMessages.GeneralPreferencePage_Least_Recently_Used,
			new EvictionStrategyFactory() {
				public EvictionStrategy create() {
					return new LRUEvictionStrategy();
				}
				public boolean matches(EvictionStrategy strat) {
					return strat instanceof LRUEvictionStrategy;
				}
			}
		);
	}
	
	/**
	 * String.matches must match the whole text, so at least one digit is required. Example: "8MB"
	 * matches as digit 8, unit M, suffix B, and "1.5g" matches as 1, ".", 5, g, while an empty
	 * field fails.
	 */
	private static final String CACHE_SIZE_EXPR = "[0-9]*.?[0-9]+[kKmMgG]?[bB]?"; //$NON-NLS-1$
	/**
	 * Serves as display text and as a marker: getMimeTypeList and the mime edit handler compare
	 * text against it to mean every displayable type.
	 */
	private static final String ALL_MIME_TYPES = RDMUIMessages.GeneralPreferencePage_All;
	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// The repository area must be built first, because the caching and proxy areas call update
		// methods that read repoTable's selection.
		createRepositoryArea(composite);
		createCachingSchemeArea(composite);
		createProxyArea(composite);
		// Removes the listener that init added, so proxyInfoChanged does not touch widgets after
		// the page is gone.
		composite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				RDMRepositoryClientPlugin.getDefault().getProxyService().removeProxyChangeListener(GeneralPreferencePage.this);				
			}
		});
		parent.pack();
	    parent.layout(true);
	    PlatformUI.getWorkbench().getHelpSystem().setHelp(composite,
	    		RDMUIPlugin.PREFERENCES_CSH);
		return composite;
	}
	
	
	protected void createRepositoryArea(Composite parent) {
		Group repositoriesGroup = new Group(parent, SWT.NONE);
	    repositoriesGroup.setText(RDMUIMessages.GeneralPreferencePage_serverURIGroup_title);
	    GridLayout layout = new GridLayout(2, false);
	    repositoriesGroup.setLayout(layout);
	    GridData data = new GridData(GridData.FILL, GridData.FILL, true, true);
	    repositoriesGroup.setLayoutData(data);
	    
	   
		// MULTI allows removing several repositories at once, while editing and the option
		// controls act only when exactly one row is selected.
		repoTable = new Table(repositoriesGroup, SWT.MULTI | SWT.FULL_SELECTION
				| SWT.BORDER);
		repoTable.setHeaderVisible(true);
		repoTable.setLinesVisible(true);
		repoTable.setLayout(new GridLayout());
		data = new GridData(SWT.FILL, SWT.FILL, true, true); 


		repoTable.setLayoutData(data);
		repoTable.addSelectionListener(new SelectionAdapter() {
			/**
			 * Update the status of the buttons and the option controls
			 */
			public void widgetSelected(SelectionEvent e) {
				updateButtons();
				updateCachingSchemeControls();
				updateProxyControls();
			}
		});
		repoTable.addMouseListener(new MouseAdapter() {
			/**
			 * Edit the selected entry
			 */
			public void mouseDoubleClick(MouseEvent e) {
				super.mouseDoubleClick(e);

				// Only the first mouse button opens the editor, and only when a row is selected,
				// because editRepository reads the first selected item without checking.
				if (e.button == 1 && repoTable.getSelectionCount() > 0) {
					editRepository();
				}
			}
		});

	    String[] columns = new String[] { RDMUIMessages.GeneralPreferencePage_Name_label, 
				                          RDMUIMessages.GeneralPreferencePage_Url_label, 
				                          RDMUIMessages.GeneralPreferencePage_UserID_label };
		for (int i = 0; i < columns.length; i++) {
		   TableColumn column = new TableColumn(repoTable, SWT.NONE);
		   column.setText(columns[i]);
		   column.setWidth(200);
		}
		// Passing null leaves no row selected, so edit and remove start disabled; packing is
		// skipped on an empty table, keeping the 200-pixel widths.
		populateTable(null);
		packTableColumns();

		// One listener serves all three buttons; buttonPressed tells them apart by their label
		// text.
		SelectionListener listener = new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {buttonPressed((Button)e.widget);}};
		buttonsBlock = new ButtonsBlock(repositoriesGroup,new String[]{RDMUIMessages.GeneralPreferencePage_addButton_text,
				                                                       RDMUIMessages.GeneralPreferencePage_editButton_text,
				                                                       RDMUIMessages.GeneralPreferencePage_removeButton_text},
				                                                       listener);
		
		updateButtons();
	}
	
	protected void createCachingSchemeArea(Composite parent) {
		Composite cachingSchemeAreaComp = new Composite(parent, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		cachingSchemeAreaComp.setLayoutData(data);
		cachingSchemeAreaComp.setLayout(new RowLayout());
	    cachingSchemeGroup = new Group(cachingSchemeAreaComp, SWT.NONE);
	    cachingSchemeGroup.setText(RDMUIMessages.GeneralPreferencePage_CachingSchemeGroup_title);
		cachingSchemeGroup.setLayout(new GridLayout(3,false));

		cachingSchemeEnableButton = new Button(cachingSchemeGroup, SWT.CHECK);
		cachingSchemeEnableButton.setText(RDMUIMessages.GeneralPreferencePage_CachingSchemeGroup_enableCheckbox);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
		cachingSchemeEnableButton.setLayoutData(layoutData);
		cachingSchemeEnableButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			public void widgetSelected(SelectionEvent e) {
				// Checking applies the full default settings, replacing any earlier size, mime
				// list and strategy; unchecking only sets disableCache, so the old policies stay
				// stored on the copy.
				RepositoryWorkingCopy repo = getSelectedRepository();
				if (repo != null) {
					if (cachingSchemeEnableButton.getSelection()) {
						setDefaultCachingOptions(repo);
					} else {
						repo.disableCache = true;
					}
				}
				updateCachingSchemeControls();
			}
		});
		
		// Indent the options below the enable checkbox
		
		int indent = 10;
		
		Label label = new Label(cachingSchemeGroup, SWT.NONE);
		label.setText(RDMUIMessages.GeneralPreferencePage_CachingSchemeGroup_cacheSize);
		layoutData = new GridData(SWT.END, SWT.CENTER, true, false, 1, 1);
		layoutData.horizontalIndent = indent;
		label.setLayoutData(layoutData);
		
		cacheSizeText = new Text(cachingSchemeGroup, SWT.BORDER);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		cacheSizeText.setLayoutData(layoutData);
		cacheSizeText.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}
			// Runs on every key release: valid text replaces the eviction policy at once, and
			// invalid text leaves the last valid policy in place and shows the error. Example:
			// "10M" is stored, "10 M" is rejected.
			public void keyReleased(KeyEvent e) {
				RepositoryWorkingCopy repo = getSelectedRepository();
				if (repo != null) {
					// validate the cache size text
					if (!cacheSizeText.getText().matches(CACHE_SIZE_EXPR)) {
						setErrorMessage(RDMUIMessages.GeneralPreferencePage_CachingSchemeGroup_cacheSizeError);
					} else {
						setErrorMessage(null);
						repo.setCacheEvictionPolicy(new CachedBytesEvictionPolicy(cacheSizeText.getText()));
					}
				}
			}
		});
		cacheSizeText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) { }
			// Refilling the controls on focus loss replaces any invalid text with the stored
			// policy's value.
			public void focusLost(FocusEvent e) {
				updateCachingSchemeControls();
			}			
		});
		
		// Takes the third grid column so the next label starts a new row; heightHint 1 keeps it
		// from adding height.
		Composite filler = new Composite(cachingSchemeGroup, SWT.NONE);
		layoutData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		layoutData.heightHint = 1;
		filler.setLayoutData(layoutData);
		
		label = new Label(cachingSchemeGroup, SWT.NONE);
		label.setText(RDMUIMessages.GeneralPreferencePage_CachingSchemeGroup_mimeList);
		layoutData = new GridData(SWT.END, SWT.CENTER, true, false, 1, 1);
		layoutData.horizontalIndent = indent;
		label.setLayoutData(layoutData);
		
		// Read-only, so the mime list changes only through the selection dialog below.
		mimeListText = new Text(cachingSchemeGroup, SWT.READ_ONLY | SWT.BORDER);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		mimeListText.setLayoutData(layoutData);
		
		cachingSchemeEditMimeListButton = new Button(cachingSchemeGroup, SWT.PUSH);
		cachingSchemeEditMimeListButton.setText(RDMUIMessages.GeneralPreferencePage_editButton_text);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		cachingSchemeEditMimeListButton.setLayoutData(layoutData);
		cachingSchemeEditMimeListButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				RepositoryWorkingCopy repo = getSelectedRepository();
				if (repo != null) {
					// The dialog starts with the types parsed from the current text; its return
					// code is not checked, so the selection it reports is applied either way.
					DocumentTypeListSelectionDialog dialog = new DocumentTypeListSelectionDialog(getShell(), 
							getMimeTypeList(mimeListText.getText()));
					dialog.open();
					String mimeTypeText = getMimeTypeText(dialog.getSelectedMimeTypes());
					// When every type is chosen, the no-argument policy is stored, the same one
					// setDefaultCachingOptions uses; otherwise the semicolon-joined list is
					// passed.
					repo.setCacheAcceptancePolicy(mimeTypeText.equals(ALL_MIME_TYPES) ?
							new MimeTypeAcceptancePolicy() :
							new MimeTypeAcceptancePolicy(mimeTypeText));
					updateCachingSchemeControls();
				}
			}		
		});
		
		label = new Label(cachingSchemeGroup, SWT.NONE);
		label.setText(RDMUIMessages.GeneralPreferencePage_CachingSchemeGroup_evictionPolicy);
		layoutData = new GridData(SWT.END, SWT.CENTER, true, false, 1, 1);
		layoutData.horizontalIndent = indent;
		label.setLayoutData(layoutData);
		
		// The combo is editable; typed text that is no key in the map yields a null factory and is
		// ignored.
		cachePolicyCombo = new Combo(cachingSchemeGroup, SWT.NONE);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		cachePolicyCombo.setLayoutData(layoutData);
		// The TreeSet sorts the labels alphabetically for display.
		cachePolicyCombo.setItems(new TreeSet<String>(
				CACHE_EVICTION_STRATEGIES.keySet()).toArray(new String[0]));
		cachePolicyCombo.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			public void widgetSelected(SelectionEvent e) {
				RepositoryWorkingCopy repo = getSelectedRepository();
				if (repo != null) {
					EvictionStrategyFactory factory = CACHE_EVICTION_STRATEGIES.get(cachePolicyCombo.getText());
					if (factory != null) {
						repo.setCacheEvictionStrategy(factory.create());
					}
				}
			}
		});
		
		filler = new Composite(cachingSchemeGroup, SWT.NONE);
		layoutData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		layoutData.heightHint = 1;
		filler.setLayoutData(layoutData);
	
		updateCachingSchemeControls();	
	}
	
	protected void createProxyArea(Composite parent) {
		Composite proxyArea = new Composite(parent, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		proxyArea.setLayoutData(data);
		proxyArea.setLayout(new RowLayout());
		Group proxyGroup =  new Group(proxyArea, SWT.NONE);
		proxyGroup.setText(RDMUIMessages.GeneralPreferencePage_ProxyGroup_title);
		proxyGroup.setLayout(new GridLayout(1, false));
		
		// Links to the platform's network preferences page; the cast requires the page to be
		// hosted in a workbench preference container.
		new PreferenceLinkArea(proxyGroup, 0,
				"org.eclipse.ui.net.NetPreferences", //$NON-NLS-1$
				RDMUIMessages.GeneralPreferencePage_ProxyGroup_configureSettings,
				(IWorkbenchPreferenceContainer) getContainer(),
				null);
		
		useProxyButton = new Button(proxyGroup, SWT.CHECK);
		// Writes the flag straight to the selected repository's working copy; with no single
		// selection the click changes nothing.
		useProxyButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			public void widgetSelected(SelectionEvent e) {
				RepositoryWorkingCopy repo = getSelectedRepository();
				if (repo != null) {
					repo.setUseProxy(useProxyButton.getSelection());
				}
			}
		});
		
		noProxyWarningComp = new Composite(proxyGroup, SWT.NONE);
		noProxyWarningComp.setLayout(new GridLayout(2, false));
		Label warningLabel = new Label(noProxyWarningComp, SWT.NONE);
		warningLabel.setImage(PlatformUI.getWorkbench().getSharedImages().
				getImage(ISharedImages.IMG_OBJS_WARN_TSK));
		noProxyWarningLabel = new Label(noProxyWarningComp, SWT.NONE);
		
		updateProxyControls();

	}
	
	/**
	 * Turns the semicolon-separated text back into registry entries. The all-types label or ".*"
	 * yields every displayable type; otherwise each token must equal a registered mime string
	 * exactly, unknown tokens are dropped and duplicates collapse in the set. Example:
	 * "text/plain;foo" yields only the entry for text/plain, if that type is registered.
	 */
	protected Collection<MimeType> getMimeTypeList(String text) {
		Set<MimeType> result = new TreeSet<MimeType>();
		if (ALL_MIME_TYPES.equals(text) || ".*".equals(text)) {
			result.addAll(MimeTypeRegistry.ALL_DISPLAYABLE_MIMETYPES_LIST);
		} else {
			StringTokenizer st = new StringTokenizer(text,";"); //$NON-NLS-1$
			while (st.hasMoreElements()) {
				String next = st.nextToken();
				for (MimeType type: MimeTypeRegistry.ALL_DISPLAYABLE_MIMETYPES_LIST) {
					if (type.getMimeType().equals(next)) {
						result.add(type);
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Only sizes are compared: a collection as large as the distinct registry types yields the
	 * all-types label. Otherwise the types are joined with ';', so [a, b] gives "a;b" and an empty
	 * collection gives "".
	 */
	protected String getMimeTypeText(Collection<MimeType> mimeTypeList) {
		if (new TreeSet<MimeType>(MimeTypeRegistry.ALL_DISPLAYABLE_MIMETYPES_LIST).size() == mimeTypeList.size())
			return ALL_MIME_TYPES;
		else {
			StringBuffer result = new StringBuffer();
			for (Iterator<MimeType> iter = mimeTypeList.iterator(); iter.hasNext();) {
				result.append(iter.next().getMimeType());
				if (iter.hasNext())
					result.append(';');
			}
			return result.toString();
		}
	}
	
	/**
	 * Returns null for zero or several selected rows, which makes the caching and proxy handlers
	 * do nothing in those cases.
	 */
	private RepositoryWorkingCopy getSelectedRepository() {
		if (repoTable.getSelectionCount() == 1) {
			return (RepositoryWorkingCopy) repoTable.getSelection()[0].getData();
		} else {
			return null;
		}
	}

	private void packTableColumns()
	{
		if (repoTable.getItemCount() == 0)
			return;
		
		for (int i = 0; i < repoTable.getColumns().length; i++) {
			repoTable.getColumns()[i].pack();
		}
	}
	/**
	 * fills the table widget from the repoListWorkingCopy
	 * 
	 * @param selectedName
	 */
	private void populateTable(String selectedName) {
	
		int selectedIndex = -1; 
		// The table is rebuilt from scratch, so the selection is restored by repository name
		// rather than by index.
		repoTable.removeAll();
		String repositoryNames[] = repoListWorkingCopy.getRepositoryNames();
		int size = repositoryNames.length;
		for (int i = 0 ; i < size; i++)
		{
			String repositoryName = repositoryNames[i];
			RepositoryWorkingCopy repoWC = repoListWorkingCopy.getRepository(repositoryName);
		    TableItem item = new TableItem(repoTable, SWT.NONE, i);
		    item.setText(new String[] {
		    		repositoryName,
		    		repoWC.getUrl().toString(),
		    		repoWC.getUserId()
		    	});
		    // Other methods cast this data back to RepositoryWorkingCopy, so each row must hold
		    // one.
		    item.setData(repoWC);
		    if (selectedName != null && selectedName.equals(repositoryName)) {
		    	selectedIndex = i;
		    }
		}
		// A name not found in the list, or null, leaves nothing selected.
		if (selectedIndex >= 0 && selectedIndex < size) {
			repoTable.setSelection(selectedIndex);
		} else {
			repoTable.deselectAll();
		}
	}

	/**
	 * Sets the enabled state of the buttons that operate on items in the table. 
	 * The buttons are enabled according to the selection in the table.
	 */
	private void updateButtons() {
		
		// Edit needs exactly one row because editRepository uses only the first; remove accepts
		// any non-empty selection.
		buttonsBlock.setEnabled(RDMUIMessages.GeneralPreferencePage_editButton_text, repoTable.getSelectionCount() == 1);
		buttonsBlock.setEnabled(RDMUIMessages.GeneralPreferencePage_removeButton_text, repoTable.getSelectionCount() > 0);
	}
	
	private void buttonPressed(Button button) {
		// Dispatch compares label text, so the three labels must differ from one another.
		if (button.getText().equals(RDMUIMessages.GeneralPreferencePage_addButton_text)) {
			addRepository();
		} else if (button.getText().equals(RDMUIMessages.GeneralPreferencePage_editButton_text)) {
			editRepository();
		} else if (button.getText().equals(RDMUIMessages.GeneralPreferencePage_removeButton_text)) {
			removeRepository();
		}
		// Add, edit and remove can all change which repository is selected, so the caching fields
		// are refilled afterwards.
		updateCachingSchemeControls();
	}
	
	/**
	 * Open the add Repository dialog
	 */
	private void addRepository() {
		// The callback adds the validated repository to the working copy; the table refresh is
		// posted with asyncExec, so it runs on the display thread after the current work ends and
		// selects the new name.
		RepositoryDialog dialog = new RepositoryDialog(getShell(),new RepositoryDialog.OnFinish() {

			@Override
			public void doConnectionValidated(final String name, Repository repository) {
				repoListWorkingCopy.addRepository(name, repository);
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						populateTable(name);
						updateButtons();
					}
				});
			}
		});
		dialog.create();
		// Both uniqueness checks test against the working copy, so names and URLs added but not
		// yet applied also count.
		dialog.setNameUniquenessCheck(repoListWorkingCopy);
		dialog.setUriUniquenessCheck(repoListWorkingCopy);
		dialog.open();		
	}
		
	/**
	 * Open the edit Repository dialog
	 */
	private void editRepository() {
		TableItem items[] = repoTable.getSelection(); 
		
		final RepositoryWorkingCopy repoWC = (RepositoryWorkingCopy)items[0].getData();
		final String selectedRepositoryName = items[0].getText();

		// The dialog edits this separate copy, so repoWC changes only after the connection
		// validates, and its name later reveals a rename.
		final Repository tempRepo = Factory.createRepository(repoWC.getName(), repoWC.getUserId(), repoWC.getUrl());
		tempRepo.setPassword(repoWC.getPassword());

		
	    IEditorPart dirtyEditors[] = SaveAllDirtyEditorsForRepositoryDialog.getDirtyEditors(repoWC.repo);
	    // Unsaved editors on the repository must be saved first; if the dialog is cancelled or any
	    // editor is still dirty, the edit is abandoned.
	    if (dirtyEditors.length != 0) { 
	    	SaveAllDirtyEditorsForRepositoryDialog edialog = new SaveAllDirtyEditorsForRepositoryDialog(getShell(), dirtyEditors,repoWC.repo);
	    	int result = edialog.open();
	    	if (result != Window.OK || SaveAllDirtyEditorsForRepositoryDialog.getDirtyEditors(repoWC.repo).length != 0)
	    		return;
	    }

		RepositoryDialog dialog = new RepositoryDialog(getShell(), selectedRepositoryName, tempRepo, new RepositoryDialog.OnFinish() {

			public void doConnectionValidated(final String name, final Repository newRepo) {
				repoWC.setName(newRepo.getName());
				repoWC.setPassword(newRepo.getPassword());
				repoWC.setUserId(newRepo.getUserId());
				repoWC.setURL(newRepo.getUrl());
				// On a rename the working copy's name key must follow, or later lookups by the new
				// name would miss the entry.
				if (!tempRepo.getName().equals(newRepo.getName())) {
					repoListWorkingCopy.updateName(tempRepo.getName(), newRepo.getName());
				}
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						populateTable(name);
						updateButtons();
					}
				});
			}
		});
		dialog.create();
		dialog.setNameUniquenessCheck(repoListWorkingCopy);
		dialog.setUriUniquenessCheck(repoListWorkingCopy);
		dialog.open();		
	}
	
	/**
	 * Remove the selected repositories whose editors are all saved
	 */
	private  void removeRepository() {
		TableItem items[] = repoTable.getSelection();
		// Each selected repository is handled on its own: one whose editors stay unsaved is
		// skipped, and every other one is removed by its name.
		for (int i = 0; i < items.length; i++)
		{
			RepositoryWorkingCopy repoWC = (RepositoryWorkingCopy)items[i].getData();
		    IEditorPart dirtyEditors[] = SaveAllDirtyEditorsForRepositoryDialog.getDirtyEditors(repoWC.repo);
		    if (dirtyEditors.length == 0) { 
		    	// no editors, continue
		    } else {
		    	SaveAllDirtyEditorsForRepositoryDialog edialog = new SaveAllDirtyEditorsForRepositoryDialog(getShell(), dirtyEditors,repoWC.repo);
		    	int result = edialog.open();
		    	if (result != Window.OK || SaveAllDirtyEditorsForRepositoryDialog.getDirtyEditors(repoWC.repo).length != 0) {
		    		// dirty editors remain, bail
		    		continue;
		    	}
		    }
		   
	    
		   String repositoryName = items[i].getText();
		   repoListWorkingCopy.removeRepository(repositoryName);
		}
		// The rebuilt table has no selection, so edit and remove become disabled.
		populateTable(null);
		updateButtons();
	}
		
	private void updateCachingSchemeControls() {
		// Every field is cleared first, so a missing selection, several selections or a disabled
		// cache all leave the controls blank.
		cachingSchemeEnableButton.setEnabled(repoTable.getSelectionCount() == 1);
		cachingSchemeEnableButton.setSelection(false);
		cacheSizeText.setText(""); //$NON-NLS-1$
		mimeListText.setText(""); //$NON-NLS-1$
		cachePolicyCombo.setText(""); //$NON-NLS-1$
		
		RepositoryWorkingCopy repo = getSelectedRepository();
		if (repo != null && !repo.disableCache) {
			cachingSchemeEnableButton.setSelection(true);
			EvictionPolicy cacheEvictionPolicy = repo.getCacheEvictionPolicy();
			// The size is shown only for a byte-count policy, using its memento text.
			cacheSizeText.setText(cacheEvictionPolicy instanceof CachedBytesEvictionPolicy ?
					cacheEvictionPolicy.getMememto() : ""); //$NON-NLS-1$
			AcceptancePolicy acceptancePolicy = repo.getCacheAcceptancePolicy();
			if (acceptancePolicy instanceof MimeTypeAcceptancePolicy) {
				String memento = acceptancePolicy.getMemento();
				// The all-types label is shown when the stored list is as long as the registry
				// list; otherwise the raw memento appears.
				mimeListText.setText(((MimeTypeAcceptancePolicy)acceptancePolicy).getMimeList().size() ==
					MimeTypeRegistry.ALL_DISPLAYABLE_MIMETYPES_LIST.size() ?
					ALL_MIME_TYPES :
					memento);
			} else {
				mimeListText.setText(""); //$NON-NLS-1$
			}
			EvictionStrategy cacheEvictionStrategy = repo.getCacheEvictionStrategy();
			cachePolicyCombo.setText(""); //$NON-NLS-1$
			// Each label whose factory matches overwrites the text, so the last match wins; with
			// the single LRU entry the combo shows that label or stays blank.
			for (String cachePolicyString: CACHE_EVICTION_STRATEGIES.keySet()) {
				if (CACHE_EVICTION_STRATEGIES.get(cachePolicyString).matches(cacheEvictionStrategy)) {
					cachePolicyCombo.setText(cachePolicyString);
				}
			}
		}
		
		// The option controls are usable only when the checkbox is both enabled (one row selected)
		// and checked.
		for (Control child: cachingSchemeGroup.getChildren()) {
			if (child != cachingSchemeEnableButton) {
				child.setEnabled(cachingSchemeEnableButton.isEnabled() && cachingSchemeEnableButton.getSelection());
			}
		}
		
	}
	
	/**
	 * Controls are hidden by zero-size GridData and shown by default GridData, then the page is
	 * laid out again so the change takes effect.
	 */
	private void updateProxyControls() {
		IProxyService proxyService = RDMRepositoryClientPlugin.getDefault().getProxyService();
		RepositoryWorkingCopy repo = getSelectedRepository();
		if (repo == null || !proxyService.isProxiesEnabled()) {
			useProxyButton.setLayoutData(new GridData(0, 0));
			noProxyWarningComp.setLayoutData(new GridData(0, 0));
		} else {
			useProxyButton.setLayoutData(new GridData());
			useProxyButton.setEnabled(true);
			// An https URL, compared without case, picks the HTTPS proxy entry; every other
			// protocol picks the HTTP entry.
			IProxyData proxyData = proxyService.getProxyData(
					repo.getUrl().getProtocol().equalsIgnoreCase("https") ? //$NON-NLS-1$
							IProxyData.HTTPS_PROXY_TYPE :
							IProxyData.HTTP_PROXY_TYPE);
			if (proxyData != null) {
				// With no host configured, the checkbox is hidden and a warning naming the
				// protocol is shown in its place.
				if (proxyData.getHost() == null) {
					useProxyButton.setLayoutData(new GridData(0, 0));
					noProxyWarningComp.setLayoutData(new GridData());
					noProxyWarningLabel.setText(repo.getUrl().getProtocol().equalsIgnoreCase("https") ? //$NON-NLS-1$
							RDMUIMessages.GeneralPreferencePage_ProxyGroup_no_ssl_proxy_warning :
								RDMUIMessages.GeneralPreferencePage_ProxyGroup_no_http_proxy_warning);
				} else {
					useProxyButton.setText(MessageFormat.format(RDMUIMessages.GeneralPreferencePage_ProxyGroup_useProxyCheckbox, 
							proxyData.getHost()));
					useProxyButton.setSelection(repo.isUseProxy());
					noProxyWarningComp.setLayoutData(new GridData(0, 0));
				}
			}
		}
		// Packs the proxy group, then relays out the composite that holds all three areas so the
		// new size hints apply.
		useProxyButton.getParent().pack();
		useProxyButton.getParent().getParent().getParent().layout(true);
		
	}
	

	@Override
	public void init(IWorkbench workbench) {
		// The page edits only this copy; the shared list changes only when performOk reconciles.
		repoListWorkingCopy = new RepositoryListWorkingCopy(RepositoryList.getInstance()); // make a copy of the current repository list to use as a working copy
		RDMRepositoryClientPlugin.getDefault().getProxyService().addProxyChangeListener(this);
	}
	
	@Override
	public boolean performOk() {
		// After reconciling, a fresh copy is built from the list and each row is rebound by the
		// name in column 0, so later edits go to the new copy and not the spent one.
		repoListWorkingCopy.reconcile();
		repoListWorkingCopy = new RepositoryListWorkingCopy(RepositoryList.getInstance());
		for (TableItem tItem: repoTable.getItems()) {
			tItem.setData(repoListWorkingCopy.getRepository(tItem.getText(0)));
		}
		return super.performOk();
	}
	
	@Override
	protected void performDefaults() {
		// Only the selected repository is reset, to the default caching settings and no proxy;
		// with no single selection nothing changes.
		super.performDefaults();
		RepositoryWorkingCopy selectedRepository = getSelectedRepository();
		if (selectedRepository != null) {
			setDefaultCachingOptions(selectedRepository);
			updateCachingSchemeControls();
			selectedRepository.setUseProxy(false);
			updateProxyControls();
		}
	}
	
	private void setDefaultCachingOptions(RepositoryWorkingCopy repo) {
		repo.setCacheAcceptancePolicy(new MimeTypeAcceptancePolicy());
		// The size limit is 8 * 1024 * 1024 = 8,388,608.
		repo.setCacheEvictionPolicy(new CachedBytesEvictionPolicy(8 * 1024 * 1024));
		repo.setCacheEvictionStrategy(new LRUEvictionStrategy());
		// Cleared last, so the refilled controls show caching enabled with the new defaults.
		repo.disableCache = false;
	}

	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		return RDMUIPlugin.getDefault().getPreferenceStore();
	}

	/**
	 * Called when the platform proxy settings change, so the checkbox text and warning follow the
	 * new host settings.
	 */
	public void proxyInfoChanged(IProxyChangeEvent event) {
		updateProxyControls();
	}



}
