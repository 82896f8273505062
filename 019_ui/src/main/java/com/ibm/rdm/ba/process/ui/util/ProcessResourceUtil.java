/*
 * Builds the initial model of a new process document. The model is a BPMN Definitions root that
 * declares three extension namespaces and holds either a private Process or a Collaboration. The
 * same root also serves as the Document, paired with a generated "Process" notation diagram.
 * createResource picks one of two cached initializers by diagram type and passes it, with the
 * process document resource factory, to the inherited createResource.
 */
package com.ibm.rdm.ba.process.ui.util;

import com.ibm.bpmn20.Bpmn20Factory;
import com.ibm.bpmn20.Collaboration;
import com.ibm.bpmn20.Definitions;
import com.ibm.bpmn20.Extension;
import com.ibm.bpmn20.ProcessType;
import com.ibm.rdm.ba.bpmn.extensions.ExtensionsPackage;
import com.ibm.rdm.ba.bpmn.extensions.util.ProcessDocumentResouceFactoryImpl;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.view.factories.DiagramViewFactory;
import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.ba.resource.Document;
import com.ibm.rdm.ba.resource.DocumentResource;
import com.ibm.rdm.ba.ui.util.CommonResourceUtil;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.dublincore.terms.DCTermsPackage;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xml.type.internal.QName;
import org.eclipse.gmf.runtime.notation.Diagram;

/**
 * A collection of utilities for manipulating resources for the BA diagrams.
 */
public class ProcessResourceUtil extends CommonResourceUtil {
  
  /**
   * Created lazily by getResourceContentInitializer and then reused by later calls. The two
   * instances differ only in the diagram type they build.
   */
  private static ResourceContentInitializer privateResourceContentInitializer;
  private static ResourceContentInitializer collaborationResourceContentInitializer;
  
  /**
   * Initialize the content of a new resource before we save it.
   */
  public static class ProcessResourceContentInitializer extends ResourceContentInitializer
  {
    /**
     * Set at construction, and decides which root initializeContents builds.
     */
    private ProcessDiagramType processDiagramType;

    /**
     * Constructor.
     */
    ProcessResourceContentInitializer(ProcessDiagramType processDiagramType)
    {
      this.processDiagramType = processDiagramType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initializeContents(Resource resource) {
      Definitions root=null;
      if (ProcessDiagramType.PRIVATE.equals(processDiagramType)) {
        root = createPrivateRoot(resource);
      }
      else if (ProcessDiagramType.COLLABORATION.equals(processDiagramType)) {
        root = createCollaborationRoot(resource);
      }
      else {
       // NONE, ABSTRACT and a null type all fall back to the private root, so PRIVATE is the
       // default shape.
       root = createPrivateRoot(resource);
      }
      String name = getResourceName();
      // The name is set only after an Element check, while the document branch below casts the
      // same root to Document and Element directly, so it assumes the root implements both.
      if(root instanceof Element){
      	((Element)root).setName(name);
      }
      if (resource instanceof DocumentResource) {
        DocumentResource documentResource = (DocumentResource) resource;
        Document doc=(Document)root;
        // The root goes into the resource and serves as both the document and its own semantic
        // element.
        documentResource.getContents().add(doc);
        doc.setSemantic((Element)root);
        Diagram diagram = new DiagramViewFactory().createDiagram(root, "Process", ProcessUIPlugin.DIAGRAM_PREFERENCES_HINT); //$NON-NLS-1$
        // The diagram takes the resource name plus a suffix. For example, a resource named "Order"
        // gets a diagram named "Order Diagram".
        diagram.setName(name + " Diagram"); //$NON-NLS-1$
        doc.setNotation(diagram);
        // The target namespace is derived from the document id
        root.setTargetNamespace("http://composer.example/xmlns/Composer/"+doc.getId()); //$NON-NLS-1$
      }
    }
  };
  
