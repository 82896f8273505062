package com.ibm.rdm.app.config.ui.jrs;

import com.ibm.rdm.app.config.ui.jrs.util.JRSUtils;
import com.ibm.rdm.app.config.ui.util.Messages;

import java.io.File;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.io.PrintStream;

import org.eclipse.osgi.util.NLS;

public class UploadResources {

	private static PrintStream outStream = System.out;

	public static void changeStream(OutputStream stream) {
		outStream = new PrintStream(stream);
	}

	/**
	 * Main entry point for batch loading resources
	 * 
	 * @param args
	 *            server url, username, password, project name, the directory
	 *            in the local file system to upload data from and optionally
	 *            "overwrite=true"
	 * @throws Exception
	 * 
	 */
	public static void run(String[] args) throws Exception {

		if (args.length < 4) {
			outStream.println("USAGE: <server_url> <username> <password> <project> [<resource_directory>] [overwrite=true]");
			return;
		}
		String serverURL = args[0];
		serverURL = serverURL + "resources/" + args[3]+"/";
		String dir = null;
		if (args.length >= 5) {
			dir = args[4];
		}
		boolean overwrite = false;
		// The overwrite flag is read only when exactly six arguments are given; extra arguments
		// disable it.
		if (args.length == 6) {
			String overwriteArg = args[5];
			overwrite = overwriteArg.equals("overwrite=true");
		}
		RESTServices restServices = new RESTServices();
		JRSUtils.getConfigRepository(args[0], args[1], args[2]);

		// first verify that the resource directory was specified
		if (dir == null) {
			// Fewer than five arguments pass the usage check but end here, since the directory is
			// required.
			throw new Exception(Messages.RRCInvalidResourcesDirectory_Error);
		}

		// load a list of all resources with an .agstyle file extension from the
		// resource directory
		File location = new File(dir);
		String[] indexFiles = location.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".agstyle");
			}
		});

		if (indexFiles != null) {
			String filename;
			for (String filename1 : indexFiles) {
				filename = filename1;
				String mimeType = "application/x-com.ibm.rdm.attributegroupstyle+xml";
				// replaceFirst takes a regex, so the "." matches any character; the first match is
				// removed, not necessarily the extension.
				String url = serverURL + filename.replaceFirst(".agstyle", "");
				
				if (overwrite) {
					outStream.println(NLS.bind(Messages.DeletingResource_Msg, url));
					outStream.flush();
					// A failed delete only warns, so uploading still proceeds when no earlier
					// resource existed.
					if (!restServices.deleteResource(url)) {
						outStream.println(NLS.bind(Messages.RRCCannotDeleteResource_Warning, url));
					}
				}
				File file = new File(location, filename);
				outStream.println(NLS.bind(Messages.UploadingResource_Msg, file.getPath()));
				outStream.flush();
				// the file is resolved against the resource directory; the first failed upload
				// aborts the remaining files.
				if (!restServices.putFileResource(url, file,
						mimeType)) {
					throw new Exception(NLS.bind(Messages.RRCCannotUploadResource_Error, file.getPath()));
				}

			}
		} else {
			// list returns null when the directory is missing or unreadable; an empty directory
			// uploads nothing without error.
			throw new Exception(NLS.bind(Messages.RRCCannotFinResourceFile_Error, location.getPath()));
		}

	}

	/**
	 * Main entry point
	 */
	public static void main(String[] args) {
		try {

			UploadResources.run(args);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
