/*
 * Builds the dashboard section that shows the current repository user: a heading, a 45 by 45
 * picture slot and a column with name, user id and e-mail. createFigure lays out the section at
 * once and puts a text placeholder in the picture slot. It then calls loadUserImage, which
 * schedules a background job. That job looks up the user's photo, falls back to the default user
 * icon, and hands the finished image figure to the UI thread. There, setImageFigure swaps it in at
 * index 0 of the row held in userContent.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardColorConstants;
import com.ibm.rdm.ui.explorer.userdashboard.figures.EMailFigure;
import com.ibm.rdm.ui.explorer.userdashboard.figures.RightColumnSectionFigure;
import com.ibm.rdm.ui.explorer.userdashboard.figures.SectionContent;
import com.ibm.rdm.ui.explorer.userdashboard.figures.SectionFigure;
import com.ibm.rdm.ui.explorer.userdashboard.util.UserDashboardUtil;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class UserInformationEditPart extends DashboardRefreshEditpart {

    /**
     * Horizontal row holding the picture slot at index 0 and the details column after it; it stays
     * null when no user is found, and in that case no image load is started.
     */
    private Figure userContent;
    
    private Repository repo;
    
    public UserInformationEditPart(Repository repo) {
        this.repo = repo;
    }

    protected IFigure createFigure() {
        
        // The bold header font is derived from the parent's figure, so this part must already be
        // attached to a parent edit part when its figure is created.
        IFigure figure = ((GraphicalEditPart) getParent()).getFigure();
        Font sectionHeaderFont = UserDashboardUtil.getBoldFont(figure, getViewer().getResourceManager());
        SectionFigure sectionFigure = new RightColumnSectionFigure(this, ExplorerMessages.UserInformationEditPart_0, sectionHeaderFont);
        
        RepositoryUtil.RepositoryUser user = UserDashboardUtil.getUser(repo);
        // With no user to show, the section holds only a message label, no picture job is
        // scheduled, and userContent stays null.
        if (user == null) {
            Label label = new Label(ExplorerMessages.UserInformationEditPart_1);
            label.setTextAlignment(PositionConstants.LEFT);
            label.setLabelAlignment(PositionConstants.LEFT);
            sectionFigure.getSectionContents().add(label);
            return sectionFigure;
        }
        
        SectionContent content = sectionFigure.getSectionContents();
        content.setBorder(new MarginBorder(5));
        
        userContent = new Figure();
        
        ToolbarLayout layout = new ToolbarLayout(true);
        userContent.setLayoutManager(layout);
        
        // Placeholder for the picture slot; its preferred size is fixed at 45 by 45, the same size
        // that fetchUserImage requests for the photo that later replaces it.
        Label figureLabel = new Label(ExplorerMessages.UserInformationEditPart_2)  {
            public Dimension getPreferredSize(int wHint, int hHint) {
                return new Dimension(45, 45);
            }
        };
        figureLabel.setLabelAlignment(PositionConstants.CENTER);
        figureLabel.setBorder(getImageBorder());
        // The placeholder must be child 0 of userContent before loadUserImage runs, because
        // setImageFigure replaces whatever sits at index 0.
        userContent.add(figureLabel);

        // set the user image asynchronously, since it can be expensive
        loadUserImage();
        
        
        Figure userDetails = new Figure();
        userDetails.setBorder(new MarginBorder(0, 5, 0, 0));
        
        layout = new ToolbarLayout();
        layout.setSpacing(1);
        userDetails.setLayoutManager(layout);
        
        // Name and user id are percent-decoded with the EMF URI decoder before display; the e-mail
        // address is passed through unchanged.
        String name = URI.decode (user.getName());
        String username = URI.decode (user.getUserId());

        // The name is rendered as a link-styled e-mail figure that targets the user's address,
        // while the user id below it is plain text.
        IFigure nameFigure = getEmailFigure(ExplorerMessages.UserInformationEditPart_3, name, user.getEmail(), sectionHeaderFont);
        userDetails.add(nameFigure);
        
        IFigure userIdFigure = getValueFigure(ExplorerMessages.UserInformationEditPart_4, username, sectionHeaderFont);
        userDetails.add(userIdFigure);
        
        IFigure emailFigure = getEmailFigure(ExplorerMessages.UserInformationEditPart_5, user.getEmail(), user.getEmail(), sectionHeaderFont);
        userDetails.add(emailFigure);
        
        userContent.add(userDetails);
        
        content.add(userContent);
        return sectionFigure;
    }

    private IFigure getEmailFigure(String label, String text, String email, Font headerFont) {
        Figure figure = new Figure();
        figure.setLayoutManager(new ToolbarLayout(true));
        
        Label figureLabel = new Label(label);
        figureLabel.setTextAlignment(PositionConstants.LEFT);
        figureLabel.setLabelAlignment(PositionConstants.LEFT);
        figureLabel.setFont(headerFont);
        figure.add(figureLabel);
        
        EMailFigure emailFig = new EMailFigure(text, email, new String(), this.getViewer().getControl(), this.getViewer().getResourceManager(), repo);
        emailFig.setForegroundColor(getViewer().getResourceManager().createColor(UserDashboardColorConstants.SECTION_TEXT_BLUE_FONT));
        figure.add(emailFig);
        
        return figure;
    }  
    
    private IFigure getValueFigure(String label, String text, Font headerFont) {
        Figure figure = new Figure();
        figure.setLayoutManager(new ToolbarLayout(true));
        
        Label figureLabel = new Label(label);
        figureLabel.setTextAlignment(PositionConstants.LEFT);
        figureLabel.setLabelAlignment(PositionConstants.LEFT);
        figureLabel.setFont(headerFont);
        figure.add(figureLabel);
        
        figureLabel = new Label(text);
        figure.add(figureLabel);
        
        return figure;
    }      

    
    /**
     * Children of this edit part add their figures into the section body rather than to the
     * section figure itself.
     */
    public IFigure getContentPane() {
        return ((SectionFigure) getFigure()).getSectionContents();
    }
    
    // kick off a job to load the user image
    protected void loadUserImage() {
        // Runs on a worker thread; the job always reports OK, even when no photo could be fetched
        // and the default image is used instead.
        Job imageJob = new Job("Load User Image") {
            protected IStatus run(IProgressMonitor monitor) {
                doLoadUserImage();
                return Status.OK_STATUS;
            }
        };
        imageJob.schedule();
    }

    // called to load the user image asynchronously
    private void doLoadUserImage() {
        // Looks the user up again by the repository's own user id to get the photo path; a missing
        // user or a missing photo both fall through to the default user icon.
        RepositoryUtil.RepositoryUser repoUser = RepositoryUtil.getInstance().getUser(repo, repo.getUserId());
        Image image = null;
        if (repoUser != null) {
          image = fetchUserImage(repoUser); 
        }
        if (image == null) {
          image = getViewer().getResourceManager().createImage(Icons.DEFAULT_USER_IMAGE);
        }
        final ImageFigure imageFigure = new ImageFigure(image); 
        imageFigure.setBorder(getImageBorder());
        // Figure trees are changed only on the UI thread, so the swap is posted to the default
        // display instead of being done from the job.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                setImageFigure(imageFigure);
            }
        });
    }
    
    // to be called (on the UI thread) to set the actual image on the figure 
    protected void setImageFigure(ImageFigure imageFigure) {
        // Drops the placeholder, or an earlier image, at index 0 and inserts the new image figure
        // in the same slot, ahead of the details column.
        userContent.getChildren().remove(0);
        userContent.add(imageFigure, 0);
    }
    
    private Image fetchUserImage(RepositoryUtil.RepositoryUser user) {
        ResourceManager manager = getViewer().getResourceManager();
        try {
            // Requests the photo scaled to 45 by 45; a null descriptor and an IOException both
            // yield null, so the caller substitutes the default image.
            ImageDescriptor imd = com.ibm.rdm.ui.explorer.icons.Icons.getJRSUserImage(user.getPhotoPath(), repo, 45, 45);
          if(null == imd){
            return null;
          }
            return manager.createImage(imd);
        } catch (IOException e) {
        }
        return null;
    }
    
    /**
     * Builds a fresh one-pixel border in the user-image colour on each call; it is used for both
     * the placeholder and the loaded image.
     */
    private Border getImageBorder() {
        LineBorder imageBorder = new LineBorder(1);
        imageBorder.setColor(getViewer().getResourceManager().createColor(UserDashboardColorConstants.USER_IMAGE_BORDER));
        return imageBorder;
    }
}
