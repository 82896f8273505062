/*
 * Single shared factory that turns link data and model objects into reference objects for the work
 * item web model. A LinkDTO becomes an attachment reference, an item reference or a URI reference,
 * depending on whether it carries an item id and on the requested type. Item references default a
 * null comment to an empty string. Work item and attachment references also get their URL and
 * icon. The static index helpers search a list linearly, each using a different notion of
 * sameness. The overloads marked @Overload fill missing arguments with JSConstants.VOID.
 */
package com.ibm.team.workitem.web.model.links.reference;

import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.lang.JSConstants;
import com.ibm.jdojo.lang.annotations.Inline;
import com.ibm.jdojo.lang.annotations.Overload;
import com.ibm.jdojo.lang.annotations.Stub;
import com.ibm.jdojox.util.IList;
import com.ibm.team.rtc.foundation.api.common.model.IContributor;
import com.ibm.team.rtc.foundation.api.common.model.IItem;
import com.ibm.team.rtc.foundation.api.common.model.IItemHandle;
import com.ibm.team.rtc.foundation.api.common.model.Location;
import com.ibm.team.rtc.foundation.web.api.model.Contributor;
import com.ibm.team.rtc.foundation.web.api.model.ItemHandle;
import com.ibm.team.workitem.web.client.dtos.AttachmentDTO;
import com.ibm.team.workitem.web.client.dtos.ContributorDTO;
import com.ibm.team.workitem.web.internal.model.Artifact;
import com.ibm.team.workitem.web.model.Attachment;
import com.ibm.team.workitem.web.model.WorkItem;
import com.ibm.team.workitem.web.model.links.WorkItemEndpoints;
import com.ibm.team.workitem.web.ui2.internal.presentation.model.LinkDTO;

public class IReferenceFactory extends DojoObject {

	@Stub
	public enum IReferenceType {
		@Inline("'TimeSheetEntry'")
		TimeSheetEntry,
		@Inline("'WorkItem'")
		WorkItem,
		@Inline("'Attachment'")
	    Attachment,
		@Inline("'UriReference'")
	    UriReference,
		@Inline("'AnyItem'")
	    AnyItem;
	}

	/**
	 * Created lazily on first getInstance call and shared afterwards.
	 */
	private static IReferenceFactory _instance;



	public static IReferenceFactory getInstance() {
		if (null == IReferenceFactory._instance) {
			IReferenceFactory._instance = new IReferenceFactory();
			// Runs once, right after the single instance is built.
			IReferenceFactory._instance._initialize();
		}

		return IReferenceFactory._instance;
	}


	private IReferenceFactory () {
	}
	private void _initialize () {
	}


	@Overload
	public IReference createReference(IReferenceType referenceType, LinkDTO link) {
    	// The icon argument is given as JSConstants.VOID when none is supplied.
    	return createReference(referenceType, link, (String)JSConstants.VOID);
	}

	/**
	 * An item id selects an item-backed reference, and without one a URI reference is built from
	 * the link's comment and url with the given icon. For example, an Attachment-typed link with
	 * an item id goes through createAttachmentReference. Any other type with an item id becomes a
	 * handle reference carrying the link's comment and url.
	 */
	public IReference createReference(IReferenceType referenceType, LinkDTO link, String defaultIcon) {
		IReference referenceObjectToReturn;

		if (link.itemId != null) {
			ItemHandle handle = new ItemHandle(link.itemId);//TODO: direct dto->item conversion

            if (referenceType == IReferenceType.Attachment) {
                referenceObjectToReturn = createAttachmentReference(link);
            } else if ((referenceType == IReferenceType.WorkItem)
                    || (referenceType == IReferenceType.TimeSheetEntry)
                    || (referenceType == IReferenceType.AnyItem)) {
                referenceObjectToReturn = createReferenceToItemHandle((IItemHandle) handle, link.comment, link.url);
            } else {
                referenceObjectToReturn = createReferenceToItemHandle((IItemHandle) handle, link.comment, link.url);
            }
            ((ItemReference) referenceObjectToReturn).setIconUrl(defaultIcon);
		} else {
			// The icon is passed straight to the constructor here rather than set afterwards.
			referenceObjectToReturn = new UriReference(new Artifact(link.comment, link.url), defaultIcon);
		}

		return referenceObjectToReturn;
	}


	@Overload
	public IItemReference createReferenceToItem(IItem item) {
		return createReferenceToItem(item, (String)JSConstants.VOID);
	}
	public IItemReference createReferenceToItem (IItem item, String comment) {
		ItemReference itemReference = new ItemReference(item);
		// A null comment becomes an empty string so later comment comparisons never see null.
		itemReference.setComment(comment != null ? comment : "");
		// The URL always comes from the item itself.
		itemReference.setUrl(item.getUrl());

		return itemReference;
	}


