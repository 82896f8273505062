/*
 * Turns ReqIF spec objects whose XHTML attribute values embed object elements, or whose extended
 * metadata names a wrapped resource, into wrapped-resource artifacts in the repository.
 * processWrappedResourcesAndIdentifyExistingResources runs first: it queues URI reservations for
 * spec objects without an existing identifier and collects BinaryEmbed entries keyed by data name.
 * processExternalAttachmentsFromZip then reads the stored package zip and matches each entry's
 * file name to a collected embed. Each match creates or updates a wrapper on the originating spec
 * object, or on a derived copy of it. Results go into the public maps here and into importData's
 * mapping tables, and the reservation count is passed through both calls. Storage and artifact
 * calls branch on RepositoryVersion.is06Aware().
 */
package com.ibm.rdm.fronting.server.services.reqif.importstrategies.artifacts;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.common.uid.UID;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfDataType;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectExtension;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.reqif.WrappedResource;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.common.util.ZipUtils;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.jpi.internal.Storage06ServiceResponse;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderHelper;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.storage.IStorageCloneSourceConfigProvider;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.SourceConfigFinder;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.core.storage.StorageCloneInfo;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnauthorizedException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.reqif.classes.BinaryEmbed;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportConstants;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.IReqIFUriDecoration;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.IReqifImportResourceRecreation;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIFUriDecoration;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportArtifactImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqifImportResourceRecreation;
import com.ibm.rdm.fronting.server.services.reqif.internal.RecreationTargetChangesetInfo;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIfZipUtil;
import com.ibm.rdm.fronting.server.services.reqif.utilities.ItemStateFetch;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import com.ibm.rdm.fronting.server.services.uri.Decoration;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.vvc.IJAFConfigurationManagementService;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.services.wrappedresources.internal.WrapperResourceUtil;
import com.ibm.rdm.service.artifacts.model.IArtifact;
import com.ibm.rdm.service.artifacts.model.IWrapperResource;
import com.ibm.rdm.service.content.IContentConverter;
import com.ibm.rdm.service.datamodel.content.HashedContent;
import com.ibm.rdm.service.reqif.model.IReqIFPackageDescriptor;
import com.ibm.rdm.service.reqif.provider.IReqIFPackageContentService;
import com.ibm.team.repository.common.util.Base64;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the import collaborators and the result maps for one import run. The public maps are
 * filled as side effects of the two process methods and are read by callers afterwards.
 */
public class WrappedResourceProcessor {

    private final static PerfLog.Logger logger = ReqIfPackage.logger;

    /**
     * Resolved once in the constructor. Used only to find the project root folder, where new
     * wrapped resources are first created.
     */
    private final IFolderHelper folderHelper;

    /**
     * Supplies the execution context, storage service, active change set, mapping lookups and
     * error-status reporting for every server call made here.
     */
    private ReqIfImportArtifactsCommand importCommand;

    /**
     * Resolves server ids from URIs (getIDForUri) and places artifacts into folders (addToFolder).
     */
    private ReqIfImportArtifactImporter importHelper;

    /**
     * Shared import state: the parsed package, the id-to-URI tables, the import configuration and
     * the primary text attribute definition URI.
     */
    private ReqIfImportCommonData importData;

    /**
     * Points to the stored package resource that is retrieved to read external attachments. When
     * it is null, processExternalAttachmentsFromZip returns without reading anything.
     */
    private IRRSResourceMapping packageResourceMapping;

    /**
     * Key is the zip entry's last path segment. The value is the originating spec object id in the
     * single-binary case, or the generated id of the derived copy in the stand-alone case. A later
     * entry with the same file name overwrites the earlier value.
     */
    public final Map<String/*attachment file name*/, String/*SpecObject ID*/> attachmentsToSpecObIdMap = new HashMap<String, String>();

    /**
     * Filled by updateWrapperArtifactIdMap with the first dcterms:identifier value read from the
     * wrapper artifact. Nothing is added when that read fails or yields no values.
     */
    public final Map<String/*id*/, String/*server artifact id*/> wrapperIdToArtifactIdMap = new HashMap<String, String>();

    public final List<String> wrappedModuleArtifacts = new ArrayList<String>();

    // TODO - Pay careful attention to update all 3 maps when updating one of them.
    public final Map<String/*id*/, String/*uri*/> boundWrappedResourceIdToBinaryWrappedURIMapping = new HashMap<String, String>();

    /**
     * Constructor
     *
     * @param theCommand
     */
    public WrappedResourceProcessor(final ReqIfImportArtifactsCommand theCommand, final ReqIfImportArtifactImporter artifactImporter, final ReqIfImportCommonData theData,
            final IRRSResourceMapping resourceMapping) {
        importCommand = theCommand;
        importHelper = artifactImporter;
        importData = theData;
        packageResourceMapping = resourceMapping;
        // Taken from the Activator's service registry, so each processor instance shares the
        // platform's folder helper.
        folderHelper = Activator.getInstance().getService(IFolderHelper.class);
    }

