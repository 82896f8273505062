/*
 * Shows a repository diagram embedded in rich text as a rounded box. Its header holds a clickable
 * title and a hidden loading label, and the diagram image sits in the content pane below.
 * addNotify registers imageListener with ImageService, hooks a dispose listener on the viewer
 * control and shows any image the service already holds. After that, newImageAvailable updates the
 * figure on the UI thread. removeNotify unregisters both listeners and releases the current image
 * through setImageDescriptor(null). When no full-size image exists, the whole box is replaced by a
 * broken reference figure.
 */
package com.ibm.rdm.ui.richtext.ex.figures;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.figures.ActionFigureConfigurator;
import com.ibm.rdm.ui.gef.figures.BrokenReferenceFigure;
import com.ibm.rdm.ui.gef.figures.ExLabel;
import com.ibm.rdm.ui.image.IImageListener;
import com.ibm.rdm.ui.image.ImageBundle;
import com.ibm.rdm.ui.image.internal.ImageService;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.figures.DeferredImageFigure;
import com.ibm.rdm.ui.richtext.figures.ImageTypeFlowAdapter;
import com.ibm.rdm.ui.richtext.figures.ResizableImageFigure;
import com.ibm.rdm.ui.richtext.fonts.FontPreferences;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class EmbeddedDiagramFigure extends ImageTypeFlowAdapter {
	protected ImageType model;
	protected EditPartViewer viewer;
	protected DiagramEmbedFigure embedFig;
	protected ExLabel resourceLabel;
	protected IFigure headerFig;
	protected ExLabel loadingFigure;
	protected ResizableImageFigure imgFig;
	protected ImageDescriptor descriptor;
	protected IFetchPropertiesHelper fetchPropertiesHelper;
	
	/**
	 * Removes the image listener when the viewer control is disposed, which covers the case where
	 * removeNotify has not run.
	 */
	private DisposeListener disposeListener = new DisposeListener() {
		public void widgetDisposed(DisposeEvent e) {
			ImageService.getService().removeImageListener(imageListener);
		}
	};
	
	protected IImageListener imageListener = new IImageListener() {
		public boolean imageStale(URI targetURI) {
			// Returns true only for this figure's own model URI.
			return model.getUri().equals(targetURI);
		}
		
		public void newImageAvailable(URI targetURI,final ImageBundle imageBundle) {			
			if (model.getUri().equals(targetURI)) {

				// The update is posted with asyncExec so that figure changes run on the SWT UI
				// thread, whichever thread delivered the image.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {								
						updateFigure(imageBundle);

						// The title is fetched again here, replacing the one set in the
						// constructor.
						resourceLabel.setText(fetchDiagramTitle());

						setLoading(false);
					}
				});
			}
		}
	};

	private URLRedirector urlRedirector;
	
	public EmbeddedDiagramFigure(ImageType model, EditPartViewer viewer, Image embedIcon, IFetchPropertiesHelper fetchPropertiesHelper, URLRedirector urlRedirector) {
		this.model = model;
		this.viewer = viewer;
		this.urlRedirector = urlRedirector;
		this.fetchPropertiesHelper = fetchPropertiesHelper;
		
		setLayoutManager(new StackLayout());
	
		
		embedFig = new DiagramEmbedFigure();		
		embedFig.setFont(FontPreferences.getInstance().getBodyFont());
		headerFig = embedFig.addHeaderFigure();		
		headerFig.add(resourceLabel = new ExLabel());		
						
		IAction openAction = new Action() {
			public void run() {
				// The wait cursor is shown while the editor opens and is reset to null afterwards.
				viewer.setCursor(Cursors.WAIT); 
				EditorInputHelper.openEditor(model.getUri());
				viewer.setCursor(null);
			}		
		};
		
		// This call creates loadingFigure. setLoading dereferences it without a check, so this
		// call must run before any setLoading call.
		headerFig.add(getLoadingFigure());
		
		openAction.setToolTipText(Messages.Open_Tooltip_Text);
		// The configurator turns resourceLabel into a link that runs openAction: coloured text,
		// with an underline and hand cursor while hovered and the arrow cursor afterwards.
		new ActionFigureConfigurator<ExLabel>(resourceLabel , openAction, viewer) {
			protected void configureActionFigure(ResourceManager mgr) {
				super.configureActionFigure(mgr);
				fig.setForegroundColor(ColorConstants.menuBackgroundSelected);
			}
			
			protected void showRolloverEffect() {
				fig.setUnderline(true);
				EmbeddedDiagramFigure.this.setCursor(Cursors.HAND);
			}
			
			protected void hideRolloverEffect() {
				fig.setUnderline(false);
				EmbeddedDiagramFigure.this.setCursor(Cursors.ARROW);
			}
		};
		
		resourceLabel.setText(fetchDiagramTitle());
		resourceLabel.setIcon(embedIcon);
		resourceLabel.setTextAlignment(PositionConstants.BOTTOM);
		
		// The image figure starts empty; setImageDescriptor fills it once an image arrives.
		imgFig = new DeferredImageFigure(getResourceManager());
		
		embedFig.getContentPane().add(imgFig);
		
		add(embedFig);
		
		setCursor(Cursors.ARROW);
	}


	
  public IFigure getLoadingFigure() {
    // The label is created lazily on the first call, starts hidden and is reused afterwards.
    if (loadingFigure == null) {
    	loadingFigure = new ExLabel();
    	loadingFigure.setText(RDMUIMessages.Loading);
    	loadingFigure.setVisible(false);
    	loadingFigure.setForegroundColor(ColorConstants.gray);
    	loadingFigure.setTextAlignment(PositionConstants.BOTTOM);
    }
    
    return loadingFigure;
  }

  public void setLoading(boolean loading) {
  	loadingFigure.setVisible(loading);
  }

	public void addNotify() {
		super.addNotify();
				
		ImageService.getService().addImageListener(imageListener);
		viewer.getControl().addDisposeListener(disposeListener);
		// An image the service already holds for the URI is shown at once; otherwise the figure
		// waits for the listener.
		ImageBundle bundle = ImageService.getService().getCurrentImage(model.getUri(), urlRedirector);
		
		if( bundle != null )
		  updateFigure(bundle);
		
	}
		
	public void removeNotify() {
		viewer.getControl().removeDisposeListener(disposeListener);
		ImageService.getService().removeImageListener(imageListener);
		
		super.removeNotify();		
		// Passing null destroys the current image in the resource manager and clears the image
		// figure.
		setImageDescriptor(null);
	}	
	
	public IFigure getHeaderFigure() {
		return headerFig;
	}
	
	public ResizableImageFigure getImageFigure() {
		return imgFig;
	}	
	
	protected ResourceManager getResourceManager() {
		return viewer.getResourceManager();
	}
	
	public void setImageDescriptor(ImageDescriptor desc) {
		// Returning early for the same descriptor avoids destroying and recreating an image that
		// is still shown.
		if (descriptor == desc) return;
		
		if (descriptor != null)
			getResourceManager().destroyImage(descriptor);
		descriptor = desc;

		Image img = null;
		if (descriptor != null) { 
			try {
				img = getResourceManager().createImage(descriptor);
			}
			catch (DeviceResourceException e) {}
		}
		
		imgFig.setImage(img);		
		setLoading(false);
	}
	
	protected IFigure createBrokenReferenceFigure() {
		BrokenReferenceFigure bfig = new BrokenReferenceFigure();					

		// The last URI segment names the missing diagram in the error message.
		String name = model.getUri().lastSegment();
		bfig.setErrorMessage(NLS.bind(com.ibm.rdm.ui.richtext.ex.Messages.EmbeddedDiagramEditPart_Not_found, com.ibm.rdm.ui.richtext.ex.Messages.EmbeddedDiagramEditPart_diagram,name));
		
		return bfig;
	}	

	protected String fetchDiagramTitle() {
		String name = null;
		Entry entry = fetchPropertiesHelper.fetch(model.getUri());
		if (entry != null)
			name = entry.getProperty(ResourceProperties.NAME);
		if (name == null)
			name = model.getUri().lastSegment();
		return name;
	}
  
  protected void updateFigure(ImageBundle imageBundle) {
    if( imageBundle.getFullsize() == null ) {
      // no full-size image: show the broken reference instead
      removeAll();
      // removeAll also takes out the embed box, so the header and title are gone after this.
      add(createBrokenReferenceFigure()); 
    } else {
      setImageDescriptor(imageBundle.getFullsize());
    }
  }
	
}