  /** Get the resource content initializer */
  protected static ResourceContentInitializer getResourceContentInitializer(ProcessDiagramType processDiagramType)
  {
    // Both initializers are built on the first call, whatever type is requested.
    // processDiagramType must not be null, because getValue is called on it.
    if (collaborationResourceContentInitializer == null) {
      collaborationResourceContentInitializer = new ProcessResourceContentInitializer(ProcessDiagramType.COLLABORATION);
    }
    if (privateResourceContentInitializer == null) {
      privateResourceContentInitializer = new ProcessResourceContentInitializer(ProcessDiagramType.PRIVATE);
    }
    switch (processDiagramType.getValue()) {
      case ProcessDiagramType.COLLABORATION_VALUE:
        return collaborationResourceContentInitializer;
      case ProcessDiagramType.PRIVATE_VALUE:
      // Every value other than COLLABORATION, such as NONE or ABSTRACT, gets the private
      // initializer, which matches the fallback in initializeContents.
      default:
        return privateResourceContentInitializer;
    }
  }
  
  /** Create the 'common' root for all diagram types */
  protected static Definitions createCommonRoot()
  {
    // Each extension pairs a namespace with the name of a package's root EClass and a prefix:
    // "extensions", "base" and "dc". Each is marked not must-understand, and a fresh Extension
    // object is created for every entry.
    Definitions root=Bpmn20Factory.eINSTANCE.createDefinitions();
    Extension ext=Bpmn20Factory.eINSTANCE.createExtension();
    QName qName=new QName("http://alm.example/xmlns/alm/rm/BPMNExtensions/v0.1", ExtensionsPackage.eINSTANCE.getExtensions().getName(), "extensions"); //$NON-NLS-1$ //$NON-NLS-2$
    ext.setDefinition(qName);
    ext.setMustUnderstand(false);
    root.getExtension().add(ext);
    ext=Bpmn20Factory.eINSTANCE.createExtension();
    qName=new QName("http://alm.example/xmlns/alm/rm/Base/v0.1", BasePackage.eINSTANCE.getDocumentRoot().getName(), "base"); //$NON-NLS-1$ //$NON-NLS-2$
    ext.setDefinition(qName);
    ext.setMustUnderstand(false);
    root.getExtension().add(ext);
    ext=Bpmn20Factory.eINSTANCE.createExtension();
    qName=new QName("http://purl.org/dc/terms/", DCTermsPackage.eINSTANCE.getDocumentRoot().getName(), "dc"); //$NON-NLS-1$ //$NON-NLS-2$
    ext.setDefinition(qName);
    ext.setMustUnderstand(false);
    root.getExtension().add(ext);
    return root;
  }

  /** Create the 'private' diagram type root */
  protected static Definitions createPrivateRoot(Resource resource)
  {
    Definitions root=createCommonRoot();
	com.ibm.bpmn20.Process process=Bpmn20Factory.eINSTANCE.createProcess();
	// A private diagram starts with a single Process of type PRIVATE as its only reusable element.
	process.setProcessType(ProcessType.PRIVATE);
	root.getReusableElement().add(process);
    return root;
  }

  /** Create the 'collaboration' diagram type root */
  protected static Definitions createCollaborationRoot(Resource resource)
  {
    Definitions root=createCommonRoot();
	// A collaboration diagram starts with an empty Collaboration and no Process.
	Collaboration collaboration=Bpmn20Factory.eINSTANCE.createCollaboration();
	root.getReusableElement().add(collaboration);
    return root;
  }
  
  /** Create a resource for the given process diagram type */
  public static Resource createResource(TransactionalEditingDomainImpl editingDomain, 
      URI uri, String name, ProcessDiagramType processDiagramType)
  {
    // uri and name pass unchanged to the inherited method, along with the factory and the
    // initializer for the requested type.
    return createResource(editingDomain, uri, name, ProcessDocumentResouceFactoryImpl.INSTANCE,
        getResourceContentInitializer(processDiagramType));
  }
  
}
