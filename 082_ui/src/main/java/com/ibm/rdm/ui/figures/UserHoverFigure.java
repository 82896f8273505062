package com.ibm.rdm.ui.figures;

import com.ibm.rdm.client.api.Role;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.cache.DefaultCache;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.utils.UserImageUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.AbstractBackground;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Hover figure showing a user's image, name, project and roles
 */
public class UserHoverFigure extends Figure {

    public static final int MAX_USER_IMAGE_WIDTH = 50;
	public static final int MAX_USER_IMAGE_HEIGHT = 50;

	// background gradient
	private static final RGB GRADIENT_TOP_COLOR = new RGB(216, 224, 240);
    private static final Color GRADIENT_BOTTOM_COLOR = ColorConstants.white;
    private static final boolean GRADIENT_VERTICAL = true;
    
    /**
     * Cache capacity comes from a system property read once at class load, defaulting to 40; a
     * non-numeric value makes class initialization fail with NumberFormatException.
     */
    private static int MAX_CACHE_ENTRIES = Integer.parseInt(System.getProperty("rrc.userhoverfigureimages.cache.size", "40")); //$NON-NLS-1$ //$NON-NLS-2$

    /** 
     * Scaled copies of the displayed image descriptors, shared across all
     * instances of this class.
     */
    private static Map<ImageDescriptor,ImageDescriptor> scaledImageDescriptors = new HashMap<ImageDescriptor, ImageDescriptor>();

    private ImageFigure picture;
    private Label name, project, role;
    private ResourceManager resourceManager;
    private User user;
    // cannot load the user image immediately; load it once the figure is laid out
    private boolean needToLoadImage;
    
	/**
	 * creates a new user hover on the figure
	 * 
	 * @param user
	 */
	public UserHoverFigure(User user, ResourceManager resourceManager) {
		super();
		this.resourceManager = resourceManager;
		this.user = user;
		
        BorderLayout layout = new BorderLayout();
        layout.setHorizontalSpacing(6);
		setLayoutManager(layout);
		
		// The gradient is installed as a border so its insets also give a 6-pixel margin on every
		// side around the content.
		Border b = new GradientBackground(resourceManager.createColor(GRADIENT_TOP_COLOR), GRADIENT_BOTTOM_COLOR, GRADIENT_VERTICAL); 
		setBorder(b);
		setOpaque(true);
		
        // initialize the user image if any exists
        picture = new ImageFigure();
        // With no photo URL the default image is final and no loading is scheduled.
        if (user.getPhoto() == null) {
            setUserImage(Icons.DEFAULT_USER_IMAGE);
        } else {
            ImageDescriptor cachedImageDescriptor = getCachedUserImage();
            if (cachedImageDescriptor == null) {
                setUserImage(Icons.DEFAULT_USER_IMAGE);
                // The image is fetched only on the first layout, so construction never waits on
                // the server.
                needToLoadImage = true;
            } else {
                setUserImage(cachedImageDescriptor);
                needToLoadImage = false;
            }
        }
		
		Figure container = new Figure();
		container.setLayoutManager(new ToolbarLayout());
		
		name = new Label(user.getName());
		name.setForegroundColor(ColorConstants.black);
		name.setLabelAlignment(PositionConstants.LEFT);
		
		// getFontData returns copies, so bolding and resizing them here leaves the shared default
		// font untouched.
		FontData[] fDatas = JFaceResources.getDefaultFont().getFontData();
		for (FontData fData : fDatas) {
			fData.setStyle(fData.getStyle() | SWT.BOLD);
			fData.setHeight(9);
		}
		
		// The font is created through the resource manager, which owns it and disposes it with the
		// other resources.
		name.setFont(resourceManager.createFont(FontDescriptor.createFrom(fDatas)));
		
		container.add(name);
		
		// The project line is only added when the user has a project.
		if(user.getProject() != null){
			project = new Label(RDMUIMessages.UsersHoverProject + user.getProject().getName());
			project.setForegroundColor(ColorConstants.black);
			project.setLabelAlignment(PositionConstants.LEFT);
			container.add(project);
		}
		
		List<Role> roles = user.getRoles();
		if(roles != null){
			String roleNames = ""; //$NON-NLS-1$
			// Role labels are joined with ", " and no trailing separator; an empty list still adds
			// a role line with no names after the prefix.
			for (int i = 0; i < roles.size(); i++) {
				roleNames += roles.get(i).getLabel();
				if(i+1 != roles.size())
					roleNames += ", "; //$NON-NLS-1$
			}
		
			role = new Label(RDMUIMessages.UsersHoverRole + roleNames);
			role.setForegroundColor(ColorConstants.black);
			role.setLabelAlignment(PositionConstants.LEFT);
			container.add(role);
		}
		
		add(picture, BorderLayout.LEFT);
		add(container, BorderLayout.CENTER);
	}
	
	/*
	 * Retrieves a cached copy of the user's image (if any).
	 * The cache is shared across every instance of a UserHoverFigure, so this call is 
	 * not guaranteed to return a non-null result even if getJRSUserImage() has already
	 * been called.
	 */
    private ImageDescriptor getCachedUserImage() {
        // Keyed by photo URL, so users sharing a URL share one cached image.
        String urlString = user.getPhoto();
        return userImageCache.get(urlString);
    }
	
    @Override
    protected void layout() {
    	super.layout(); 
    	// The flag stays true until the background job finishes, so each layout before then
    	// schedules another job.
    	if (needToLoadImage) {
    		loadUserImage();
    	}
    }
    
