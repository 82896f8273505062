/*
 * Reads index definitions from the XML files in a local directory and posts each one to the
 * repository's indexing rules collection, or to its text indexing rules collection for TEXT.
 * createIndexes lists the files and parses each with one reused SAX handler. It then creates every
 * index the handler collected, removing it first when overwrite is set and the type is NORMAL.
 * Progress goes to a replaceable PrintStream. Index URLs come from the namespace through
 * buildURLFromNamespace, which indexExists and removeIndex share.
 */
package com.ibm.rdm.app.config.ui.jrs.index;

import com.ibm.rdm.app.config.ui.jrs.index.parser.IndexResourceHandler;
import com.ibm.rdm.app.config.ui.jrs.util.JRSUtils;
import com.ibm.rdm.app.config.ui.util.Messages;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.repository.client.utils.ResourceUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public class IndexManager {

	/**
	 * NORMAL selects the indexing rules collection and TEXT the text indexing rules collection in
	 * createIndexes.
	 */
	public static enum IndexTypes {
		NORMAL, TEXT
	};

	private static Log _lg = LogFactory.getLog(IndexManager.class);
	private Repository repository;

	/**
	 * Defaults to System.out; createIndexes writes all its progress and warnings through
	 * getStream, so changeStream must be called before it to redirect them.
	 */
	private PrintStream outStream = System.out;

	public void changeStream(PrintStream stream) {
		outStream = stream;
	}

	public PrintStream getStream() {
		return outStream;
	}

	public IndexManager(Repository repository) {
		this.repository = repository;
	}

	private String buildURLFromNamespace(String namespace) {
		return repository.getIndexingRulesUrl() + "/"
				+ namespace.replaceFirst("http://", "http___").replaceAll("/",
						"_");
	}

	/**
	 * Always checks under the normal indexing rules URL; a malformed URL prints its stack trace
	 * and gives false.
	 */
	public boolean indexExists(String namespace) {
		try {
			URL url = new URL(buildURLFromNamespace(namespace));
			return ResourceUtil.exists(url);
			
		} catch (MalformedURLException e) {
			e.printStackTrace();

		}
		return false;
	}

	/**
	 * Posts the index definition to the repository's indexing rules
	 * collection.
	 * 
	 * @param indexResource
	 *            index to create
	 * @return url of the created index, or null if the post failed
	 */
	private URL createIndex(IndexResource indexResource) {
		URL url;

		URL indexingrulesUrl = repository.getIndexingRulesUrl();
		// The index's XML is turned into a stream and posted as application/xml; createIndexes
		// treats the null returned after an IOException as a failed creation.
		InputStream is = JRSUtils.getStream(indexResource.getXML());
		try {
			url = RepositoryClient.INSTANCE.postToCollection(indexingrulesUrl,
					"application/xml", is, null, null, null);
			return url;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same steps as createIndex, but posts to the text indexing rules URL; an IOException is
	 * printed and gives null.
	 */
	private URL createTextIndex(IndexResource indexResource) {

		URL url;
		URL indexingrulesUrl = repository.getTextIndexingRulesUrl();
		InputStream is = JRSUtils.getStream(indexResource.getXML());
		try {
			url = RepositoryClient.INSTANCE.postToCollection(indexingrulesUrl,
					"application/xml", is, null, null, null);
			return url;

		} catch (IOException e) {
			e.printStackTrace();

		}
		return null;
	}

	public void createIndexes(String indexesPath, IndexTypes indexType,
			boolean overwrite) throws Exception {

		// A path that is not a readable directory passes this check; list then returns null and
		// the else branch only prints a message, without throwing.
		if (indexesPath == null) {
			throw new Exception("No index files directory");
		}
		try {
			// load a list of all indexes with an XML file extension from the
			// indexes directory
			File location = new File(indexesPath);
			String[] indexFiles = location.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".xml");
				}
			});

			if (indexFiles != null) {
				String filename;
				IndexResourceHandler handler = null;
				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				// index files must not pull in external entities
				parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser parser = parserFactory.newSAXParser();
				// The single handler is reused for every file, so its index list is cleared before
				// each parse; otherwise indexes from earlier files would be posted again.
				handler = new IndexResourceHandler();
				
				boolean rebuild = false;
				for (String filename1 : indexFiles) {
					filename = filename1;
					
					if (handler.getIndexes() != null) {
						handler.getIndexes().clear();
					}
					
					// The file is resolved against the indexes directory, with or without a
					// trailing path separator.
					File indexFile = new File(location, filename);
					parser.parse(indexFile, handler);
					
					for (IndexResource index : handler.getIndexes()) {
	
						// Records which file each index came from before it is sent.
						index.setIndexFile(indexFile.getPath());
						
						if (overwrite) {
							getStream().println(NLS.bind(Messages.RemovingIndex_Msg, index.getNamespace()));
							getStream().flush();
							// Removal is tried only for NORMAL indexes; a failed removal only
							// prints a warning, and creation still goes ahead.
							if (indexType == IndexTypes.NORMAL && !removeIndex(index.getNamespace())) {
								getStream().println();
								getStream().println(NLS.bind(Messages.RRCCannotDeleteIndex_Warning, index.getNamespace()));
							}
							
							getStream().println(NLS.bind(Messages.CreatingIndex_Msg, index.getNamespace()));
							getStream().flush();
							if (indexType == IndexTypes.NORMAL) {
								// The first failed creation throws and stops the loop, so indexes
								// already posted stay and the remaining ones and files are
								// skipped.
								if (createIndex(index) == null)
									throw new Exception(NLS.bind(Messages.RRCCannotCreateIndex_Error, index.getNamespace()));
							} else {
								if (createTextIndex(index) == null)
									throw new Exception(NLS.bind(Messages.RRCCannotCreateIndex_Error, index.getNamespace()));
							}
	
						}else {
							getStream().println(NLS.bind(Messages.CreatingIndex_Msg, index.getNamespace()));
							getStream().flush();
	
							// Without overwrite nothing is removed first, and a failure is
							// reported with the "new index" message instead.
							if (indexType == IndexTypes.NORMAL) {
								if (createIndex(index) == null)
									throw new Exception(NLS.bind(Messages.RRCCannotCreateNewIndex_Error, index.getNamespace()));
							} else {
								if (createTextIndex(index) == null)
									throw new Exception(NLS.bind(Messages.RRCCannotCreateNewIndex_Error, index.getNamespace()));
							}
	
						}
						
					}
					
				} 
				
				if (rebuild) {
					getStream().println(Messages.RebuildingIndexes_Msg);
					getStream().flush();
					if (!rebuildIndexes()) {
						throw new Exception(Messages.RRCCannotRebuildIndexes_Error);
					}		
				}				
								
			} else {
				getStream().println(NLS.bind(Messages.RRCCouldNotFindIndexFiles_Error, location.getPath()));
			}
		} catch (Exception e) {
			// Every failure, including parse errors and failed creations, is logged here and then
			// rethrown unchanged.
			_lg.error(e);
			throw e;
		}
	}

	/**
	 * Remove the index using the jrs client
	 * 
	 * @param indexURL
	 *            namespace of the index to remove
	 * @return true if the server answered with 200
	 */
	public boolean removeIndex(String indexURL) {
		try {

			// The argument is a namespace, mapped to its URL the same way as in indexExists.
			URL deleteUrl = new URL(buildURLFromNamespace(indexURL));
			int responseCode = RepositoryClient.INSTANCE.delete(deleteUrl, true);
			// A response code other than 200 returns false without logging; only malformed URL and
			// I/O errors are logged.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				return true;
			}
		} catch (MalformedURLException e) {
			_lg.error(e);

		} catch (IOException e) {
			_lg.error(e);
		}
		return false;
	}

	/**
	 * Asks the repository to reindex.
	 * 
	 * @return the result of the reindex request
	 */
	public boolean rebuildIndexes() {
		// Returns the client's reindex result for this repository as is.
		return RepositoryClient.INSTANCE.reindex(repository);
	}

}
