/*
 * Supplies the users part of the project dashboard. addSection builds a UsersComposite and loads
 * the add-user icon, and the other methods delegate to that composite or read the stored project,
 * so addSection must run before addListener, refresh or createSectionButtons. When the project
 * grants the named permission, createSectionButtons adds a clickable icon. Its click lets the
 * composite add users and, when any were chosen, broadcasts them through the project's
 * MemberChangeListener as an addition.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.projectsection.IProjectSectionChangeListener;
import com.ibm.rdm.ui.explorer.projectsection.IProjectSectionProvider;
import com.ibm.rdm.ui.explorer.projectsection.MemberChangeListener;
import com.ibm.rdm.ui.widget.ICustomSectionContainer;

import java.util.List;

import org.eclipse.draw2d.Cursors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class UsersSection extends IProjectSectionProvider {

    private static final String NAME = ExplorerMessages.UsersSection_0;
    private static final int ORDER = 2;
    /**
     * Static, so every instance shares one icon, and each addSection call replaces it with a newly
     * created image.
     */
    private static Image newUserImage;
    private UsersComposite usersComposite;
    private Project project;
    
    @Override
    public Composite addSection(Composite parent, ICustomSectionContainer container, Project project) {
        usersComposite = new UsersComposite(parent, container, SWT.NONE, project);
        ResourceManager lrm = new LocalResourceManager (JFaceResources.getResources ());
        newUserImage = lrm.createImage(Icons.NEW_USER);
        this.project = project;
        return usersComposite;
    }

    @Override
    public void addListener(IProjectSectionChangeListener listener){
        usersComposite.addIProjectSectionChangeListener(listener);
    }

    @Override
    public void refresh() {
        usersComposite.refresh();
    }

    @Override
    public void createSectionButtons(Composite parent) {
        // Without this permission no button is created at all, and the parent is left empty.
        boolean canModUsers = project.getPermission("com.ibm.team.process.server.saveProjectArea/report").getIsAllowed();
        if(canModUsers) {
            Label newUser = new Label(parent, SWT.RIGHT);
            newUser.setToolTipText(ExplorerMessages.UsersComposite_2);
            newUser.setImage(newUserImage);     
            newUser.setBackground(newUser.getParent().getBackground());
            newUser.setCursor(Cursors.HAND);
            newUser.addMouseListener(new MouseAdapter() {
                public void mouseUp(MouseEvent e) {
                    // addUsers returns the users picked, and an empty list means nothing was
                    // added, so no notification is sent. The false flag tells each listener's
                    // overviewInputChanged that these users were added rather than deleted, and
                    // MemberChangeListener drops any listener that throws while handling it.
                    List<User> selectedUsers = usersComposite.addUsers();
                    if(!selectedUsers.isEmpty()) {
                        MemberChangeListener.getInstance(project).notifyProjectSectionListeners(selectedUsers, false);
                    }
                }
            });
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getOrder() {
        return ORDER;
    }
    

}
