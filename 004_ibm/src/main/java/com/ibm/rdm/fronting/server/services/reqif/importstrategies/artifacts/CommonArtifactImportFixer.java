package com.ibm.rdm.fronting.server.services.reqif.importstrategies.artifacts;

import com.google.common.base.Optional;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.reqif.Formatter;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.core.internal.IDoNothingInterface;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.repurpose.IIdCorrelator;
import com.ibm.rdm.fronting.server.rrs.repurpose.IIdCorrelatorFactory;
import com.ibm.rdm.fronting.server.rrs.repurpose.referenceFixUp.ArtifactModelImportFixer;
import com.ibm.rdm.fronting.server.services.reqif.classes.TitleInfo;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportArtifactImporter;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.service.artifacts.model.IDiagramHandle;
import com.ibm.rdm.service.provider.IModelItemHandle;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An import strategy for dealing with common artifact fixups
 *
 */
public abstract class CommonArtifactImportFixer implements IArtifactImportFixer
{
    protected static final PerfLog.Logger logger = ReqIfPackage.logger;

    protected ReqIfImportArtifactsCommand importCommand;
    protected ReqIfImportArtifactImporter importHelper;
    protected ReqIfImportCommonData importData;
    private IUriToModelItemHandleConverter uriToHandleConverter;
    private int uniqueArtifactNameCount = 1;
    private int uniqueModuleNameCount = 1;

    /**
     * Constructor for a Common import strategy
     *
     * @param theCommand
     * @param importHelper2
     * @param importDataParam
     */
    protected CommonArtifactImportFixer(
            ReqIfImportArtifactsCommand theCommand,
            ReqIfImportArtifactImporter importHelper2,
            ReqIfImportCommonData importDataParam)
    {
        importCommand = theCommand;
        importHelper = importHelper2;
        importData = importDataParam;
        this.uriToHandleConverter = (IUriToModelItemHandleConverter) Activator
                .getInstance().getService(IUriToModelItemHandleConverter.class);

    }

