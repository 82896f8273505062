package com.ibm.rdm.integration.ui.doors.wizard;

import com.ibm.rdm.integration.doors.DoorsModule;
import com.ibm.rdm.integration.doors.op.FetchDoorsModuleJob;
import com.ibm.rdm.integration.ui.doors.Icons;
import com.ibm.rdm.integration.ui.doors.Messages;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * 
 * This class adds a DOORS navigation page to our wizard.
 *
 */
public class ModuleBrowserPage extends WizardPage{
	
	/* ----------------------- Instance variables ------------------------------ */
	public static final String PAGE_NAME = "SelectionPage"; //$NON-NLS-1$
	private DoorsModule selection = null;
	private HashMap<ImageDescriptor, Image> imageCache;
	private HashMap<DoorsModule, List<DoorsModule>> hierarchyCache;
	private TreeViewer viewer;
	public boolean hasContent = false;
	
	//The dummy Doors module used as a node placeholder.
	private Object[] loading = {
			new DoorsModule(null, Messages.ModuleBrowserPage_Loading, "LOADING", "", Messages.ModuleBrowserPage_Loading) //$NON-NLS-1$ //$NON-NLS-2$
	};
	
	/* ----------------------- Constructor ------------------------------------- */
	protected ModuleBrowserPage() {
		super(PAGE_NAME, Messages.ModuleBrowserPage_Doors_Location, null);
		setDescription(Messages.ModuleBrowserPage_Select_Project);
		setPageComplete(false);
		
		//Create an image cache.
		imageCache = new HashMap<ImageDescriptor, Image>();
		hierarchyCache = new HashMap<DoorsModule, List<DoorsModule>>();
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		
		//If we are being made visible rebuild the UI.
		if(visible) {
			try {
				// Content is built only once unless the wizard reports changed authentication
				// info, so returning to this page keeps the expanded tree and its cache.
				if(viewer != null && (!hasContent || ((AssociationWizard)getWizard()).hasAuthInfoChanged())) {
					
					//Update the page completion state.
					checkCompletion();
					
					//Set the input to the database.
					viewer.setInput(new DoorsModule
					(null, ((AssociationWizard)getWizard()).getConnection().getDatabase(),
							"DATABASE", "/iss/rest/hierarchy/ROOT", "")); //$NON-NLS-1$ //$NON-NLS-2$
					// Set only after setInput succeeds, so a failed connection is retried the next
					// time the page is shown.
					hasContent = true;
				}
			}
			catch (Exception e) {
				// Any failure while building the root, such as no connection, is shown to the user
				// rather than thrown out of setVisible.
				MessageDialog.openError(getShell(), Messages.ModuleBrowserPage_Error, e.getMessage());
			}
		}
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		
		//create the top level composite
		Composite outterComposite = new Composite(parent, SWT.NONE);
		
		//Define the placement and sizing for our outterComposite.
		outterComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		outterComposite.setLayout(new GridLayout(2, false));
		
		//Create your second level composite and layout.
		Composite innerComposite1 = new Composite(outterComposite, SWT.BORDER);
		innerComposite1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 0));
		innerComposite1.setLayout(new FillLayout());
			
		//Create the tree viewer and add all of the listeners we need.
		viewer = new TreeViewer(innerComposite1, SWT.SINGLE);
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getChildren(Object parentElement) {
				
				//check if we are looking at the dummy hierarchy
				final DoorsModule parentModule = (DoorsModule)parentElement;
				// The placeholder node has no children; returning null here pairs with hasChildren
				// returning false for it.
				if(isLoadingModule(parentModule)) {
					return null;
				}
				
				//Fetch from the cache
				List<DoorsModule> kids = hierarchyCache.get(parentModule);
				// A cached list is returned as is, so each parent is fetched from the server at
				// most once while the cache holds it.
				if(kids != null) {return kids.toArray();}
				
				//We don't have childern so start a job to fetch them.
				FetchDoorsModuleJob job = new FetchDoorsModuleJob(
						((AssociationWizard)getWizard()).getConnection(), parentModule)
				{
					@Override
					protected void finished() {
						//post the children for the parent
						final List<DoorsModule> children = getContainers();
						// Sorts the fetched list in place using DoorsModule's natural ordering
						// before it is cached.
						Collections.sort(children);
						
						//Update the UI
						final String error = getErrorMessage();
						// Viewer and dialogs may only be touched on the display thread, so the
						// refresh is posted there.
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								// The job runs off the UI thread, so the cache is written here on
								// the UI thread, where the viewer also reads it.
								hierarchyCache.put(parentModule, children);
								if(viewer.getControl() != null) {
									// Refreshing the parent makes the viewer call getChildren
									// again, which now hits the cache and replaces the loading
									// placeholder.
									viewer.refresh(parentModule, false);
								}
								if(error != null) {
									MessageDialog.openError(getShell(), com.ibm.rdm.integration.doors.Messages.Error, error);
								}
							}
						});
					}
				};
				
				//start the job!
				job.schedule();
				// Shown as the only child until the job finishes; the same array instance is
				// returned for every pending parent.
				return loading;
			}

			public Object getParent(Object element) {
				DoorsModule folder = (DoorsModule) element;
				return folder.parent;
			}

			public boolean hasChildren(Object element) {
				if(isLoadingModule((DoorsModule)element)) {
					return false;
				}
				// Every real node claims children so it gets an expand arrow; whether it has any
				// is only known after the fetch.
				return true;
			}

			public Object[] getElements(Object inputElement) {
				// Top level elements are fetched the same way as children of the input, so the
				// database root also shows loading first.
				return getChildren(inputElement);
			}

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {				
			}
		});
		
		viewer.setLabelProvider(new ILabelProvider() {
			public Image getImage(Object element) {
				
				Image image = null;
				if(element instanceof DoorsModule) {
					DoorsModule dm = (DoorsModule)element;
					ImageDescriptor imageDescriptor = getImageDescriptorForModule(dm);
					// Images are cached per descriptor so each icon is created once and shared by
					// all nodes that use it.
					image = imageCache.get(imageDescriptor);
					// Unknown container types give a null descriptor and so no image.
					if(image == null && imageDescriptor != null) {
						image = imageDescriptor.createImage();
						//Add the image to our cache
						imageCache.put(imageDescriptor, image);
					}
				}
				
				return image;
			}

			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			public void removeListener(ILabelProviderListener listener) {
			}

			public void addListener(ILabelProviderListener listener) {				
			}

			public String getText(Object element) {
				return ((DoorsModule) element).name;
			}

			public void dispose() {
				
				//cleanup all of our images
				for(Iterator<Image> i = imageCache.values().iterator(); i.hasNext();) {
					Image image = i.next();
					image.dispose();
				}
			}});
		
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			public void selectionChanged(SelectionChangedEvent event) {
				TreeSelection sel = (TreeSelection) event.getSelection();
				// Only a DoorsModule updates the selection, so a selection that yields nothing
				// keeps the previous module.
				if(sel.getFirstElement() instanceof DoorsModule) {
					selection = (DoorsModule)sel.getFirstElement();
				   	checkCompletion();
				}
			}});
		
		final ModuleBrowserPage page = this;
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				if (getContainer() instanceof WizardDialog) {
					WizardDialog dialog = (WizardDialog)getContainer();
					// Double click acts as pressing Next, moving to whatever page the wizard names
					// after this one.
					dialog.showPage(((AssociationWizard)getWizard()).getNextPage(page));
				}
			}
		});
		
		setControl(outterComposite);
	}
	
	/**
	 * This method returns an image descriptor for a Doors Module.
	 * 
	 * 
	 * @param module the module.
	 * @return descriptor reprsenting that module.
	 */
	private ImageDescriptor getImageDescriptorForModule(DoorsModule module) {
		ImageDescriptor rc = null;
		String ct = module.ct;
		
		// ct is compared case sensitively; a null ct throws here.
		if (ct.equals("LOADING")) { //$NON-NLS-1$
			rc = Icons.LOADING_ICON;
		}
		else if (ct.equals("PROJECT")) { //$NON-NLS-1$
			// The icon depends on isExpanded at label time, so it changes only when the node is
			// relabelled.
			if (module.isExpanded) {
				rc = Icons.PROJECT_OPEN_ICON;
			}
			else {
				rc = Icons.PROJECT_CLOSED_ICON;
			}
			
		}
		else if (ct.equals("FOLDER")) { //$NON-NLS-1$
			if (module.isExpanded) {
				rc = Icons.FOLDER_OPEN_ICON;
			}
			else {
				rc = Icons.FOLDER_CLOSED_ICON;
			}
		}
		else if (ct.equals("DATABASE")) { //$NON-NLS-1$
			rc = Icons.DATABASE_ICON;
		}
		else if (ct.equals("DOCUMENT")) { //$NON-NLS-1$
			rc = Icons.MODULE_ICON;
		}
		
		return rc;
	}
	
	/**
	 * The page is complete when something other than the DOORS database is selected.
	 */
	protected void checkCompletion() {
		// The database root itself cannot be chosen; any other selected node, including a project,
		// completes the page.
		setPageComplete((selection != null) && (!selection.ct.equals("DATABASE"))); //$NON-NLS-1$
	}

	public DoorsModule getSelection() {
		return selection;
	}
	
	private boolean isLoadingModule(DoorsModule module) {
		return module.ct.equals("LOADING"); //$NON-NLS-1$
	}
}
