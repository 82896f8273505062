/*
 * Lists attribute-group styles from the repository in a check table and tracks which ones the user
 * picks. When the page is shown, setVisible resolves the project from the owning wizard, builds or
 * retargets an XQuery and schedules it. The listener posts the results to the UI thread, where
 * refreshTable fills the table, pre-checks a default style and then the groups the element already
 * carries. Check events keep selectedStyleEntries in step, and for the requirement content type
 * only one entry is kept. The inner helper lets resource creation apply the selection, and it
 * queries synchronously when the page was never shown.
 */
package com.ibm.rdm.ui.wizards;

import com.ibm.rdm.attribute.AttributeGroup;
import com.ibm.rdm.base.Annotation;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.QueryListener;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.query.StyleEntry;
import com.ibm.rdm.repository.client.query.XQuery;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.gef.operations.CreateResourceOperation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

public class AttributeGroupStyleSelectionPage extends WizardPage {

  /**
   * Name given to WizardPage; AttributeGroupSelectionWizard looks the page up by this value.
   */
  public static final String NAME = "Attribute Group Selection Page";

  /**
   * Content type the listed styles must be valid for. If it is null at init, it is read from the
   * wizard's first page. It also decides between single and multiple selection.
   */
  private String newResourceContentType;

  /**
   * Element whose existing attribute groups are pre-checked; refreshTable skips that step when
   * this is null.
   */
  private Element element;

  /**
   * Set once a default style is auto-checked or the user toggles any check box. After that,
   * refreshTable stops auto-checking defaults and the helper writes the selection into new
   * resources.
   */
  private boolean isSelectionChanged = false;

  /**
   * Set on first display; addDefault queries for default styles only while this is still false.
   */
  private boolean isPageVisited = false;

  private Label queryRunning;

  private XQuery query;

  private Table resultsTable = null;

  /**
   * Shared selection state returned to the wizards. Entries are added by auto-defaulting, by the
   * element's existing groups and by user checks, and removed by unchecks.
   */
  private Set<StyleEntry> selectedStyleEntries = new HashSet<StyleEntry>();

  private CreateResourceOperation.Helper createResourceOperationHelper = new CreateResourceOperationHelper();

  /**
   * Runs during resource creation. It first makes sure the defaults are chosen, then writes the
   * selection into the new resource element's annotations, but only when a selection was made or
   * changed.
   */
  public class CreateResourceOperationHelper extends CreateResourceOperation.Helper {

    public void populateResource(Resource resource) {
      addDefault();
      if (isSelectionChanged()) {
        EList<Annotation> annotations = getElement(resource).getAnnotations();
        AttributeUtil.getInstance().updateAll(annotations, selectedStyleEntries);
      }
    }
  }

  /**
   * Finds the element in a resource. It takes the first root object if that is an Element;
   * otherwise it takes that object's first child, used directly or through its adapter. Returns
   * null for a null resource or when neither matches. It expects at least one root object, and one
   * child when the root is not an Element.
   */
  protected Element getElement(Resource resource) {
    Element element = null;

    if (resource != null) {
      EObject eoResource = resource.getContents().get(0);

      if (eoResource instanceof Element) {
          element = (Element) eoResource;
      } else {
        eoResource = eoResource.eContents().get(0);
        if (eoResource instanceof Element) {
          element = (Element) eoResource;
        } else if (eoResource instanceof IAdaptable) {
          element = ((IAdaptable) eoResource).getAdapter(Element.class);
        }
      }
    }
    return element;
  }

