package com.ibm.rqm.oslc;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.model.IApprovalState;
import com.ibm.team.workitem.common.model.IApprovalType;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class AbstractOslcLifecycleManager<T> extends AbstractService
	implements IMultivaluedPropertyManager<T>, IOslcConstants {

	/**
	 * Builds a hidden, locally scoped E-Signature shape in the given model. It is not linked from
	 * the calling shape here; any property that points to it is set up elsewhere.
	 */
	protected void createESignatureResourceShape(
			Model model,
			IOslcService oslcService,
			IOslcServiceUri resourceShapeUri,
			boolean includeMultiLanguage) {

		String signatureShapeUri =
				createLocalResourceShapeUri(oslcService, resourceShapeUri, "E-Signature"); //$NON-NLS-1$

		Resource esigShapeResource = createLocalResourceShapeResource(
				signatureShapeUri,
				model,
				"http://galbenia.net/ns/qm/rqm#E-Signature",
				includeMultiLanguage);
		// oslc:hidden marks the shape as a nested helper shape rather than one offered directly to
		// clients; every local shape in this class is marked the same way.
		esigShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
		addServiceProvider(esigShapeResource, resourceShapeUri, oslcService);

		createResourceShapeProperty(
				includeMultiLanguage,
				esigShapeResource,
				"rdf:type",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/qm/rqm#E-Signature",
				false);

		createResourceShapeProperty(
				includeMultiLanguage,
				esigShapeResource,
				"oslc:instanceShape",
				"http://open-services.net/ns/core#Zero-or-one",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ResourceShape",
				true,
				"http://open-services.net/ns/core#ResourceShape");

		createResourceShapeProperty(
				includeMultiLanguage,
				esigShapeResource,
				"oslc:serviceProvider",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ServiceProvider",
				true,
				"http://open-services.net/ns/core#ServiceProvider");

		createResourceShapeProperty(
				includeMultiLanguage,
				esigShapeResource,
				"dcterms:creator",
				"http://open-services.net/ns/core#Exactly-one",
				true,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Either",
				"http://xmlns.com/foaf/0.1/Person",
				false,
				"http://xmlns.com/foaf/0.1/Person");

		createResourceShapeProperty(
				includeMultiLanguage,
				esigShapeResource,
				"dcterms:created",
				"http://open-services.net/ns/core#Exactly-one",
				true,
				"http://www.w3.org/2001/XMLSchema#dateTime");

		createResourceShapeProperty(
				includeMultiLanguage,
				esigShapeResource,
				"rqm_qm:action",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/2001/XMLSchema#string");

		createResourceShapeProperty(
				includeMultiLanguage,
				esigShapeResource,
				"rqm_qm:reason",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/2001/XMLSchema#string");

		createResourceShapeProperty(
				includeMultiLanguage,
				esigShapeResource,
				"rqm_qm:comment",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/2001/XMLSchema#string");
	}

	/**
	 * Adds rqm_qm:formalReview to the given shape and then builds three nested hidden shapes:
	 * QualityApproval, its ApprovalDescriptor and that descriptor's Approval. Each link property
	 * is declared with the local shape URI before the shape it names is created, so the URI must
	 * be computed first.
	 */
	protected void createFormalReviewResourceShape(
			Model model,
			Resource resourceShapeResource,
			IOslcService oslcService,
			IOslcServiceUri resourceShapeUri,
			boolean includeMultiLanguage) {

		String reviewShapeUri =
				createLocalResourceShapeUri(oslcService, resourceShapeUri, "QualityApproval"); //$NON-NLS-1$

		// Inline representation means review values are embedded in the owning resource rather
		// than referenced by URI; the same holds for approvalDescriptor and approval further down.
		createResourceShapeProperty(
				includeMultiLanguage,
				resourceShapeResource,
				"rqm_qm:formalReview",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#QualityApproval",
				false,
				reviewShapeUri);

		Resource formalReviewShapeResource = createLocalResourceShapeResource(
				reviewShapeUri,
				model,
				"http://galbenia.net/ns/qm/rqm#QualityApproval",
				includeMultiLanguage);
		formalReviewShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
		addServiceProvider(formalReviewShapeResource, resourceShapeUri, oslcService);

		createResourceShapeProperty(
				includeMultiLanguage,
				formalReviewShapeResource,
				"rdf:type",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/qm/rqm#QualityApproval",
				false);

		createResourceShapeProperty(
				includeMultiLanguage,
				formalReviewShapeResource,
				"oslc:instanceShape",
				"http://open-services.net/ns/core#Zero-or-one",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ResourceShape",
				true,
				"http://open-services.net/ns/core#ResourceShape");

		createResourceShapeProperty(
				includeMultiLanguage,
				formalReviewShapeResource,
				"oslc:serviceProvider",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ServiceProvider",
				true,
				"http://open-services.net/ns/core#ServiceProvider");

		createResourceShapeProperty(
				includeMultiLanguage,
				formalReviewShapeResource,
				"dcterms:title",
				"http://open-services.net/ns/core#Exactly-one",
				false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

		createResourceShapeProperty(
				includeMultiLanguage,
				formalReviewShapeResource,
				"rqm_qm:generalComment",
				"http://open-services.net/ns/core#Exactly-one",
				false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

		// The descriptor shape URI is derived from the same service and resource shape URI as the
		// review shape, differing only by the "ApprovalDescriptor" name.
		String descriptorShapeUri =
				createLocalResourceShapeUri(oslcService, resourceShapeUri, "ApprovalDescriptor"); //$NON-NLS-1$

		createResourceShapeProperty(
				includeMultiLanguage,
				formalReviewShapeResource,
				"rqm_qm:approvalDescriptor",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#ApprovalDescriptor",
				false,
				descriptorShapeUri);

		Resource approvalDescriptorShapeResource = createLocalResourceShapeResource(
				descriptorShapeUri,
				model,
				"http://galbenia.net/ns/qm/rqm#ApprovalDescriptor",
				includeMultiLanguage);
		approvalDescriptorShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
		addServiceProvider(approvalDescriptorShapeResource, resourceShapeUri, oslcService);

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"rdf:type",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/qm/rqm#ApprovalDescriptor",
				false);

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"oslc:instanceShape",
				"http://open-services.net/ns/core#Zero-or-one",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ResourceShape",
				true,
				"http://open-services.net/ns/core#ResourceShape");

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"oslc:serviceProvider",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ServiceProvider",
				true,
				"http://open-services.net/ns/core#ServiceProvider");

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"oslc:shortId",
				"http://open-services.net/ns/core#Exactly-one",
				true,
				"http://www.w3.org/2001/XMLSchema#integer");

		// The allowed values are built from the formal review shape's model, so the type resources
		// live in the same model as the shapes; the range is left null because the allowed values
		// define the accepted set.
		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"rqm_qm:approvalDescriptorType",
				"http://open-services.net/ns/core#Exactly-one",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				(String) null,
				false,
				(String) null,
				null,
				createApprovalDescriptorTypeAllowedValues(oslcService, formalReviewShapeResource, resourceShapeUri, includeMultiLanguage));

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"dcterms:title",
				"http://open-services.net/ns/core#Exactly-one",
				false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"rqm_qm:dueDate",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/2001/XMLSchema#dateTime");

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"rqm_qm:cumulativeStateChangeDate",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/2001/XMLSchema#dateTime");

		// cumulativeState and approvalStatus below share one allowed-value set built from the work
		// item approval states, so both accept exactly the same URIs.
		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"rqm_qm:cumulativeState",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				(String) null,
				false,
				(String) null,
				null,
				createApprovalStateAllowedValues(oslcService, formalReviewShapeResource, resourceShapeUri, includeMultiLanguage));

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"rqm_qm:approvalComment",
				"http://open-services.net/ns/core#Exactly-one",
				false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

		String approvalShapeUri =
				createLocalResourceShapeUri(oslcService, resourceShapeUri, "Approval"); //$NON-NLS-1$

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"rqm_qm:approval",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#Approval",
				false,
				approvalShapeUri);

		Resource approvalShapeResource = createLocalResourceShapeResource(
				approvalShapeUri,
				model,
				"http://galbenia.net/ns/qm/rqm#Approval",
				includeMultiLanguage);
		approvalShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
		addServiceProvider(approvalShapeResource, resourceShapeUri, oslcService);

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalShapeResource,
				"rdf:type",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/qm/rqm#Approval",
				false);

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalShapeResource,
				"oslc:instanceShape",
				"http://open-services.net/ns/core#Zero-or-one",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ResourceShape",
				true,
				"http://open-services.net/ns/core#ResourceShape");

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalShapeResource,
				"oslc:serviceProvider",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ServiceProvider",
				true,
				"http://open-services.net/ns/core#ServiceProvider");

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalShapeResource,
				"dcterms:title",
				"http://open-services.net/ns/core#Exactly-one",
				false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalShapeResource,
				"rqm_qm:approvalStatus",
				"http://open-services.net/ns/core#Exactly-one",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				(String) null,
				false,
				(String) null,
				null,
				createApprovalStateAllowedValues(oslcService, formalReviewShapeResource, resourceShapeUri, includeMultiLanguage));

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalShapeResource,
				"rqm_qm:stateChangeDate",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/2001/XMLSchema#dateTime");
	}

	/**
	 * Returns one URI per approval type from WorkItemApprovals.getTypes(), in that list's order,
	 * and adds a resource for each to the model of the given shape resource as a side effect. An
	 * empty type list gives an empty array and adds nothing.
	 */
	private String[] createApprovalDescriptorTypeAllowedValues(
			IOslcService oslcService,
			Resource approvalDescriptorShapeResource,
			IOslcServiceUri resourceShapeUri,
			boolean includeMultiLanguage) {

		Model model = approvalDescriptorShapeResource.getModel();
		List<String> approvalDescriptorTypeUris = new ArrayList<>();

		List<IApprovalType> approvalTypes = WorkItemApprovals.getTypes();

		String shapeUri = resourceShapeUri.getConceptResourceURI();

		for (IApprovalType approvalType : approvalTypes) {

			// Each allowed value is the concept resource URI of this shape plus "#" and the
			// approval type identifier, e.g. a shape URI ending "/shape/foo" and identifier
			// "review" give ".../shape/foo#review". String.valueOf turns a null concept URI into
			// the text "null" rather than throwing.
			StringBuilder approvalDescriptorTypeUriBuilder = new StringBuilder(String.valueOf(shapeUri))
				.append("#") //$NON-NLS-1$
				.append(approvalType.getIdentifier());
			String approvalDescriptorTypeUri = approvalDescriptorTypeUriBuilder.toString();
			approvalDescriptorTypeUris.add(approvalDescriptorTypeUri);

			Resource approvalTypeResource = model.createResource(approvalDescriptorTypeUri);

			// Localized titles are added only when multi-language output is requested; otherwise
			// the type resource carries no dcterms:title at all, unlike approval states, which
			// always get an English title.
			if (includeMultiLanguage) {
				HashMap<Locale, String> localizedTitles = Messages.getStringForAllLocales(
						"ResourceShape", "approvalDescriptorType", null, approvalType.getIdentifier(), null); //$NON-NLS-1$ //$NON-NLS-2$
				for (Locale locale : localizedTitles.keySet()) {
					String localedTitle = localizedTitles.get(locale);
					// Locales whose bundle has no entry for this identifier are skipped, so a type
					// may end up with titles in only some languages or none.
					if (!Messages.isMissingResourceValue(localedTitle)) {
						approvalTypeResource.addLiteral(
								model.createProperty("http://purl.org/dc/terms/", "title"),
								model.createLiteral(localedTitle, locale.toLanguageTag()));
					}
				}
			}

			// Declare the value the same as the matching value in the test plan resource shape
			StringBuilder testPlanApprovalDescriptorTypeUriBuilder = new StringBuilder(String.valueOf(
					oslcService.createResourceShapeUri(
							resourceShapeUri.getProjectAreaHandle(),
							IVersionedTestPlan.ITEM_TYPE)))
					.append("#") //$NON-NLS-1$
				.	append(approvalType.getIdentifier());
			String testPlanApprovalDescriptorTypeUri = testPlanApprovalDescriptorTypeUriBuilder.toString();

			Property sameAsProperty =  model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs"); //$NON-NLS-1$
			Resource testPlanApprovalDescriptorTypeResource = model.createResource(testPlanApprovalDescriptorTypeUri);
			approvalTypeResource.addProperty(sameAsProperty, testPlanApprovalDescriptorTypeResource);
		}

		return approvalDescriptorTypeUris.toArray(new String[approvalDescriptorTypeUris.size()]);
	}

	/**
	 * Returns one URI per approval state, in the order of WorkItemApprovals.getStates(), and adds
	 * each state resource to the model of the given shape as a side effect. The
	 * includeMultiLanguage flag is accepted but the title is always English only.
	 */
	private String[] createApprovalStateAllowedValues(
			IOslcService oslcService,
			Resource resourceShape,
			IOslcServiceUri resourceShapeUri,
			boolean includeMultiLanguage) {

		List<String> approvalStateUris = new ArrayList<String>();
		List<IApprovalState> approvalStates = WorkItemApprovals.getStates();
		Model model = resourceShape.getModel();

		String shapeUri = resourceShapeUri.getConceptResourceURI();

		for (IApprovalState state : approvalStates) {
			StringBuilder stateUriBuilder = new StringBuilder(String.valueOf(shapeUri))
				.append("#") //$NON-NLS-1$
				.append(state.getIdentifier());
			String approvalStateUri = stateUriBuilder.toString();
			approvalStateUris.add(approvalStateUri);

			// The state resource gets its English dcterms:title on every call; since this method
			// is called once for cumulativeState and once for approvalStatus, the same URIs are
			// built twice and the same statements are added again to the same model.
			Resource stateResource = model.createResource(approvalStateUri);
			stateResource.addLiteral(
					model.createProperty("http://purl.org/dc/terms/", "title"),
					model.createLiteral(
							Messages.getStringForLocale(Messages.ENGLISH_LOCALE,
									"ResourceShape", "approvalStatus", null, state.getIdentifier(), null), //$NON-NLS-1$ //$NON-NLS-2$
							Messages.ENGLISH_LOCALE.toLanguageTag()));

			// Declare the value the same as the matching value in the test plan resource shape
			StringBuilder testPlanApprovalStateUrlBuilder = new StringBuilder(String.valueOf(
					oslcService.createResourceShapeUri(
							resourceShapeUri.getProjectAreaHandle(),
							IVersionedTestPlan.ITEM_TYPE)))
					.append("#") //$NON-NLS-1$
				.	append(state.getIdentifier());
			String testPlanApprovalStateUrl = testPlanApprovalStateUrlBuilder.toString();

			Property sameAsProperty =  model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs"); //$NON-NLS-1$
			Resource testPlanApprovalStateResource = model.createResource(testPlanApprovalStateUrl);
			stateResource.addProperty(sameAsProperty, testPlanApprovalStateResource);
		}
		return approvalStateUris.toArray(new String[approvalStateUris.size()]);
	}

	/**
	 * Builds a hidden RichTextSection shape. Unlike the review shapes, its identifier, title,
	 * description and content are all declared read-only.
	 */
	protected void createRichTextSectionResourceShape(
			Model model,
			IOslcService oslcService,
			IOslcServiceUri resourceShapeUri,
			boolean includeMultiLanguage) {

		String sectionShapeUri =
				createLocalResourceShapeUri(oslcService, resourceShapeUri, "RichTextSection"); //$NON-NLS-1$

		Resource richTextSectionShapeResource = createLocalResourceShapeResource(
				sectionShapeUri,
				model,
				"http://galbenia.net/ns/qm/rqm#RichTextSection",
				includeMultiLanguage);
		richTextSectionShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
		addServiceProvider(richTextSectionShapeResource, resourceShapeUri, oslcService);

		createResourceShapeProperty(
				includeMultiLanguage,
				richTextSectionShapeResource,
				"rdf:type",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/qm/rqm#RichTextSection",
				false);

		createResourceShapeProperty(
				includeMultiLanguage,
				richTextSectionShapeResource,
				"oslc:instanceShape",
				"http://open-services.net/ns/core#Zero-or-one",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ResourceShape",
				true,
				"http://open-services.net/ns/core#ResourceShape");

		createResourceShapeProperty(
				includeMultiLanguage,
				richTextSectionShapeResource,
				"oslc:serviceProvider",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ServiceProvider",
				true,
				"http://open-services.net/ns/core#ServiceProvider");

		createResourceShapeProperty(
				includeMultiLanguage,
				richTextSectionShapeResource,
				"dcterms:identifier",
				"http://open-services.net/ns/core#Exactly-one",
				true,
				"http://www.w3.org/2001/XMLSchema#string");

		createResourceShapeProperty(
				includeMultiLanguage,
				richTextSectionShapeResource,
				"dcterms:title",
				"http://open-services.net/ns/core#Exactly-one",
				true,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

		createResourceShapeProperty(
				includeMultiLanguage,
				richTextSectionShapeResource,
				"dcterms:description",
				"http://open-services.net/ns/core#Zero-or-one",
				true,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

		// The trailing "RichTextSection" argument is passed only for this property among all calls
		// here; its effect depends on the overload of createResourceShapeProperty that takes it.
		createResourceShapeProperty(
				includeMultiLanguage,
				richTextSectionShapeResource,
				"rqm_qm:content",
				"http://open-services.net/ns/core#Zero-or-one",
				true,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral",
				null,
				null,
				false,
				null,
				"RichTextSection"); //$NON-NLS-1$
	}
}
