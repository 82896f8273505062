/*
 * Shows a rich-text image whose descriptor is loaded by a background job and whose image is
 * applied on the SWT display thread. The tooltip lists repository details through a reusable
 * SetImageTooltipJob when the image URI belongs to a known repository, and otherwise shows only
 * its location. A dependency listener, registered in activate and removed in deactivate, refreshes
 * the visuals when the image's URI is reported as affected.
 */
package com.ibm.rdm.ui.richtext.ex.parts;

import com.ibm.rdm.core.dependency.DependencyPlugin;
import com.ibm.rdm.core.dependency.IDependencyListener;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.ui.SetImageTooltipJob;
import com.ibm.rdm.ui.gef.figures.TooltipFigure;
import com.ibm.rdm.ui.image.AbstractImageServiceBlockingJob;
import com.ibm.rdm.ui.richtext.editparts.AnchorEditPart;
import com.ibm.rdm.ui.richtext.editparts.ImageTypePart;
import com.ibm.rdm.ui.richtext.ex.Messages;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class RPCImageTypePart extends ImageTypePart {


	private SetImageTooltipJob job;
	private URI cachedUri;
	public RPCImageTypePart(EObject model) {
		super(model);
		
	}
	@Override
	public void activate() {
		super.activate();
		
		DependencyPlugin.getService().addDependencyListener(listener);
	}
	
	@Override
	public void deactivate() {
	
		DependencyPlugin.getService().removeDependencyListener(listener);
		super.deactivate();
	}
	protected void refreshTooltip(URI uri) {
		
		
		if (uri != null) {
			
			//only rebuild the tooltip when the URI changed
			if(cachedUri != uri){
				URL url = null;
				try {
					url = new URL(uri.toString());
				} catch (MalformedURLException e) {
					//url stays null if the URI is not a valid URL
				}
				
				if (RepositoryList.getInstance().findRepositoryForResource(url) != null) {
					// The job is created once per part and then retargeted with updateURI; its
					// tooltip gets the footer line after the lines the base job builds.
					if (job == null) {
						job = new SetImageTooltipJob(getTooltipFigure(), uri) {
							protected void constructTooltip(Object... lines) {
								super.constructTooltip(lines);
								RPCImageTypePart.this.getTooltipFigure().addLine(null, AnchorEditPart.TOOLTIP_FOOTER);
							}
						};
					}
					job.updateURI(uri);
				} else {
					TooltipFigure fig = getTooltipFigure();
					fig.clearLines();
					fig.addLine(Messages.RPCImageTypePart_Location, uri.toString());
					fig.addLine(null, AnchorEditPart.TOOLTIP_FOOTER);
				}
				
				cachedUri = uri;
			}
			getFigure().setToolTip(getTooltipFigure());
			
		} else {
			getFigure().setToolTip(null);
		}
		
	}
	  private ImageDescriptorJob loadImageJob;
	@Override
	  protected void setImageDescriptor(ImageDescriptor desc) {
	  
		 // Cancelling the pending job means only the most recent descriptor is loaded when calls
		 // arrive in quick succession.
		 if (loadImageJob != null)
	         loadImageJob.cancel();
	      loadImageJob = new ImageDescriptorJob(desc);
	      loadImageJob.schedule();
	      
	      
	  }
	  @Override
	  protected void setImage(final Image image) {
		  // syncExec runs the base setImage on the display thread and blocks the calling thread,
		  // such as the loading job's, until it finishes.
		  Display.getDefault().syncExec(new Runnable() {
			   public void run() {
				   RPCImageTypePart.super.setImage(image);
			   }
		  });
	  }
	  private class ImageDescriptorJob extends AbstractImageServiceBlockingJob {
	      private ImageDescriptor desc;
	      public ImageDescriptorJob(ImageDescriptor desc) {
	    	  	super(com.ibm.rdm.ui.richtext.Messages.DeferredImageFigure_Loading);
	            this.desc = desc;
	      }

	      protected IStatus run(IProgressMonitor monitor) {
	         IStatus retVal = Status.OK_STATUS;
	         RPCImageTypePart.super.setImageDescriptor(desc);
	         return retVal;
	      }

	   }
	  protected IDependencyListener listener = new IDependencyListener(){

			public void notifyAffected(URI[] affectedURIs){
					// Only the first matching URI schedules a refresh, so one notification causes
					// at most one asynchronous refreshVisuals.
					for(URI uri : affectedURIs){
						if(((ImageType)getModel()).getUri().equals(uri)){

							Display.getDefault().asyncExec(new Runnable(){

								public void run(){
									refreshVisuals();
								}
							});
							break;
						}
					}
				
			}
	  };
			
}
