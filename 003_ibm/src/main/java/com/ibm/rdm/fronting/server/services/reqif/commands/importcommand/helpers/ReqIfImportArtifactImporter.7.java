package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers;

import com.google.common.base.Charsets;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.nav.BookmarkParams;
import com.ibm.rdm.fronting.server.core.nav.IBookmarkService;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.DataTransformParams;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.DataTransformResult;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.IDataTransformService;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.services.reqif.classes.ModuleData;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDExportMapping;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;

public class ReqIfImportArtifactImporter implements IReqIfImportArtifactImporter
{
	private final static PerfLog.Logger logger = ReqIfPackage.logger;

	private ReqIfImportCommonData importData;
	private ReqIfImportArtifactsCommand importCommand;

	// maps URIs to alternate IDs, built on first use
	private IAlternateIDExportMapping uriToIDLookupMap = null;

	/*
	 * Given a new artifact as parsed from the ReqIF import, compare it with the
	 * prior artifact stored at repoUrl in the repository. If it provides any
	 * changes, the prior revision is updated with the new values and returned;
	 * otherwise null is returned.
	 */
	public Artifact updateArtifactIfChanged(Artifact artifact, String repoUrl, boolean isModule,
			boolean isModuleArtifact, boolean shouldServerGenerateTitle, Module parentModule, ModuleData moduleReturnData)
	{
		boolean changed = false;

		Artifact previousArtifactRevision = null;
		try
		{
			boolean removed = false;

			try
			{
				if (isModule)
				{
					String version = importCommand.getContext().getVersion(repoUrl);
					Model existingModel = (Model) IStorageService.RETRIEVE.create(importCommand.getContext()
							.getOauthStorageParams().setURI(version)).execute().getAdapter(Model.class);
					previousArtifactRevision = Module.fromModel(existingModel, repoUrl);
					moduleReturnData.previousRevision = existingModel.getResource(repoUrl);
				}
				else if (isModuleArtifact)
				{
					// check that the artifact still exists
					String version = importCommand.getContext().getVersion(repoUrl);
					IStorageService.CHECK.create(importCommand.getContext().getOauthStorageParams().setURI(version))
							.execute();

					// a missing binding raises a not found or gone exception,
					// which is caught below and treats the artifact as removed
					IModuleStorage storage = ModuleStorage.create(importCommand.getContext());

					Binding binding = storage.getModuleBinding(repoUrl, false, false, false);
					previousArtifactRevision = binding;

					// validate that the subject module matches the parent module
					if (parentModule != null)
					{
						// Bindings belong to a module; if the stored binding points to a module
						// whose alternate ID differs from the parent module's ID, the artifact is
						// reported as moved and nothing is updated.
						String existingModuleRef = ((Binding) previousArtifactRevision).getModule();
						if (existingModuleRef != null)
						{
							String newModuleId = parentModule.getId();
							if (newModuleId != null)
							{
								String oldModuleId = getIDForUri(existingModuleRef);
								if (!newModuleId.equals(oldModuleId))
								{
									if (moduleReturnData != null)
									{
										moduleReturnData.artifactMovedModules = true;
										return null;
									}
								}
							}
						}
					}
					moduleReturnData.previousRevision = previousArtifactRevision.getModel().getResource(repoUrl);
				}
				else
				{
					String version = importCommand.getContext().getVersion(repoUrl);
					Model existingModel = (Model) IStorageService.RETRIEVE.create(importCommand.getContext()
							.getOauthStorageParams().setURI(version)).execute().getAdapter(Model.class);
					previousArtifactRevision = Artifact.fromModel(existingModel);
					moduleReturnData.previousRevision = existingModel.getResource(repoUrl);
				}
			}
			catch (GoneException e)
			{
				removed = true;
			}
			catch (NotFoundException e)
			{
				removed = true;
			}
			catch (RRSException e)
			{
				logger.error(RRSNLS.bind(
						((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_64, new Object[]
						{ repoUrl }), e);
			}

			/* The artifact exists in the repo */
			if (previousArtifactRevision != null)
			{
				/*
				 * Clean up the existing artifact of system only properties
				 * before we compare current artifact and the one existing in
				 * the repository
				 */
				importCommand.removeSystemPropertiesInOrderToUpdate(previousArtifactRevision, importCommand.getContext());
				importCommand.removeUnwantedPropertiesInOrderToUpdate(previousArtifactRevision, importCommand.getContext());

				List<String> ofTypeList = artifact.getOfTypeList();
				List<String> previousOfTypeList = previousArtifactRevision.getOfTypeList();
				// Any incoming type missing from the stored list replaces the stored list with the
				// incoming one; stored types that are not in the incoming list alone do not
				// trigger a replacement.
				for (String ofType : ofTypeList)
				{
					boolean contains = previousOfTypeList.contains(ofType);
					if (!contains)
					{
						previousArtifactRevision.getOfTypeList().clear();
						previousArtifactRevision.getOfTypeList().addAll(ofTypeList);
					}
				}

				String titleAttDefUri = null;
				IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance()
							.getService(IProjectTypeSystemProvider.class);
				IProjectTypeSystem projectTypeSystem = typeSystemProvider.getProjectTypesystem(importData.getProjectUri(), importCommand.getContext().getConfiguration());
				titleAttDefUri = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();

				Set<String> multiValuedAttributDef = getMultiValuedAttributeDefinitions(artifact, projectTypeSystem);

				//we process multi-value attributes differently,
				//so keep a second list of just single-valued attributes
				List<Attribute> singleValuedAttributes = new ArrayList<Attribute>(artifact.getAttrValList().size());
				for (Attribute attr : artifact.getAttrValList())
				{
					if (!multiValuedAttributDef.contains(attr.getAttrDef()))
					{
						singleValuedAttributes.add(attr);
					}
				}
				
				// each time an update is processed, keep track of the
				// new value and the attribute definition that was updated
				HashMultimap<String,String> multimap = HashMultimap.create();

				for (Attribute attribute : singleValuedAttributes)
				{
					// compare the two attribute lists
					List<Attribute> previousAtts = previousArtifactRevision.getAttrValList();
					boolean found = false;
					for (Attribute previousAtt: previousAtts)
					{
						// skip attributes that were already updated with this value
						boolean alreadyProcessed = multimap.containsKey(previousAtt.getAttrValue()) && multimap.get(previousAtt.getAttrValue()).contains(previousAtt.getAttrDef());

						if (previousAtt.getAttrDef() != null && (previousAtt.getAttrDef().equals(attribute.getAttrDef())) && !alreadyProcessed)
						{
							found = true;
							// A stored attribute with no value is left as is and counted as found,
							// so the incoming value is not added as a new entry either.
							if (previousAtt.getAttrValue() == null || previousAtt.getAttrValue().equals(attribute.getAttrValue()))
							{
								// nothing to do
								break;
							}
							else
							{
								// an empty new title is ignored when the
								// server generates the title
								boolean ignore = false;
								// The empty-title rule applies when the stored binding already has
								// a server-generated title or when the caller asks the server to
								// generate one.
								if ((previousArtifactRevision instanceof Binding && ((Binding) previousArtifactRevision).hasServerGeneratedTitle()) || shouldServerGenerateTitle)
								{
									try
									{
										if (titleAttDefUri != null && previousAtt.getAttrDef().equals(titleAttDefUri))
										{
											if (attribute.getAttrValue() == null || attribute.getAttrValue().equals(""))
											{
												ignore = true;
												// Only a stored binding with a server-generated
												// title has its title blanked; for any other
												// artifact an empty incoming title leaves the stored
												// title unchanged.
												if (previousArtifactRevision instanceof Binding && ((Binding) previousArtifactRevision).hasServerGeneratedTitle())
												{
													// clear the stored title value
													previousAtt.setAttrValue("");
												}
											}
										}
									}
									catch (Exception e)
									{
										logger.error(e.getMessage(), e);
									}
								}

								if (!ignore && titleAttDefUri.equals(previousAtt.getAttrDef()))
								{
									if (previousAtt.getAttrValue() != null)
									{
										// Only the stored value is trimmed, so a stored "Title "
										// matches an incoming "Title", but a stored "Title" does
										// not match an incoming "Title ".
										if (previousAtt.getAttrValue().trim().equals(attribute.getAttrValue()))
										{
											// don't flag title att changes if only change is to remove space.
											ignore = true;
										}
									}
								}
								if (!ignore && importData.primaryTextAttDefUri.equals(previousAtt.getAttrDef()))
								{
									if (previousAtt.getAttrValue() != null)
									{
										// Stored primary text is passed through the data transform
										// before comparing, so markup that differs only in form
										// from the ReqIF value is not treated as a change.
										IDataTransformService dataTransform = (IDataTransformService) Activator.getInstance().getService(IDataTransformService.class);

										DataTransformParams transformParams = new DataTransformParams();
										transformParams.setStream(StreamUtil.stringToUTFByteStream(previousAtt.getAttrValue()));

										transformParams.setURIStyle(IDataTransformService.URIStyle.URI);
										transformParams.setResultStyle(DataTransformParams.ResultStyle.BYTES);
										transformParams.setIncludeXMLHeader(false);

										// run transformation
										DataTransformResult transformXMLData = dataTransform.transformXMLData(transformParams);

										String updatedRequestBodyString = new String(transformXMLData.getBytes(), Charsets.UTF_8);
										// compare the normalized stored rich text with the new value
										if (updatedRequestBodyString != null)
										{
											// Paragraph element attributes are stripped from the
											// transformed text before the comparison.
											updatedRequestBodyString = removeParagraphElementAttributes(updatedRequestBodyString);
											boolean normalizedValuesEqual  = updatedRequestBodyString.equals(attribute.getAttrValue());
											if (normalizedValuesEqual)
											{
												// the text is unchanged once normalized
												ignore = true;
											}
											else
											{
												// A second comparison ignores tab characters in the
												// transformed stored text; tabs in the incoming
												// value are kept.
												normalizedValuesEqual = updatedRequestBodyString.replaceAll("\t", "").equals(attribute.getAttrValue());
												if (normalizedValuesEqual)
												{
													// the text is unchanged once normalized and stripped of tabs
													ignore = true;
												}
											}
										}
									}
								}

								if (!ignore)
								{
									changed = true;
									// Recording the value with its definition lets later incoming
									// attributes of the same definition pass over this entry and
									// match the next stored one.
									multimap.put(attribute.getAttrValue(), attribute.getAttrDef());
									previousAtt.setAttrValue(attribute.getAttrValue());
								}
							}
							break;
						}
					}

					if (!found)
					{
						boolean ignore = false;
						String attrValue = attribute.getAttrValue();
						// An unset incoming attribute with no stored counterpart adds nothing.
						boolean unset = attribute.isUnset();
						if (!unset)
						{
							// ignore a link attribute without a value
							if (attribute.getType() != null && attribute.getType() == Attribute.Type.RESOURCE && (attrValue == null || attrValue.length() == 0))
							{
								ignore = true;
							}

							// ignore an empty description
							if (!ignore)
							{
								if (importData.descriptionAttDefUri.equals(attribute.getAttrDef()) && (attrValue == null || attrValue.length() == 0))
								{
									ignore = true;
								}

								if (!ignore)
								{
									// String literals are added even when empty, so a blank import
									// value is stored as a real value.
									if (Attribute.Type.STRING_LITERAL.equals(attribute.getType()))
									{
										//always update string literal type values
										//even if the new value is blank
										// we want to remove any existing value, too.
									}
									else
									{
										//for all other types, if the new value is a blank string,
										//then leave the saved value empty
										if (attribute.getAttrValue() != null && attribute.getAttrValue().length() == 0)
										{
											// For other types an empty string becomes null,
											// leaving the stored value empty instead of holding a
											// blank string.
											attribute.setAttrValue(null);
										}
									}

									// create new attribute value entry
									multimap.put(attribute.getAttrValue(), attribute.getAttrDef());
									previousArtifactRevision.addAttrVal(attribute);
									changed = true;
								}
							}
						}
					}
				}

				for (String attrDef : multiValuedAttributDef)
				{
					List<Attribute> attributes = artifact.getAttributes(attrDef);
					List<Attribute> previousAttributes = previousArtifactRevision.getAttributesIfExist(attrDef);

					boolean attributesMatch = true;
					// The definition has no stored values yet, so all incoming values are added
					// below.
					if (previousAttributes == null)
					{
						changed = true;
						//attributes don't currently exist in the stored revision
						attributesMatch = false;
					}
					else if (attributes.size() == previousAttributes.size())
					{
						List<String> previousAttrValues = new ArrayList<String>(previousAttributes.size());
						for (Attribute attr : previousAttributes)
						{
							previousAttrValues.add(attr.getAttrValue());
						}

						for (Attribute attr : attributes)
						{
							if (!previousAttrValues.contains(attr.getAttrValue()))
							{
								attributesMatch = false;
								changed = true;
							}
						}
					}
					else
					{
						attributesMatch = false;
						changed = true;
					}

					if (!attributesMatch)
					{
						// Multi-valued attributes are replaced as a whole: every stored value of
						// the definition is removed and all incoming values are added.
						previousArtifactRevision.removeAllAttributes(attrDef);
						for (Attribute attr : attributes)
						{
							previousArtifactRevision.addAttrVal(attr);
						}
					}
				}

				// The diagram is compared only when both sides have one; a diagram on just one
				// side is left as is.
				if (artifact.hasDiagram() && previousArtifactRevision.hasDiagram()
						&& !artifact.getDiagram().equals(previousArtifactRevision.getDiagram()))
				{
					previousArtifactRevision.setDiagram(artifact.getDiagram());
					changed = true;
				}

				if (artifact.hasDiagramImage() && previousArtifactRevision.hasDiagramImage()
						&& !artifact.getDiagramImage().equals(previousArtifactRevision.getDiagramImage()))
				{
					previousArtifactRevision.setDiagramImage(artifact.getDiagramImage());
					changed = true;
				}

				// compare the rich content
				if (artifact.isRRCArtifact())
				{
					// A null incoming rich content never clears the stored content.
					if (artifact.getRrcContent() != null && !artifact.getRrcContent().equals(previousArtifactRevision.getRrcContent()))
					{
						previousArtifactRevision.setRrcContent(artifact.getRrcContent());
						changed = true;
					}
				}

				if (artifact.isNonEmptyCollection())
				{
					// compare the contained artifacts
					boolean collectionChanged = false;
					if (artifact.getContainedArtifacts() != null && artifact.getContainedArtifacts() == null)
					{
						collectionChanged = true;
					}
					else if (artifact.getContainedArtifacts() == null && artifact.getContainedArtifacts() != null)
					{
						collectionChanged = true;
					}
					else if (artifact.getContainedArtifacts() != null)
					{
						// check to see that all repo entries are in the
						// current copy
						boolean containsAll = artifact.getContainedArtifacts()
								.containsAll(previousArtifactRevision.getContainedArtifacts());
						if (!containsAll)
						{
							collectionChanged = true;
						}
						else
						{
							// check to see that all current entries are in the
							// repo copy
							containsAll = previousArtifactRevision.getContainedArtifacts().containsAll(
									artifact.getContainedArtifacts());
							if (!containsAll)
							{
								collectionChanged = true;
							}
						}
					}

					if (collectionChanged)
					{
						changed = true;

						// complete replacement
						if (artifact.getContainedArtifacts() == null)
						{
							previousArtifactRevision.getContainedArtifacts().clear();
						}
						else
						{
							previousArtifactRevision.getContainedArtifacts().clear();
							previousArtifactRevision.getContainedArtifacts().addAll(artifact.getContainedArtifacts());
						}
					}
				}
				
				// A null heading flag counts as false on both sides, so null and false are not
				// reported as a change.
				if (artifact instanceof Binding && previousArtifactRevision instanceof Binding)
				{
					
					boolean currentHeading = false;
					if (((Binding) artifact).isHeading() == null)
					{
						currentHeading = false;
					}
					else
					{
						currentHeading = ((Binding) artifact).isHeading();
					}
					boolean previousHeading = false;
					if (((Binding) previousArtifactRevision).isHeading() == null)
					{
						previousHeading = false;
					}
					else
					{
						previousHeading = ((Binding) previousArtifactRevision).isHeading();
					}
					if (currentHeading != previousHeading)
					{
						((Binding) previousArtifactRevision).setHeading(currentHeading);
						changed = true;
					}
				}
			}

			else
			/*
			 * The artifact was not found in the repo
			 */
			{
				removed = true;
			}

			if (removed)
			{
				boolean moved = false;
				// Inside a parent module, a missing artifact is reported as moved, so the
				// artifactNotFound flag is not set.
				if (parentModule != null && moduleReturnData != null)
				{
					// an artifact of a module that was not found is reported
					// as moved to a different module
					moduleReturnData.artifactMovedModules = true;
					moved = true;

					return null;
				}

				if (!moved && moduleReturnData != null)
				{
					moduleReturnData.artifactNotFound = true;
				}
			}

		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}

		// Changes are applied to the stored revision in place; it is returned only if something
		// differed, and otherwise null is returned.
		if (changed)
		{
			return previousArtifactRevision;
		}
		
		return null;
	}

	/**
	 * Collects the definitions of the artifact's attributes that the project type system marks as
	 * multi-valued; definitions the type system does not know are treated as single-valued.
	 */
	private static Set<String> getMultiValuedAttributeDefinitions(Artifact artifact, IProjectTypeSystem projectTypeSystem) {
		List<Attribute> attrValList = artifact.getAttrValList();
		Set<String> allAttributeDef = new HashSet<String>(attrValList.size());
		for (Attribute attr : attrValList)
		{
			allAttributeDef.add(attr.getAttrDef());
		}

		Set<String> multiValuedAttributeDef = new HashSet<String>();
		for (String attrDef : allAttributeDef)
		{
			AttributeDefinition attributeDefinition = projectTypeSystem.getAttributeDefinition(attrDef);
			if (attributeDefinition != null)
			{
				boolean isMultiValued = attributeDefinition.isMultiValued();
				if (isMultiValued)
				{
					multiValuedAttributeDef.add(attrDef);
				}
			}
		}
		return multiValuedAttributeDef;
	}

	/*
	 * Return the alternate ID for the given URI. The lookup map is built on
	 * first use, scoped to the component given in the X-Component header.
	 */
	public String getIDForUri(String uri)
	{
		// The mapping is built once per importer and then reused; if building it fails, it stays
		// null and is tried again on the next call, which returns null in the meantime.
		if (uriToIDLookupMap == null)
		{
			// check if ID scope was specified in the request
			String contextUri = null;
			// Without an X-Component header the context URI stays null when the export mapping is
			// built.
			Header componentHeader = importCommand.getContext().getRequest().getFirstHeader("X-Component");
			if (componentHeader != null)
			{
				contextUri = componentHeader.getValue();
			}

			IAlternateIDService alternateIDService = (IAlternateIDService) Activator.getInstance().getService(
					IAlternateIDService.class);
			try
			{
				uriToIDLookupMap = alternateIDService
						.buildAlternateIDMappingForExport(contextUri, importCommand.getContext());
			}
			catch (Exception e)
			{
				logger.error(e.getMessage(), e);
			}
		}

		if (uriToIDLookupMap != null)
		{
			return uriToIDLookupMap.getIDForUri(uri);
		}

		return null;
	}

	/*
	 * Add the given URL to the parent folder given for the identifier in the package
	 */
	public void addToFolder(String identifier, String artifactUrl) throws Exception
	{
		addToFolder(identifier, artifactUrl, null);
	}

	/*
	 * Add the given URL to the parent folder given for the identifier in the package.
	 * If no folder is found, moduleFolder and then the default folder are used.
	 */
	public void addToFolder(String identifier, String artifactUrl, String moduleFolder) throws Exception
	{
		// The folder from the package is tried first, then the module folder, and then the
		// command's default folder.
		String parentFolder = importData.getPackage().getParentFolderForIdentifier(identifier);

		if (parentFolder == null && moduleFolder != null)
		{
			parentFolder = moduleFolder;
		}

		if (parentFolder == null)
		{
			parentFolder = importCommand.getDefaultFolder();
		}

		addToFolderInternal(artifactUrl, parentFolder);
	}

	/*
	 * Move the artifact at the given URL into the given folder.
	 */
	public void addToFolderInternal(String artifactUrl, String parentFolder) throws Exception
	{
		IBookmarkService bookmarkService = (IBookmarkService) Activator.getInstance().getService(IBookmarkService.class);

		// create bookmark params and set params for new bookmark RDF
		BookmarkParams bookmarkParams = (BookmarkParams) importCommand.getContext().getParams().as(BookmarkParams.class);
		bookmarkParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
		bookmarkParams.setParentFolder(parentFolder);
		// Moving the artifact is recorded in the command's active change set.
		bookmarkParams.setChangeSet(importCommand.activeChangeSet);
		bookmarkParams.setResourceURL(artifactUrl);

		bookmarkService.updateParent(bookmarkParams);
	}
}
