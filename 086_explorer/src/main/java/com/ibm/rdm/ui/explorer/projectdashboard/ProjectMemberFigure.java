/*
 * A draw2d figure that shows one project member as an image slot above a wrapped name and the
 * label of the member's first role, drawn in gray. Its width comes from the widest role display
 * name across all repository roles, the 40-pixel image width and an 80-pixel minimum for long
 * names. That width goes to the parent's grid constraint on attach and to the preferred size on
 * every paint. Mouse motion is passed to the parent, and the hover figure is shown or hidden on
 * enter and exit. A double click opens an email action to the member with the project name as
 * subject.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.client.api.Role;
import com.ibm.rdm.draw2d.text.TextUtilities;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.ui.actions.IEmailProvider;
import com.ibm.rdm.ui.figures.UserHoverFigure;

import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.ParagraphTextLayout;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Image;

/**
 * This figure displays a project member image, name and role.
 * The Project Member summary figure makes use of this figure to display its
 * project members.
 * 
 *
 */
public class ProjectMemberFigure
    extends Figure
    implements MouseListener
{
    
    /**
     * Fixed size of the image slot and of any image set through setThumbnailImage; MIN_FIG_WIDTH
     * is the width used when a long name would not fit.
     */
    protected static final int MAX_USER_IMAGE_HEIGHT = 40;
    protected static final int MAX_USER_IMAGE_WIDTH = 40; 
    protected static final int MIN_FIG_WIDTH = 80;

    private Figure imageContainer;
    private FlowPage fPage;
    private ImageFigure icon;
    
    /**
     * Computed once in the constructor; it does not depend on this member's own roles.
     */
    private int longestRoleLength;
    private User user;
    private String projectName;
    
    private UserHoverFigure hoverFigure;
    
    public ProjectMemberFigure(User model, String projectName, ResourceManager resourceManager){
        this.user = model;
        
        this.projectName = projectName;
        
        setOpaque(true);
        //set up toolbar layout
        ToolbarLayout toolbarLayout = new ToolbarLayout(false);
        // A vertical toolbar layout with children centered across it, so the image sits above the
        // text.
        toolbarLayout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);


        //set up main figure
        this.setLayoutManager(toolbarLayout); 
        
        imageContainer = new Figure();
        imageContainer.setPreferredSize(MAX_USER_IMAGE_HEIGHT, MAX_USER_IMAGE_WIDTH);
        imageContainer.setLayoutManager(new BorderLayout());
        
        this.add(imageContainer);
        
        fPage = new FlowPage();
        
        TextFlow tFlow = new TextFlow(model.getName());
        // Soft word wrap lets the name break across lines within the figure width, which in turn
        // raises the height computed in paintFigure.
        tFlow.setLayoutManager(new ParagraphTextLayout(tFlow,ParagraphTextLayout.WORD_WRAP_SOFT));
        fPage.add(tFlow);
        
        //FIXME: will currently only supply the first role
        tFlow = new TextFlow("\n" + model.getRoles().get(0).getLabel()); //$NON-NLS-1$
        tFlow.setLayoutManager(new ParagraphTextLayout(tFlow,ParagraphTextLayout.WORD_WRAP_SOFT));
        tFlow.setForegroundColor(ColorConstants.gray);
        fPage.add(tFlow);
        
        fPage.setHorizontalAligment(PositionConstants.CENTER);
        
        this.add(fPage);        

        longestRoleLength = calculateLongestRoleLength();
        
        this.addMouseListener(this);
		// The hover figure is the tooltip; the motion listener below only toggles its visibility
		// and forwards each event to the parent figure.
		hoverFigure = new UserHoverFigure(user, resourceManager);
		this.setToolTip(hoverFigure);
		this.addMouseMotionListener(new MouseMotionListener() {
			
			public void mouseMoved(MouseEvent me) {
				getParent().handleMouseMoved(me);
			}
			
			public void mouseHover(MouseEvent me) {
				getParent().handleMouseHover(me);
			}
			
			public void mouseExited(MouseEvent me) {
				hoverFigure.setVisible(false);
				getParent().handleMouseExited(me);
			}
			
			public void mouseEntered(MouseEvent me) {
				hoverFigure.setVisible(true);
				getParent().handleMouseEntered(me);
			}
			
			public void mouseDragged(MouseEvent me) {
				getParent().handleMouseDragged(me);
			}
		});
        
    }

    /**
     * Return the longest role length for the corresponding label
     * 
     * @return
     */
    public static int calculateLongestRoleLength(){
    	
        int longestLength = 0;
        for(Repository.Role role : Repository.Role.values()){
            Dimension dimensions = TextUtilities.INSTANCE.getTextExtents(role.getDisplayName(), JFaceResources.getDefaultFont());
            longestLength = Math.max(longestLength, dimensions.width);
        }
        
        return longestLength;
        
    }
    
    /**
     * For example, with roles at most 60 wide the base is max(60, 40) = 60; a 120-pixel name then
     * exceeds 60, and 60 is under 80, so 80 is returned. With roles 90 wide, 90 is returned even
     * for a longer name, because the minimum no longer applies.
     */
    public int getFigureWidth(){
        //return the largest of (longestRoleLength,MAX_USER_IMAGE_WIDTH)...
        int width = Math.max(longestRoleLength, MAX_USER_IMAGE_WIDTH);
        //but not if a name overrides that width...
        Dimension nameDimensions = TextUtilities.INSTANCE.getTextExtents(user.getName(), JFaceResources.getDefaultFont());
        if(nameDimensions.width > width && width < MIN_FIG_WIDTH){
            width = MIN_FIG_WIDTH;
        }
        
        return width; 
    }
    
    public void setParent(IFigure p) {
    	super.setParent(p);
    	// Detaching from a parent sets no constraint. On attach, the parent receives a top-aligned
    	// grid constraint whose width hint is the computed figure width.
    	if (p == null) {
    		return;
    	}
    	GridData gridData = new GridData();
    	gridData.verticalAlignment = GridData.BEGINNING;
    	gridData.widthHint = getFigureWidth();
    	p.setConstraint(this, gridData);
    }
    
    @Override
    protected void paintFigure(Graphics graphics) {
    	// The preferred size is recalculated on every paint: width as above, height as the
    	// 40-pixel image slot plus the flow page height when wrapped at that width.
    	int width = getFigureWidth();
    	Dimension preferredSize = fPage.getPreferredSize(width, -1);
    	setPreferredSize(width, MAX_USER_IMAGE_HEIGHT+preferredSize.height);
    	super.paintFigure(graphics);
    }
    
    /**
     * Sets the thumbnail image displayed on the project member figure
     * @param image
     */
    public void setThumbnailImage(Image image){
        // The image always reports a 40x40 preferred size whatever its real size. Each call adds
        // another image figure to the container's center rather than replacing the current one.
        icon = new ImageFigure(image) {
                public Dimension getPreferredSize(int wHint, int hHint) {
                    return new Dimension(MAX_USER_IMAGE_WIDTH, MAX_USER_IMAGE_HEIGHT);
                }
        };
        
        imageContainer.add(icon, BorderLayout.CENTER);
    }

    
    /**  
    * {@inheritDoc}
    */
    public void mouseDoubleClicked(MouseEvent me) {
        //fire off a new mailto editor
        IEmailProvider action = Platform.getAdapterManager().getAdapter(user.getProject().getRepository(), IEmailProvider.class);
		action.setSubject(projectName);
		action.addToUser(user);
        
        if(action.isEnabled()){
            action.run();
        }
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.draw2d.MouseListener#mousePressed(org.eclipse.draw2d.MouseEvent)
     * @category MouseListener
     */
    public void mousePressed(MouseEvent me) {
        
    }
    

    public void mouseReleased(MouseEvent me) {
        
    }
    
}
