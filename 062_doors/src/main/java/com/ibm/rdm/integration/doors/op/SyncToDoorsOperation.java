package com.ibm.rdm.integration.doors.op;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.common.ResourceUtils;
import com.ibm.rdm.integration.doors.DoorsAssociation;
import com.ibm.rdm.integration.doors.DoorsConnection;
import com.ibm.rdm.integration.doors.DoorsIntegrationPlugin;
import com.ibm.rdm.integration.doors.DoorsModule;
import com.ibm.rdm.integration.doors.Messages;
import com.ibm.rdm.integration.doors.image.ImageConversion;
import com.ibm.rdm.integration.doors.util.DoorsRESTUtil;
import com.ibm.rdm.integration.doors.util.DoorsResponse;
import com.ibm.rdm.integration.doors.util.DoorsUtil;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.repository.client.query.model.Entry;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Pushes artifacts to DOORS. After init, each artifact becomes a new document in the chosen DOORS
 * module and is associated with it; without init, each artifact updates the document it is
 * already associated with. The document is an Atom entry whose content is the artifact's content;
 * the images, diagrams and tables of the content go to the document's attachment URL.
 */
public class SyncToDoorsOperation implements IRunnableWithProgress {

	private static final String ATOM_NS = "http://www.w3.org/2005/Atom"; //$NON-NLS-1$

	private final List<Entry> entries;
	private DoorsModule module;
	private String documentName;
	private String description;
	private OperationStatus status = new OperationStatus();

	public SyncToDoorsOperation(List<Entry> entries) {
		// The list is kept as passed, not copied.
		this.entries = entries;
	}