    /**
     * Look at all of the specObjects and best-guess the WrappedResource, and, to the
     * extent possible, reserve URLs for those that need the ability to appear in an edit.
     *
     * @param binaryEmbedsToCreate - a set of binaryEmbeds that might end up being workspace-local wrapped resources,
     * unless there is already some definition internal to the ReqifPackage of what they are.
     * @param reservation - something to hold the context needed by the ID reservations that this method will track here.
     */
    public int processWrappedResourcesAndIdentifyExistingResources(final HashMap<String, BinaryEmbed> binaryEmbedsToCreate, final IReqIFUriDecoration reservation) {

        // Counts only the identifiers actually queued into the reservation. Spec objects whose
        // identifier already exists are marked as existing and are not counted.
        int countToReserve = 0;

        final List<String> wrappedResourceBinaryAttributes = new ArrayList<String>();
        final Collection<SpecObject> allSpecObjects = importData.getPackage().getSpecObjects();
        // The package collection is copied into a list so it can be sorted without changing the
        // package. The comparator puts spec objects whose extended metadata names a wrapped
        // resource ID first. Collections.sort is stable, so the original order is kept within each
        // group; for example A(none), B(id), C(none), D(id) becomes B, D, A, C. Metadata-declared
        // wrappers therefore put their embeds into binaryEmbedsToCreate before later spec objects
        // are checked against them.
        final ArrayList<SpecObject> orderedSpecObjects = new ArrayList<SpecObject>(allSpecObjects);
        Collections.sort(orderedSpecObjects, new Comparator<SpecObject>(){
            public int compare(SpecObject specObject1, SpecObject specObject2) {
                String wrappedResourceID1 = null;
                String wrappedResourceID2 = null;
                if (specObject1.getExtendedMetadata() != null) {
                    wrappedResourceID1 = specObject1.getExtendedMetadata()
                            .getWrappedResourceID();
                }
                if (specObject2.getExtendedMetadata() != null) {
                    wrappedResourceID2 = specObject2.getExtendedMetadata()
                            .getWrappedResourceID();
                }
                if (wrappedResourceID1 != null && wrappedResourceID2 == null){
                    return -1;
                } else if (wrappedResourceID1 == null && wrappedResourceID2 != null) {
                    return 1;
                } else {
                    return 0;
                }
            }});

        final PerfLog perf = PerfLog.getInstanceForLogger(logger, "processWrappedResourcesAndIdentifyExistingResources");
        perf.log("%d specObjects", allSpecObjects.size());

        final PerfLog.SimpleProfiling profiling = new PerfLog.SimpleProfiling(logger);
        final PerfLog.ProfileCount prfPrimTxt = profiling.addProfiler("primaryText", 20000); // summarize every 20k primary texts found.
        final PerfLog.ProfileCount prfInnerLoop = profiling.addProfiler("inner-loop");
        final PerfLog.ProfileCount prfGetBinaryEmbeds = profiling.addProfiler("GetBinaryEmbeds");
        // Starts at -1 because the increment comes first in the loop body, so the first spec
        // object gets index 0.
        int index = -1;

        int ruleBreak = 0, ruleStands = 0;
        for (final SpecObject specOb : orderedSpecObjects) {

            index++;
            if (perf.isEnabled() && (index < 5 || (index % 10000) == 0)) { // reflective log first few and every 10,000 specObs.
                perf.log("specObject %d", index);
            }

            // The candidate list is reused across iterations and must be emptied here. Otherwise
            // attribute refs from the previous spec object would be matched against this one's
            // values.
            wrappedResourceBinaryAttributes.clear();
            String idOfPrimaryText = null;

            boolean containsWrappedResourceEmbed = false;
            boolean isWrapperSpecifiedInMetadata = false;

            // Three cases. If metadata names a wrapped resource, the spec object is treated as
            // wrapped without scanning attributes. If the primary text definition is known, the
            // values are scanned. If neither holds, containsWrappedResourceEmbed stays false and
            // the object takes the simple-import path below.
            if (specOb.getExtendedMetadata() != null && specOb.getExtendedMetadata().getWrappedResourceID() != null) {
                containsWrappedResourceEmbed = true;
                isWrapperSpecifiedInMetadata = true;

            } else if (importData.primaryTextAttDefUri != null) {

            // read attributes to figure out what the 'primary text' attribute (if any) is
            // for this SpecObject element, and check for the presence of embedded
            // wrapper resources in attributes, for which a wrapper resource will certainly
            // need to be created.

            prfPrimTxt.start();
            // The primary text attribute's ref is always recorded as a candidate, even when it
            // holds no object element, and it is tested for an embed only if none was found yet.
            // Any other XHTML value is recorded only when it contains an object element. If
            // several values match the primary text definition, the last one becomes
            // idOfPrimaryText.
            for (final SpecObjectValue specObjectValue : specOb.getSpecObjectValues()) {
                final String typeRef = specObjectValue.getTypeRef();
                if (typeRef != null) {
                    // isPrimaryTextAttr caches its answer on the value, so repeated imports of the
                    // same value resolve without a URI lookup.
                    if (isPrimaryTextAttr(specObjectValue)) {
                            idOfPrimaryText = typeRef;
                            wrappedResourceBinaryAttributes.add(typeRef);
                            if (!containsWrappedResourceEmbed) {
                                containsWrappedResourceEmbed = isWrappedResource(specObjectValue);
                            }
                    }
                    else if (specObjectValue.type == ReqIfDataType.XHTML && isWrappedResource(specObjectValue)) {
                        wrappedResourceBinaryAttributes.add(typeRef);
                        containsWrappedResourceEmbed = true;
                    }
                }
            }
            prfPrimTxt.addHit(false); // don't summarize
        }

            // Simple import: no wrapper will be created. An identifier that already has a mapping
            // is flagged as existing and needs no new URL. Any other identifier is queued for
            // reservation with a decoration derived from the spec object.
            if (!containsWrappedResourceEmbed) {

                // We will end up with a simple import, i.e. no wrapped resource to create in the repository.
                // In this case, check whether we can avoid creating a new url because of already established mappings for this spec object:

                final String identifier = specOb.getIdentifier();
                if (importCommand.isExistingIdentifier(identifier)) {
                    specOb.setExistingResource(true);
                    continue;
                }

                // This identifier needs to be reserved.
                countToReserve++; // so we can make one call to process all at once, without too much fragmentation.
                final Decoration decoration = ReqIFUriDecoration.deriveDecorationFromSpecObject(specOb, importData);
                reservation.addIdReservation(identifier, decoration);

                continue;
            }
            // at this point, we are headed for a full-on workspace-local WrappedResource fate for the spec-object.
            if (wrappedResourceBinaryAttributes.isEmpty()) { // try an alternate method of finding the wrapper resource
                if (specOb.getExtendedMetadata() != null) {
                    final String wrappedResourceID = specOb.getExtendedMetadata().getWrappedResourceID();
                    if (wrappedResourceID != null) {
                        final WrappedResource wrappedResource = importData.getPackage().getWrappedResource(wrappedResourceID);
                        if (wrappedResource != null) {
                            wrappedResourceBinaryAttributes.add(wrappedResource.getWrappedResourceBinaryAttribute());
                        }
                    }
                }
            }

            // Same existing-or-reserve decision as the simple path, but without continue. An
            // existing wrapped spec object still has its embeds collected, so its content can be
            // updated later.
            final String identifier = specOb.getIdentifier();
            if (importCommand.isExistingIdentifier(identifier)) {
                specOb.setExistingResource(true);
            } else {

                countToReserve++; // so we can make one call to process all at once, without too much fragmentation.
                final Decoration decoration = ReqIFUriDecoration.deriveDecorationFromSpecObject(specOb, importData);
                reservation.addIdReservation(identifier, decoration);
            }

            // The content type defaults to application/octet-stream. It is replaced by the package
            // WrappedResource's declared content type when the metadata names one that the package
            // contains.
            if (!wrappedResourceBinaryAttributes.isEmpty()) {
                // we will have to get the binaryEmbeds from these candidate attributes:

                String contentType = HttpContentTypes.ApplicationOctet.getMimeType();

                if (specOb.getExtendedMetadata() != null) {
                    final String wrappedResourceID = specOb.getExtendedMetadata().getWrappedResourceID();
                    if (wrappedResourceID != null) {
                        final WrappedResource wrappedResource = importData.getPackage().getWrappedResource(wrappedResourceID);
                        if (wrappedResource != null) {
                            contentType = wrappedResource.getWrappedResourceContentType();
                        }
                    }
                }

                prfInnerLoop.start();
                // An explicit iterator is kept because a value holding a single binary object may
                // be removed from the spec object while it is being walked.
                final Iterator<SpecObjectValue> iterator = specOb.getSpecObjectValues().iterator();
                while (iterator.hasNext()) {
                    final SpecObjectValue specObjectValue = iterator.next();
                    // Each value is compared with every candidate ref. The break after the first
                    // match means a value is processed once, even when its ref appears twice in
                    // the candidate list.
                    for (final String wrappedResourceBinaryAttribute : wrappedResourceBinaryAttributes) {
                        if (wrappedResourceBinaryAttribute.equals(specObjectValue.getTypeRef())) {
                            try {
                                final String content = specObjectValue.getValue();
                                // Decision table. If idOfPrimaryText is known, only that ref
                                // counts as primary. If it is unknown but metadata declared the
                                // wrapper, the matched attribute stays primary. Otherwise it is
                                // non-primary, and its ref is passed on as nonPrimaryTextAtt, for
                                // example an XHTML attribute with an object element on an object
                                // without primary text.
                                boolean isPrimaryTextAttribute = true;
                                if (idOfPrimaryText != null) {
                                    isPrimaryTextAttribute = idOfPrimaryText.equals(specObjectValue.getTypeRef());
                                } else if (!isWrapperSpecifiedInMetadata) {
                                    isPrimaryTextAttribute = false;
                                }
                                String nonPrimaryTextAtt = null;
                                if (!isPrimaryTextAttribute) {
                                    nonPrimaryTextAtt = specObjectValue.getTypeRef();
                                }

                                // Values already known not to be wrapped are skipped. TRUE and
                                // not-yet-evaluated values are parsed.
                                if (specObjectValue.isWrappedResource() != SpecObjectValue.TriStateBoolean.FALSE)
                                {
                                    prfGetBinaryEmbeds.start();
                                    final List<BinaryEmbed> binaryEmbedsFromXHTMLBlock = getBinaryEmbedsFromXHTMLBlock(content, isPrimaryTextAttribute, nonPrimaryTextAtt, specOb,
                                            specObjectValue);
                                    prfGetBinaryEmbeds.addHit(binaryEmbedsFromXHTMLBlock.isEmpty());
                                    for (final BinaryEmbed binaryEmbed : binaryEmbedsFromXHTMLBlock) {
                                        // A value that is nothing but one binary object is removed
                                        // from the spec object, so it is not kept as text beside
                                        // the wrapper. It is removed when metadata declared the
                                        // wrapper, or when no package WrappedResource claims the
                                        // embed's data name.
                                        if (binaryEmbed.shouldCreateOnlySingleBinaryObject()) {
                                            // We should avoid including the associated primary text as a wrapper
                                            // resource embedded in the attribute value of this spec object:
                                            boolean shouldRemove = isWrapperSpecifiedInMetadata;
                                            if (! shouldRemove) {
                                                // Otherwise remove it only if no wrapped resource of the package claims this data element
                                                boolean anotherArtifactClaimsThisAsWrappedResource = ( importData.getPackage().getWrappedResource(binaryEmbed.getDataName()) != null );
                                                if (! anotherArtifactClaimsThisAsWrappedResource) {
                                                    shouldRemove = true;
                                                }
                                            }
                                            if (shouldRemove && iterator != null) {
                                                iterator.remove();
                                            }
                                        }
                                        // An embed with no data name but with inline content has
                                        // nothing to fetch from the zip, so its wrapped resource
                                        // is created immediately. UnauthorizedException propagates
                                        // and aborts the scan; any other RRSException is logged
                                        // and the scan continues.
                                        if (binaryEmbed.getDataName() == null && binaryEmbed.getContent() != null) {
                                            try {
                                                createWrappedResource(specOb, identifier, contentType, binaryEmbed, null);  // no ZIP bytes for this entry, so pass null
                                            } catch (final UnauthorizedException e) {
                                                throw e;
                                            } catch (final RRSException e) {
                                                logger.error(e.getMessage(), e);
                                            }
                                        } else {
                                            // When another package WrappedResource claims this
                                            // data name, the embed is downgraded from
                                            // single-binary. checkEntryForWrapperResource then
                                            // takes the stand-alone path for it instead of turning
                                            // the originating spec object into the wrapper.
                                            if (! isWrapperSpecifiedInMetadata) {
                                                boolean anotherArtifactClaimsThisAsWrappedResource = ( importData.getPackage().getWrappedResource(binaryEmbed.getDataName()) != null );
                                                if (anotherArtifactClaimsThisAsWrappedResource){
                                                    binaryEmbed.setTextContainsOnlySingleBinaryObject(false);
                                                }
                                            }
                                            // we found a binary embed attr in this loop
                                            boolean ignore = false;
                                            // Looks for a previously collected embed, first under
                                            // this spec object's identifier and then under the
                                            // data name. If that earlier embed is single-binary,
                                            // this one is dropped, so the first single-binary
                                            // embed under a key wins.
                                            BinaryEmbed existingEmbed = binaryEmbedsToCreate.get(specOb.getIdentifier());
                                            if (existingEmbed == null) {
                                                existingEmbed = binaryEmbedsToCreate.get(binaryEmbed.getDataName());
                                            }
                                            if (existingEmbed != null) {
                                                if (existingEmbed.shouldCreateOnlySingleBinaryObject()) {
                                                    // the existing binary embed is just the primary text attr, we don't want to add this attr
                                                    ignore = true;
                                                }
                                            }
                                            if (!ignore) {
                                                // a binaryEmbed was found in the binary embed attrs.
                                                if (binaryEmbed.getType() == null || binaryEmbed.getType().length() == 0) {
                                                    binaryEmbed.setType(contentType);
                                                }

                                                // Record the originating spec object id in the binaryEmbed, so we can reference it when we finally process it later.
                                                binaryEmbed.setOriginatingSpecObjectRef(specOb.getIdentifier());

                                                // With a core spec object reference, only the first
                                                // embed for a data name is kept, and continue moves
                                                // on to the next embed. Without one, a later embed
                                                // with the same data name replaces the earlier
                                                // entry.
                                                if (specOb.getExtendedMetadata() != null) {
                                                    if (specOb.getExtendedMetadata().getCoreSpecObjectRef() != null) {
                                                        if (!binaryEmbedsToCreate.containsKey(binaryEmbed.getDataName())) {
                                                            binaryEmbedsToCreate.put(binaryEmbed.getDataName(), binaryEmbed);
                                                        }
                                                        continue;
                                                    }
                                                }
                                                binaryEmbedsToCreate.put(binaryEmbed.getDataName(), binaryEmbed);
                                            }
                                        }
                                    }
                                }
                            } catch (final Exception e) {
                                // Any failure while handling one value is logged. The break below
                                // still runs, so the remaining values of the spec object are
                                // processed.
                                logger.error(e.getMessage(), e);
                            }
                            // only the first matching attribute is processed
                            break;
                        }
                    }
                }
                prfInnerLoop.addHit();
            }
        }
        // Profiling and the final timing line are produced only when perf logging is enabled. The
        // return value is independent of logging.
        if (perf.isEnabled()) {
            perf.log(profiling.toString());
            perf.endTiming("done, countToReserve=%d ruleBreak=%d, ruleStands=%d", countToReserve, ruleBreak, ruleStands);
        }
        return countToReserve;
    }

