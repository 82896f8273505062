package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.cache.DefaultCache;
import com.ibm.rdm.ui.utils.UserImageUtil;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * Figure to render the header of a comment figure with a gradient background.
 */
public class GradientHeaderFigure extends Figure {
	
	/**
	 * Created with a null device and never disposed, so it lives as long as the class.
	 */
	public static final Color GRADIENT_TOP_COLOR = new Color(null, 246, 246,246);
	public static final Color GRADIENT_BOTTOM_COLOR = ColorConstants.white;
	// scaled user images, keyed by user id
	private static DefaultCache<String, ImageDescriptor> scaledImageDescriptors = new DefaultCache<String, ImageDescriptor>(128);
	
	public GradientHeaderFigure() {
		
		setOpaque(false);
		
		// remove margin
		setBorder(new MarginBorder(0, 0, 0, 0));
		
		// vertically align the contents of the header
		ToolbarLayout layout = new ToolbarLayout();
        layout.setVertical(true);
        setLayoutManager(layout);
        
	}


	/**
	 * Creates and adds an ImageFigure containing the user's photo.
	 * @param parent the figure the image is added to
	 */
	public static void createUserImageFigure(Figure parent, Comment comment, ResourceManager resourceManager)
	{
		ImageFigure picture = new ImageFigure();
		setUserImage(comment, picture, resourceManager);
		picture.setBorder( new LineBorder(ColorConstants.black));
		parent.add(picture);
	}

	/**
	 * Falls back to the default image when there is no photo or it cannot be decoded.
	 */
	private static ImageDescriptor getUserImage(User user)
	{
		if (user.getPhoto() == null)
			return com.ibm.rdm.ui.Icons.DEFAULT_USER_IMAGE;

		ImageData data = UserImageUtil.INSTANCE.getUserImage(user);
		if (data == null)
			return com.ibm.rdm.ui.Icons.DEFAULT_USER_IMAGE;

		ImageDescriptor person = ImageDescriptor.createFromImageData(data);
		if (person == null)
			return com.ibm.rdm.ui.Icons.DEFAULT_USER_IMAGE;

		return person;
	}

	/**
	 * Asynchronously sets the comment author's image, scaled to 20x20, on the given figure.
	 */
	public static void setUserImage(final Comment comment, final ImageFigure picture, final ResourceManager rm) {
		
		// Runs later on the UI thread, so the picture stays blank until the image is set.
		Display.getDefault().asyncExec(
				new Runnable() 
				{
					public void run() {
						// get photo
						ImageDescriptor person = scaledImageDescriptors.get(comment.fromUser.getUserId());
						if (person == null) 
						{
							person = getUserImage(comment.fromUser);
							// scale the image
							person = ImageDescriptor.createFromImageData(person.getImageData().scaledTo(20, 20));
							scaledImageDescriptors.put(comment.fromUser.getUserId(), person);
						}
						
						// Apply image
						picture.setImage(rm.createImage(person));
					}
				});
	}


	@Override
	protected void paintFigure(Graphics g) {
		super.paintFigure(g);
		
		g.setForegroundColor(GRADIENT_TOP_COLOR);
		g.setBackgroundColor(GRADIENT_BOTTOM_COLOR);
		// Fills from the light grey top to white at the bottom over the whole figure.
		g.fillGradient(getBounds(), true);
	}
}