    /**
     * Attempt to load the user's image if any exists.
     * If any image is retrieved successfully, setUserImage() is called on the 
     * retrieved image.
     */
    protected void loadUserImage() {
        ImageDescriptor cachedUserImage = getCachedUserImage();
        if (cachedUserImage == null) {
            Job job = new Job(RDMUIMessages.UserHoverFigure_Load_User_Image) {
                // Runs off the UI thread; widget changes must go through the display thread.
                protected IStatus run(IProgressMonitor monitor) {
                    doLoadUserImage();
                    // Cleared even when the fetch failed, so a failed load is not retried and the
                    // default image remains.
                    needToLoadImage = false;
                    return Status.OK_STATUS;
                }
            };
            job.schedule();
        } else {
            setUserImage(cachedUserImage);
            needToLoadImage = false;
        }
    }

    private void doLoadUserImage() {
        ImageDescriptor image = fetchUserImage(user);
        if (image != null) {
            // The figure may only be changed on the UI thread, hence asyncExec.
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    setUserImage(image);
                }
            });
        }
    }

    /**
	 * Fetches the user's image, or null if it cannot be retrieved.
	 * The size we're using is much larger than the intended display size,
	 * so that we have some allowance for anti-aliasing.
	 */
	private ImageDescriptor fetchUserImage(User user) {
		ImageDescriptor image;
		try {
		    // 72x72 is larger than the 50x50 display size; setUserImage scales down again. A user
		    // without a project has no repository to fetch the image from, so none is fetched.
		    image = user.getProject() == null ? null : getJRSUserImage(user, user.getProject().getRepository(), 72, 72);
		} catch (IOException e) {
			image = null; 
		}
		return image;
	}
	
    /*
     * Cache is shared across all instances of this class to cut down on number
     * of server requests.
     */
    private static DefaultCache<String,ImageDescriptor> userImageCache =
        new DefaultCache<String, ImageDescriptor>(MAX_CACHE_ENTRIES); 

	/**
	 * Retrieves the image for a user
	 * 
	 * @param user a user
	 * @return an ImageDescriptor for the user's image
	 * @throws IOException if the image cannot be retrieved
	 */
    public static ImageDescriptor getJRSUserImage(User user, Repository repo) throws IOException {
        // -1 for both dimensions means keep the image at its fetched size.
        return getJRSUserImage(user, repo, -1, -1);
    }

    /**
     * Retrieves the image for a user
     * 
     * @param user a user
     * @return an ImageDescriptor for the user's image
     * @throws IOException if the image cannot be retrieved
     */
    public static ImageDescriptor getJRSUserImage(User user, Repository repo, int widthScale, int heightScale) throws IOException {
    	
    	String urlString = user.getPhoto();
        // The cache key ignores the requested size, so whichever size was fetched first for a URL
        // is returned for every later call.
        ImageDescriptor cachedImageDescriptor = userImageCache.get(urlString);
        if (cachedImageDescriptor == null) {
            ImageData data = UserImageUtil.INSTANCE.getUserImage(user);
            // Scaling happens only when both dimensions are given; one -1 leaves the image
            // unscaled.
            if (widthScale != -1 && heightScale != -1) {
                data = data.scaledTo(widthScale, heightScale);
            }
            cachedImageDescriptor = ImageDescriptor.createFromImageData(data);
            userImageCache.put(urlString, cachedImageDescriptor);
        }
        
        return cachedImageDescriptor;	
    }
	
	/**
	 * Sets the current user image
	 * @param image The image
	 */
	public void setUserImage(ImageDescriptor image) {
		// Keyed by descriptor identity across all instances and never pruned, so every distinct
		// source image stays in this map.
		ImageDescriptor scaledID = scaledImageDescriptors.get(image);
		if (scaledID == null) {
			// Always forced to 50x50, ignoring the aspect ratio of the source.
			scaledID = ImageDescriptor.createFromImageData(image.getImageData().scaledTo(MAX_USER_IMAGE_WIDTH, MAX_USER_IMAGE_HEIGHT));
			scaledImageDescriptors.put(image, scaledID);
		}
		// The resource manager owns the created image and disposes it, not this figure.
		Image img = resourceManager.createImage(scaledID);
		picture.setImage(img);
	}
	
	/**
	 * Paints a two-colour gradient over the figure's full bounds and supplies fixed insets for the
	 * layout.
	 */
	private class GradientBackground extends AbstractBackground {

		private static final int DEFAULT_INSET = 6;

		private Insets insets;
		private Color c1;
		private Color c2;
		private boolean vertical;

		public GradientBackground (Color c1, Color c2, boolean vertical, int t, int l, int b, int r) {
			this.insets = new Insets(t, l, b, r);
			this.c1 = c1;
			this.c2 = c2;
			this.vertical = vertical;
		}
		
		public GradientBackground (Color c1, Color c2, boolean vertical) {
			this (c1, c2, vertical, DEFAULT_INSET, DEFAULT_INSET, DEFAULT_INSET, DEFAULT_INSET);
		}
		
		@Override
		public void paintBackground(IFigure figure, Graphics graphics, Insets insets) {
			// fillGradient draws from the foreground to the background colour, so both are set on
			// the figure before filling; c1 is the top colour when vertical.
			UserHoverFigure.this.setForegroundColor(c1);
			UserHoverFigure.this.setBackgroundColor(c2);
			graphics.fillGradient(figure.getBounds(), vertical);
		}
		
		public Insets getInsets (IFigure figure) {
			return insets;
		}
	}
	
}