    /**
     * Returns countToReserve unchanged when there are no embeds or no package mapping. Otherwise
     * it retrieves the stored package, walks its zip entries and hands each one to
     * checkEntryForWrapperResource. Entries of nested package zips are walked too, one level deep.
     * The reservation count it returns includes the derived copies created for stand-alone
     * attachments.
     */
    public int processExternalAttachmentsFromZip(final HashMap<String, BinaryEmbed> binaryEmbedsToCreate, int countToReserve, final IReqIFUriDecoration reservation) {

        if (!binaryEmbedsToCreate.isEmpty() && packageResourceMapping != null) {

            final PerfLog perf = PerfLog.getInstanceForLogger(logger, "processExternalAttachmentsFromZip");
            StorageParams params;
            // On 06-aware repositories, fresh Storage06Params are built for the package URI, with
            // the check/retrieve placeholders for change set and item. A revisioned mapping
            // appends the revision, e.g. revision 3 gives "...?revision=3". Otherwise the
            // context's storage params are pointed at the package mapping.
            if (RepositoryVersion.is06Aware()) {
                params = Storage06Params
                        .builder()
                        .configurationUri(Storage06Params.makeConfigSpecForUri(importCommand.getContext().getConfiguration()))
                        .changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET)
                        .changesetDescription(Storage06Params.CHECK_RETRIEVE_CHANGESET)
                        .precondition(importCommand.getContext().getStorageParams().getPrecondition())
                        .uri(
                                packageResourceMapping.getRRSFrontingResourceUrl() + (packageResourceMapping.isRevisioned() ? "?revision=" + packageResourceMapping.getRevision() : ""))
                        .item(Storage06Params.CHECK_RETRIEVE_ITEM).build();
            } else {
                params = importCommand.getContext().getStorageParams();
                params.setURI(packageResourceMapping);
            }

            final IServiceResponse response = importCommand.storage.retrieveResource(params);
            IReqIFPackageDescriptor pckgDescriptor = null;
            // On 06-aware repositories the response item is the package descriptor, whose hashed
            // content supplies the zip bytes.
            if (RepositoryVersion.is06Aware()) {
                final Storage06ServiceResponse resp = (Storage06ServiceResponse) response;
                pckgDescriptor = (IReqIFPackageDescriptor) resp.getItem();
            }
            if (perf.isEnabled()) {
                perf.log("GET %s -> %s", packageResourceMapping.getRRSFrontingResourceUrl(), response.getContentType());
            }

            // The package is read only when it is a zip or a descriptor was returned. Any other
            // content type skips attachment processing, and the embeds are neither reported nor
            // processed.
            if (HttpContentTypes.ApplicationZip.matches(response.getContentType()) || pckgDescriptor != null) {

                final PerfLog.SimpleProfiling profiler = new PerfLog.SimpleProfiling(logger);
                final PerfLog.ProfileCount prfUpdateWrapped = profiler.addProfiler("updateWrapped");
                final PerfLog.ProfileCount prfCreateWrapped = profiler.addProfiler("createWrapped");
                final PerfLog.ProfileCount prfCreateWrappedStandAlone = profiler.addProfiler("createWrappedStandAlone");
                final PerfLog.ProfileCount prfUpdateWrapperArtifactIdMap = profiler.addProfiler("updateWrapperArtifactIdMap");

                InputStream responseStream = null;
                // The zip stream comes from the package content service for a descriptor, or from
                // the response body otherwise.
                if (pckgDescriptor != null) {
                    final HashedContent hc = pckgDescriptor.getContent();
                    final IReqIFPackageContentService contentService = Activator.getInstance().getService(IReqIFPackageContentService.class);
                    responseStream = contentService.getReqIFPackageContent(hc);
                } else {
                    responseStream = (InputStream) response.getAdapter(InputStream.class);
                }
                final ReqIfZipUtil.UnzipReqIfAttachments unzipper = new ReqIfZipUtil.UnzipReqIfAttachments(responseStream);
                try {
                    ZipUtils.Unzipper.EntryAndStream entry;
                    final List<String> zipOrphans = new ArrayList<String>();
                    // Starts as every expected data name. Each matched entry removes its name, so
                    // whatever is left afterwards names the embeds with no zip entry.
                    final Set<String> notFound = new HashSet<String>(binaryEmbedsToCreate.keySet()); // to keep track of binaryEmbedsToCreate for which we did not find zip entries.
                    Integer count = 0;
                    while ((entry = unzipper.findNextWithStream(false)) != null) {
                        // A package entry is itself a zip. Its inner entries are checked against
                        // the same maps, and the inner unzipper is closed even if an entry fails.
                        if (ReqIfZipUtil.isReqIfZipPackageEntry(entry.entry)) {
                            // an inner reqif package zip entry: scan its contents for binary attachments as well.
                            final ReqIfZipUtil.UnzipReqIfPackages innerUnz = new ReqIfZipUtil.UnzipReqIfPackages(entry.stream);
                            try {
                                ZipUtils.Unzipper.EntryAndStream innerEntry;
                                while ((innerEntry = innerUnz.findNextWithStream(false, true)) != null) {
                                    countToReserve = checkEntryForWrapperResource(binaryEmbedsToCreate, countToReserve, reservation, perf, prfUpdateWrapped, prfCreateWrapped,
                                            prfCreateWrappedStandAlone, prfUpdateWrapperArtifactIdMap, innerUnz, innerEntry.entry, zipOrphans, notFound, count);
                                }
                            } finally {
                                innerUnz.close();
                            }
                        } else {
                            countToReserve = checkEntryForWrapperResource(binaryEmbedsToCreate, countToReserve, reservation, perf, prfUpdateWrapped, prfCreateWrapped,
                                    prfCreateWrappedStandAlone, prfUpdateWrapperArtifactIdMap, unzipper, entry.entry, zipOrphans, notFound, count);
                        }
                    }

                    // Orphan entries are logged as plain perf lines when every expected embed was
                    // found, and as errors when some were also missing. For example, with 5
                    // expected, 1 missing and 2 orphans, the message reads "These 2 zip entries
                    // ... amongst 5 binaryEmbedsToCreate (4 were found)".
                    if (!zipOrphans.isEmpty() || !notFound.isEmpty()) {
                        // We got a zip attachment for which we don't know what to do with!?
                        final StringBuilder sb = new StringBuilder();
                        if (!zipOrphans.isEmpty()) {
                            sb.append(String.format("These %d zip entries (external zipped attachments) were not expected amongst %d binaryEmbedsToCreate (%d were found)", zipOrphans.size(),
                                    binaryEmbedsToCreate.size(), binaryEmbedsToCreate.size() - notFound.size()));

                            for (final String zipName : zipOrphans) {
                                sb.append("; ").append(zipName);
                            }
                            if (notFound.isEmpty()) {
                                perf.log(sb.toString());
                            } else {
                                perf.logError(logger, sb.toString());
                            }
                            // Clears the builder so the not-found report starts empty.
                            sb.setLength(0);
                        }

                        if (!notFound.isEmpty()) {

                            sb.append(String.format("%d of %d expected binaryEmbedsToCreate were not found in the zip: ", notFound.size(), binaryEmbedsToCreate.size()));

                            for (final String name : notFound) {
                                sb.append("; ").append(name);
                            }
                            perf.logError(logger, sb.toString());
                        }
                    }
                } catch (final IOException e) {
                    // Read errors are logged, not rethrown. The caller still receives the count
                    // accumulated before the failure.
                    logger.error(e.getMessage(), e);
                } finally {
                    // The unzipper is closed on every path after it has been created, including a
                    // read error.
                    unzipper.close();
                    if (perf.isEnabled()) {
                        perf.log(profiler.toString());
                        perf.log(unzipper.toString());
                        perf.endTiming();
                    }
                }
            }
            perf.endTiming();
        }

