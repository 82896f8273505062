/*
 * Background Eclipse job that fills a tooltip figure from a map of resource properties. run reads
 * the content type, name, project, last-modified date and author from the map on the job thread,
 * and derives an icon and a type name from the MIME type. It then posts the line updates to the UI
 * thread through Display.asyncExec. A null map yields "not found" and "unknown" lines instead.
 * constructTooltip reads its arguments as triples of image, label and value, one tooltip line per
 * triple.
 */
package com.ibm.rdm.ui;

import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.gef.figures.TooltipFigure;
import com.ibm.rdm.ui.utils.BaseDocumentUtil;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

public class SetImageTooltipJob extends Job {

	TooltipFigure tooltipFigure;

    private URI uri;
    
	private Map<String,String> resourceProperties;
	
	
	public SetImageTooltipJob(TooltipFigure figure, URI uri, Map<String,String> resourceProperties){
		super(RDMUIMessages.SetImageTooltipJob_Refresh_Tooltip_Job);
		this.uri = uri;
		
		this.tooltipFigure = figure;
		this.resourceProperties = resourceProperties;
    }
	
	/**
	 * Replaces the URI and schedules the job again; run reads only the property map given to the
	 * constructor and uses the URI just in error messages.
	 */
	public void updateURI(URI uri){
		this.uri = uri;
		schedule();
	}
	
	protected IStatus run(IProgressMonitor monitor) {
		try {
		    if (resourceProperties != null) {
		        String mimeType = resourceProperties.get("contentType"); //$NON-NLS-1$
		    	String ext = MimeTypeRegistry.findExtensionForMimeType(mimeType);
		    	// The extension is passed as a file name of the form "a." plus extension, e.g.
		    	// "png" becomes "a.png"; with no known extension an empty name is passed.
		    	final ImageDescriptor imageDesc = BaseDocumentUtil.lookupImageDescriptor(mimeType, ext==null?"":"a."+ext); //$NON-NLS-1$ //$NON-NLS-2$
		    	final String documentType = MimeTypeRegistry.findNameForMimeType(mimeType);
		    	final String resourceName = resourceProperties.get("displayName"); //$NON-NLS-1$
		    	final String pathToResource = resourceProperties.get("projectName"); //$NON-NLS-1$
		    	String lastModDate = resourceProperties.get("lastModifiedDate"); //$NON-NLS-1$
		    	final String lastModified = NLS.bind(RDMUIMessages.ImageTooltipHelper_By, lastModDate, resourceProperties.get("lastModifiedBy")); //$NON-NLS-1$
		    	
		    	// Figure changes run later on the display thread, after run has already returned
		    	// OK.
		    	Display.getDefault().asyncExec(new Runnable() {
                    
                    public void run() {
                        tooltipFigure.clearLines();
                        // Three triples: the type line with its icon, then location and last
                        // modified with null in the image slot.
                        constructTooltip(imageDesc, NLS.bind(RDMUIMessages.ImageTooltipHelper_Doc_Type_Colon, documentType), resourceName, null, RDMUIMessages.ImageTooltipHelper_Location, pathToResource, null, RDMUIMessages.ImageTooltipHelper_Last_Modified, lastModified);
                    }
                });
            } else {
                Display.getDefault().asyncExec(new Runnable() {
                    
                    public void run() {
                        tooltipFigure.clearLines();
                        tooltipFigure.addLine(RDMUIMessages.ImageTooltipHelper_Location, RDMUIMessages.ImageTooltipHelper_Resource_Not_Found);
                        tooltipFigure.addLine(RDMUIMessages.ImageTooltipHelper_Last_Modified, RDMUIMessages.ImageTooltipHelper_Unknown);
                    }
                });
            }
		} catch (Exception e) {
			// Any exception while reading the map or building values becomes an ERROR status
			// naming the URI; exceptions inside the asyncExec runnables occur later on the UI
			// thread and are not caught here.
			return new Status(Status.ERROR, RDMUIBasePlugin.PLUGIN_ID, NLS.bind(RDMUIMessages.SetImageTooltipJob_Could_Not_Load_Tooltip, uri.toString()));
		}
		return Status.OK_STATUS;
	}
	
	protected void constructTooltip(Object ... objects) {
		Object[] params = objects;
		try {
			// The test i + 2 < length keeps only complete triples: with 9 arguments i takes 0, 3
			// and 6, while with 8 the last two arguments are skipped.
			for (int i = 0; i + 2 < objects.length; i = i + 3 )
				tooltipFigure.addLine((ImageDescriptor)params[i], (String)params[i+1], (String)params[i+2]);
		} 
		catch (ClassCastException e){
			// One wrongly typed argument aborts the whole tooltip and clears lines that were
			// already added.
			abort(e);
		} 
		catch (ArrayIndexOutOfBoundsException e)
		{			
			abort(e);
		}
	}
	
	/**
	 * Clears the figure and logs an ERROR status with its cause to the plug-in log, which requires
	 * the plug-in instance to exist.
	 */
	private void abort(Exception e) {
		tooltipFigure.clearLines();
		RDMUIBasePlugin.getDefault().getLog().log(new Status(Status.ERROR, RDMUIBasePlugin.PLUGIN_ID, NLS.bind(RDMUIMessages.SetImageTooltipJob_Could_Not_Load_Tooltip, uri.toString()), e));
	}

}
