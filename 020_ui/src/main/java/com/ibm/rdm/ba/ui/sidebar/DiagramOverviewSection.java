package com.ibm.rdm.ba.ui.sidebar;

import com.ibm.rdm.ba.resource.Document;
import com.ibm.rdm.ba.resource.DocumentResource;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.editors.BaseDiagramEditor;
import com.ibm.rdm.ba.ui.figures.LinkedFigure;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.sidebar.OverviewSection;
import com.ibm.rdm.ui.wizards.NewDocumentWizard;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;

/**
 * Overview section for displaying basic diagram details
 * 
 */
public class DiagramOverviewSection extends OverviewSection {

  public static final String RELATION_AS_IS = "as-is";
  public static final String RELATION_TO_BE = "to-be";
  
  static final Color COLOR_ENTRY_TITLE = new Color(Display.getDefault(), 80, 80, 80);

  private LinkedFigure link;
  private Label asisLabel;
  
  private BaseDiagramEditor editorPart;

  public DiagramOverviewSection( BaseDiagramEditor editorPart )
  {
    this.editorPart = editorPart;
  }

  /**
   * Adds detailed properties to the section.
   * @param propertiesFigure figure containing properties to be added
   * @param layout helper class for consistently laying out data sections
   */
  protected void addProperties( Figure propertiesFigure, LayoutManagerFactory layout, Project project ) {

    super.addProperties( propertiesFigure, layout, project);

    asisLabel = new Label();

    Figure figure = new Figure();
    figure.setLayoutManager(layout.createLayout());
    
    Document doc = findAdapter(Document.class);
    
    // Only the first link whose relation is as-is or to-be is shown, because of the break below;
    // other links are ignored.
    List<Link> links = doc.getLinks();
    boolean foundAsIsToBeLink = false;
    for (Link l : links) {
      String linkLabel = null;
      
      // The label names the linked document's role: a to-be link means this diagram is the as-is
      // model, and the reverse.
      if (RELATION_TO_BE.equals(l.getRelation()))
      {
        linkLabel = Messages.DiagramSidebarToBeLabelText;
      }
      else if (RELATION_AS_IS.equals(l.getRelation())) { 
        linkLabel = Messages.DiagramSidebarAsIsLabelText;
      }
      
      if (linkLabel == null) continue;
      
      // Actually show entry in section
      asisLabel.setText(linkLabel);
      asisLabel.setForegroundColor(COLOR_ENTRY_TITLE);
      asisLabel.setLabelAlignment(PositionConstants.LEFT);
      figure.add(asisLabel);

      link = new LinkedFigure(l.getTitle());
      link.addActionListener(new ActionListener() {    
        public void actionPerformed(ActionEvent event) {
          navigateAsIsToBeLink();
        }
      });
      figure.add(link);
      
      propertiesFigure.add(figure);
      foundAsIsToBeLink = true;
      break;
    }
    
    // With no such link, the section offers to create a to-be model instead.
    if (!foundAsIsToBeLink){
      // Create section that allows user to add a To-Be model

      // Create As-is/To-Be entry
      asisLabel.setText(Messages.DiagramSidebarAsIsToBeLabelText);
      asisLabel.setForegroundColor(COLOR_ENTRY_TITLE);
      asisLabel.setLabelAlignment(PositionConstants.LEFT);
      figure.add(asisLabel);

      link = new LinkedFigure(Messages.DiagramSidebarCreateNewToBeLabelText);

      // The create link is disabled when the project denies saving resources.
      boolean enabled = project.getPermission("com.ibm.rrs.saveResource").getIsAllowed(); //$NON-NLS-1$
      link.setEnabled(enabled);
      
      link.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          List<Link> docLinks = findAdapter(Document.class).getLinks();
          int linkCount = docLinks.size();
          createToBeResource();
          // The listener removes itself once a to-be model is created so a second click cannot create a second
          // to-be model; createToBeResource then attaches a navigate listener.
          if (docLinks.size() != linkCount)
            link.removeActionListener(this);
        }
      });
      figure.add(link);
      
      propertiesFigure.add(figure);
    }
     
  }
    
  /**
   * Creates new To-Be model resource and links it to this model 
   * via As-is/To-Be link
   */
  protected void createToBeResource() {
    IWorkbench wb = editorPart.getEditorSite().getWorkbenchWindow().getWorkbench();
    NewDocumentWizard wizard = getWizard(wb);

    // A missing wizard id, or a wizard that cannot be created, makes this a no-op.
    if (wizard == null) return;
    
    Document doc = findAdapter(Document.class);
    URI uri = doc.eResource().getURI();      
    
    wizard.init(wb, StructuredSelection.EMPTY);
 
     // The wizard does not open an editor itself; the editor is opened below, once both documents
     // are linked.
     wizard.setOpenEditor(false);
        
     try  { 
       new URL(uri.trimSegments(1).toString());
     }
     catch(MalformedURLException e) {}
    
    WizardDialog dialog = new WizardDialog(editorPart.getSite().getShell(), wizard);
    // The dialog disposes the wizard when it closes, so a later click gets a new one.
    newWizard = null;
    if (dialog.open() == Window.OK) {

      URI newURI = wizard.getCreatedURI();

      // The new document is looked up without loading, so it must already be in this resource set
      // after the wizard finishes, or the cast and get(0) fail.
      DocumentResource doc2 = (DocumentResource)(doc.eResource().getResourceSet().getResource(newURI,false));
      Document doc_new = (Document)doc2.getContents().get(0);
       
      Link newLink = RichtextFactory.eINSTANCE.createLink();
      // The links go both ways: this document gets a to-be link to the new one, and the new one
      // gets an as-is link back.
      doc.getLinks().add(newLink);
      newLink.setRelation(RELATION_TO_BE);
      newLink.setTitle(doc_new.getName());
      newLink.setHref(newURI);

      // Update display
      link.setText(doc_new.getName());
      asisLabel.setText(Messages.DiagramSidebarToBeLabelText);
      link.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          navigateAsIsToBeLink();
        }
      });
      
      // Add link to other document
      newLink = RichtextFactory.eINSTANCE.createLink();
      doc_new.getLinks().add(newLink);
      newLink.setRelation(RELATION_AS_IS);
      newLink.setTitle(doc.getName());
      newLink.setHref(uri);

      // Open Editor on new document
      EditorInputHelper.openEditor(editorPart
          .getSite().getWorkbenchWindow(), newURI);
    }

  }

  /* The new To-Be model wizard */
  private NewDocumentWizard newWizard = null;
  
  /**
   * Returns the wizard used to create the To-Be document
   * @param workbench the workbench
   * @return wizard, or null if no wizard id is set or the wizard
   *          could not be created.
   */
  protected NewDocumentWizard getWizard(IWorkbench workbench) {
    
    // The wizard is cached until createToBeResource hands it to a dialog.
    if (newWizard != null)
      return newWizard;
    
    if (editorPart.getNewWizardId() == null) 
      return null;

    try
    {
      // If the registry has no wizard for the id, findWizard returns null and this line throws a
      // NullPointerException, which is not caught here.
      newWizard =  (NewDocumentWizard)(workbench.getNewWizardRegistry().findWizard(editorPart.getNewWizardId()))
        .createWizard();
    return newWizard;
    }
    catch(CoreException e)
    {
      return null;
    }
  }

  /**
   * Navigates As-Is/To-Be relationships
   */
  protected void navigateAsIsToBeLink() {

    Document doc = findAdapter(Document.class);
    List<Link> links = doc.getLinks();
    // Every as-is or to-be link opens an editor, so several matching links open several editors.
    for (Link l : links) {
      if (!RELATION_AS_IS.equals(l.getRelation()) && !RELATION_TO_BE.equals(l.getRelation()))
        continue;
      
      URI uri = l.getHref();
      // The href is resolved against this document's URI so that relative hrefs point to the right
      // place.
      uri = uri.resolve(doc.eResource().getURI());
      
      
      EditorInputHelper.openEditor(editorPart.getSite().getWorkbenchWindow(), uri);
    }

  }

}