        return countToReserve;
    }

    /**
     * Handles one zip entry. If its file name matches no embed, the name is recorded as an orphan.
     * Otherwise the wrapper is made on the originating spec object (single-binary embed), or on a
     * derived copy or an existing mapped wrapper (stand-alone embed). Returns the reservation
     * count, which rises only when a derived copy is reserved. UnauthorizedException from creation
     * in the single-binary case propagates.
     */
    private int checkEntryForWrapperResource(final HashMap<String, BinaryEmbed> binaryEmbedsToCreate, int countToReserve, final IReqIFUriDecoration reservation, final PerfLog perf, final PerfLog.ProfileCount prfUpdateWrapped,
            final PerfLog.ProfileCount prfCreateWrapped, final PerfLog.ProfileCount prfCreateWrappedStandAlone, final PerfLog.ProfileCount prfUpdateWrapperArtifactIdMap, final ZipUtils.Unzipper unzipper, final ZipEntry entry, final List<String> zipOrphans,
            final Set<String> notFound, Integer count) throws IOException {
        BinaryEmbed binaryEmbed;
        SpecObject originatingSpecObject;
        // get the attachment name (last path segment) of the zip entry
        String name = entry.getName();
        // Only the last path segment is used, e.g. "files/sub/img.png" becomes "img.png". Entries
        // with the same file name in different folders therefore match the same embed.
        final int lastSlashIndex = name.lastIndexOf('/');
        if (lastSlashIndex != -1) {
            name = name.substring(lastSlashIndex + 1);
        }

        if (++count % 100 == 0) {
            if (perf.isEnabled()) {
                perf.log("zip[%d] %s %d bytes", count, entry.getName(), entry.getSize());
            }
        }

        // The lookup is by file name alone, so embeds must be keyed by a data name equal to the
        // attachment's file name.
        binaryEmbed = binaryEmbedsToCreate.get(name);
        if (binaryEmbed == null) {
            zipOrphans.add(name);
        } else {
            originatingSpecObject = importData.getPackage().getSpecObjectByIdentifier(binaryEmbed.getOriginatingSpecObjectRef());
            // Without its originating spec object the entry is skipped, and its name stays in
            // notFound.
            if (originatingSpecObject == null) {
                perf.logWarn(logger, "Skipping external zipped attachment %s as no ID=%s specObject found", name, binaryEmbed.getOriginatingSpecObjectRef());
            } else {

                String wrapperID = null;

                notFound.remove(name);

                // Single-binary case: the originating spec object itself becomes the wrapper. It
                // is updated if it already exists, otherwise created, using the bytes of the
                // current entry.
                if (binaryEmbed.shouldCreateOnlySingleBinaryObject()) {
                    if (originatingSpecObject != null) {

                        // this is the workspace-resident Wrapped Resource case.
                        originatingSpecObject.setOriginatingAttachmentName(binaryEmbed.getData());

                        try {
                            if (originatingSpecObject.isExistingResource()) {
                                prfUpdateWrapped.start();
                                updateWrappedResource(originatingSpecObject, originatingSpecObject.getIdentifier(), binaryEmbed.getType(), binaryEmbed, unzipper.unzipCurrentEntry(), null, null);
                                prfUpdateWrapped.addHit();
                            } else {
                                prfCreateWrapped.start();
                                createWrappedResource(originatingSpecObject, originatingSpecObject.getIdentifier(), binaryEmbed.getType(), binaryEmbed, unzipper.unzipCurrentEntry());
                                prfCreateWrapped.addHit();
                            }
                        } catch (final UnauthorizedException e) {
                            throw e;
                        } catch (final RRSException e) {
                            logger.error(e.getMessage(), e);
                        } catch (final Exception e) {
                            logger.error(e.getMessage(), e);
                        }

                        // Kept so the block at the end of this method can read the wrapper's
                        // server artifact id.
                        wrapperID = originatingSpecObject.getIdentifier(); // this is recycled in the next block of code.
                        attachmentsToSpecObIdMap.put(name, wrapperID);
                    }
                } else {
                    // this is the 'stand-alone wrapped resource' case
                    if (!originatingSpecObject.isExistingResource()) {
                        prfCreateWrappedStandAlone.start();
                        countToReserve = createWrappedResourceForStandaloneAttachment(reservation, countToReserve, name, binaryEmbed, originatingSpecObject, unzipper.unzipCurrentEntry());
                        prfCreateWrappedStandAlone.addHit();
                        // wrapperID is not calculated here
                    } else {
                        /*
                         * We have to attempt an update of any existing binary content for an existing (mapped) 'binary embed' resource here, but only if we have already bound this existing RDM
                         * artifact to a wrapped resource as recalculated from the wrapperResourceUri.
                         */
                        boolean updated = false;
                        // Holds the entry bytes if the update attempt read them, so the fallback
                        // creation does not read the entry again.
                        byte[] unzipped = null;
                        // first, try to find the mapping by the wrapped resource id (the data name of the binaryEmbed) ...
                        String wrappedResourceId = binaryEmbed.getDataName();
                        if ( !Strings.isNullOrEmpty(wrappedResourceId) ) {
                            String wrapperUri = null;
                            String wrappedResourceUri = null;
                            final MappingValue mappingValue = importData.getIdMappingForImport().getMappedValueForID(wrappedResourceId);
                            if ( mappingValue != null) {
                                wrappedResourceUri = mappingValue.getUri();
                                wrapperID = mappingValue.getWrapperArtifactId();
                                if ( wrapperID != null ) {
                                    wrapperUri = importData.getUriForID(wrapperID);
                                }
                            }
                            if ( wrappedResourceUri == null ) {
                                // alternatively, try to find the bound resource by the original "resource id" in the REQIF source package:
                                wrappedResourceUri = importData.getIdToURIMapping().get(wrappedResourceId);
                            }
                            if ( wrapperUri == null && wrappedResourceUri != null) {
                                wrapperUri = WrapperResourceUtil.getWrapperURIFromBinaryURI(importCommand.getContext(), wrappedResourceUri);
                            }
                            if ( wrapperID == null && wrapperUri != null ) {
                                wrapperID = importHelper.getIDForUri(wrapperUri);
                            }

                            // Update failures are only logged. The wrapper is still filed in the
                            // asset folder and counted as updated, so no duplicate stand-alone
                            // wrapper is created for it.
                            if (wrapperUri != null && wrapperID != null) {
                                try {
                                    prfUpdateWrapped.start();
                                    updateWrappedResource(originatingSpecObject, wrapperID, binaryEmbed.getType(), binaryEmbed, unzipped = unzipper.unzipCurrentEntry(), wrappedResourceUri, wrapperUri);
                                    prfUpdateWrapped.addHit(true);
                                } catch (final Exception e) {
                                    logger.error(e.getMessage(), e);
                                }
                                addToModuleAssetFolder(originatingSpecObject, wrapperUri);
                                attachmentsToSpecObIdMap.put(name, wrapperID);
                                updated = true;
                            }
                        }

                        // No mapped wrapper was found, so a derived copy is created as for a new
                        // spec object.
                        if (!updated) {
                            prfCreateWrappedStandAlone.start();
                            countToReserve = createWrappedResourceForStandaloneAttachment(reservation, countToReserve, name, binaryEmbed, originatingSpecObject,
                                    unzipped != null ? unzipped : unzipper.unzipCurrentEntry());
                            prfCreateWrappedStandAlone.addHit(true);
                        }
                    }
                }

                // The wrapper's URI is taken from importData, and the wrapper artifact is read to
                // record its server artifact id.
                if (wrapperID != null) {
                    prfUpdateWrapperArtifactIdMap.start();
                    final String wrapperResourceUri = importData.getUriForID(wrapperID);
                    updateWrapperArtifactIdMap(wrapperID, wrapperResourceUri);
                    prfUpdateWrapperArtifactIdMap.addHit();
                }
            }
        }
        return countToReserve;
    }

    // This will move assets from reqIf that were wrapped resources
    // into the Asset folder. This is used when adding the assets to Module.
    private void addToModuleAssetFolder(final SpecObject specObject, final String artifactUri) {
        // The parent folder URI is set on the spec object before addToFolder is called with its
        // identifier. Any failure is logged, and the import goes on without moving the artifact.
        try {
            setParentToModuleAssetFolder(specObject);
            importHelper.addToFolder(specObject.getIdentifier(), artifactUri);
        } catch (final Exception e) {
            // if fail continue
            logger.error(e.getMessage(), e);
        }
    }

    //This will set parent of wrapped resource to the module asset folder.
    private void setParentToModuleAssetFolder(final SpecObject specObject) {
        // Runs only when the package gives no parent folder for the spec object. The asset folder
        // of the first specification that references the object is then used. If that asset folder
        // id has no URI in idToURIMapping, the parent folder URI is set to null.
        final String specObjectId = specObject.getIdentifier();
        final String parentFolder = importData.getPackage().getParentFolderForIdentifier(specObjectId);
        if (parentFolder == null) {
            final Specification specification = importData.getPackage().findFirstSpecReferencingSpecObject(specObjectId);
            if (specification != null) {
                final Optional<String> assetFolderIdentifier = importData.getPackage().getAssetFolderForSpecification(specification.getIdentifier());
                if (assetFolderIdentifier.isPresent()) {
                    final String assetFolderUri = importData.getIdToURIMapping().get(assetFolderIdentifier.get());
                    specObject.setParentFolderUri(assetFolderUri);
                }
            }
        }

    }

    /**
     * Returns one BinaryEmbed per object element found at any depth, or a single one when the
     * block is judged to hold only one binary object. Unparsable XHTML yields an empty list. As a
     * side effect, the value is marked as a wrapped resource whenever at least one object element
     * exists.
     */
    private List<BinaryEmbed> getBinaryEmbedsFromXHTMLBlock(final String xhtmlblock, final boolean shouldMarkAsSingleWrappedResource, final String nonPrimaryTextAttributeRef, final SpecObject specOb, final SpecObjectValue specObjectValue) {
        final ArrayList<BinaryEmbed> binaryEmbeds = new ArrayList<BinaryEmbed>();
        final Document parse = getXmlDocument(xhtmlblock, specOb, specObjectValue);
        if (parse != null) {
            final NodeList list = XPathParser.findNodes("//object", parse); //$NON-NLS-1$
            if (list.getLength() > 0) {
                if (specObjectValue.isWrappedResource() != SpecObjectValue.TriStateBoolean.TRUE) {
                    specObjectValue.setIsWrappedResource(true);
                }
                // One object with no data attribute (inline content) counts as single. So does one
                // object with data when the caller marks the attribute as primary and the document
                // holds no other text. Two objects count as single only for packages flagged
                // isDNG, and only when they are nested parent and child and the inner object's
                // text equals the text of the whole document. Three or more objects never count as
                // single.
                boolean textContainsOnlySingleBinaryObject = false;
                if (list.getLength() == 1) {
                    final NamedNodeMap attributes = list.item(0).getAttributes();
                    final Node dataAttribute = attributes.getNamedItem("data"); //$NON-NLS-1$
                    if (dataAttribute == null || dataAttribute.getNodeValue() == null) {
                        textContainsOnlySingleBinaryObject = true;
                    } else if (shouldMarkAsSingleWrappedResource && ! firstChildContainsText(parse)) {
                        textContainsOnlySingleBinaryObject = true;
                    }
                } else if (list.getLength() == 2) {
                    // For DNG packages, a nested pair of object elements may represent a single wrapped resource.
                    if (importData.isDNG()) {
                        final Node node0 = list.item(0);
                        final Node node1 = list.item(1);
                        final boolean nodesAreParentAndChild = node0.equals(node1.getParentNode());
                        if (!nodesAreParentAndChild) {
                            textContainsOnlySingleBinaryObject = false;
                        } else {
                            // e.g. "<div><object data='a.ole'><object
                            // data='a.png'>alt</object></object></div>": both texts are "alt", so
                            // the pair is one wrapped resource.
                            final String allText = parse.getDocumentElement().getTextContent();
                            final String alternativeText = node1.getTextContent();
                            textContainsOnlySingleBinaryObject = allText.equals(alternativeText);
                        }
                    }
                }
                // When the block is single, the loop stops after the first object, so a nested
                // pair yields only the outer element's embed.
                for (int i = 0; i < list.getLength(); i++) {
                    String data = null;
                    String type = null;
                    String content = null;

                    final NamedNodeMap attributes = list.item(i).getAttributes();
                    Node node = attributes.getNamedItem("data"); //$NON-NLS-1$
                    if (node != null) {
                        data = node.getNodeValue();
                    }
                    node = attributes.getNamedItem("type"); //$NON-NLS-1$
                    if (node != null) {
                        type = node.getNodeValue();
                    }
                    // getTextContent includes the text of descendant elements. For inline objects
                    // this is the encoded content that createWrappedResource decodes.
                    content = list.item(i).getTextContent();

                    final BinaryEmbed binary = new BinaryEmbed(data, type, content, importData.isDOORS()); // if the package is from DOORS, decode the content
                    binary.setTextContainsOnlySingleBinaryObject(textContainsOnlySingleBinaryObject);
                    binary.setNonPrimaryTextAtt(nonPrimaryTextAttributeRef);
                    binaryEmbeds.add(binary);

                    if (textContainsOnlySingleBinaryObject) { // no need to loop through the rest of the list
                        break;
                    }
                }

            }
        }
        return binaryEmbeds;
    }

    /**
     * The first child of a Document is normally its root element, so this checks whether the whole
     * block has any non-whitespace text. For example "  \n " gives false. A document without
     * children also gives false.
     */
    private boolean firstChildContainsText(final Document document) {

        boolean containsText = false;
        final NodeList childNodes = document.getChildNodes();
        if (childNodes.getLength() > 0) {
            String textContent = document.getChildNodes().item(0).getTextContent();
            if (textContent.length() > 0) {
                textContent = textContent.trim();
                containsText = !textContent.isEmpty();
            }
        }
        return containsText;
    }

    /**
     * Tri-state cache: a value whose status is still unknown is parsed once, and the result is
     * stored on it so later calls skip the parse.
     */
    private boolean isWrappedResource(final SpecObjectValue sov) {
        switch (sov.isWrappedResource()) {
        case TRUE:
            return true;
        case FALSE:
            return false;
        default:
            final boolean isWrappedResource = isWrappedResource(sov.getValue());
            sov.setIsWrappedResource(isWrappedResource);
            return isWrappedResource;
        }
    }

    /**
     * True when the block parses and contains at least one object element. A parse failure gives
     * false. Passing null context here suppresses the warning in getXmlDocument.
     */
    private boolean isWrappedResource(final String xhtmlblock) {
        final Document parse = getXmlDocument(xhtmlblock, null, null);
        if (parse != null) {
            final NodeList list = XPathParser.findNodes("//object", parse); //$NON-NLS-1$
            if (list.getLength() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null instead of throwing on any parse error. The warning is logged only when a spec
     * object is given, and the identifier and attribute ref stay empty when the value is missing.
     */
    private Document getXmlDocument(final String xhtmlblock, final SpecObject specOb, final SpecObjectValue specObjectValue) {
        Document parse = null;
        try {
            parse = XMLUtil.parse(new StringReader(xhtmlblock), false);
        } catch (final Exception e) {
            String id = "";
            String valRef = "";
            if (specOb != null && specObjectValue != null) {
                id = specOb.getIdentifier();
                valRef = specObjectValue.getTypeRef();
            }
            if (specOb != null) {
                logger.warn(NLS.bind("Could not process XHTMLblock in SpecObject {0} for attribute {1}", id, valRef));
            }
        }
        return parse;
    }

    /**
     * Creates a new wrapped resource and wrapper artifact for the spec object, then records the
     * results: the wrapper location under the identifier (and under every matched wrapper), the
     * wrapper's artifact id, its folder, the binary URI and a wrapped resource ID for later
     * updates. Returns without doing anything when the configuration forbids artifact creation.
     * RRSExceptions become error statuses; other exceptions propagate.
     */
    private void createWrappedResource(final SpecObject specOb, final String identifier, String contentType, final BinaryEmbed binaryEmbed, byte[] decodedBinaryBytes) throws UnsupportedEncodingException,
    Exception, IOException {

        if (! importData.getConfig().getAllowArtifactCreation() ) {
            return;  // silently avoid all of the work if we can't do any good anyway
        }
        // The OLE conversion runs before inline decoding, so supplied zip bytes for a ".ole" data
        // name get the RTF header and footer.
        decodedBinaryBytes = updateContentForOLEWrappedResource(binaryEmbed, decodedBinaryBytes);
        String binaryContent = binaryEmbed.getContent();

        // decode the inline base64 content when no bytes were supplied
        if (binaryContent != null && binaryContent.length() > 0) {
            if (decodedBinaryBytes == null || decodedBinaryBytes.length == 0) {
                binaryContent = binaryContent.replace("\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
                decodedBinaryBytes = Base64.decode(binaryContent.getBytes("UTF-8")); //$NON-NLS-1$
            }
        }
        // The embed's own type wins; the caller's type is the fallback.
        String contentTypeToUse = binaryEmbed.getType();
        if (contentTypeToUse == null || contentTypeToUse.length() == 0) {
            contentTypeToUse = contentType;
        }
        // A null type, OLE, RTF or image type records the incoming type in the mapping. Known
        // image types are then normalized, and every other type in this group becomes the server's
        // RTF MIME type. For example, "application/oleobject" or null gives RTF, "image/jpeg"
        // gives the JPEG type, and "image/tiff" stays as it is. Types outside the group, such as
        // "application/pdf", are passed on unchanged.
        if ( (contentTypeToUse == null ) || contentTypeToUse.contains("application/oleobject") || contentTypeToUse.contains("text/rtf") || contentTypeToUse.contains("image/") ) {

            // store the original content type in the mapping, so in case the image gets changed, the user can upload the same type.
            final MappingValue mappedValueForID = importCommand.getMappedValueForIdentifier(identifier);
            if (mappedValueForID != null) {
                mappedValueForID.setOriginalContentType(contentTypeToUse);
            }

            if (contentTypeToUse != null && contentTypeToUse.contains("image")) {
                // map known image content types to the server's MIME types

                switch (contentTypeToUse) {
                case "image/jpeg":
                    contentTypeToUse = HttpContentTypes.JPEG.getMimeType();
                    break;
                case "image/pict":
                    contentTypeToUse = HttpContentTypes.PICT.getMimeType();
                    break;
                case "image/bmp":
                    contentTypeToUse = HttpContentTypes.BMP.getMimeType();
                    break;
                case "image/gif":
                    contentTypeToUse = HttpContentTypes.GIF.getMimeType();
                    break;
                case "image/png":
                    contentTypeToUse = HttpContentTypes.PNG.getMimeType();
                    break;
                case "image/x-emf":
                    contentTypeToUse = HttpContentTypes.EMF.getMimeType();
                    break;
                case "image/x-icon":
                    contentTypeToUse = HttpContentTypes.ICO.getMimeType();
                    break;
                default:
                    break;
                }

            } else {

                contentTypeToUse = HttpContentTypes.TextRTF.getMimeType();
            }
        }

        String wrapperResourcetypeUrl = null;
        final String typeref = specOb.getTypeRef();
        // Without a type reference there is no wrapper type URL to create with. An error status is
        // reported, naming the metadata's wrapped resource ID, and nothing is created.
        if (typeref == null) {

            final String msg = RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_CreateMissingOfType;
            importCommand.addErrorStatus(msg, null, new String[] { "Type", "WrappedResource Identifier" }, //$NON-NLS-1$ //$NON-NLS-2$
                    new String[] { "Artifacts", specOb.getExtendedMetadata().getWrappedResourceID() }, importCommand.specObjectStatus); //$NON-NLS-1$
            logger.error(msg);
            return;
        }
        wrapperResourcetypeUrl = importData.getUriForID(typeref);

        try {

            String wrapperResourceTitle = importData.getPackage().getSpecObjectTitle(specOb);
            if ( wrapperResourceTitle != null) {
                // Removes anything between angle brackets, e.g. "<b>Fig</b> 1" becomes "Fig 1".
                wrapperResourceTitle = wrapperResourceTitle.replaceAll("\\<[^>]*>", ""); // strip any HTML tags from the title
            }

            // New wrapped resources are created in the project root folder and filed into their
            // target folder later by addToFolder.
            final String folderUri = folderHelper.getRootFolder(importCommand.getContext().getProjectContext(), importCommand.getContext().getConfiguration()).getUri();
            final IServiceResponse internallyPostReturnResponse = internallyPostBinaryWrappedReturnResponse(decodedBinaryBytes, importData.getProjectUri(), contentTypeToUse,
                    RRCConstants.Service.WrappedResources, importCommand.getContext(), wrapperResourcetypeUrl, wrapperResourceTitle, folderUri);

            // we need to move the wrapped resource asset into the folder.
            final String revisionedLocation = internallyPostReturnResponse.getURI();
            // The location is reduced to its base URI before it is stored in the mapping tables.
            final String location = RequestUtils.getBaseUri(revisionedLocation, false);

            // important that we track this relationship (wrapperID->binaryObjURI)
            importData.boundWrappedResourceIdToURIMapping.put(identifier, location);

            // same for all matched wrappers!
            if (importData.getPackage().getSpecObjectMatchedWrappers().contains(identifier)) {
                final List<String> matchingIdentifiers = importData.getPackage().getSpecObjectMatchedWrappers().getMatchList(identifier);
                for (final String matcher : matchingIdentifiers) {
                    importData.boundWrappedResourceIdToURIMapping.put(matcher, location);
                }
            }

            // Reads the new wrapper back to record its server artifact id under the spec object
            // identifier.
            updateWrapperArtifactIdMap(identifier, location);
            // In migration configurations the asset folder is looked up by the originating
            // attachment name together with the primary text attribute definition. A failure here
            // is only logged.
            if (importData.getConfig().isMigrationConfiguration()) {

                try {
                    // check the asset folder first
                    final Optional<String> assetFolderIdentifier = importData.getPackage().getAssetFolderForWrappedResource(specOb.getOriginatingAttachmentName(), RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().toString());
                    if (assetFolderIdentifier.isPresent()) {
                        final String parentFolderUri = importData.getIdToURIMapping().get(assetFolderIdentifier.get());
                        specOb.setParentFolderUri(parentFolderUri);
                    }
                } catch (final Exception e) {
                    logger.warn(NLS.bind("Failed to find parent folder URI for wrapped resource", e.getMessage()));
                }
            }

            // if the req or module has any parent folder, set it
            try {
                // The originating identifier is used because, for a derived stand-alone copy, it
                // names the source spec object, whose specification decides the asset folder. When
                // the package already gives a parent folder, nothing is set here.
                final String parentFolder = importData.getPackage().getParentFolderForIdentifier(specOb.getOriginatingIdentifier());
                if (parentFolder == null) {
                    final Specification spec = importData.getPackage().findFirstSpecReferencingSpecObject(specOb.getOriginatingIdentifier());
                    if (spec != null) {
                        final Optional<String> assetFolderIdentifier = importData.getPackage().getAssetFolderForSpecification(spec.getIdentifier());
                        if (assetFolderIdentifier.isPresent()) {
                            final String parentFolderUri = importData.getIdToURIMapping().get(assetFolderIdentifier.get());
                            specOb.setParentFolderUri(parentFolderUri);
                        }
                    }
                }
            } catch (final Exception e) {
                logger.warn(NLS.bind("Failed to find parent folder URI for wrapped resource", e.getMessage()));
            }

            importHelper.addToFolder(specOb.getIdentifier(), location);

            // The binary URI is read from the RDF model of the create response. Migration
            // configurations make sure it carries a query marker.
            final String wrappedResourceURIFromResponse = WrapperResourceUtil.getWrappedResourceURIFromModel(location, (Model) internallyPostReturnResponse.getAdapter(Model.class));
            if (wrappedResourceURIFromResponse != null) {

                String wrappedResourceURI = wrappedResourceURIFromResponse;
                if (importData.getConfig().isMigrationConfiguration()) {
                    wrappedResourceURI = checkUrlForQuery(wrappedResourceURIFromResponse);
                }

                boundWrappedResourceIdToBinaryWrappedURIMapping.put(identifier, wrappedResourceURI);

                String existingWrappedResourceId = null;
                if (specOb.getExtendedMetadata() != null) {
                    existingWrappedResourceId = specOb.getExtendedMetadata().getWrappedResourceID();
                }
                // Every wrapper needs a wrapped resource ID so a later import can find and update
                // it. The metadata ID is used when present. Otherwise the data name is used unless
                // idToURIMapping already has it, and failing both a generated id is used. For
                // example, an unmapped "img1.png" becomes the ID, while an already mapped one is
                // replaced by a generated id.
                if (existingWrappedResourceId == null) {

                    // there must be an id to use for updating this wrapped resource next time: prefer the data name
                    // of the binaryEmbed unless it is already mapped, otherwise generate a new one.
                    if ( binaryEmbed.getDataName() != null && binaryEmbed.getDataName().length() > 0 ) {
                        existingWrappedResourceId = binaryEmbed.getDataName();
                        if (importData.getIdToURIMapping().containsKey(existingWrappedResourceId) ) {
                            existingWrappedResourceId = null;  // just force this to be new
                        }
                    }
                    if (existingWrappedResourceId == null || existingWrappedResourceId.length() == 0) {
                        existingWrappedResourceId = ReqIfImportUtilities.generateAlternateId();
                    }
                    final SpecObjectExtension extendedMetadata = specOb.getOrCreateExtendedMetadata();
                    extendedMetadata.setWrappedResourceID(existingWrappedResourceId);
                }
                importCommand.updateMappingsForNewResource(existingWrappedResourceId, wrappedResourceURI, null, null, identifier);

            } else {
                logger.error(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_15);
                importCommand.addErrorStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_30, null, new String[] { "Type", "WrappedResource Identifier" }, new String[] {
                        "Artifacts", specOb.getExtendedMetadata().getWrappedResourceID() }, importCommand.specObjectStatus);
            }
        } catch (final RRSException e) {
            // Creation failures that surface as RRSException become an error status carrying the
            // error code. Other exception types reach the caller.
            final String errorMsg = e.getErrorCodeAndLocalizedMessage();
            logger.error(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_15);
            importCommand.addErrorStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_30 + " " + errorMsg, null, new String[] { "Type", "WrappedResource Identifier" },
                    new String[] { "Artifacts", specOb.getExtendedMetadata().getWrappedResourceID() }, importCommand.specObjectStatus);
        }
    }

    /**
     * Makes a derived spec object with a generated id to carry a stand-alone attachment, creates
     * its wrapped resource from the entry bytes and adds the copy to the package. The copy is
     * reserved explicitly, so the returned count is one higher. Creation failures are logged, and
     * the copy is still added and reserved.
     */
    private int createWrappedResourceForStandaloneAttachment(final IReqIFUriDecoration reservation, int countToReserve, final String name, final BinaryEmbed binaryEmbed,
            final SpecObject originatingSpecObject, final byte[] bytesForZipEntry) {
        final SpecObject copy = new SpecObject(originatingSpecObject);
        copy.setOriginatingAttachmentName(binaryEmbed.getData());
        copy.setOriginatingIdentifier(originatingSpecObject.getIdentifier());
        final String originatingIdentifier = originatingSpecObject.getIdentifier();
        final String newId = ReqIfImportUtilities.generateAlternateId();
        copy.setIdentifier(newId);
        copy.setExistingResource(false);
        // Only the first primary text value is removed from the copy, so the copy does not repeat
        // the source's text. The primaryTextAttDefUri check comes first because isPrimaryTextAttr
        // compares against it for values not yet classified.
        for (final Iterator<SpecObjectValue> iterator = copy.getSpecObjectValues().iterator(); iterator.hasNext();) {
            final SpecObjectValue specObjectValue = iterator.next();
            if (importData.primaryTextAttDefUri != null && isPrimaryTextAttr(specObjectValue)) {
                iterator.remove();
                break;
            }
        }

        // create a wrapped resource
        try {
            createWrappedResource(copy, copy.getIdentifier(), binaryEmbed.getType(), binaryEmbed, bytesForZipEntry);
        } catch (final Exception e) {
            logger.error(e.getMessage(), e);
        }

        attachmentsToSpecObIdMap.put(name, copy.getIdentifier());
        final SpecObjectExtension extendedMetadata = copy.getOrCreateExtendedMetadata();
        extendedMetadata.setHeading(false);
        extendedMetadata.setIsDerived(true);

        // add the new spec object to the package
        importData.getPackage().addSpecObject(copy);

        // The copy is a brand new artifact with its own id; it is reserved explicitly below.
        copy.setShouldReserveUri(false);
        // The decoration is derived from the copy, which now has its own identifier and no primary
        // text.
        final Decoration copyDecoration = ReqIFUriDecoration.deriveDecorationFromSpecObject(copy, importData);
        reservation.addIdReservation(copy.getIdentifier(), copyDecoration);
        countToReserve++;

        // When the embed came from a non-primary attribute, that attribute is hidden on the source
        // artifact so the same content is not shown twice. This relies on a mapping value existing
        // for the originating identifier. The list is checked for the attribute ref, and if the
        // ref is absent the attribute definition's primary URI is added when one is mapped.
        if (binaryEmbed.getNonPrimaryTextAtt() != null && binaryEmbed.getNonPrimaryTextAtt().length() > 0) {
            // need to hide the nestedAttributeDefinition of the ReqIFSpecObject which has this same binaryEmbed
            // in an attribute so we don't display the same artifact twice.
            final MappingValue mappedValueForID = importCommand.getMappedValueForIdentifier(originatingIdentifier);
            List<String> simplifiedAttributes = mappedValueForID.getSimplifiedAttributes();
            if (simplifiedAttributes == null) {
                simplifiedAttributes = new ArrayList<String>();
                mappedValueForID.setSimplifiedAttributes(simplifiedAttributes);

            }
            if (!simplifiedAttributes.contains(binaryEmbed.getNonPrimaryTextAtt())) {
                final String primaryUriForID = importData.getIdMappingForImport().getPrimaryUriForID(binaryEmbed.getNonPrimaryTextAtt());
                if (primaryUriForID != null) {
                    simplifiedAttributes.add(primaryUriForID);
                }
            }
        }
        return countToReserve;
    }

    /**
     * Tri-state cache like isWrappedResource. An unknown value is primary text when its type ref
     * resolves to the primary text attribute definition URI. That URI must be non-null for such
     * values.
     */
    private boolean isPrimaryTextAttr(final SpecObjectValue sov) {
        switch (sov.isPrimaryTextAttr()) {
        case TRUE:
            return true;
        case FALSE:
            return false;
        default:
            final String tref = sov.getTypeRef();
            final boolean isPrimaryTextAttr = (tref != null && importData.primaryTextAttDefUri.equals(importData.getUriForID(tref)));
            sov.setIsPrimaryTextAttr(isPrimaryTextAttr);
            return isPrimaryTextAttr;
        }
    }

    private String checkUrlForQuery(final String url) {
        String wrappedResourceURI = url;
        if (wrappedResourceURI.indexOf("?") == -1) { //$NON-NLS-1$
            final String queryString = "?"; //$NON-NLS-1$
            wrappedResourceURI += queryString;
        }

        return wrappedResourceURI;
    }

    /**
     * Updates an existing wrapped resource. It first resolves the binary URI, taken from the
     * argument or from getWrappedResourceUri, and does nothing if none is found. It then records
     * the wrapper and binary URIs for the identifier. The content is written only when the
     * resource was found unmapped or its stored bytes hash differently from the new ones.
     */
    private void updateWrappedResource(final SpecObject specOb, final String identifier, String contentType, final BinaryEmbed binaryEmbed, byte[] decodedBinaryBytes, final String wrappedResourceUri,
            final String wrapperResourceUri) throws UnsupportedEncodingException, Exception, IOException {
        // If the binary data is a OLE, we internally convert this into an RTF and keep track of this through the binary embeds.

        decodedBinaryBytes = updateContentForOLEWrappedResource(binaryEmbed, decodedBinaryBytes);

        String binaryContent = binaryEmbed.getContent();

        // decode the inline base64 content when there is no data reference
        if (binaryContent != null && binaryContent.length() > 0) {
            // Unlike creation, inline content replaces the supplied bytes whenever the embed has
            // no data reference, even if bytes were passed in.
            if (binaryEmbed.getData() == null || binaryEmbed.getData().length() == 0) {
                binaryContent = binaryContent.replace("\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
                decodedBinaryBytes = Base64.decode(binaryContent.getBytes("UTF-8")); //$NON-NLS-1$
            }
        }
        boolean shouldUpdate = false;

        String theWrappedResourceUri = wrappedResourceUri;

        if (theWrappedResourceUri == null && specOb != null) {
            theWrappedResourceUri = getWrappedResourceUri(specOb);
        }
        if (theWrappedResourceUri != null) {

            if ( specOb != null ) {
                final SpecObjectExtension extendedMetadata = specOb.getOrCreateExtendedMetadata();
                // Backfills the wrapped resource ID from the server id of the resolved binary URI,
                // so later imports can find it through the metadata.
                if (extendedMetadata.getWrappedResourceID() == null) {
                    final String existingWrappedResourceId = importHelper.getIDForUri(theWrappedResourceUri);
                    extendedMetadata.setWrappedResourceID(existingWrappedResourceId);
                }
            }

            // Note that we want to preserve the original mapping for the wrapper artifact itself, not the primary text:
            String wrapperUri = wrapperResourceUri;
            // Falls back to the primary URI mapped for the identifier, keeping the wrapper
            // artifact's own mapping instead of the primary text's.
            if (wrapperUri == null) {
                wrapperUri = importData.getIdMappingForImport().getPrimaryUriForID(identifier);
            }
            importData.boundWrappedResourceIdToURIMapping.put(identifier, wrapperUri);
            boundWrappedResourceIdToBinaryWrappedURIMapping.put(identifier, theWrappedResourceUri);
            importData.existingWrapperResourcesList.add(identifier);

            // An artifact that exists but is unmapped is always written, without a content
            // comparison.
            if (importHelper.getIDForUri(theWrappedResourceUri) != null && importCommand.isUnmapped(importHelper.getIDForUri(theWrappedResourceUri))) {
                shouldUpdate = true;
            } else {
                // check if RRS binary content has changed
                try {

                    InputStream stream;
                    if(RepositoryVersion.is06Aware()) {
                        final ArtifactParams init = importCommand.getContext().getRestParams().init(new ArtifactParams());
                        final ArtifactParams artifactParams = init.setURI(theWrappedResourceUri);
                        final IWrapperResource artifact = (IWrapperResource) IArtifactService.READ.create(artifactParams).execute().getAdapter(IWrapperResource.class);
                        final IContentConverter contentConverter = Activator.getInstance().getService(IContentConverter.class);
                        stream = contentConverter.retrieveContentItemStream(artifact.getContent().content);

                    } else {
                        final StorageParams storageParams = (StorageParams) importCommand.getContext().getOauthStorageParams()
                                .setURI(theWrappedResourceUri)
                                .setConfigurationUri(importCommand.getContext().getConfiguration());
                        final IServiceRequest request = IStorageService.RETRIEVE.create(storageParams);
                        final IServiceResponse response = request.execute();
                        stream = (InputStream) response.getAdapter(InputStream.class);
                    }
                    // Compares content hashes. Identical bytes give equal hashes and no write, and
                    // a null hash for the stored content also gives no write.
                    final String existingResourceChksum = ReqIfImportUtilities.hash(StreamUtil.toBytes(stream));
                    final String currentResourceChksum = ReqIfImportUtilities.hash(decodedBinaryBytes);

                    if (existingResourceChksum != null && !existingResourceChksum.equals(currentResourceChksum)) {
                        shouldUpdate = true;
                    }

                } catch (final RRSException e) {
                    // a failed content check is ignored; the resource is then not updated
                }
            }

            if (shouldUpdate) {
                String contentTypeToUse = binaryEmbed.getType();
                if (contentTypeToUse == null || contentTypeToUse.length() == 0) {
                    contentTypeToUse = contentType;
                }

                // OLE or missing types are written as application/octet-stream.
                if ( (contentTypeToUse == null ) || contentTypeToUse.contains("application/oleobject") ) {
                    contentTypeToUse = HttpContentTypes.ApplicationOctet.getMimeType();
                }

                try {
                    // Without a spec object nothing is written, since the type reference and error
                    // reporting need it.
                    if (specOb != null) {
                        internallyPutWrappedResource(decodedBinaryBytes, theWrappedResourceUri, importData.getProjectUri(), contentTypeToUse, RRCConstants.Service.WrappedResources,
                                importCommand.getContext(), specOb);

                        // Note: if the artifact exists within the repository but was not mapped, add the module artifacts to the folder.
                        if (importCommand.isUnmapped(importHelper.getIDForUri(theWrappedResourceUri))) {
                            importHelper.addToFolder(specOb.getIdentifier(), theWrappedResourceUri);
                        }
                    }
                } catch (final RRSException e) {
                    // The error status reads the wrapped resource ID from the spec object's
                    // extended metadata.
                    final String errorMsg = e.getErrorCodeAndLocalizedMessage();
                    logger.error(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_15);
                    importCommand.addErrorStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_30 + " " + errorMsg, null,
                            new String[] { "Type", "WrappedResource Identifier" }, new String[] { "Artifacts", specOb.getExtendedMetadata().getWrappedResourceID() }, importCommand.specObjectStatus);
                }
            }
        }

    }

    /**
     * Check if the content for an OLE was converted to a RTF. If not, add the RTF header/footer content to it.
     *
     * @param binaryEmbed
     * @param bytesForResource
     * @return
     */
    private byte[] updateContentForOLEWrappedResource(final BinaryEmbed binaryEmbed, final byte[] bytesForResource) {
        // Wraps the bytes of a ".ole" data name in the RTF header and footer. The embed's flag
        // makes a second call on the same embed return the bytes unchanged, so create and update
        // can both call this. The result has header length + content length + footer length bytes.
        // The bytes must be non-null in this branch, since their length is read.
        if (binaryEmbed.getData() != null && binaryEmbed.getData().endsWith(".ole")) { //$NON-NLS-1$
            if (!binaryEmbed.getContentChangedToRTF()) {
                // Add header and footer to the binary content
                final byte[] combined = new byte[ReqIfImportConstants.RTF_HEADER.length + bytesForResource.length + ReqIfImportConstants.RTF_FOOTER.length];

                int ofs = 0;
                int copyLength;

                System.arraycopy(ReqIfImportConstants.RTF_HEADER, 0, combined, ofs, copyLength = ReqIfImportConstants.RTF_HEADER.length);
                ofs += copyLength;
                System.arraycopy(bytesForResource, 0, combined, ofs, copyLength = bytesForResource.length);
                ofs += copyLength;
                System.arraycopy(ReqIfImportConstants.RTF_FOOTER, 0, combined, ofs, ReqIfImportConstants.RTF_FOOTER.length);

                binaryEmbed.setContentChangedToRTF(true);
                return combined; // return the modified bytes
            }
        }
        return bytesForResource;
    }

    /*
     * Reads the wrapper artifact and records its server artifact id (dcterms:identifier) for the given wrapper id.
     */
    private void updateWrapperArtifactIdMap(final String wrapperID, final String wrapperResourceUri) {
        // Reads the wrapper artifact's RDF and stores its first dcterms:identifier for wrapperID.
        // The 06-aware path returns early when the URI is null. RRSExceptions are swallowed, so a
        // missing wrapper only leaves the map without an entry.
        try {
            Model model;

            if (RepositoryVersion.is06Aware()) {
                if (wrapperResourceUri == null) {
                    // nothing to read without a wrapper URI
                    return;
                }

                final ArtifactParams init = importCommand.getContext().getOauthStorageParams().init(new ArtifactParams());
                final ArtifactParams artifactParams = init.setURI(wrapperResourceUri);
                model = (Model) IArtifactService.READ.create(artifactParams).execute().getAdapter(Model.class);
            } else {
                final StorageParams storageParams = (StorageParams) importCommand.getContext().getOauthStorageParams()
                        .setURI(wrapperResourceUri)
                        .setConfigurationUri(importCommand.getContext().getConfiguration());
                final IServiceRequest request = IStorageService.RETRIEVE.create(storageParams);
                final IServiceResponse response = request.execute();
                model = (Model) response.getAdapter(Model.class);
            }
            final List<String> values = RDFUtil.getValues(model, DCTerms.identifier);

            if (!values.isEmpty()) { // In some cases the Wrapper has not been created so we cannot retrieve the response.
                final String artifactId = values.get(0);
                wrapperIdToArtifactIdMap.put(wrapperID, artifactId);
            }
            // if the retrieval fails, the id is not set in the map; this is not fatal.
        } catch (final RRSException e) {
        }

    }

    /*
     * First check if the wrapper artifact from the import UID mapping actually contains a reference to the wrappedResourceURI to match the specObject. This will check for the original id in the
     * ReqIF Package and map it with the alternate id.
     */
    private String getWrappedResourceUri(final SpecObject specOb) throws Exception, IOException {
        // Prefers the import mapping for the metadata's wrapped resource ID. Otherwise it reads
        // the wrapper artifact at the spec object's primary URI and takes the binary URI from its
        // model. A read failure is logged and null is returned.
        final String wrapperResourceUri = importData.getIdMappingForImport().getPrimaryUriForID(specOb.getIdentifier());
        String wrappedResourceUri = null;

        // If the extendedMetadata added wrappedResourceID in the REQIF package, we use that to find the wrapped resource
        if (specOb.getExtendedMetadata() != null && specOb.getExtendedMetadata().getWrappedResourceID() != null) {
            final String wrappedResourceId = specOb.getExtendedMetadata().getWrappedResourceID();
            if (wrappedResourceId != null) {
                wrappedResourceUri = importData.getIdMappingForImport().getPrimaryUriForID(wrappedResourceId);
            }
        }

        try {
            if (wrappedResourceUri == null) {

                // we cannot find the wrapped resource URI in the specObject. We will retrieve the wrapper artifact so we can read the wrappedResourceURI from it.

                Model model;
                if (RepositoryVersion.is06Aware()) {
                    final ArtifactParams init = importCommand.getContext().getOauthStorageParams().init(new ArtifactParams());
                    final ArtifactParams artifactParams = init.setURI(wrapperResourceUri);
                    model = (Model) IArtifactService.READ.create(artifactParams).execute().getAdapter(Model.class);
                } else {
                    final StorageParams storageParams = (StorageParams) importCommand.getContext().getOauthStorageParams()
                            .setURI(wrapperResourceUri)
                            .setConfigurationUri(importCommand.getContext().getConfiguration());
                    final IServiceRequest request = IStorageService.RETRIEVE.create(storageParams);

                    final IServiceResponse response = request.execute();
                    model = (Model) response.getAdapter(Model.class);
                }

                // get the URI of the WrappedResource that is specified by the wrapper
                wrappedResourceUri = WrapperResourceUtil.getWrappedResourceURIFromModel(wrapperResourceUri, model);

            }
        } catch (final RRSException e) {
            logger.error(RRSNLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_64, new Object[] { wrappedResourceUri }), e);
        }
        return wrappedResourceUri;
    }

    /**
     * Creates the wrapped resource and its wrapper in one request, with format validation off, in
     * the active change set and configuration. On 06-aware repositories a mapping change set wraps
     * the create: it is committed on success and rolled back on any exception, which is then
     * rethrown. A "uid" property in the response is recorded against the base location URI.
     */
    private IServiceResponse internallyPostBinaryWrappedReturnResponse(final byte[] bytes, final String projectUrl, String contentType, final RRCConstants.Service service,
            final InternalHttpExecutionContext context, final String wrapperResourcetypeUrl, final String wrapperResourceTitle, final String folderUri) throws UnsupportedEncodingException, Exception {

        // A missing content type falls back to RDF/XML.
        if (contentType == null) {
            contentType = HttpContentTypes.RdfXml.getMimeType();
        }

        // create ArtifactParams
        final ArtifactParams params = (ArtifactParams) context.getRestParams().init(new ArtifactParams());
        params.setBinaryData(new ByteArrayInputStream(bytes)).setURI(service.getServiceURI().getRRSFrontingResourceUrl()).setContentType(contentType).setProjectContext(projectUrl);
        params.setArtifactFormatValidationEnabled(false);
        params.setChangeSet(importCommand.activeChangeSet);
        params.setConfigurationUri(importCommand.getContext().getConfiguration());

        if (wrapperResourcetypeUrl != null) {
            params.setWrapperArtifactTypeUrl(wrapperResourcetypeUrl);
        }
        if (wrapperResourceTitle != null) {
            params.setWrapperArtifactTitle(wrapperResourceTitle);
        }

        IServiceResponse response;
        if (RepositoryVersion.is06Aware()) {
            final IMappingService mappingService = Activator.getInstance().getService(IMappingService.class);
            final MappingParameters mp = (MappingParameters) params.init(new MappingParameters());
            mp.setPreauthorizedUser();
            final String changeset = mappingService.createMappingChangeSet(mp);
            mp.setMappingChangeSet(changeset);
            params.setMappingChangeSet(changeset);
            // Only the 06-aware path sets the target folder and builds the wrapper model with
            // title and type.
            params.setFolderURI(folderUri);
            params.setModel(WrapperResourceUtil.createModel(importCommand.getContext().getProjectContext(), importCommand.getContext().getConfiguration(), wrapperResourceTitle,
                    wrapperResourcetypeUrl, null, params));
            try {
                final IServiceRequest create = IArtifactService.CREATE.create(params);
                response = create.execute();
                mappingService.commit(mp);
            } catch (final Exception e) {
                mappingService.rollbackMappings(mp);
                throw e;
            }
        } else {
            final IServiceRequest create = IArtifactService.CREATE.create(params);
            response = create.execute();
        }
        // The uid is parsed as a decimal number, e.g. "12345" is stored as UID(12345) under the
        // location without its revision.
        String uuid = null;
        if (response.getProperty("uid") != null) { //$NON-NLS-1$
            uuid = response.getProperty("uid").toString(); //$NON-NLS-1$
        }
        String locationUrl = response.getURI();
        if (locationUrl != null) {
            locationUrl = RequestUtils.getBaseUri(locationUrl, false);
            if (uuid != null) {
                importData.getIdToResourceURIMapping().put(locationUrl, new UID(new BigInteger(uuid)));
            }
        }
        return response;
    }

    /**
     * Writes new bytes to an existing wrapped resource, whose URI serves as both the resource and
     * the concept URI. A spec object without a type reference gets an error status, and nothing is
     * written. On 06-aware repositories the write goes through a mapping change set and is either
     * a plain update or a recreation, as decided by ReqifImportResourceRecreation for the
     * resource's id.
     */
    private void internallyPutWrappedResource(final byte[] bytes, final String resourceUri, final String projectUrl, final String contentTypeInput, final RRCConstants.Service service,
            final InternalHttpExecutionContext context, final SpecObject specOb) throws UnsupportedEncodingException, Exception {

        String contentType = contentTypeInput;
        if (contentType == null) {
            contentType = HttpContentTypes.RdfXml.getMimeType();
        }

        // create ArtifactParams
        final ArtifactParams params = (ArtifactParams) context.getRestParams().init(new ArtifactParams());
        params.setBinaryData(new ByteArrayInputStream(bytes)).setURI(resourceUri).setContentType(contentType).setProjectContext(projectUrl);
        params.setArtifactFormatValidationEnabled(false);
        params.setChangeSet(importCommand.activeChangeSet);
        params.setConceptUri(resourceUri);
        params.setURI(resourceUri);
        if (specOb.getTypeRef() == null) { // if the WrappedResource has no type, report an error status instead of failing later
            final String msg = RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_CreateMissingOfType;
            importCommand.addErrorStatus(msg, null, new String[] { "Type", "WrappedResource Identifier" }, new String[] { "Artifacts", specOb.getExtendedMetadata().getWrappedResourceID() },
                    importCommand.specObjectStatus);
            logger.error(msg);
            return;
        }
        final String typeref = importData.getUriForID(specOb.getTypeRef());
        params.setWrapperArtifactTypeUrl(typeref);
        // Resources found unmapped are flagged so the artifact service treats the write
        // accordingly.
        if (importCommand.isUnmapped(importHelper.getIDForUri(resourceUri))) {
            params.setNotMapped(true);
        }

        if (!RepositoryVersion.is06Aware()) {
            IArtifactService.UPDATE.create(params).execute();
        } else {
            final IMappingService mappingService = Activator.getInstance().getService(IMappingService.class);
            final MappingParameters mp = (MappingParameters) params.init(new MappingParameters());
            mp.setPreauthorizedUser();
            final String changeset = mappingService.createMappingChangeSet(mp);
            mp.setMappingChangeSet(changeset);
            params.setMappingChangeSet(changeset);
            params.setModel(WrapperResourceUtil.createModel(importCommand.getContext().getProjectContext(), importCommand.getContext().getConfiguration(), null, typeref, null, params));

            final IReqifImportResourceRecreation recreation = new ReqifImportResourceRecreation(importCommand, importData);
            final String reqifId = importHelper.getIDForUri(resourceUri);
            final boolean doRecreate = recreation.shouldRecreateReqifResource(reqifId);
            if (doRecreate) {
                recreateWrappedResource(resourceUri, params, mappingService, mp);
            } else {
                updateWrappedResource(params, mappingService, mp);
            }

        }
    }

    /**
     * Commits the mapping change set only after the update succeeds. On failure the mappings are
     * rolled back and the exception is rethrown.
     */
    private void updateWrappedResource(final ArtifactParams params, final IMappingService mappingService, final MappingParameters mp) throws Exception {
        try {
            IArtifactService.UPDATE.create(params).execute();
            mappingService.commit(mp);
        } catch (final Exception e) {
            mappingService.rollbackMappings(mp);
            throw e;
        }
    }

    /**
     * cloneParams refers to the same ArtifactParams instance as params, so these settings change
     * the caller's object. The existing artifact id is fetched from the candidate source
     * configuration and assigned to the clone. The configuration is then switched to the
     * recreation change set. On success the recreation change set is committed before the
     * mappings. On failure the mappings are rolled back, the auto change set is discarded and the
     * exception is rethrown.
     */
    private void recreateWrappedResource(final String resourceUri, final ArtifactParams params, final IMappingService mappingService, final MappingParameters mp) throws Exception {
        final ArtifactParams cloneParams = params;
        cloneParams.setIsCreationWithFixedConcept(true);
        cloneParams.setCreationWithFixedConceptSourceConfiguration("NO_SOURCE_CONFIG_DEFINED");
        cloneParams.setOverlaps(StorageCloneInfo.CLONE_OVERLAPS_NOT_YET_COMPUTED);
        cloneParams.setUserData("requirement", Boolean.TRUE);
        final String candidateSrcConfig = searchForSourceConfigurationForRecreationCandidate(resourceUri);
        final Long identifier = retrieveExistingWrapperArtifactId(resourceUri, cloneParams, candidateSrcConfig);
        final RecreationTargetChangesetInfo recreationChangeset = importData.getRecreationChangeset(importCommand.getContext().getConfiguration());
        cloneParams.setAssignedArtifactIdentifier(new UID(BigInteger.valueOf(identifier)));
        cloneParams.setCreationWithFixedConceptSourceConfiguration("NO_SOURCE_CONFIG_DEFINED");
        cloneParams.setConfigurationUri(recreationChangeset.changesetUri);

        try {
            IArtifactService.CLONE.create(cloneParams).execute();
            importCommand.commitRecreationAutoChangesetIfPresent();
            mappingService.commit(mp);
        } catch (final Exception e) {
            mappingService.rollbackMappings(mp);
            importCommand.discardRecreationAutoChangesetIfPresent();
            throw e;
        }
    }

    /**
     * The fetch params are derived from the clone params and pointed at the candidate source
     * configuration, which may be null when none was found. The item's id becomes the identifier
     * the recreated artifact keeps.
     */
    private Long retrieveExistingWrapperArtifactId(final String resourceUri, final ArtifactParams cloneParams, final String candidateSrcConfig) {
        final ItemStateFetch stateFetch = new ItemStateFetch();
        final ArtifactParams fetchParams = cloneParams.init(new ArtifactParams());
        fetchParams.setCreationWithFixedConceptSourceConfiguration(candidateSrcConfig);
        fetchParams.setConfigurationUri(candidateSrcConfig);
        final IArtifact item = stateFetch.fetchItemWithFallback(resourceUri, candidateSrcConfig, fetchParams);
        return item.getId();
    }

    /**
     * Builds a source-configuration finder from three platform services and returns the
     * configuration found for the concept, or null when there is none.
     */
    private String searchForSourceConfigurationForRecreationCandidate(final String conceptUrl) {
        final IConfigurationAwareRepositoryItemService configItemService = Activator.getInstance().getService(IConfigurationAwareRepositoryItemService.class);
        final IUriToModelItemHandleConverter uriToHandle = Activator.getInstance().getService(IUriToModelItemHandleConverter.class);
        final IJAFConfigurationManagementService configurationMgmtService = Activator.getInstance().getService(IJAFConfigurationManagementService.class);
        final IStorageCloneSourceConfigProvider configFinder = new SourceConfigFinder(configItemService, uriToHandle, configurationMgmtService);
        return configFinder.getSourceConfigForConcept(conceptUrl).orNull();
    }

}