	/**
	 * Makes the operation create a document of the name and description in the module.
	 */
	public void init(DoorsModule module, String documentName, String description) {
		// A non-null module switches every entry to creating a new document; without it, only
		// existing associations are updated.
		this.module = module;
		this.documentName = documentName;
		this.description = description;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// Three units per entry: content built, document sent, finish; a run that stops early is
		// closed by done().
		monitor.beginTask(Messages.SyncToDoorsOperation_Synching_With_Doors, entries.size() * 3);
		try {
			for (Entry entry : entries) {
				// Processing stops at the first null or failed entry; entries before it stay
				// synced.
				if (entry == null || !sync(entry, monitor)) {
					break;
				}
			}
		} catch (Exception e) {
			// Any exception, including content that does not parse as XML for images, replaces the
			// status with a general error.
			RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), e);
			fail(Messages.SyncToDoorsOperation_GeneralSyncError_Title, Messages.SyncToDoorsOperation_GeneralSyncError_Message);
		} finally {
			monitor.done();
		}
	}

	private boolean sync(Entry entry, IProgressMonitor monitor) throws Exception {
		DoorsAssociation assoc = DoorsUtil.getDoorsAssocation(entry.getUrl());
		if (assoc == null || !assoc.getConnection().isValidConnection()) {
			fail(Messages.SyncToDoorsOperation_NoProjectAssociated_Title, Messages.SyncToDoorsOperation_NoProjectAssociated_Message);
			return false;
		}
		// A new document is made only for an artifact without one, an update only for one with one.
		if (assoc.exists() == (module != null)) {
			fail(Messages.SyncToDoorsOperation_GeneralSyncError_Title, Messages.SyncToDoorsOperation_DoorsAssociationChanged);
			return false;
		}
		DoorsConnection con = assoc.getConnection();

		monitor.subTask(Messages.SyncToDoorsOperation_Building_Content);
		// A new document takes the name given to init; an update keeps the name stored on the
		// association.
		String name = module != null ? documentName : assoc.getNameInDoors();
		String content = readContent(entry);
		String document = buildDocument(name, content);
		monitor.worked(1);

		DoorsResponse response;
		if (module != null) {
			monitor.subTask(Messages.SyncToDoorsOperation_Creating_Module);
			response = DoorsRESTUtil.getInstance().postDocument(con, document);
		} else {
			monitor.subTask(Messages.SyncToDoorsOperation_Updating_Module);
			response = DoorsRESTUtil.getInstance().putDocument(con, assoc.getDoorsRestURL(), document);
		}
		monitor.worked(1);
		if (response.isErrorResponse()) {
			// The DOORS error status replaces the whole status, including successes of earlier
			// entries.
			status = response.getErrorStatus();
			return false;
		}

		// The link is registered before the images are uploaded, so a failing upload leaves the
		// new document and its link in place.
		if (module != null) {
			monitor.subTask(Messages.SyncToDoorsOperation_Registering_Association);
			DoorsAssociation created = new DoorsAssociation(con, entry.getUrl().toString(), response.getDocumentDoorsLocation());
			created.setNameInDoors(response.getDocumentName());
			DoorsUtil.addDoorsAssociation(created);
			assoc = created;
		}
		// For a new document this is the association just created, so images go to the new
		// document.
		uploadImages(con, assoc.getDoorsAttachmentURL(), entry, content, monitor);
		monitor.subTask(Messages.SyncToDoorsOperation_Performing_Finish);
		// Each success overwrites the URL, so after several entries it holds the last document's
		// location.
		status.setDoorsURL(response.getDocumentDoorsLocation());
		status.addSuccess(entry.getShortName());
		monitor.worked(1);
		return true;
	}

	private void fail(String title, String message) {
		// Replaces the status rather than adding to it, so only this failure is reported.
		status = new OperationStatus();
		status.addFailure(OperationStatus.COMPOSER_ERROR, message);
		status.setTitle(title);
	}

	private static String readContent(Entry entry) throws Exception {
		InputStream stream = RepositoryClient.INSTANCE.read(entry.getUrl(), null);
		try {
			// The content is decoded as UTF-8 whatever encoding it declares.
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			stream.close();
		}
	}

	/**
	 * The Atom entry of the document: its name, for a new document its description and the module
	 * it goes in, and the artifact's content as text.
	 */
	private String buildDocument(String name, String content) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElementNS(ATOM_NS, "entry"); //$NON-NLS-1$
		doc.appendChild(root);
		appendText(doc, root, "title", name); //$NON-NLS-1$
		// No file of the program shows DOORS's format for the description, the module and the content text: plain Atom elements.
		if (module != null) {
			// A null description is sent as an empty summary.
			appendText(doc, root, "summary", description != null ? description : ""); //$NON-NLS-1$ //$NON-NLS-2$
			// With null text the link element stays empty; only its href carries the module.
			appendText(doc, root, "link", null).setAttribute("href", module.uri); //$NON-NLS-1$ //$NON-NLS-2$
		}
		appendText(doc, root, "content", content); //$NON-NLS-1$
		return ResourceUtils.writeDocument(doc);
	}

	/**
	 * Uploads the images and diagrams (img and diagram elements, by their src) and the tables (by
	 * their id) of the artifact's content as the Base64 PNG data of ImageConversion.
	 */
	private static void uploadImages(DoorsConnection con, String attachmentURL, Entry entry, String content, IProgressMonitor monitor) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness getLocalName returns null and no element would match the
		// tags below.
		factory.setNamespaceAware(true);
		// setFeature throws ParserConfigurationException if the parser lacks one of these
		// features.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		// Every element of the content, in document order; content that is not well-formed XML
		// throws here.
		NodeList elements = factory.newDocumentBuilder().parse(new InputSource(new StringReader(content))).getElementsByTagNameNS("*", "*"); //$NON-NLS-1$ //$NON-NLS-2$
		URI artifact = URI.createURI(entry.getUrl().toString());
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			String tag = element.getLocalName();
			// The conversion call fills length[0], which putImage sends as the content length.
			long[] length = new long[1];
			InputStream image;
			if ("table".equals(tag) && element.hasAttribute("id")) { //$NON-NLS-1$ //$NON-NLS-2$
				monitor.subTask(Messages.SyncToDoorsOperation_Uploading_Table);
				image = ImageConversion.getImageForTable(artifact, element.getAttribute("id"), length); //$NON-NLS-1$
			} else if (("img".equals(tag) || "diagram".equals(tag)) && element.hasAttribute("src")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				monitor.subTask(Messages.SyncToDoorsOperation_Uploading_Image);
				// A relative src is resolved against the artifact, e.g. "img/a.png" against
				// ".../res/R1" gives ".../res/img/a.png".
				URI uri = URI.createURI(element.getAttribute("src")).resolve(artifact); //$NON-NLS-1$
				image = ImageConversion.getImageInputStream(uri, ImageConversion.getTagTypeFromTag(tag), length);
			} else {
				continue;
			}
			// The attachment URL is the only one the program forms for a document; no file shows how DOORS tells several images apart.
			DoorsRESTUtil.getInstance().putImage(con, attachmentURL, image, "image/png", length[0]); //$NON-NLS-1$
		}
	}

	private static Element appendText(Document doc, Element parent, String name, String text) {
		Element element = doc.createElementNS(ATOM_NS, name);
		element.setTextContent(text);
		parent.appendChild(element);
		return element;
	}
}
