/*
 * Creates use case diagram resources. createResource hands the inherited helper a use case
 * resource factory and a single content initializer. That initializer fills a new resource with a
 * UseCaseContext named after the resource and attaches a "UseCase" diagram to it. The initializer
 * is built on first use and reused by every later call.
 */
package com.ibm.rdm.ba.usecase.ui.util;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.view.factories.DiagramViewFactory;
import com.ibm.rdm.ba.ui.util.CommonResourceUtil;
import com.ibm.rdm.ba.usecase.ui.UseCaseUIPlugin;
import com.ibm.rdm.ba.usecase.util.UsecaseDiagramResourceFactoryImpl;
import com.ibm.rdm.ba.usecasecontext.UseCaseContext;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextFactory;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gmf.runtime.notation.Diagram;

public class UsecaseDiagramResourceUtil extends CommonResourceUtil {
		private static CommonResourceUtil.ResourceContentInitializer resourceContentInitializer = null;

		protected static CommonResourceUtil.ResourceContentInitializer getResourceContentInitializer(){
			if (null == resourceContentInitializer) {
				resourceContentInitializer = new CommonResourceUtil.ResourceContentInitializer() {
					public void initializeContents(Resource resource) {
						// The context is added to the resource contents before it is named and
						// before a diagram is built for it.
						UseCaseContext usecaseContext = UsecasecontextFactory.eINSTANCE.createUseCaseContext();
						String resourceName = getResourceName();
						resource.getContents().add(usecaseContext);
						usecaseContext.setName(resourceName);
						DiagramViewFactory factory = new DiagramViewFactory();
						// The diagram is stored on the context through setDiagram, not added to
						// the resource contents as a separate root.
						final Diagram diagram = factory.createDiagram(usecaseContext, "UseCase", UseCaseUIPlugin.DIAGRAM_PREFERENCES_HINT); //$NON-NLS-1$
						usecaseContext.setDiagram(diagram);
					}
				};
				
			}
			return  resourceContentInitializer;
		}
		
		/**
		 * Creates a use case diagram resource
		 */
		public static Resource createResource(TransactionalEditingDomainImpl editingDomain,  
				URI uri, String resourceName) {
			return createResource(editingDomain, uri, resourceName, UsecaseDiagramResourceFactoryImpl.INSTANCE, getResourceContentInitializer());
		}
		
}