	@Overload
	public IItemReference createReferenceToItemHandle(IItemHandle itemHandle) {
		return createReferenceToItemHandle(itemHandle, (String)JSConstants.VOID, (String)JSConstants.VOID);
	}
	@Overload
	public IItemReference createReferenceToItemHandle(IItemHandle itemHandle, String comment) {
        return createReferenceToItemHandle(itemHandle, comment, (String)JSConstants.VOID);
	}
    public IItemReference createReferenceToItemHandle(IItemHandle itemHandle, String comment, String url) {
        ItemReference itemReference = new ItemReference(itemHandle);
        itemReference.setComment(comment != null ? comment : "");
        // A null url leaves whatever URL the reference already had.
        if (url != null){
            itemReference.setUrl(url);
        }
        return itemReference;
    }


	@Overload
	public IURIReference createReferenceFromURI(String uri) {
		return createReferenceFromURI(uri, (String)JSConstants.VOID);
	}
	public IURIReference createReferenceFromURI(String uri, String comment) {
        // The Artifact takes the comment first and the uri second.
        return new UriReference(new Artifact(comment, uri));
    }


    public IReference createWorkItemReference(WorkItem workItem) {
        WorkItemReference workItemReference = new WorkItemReference(workItem);
		// The work item's label serves as the reference comment.
		workItemReference.setComment(workItem.getLabel());
        workItemReference.setUrl(workItem.getUrl());
        workItemReference.setIconUrl(workItem.getIconUrl());
        return (IReference)workItemReference;
    }

    public IReference createAttachmentReference(LinkDTO attachmentDto){

        // The link's target is treated as attachment data; it may be null.
        AttachmentDTO targetDto = (AttachmentDTO) (Object) (attachmentDto.target);
		// The builder is keyed by the link's item id, whether or not target data is present.
		Attachment.AttachmentBuilder attachment = new Attachment.AttachmentBuilder(attachmentDto.itemId);
		if (targetDto != null) {
            ContributorDTO creator = targetDto.creator;
			attachment.id(targetDto.id)
			    .contentType(targetDto.contentType!=null?targetDto.contentType:"")
			    .contentLength(targetDto.contentLength)
				.creationDate(targetDto.creationDate);
            if (creator!=null) {
                // The creator is rebuilt as a contributor from its item id, name and both URIs.
                attachment.creator((IContributor) (Object) new Contributor.ContributorBuilder(creator.itemId)
                        .label(creator.name)
                        .location(new Location(creator.locationUri, creator.webUri))
                        .build());
			}
		}

        // Label and location come from the link itself, so they are set even when target data is
        // missing.
        AttachmentReference result = new AttachmentReference((Attachment) (Object) attachment
                .label(attachmentDto.comment)
                .location(new Location(attachmentDto.url, attachmentDto.weburi))
                .build());

        result.setComment(attachmentDto.comment);
        result.setUrl(attachmentDto.url);
        // Attachments always get the attachment endpoint icon, not a caller-supplied one.
        result.setIconUrl(WorkItemEndpoints.ATTACHMENT.getIcon().toUri());
        // Valid only with both target data and a creator; a link whose target has no creator is
        // marked invalid.
        result.setValid(targetDto != null && targetDto.creator != null);
        return (IReference)result;

    }

	/**
	 * Returns the first index whose element has the same details, or -1 if none; with [A, B, A']
	 * where A' matches A, searching for A gives 0.
	 */
	public static int indexOf(IList<IReference> references, IReference reference) {
		for (int i = 0; i < references.size(); ++i) {
			IReference iReference = references.at(i);
			if (iReference.sameDetailsAs(reference)) {
				return i;
			}
		}

		return -1;
	}

    /**
     * Same linear search, but matches that differ only in comment still count.
     */
    public static int indexOfExcludingComment(IList<IReference> references, IReference reference) {
        for (int i = 0; i < references.size(); ++i) {
            IReference iReference = references.at(i);
            if (iReference.sameDetailsExcludingCommentAs(reference)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Same linear search, matching on the concept reference instead of the full details.
     */
    public static int indexOfConceptReference(IList<IReference> references, IReference reference) {
        for (int i = 0; i < references.size(); ++i) {
            IReference iReference = references.at(i);
            if (iReference.sameConceptReferenceAs(reference)) {
                return i;
            }
        }

        return -1;
    }


}
