/*
 * Runs an upload wizard that stores in-memory SWT image data as a PNG resource in a chosen project
 * folder. The static upload method builds the wizard, initialises it from a selection when one is
 * given, opens it in a dialog and then reads back the resulting URL. addPages installs a page
 * whose panel creates no file chooser or MIME type field. When the page uploads, it encodes the
 * image to PNG bytes in memory and passes the stream and its byte count to the panel, whose
 * doUpload hands them to UploadHelper.
 */
package com.ibm.rdm.ui.upload;

import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.widget.UploadPanel;
import com.ibm.rdm.ui.wizards.UploadPage;
import com.ibm.rdm.ui.wizards.UploadWizard;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * A wizard for uploading an image to RRC
 * 
 * 
 */
public class ImageDataUploadWizard extends UploadWizard {

	private ImageData imageData;

	
	/**
	 * Sets up and runs the wizard
	 * @param imageData image data to upload
	 * @param selection selection from with the wizard was launched used to determine initial wizard settings
	 * @return null if the upload was cancelled by the user or failed or the url of the uploaded resource
	 */
	public static URL upload(ImageData imageData, IStructuredSelection selection) {
		// The constructor is private, so this method is the only way to create the wizard.
		ImageDataUploadWizard wiz = new ImageDataUploadWizard(imageData);
		// With a null selection init is not called, so no selection-based initial settings are
		// applied.
		if (selection!=null) {
			wiz.init(PlatformUI.getWorkbench(),selection);
		}

		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		WizardDialog dialog = new WizardDialog(shell, wiz);
		// The URL is read only after open returns; per the method's contract it is null if the
		// user cancelled or the upload failed.
		dialog.open();
		return wiz.getURL();
	}
	
	private ImageDataUploadWizard(ImageData imageData) {
		this.imageData = imageData;
	}

	public void addPages() {
		// The page gets the same image data the wizard was created with, plus the inherited
		// default folder.
		updatepage = new ImageDataUploadPage(imageData, defaultFolder);
		updatepage.setTitle(RDMUIMessages.ImageDataUploadWizard_upload);
		updatepage.init(selection);
		addPage(updatepage);
	}

	class ImageDataUploadPage extends UploadPage {
		private ImageData imageData;
		
		public ImageDataUploadPage(ImageData imageData, FolderTag defaultFolder) {
			super(null, defaultFolder);
			this.imageData = imageData;
		}

		/**
		 * @see com.ibm.rdm.ui.wizards.UploadPage#createUploadPanel(org.eclipse.swt.widgets.Composite)
		 */
		protected void createUploadPanel(Composite parent) {
			uploadPanel = new ImageDataUploadPanel(parent);
			// The page listens to its own panel, and the panel receives the page's current folder,
			// repository and project.
			uploadPanel.addPanelListener(this);
			uploadPanel.setFolder(folder);
			uploadPanel.setRepository(repository);
			uploadPanel.setProject(project);
		}

		/**
		 * @see com.ibm.rdm.ui.wizards.UploadPage#uploadFile()
		 */
		public boolean uploadFile() throws InvocationTargetException {
			try {
				Project project = uploadPanel.getProject();
				FolderTag folder = uploadPanel.getFolder();
				String filePath = uploadPanel.getResourceName();
				// The MIME type is fixed to PNG to match the format getImageInputStream encodes.
				String mimeType = MimeTypeRegistry.PNG.getMimeType();
				// One-element array used as an out-parameter, so getImageInputStream can report
				// the encoded byte count alongside the stream.
				long[] contentLength = new long[1];
				InputStream inputStream = getImageInputStream(imageData, contentLength); 
				return uploadPanel.uploadFile(inputStream, contentLength[0], project, folder,
						filePath, mimeType);
			} catch (OperationCanceledException e) {
				return false;
			} catch (InvocationTargetException e) {
				throw e;
			} catch (InterruptedException e) {
				return false;
			}
		}
		
		protected InputStream getImageInputStream(ImageData imageData, long[] contentLength) {
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] {imageData};
			ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
			BufferedOutputStream bufferedOS = new BufferedOutputStream(byteArrayOS);
			try {
				// Encodes the single image as PNG into a buffered wrapper around an in-memory byte
				// array.
				loader.save(bufferedOS, SWT.IMAGE_PNG);
			} finally {
				try {
					// Closing flushes the buffer into byteArrayOS; without it the bytes read below
					// could be incomplete. A failure on close is ignored.
					bufferedOS.close();
				} catch (IOException e) {
				}
			}
			byte[] bytes = byteArrayOS.toByteArray();
			if (contentLength != null) {
				// contentLength may be null when no length is wanted; for example, a 2048-byte PNG
				// sets contentLength[0] to 2048.
				contentLength[0] = bytes.length;
			}
			return new BufferedInputStream(new ByteArrayInputStream(bytes));
		}
	}

	class ImageDataUploadPanel extends UploadPanel {
		public ImageDataUploadPanel(Composite parent) {
			super(parent);
		}
		
		/**
		 * @see com.ibm.rdm.ui.widget.UploadPanel#createControl()
		 */
		public void createControl() {
			super.createControl();
			// Prefills the artifact name with a default label and selects all of it, so typing
			// replaces the label.
			artifact.setResourceValue(RDMUIMessages.ImageDataUploadWizard_image);
			artifact.setFocus();
			artifact.selectAll();
		}

		/**
		 * @see com.ibm.rdm.ui.widget.UploadPanel#createFileToUploadArea(int)
		 */
		protected void createFileToUploadArea(int columnWidth) {
			// do nothing since there is no file to upload
		}

		
		protected void createMimeTypeField(Composite composite, int columnWidth) {
			// do nothing since the image is always uploaded as PNG
		}

		/**
		 * Only location and artifact name are checked, because this panel creates no file or MIME
		 * type field to validate.
		 */
		public boolean isComplete() {
			if (isLocationValid() && isArtifactValid()) {
				return true;
			}
			return false;
		}

		/**
		 * @see com.ibm.rdm.ui.widget.UploadPanel#doUpload(java.io.InputStream, long, java.lang.String, com.ibm.rdm.repository.client.Project, com.ibm.rdm.tag.FolderTag, java.lang.String)
		 */
		protected URL doUpload(InputStream stream, long contentLength, String fileName, Project project, FolderTag folder, String mimeType) throws IOException {
			// Delegates to the shared UploadHelper, passing a fresh one-slot Token array, null and
			// false as the last three arguments.
			return UploadHelper.getInstance().uploadFile(stream, 
					contentLength, 
					fileName, 
					project, folder, mimeType,
					new Token[1],
					null,
					false);
		}
	}

}
