/*
 * Copies a folder resource's title, modification time, process area and parent link onto a folder
 * item. convert makes a blank item with a context id and hands it to update, which can also
 * refresh an existing item. update first decides whether the folder is the root. A root item gets
 * the fixed title "root" and no parent. Any other item gets a parent handle built from the
 * folder-decorated last segment of its parent's resource URI.
 */
package com.ibm.rdm.fronting.server.core.nav.folder.isrs.storage06;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.core.nav.folder.internal.FolderLargeAttributeRetrieve;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.ConverterUtils;
import com.ibm.rdm.fronting.server.services.uri.Decoration;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.uri.UriDecorator;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.service.content.IContentConverter;
import com.ibm.rdm.service.core.provider.IFolderFactory;
import com.ibm.rdm.service.datamodel.content.StringValue;
import com.ibm.rdm.service.folders.model.IFolder;
import com.ibm.rdm.service.folders.model.IFolderHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Converts a {@link Folder} to a {@link IFolder folder item}.
 */
public class FolderToFolderItemConverter {

	private static final Log log = LogFactory.getLog(FolderToFolderItemConverter.class);

	protected final IFolderFactory factory;

	private final IContentConverter contentConverter;

	/**
	 * Turns a process-area URI into the item's process-area UUID; the three-argument constructor
	 * supplies ConverterUtils.getUuidFromUri.
	 */
	private final Function<String, UUID> getProcessAreaUuid;

	private final String frontSideUrl;

	private final IUriToModelItemHandleConverter uriToHandle;

	public FolderToFolderItemConverter(IUriToModelItemHandleConverter uriToHandle, IFolderFactory factory,
	        IContentConverter contentConverter, Function<String, UUID> getProcessAreaUuid, String frontSideUrl) {
		this.factory = factory;
		this.contentConverter = contentConverter;
		this.getProcessAreaUuid = getProcessAreaUuid;
		this.frontSideUrl = frontSideUrl;
		this.uriToHandle = uriToHandle;
	}

	/**
	 * Uses the default URI-to-UUID function and the front-side URL from RRCConstants, which the
	 * root test uses as a prefix.
	 */
	public FolderToFolderItemConverter(IUriToModelItemHandleConverter uriToHandle, IFolderFactory factory,
	        IContentConverter contentConverter) {
		this(uriToHandle, factory, contentConverter, new Function<String, UUID>() {

			@Override
			public UUID apply(String processAreaUri) {
				return ConverterUtils.getUuidFromUri(processAreaUri);
			}

		}, RRCConstants.Service.getRDMFrontSideURL());
	}

	public IFolder convert(UUID contextId, Folder folder) throws TeamRepositoryException {
		IFolder item = factory.createFolder();
		item.setContextId(contextId);
		return update(folder, item);
	}

	public IFolder update(Folder folder, IFolder item) throws TeamRepositoryException {

		// a folder titled "root" without a parent, or whose parent is a project area, is the root folder
		boolean isRoot = false;
		// With front-side URL F, a parent URI of F + "/process/project-areas/abc" counts as a
		// project area, so a folder titled "root" under it is the root.
		if (folder.getParent() == null
		        || folder.getParent().getUri() == null
		        || folder.getParent().getUri().startsWith(frontSideUrl + "/process/project-areas")) {
			if ("root".equals(folder.getTitle())) {
				isRoot = true;
			}
		}

		// set title, if it's not present or changed
		if (isRoot) {
			item.setTitle(StringValue.small("root"));
		} else {

			StringValue current = item.getTitle();
			String attrValue = folder.getTitle();
			// The title is rewritten only when its content differs from the item's current title,
			// so an unchanged title leaves the item as it is.
			if (FolderLargeAttributeRetrieve.hasDifferentContent(this.contentConverter, current, attrValue)) {
				new FolderLargeAttributeRetrieve(contentConverter, item).setTitle(attrValue);
			}
			// If there is still no title, the item's own UUID string is used as its title, so the
			// item must already have an item id.
			if (item.getTitle() == null) {
				item.setTitle(StringValue.small(item.getItemId().getUuidValue()));
				log.info(String.format("Folder %s is missing a required property (title)", item.getItemId()));
			}
		}
		// add modification date

		try {
			// A null or empty date leaves the modified time unchanged; a parse failure is rethrown
			// unchecked through RMThrowables.propagate.
			if (!Strings.isNullOrEmpty(folder.getLastModifed())) {
				item.setModified(Jaf06Util.xsdDateTimeStringToTimestamp(folder.getLastModifed()));
			}
		} catch (Exception e) {
			throw RMThrowables.propagate(e);
		}

		// add process area

		if (!Strings.isNullOrEmpty(folder.getProcessArea())) {
			// With no process area, any process-area id already on the item is kept.
			String processArea = folder.getProcessArea();
			item.setProcessAreaId(getProcessAreaUuid.apply(processArea));
		}

		// add parent

		if (!isRoot) {

			// The parent is read from getResource, not getUri, which the root test uses.
			String parentUri = folder.getParent().getResource();
			Optional<String> slug = ConverterUtils.getLastSegmentFromUri(parentUri);
			if (!slug.isPresent()) {
				throw new IllegalStateException("Slug of parent folder '" + parentUri + "' of folder '"
				        + folder.getUri() + "' is missing.");
			}
			Optional<Decoration> d = UriDecorator.getDecoration(slug.get());
			// An absent decoration and a non-folder decoration both fail here, so a parent that is
			// not a folder is rejected before any UUID is parsed.
			if (!d.isPresent() || !Decoration.FOLDER.equals(d.get())) {
				throw new IllegalStateException("Slug of parent folder '" + parentUri + "' of folder '"
				        + folder.getUri() + "' is not decorated as a folder: " + d);
			}
			// The slug is stripped of its decoration and the rest is parsed as a UUID;
			// UUID.valueOf fails if what remains is not a UUID.
			IFolderHandle folderHandle = factory.createFolderHandle(UUID.valueOf(UriDecorator
			        .removeDecorationFromSlug(slug.get())));
			item.setParent(folderHandle);
		} else {
			item.setParent(null);
		}

		return item;
	}

}
