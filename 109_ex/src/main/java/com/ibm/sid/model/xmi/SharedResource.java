package com.ibm.sid.model.xmi;

import com.ibm.rdm.base.resource.BaseResourceImpl;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.sid.model.diagram.DiagramPackage;
import com.ibm.sid.model.diagram.ModelElement;
import com.ibm.sid.model.flow.FlowPackage;
import com.ibm.sid.model.parts.PartsPackage;
import com.ibm.sid.model.sketch.SketchPackage;
import com.ibm.sid.model.storyboard.StoryboardPackage;
import com.ibm.sid.model.widgets.WidgetsPackage;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

/**
 * A sketching document (sketch, part, storyboard or screen flow) as an XML resource: its root is a
 * DocumentRoot that holds the document.
 */
public class SharedResource extends BaseResourceImpl {

	static {
		// the packages of every element a sketching document can hold
		DiagramPackage.eINSTANCE.eClass();
		// Calling eClass() on each package loads and initializes it before any SharedResource is
		// loaded, so the elements of every kind of sketching document can be resolved.
		WidgetsPackage.eINSTANCE.eClass();
		SketchPackage.eINSTANCE.eClass();
		PartsPackage.eINSTANCE.eClass();
		FlowPackage.eINSTANCE.eClass();
		StoryboardPackage.eINSTANCE.eClass();
	}

	public SharedResource(URI uri) {
		super(uri);
	}

	/**
	 * The document this resource holds (a SketchDocument, PartDocument, Storyboard or
	 * ScreenFlowDocument), or null while it holds none.
	 */
	public ModelElement getDocument() {
		// Throws ClassCastException if the root element is something other than a ModelElement.
		return (ModelElement) getRootElement();
	}

	@Override
	protected boolean useUUIDs() {
		// Returning false means elements are not given UUIDs as IDs when they are added to this
		// resource.
		return false;
	}

	/**
	 * Makes SharedResources for the sketching content types and file extensions.
	 */
	public static class Factory extends ResourceFactoryImpl {

		public static final Factory INSTANCE = new Factory();

		private static boolean registered;

		/**
		 * Registers this factory (once) for the sketching content types and file extensions.
		 */
		public static synchronized void register() {
			// The method is synchronized and the flag is set before registering, so concurrent or
			// repeated callers register only once.
			if (registered)
				return;
			registered = true;
			Resource.Factory.Registry registry = Resource.Factory.Registry.INSTANCE;
			for (MimeType type : new MimeType[] {
					MimeTypeRegistry.SKETCH, MimeTypeRegistry.PART, MimeTypeRegistry.STORY, MimeTypeRegistry.FLOW }) {
				// Both maps are filled so that a SharedResource is made whether the resource set
				// picks the factory by content type or by file extension.
				registry.getContentTypeToFactoryMap().put(type.getMimeType(), INSTANCE);
				registry.getExtensionToFactoryMap().put(type.getExtension(), INSTANCE);
			}
		}

		@Override
		public Resource createResource(URI uri) {
			return new SharedResource(uri);
		}
	}
}
