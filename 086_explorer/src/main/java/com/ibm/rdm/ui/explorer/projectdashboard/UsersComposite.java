/*
 * Shows a project's members in a GEF ScrollingGraphicalViewer inside an SWT composite. The factory
 * turns a User[] into a UsersEditPart that lists one UserEditPart per user, and a String into a
 * message. The constructor fills the viewer right away on the calling thread. refresh shows a
 * loading message, refreshes the project in a background Job, and repopulates on the UI thread.
 * addUsers runs the add-users dialog and then adds each chosen user under a progress dialog.
 * Listeners are registered on the shared per-project MemberChangeListener and removed again when
 * the composite is disposed.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.client.api.Role;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.utils.UserOperationsUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.dialogs.AddProjectUsersDialog;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.projectsection.IProjectSectionChangeListener;
import com.ibm.rdm.ui.explorer.projectsection.MemberChangeListener;
import com.ibm.rdm.ui.gef.figures.CustomGraphicsSource;
import com.ibm.rdm.ui.utils.MessageEditPart;
import com.ibm.rdm.ui.widget.ICustomSectionContainer;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Composite with a scrolling viewer of project users.
 */
public class UsersComposite extends Composite 
{ 
    private static final String error_title = ExplorerMessages.UserEditPart_2 + ": "; //$NON-NLS-1$
    private static final String no_users_message = ExplorerMessages.UsersComposite_1;
    
    /**
     * Remembered here so the dispose listener can unregister exactly these listeners from the
     * shared per-project MemberChangeListener.
     */
    private List<IProjectSectionChangeListener> projectSectionChangeListeners = new ArrayList<IProjectSectionChangeListener>();

    
    private EditPartFactory editPartFactory = new EditPartFactory()
    {  
      // Any model other than a User[], a User or a String gets no edit part (null).
      public EditPart createEditPart(EditPart eParent, Object model)
      {
          if(model instanceof User[])
          {
              return new UsersEditPart((User[]) model);
          }
          if(model instanceof User)
          {
              return new UserEditPart((User)model);
          }
          if(model instanceof String)
          {
              return new MessageEditPart((String) model, ColorConstants.white);
          }
          return null;  
      }
    };
   
    
    protected ScrollingGraphicalViewer viewer;
    private Project project;
    
    
    private ICustomSectionContainer container;
    
    public UsersComposite(Composite parent, ICustomSectionContainer container, int style, final Project project) {     
        super(parent, style);
        
        this.project = project; 
        this.container = container;
        
        GridLayout gl = new GridLayout(1, true);
        gl.marginHeight = 0;
        gl.marginWidth =  0;
        setLayout(gl);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        setLayoutData(gd);
        
        setBackground(ColorConstants.white);
        
        viewer = new ScrollingGraphicalViewer();
        
        GridData layoutData = new GridData(SWT.FILL,SWT.FILL, true, true);
        // The viewer's control is created as a child of this composite and fills its single grid
        // column.
        viewer.createControl(this).setLayoutData(layoutData);
        configureViewer();
        // This first fill runs synchronously on the calling thread, unlike refresh, which loads in
        // the background.
        populateResults();
        
        addDisposeListener(new DisposeListener()
    	  {
          public void widgetDisposed(DisposeEvent e)
          {
    	      // Without this removal the per-project MemberChangeListener would keep notifying
    	      // listeners of a disposed composite.
    	      for (IProjectSectionChangeListener listener : projectSectionChangeListeners)
    	        MemberChangeListener.getInstance(UsersComposite.this.project).removeProjectSectionChangeListener(listener);
          }
        });
    }

    public void addIProjectSectionChangeListener(IProjectSectionChangeListener listener)
    {
	  projectSectionChangeListeners.add(listener);
	  MemberChangeListener.getInstance(project).addProjectSectionChangeListener(listener);
	}
    
    /**
     * Shows the loading text at once and relayouts the container only after its buttons are
     * loaded. The real user list comes back later from the background job.
     */
    public void refresh()
    {
      viewer.setContents(RDMUIMessages.Loading);
      if(container.getButtonsLoaded())
      {
    	container.revealAndLayout();
      }
      
      Job job = new Job("Get Users") {
        protected IStatus run(IProgressMonitor monitor) {          
          // The project refresh runs on the job's worker thread. The viewer is then updated
          // through asyncExec, because SWT widgets may only be touched on the UI thread.
          project.refresh();
          Display.getDefault().asyncExec(new Runnable()
          {
            public void run()
            {
             populateResults();
            }
          });
          
          return Status.OK_STATUS;
        }
      };
      // The job starts after a 200 ms delay, so the loading message is shown first.
      job.schedule(200);      
    }
    
    public void populateResults() {
    	// The factory has a list edit part only for a User[] model, so this relies on getUsers
    	// returning an array.
    	viewer.setContents(project.getUsers());
        if(container.getButtonsLoaded())
        {
      	  container.revealAndLayout();
        }
    }
    
