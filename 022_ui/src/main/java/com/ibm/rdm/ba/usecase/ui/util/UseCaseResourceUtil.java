/*
 * Creates new use case resources with a ready-made root. Each createResource overload passes the
 * inherited overload the use case resource factory and an initializer. That initializer later
 * builds a Usecase with a description body and a details body, names it, gives it an ID and adds
 * it to the resource. The default initializer puts one empty paragraph in each body; the
 * list-based one fills the details body with the caller's flow content instead.
 */
package com.ibm.rdm.ba.usecase.ui.util;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.resource.CommonIDGenerator;
import com.ibm.rdm.ba.ui.util.CommonResourceUtil;
import com.ibm.rdm.ba.usecase.Usecase;
import com.ibm.rdm.ba.usecase.UsecaseFactory;
import com.ibm.rdm.ba.usecase.resource.UsecaseResource;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

public class UseCaseResourceUtil extends CommonResourceUtil {


	/**
	 * Built on first use by getResourceContentInitializer, then reused for every default use case
	 * resource.
	 */
	private static ResourceContentInitializer resourceContentInitializer= null;
	
	protected static ResourceContentInitializer getResourceContentInitializer() {
		if (resourceContentInitializer == null) {			
			resourceContentInitializer = new ResourceContentInitializer() {
				public void initializeContents(Resource resource) {
					Usecase root = UsecaseFactory.eINSTANCE.createUsecase();
					Body body = RichtextFactory.eINSTANCE.createBody();
					Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
					body.getChildren().add(para);
					root.setDescription(body);

					body = RichtextFactory.eINSTANCE.createBody();
					para = RichtextFactory.eINSTANCE.createParagraph();
					body.getChildren().add(para);
					root.setDetails(body);


					// The name comes from getResourceName when the initializer runs; the ID is
					// generated after the name is set and before the root joins the resource.
					String name = getResourceName();
					root.setName(name);
					root.setId(CommonIDGenerator.INSTANCE.generateID(root));
					resource.getContents().add(root);
				}
			};
		}
		return resourceContentInitializer;
	}



	/**
	 * Returns a new initializer on each call. It keeps the list reference and reads the list only
	 * when initializeContents runs. An empty list leaves the details body with no children, unlike
	 * the default single paragraph.
	 */
	protected static ResourceContentInitializer getResourceWithContentsContentInitializer(final List<FlowType> contents) {
				return new ResourceContentInitializer() {
					public void initializeContents(Resource resource) {
						Usecase root = UsecaseFactory.eINSTANCE.createUsecase();
						Body body = RichtextFactory.eINSTANCE.createBody();
						Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
						body.getChildren().add(para);
						root.setDescription(body);

						body = RichtextFactory.eINSTANCE.createBody();
						body.getChildren().addAll(contents);
						root.setDetails(body);


						String name = getResourceName();
						root.setName(name);
						root.setId(CommonIDGenerator.INSTANCE.generateID(root));
						resource.getContents().add(root);
					}
				};
	}

	public static Resource createResource(TransactionalEditingDomainImpl editingDomain, URI uri, String name) {
		return createResource(editingDomain, uri, name, UsecaseResource.Factory.INSTANCE, getResourceContentInitializer());
	}
	
	public static Resource createResource(TransactionalEditingDomainImpl editingDomain, URI uri, String name, final List<FlowType> contents) {
		// A null list falls back to the default initializer, so the details body gets one empty
		// paragraph.
		if (contents == null) {
			return createResource(editingDomain, uri, name);
		}
		return createResource(editingDomain, uri, name, UsecaseResource.Factory.INSTANCE, getResourceWithContentsContentInitializer(contents));
	}
	
}
