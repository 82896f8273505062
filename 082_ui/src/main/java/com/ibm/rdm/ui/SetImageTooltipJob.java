/*
 * Fetches a resource's properties on a background job and fills a tooltip figure with its icon,
 * type, name, folder path and last-modified text. Network work happens in run on the job thread,
 * while every change to the figure is posted to the display thread with asyncExec. updateURI swaps
 * the target and reschedules, so one job object can follow the resource being shown.
 */
package com.ibm.rdm.ui;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.gef.figures.TooltipFigure;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

public class SetImageTooltipJob extends Job{
	
	private TooltipFigure tooltipFigure;
	private URI uri;
	
	public SetImageTooltipJob(TooltipFigure tooltipFigure, URI uri)
	{
		super(RDMUIMessages.SetImageTooltipJob_Refresh_Tooltip_Job);
		this.uri = uri;
		this.tooltipFigure = tooltipFigure;
	}
	
	/**
	 * If the job is already running, Eclipse runs it again once the current run finishes, and that
	 * run reads the new uri.
	 */
	public void updateURI(URI uri)
	{
		this.uri = uri;
		schedule();
	}
	
	protected IStatus run(IProgressMonitor monitor) {	
		try
		{
			
			// A URI that does not form a valid URL ends the job with an error status and leaves
			// the figure unchanged.
			final URL url = new URL(uri.toString());
			Entry entry = FetchProperties.fetch(url,
					new NullProgressMonitor(), null);
			if (entry != null) {
				String mimeType = entry.getMimeType();
				String extension = MimeTypeRegistry
						.findExtensionForMimeType(mimeType);
				// A placeholder file name is built from the extension, so "png" gives "a.png";
				// with no known extension an empty name is passed.
				final ImageDescriptor imageDesc = DocumentUtil
						.lookupImageDescriptor(mimeType,
								(extension == null) ? "" : ("a."+extension)); //$NON-NLS-1$ //$NON-NLS-2$
				final String documentType = MimeTypeRegistry
						.findNameForMimeType(mimeType);
				final String resourceName = entry.getShortName();
				Project project = ProjectUtil.getInstance().getProject(url);
				// "?" marks a resource that belongs to no known project.
				final String pathToResource = project == null ? "?" : FolderUtil.getResourcePath( //$NON-NLS-1$
						ProjectUtil.getInstance().getProject(url), url, "/"); //$NON-NLS-1$
				// Five M letters make the month print as full text rather than a number.
				SimpleDateFormat dateFormat = new SimpleDateFormat("MMMMM dd, yyyy"); //$NON-NLS-1$
				String dateString = dateFormat.format(entry.getLastModifiedDate());
				final String lastModified = NLS.bind(RDMUIMessages.ImageTooltipHelper_By, dateString, RepositoryUtil.getInstance().getLastModifiedByUserName(entry));
				// Every value is computed and held in a final variable before posting, so the
				// display thread only clears and rebuilds the figure.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {						
						tooltipFigure.clearLines();
						// Arguments go in triples of icon, label and value: the first line shows
						// the icon with the type and name, the next two have no icon.
						constructTooltip(imageDesc, NLS.bind(RDMUIMessages.ImageTooltipHelper_Doc_Type_Colon, documentType), resourceName, null,
								RDMUIMessages.ImageTooltipHelper_Location, pathToResource, null,
								RDMUIMessages.ImageTooltipHelper_Last_Modified, lastModified);
					}
				});
			} else {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						tooltipFigure.clearLines();
						tooltipFigure.addLine(RDMUIMessages.ImageTooltipHelper_Location,
								RDMUIMessages.ImageTooltipHelper_Resource_Not_Found);
						tooltipFigure.addLine(RDMUIMessages.ImageTooltipHelper_Last_Modified,
								RDMUIMessages.ImageTooltipHelper_Unknown);
					}
				});
			}
			// A missing entry still counts as success, because the not-found lines were already
			// posted.
			return Status.OK_STATUS;
		}catch(MalformedURLException e)
		{
			return new Status(IStatus.ERROR, "com.ibm.rdm.ui", NLS.bind(RDMUIMessages.SetImageTooltipJob_Could_Not_Load_Tooltip, uri.toString())); //$NON-NLS-1$
		}
	}

	/**
	 * Lines are read three items at a time and only while a full triple remains, so 9 items give 3
	 * lines and 8 items give 2. A wrong type or index calls abort, which clears every line, so no
	 * partial tooltip stays visible.
	 */
	protected void constructTooltip (Object... lines)
	{	
		try {
			for (int i=0; i+2<lines.length; i+=3)
				tooltipFigure.addLine((ImageDescriptor)lines[i], (String)lines[i+1], (String)lines[i+2]);
		} catch (ClassCastException e) {
			abort (e);
		} catch (ArrayIndexOutOfBoundsException e) {
			abort (e);
		}
	}
	
	private void abort(Exception e)
	{
		this.tooltipFigure.clearLines();
		RDMUIPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.rdm.ui",  //$NON-NLS-1$
				NLS.bind(RDMUIMessages.SetImageTooltipJob_Could_Not_Load_Tooltip, uri.toString()), e));
		
	}

}
