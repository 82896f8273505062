package com.ibm.sid.ui.rdm;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.ui.upload.UploadHelper;
import com.ibm.sid.model.diagram.DiagramFactory;
import com.ibm.sid.model.diagram.DocumentRoot;
import com.ibm.sid.model.diagram.ModelElement;
import com.ibm.sid.model.xmi.SharedResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

/**
 * Makes new sketching documents in the repository, in the project of a given resource.
 */
public class SIDRemoteResources {

	private SIDRemoteResources() {
	}

	/**
	 * Uploads the given document, as the only content of a new resource of the given MIME type and
	 * name, into the root folder of the project that holds the given resource. Returns the new
	 * resource's address.
	 */
	public static URI create(URI projectResource, String name, String mimeType, ModelElement document) throws IOException {
		// The project is found from the given resource's address. An unknown project fails with
		// the address as the message.
		Project project = ProjectUtil.getInstance().getProject(projectResource.toString());
		if (project == null)
			throw new IOException(projectResource.toString());
		DocumentRoot root = DiagramFactory.eINSTANCE.createDocumentRoot();
		root.setDocument(document);
		// The memory: address only names the temporary resource; it is saved to bytes and never to
		// that address.
		SharedResource resource = new SharedResource(URI.createURI("memory:/" + name)); //$NON-NLS-1$
		resource.getContents().add(root);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		resource.save(out, null);
		byte[] bytes = out.toByteArray();
		URL url = UploadHelper.getInstance().uploadFile(new ByteArrayInputStream(bytes), bytes.length, name, project, null, mimeType);
		// A null URL means the upload failed, and it is reported with the name as the message.
		if (url == null)
			throw new IOException(name);
		return URI.createURI(url.toString());
	}

	/**
	 * The document of the resource at the given address, loaded into the resource set of the given
	 * object.
	 */
	public static ModelElement load(EObject context, URI uri) {
		SharedResource.Factory.register();
		// Loads into the resource set of the context, which must belong to a resource in a
		// resource set. The fragment is trimmed so that the whole resource is loaded.
		SharedResource resource = (SharedResource) context.eResource().getResourceSet().getResource(uri.trimFragment(), true);
		return resource.getDocument();
	}
}