  /**
   * queryFinished may be called off the UI thread, so the table update is posted to the display
   * thread.
   */
  protected QueryListener queryListener = new QueryListener() {

    public void queryFinished(final ResultSet results) {
      PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

        public void run() {
          // The page may have closed before the posted runnable ran; its widgets must not be
          // touched once the shell is disposed.
          if (getShell() != null && !getShell().isDisposed()) {
            setQueryRunning(false);
            refreshTable(results);
          }
        }
      });
    }
  };
  
  private Project project;

  public boolean isSelectionChanged() {
    return isSelectionChanged;
  }

  public CreateResourceOperation.Helper getCreateResourceOperationHelper() {
    return createResourceOperationHelper;
  }

  private void setQueryRunning(boolean flag) {
    queryRunning.setVisible(flag);
  }

  public void populateResults() {
    handleRepositoryQuery();
  }

  /**
   * Rebuilds the table with redraw suspended. On OK status the entries are sorted by name and
   * added as rows. A failed query leaves the table empty and shows an error that names the default
   * repository URL.
   */
  protected void refreshTable(ResultSet results) {
      boolean isDefault = false;
      resultsTable.setRedraw(false);
      resultsTable.removeAll();

      if(results.getStatus().getSeverity() == IStatus.OK) {
        setErrorMessage(null);

        Collections.sort(results.getEntries(), Entry.entryNameComparator);
        for(Entry styleEntry : results.getEntries()) {
          TableItem item = new TableItem(resultsTable, SWT.NONE);
          item.setText(((StyleEntry)styleEntry).getDisplayName());
          item.setData(styleEntry);
          isDefault = AttributeUtil.getInstance().isStyleDefaultFor((StyleEntry)styleEntry, newResourceContentType);
          // Only the first default seen before any change is auto-checked. Example: with defaults
          // D1 and D2 and no prior change, D1 is checked and sets the flag; D2 then falls to the
          // else branch and stays unchecked unless it is already in the set.
          if (isDefault && !isSelectionChanged) {
              item.setChecked(isDefault);
              isSelectionChanged = true;
              selectedStyleEntries.add((StyleEntry)styleEntry);
          }
          else if(selectedStyleEntries.contains(styleEntry)) {
            item.setChecked(true);
          }
        }

      } else {

        setErrorMessage(
            NLS.bind(RDMUIMessages.DocumentTypesSelectionPage_query_error,
            RepositoryList.getInstance().getDefaultRepository().getUrl()) );
      }

      // Runs even after a failed query, so the element's current groups are still listed and
      // checked.
      if (element != null) {
        selectCurrentAttributeGroups();
      }

      resultsTable.setRedraw(true);

  }

  /**
   * Requires query, which resetProject creates. The busy label stays visible until queryListener
   * hides it when results arrive.
   */
  protected void handleRepositoryQuery() {
    setQueryRunning(true);
    query.schedule();
  }

  public AttributeGroupStyleSelectionPage() {
    super(NAME);
  }

  public AttributeGroupStyleSelectionPage(Element element, String contentType, Project project) {
    super(NAME);
    this.newResourceContentType = contentType;
    this.element = element;
    this.project = project;
  }


	protected NewDocumentWizardPage getNewDocumentWizardPage()
	{
		// Assumes the wizard's first page supplies the content type. getContentType calls through
		// this result, so it needs a NewDocumentWizardPage there.
		IWizardPage page = this.getWizard().getPages()[0];
		if ( page instanceof NewDocumentWizardPage )
			return (NewDocumentWizardPage)page;
		return null;
	}

  protected String getContentType() {
    return getNewDocumentWizardPage().getContentType();
  }

  /**
   * First checks each row whose style ID matches the key of an AttributeGroup annotation on the
   * element, and adds that entry to the selection. Rows and annotations are compared pairwise, so
   * the cost grows with rows times annotations.
   */
  private void selectCurrentAttributeGroups() {

    //  Check the attribute groups already associated with this element
    //
    TableItem[] tableItems = resultsTable.getItems();
    for(int i=0; i<tableItems.length; i++) {
      for(Annotation annotation : element.getAnnotations()) {
        if(annotation instanceof AttributeGroup)  {
          StyleEntry attributeGroupStyleEntry = (StyleEntry)tableItems[i].getData();
          if (isMatching(attributeGroupStyleEntry, (AttributeGroup)annotation)) {
            tableItems[i].setChecked(true);
            selectedStyleEntries.add(attributeGroupStyleEntry);
          }
        }
      }
    }

    //If the selectedStyleEntries does not reflect the current AttributeGroups in the Element
    //this is because the current AttributeGroups are associated with StyleEntries not visible
    //in the current dialog and they need to be added
    if(!(element.getAnnotations().size()==selectedStyleEntries.size())) {
      // Example: the element has groups A and B but the table shows only A. After the first loop
      // the set holds A, so its size 1 differs from 2 annotations. B has no matching entry, so it
      // is fetched by key from the project and appended as a checked row.
      for(Annotation annotation : element.getAnnotations()) {
        if(annotation instanceof AttributeGroup)  {
          boolean bFound = false;
          Iterator iter = selectedStyleEntries.iterator();
          while(iter.hasNext()) {
            StyleEntry se = (StyleEntry)iter.next();
            if (isMatching(se, (AttributeGroup)annotation)) {
              bFound = true;
              break;
            }
          }
          if(!bFound) {
            AttributeGroup attributeGroup = (AttributeGroup)annotation;
            List<com.ibm.rdm.client.api.AttributeGroup> repositoryItems = 
                          AttributeGroupStyleQueryManager.getInstance().getByKey(attributeGroup.getKey(), project);
            ResultSet results = AttributeGroupStyleQueryManager.getInstance().getStyleResultSet(repositoryItems);
            for(Entry entry : results.getEntries()) {
              StyleEntry se = (StyleEntry)entry;
              TableItem addItem = new TableItem(resultsTable, SWT.NONE);
              addItem.setText(se.getDisplayName());
              addItem.setData(se);
              addItem.setChecked(true);
              selectedStyleEntries.add(se);
            }
          }
        }
      }
    }
  }

  /**
   * Match is by identity: the entry's ID must equal the key AttributeUtil derives for the group.
   */
  private boolean isMatching(StyleEntry attributeGroupStyleEntry, AttributeGroup attributeGroup) {
    return attributeGroupStyleEntry.getID().equals(getKey(attributeGroup));
  }

  private String getKey(AttributeGroup attributeGroup) {
    return AttributeUtil.getInstance().getAttributeGroupKey(attributeGroup);
  }

  /**
   * When no content type was passed in, this must run after the page joins a wizard, because
   * getContentType reads the wizard's first page. It also replaces the resource helper with a
   * fresh instance.
   */
  public void init() {
    if (newResourceContentType == null) {
      newResourceContentType = getContentType();
    }
    if (isRequirementDocumentTypesSelection()) {
      setTitle(RDMUIMessages.DocumentTypesSelectionPage_page_title_for_requirement_types);
      setDescription(RDMUIMessages.DocumentTypesSelectionPage_page_description_for_requirement_types);
    } else {
      setTitle(RDMUIMessages.DocumentTypesSelectionPage_page_title);
      setDescription(RDMUIMessages.DocumentTypesSelectionPage_page_description);
    }
    createResourceOperationHelper = new CreateResourceOperationHelper();
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
   */
  public void createControl(Composite parent) {
    Composite control = new Composite(parent, SWT.NONE);
    control.setLayout(new GridLayout(1, false));
    control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

    createResultsArea(control);

    // validatePage always returns true, so this page never blocks completion.
    setPageComplete(validatePage());
    PlatformUI.getWorkbench().getHelpSystem().setHelp(control, RDMUIPlugin.ATTRIBUTE_GROUP_SELECTION_CSH);
    setControl(control);
  }

  protected void createResultsArea(Composite parent) {
    Composite results = new Composite(parent, SWT.NONE);

    GridLayout layout = new GridLayout(2, false);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    results.setLayout(layout);
    results.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    Label availableDT = new Label(results, 1);
    GridData gd = new GridData(SWT.FILL);
    availableDT.setLayoutData(gd);
    if (isRequirementDocumentTypesSelection()) {
      availableDT.setText(RDMUIMessages.DocumentTypesSelectionPage_page_title_for_requirement_types + ":"); //$NON-NLS-1$
    } else {
      availableDT.setText(RDMUIMessages.DocumentTypesSelectionPage_available_doctypes);
    }

    queryRunning = new Label(results, SWT.NONE);
    queryRunning.setLayoutData( new GridData(SWT.END, SWT.DEFAULT, false, false) );
    queryRunning.setText(RDMUIMessages.DocumentTypesSelectionPage_query_running);
    queryRunning.setVisible(false);

    // SWT.SINGLE for requirement types and SWT.MULTI otherwise. This controls row selection only;
    // uncheckOtherItems enforces one check box.
    int selectionBehavior = getSelectionBehavior();

    resultsTable = new Table(results, selectionBehavior | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.CHECK);

    resultsTable.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent e){}

      public void widgetSelected(SelectionEvent e){
        // Only check-box toggles change the selection; plain row clicks are ignored here.
        if(e.detail == SWT.CHECK){
          TableItem selectedItem = (TableItem)e.item;
          StyleEntry styleEntry = (StyleEntry)selectedItem.getData();

          if(selectedItem.getChecked()) {
            selectedStyleEntries.add(styleEntry);
            uncheckOtherItems(selectedItem);
          } else {
            selectedStyleEntries.remove(styleEntry);
          }

          // remove the "selection" so the item is still in focus
          resultsTable.deselectAll();
          resultsTable.select(resultsTable.indexOf(selectedItem));
          // Any toggle counts as a change, including an uncheck. This stops later default
          // auto-checking and makes the helper apply the set.
          isSelectionChanged = true;
        }
      }
    });

    gd = new GridData(GridData.FILL_BOTH);
    gd.horizontalSpan = 2;
    gd.grabExcessHorizontalSpace = true;
    gd.grabExcessVerticalSpace = true;
    resultsTable.setLayoutData(gd);

  }

  /**
   * For requirement types, keeps at most one row checked: every other checked row is unchecked and
   * its entry removed from the selection. For other types nothing changes.
   */
  protected void uncheckOtherItems(TableItem selectedItem) {
    if (isRequirementDocumentTypesSelection()) {
      TableItem[] tableItems = resultsTable.getItems();
      for (int i = 0; i < tableItems.length; i++) {
        if (tableItems[i] != selectedItem && tableItems[i].getChecked()) {
          tableItems[i].setChecked(false);
          StyleEntry styleEntry = (StyleEntry)tableItems[i].getData();
          selectedStyleEntries.remove(styleEntry);
        }
      }
    }
  }

  protected int getSelectionBehavior() {
    if (isRequirementDocumentTypesSelection())
      return SWT.SINGLE;
    else
      return SWT.MULTI;
  }

  /**
   * True only when the content type equals the requirement MIME type; a null type gives false.
   */
  protected boolean isRequirementDocumentTypesSelection() {
    if (newResourceContentType == null)
      return false;
    return newResourceContentType.equals(
        com.ibm.rdm.repository.client.utils.MimeTypeRegistry.REQUIREMENT.getMimeType());
  }

  protected boolean validatePage() {
    return true;
  }

  /**
   * Each time the page becomes visible, the project is re-resolved and the query re-run, so a
   * changed project is picked up.
   */
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    if (visible) {
      resetProject();
      populateResults();
      isPageVisited = true;
    }
  }

  /**
   * Takes the project from a NewDocumentWizard or an AttributeGroupSelectionWizard, and otherwise
   * keeps the current one. The query and its listener are created once; later calls only point the
   * query at the project's repository.
   */
  public void resetProject() {
    IWizard wiz = getWizard();
    if(wiz instanceof NewDocumentWizard) { 
      project = ((NewDocumentWizard)getWizard()).getDefaultProject();   
    } else if (wiz instanceof AttributeGroupSelectionWizard) {
      project = ((AttributeGroupSelectionWizard)wiz).getProject();
    }
    if (query == null) {
      query =
  		  AttributeGroupStyleQueryManager.getInstance().getByValidContentTypeQuery(newResourceContentType, project);
      query.addQueryListener(queryListener);
    } else {
      query.setRepository(project.getRepository());
    }
  }

  /**
   * Returns the live set itself, so callers see later check changes.
   */
  public Set<StyleEntry> getSelectedStyleEntries() {
    return selectedStyleEntries;
  }

  private Image getImage(ImageDescriptor imgDescriptor) {
      return JFaceResources.getResources().createImage(imgDescriptor);
  }

  /**
   * Handles creation without the page ever being shown. It resolves the project, runs the query
   * synchronously and adds every style that is default for the content type. Unlike refreshTable,
   * it adds all defaults, not just the first.
   */
  private void addDefault() {
      if (!isPageVisited) {
          resetProject();
          ResultSet results = query.run(null);
          Boolean isDefault = false;

          for(Entry styleEntry : results.getEntries()) {
              isDefault = AttributeUtil.getInstance().isStyleDefaultFor((StyleEntry)styleEntry, getContentType());
              if (isDefault) {
                  isSelectionChanged = true;
                  selectedStyleEntries.add((StyleEntry)styleEntry);
              }
          }
      }
  }

}
