/*
 * Downloads a repository resource into a new temporary folder and serves the local copy as the
 * editor's path, while its identity stays tied to the original resource location. A URI
 * constructor, initialize and loadState all lead to configure, which runs a GET, streams the body
 * into the temp file and records the response token, the file path and the display name. The
 * configured flag makes that download happen at most once per successful call. Equality, hashing,
 * the URI adapter and saved state all use origLoc rather than the temp file.
 */
package com.ibm.rdm.ui.utils;

import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.RDMUIPlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IMemento;

/**
 * Notes:
 * 
 * The configured status is not saved as part of a save state.
 *
 */
public class TempFileEditorInput extends PathEditorInput {
	
	protected String name;
	protected URI origLoc;
	protected URI uri;
	private String tempFilePath;
	protected boolean configured = false;
	private Token[] token;
	/**
	 * Static, so every instance shares the one temp directory found by the first
	 * getSystemTempFolder call.
	 */
	protected static File systemTempFolder;
	protected static final String ORIG_LOC_TAG = "origLoc";
	
	public TempFileEditorInput(URI uri) {
		super(uri);
		this.uri = uri;
		this.origLoc = uri;
		configure(uri);
	}
	
	public TempFileEditorInput(IMemento memento) {
		super(memento);
	}
	
	/**
	 * Needed after the memento constructor, since only the URI constructor starts the download
	 * itself.
	 */
	public void initialize() {
		configure(origLoc);
	}

	private static class TempFileRepositoryClientReader extends RepositoryClient.RepositoryClientReader {

		private OutputStream outputStream;

		public TempFileRepositoryClientReader(OutputStream os) {
			this.outputStream = os;
		}

		/**
		 * Copies in 64 KiB chunks until read returns -1, then closes only the input; configure
		 * closes the output stream in its finally block.
		 */
		public void read(InputStream inputStream) throws IOException {

			// Read in chunks of 64k
			byte buffer[] = new byte[65536]; 
			int n=-1;
			while ((n=inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, n);
			}
			try {
				inputStream.close();
			} catch (IOException ioe) {
			}
		}

	}

	/**
	 * Finds the platform temp directory by creating and deleting a probe file and keeping its
	 * parent, then caches that directory.
	 */
	private static File getSystemTempFolder() throws IOException {
		if (systemTempFolder == null) {
			File tempFile;
			tempFile = File.createTempFile("RDM", "TempFile");
			tempFile.delete();
			systemTempFolder = tempFile.getParentFile();
		}
		return systemTempFolder;
	}
	
	private static File makeTempFolder() throws IOException {
		// The millisecond stamp gives each download its own folder, so the file inside can keep
		// the resource's own name.
		File temFolder = new File(getSystemTempFolder(), "RDM_" + System.currentTimeMillis());
		// Must delete on exit to clean up.
		temFolder.mkdir();
		temFolder.deleteOnExit();
		return temFolder;
	}
	
	/**
	 * On any exception the error is logged and configured stays false, so a later call retries,
	 * and getPath falls back to the original location.
	 */
	private void configure(URI uri) {
		if (configured) 
			return;
		OutputStream os = null;
		try {
			setURI(uri);

			File file;
			// The name is read after setURI, so it comes from the new URI; this class's getName
			// returns only the name field.
			String fileName = super.getName();

			// Create the temp file
			File newFolder = makeTempFolder();
			file = new File(newFolder, fileName);
			// Must delete on exit to clean up.
			file.deleteOnExit();

			token = new Token[1];
			os = new BufferedOutputStream(new FileOutputStream(file));
			URL url = new URL(origLoc.toString());
			Repository repository = RepositoryList.getInstance().findRepositoryForResource(url);
			Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
			RestResponse response = CachingRRCRestClient.INSTANCE.performGet(repository.getJFSRepository(), origLoc.toString(), requestHeaderAttributes);

			token[0] = Token.createForResponse(response, url);

			TempFileRepositoryClientReader clientReader = new TempFileRepositoryClientReader(os);
			clientReader.read(response.getStream());
			tempFilePath = file.getCanonicalPath();
			// URI.decode turns escaped characters in the file name back into readable text for
			// display.
			setName(URI.decode(file.getName()));
			configured = true;
		} catch (Exception ioe) {
			RDMUIPlugin.getDefault().getLog().log(
					new Status(IStatus.ERROR, RDMUIPlugin.getDefault().getBundle().getSymbolicName(), ioe.getLocalizedMessage()));
		}
		finally {
			try {
				if (os != null)
					os.close();
			}
			// Need to eat this exception
			catch (IOException ioe) {}
		}
	}
	
	public String getContentType() {
		if (token[0] == null)
			return null;
		return token[0].getContentType();
	}

	/**
	 * Two inputs match when their original locations match, even if each downloaded its own temp
	 * file; hashCode uses the same field.
	 */
	public boolean equals(Object o) {
		if (null == o)
			return false;
		if (this == o)
			return true;
		if (!(o instanceof TempFileEditorInput))
			return false;
		return getOriginalLocation().equals(((TempFileEditorInput)o).getOriginalLocation());
	}

	/**
	 * Returns the remote location, not the local file, so matching strategies can compare
	 * resources by where they came from.
	 */
	public Object getAdapter(Class adapter) {
		if (adapter == URI.class)
			return origLoc;
		return super.getAdapter(adapter);
	}

	public String getName() {
		return name;
	}

	public URI getOriginalLocation() {
		return origLoc;
	}

	public URI getURI() {
		return uri;
	}

	public int hashCode() {
		return origLoc.hashCode();
	}

	protected void loadState(IMemento memento) {
		setName(memento.getString("name"));
		origLoc = URI.createURI(memento.getString(ORIG_LOC_TAG));
		configure(origLoc);
	}
	
	/**
	 * Only the remote location is stored, because the temp files are deleted on exit; loadState
	 * downloads again from it.
	 */
	public void saveState(IMemento memento) {
		memento.putString("bundle", getBundleSymbolicName());
		memento.putString("class", getClass().getName());
		memento.putString("name", getName());
		memento.putString(ORIG_LOC_TAG, origLoc.toString());
	}
	
	public IPath getPath() {
		if (tempFilePath == null)
			return new Path(getOriginalLocation().toString());
		return new Path(tempFilePath);
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setURI(URI uri) {
		this.uri = uri;
	}
	
	public boolean exists() {
		return exists(getOriginalLocation());
	}
}