    public void configureViewer()
    {
      viewer.getControl().setBackground(ColorConstants.listBackground);
      
      // GEF's ScrollingGraphicalViewer creates a FigureCanvas as its control, which is why this
      // cast works.
      FigureCanvas figureCanvas = (FigureCanvas)viewer.getControl();
      
      figureCanvas.getLightweightSystem().getUpdateManager().setGraphicsSource(new CustomGraphicsSource(figureCanvas));
      
      viewer.setSelectionManager(SelectionManager.createDefault());
      
      EditDomain editDomain = new EditDomain();
      viewer.setEditDomain(editDomain);
      viewer.setEditPartFactory(editPartFactory);
      
      figureCanvas.setVerticalScrollBarVisibility(FigureCanvas.AUTOMATIC);
      // Because the contents track both the viewport's width and height, rows stretch to the
      // visible width and only a vertical scrollbar can appear.
      figureCanvas.getViewport().setContentsTracksHeight(true);
      figureCanvas.getViewport().setContentsTracksWidth(true);
      
      ((Composite)viewer.getControl()).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }
    
    /**
     * Returns the dialog's selected users after a successful add. It returns an empty list if the
     * dialog is cancelled or the add fails. The view is refreshed in both the success and failure
     * cases.
     */
    protected List<User> addUsers()
    {
        AddProjectUsersDialog dlg = new AddProjectUsersDialog(getShell(), project);
        dlg.create();
        
        if(dlg.open()== Window.OK)
          {
            try
            {
                addUsersToProject(dlg.getSelectedUsers(), dlg.getSelectedRoles());
                refresh();
                return dlg.getSelectedUsers();
            }
            catch(Exception e)
            {
              RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
              refresh();
            }
          }
        return Collections.EMPTY_LIST;
    }
    
    private void addUsersToProject(final List<User> selectedUsers, final List<Role> roles)
    {

        // A null or empty selection does nothing and opens no progress dialog.
        if(selectedUsers == null || selectedUsers.size() == 0)
            return;
        
        try
        {
            ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(getShell());
            // fork=true runs the loop off the UI thread, and cancelable=false gives the user no
            // way to stop it partway.
            progressDialog.run(true, false, new IRunnableWithProgress()
            {
               public void run(IProgressMonitor progressMonitor)
               throws InvocationTargetException, InterruptedException
               {
                 // Total work equals the number of users, and each user that is added ticks one
                 // unit.
                 progressMonitor.beginTask(ExplorerMessages.UsersComposite_Adding_Users, selectedUsers.size());
                 
                 for(User user : selectedUsers)
                 {
                   progressMonitor.subTask(NLS.bind(ExplorerMessages.UsersComposite_Adding_User, user.getName()));
                   int code = UserOperationsUtil.addUserToProject(project.getRepository().getJFSRepository(), project.getURL().toString(), user.getUserId(), roles);
                   // A rejected add gives a status outside 2xx, or -1; it stops the loop like an
                   // exception does.
                   if (code < 200 || code >= 300) {
                     throw new InvocationTargetException(null, user.getUserId() + ": " + code); //$NON-NLS-1$
                   }
                   // Roles are stored on the local User only after the server has accepted the
                   // add. The project is refreshed after every single user.
                   user.setRoles(roles);
                   project.refresh();
                   
                   progressMonitor.worked(1);
                 }
               }
            });

        }
        catch(Exception e)
        {
            // Failures from any user stop the rest of the loop and are passed on to the caller.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Edit part for the whole list. Its model children are the User objects, so the factory
     * creates one UserEditPart per user. Their figures go into this part's UsersFigure, which is
     * GEF's default content pane.
     */
    public class UsersEditPart extends AbstractGraphicalEditPart 
    {

      public UsersEditPart(User[] models){
               
          setModel(models);

      }
      @Override
      protected void createEditPolicies() {
      }
    
      @Override
      protected IFigure createFigure() {
          return new UsersFigure();
          
      }
      
      @Override
      protected List<?> getModelChildren() {
      
          User[] users = (User[]) this.getModel();

          // Arrays.asList gives a fixed-size view over the model array rather than a new list.
          return Arrays.asList(users);
          
      }
  }
    
    /**
     * Vertical list background for the user rows. Stretching the minor axis makes each row span
     * the full width.
     */
    public class UsersFigure extends RectangleFigure{
          
          protected RectangleFigure contentsFigure;
          
          public UsersFigure(){
              super();
              
              setBackgroundColor(ColorConstants.listBackground);
              setFill(true);
              
              setOpaque(true);
              setOutline(false);
              
              ToolbarLayout layout = new ToolbarLayout();
              layout.setStretchMinorAxis(true);
              setLayoutManager(layout);
              
              contentsFigure = new RectangleFigure();
              
              contentsFigure.setBackgroundColor(ColorConstants.listBackground);
              contentsFigure.setFill(true);
              
              contentsFigure.setOpaque(true);
              contentsFigure.setOutline(false);
              
              contentsFigure.setLayoutManager(layout);
              
              // The empty contentsFigure takes index 0, so the user rows the edit part adds come
              // after it.
              add(contentsFigure, 0);
          }
          
          public RectangleFigure getContentsFigure(){
              return contentsFigure;
          }
     
          
  }

}
