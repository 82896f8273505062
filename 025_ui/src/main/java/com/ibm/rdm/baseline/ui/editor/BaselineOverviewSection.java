/*
 * Shows a project's baselines in a sidebar section. A Loading panel appears first, a background
 * Job fetches the entries, and the UI thread then swaps in a panel with a create-snapshot link, a
 * title, instructions and a single-select list. createContent must run first, since it resolves
 * the project and builds the list that populateView and selectBaseline use. Picking a list entry
 * opens that baseline unless it is the one already held in baseline. Whenever code here sets the
 * selection itself, it first detaches the shared listener so no reopen happens.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.utils.EditorUtil;
import com.ibm.rdm.ui.widget.SidebarContentComposite;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ToolBar;

public class BaselineOverviewSection extends SidebarSection {

	/**
	 * The baseline currently shown. Selection changes compare against its entry so that picking it
	 * again does not reopen it, and selectBaseline replaces it.
	 */
	private BaselineModel baseline;
	private ListViewer baselineList;
	/**
	 * Null until createContent looks it up; both the create-snapshot link and the loading job read
	 * it.
	 */
	private Project project;
	private Composite loadingComposite;
	private Composite contentsComposite;
	/**
	 * Kept in a field so that code setting the selection programmatically can remove this exact
	 * listener and add it back afterwards.
	 */
	private ISelectionChangedListener baselineListSelectionChangedListener;
	/**
	 * Built over the shared JFace resources in the constructor and disposed in dispose; the bold
	 * title font is created through it.
	 */
	protected ResourceManager localResourceManager;
	
	/**
	 * Holds no state, so one shared instance serves every list; each entry shows its short name
	 * and no image.
	 */
	private static class BaselineListLabelProvider extends BaseLabelProvider implements ILabelProvider {
		
		public static final IBaseLabelProvider INSTANCE = new BaselineListLabelProvider();

		public Image getImage(Object element) {
			return null;
		}
		public String getText(Object element) {
			return ((BaselineEntry)element).getShortName();
		}
	}
	
	public BaselineOverviewSection(BaselineModel baseline) {
		this.baseline = baseline;
		localResourceManager = new LocalResourceManager(JFaceResources.getResources());
	}
	
	@Override
	public void dispose() {
		super.dispose();
		localResourceManager.dispose();
	}
	
	private class BaselineOverviewSectionSidebarContentComposite extends SidebarContentComposite {

		public BaselineOverviewSectionSidebarContentComposite(Composite parent,
        		SidebarSection sidebarSection) {
			super(parent, sidebarSection);
			initialize();
        }

		@Override
		protected void createContents(Composite contentComposite) {
			{
				// Both panels share one parent, and which one is visible depends only on which
				// gets FILL_BOTH layout data; populateView flips them.
				loadingComposite = newFillComposite(contentComposite, SWT.NONE);
				loadingComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
				loadingComposite.setLayout(new GridLayout());
				newLabel(loadingComposite, SWT.WRAP).setText(RDMUIMessages.Loading);
			}
			{
				contentsComposite = newFillComposite(contentComposite, SWT.NONE);
				// Starts with non-filling layout data and stays collapsed until the baselines have
				// loaded.
				contentsComposite.setLayoutData(new GridData(SWT.NONE, SWT.NONE));
				contentsComposite.setLayout(new GridLayout());
				// newLink wraps the message in an anchor so the whole text is clickable; the
				// wizard opens for the project resolved in createContent.
				Link link = newLink(contentsComposite, SWT.WRAP, Messages.OverviewSection_CreateShapshot);
				GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
				link.setLayoutData(layoutData);
				link.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						BaselineUtil.launchCreateBaselineWizard(project, true);
					}
				});
				link = newLink(contentsComposite, SWT.WRAP, Messages.OverviewSection_CompareShapshots);
				link.setEnabled(false);
				layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
				link.setLayoutData(layoutData);
				// An empty label with no text, leaving a blank line between the links and the
				// title.
				Label label = newLabel(contentsComposite, SWT.WRAP);
				layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
				label.setLayoutData(layoutData);
				label = newLabel(contentsComposite, SWT.WRAP);
				label.setText(Messages.BaselineOverviewSection_title);
				// just use the font that comes from the container for this section.
				Font font = EditorUtil.createFont(contentComposite.getFont(), localResourceManager, 0,SWT.BOLD);
				label.setFont(font);
				
				layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
				label.setLayoutData(layoutData);
				label = newLabel(contentsComposite, SWT.WRAP);
				label.setText(Messages.BaselineOverviewSection_instructionText);
				layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
				label.setLayoutData(layoutData);
				
				// The list is the only widget here that grabs extra vertical space, so it takes
				// whatever height the panel has left.
				baselineList = createBaselineList(contentsComposite);
				layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
				baselineList.getList().setLayoutData(layoutData);
			}
		}
		
		@Override
		protected void fillToolBar(ToolBar sideBarToolBar) {
			createRefreshToolItem(sideBarToolBar, null, ExplorerMessages.UserDashboardHeaderEditPart_2);
		}
		
		@Override
		protected String getCollapsedTitle() {
			return Messages.BaselineOverviewSection_title;
		}

		@Override
		protected void populateView() {
			// Clears the old entries before the reload; this empty Object[] is why the sorter
			// skips zero-length arrays.
			baselineList.setInput(new Object[0]);
			loadingComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
			contentsComposite.setLayoutData(new GridData(SWT.NONE, SWT.NONE));
			contentsComposite.getParent().layout();
			
			// Loading runs off the UI thread, scheduled 200 ms ahead. It passes a null comparator,
			// which leaves the ordering to the list's sorter.
			new Job("Load baselines for baseline editor") {
				protected IStatus run(IProgressMonitor monitor) {
					final List<BaselineEntry> baselines = BaselineUtil.loadBaselines(project, null);
					// Widgets may only be touched on the UI thread, so the result is handed over
					// through asyncExec. By then the section may already be disposed, hence the
					// check below.
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							if(baselineList != null && !baselineList.getList().isDisposed()) {
								baselineList.setInput(baselines.toArray(new BaselineEntry[0]));
								//detach the listener so that setting the selection here
								//does not open the baseline again
								baselineList.removeSelectionChangedListener(baselineListSelectionChangedListener);
								// Selects and reveals the entry of the baseline already open;
								// because the listener is off, this marks the entry without
								// opening it again.
								baselineList.setSelection(new StructuredSelection(baseline.getBaselineEntry()), true);
								baselineList.addSelectionChangedListener(baselineListSelectionChangedListener);
								// Swaps the panels back: Loading collapses, the contents fill the
								// space, and the relayout applies the change.
								loadingComposite.setLayoutData(new GridData(SWT.NONE, SWT.NONE));
								contentsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
								contentsComposite.getParent().layout();
							}
						}
					});
					return Status.OK_STATUS;
				}
			}.schedule(200);
		}
	}
	
	/**
	 * Order matters here: the project is looked up before the composite builds widgets that use
	 * it, and populateView starts loading only once the list exists. Zero spacing and margins let
	 * the inner composite fill the section edge to edge.
	 */
	protected void createContent(Composite parent) {
		project = findAdapter( Project.class );
		setText(Messages.BaselineOverviewSection_title);
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		parent.setLayout(layout);
		// Its constructor calls initialize, after which createContents has built both panels.
		BaselineOverviewSectionSidebarContentComposite outerComposite = new BaselineOverviewSectionSidebarContentComposite(parent, this);
		outerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		outerComposite.populateView();
	 }
	
	private ListViewer createBaselineList(Composite parent) {
		ListViewer listViewer = new ListViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		// Both compare and sort order entries with the same creation-date comparator.
		listViewer.setSorter(new ViewerSorter() {
			public int compare(Viewer viewer, Object e1, Object e2) {
				return BaselineUtil.CreationDateComparator.INSTANCE.compare((BaselineEntry)e1, (BaselineEntry)e2);
			}
			public void sort(Viewer viewer, Object[] elements) {
				// Arrays.sort works in place on the array cast to BaselineEntry[]. An empty
				// Object[], such as the one populateView installs, cannot take that cast, so zero
				// length is skipped.
				if(elements.length != 0) {
					Arrays.sort((BaselineEntry[])elements, BaselineUtil.CreationDateComparator.INSTANCE);
				}
			}
		});
		listViewer.setLabelProvider(BaselineListLabelProvider.INSTANCE);
		// The input is always an array and is returned as is; nothing is cached, so dispose and
		// inputChanged have no work.
		listViewer.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object inputElement) {
				return (Object [])inputElement;
			}
			public void dispose() {
				
			}
			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
				
			}
		});

		// Assigns the field while registering the listener, so populateView and selectBaseline can
		// detach and reattach this same instance.
		listViewer.addSelectionChangedListener(baselineListSelectionChangedListener = new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				BaselineEntry entry = (BaselineEntry)((IStructuredSelection)event.getSelection()).getFirstElement();
				// This is a reference comparison: only the very object held by the current
				// baseline is ignored, and any other entry opens its baseline.
				if(baseline.getBaselineEntry() != entry) {
					BaselineUtil.openBaseline(entry);
				}
			}
		});
		
		return listViewer;
	}
	
	/**
	 * newLabel, newLink and newFillComposite all give what they create a white background.
	 */
	private Label newLabel(Composite parent, int style) {
		Label label = new Label(parent, style);
		label.setBackground(ColorConstants.white);
		return label;
	}
	
	/**
	 * Link renders only the text inside anchor tags as a link, so the whole message is wrapped in
	 * one; "Create" becomes "<a>Create</a>".
	 */
	private Link newLink(Composite parent, int style, String text) {
		StringBuffer linkText = new StringBuffer();
		linkText.append("<a>"); //$NON-NLS-1$
		linkText.append(text);
		linkText.append("</a>"); //$NON-NLS-1$
		Link link = new Link(parent, style);
		link.setText(linkText.toString());
		link.setBackground(ColorConstants.white);
		return link;
	}
	
	private Composite newFillComposite(Composite parent, int style) {
		Composite composite = new Composite(parent, style);
		composite.setBackground(ColorConstants.white);
		return composite;
	}
	
	/**
	 * Must only be called after createContent has built baselineList, which it uses directly. The
	 * listener stays off throughout, so moving the selection never opens a baseline.
	 */
	public void selectBaseline(BaselineModel baseline) {
		this.baseline = baseline;
		baselineList.removeSelectionChangedListener(baselineListSelectionChangedListener);
		BaselineEntry baselineEntry = baseline.getBaselineEntry();
		baselineList.setSelection(new StructuredSelection(baselineEntry), true);
		// if the selection is empty, add it to the list and select it
		if(baselineList.getSelection().isEmpty()) {
			this.addToList(baselineEntry);
			baselineList.setSelection(new StructuredSelection(baselineEntry), true);
		}
		baselineList.addSelectionChangedListener(baselineListSelectionChangedListener);
	}
	
	private void addToList(BaselineEntry baselineEntry) {
		baselineList.add(baselineEntry);		
	}
}