    /**
     * Normalizes the primary text and folds the type's heading attribute into it, or promotes the
     * heading to primary text when the artifact has none.
     */
    protected void updatePrimaryText(Artifact artifact, SpecObject specObject, boolean isHeading)
    {
        // A Binding's own heading flag overrides a false argument but never clears a true one.
        if (!isHeading && (artifact instanceof Binding) && (((Binding) artifact).isHeading() != null))
        {
            isHeading = ((Binding) artifact).isHeading();
        }

        Attribute primaryTextAtt = null;

        List<Attribute> attrValList = artifact.getAttrValList();
        for (Attribute attribute : attrValList)
        {
            if (attribute.getAttrDef() == null)
                continue;
            // Only the first attribute whose definition maps to the primary text URI is used.
            String urlForIdentifier = importCommand.getUrlForIdentifier(attribute.getAttrDef());
            if ((urlForIdentifier != null) && (urlForIdentifier.equals(importData.primaryTextAttDefUri)))
            {
                primaryTextAtt = attribute;
                break;
            }
        }

        if (primaryTextAtt != null && primaryTextAtt.getAttrValue() != null)
        {
            // Tabs are normalized first, so the heading merge below works on text that already has
            // tabs replaced.
            primaryTextAtt.setAttrValue(normalizeTabCharacters(primaryTextAtt.getAttrValue()));
        }


        if (specObject != null)
        {
            // A heading is merged only when the spec object's type has a heading attribute mapped
            // to it.
            String objectHeadingAtt = importData.getTypeToHeadingAttributeMap().get(specObject.getTypeRef());

            if (objectHeadingAtt != null)
            {
                if (primaryTextAtt != null)
                {
                    // if we have indicated this spec object is a heading, scrape off any title and append it to the
                    // primary text on the artifact
                    for (Attribute findObjectHeadingAtt : attrValList)
                    {
                        if ((findObjectHeadingAtt.getAttrDef() != null)
                                && (findObjectHeadingAtt.getAttrDef().equals(objectHeadingAtt)))
                        {
                            // extract title div here
                            String attrValue = findObjectHeadingAtt.getAttrValue();

                            if (attrValue != null && attrValue.length() > 0)
                            {
                                //We must check to see if this datatype is understood, otherwise
                                //if its arbitrary and not escape then we will just see
                                //<ENCODEDTYPE xmlns="http://www.w3.org/1999/xhtml">
                                if ((XSDDatatype.XSDENTITY.equals(findObjectHeadingAtt.getDatatype()))
                                        || (Attribute.Type.LITERAL.equals(findObjectHeadingAtt.getType()))
                                        || (XMLLiteralType.theXMLLiteralType.getURI().equals(findObjectHeadingAtt.getType()))
                                        || (XMLLiteralType.theXMLLiteralType.equals(findObjectHeadingAtt.getDatatype()))
                                        )
                                {
                                    // note that there is no guarantee here - will only work for DNG generated files
                                    int divIndexOf = attrValue.indexOf("div");
                                    if (divIndexOf != -1)
                                    {
                                        // The search for ">" starts one character past "div", so
                                        // the tag's closing bracket is found even when attributes
                                        // follow. If no ">" is found this yields -1 and the
                                        // substring then starts at 0.
                                        int divIndexOf2 = attrValue.indexOf(">", divIndexOf + "div".length() + 1);
                                        // lastIndexOf finds the closing div, and the "<" before it
                                        // marks where the inner content ends; the heading keeps
                                        // only the text between the outer div tags.
                                        int endDivIndexOf = attrValue.lastIndexOf("div");
                                        if (endDivIndexOf != -1)
                                        {
                                            int endDivIndexOf2 = attrValue.lastIndexOf("<", endDivIndexOf);
                                            if (endDivIndexOf2 != -1)
                                            {
                                                attrValue = attrValue.substring(divIndexOf2 + 1, endDivIndexOf2);
                                            }
                                        }
                                    }
                                }
                                else if ((XSDDatatype.XSDstring.equals(findObjectHeadingAtt.getDatatype())))
                                {
                                    // Plain string headings are XML-escaped so they can be spliced
                                    // into the XHTML primary text without breaking its markup.
                                    attrValue = XMLUtil.escapeStringForXML(attrValue);
                                }

                                String ptValue = primaryTextAtt.getAttrValue();

                                if (ptValue != null)
                                {
                                    // add in the heading as part of the primary text
                                    int indexOf = ptValue.indexOf("div");
                                    if (indexOf != -1)
                                    {
                                        //note that there is no guarantee here - will only work for DNG generated files
                                        int indexOf2 = ptValue.indexOf(">", indexOf + "div".length() + 1);
                                        if (indexOf2 != -1)
                                        {
                                            String titleId = specObject.getIdentifier();
                                            String headingAndPrimaryTextSeparator = "<p id=\"" + titleId + "_" +
                                                    "Reqif.Text" + "\"/>";

                                            try
                                            {
                                                // A parse failure only logs a warning; the separator
                                                // is kept and the heading is still spliced in below.
                                                Document parse = XMLUtil.parse(new StringReader(ptValue));
                                                String primaryText = ReqIfImportUtilities.getName(parse);
                                                // An empty extracted name drops the separator, so
                                                // the heading alone forms the primary text with no
                                                // trailing empty paragraph.
                                                if (primaryText == null || primaryText.length() == 0)
                                                {
                                                    //if there is no primary text there is no point to force the P paragraph element
                                                    //IMHO cleaner to do it here than later when the de-wrapped resources are removed - as we look for "div" it is consistent.
                                                    headingAndPrimaryTextSeparator = "";
                                                }
                                            }
                                            catch (Exception e)
                                            {
                                                String id = "";
                                                String valRef = "";
                                                if (specObject != null)
                                                {
                                                    id = specObject.getIdentifier();
                                                    valRef = specObject.getTypeRef();
                                                }
                                                if (specObject != null)
                                                    logger.warn(NLS
                                                            .bind("Could not process XHTMLblock for fixupArtifact in SpecObject {0} for attribute {1}",
                                                                    id, new Object[] { valRef }));
                                            }

                                            // The heading text goes right after the first opening
                                            // div tag, then the separator paragraph, then the rest
                                            // of the primary text. Example: "<div x>Body</div>"
                                            // with heading "H" and id "S1" becomes "<div x>H<p
                                            // id="S1_Reqif.Text"/>Body</div>".
                                            ptValue = (ptValue.substring(0, indexOf2 + 1)
                                                    + attrValue
                                                    + headingAndPrimaryTextSeparator + ptValue.substring(indexOf2 + 1));
                                        }
                                    }
                                }
                                else
                                {
                                    // With no primary text value, the heading value becomes the
                                    // primary text as it stands, after unwrapping or escaping.
                                    ptValue = attrValue;
                                }

                                primaryTextAtt.setAttrValue(ptValue);
                            }

                            // remove the heading that we have folded into the primary text
                            attrValList.remove(findObjectHeadingAtt);
                            break;
                        }
                    }
                }
                else
                {
                    // if no primary text, change this heading att to be primary text
                    String primaryTextIDForType = importHelper.getPrimaryTextIDForType(specObject.getTypeRef());
                    if (primaryTextIDForType != null)
                    {
                        for (Attribute attribute : attrValList)
                        {
                            if ((attribute.getAttrDef() != null)
                                    && (attribute.getAttrDef().equals(objectHeadingAtt)))
                            {
                                // With no primary text attribute, the heading attribute is
                                // retargeted to the type's primary text definition instead of
                                // being merged.
                                attribute.setAttrDef(primaryTextIDForType);
                                attribute.setAttrValue(normalizeTabCharacters(attribute.getAttrValue()));
                                // Values that are not already XHTML or literal are wrapped in an
                                // XHTML div and marked LITERAL, because primary text is expected
                                // to be XHTML.
                                if ((!XSDDatatype.XSDENTITY.equals(attribute.getDatatype()))
                                        && (!Attribute.Type.LITERAL.equals(attribute.getType()))
                                        && (!XMLLiteralType.theXMLLiteralType.getURI().equals(attribute.getType())))
                                {
                                    attribute.setAttrValue("<div xmlns=\"" +
                                            XmlNamespaces.XHTML.getURL() + "\">" + attribute.getAttrValue() + "</div>");
                                    attribute.setType(Attribute.Type.LITERAL);
                                }

                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rewrites attachment and wrapped-resource references in the artifact through string-map
     * correlators built from the wrapped resource processor and the import mappings.
     */
    protected void fixupWrappedResourcesAndLinks(Artifact artifact, SpecObject specObject, boolean isModuleArtifact)
    {
        WrappedResourceProcessor wrappedResources = importHelper.getWrappedResourceProcessor();

        //We need to pick up the correlator so we can get the inserted map - or have already set it with another one
        IIdCorrelatorFactory iidcFac = (IIdCorrelatorFactory) Activator
                .getInstance().getService(IIdCorrelatorFactory.class);

        IIdCorrelator<String> attToSpecObjCorrelator = iidcFac
                .createStringMapBasedCorrelator(wrappedResources.attachmentsToSpecObIdMap);

        IIdCorrelator<String> boundWrappedResourceToBinaryCorrelator = iidcFac
                .createStringMapBasedCorrelator(wrappedResources.boundWrappedResourceIdToBinaryWrappedURIMapping);

        // with the introduction of the attachmentRefs as being discrete from the Wrapped Resources list we get a very strange
        // situation where if the WR is derived we will never treat the attached module as a wrapped module.
        // the only way to detect this and make sure we treat it as a wrapped module is to see if the module contains a link to a referenced attachment
        // if it does then this is a wrapper module and it needs to be treated as such - and hence have its link references fixed.
        if(isModuleArtifact && wrappedResources.attachmentsToSpecObIdMap.keySet().size() != 0)
        {
            for(Attribute attr : artifact.getAttrValList())
            {
                for(String wrapRef : wrappedResources.attachmentsToSpecObIdMap.keySet())
                {
                    // Any attribute value that contains an attachment reference marks the mapped
                    // spec object as a wrapped module artifact. Null mapped values are skipped,
                    // because not every reference resolves.
                    if(attr.getAttrValue() != null && attr.getAttrValue().contains(wrapRef))
                    {
                        if(wrappedResources.attachmentsToSpecObIdMap.get(wrapRef) != null)         //not all of these resolve!
                            wrappedResources.wrappedModuleArtifacts.add(wrappedResources.attachmentsToSpecObIdMap.get(wrapRef));
                    }
                }
            }
        }
        ArtifactModelImportFixer artifactModelFixer = new ArtifactModelImportFixer(Activator.getInstance(),
                importCommand.linkfixupWarnings, importData.primaryTextAttDefUri,
                attToSpecObjCorrelator, boundWrappedResourceToBinaryCorrelator);

        //set in the artifact id to artifact id correlator
        IIdCorrelator<String> wrapperIdToArtifactIdCorrelator = iidcFac
                .createStringMapBasedCorrelator(wrappedResources.wrapperIdToArtifactIdMap);
        artifactModelFixer.setWrapperIdToArtifactIdCorrelator(wrapperIdToArtifactIdCorrelator);

        // This fixed placeholder is passed as the resource URI when links are fixed up.
        String resourceUri = "http://emptyAboutUrlWorkaround";

        IIdCorrelator<String> idToURICorrelator = iidcFac
                .createStringMapBasedCorrelator(importData.getIdToURIMapping());
        artifactModelFixer.fixResource(resourceUri, artifact, idToURICorrelator);

        // If the fixer simplified the content, both the spec object metadata and the artifact
        // record it.
        if (artifactModelFixer.isSimplified())
        {
            specObject.getOrCreateExtendedMetadata().setIsSimplified(true);
            artifact.setIsSimplified(true);
        }


        // Link fixup warnings are reported against the specification status for modules and
        // against the spec object status otherwise.
        if (artifact instanceof Module)
        {
            importCommand.addLinkFixupWarningsToStatus(importCommand.specificationStatus, "Artifacts", artifact.getId(),
                    null);
        }
        else
        {
            importCommand.addLinkFixupWarningsToStatus(importCommand.specObjectStatus, "Artifacts", artifact.getId(),
                    null);
        }
    }

    /**
     * Used a comon method for all fixup strategies. Ensure we have title, extract indiv primary text, change datatype,
     * delete system style properties and finally ensure the format is correct.
     *
     * If we can extract title and datatype, assign it to an empty primaryText.
     *
     * @param artifact
     * @param specObject
     * @param specification
     * @throws IOException
     */
    protected boolean fixupArtifactAttributes(Artifact artifact, SpecObject specObject, Specification specification,
            boolean isModuleArtifact) throws RRSException, IOException, Exception
    {
        // get rid of system properties that we don't want to send out (they might be invalid in the target assets where
        // imported)
        removeSystemPropertiesInOrderToUpdate(artifact);
        // now add (or fix up) the correct system properties that we need to be present
        RRMType.ArtifactFormats artifactFormat = (artifact instanceof Module)
                ? RRMType.ArtifactFormats.Module : importHelper.setArtifactFormatsValueFromSpecObject(specObject);


        // Returns true when a title was copied into the primary text and the title was then
        // blanked.
        boolean setPrimaryTextFromTitle =
                ensureRequiredArtifactModelAttributes(importCommand.getContext(), artifact, specObject, specification,
                        importData.getProjectUri(), artifactFormat, isModuleArtifact);
        // deal with datatype changes ie remove attributes of {datatype}=xs:integer, etc
        // attributes properties attID attDefUri: {attValue in attDefUri format} ie (100, integer, 5)
        HashMap<String, HashMap<String, Object>> attributeMap = new HashMap<String, HashMap<String, Object>>();
        // The attribute map is created fresh for each call, and the result is not read here.
        importHelper.ensureArtifactModelAttributesAreValid(artifact, attributeMap, importData.getProjectUri());

        return setPrimaryTextFromTitle;
    }

    /**
     * Rewrites ReqIF identifiers in diagram XML into URIs relative to the front-side URL. Both the
     * editable model and the rendered image are handled.
     */
    protected void updateReferencedWrappedResourcesInDiagramArtifact(Artifact artifact)
    {
        //Handle if it is a dirty diagram
        if (artifact.hasDiagram())
        {
            String content = artifact.getDiagram();
            Document doc = null;


            // TODO: error handling and return value?, may also try to convert to mx..?
            try
            {
                doc = XMLUtil.parse(new StringReader(content), false);
                NodeList list = XPathParser.findNodes("/mxGraphModel/root/mxCell/@style", doc);
                for (int i = 0; i < list.getLength(); i++)
                {
                    Node node = list.item(i);
                    String nodeStr = node.getNodeValue();
                    // A style such as "Image;image=ID;" is reduced to "ID", which is then looked
                    // up in the id-to-URI map.
                    String transform = nodeStr.replace("Image;image=", "");
                    String reqifID = transform.replace(";", "");
                    String uri = importData.getIdToURIMapping().get(reqifID);
                    if (uri != null)
                    {
                        String relativeUri = uri.replace(Config.getInstance().getRDMFrontSideURL(), "");
                        // The replacement is a plain string replace over the whole content, so
                        // every occurrence of the identifier is rewritten, not only the matched
                        // attribute.
                        content = content.replace(reqifID, relativeUri);
                    }

                }
                artifact.setDiagram(content);
            }
            catch (Exception e)
            {
                logger.debug("Problem parsing Diagram XML");
            }
        }

        //Handle if it is a clean diagram
        if (artifact.hasDiagramImage())
        {

            String content = artifact.getDiagramImage();
            Document doc = null;


            // TODO: error handling and return value
            try
            {
                doc = XMLUtil.parse(new StringReader(content), false);
                // In the image form, the src attribute holds the ReqIF identifier directly.
                NodeList list = XPathParser.findNodes("/output/image/@src", doc);
                for (int i = 0; i < list.getLength(); i++)
                {
                    Node node = list.item(i);
                    String reqifID = node.getNodeValue();
                    String uri = importData.getIdToURIMapping().get(reqifID);
                    if (uri != null)
                    {
                        String relativeUri = uri.replace(Config.getInstance().getRDMFrontSideURL(), "");
                        content = content.replace(reqifID, relativeUri);
                    }
                }
                artifact.setDiagramImage(content);
            }
            catch (Exception e)
            {
                logger.debug("Problem parsing Diagram XML");
            }
        }
    }

    /**
     * Each tab is replaced by four non-breaking space entities. This throws a NullPointerException
     * when the text is null.
     */
    private String normalizeTabCharacters(String text)
    {
        // "a\tb" becomes "a&#160;&#160;&#160;&#160;b".
        String normalText = text.replaceAll("\\t", "&#160;&#160;&#160;&#160;");
        return normalText;
    }

    /*
     * Remove as many of the system attributes that we can. This checks to see if there is a well known match against
     * the system attribute list
     */
    private void removeSystemPropertiesInOrderToUpdate(Artifact modifiedResource)
    {
        String configuration = importCommand.getContext().getConfiguration();
        IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator
                .getInstance().getService(IProjectTypeSystemProvider.class);
        IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(importData.getProjectUri(),
                configuration);

        List<Attribute> attrValList = modifiedResource.getAttrValList();
        Iterator<Attribute> iterator = attrValList.iterator();
        boolean removedEmptyAttributes = false;
        while (iterator.hasNext())
        {
            Attribute attribute = (Attribute) iterator.next();
            try
            {
                String attrDefUrl = attribute.getAttrDef();
                if ((attrDefUrl == null) || (attrDefUrl.length() == 0))
                {
                    // The removal goes through the iterator so the loop over the same list stays
                    // valid.
                    iterator.remove();
                    removedEmptyAttributes = true;
                    continue;
                }
                // attempt to remove all strongly typing system attribute properties
                else if ((RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI
                        .equals(attrDefUrl))
                        || (typeSystem.isSystemAttribute(attrDefUrl)))
                {
                    iterator.remove();
                }
            }
            catch (Exception t)
            {
                logger.error(t);
                // Something bad happened with this attribute, so warn of modified elements
                importCommand.linkfixupWarnings.add(NLS.bind(
                        RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_96,
                        t.getLocalizedMessage(), new Object[] {}));
            }
        }

        if (removedEmptyAttributes)
        {
            importCommand.linkfixupWarnings.add(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_97);
        }

    }

    /**
     * If the artifact model resource does not have the required system attributes, apply it here (artifact format
     * title). We can only extract/ fixup if the artifact has not been wrapped
     *
     * @param reqModel
     * @param specObject
     * @throws RRSException
     * @throws Exception
     */
    private boolean ensureRequiredArtifactModelAttributes(IDoNothingInterface context, Artifact reqModel,
            SpecObject specObject, Specification spec, String projectUrl, RRMType.ArtifactFormats artifactFormatsType,
            boolean isModuleArtifact) throws RRSException, IOException, Exception
    {

        // have we already set the primary text from the title or datatype because no primary text was passed in
        boolean setPrimaryTextFromTitle = false;

        // create extension to well known type helper class
        IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator
                .getInstance().getService(IProjectTypeSystemProvider.class);
        IProjectTypeSystem projectTypeSystem = typeSystemProvider.getProjectTypesystem(projectUrl, importCommand
                .getContext().getConfiguration());

        String projectScopedPrimaryTextAttrDef = projectTypeSystem
                .getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText).getUrl();

        boolean isWrappedResource = false;
        if (specObject != null
                && specObject.getExtendedMetadata() != null
                && specObject.getExtendedMetadata().getWrappedResourceID() != null
                && specObject.getExtendedMetadata().getWrappedResourceID().length() > 0)
        {
            isWrappedResource = true;

            // A wrapped resource that is already bound to a core URI takes that URI as the
            // artifact URL.
            String coreWrapperResourceUri = importData.boundWrappedResourceIdToURIMapping.get(specObject
                    .getIdentifier());
            if (coreWrapperResourceUri != null && !coreWrapperResourceUri.isEmpty())
            {
                reqModel.setUrl(coreWrapperResourceUri);
            }
        }

        boolean isDiagram = false;
        if (specObject != null)
        {
            isDiagram = isIncomingOrExistingDiagram(specObject);
        }


        String projectScopedArtifactFormatDef = projectTypeSystem.getWellKnownAttributeDefinition(
                RRMType.WellKnownAttributeDefinition.ArtifactFormat).getUrl();

        String projectScopedArtifactFormatsValue = projectTypeSystem.getWellKnownArtifactFormat(artifactFormatsType);

        // ensure ArtifactFormat is set or set it
        if (!hasWellKnownUriModel(reqModel, projectScopedArtifactFormatDef, projectScopedArtifactFormatsValue))
        {
            if(projectScopedArtifactFormatsValue != null)
            {
                reqModel.addAttrVal(projectScopedArtifactFormatDef, projectScopedArtifactFormatsValue,
                        Attribute.Type.RESOURCE);
            }
        }
        // Collection and Module formats are always set again, even when an attribute was found
        // above.
        if("http://www.ibm.com/xmlns/rdm/types/ArtifactFormats#Collection".equals(projectScopedArtifactFormatsValue) ||
                "http://www.ibm.com/xmlns/rdm/types/ArtifactFormats#Module".equals(projectScopedArtifactFormatsValue) )
        {


            reqModel.setAttrVal(new Attribute(projectScopedArtifactFormatDef, projectScopedArtifactFormatsValue,
                    Attribute.Type.RESOURCE));

        }

        boolean titleCopiedToPrimaryText = false;
        String primaryTextName = null;
        // ensure primary text is not blank, else copy in the title aka longName ifdef
        if (!isWrappedResource && !isDiagram)
        {
            boolean primaryTextFound = false;
            boolean primaryTextBlankName = false;
            List<Attribute> attrValList = reqModel.getAttrValList();
            for (Attribute attribute : attrValList)
            {
                // Only the first non-empty primary text attribute is examined.
                if ((attribute.getAttrDef() != null) &&
                        (attribute.getAttrDef().equals(projectScopedPrimaryTextAttrDef)) &&
                        ((attribute.getAttrValue() != null) && (attribute.getAttrValue().length() > 0)))
                {
                    // extract primary text and see if it has a valid name else warn "couldnt extract primaryText name"...
                    try
                    {
                        Document parse = XMLUtil.parse(new StringReader(attribute.getAttrValue()));
                        primaryTextName = ReqIfImportUtilities.getName(parse);
                        if (primaryTextName == null || primaryTextName.length() == 0)
                        {
                            primaryTextBlankName = true;
                        }
                        else
                        {
                            primaryTextFound = true;
                        }
                    }
                    catch (Exception e)
                    {
                        // OK this does not look like XHTML - maybe its not one that has been formatted by us (ie from DNG)
                        primaryTextFound = true;
                        String id = "";
                        if (specObject != null)
                        {
                            id = specObject.getIdentifier();
                            logger.warn(NLS
                                    .bind("Could not process XHTMLblock for ensureRequiredArtifactModelAttributes in SpecObject {0} for attribute {1}",
                                            id, new Object[] { attribute.getAttrDef() }));
                        }
                    }
                    break;
                }
            }

            // When no primary text exists, the title becomes the primary text only for modules,
            // and only if primary text is not among the package's excluded attributes.
            if (!primaryTextFound && !primaryTextBlankName)
            {
                boolean preventTitleCopy = false;
                if (specObject != null)
                {
                    List<String> excludedAttributes = importData.getPackage().getExcludedAttributes();
                    for (String attribute : excludedAttributes)
                    {
                        String url = importCommand.getUrlForIdentifier(attribute);
                        if ((url != null) && (url.equals(projectScopedPrimaryTextAttrDef)))
                        {
                            preventTitleCopy = true;
                        }
                    }
                }

                TitleInfo info = TitleInfo.getEscapedTitle(context, reqModel, projectTypeSystem, isModuleArtifact);
                if(TitleInfo.hasNonEmptyTitle(info))
                {
                    if ((isModuleArtifact) && (!preventTitleCopy))
                    {
                        // note that this breaks the one UID one reqif to 1 rrc artifact
                        // as this coped title will actually be imported back as primary text above in
                        // ( if(specificationEmbeddedAttachment) case
                        // this is ok as it then completes the loop to match that of the one to one rrc to rrm

                        titleCopiedToPrimaryText = true;
                        String primaryTextVal = null;
                        if(info.isXhtml())
                            primaryTextVal = info.getTitle();
                        else
                        {
                            primaryTextVal = "<div xmlns=\"" + XmlNamespaces.XHTML.getURL() + "\">" +
                            info.getTitle() + "</div>";
                        }

                        reqModel.addAttrVal(projectScopedPrimaryTextAttrDef,primaryTextVal,
                            Attribute.Type.LITERAL);
                        // TODO: No defaulting to be done here!
                        // TODO: This is a foot in the grave of one reqif to one rrm resource
                        // ie: if a module it generates 2 !!!!!
                        // maybe we should flag somehow the original reqif and set it to be dependant on title
                        // serialize-if-dependsonTitle
                        // or serialize just name
                    }
                }
            }
            else if (primaryTextBlankName && isModuleArtifact)
            {
                TitleInfo info = TitleInfo.getEscapedTitle(context, reqModel, projectTypeSystem, isModuleArtifact);
                if (TitleInfo.hasNonEmptyTitle(info))
                {
                    // empty div - copy in the module name as primary text

                    for (Attribute attribute : attrValList)
                    {
                        if ((attribute.getAttrDef() != null)
                                && (attribute.getAttrDef().equals(projectScopedPrimaryTextAttrDef)))
                        {
                            titleCopiedToPrimaryText = true;
                            String primaryTextVal = null;
                            if(info.isXhtml())
                                primaryTextVal = info.getTitle();
                            else
                            {
                                primaryTextVal = "<div xmlns=\"" + XmlNamespaces.XHTML.getURL() + "\">" +
                                info.getTitle() + "</div>";
                            }

                            attribute.setAttrValue(primaryTextVal);
                            break;
                        }
                    }
                }
            }
        }

        // check for title
        String projectScopedTitleAttrDef = projectTypeSystem.getWellKnownAttributeDefinition(
                RRMType.WellKnownAttributeDefinition.Title)
                .getUrl();

        String defaultTitle = "";
        if (projectScopedTitleAttrDef != null)
        {
            // A primary text with a non-blank name means no default title is needed.
            if ((primaryTextName != null) && (primaryTextName.trim().length() > 0))
            {
                defaultTitle = "";      //if there is a primary text name we dont need a title
            }
            else if (artifactFormatsType == RRMType.ArtifactFormats.Module)
            {
                if (spec == null || spec.isNameFilteredOut())
                {
                    // Do not set default title
                }
                else
                {
                    if ((spec.getLongName() != null)
                            && (spec.getLongName().length() > 0))
                    {
                        defaultTitle = spec.getLongName();
                    }
                    else
                    {
                        // The counter lives on the instance, so untitled modules are numbered 1,
                        // 2, 3 in the order this fixer sees them.
                        defaultTitle = "[untitled module " + uniqueModuleNameCount++ + "]";
                    }
                }
            }
            else
            {
                // *tell* : embedded java-like, dxl file container requirement probably cloned from an original to all
                // .tell files made from that dxl

                if ((specObject != null)
                        && ((specObject.getLongName() != null) && (specObject.getLongName().length() > 0)))
                {
                    defaultTitle = specObject.getLongName();
                }
                else
                {
                    // No title - use default
                    // TODO: This was from RRC title default to (wrapped resource ex *tell*)
                    // also where should the cloned label go?
                    // maybe access to long name here is the key to all this?
                    // would it make sense to do this at the time we add the WR column
                    // the second time around?

                    boolean isDerived = false;
                    if (specObject != null &&
                            specObject.getExtendedMetadata() != null &&
                            specObject.getExtendedMetadata().isDerived())
                    {
                        if (specObject.getExtendedMetadata() != null
                                && specObject.getExtendedMetadata().getWrappedResourceID() != null
                                && specObject.getOriginatingAttachmentName() != null)
                        {
                            // For a derived spec object, the file name after the last "/" becomes
                            // the title, for example "dir/a.rtf" gives "a.rtf". A name without a
                            // dot gets a numbered placeholder instead.
                            if (specObject.getOriginatingAttachmentName().contains("."))
                            {
                                String originatingAttachmentName = specObject.getOriginatingAttachmentName();
                                int lastIndexOfDirectory = originatingAttachmentName.lastIndexOf("/");
                                if (lastIndexOfDirectory > -1 && originatingAttachmentName.length() > 1)
                                {
                                    originatingAttachmentName = originatingAttachmentName
                                            .substring(lastIndexOfDirectory + 1);
                                }
                                // here assume that *tell* is coming back with an extension
                                // in case not then we should strip the .ole
                                isDerived = true;
                                defaultTitle = originatingAttachmentName;
                            }
                            else
                            {
                                defaultTitle = "[embedded attachment " + uniqueArtifactNameCount++ + "]";
                            }
                        }
                        else
                        {
                            defaultTitle = "[embedded attachment " + uniqueArtifactNameCount++ + "]";
                        }
                    }

                    // For a non-derived spec object, the attachment's extension is appended, for
                    // example a placeholder plus ".doc".
                    if ((specObject != null) && (specObject.getOriginatingAttachmentName() != null)
                            && (specObject.getOriginatingAttachmentName().length() > 0) && (!isDerived))
                    {
                        int fileExtensionIndex = specObject.getOriginatingAttachmentName().lastIndexOf('.');
                        if (fileExtensionIndex > -1)
                        {
                            String fileExtension = specObject.getOriginatingAttachmentName().substring(
                                    fileExtensionIndex);
                            if (fileExtension.length() > 1)
                            {
                                defaultTitle += fileExtension;
                            }
                        }
                    }

                    // A title ending in ".ole" is shown with ".rtf". Note that replace acts on
                    // every occurrence of ".ole" in the title.
                    if (defaultTitle.endsWith(".ole"))
                    {
                        defaultTitle = defaultTitle.replace(".ole", ".rtf");
                    }
                }
            }

            // Once the title has moved into the primary text, the title itself is blanked so the
            // text is not duplicated.
            if (titleCopiedToPrimaryText)
            {
                defaultTitle = "";
                setPrimaryTextFromTitle = true;
            }
        }

        boolean foundExistingTitle = false;

        List<Attribute> attrValList = reqModel.getAttrValList();
        Iterator<Attribute> iterator2 = attrValList.iterator();

        while (iterator2.hasNext())
        {
            Attribute attribute = iterator2.next();

            if (attribute.getAttrDef() != null)
            {
                if (!attribute.getAttrDef().equals(importData.primaryTextAttDefUri))
                {
                    // Non-primary XHTML or literal attributes are converted to plain strings. The
                    // full XHTML is kept on the mapping value only when summarising loses markup.
                    if ( (XSDDatatype.XSDENTITY.equals(attribute.getDatatype())) ||
                         (Attribute.Type.LITERAL.equals(attribute.getType()))
                       )
                    {
                        // quick hack for dxl - embedded dxl attachment that is not wrapped (has it been wrapped yet?..)
                        // extract one that was not detected on import, for example a dxl file that was attached, but not
                        // wrapped - then you get encoded string for it!

                        boolean containsXhtml = false;
                        String attValue = attribute.getAttrValue();
                        if(attValue != null && attValue.length() > 0){
                            containsXhtml = true;
                            String summariseXhtml = Formatter.summariseXhtml(attValue,attValue.length());
                            // A value that is just a single XHTML div around its summary counts as
                            // having no XHTML, so the original is cleared to null.
                            if(attValue.startsWith("<div xmlns=\"http://www.w3.org/1999/xhtml\">") && attValue.endsWith("</div>")){
                                String trimmedVal = attValue.substring("<div xmlns=\"http://www.w3.org/1999/xhtml\">".length(), 
                                        attValue.length() - "</div>".length());                                
                                if(trimmedVal.trim().equals(summariseXhtml)){
                                    containsXhtml = false;
                                }
                            }

                            // Set the original XHTML on the mapped value, will not include div
                            String id = null;
                            if (specObject != null)
                            {
                                id = specObject.getIdentifier();
                            }
                            else
                            {
                                // With no spec object, the spec must not be null here, or a
                                // NullPointerException follows.
                                id = spec.getIdentifier();
                            }
                            if (id != null)
                            {
                                MappingValue mappedValueForID = importCommand.getMappedValueForIdentifier(id);
                                if (mappedValueForID != null)
                                {
                                    if(containsXhtml){
                                        mappedValueForID.setOriginalXhtmlValue(attribute.getAttrDef(), attValue);
                                    } else {
                                        mappedValueForID.setOriginalXhtmlValue(attribute.getAttrDef(), null);
                                    }
                                }
                            }
                            
                            summariseXhtml = XMLUtil.removeXMLEscapeWithoutTrimming(summariseXhtml);
                            attribute.setAttrValue(summariseXhtml);
                            
                        }
                        // change it back to literal
                        attribute.setType(Attribute.Type.STRING_LITERAL);
                    }

                    if ((projectScopedTitleAttrDef != null) && (attribute.getAttrDef() != null) &&
                            (attribute.getAttrDef().equals(projectScopedTitleAttrDef)))
                    {
                        foundExistingTitle = true;
                        // does the one we have have a value?
                        if ((attribute.getAttrValue() == null) || (attribute.getAttrValue().length() == 0) ||
                                (titleCopiedToPrimaryText))
                        {
                            attribute.setAttrValue(defaultTitle);
                        }
                    }
                }
            }
        }

        // if we did not find an existing title add in default title from above
        if (!foundExistingTitle)
        {
            // A title filtered out of the spec object is not added.
            if (specObject != null)
            {
                if(!specObject.isTitleFilteredOut())
                {
                    specObject.setDefaultTitleAdded(true);
                    reqModel.addAttrVal(projectScopedTitleAttrDef, defaultTitle, Attribute.Type.STRING_LITERAL);
                }
            }
            else
            {
                reqModel.addAttrVal(projectScopedTitleAttrDef, defaultTitle, Attribute.Type.STRING_LITERAL);
            }
        }

        return setPrimaryTextFromTitle;
    }

    /**
     * A spec object counts as a diagram if it brings diagram metadata, or if its own identifier or
     * its core reference already maps to a diagram handle.
     */
    private boolean isIncomingOrExistingDiagram(SpecObject specObject)
    {
        boolean isDiagram = specObject.getExtendedMetadata() != null &&
                (specObject.getExtendedMetadata().getDiagramRef() != null ||
                        specObject.getExtendedMetadata().getDiagramImageRef() != null);
        if (!isDiagram)
        {
            // if it's not being added but it could be an existing diagram
            isDiagram = getHandleAndCheckForDiagram(specObject.getIdentifier());
        }
        if (!isDiagram && specObject.getExtendedMetadata() != null &&
                specObject.getExtendedMetadata().getCoreSpecObjectRef() != null)
        {
            // or it's workflow RRC, check the core import ref
            isDiagram = getHandleAndCheckForDiagram(specObject.getExtendedMetadata().getCoreSpecObjectRef());
        }
        return isDiagram;
    }

    private boolean getHandleAndCheckForDiagram(String id)
    {

        String existingUri = importData.getIdToURIMapping().get(id);
        if (existingUri != null)
        {
            Optional<IModelItemHandle> handle = uriToHandleConverter.getHandleFromFrontingUri(existingUri, null);
            if (handle.isPresent() && handle.get() instanceof IDiagramHandle)
            {
                return true;
            }
            else
            {
                // If no handle, fall through to return false
            }
        }

        return false;
    }

    /**
     * Looks only at the first attribute with the given definition. A mismatched format value is
     * removed so a correct one can be added. A null value counts as found for null format, RRC
     * artifacts, or Collection content.
     */
    private boolean hasWellKnownUriModel(Artifact requirmentModelResource, String wellKnownAttDefUri, String projectScopedArtifactFormatsValue)
    {
        // look through requirement model for title attribute with uri {wellKnownAttDefUri}
        boolean found = false;
        List<Attribute> attrValList = requirmentModelResource.getAttrValList();
        Iterator<Attribute> iterator = attrValList.iterator();
        while (iterator.hasNext())
        {
            Attribute attribute = (Attribute) iterator.next();
            if (attribute.getAttrDef() != null
                            && (attribute.getAttrDef().equals(wellKnownAttDefUri)))
            {
                // This throws a NullPointerException if the attribute value is null and the
                // earlier conditions fail.
                if(projectScopedArtifactFormatsValue == null || requirmentModelResource.isRRCArtifact() ||
                        attribute.getAttrValue().contains(RRMType.ArtifactFormats.Collection.getName()) ||
                        attribute.getAttrValue().equals(projectScopedArtifactFormatsValue))
                    found = true;
                else{
                    // TODO: This will boot a new module rrc from the initial import and keep returning the wrap reqif id.
                    // Needs further investigation - I seem to miss the later 200 responses.
                    iterator.remove();
                }
                break;
            }
        }
        return found;
    }
}
