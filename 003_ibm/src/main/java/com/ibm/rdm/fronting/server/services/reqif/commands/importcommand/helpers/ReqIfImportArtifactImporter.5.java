package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers;
import com.google.common.collect.Lists;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.reqif.IFolderable;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectTypeExtension;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.SpecRelation;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.util.CreatedResource;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateStrategy;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleArtifactCreator;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleArtifactCreatorFactory;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.linkConstraints.internal.LinkConstraintsUtil;
import com.ibm.rdm.fronting.server.services.reqif.classes.ModuleData;
import com.ibm.rdm.fronting.server.services.reqif.commands.ReqIfFailedException;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import java.io.IOException;
import java.math.BigInteger;
import java.util.List;
import java.util.Set;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Artifact importer of the ReqIF import command: imports the links between spec relations
 * in batches and creates module artifacts from spec objects.
 */
public class ReqIfImportArtifactImporter implements IReqIfImportArtifactImporter {

	private final static PerfLog.Logger logger = ReqIfPackage.logger;

	private ReqIfImportCommonData importData;
	private ReqIfImportArtifactsCommand importCommand;


	private int skippedLinkCnt = 0;

	private LinkConstraintsUtil linkConstraintsUtil = null;


	/**
	 * Imports every spec relation of the package as links and then adds one summary status
	 * comparing the imported count with the total. The import count is reset to 0 first, so any
	 * earlier count from artifacts does not leak into this summary.
	 */
	private void importLinks() throws ReqIfFailedException {
		importData.setImportCount(0);
		importData.setTotalCount(importData.getPackage().getSpecRelations().size());


		// An empty package with a definition turns link inclusion off in that definition. In every
		// other case, including an empty package without a definition, the link-constraints helper
		// is loaded.
		if (importData.getTotalCount() == 0 && importData.getDefinition() != null) {
			importData.getDefinition().setIncludeLinks(false);
		} else {
			linkConstraintsUtil = LinkConstraintsUtil.getInstance();
		}

		importData.setMustUpdateWorkStatus(true);
		int i = 0;
		// Relations are processed in batches of 500; each batch gets its own change set, which is
		// committed after that batch's links are bulk-created. A run of 1200 relations therefore
		// makes three change sets: 500, 500 and 200.
		List<List<SpecRelation>> partition = Lists.partition(Lists.newArrayList(importData.getPackage().getSpecRelations()), 500);
		for (List<SpecRelation> part : partition) {
			List<SpecRelationUpdateInformation> linkActionISRs = Lists.newArrayList();

			importCommand.createChangeSet();

			for (SpecRelation specRelation : part) {
				// A failure on one relation is recorded against that relation's identifier and
				// logged. The rest of the batch still runs, and the links already collected are
				// still created and committed.
				try {
					SpecRelationUpdateInformation isr = createLink(importCommand.getContext(), specRelation, importData.getProjectUri(), importData.getEnumTypes());
					if (isr != null) {
						linkActionISRs.add(isr);
					}
				} catch (Exception e) {
					importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_67, null, new String[] { "Type", "ReqIF Identifier" }, new String[] { "Links", specRelation.getIdentifier() }, importCommand.linkStatus);
					logger.error(e.getMessage(), e);
				}
				// Progress is reported after every 25th relation across all batches, because i is
				// never reset between batches. With 60 relations, updates are sent at 25 and 50,
				// and the remainder is sent after the loop.
				if ((i + 1) % 25 == 0) {
					importCommand.updateWork(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__4, new String[] { String.valueOf(i + 1), String.valueOf(importData.getTotalCount()) }));
				}
				i++;
			}
			importCommand.executeBulkCreateLinks(linkActionISRs);
			importCommand.commitChangeSet();
		}

		// this is for cases where not the last iteration is a divisor of 25
		if (importData.getTotalCount() > 0 && i % 25 != 0) {
			importCommand.updateWork(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__4, new String[] { String.valueOf(i), String.valueOf(importData.getTotalCount()) }));
		}

		int totalCount = importData.getTotalCount();
		if (totalCount > 0) {
			int severity = importCommand.linkStatus.getSeverity();
			int importCount = importData.getImportCount();
			// A count mismatch is reported as an error only when no link was skipped. When links
			// were skipped, the summary instead follows the severity of the link status, giving a
			// warning or OK.
			if (importCount != totalCount && skippedLinkCnt <= 0) {
				importCommand.addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__32, new String[] { String.valueOf(importData.getImportCount()), String.valueOf(importData.getTotalCount()) }), null, new String[] { "Total Available", "Total Imported" }, new String[] { String.valueOf(importData.getTotalCount()), String.valueOf(importData.getImportCount()) }, importCommand.summaryStatus);
			} else if (severity == IStatus.WARNING) {
				importCommand.addWarningStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__26, new String[] { String.valueOf(importData.getImportCount()), String.valueOf(importData.getTotalCount()) }), null, new String[] { "Total Available", "Total Imported" }, new String[] { String.valueOf(importData.getTotalCount()), String.valueOf(importData.getImportCount()) },
						importCommand.summaryStatus);
			} else {
				importCommand.addOKStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__29, new String[] { String.valueOf(importData.getImportCount()), String.valueOf(importData.getTotalCount()) }), new String[] { "Total Available", "Total Imported" }, new String[] { String.valueOf(importData.getTotalCount()), String.valueOf(importData.getImportCount()) }, importCommand.summaryStatus);

			}
		}
	}

	/**
	 * Creates a module artifact for the spec object, or updates the existing one, and returns
	 * the binding URL.
	 */
	private String createArtifactInModule(IModuleStorage storage, String parentBindingUrl, SpecObject foundSpecObject, Set<String> moduleArtifacts) throws RRSException, IOException, Exception {
		Artifact artifact = foundSpecObject.getArtifactModel(importData.getPackage());
		String placeHolder = storage.getPlaceHolderUrl();
		// Builds the placeholder URL from the storage's placeholder and the spec object
		// identifier. If it ends in "/placeholder", that segment is replaced by "/<identifier>";
		// otherwise the identifier is appended directly, with no separator added.
		if (placeHolder.endsWith("/placeholder")) { //$NON-NLS-1$
			placeHolder = placeHolder.replace("/placeholder", "" + '/' + foundSpecObject.getIdentifier()); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			placeHolder = placeHolder + foundSpecObject.getIdentifier();
		}

		artifact.setUrl(placeHolder); // By default, the URL that is set should be
		// the placeholder URL

		String typeRef = foundSpecObject.getTypeRef();
		String objectHeadingAtt = importData.getTypeToHeadingAttributeMap().get(typeRef);
		boolean isHeading = false;

		// A spec object counts as a heading if its extended metadata says so or its type extension
		// carries the module-heading role. Otherwise it depends on the value of the type's heading
		// attribute, which is examined below.
		if (foundSpecObject.getExtendedMetadata() != null) {
			isHeading = foundSpecObject.getExtendedMetadata().isHeading();
		}

		SpecObjectTypeExtension extension = importData.getPackage().getSpecObjectTypeExtension().get(foundSpecObject.getTypeRef());
		if (!isHeading && extension != null && extension.getObjectTypeRoles().contains(RRMType.objectTypeRolesModuleHeading.getURI())) {
			isHeading = true;
		}

		boolean hasEmptyHeadingValueDefined = false;
		boolean hasPrimaryText = false;

		if (!isHeading && objectHeadingAtt != null) {
			String primaryTextIDForType = getPrimaryTextIDForType(foundSpecObject.getTypeRef());

			for (SpecObjectValue specObjectValue : foundSpecObject.getSpecObjectValues()) {
				if (objectHeadingAtt.equals(specObjectValue.getTypeRef())) {
					// use XHTML data for heading
					if (specObjectValue.getValue() != null && specObjectValue.getValue().length() > 0) {
						isHeading = importCommand.checkXhtmlHeadingValue(specObjectValue);
					} else {
						hasEmptyHeadingValueDefined = true;
					}
				} else if (primaryTextIDForType != null && primaryTextIDForType.equals(specObjectValue.getTypeRef())) {
					hasPrimaryText = true;
				}
			}
		}

		boolean setHeading = false;
		if (isHeading) {
			setHeading = true;
		} else if (hasEmptyHeadingValueDefined && !hasPrimaryText) {
			setHeading = true;
		} else if (hasEmptyHeadingValueDefined && hasPrimaryText) {
			setHeading = true;
		}

		RRMType.ArtifactFormats formats = setArtifactFormatsValueFromSpecObject(foundSpecObject);
		fixupArtifact(artifact, foundSpecObject, null, formats, true, setHeading);

		String resourceUriToUpdate = null;
		String urlForIdentifier = importCommand.getUrlForIdentifier(foundSpecObject.getIdentifier());
		boolean isUpdate = false;

		String createdBindingUrl = null;
		// Existing resources are updated in place rather than bound anew. Unmapped identifiers
		// skip change detection and always send the full artifact.
		if (foundSpecObject.isExistingResource()) {
			isUpdate = true;

			resourceUriToUpdate = urlForIdentifier;

			ModuleData moduleData = new ModuleData();

			Artifact updateArtifactIfChanged = null;
			if (!importCommand.isUnmapped(foundSpecObject.getIdentifier())) {
				updateArtifactIfChanged = updateArtifactIfChanged(artifact, urlForIdentifier, false, true, false, null, moduleData);
			} else {
				importCommand.debugRemappingResource(resourceUriToUpdate);
				updateArtifactIfChanged = artifact;
			}

			if (updateArtifactIfChanged != null) {
				importCommand.removeSystemPropertiesInOrderToUpdate(updateArtifactIfChanged, importCommand.getContext());
				Model artifactJenaModel = updateArtifactIfChanged.getModel();
				try {
					internallyPutArtifactModel(artifactJenaModel, moduleData.previousRevision, importData.getProjectUri(), resourceUriToUpdate, resourceUriToUpdate, HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources, importCommand.getContext());
					importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_60, "Artifacts", foundSpecObject.getIdentifier(), foundSpecObject.getLongName(), resourceUriToUpdate, null, importCommand.specObjectStatus);
					importData.setImportCount(importData.getImportCount() + 1);
				} catch (RRSException e) {
					String errorMsg = "" + e.getErrorCode();

					if (e.getLocalizedMessage() != null) {
						errorMsg += " " + e.getLocalizedMessage();
					}
					importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_75 + " " + errorMsg, null, new String[] { "Type", "ReqIF Identifier" }, new String[] { "Artifacts", foundSpecObject.getIdentifier() }, importCommand.specObjectStatus);
				}
			} else {
				// No changed artifact and artifact not found means the object falls through to
				// creating a new binding. No changed artifact otherwise means the artifact is
				// unchanged: it is counted as imported and its URI is returned as the binding URL.
				if (moduleData.artifactNotFound) {
					isUpdate = false;
				} else {
					importData.setImportCount(importData.getImportCount() + 1);
					importCommand.addInfoStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_68, new String[] { "Type", "ReqIF Identifier", "name", "URI" }, new String[] { "Artifacts", foundSpecObject.getIdentifier(), foundSpecObject.getLongName(), resourceUriToUpdate }, importCommand.specObjectStatus);
					createdBindingUrl = resourceUriToUpdate;
				}
			}

		}

		if (!isUpdate) {
			Binding binding = null;
			Model model = artifact.getModel();
			binding = Binding.fromModel(model, placeHolder);

			if (isHeading) {
				binding.setHeading(true);
			}

			// When a wrapped resource ID exists, the binding points at the already mapped wrapper
			// resource. A PUT to that resource then resets its previous links. The object is
			// flagged as existing afterward.
			if (foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getWrappedResourceID() != null) {
				// link them to what already exists, but PUT to reset any already
				// existing (previous) links.
				String coreWrapperResourceUri = importData.boundWrappedResourceIdToURIMapping.get(foundSpecObject.getIdentifier());
				importData.boundWrappedResourceIdToURIMapping.remove(coreWrapperResourceUri);
				binding.setBoundArtifact(coreWrapperResourceUri);
				// we need the UUID as well.
				BigInteger uuid = importData.getIdToResourceURIMapping().get(coreWrapperResourceUri);
				binding.setBoundIdentifier(uuid);
				foundSpecObject.setExistingResource(true);

				try {
					// put the resource
					internallyPutArtifactModel(model, null, importData.getProjectUri(), coreWrapperResourceUri, coreWrapperResourceUri, HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources, importCommand.getContext());
				} catch (RRSException e) {
					String errorMsg = "" + e.getErrorCode();

					if (e.getLocalizedMessage() != null) {
						errorMsg += " " + e.getLocalizedMessage();
					}
					importCommand.addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_69, errorMsg), null, new String[] { "Type", "ReqIF Identifier" }, new String[] { "Artifacts", foundSpecObject.getIdentifier() }, importCommand.specObjectStatus);
				}

			}

			// A core spec object ref is bound here only when an earlier object in this import has
			// already bound it, so later copies reuse the same artifact.
			if (foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef() != null && importData.usedBoundArtifacts.contains(foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef())) {
				String boundUri = importData.getIdMappingForImport().getPrimaryUriForID(foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef());
				if (boundUri != null) {
					binding.setBoundArtifact(boundUri);
					// we need the UUID as well.
					BigInteger uuid = importData.getIdToResourceURIMapping().get(boundUri);
					binding.setBoundIdentifier(uuid);
				}
			}


			// use a slug, if available
			String slug = getSlugFromIdentifier(foundSpecObject.getIdentifier());
			if (slug != null && slug.length() > 0) {
				storage.setSlug(slug);
			}
			IModuleArtifactCreatorFactory creatorFactory = createModuleArtifactCreatorFactory(storage);

			String parentFolder = null;
			if (foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef() != null) {
				String coreSpecObjectRef = foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef();
				IFolderable folderableObject = importData.getPackage().getFolderableObject(coreSpecObjectRef);
				if (folderableObject != null) {
					parentFolder = folderableObject.getParentFolderUri();
				}
			}
			// New bindings are placed after the parent's last child, which keeps the import order
			// of siblings.
			IModuleArtifactCreator creator = creatorFactory.create(binding, parentBindingUrl, null, parentFolder, IBindingUpdateStrategy.StrategyType.AfterLastChild.create());

			try {
				CreatedResource newBinding = creator.createModuleArtifact();
				// A null result or a null location is reported as an error, and the method then
				// returns null.
				if (newBinding == null) {
					importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_70, null, new String[] { "Type", "ReqIF Identifier" }, new String[] { "Artifacts", foundSpecObject.getIdentifier() }, importCommand.specObjectStatus);
				} else {
					createdBindingUrl = newBinding.getLocation();
					if (createdBindingUrl != null) {
						// map the bound artifact to its core spec object
						String boundArtifact = binding.getBoundArtifact();
						if (boundArtifact != null && foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef() != null) {
							importData.usedBoundArtifacts.add(foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef());
							importCommand.updateMappingsForNewResource(foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef(), boundArtifact, null);
						}

						importData.setImportCount(importData.getImportCount() + 1);
						importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_71, "Artifacts", foundSpecObject.getIdentifier(), foundSpecObject.getLongName(), createdBindingUrl, null, importCommand.specObjectStatus);
						importCommand.updateMappingsForNewResource(foundSpecObject.getIdentifier(), createdBindingUrl, null);
					} else {
						importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_72, null, new String[] { "Type", "ReqIF Identifier" }, new String[] { "Artifacts", foundSpecObject.getIdentifier() }, importCommand.specObjectStatus);
					}
				}

			} catch (RRSException e) {

				StringBuffer validationerrors = new StringBuffer();
				if (e instanceof RRSException) {
					RRSException re = e;
					HttpResponse response = re.getResponse();
					// A 403 response body is parsed as RDF/XML, and the description of each XHTML
					// validation error is collected. Those descriptions are appended to the error
					// status, each on its own line.
					if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
						model = RRMModel.initialiseRRMModel();
						model.read(re.getResponse().getEntity().getContent(), "RDF/XML-ABBREV"); //$NON-NLS-1$
						// collect the XHTML validation errors
						for (ResIterator resIterator = model.listResourcesWithProperty(RDF.type, RRMType.XhtmlValidationError); resIterator.hasNext();) {
							Resource next = resIterator.next();
							if (next.hasProperty(DC.description)) {
								String validationError = next.getProperty(DC.description).getString();
								validationerrors.append(validationError + "\n"); // validation messages
							}
						}
					}
				}
				logger.error(e.getMessage(), e);

				String validationString = null;
				// validationString stays null when no validation errors were collected.
				if (validationerrors.length() > 0) {
					validationString = ": " + validationerrors.toString();
				}
				importCommand.addErrorStatus(RRSNLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_75, new Object[] { validationString }), e, new String[] { "Type", "ReqIF Identifier" }, new String[] { "Artifacts", foundSpecObject.getIdentifier() }, importCommand.specObjectStatus);

			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_76, e, new String[] { "Type", "ReqIF Identifier" }, new String[] { "Artifacts", foundSpecObject.getIdentifier() }, importCommand.specObjectStatus);
			}
		}

		// Returns null whenever neither an update nor a creation produced a binding URL.
		return createdBindingUrl;
	}

	/**
	 * Reports a change only when the new resource has the property and either the existing
	 * resource lacks it or the URI values differ. A new value with a null URI never counts as a
	 * change.
	 */
	private boolean hasPropertyChanged(Resource existingResource, Resource linkResourcetoUpdate, Property prop) {
		boolean changed = false;

		if (linkResourcetoUpdate.hasProperty(prop)) {
			Statement property = linkResourcetoUpdate.getProperty(prop);
			String value = property.getResource().getURI();

			if (existingResource.hasProperty(prop)) {
				Statement existingproperty = existingResource.getProperty(prop);
				String existingValue = existingproperty.getResource().getURI();
				if (value != null && !value.equals(existingValue)) {
					changed = true;
				}
			} else {
				changed = true;
			}
		}
		return changed;
	}


}
