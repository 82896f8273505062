/*
 * Migrates attachment items by filling in newer fields: a trimmed name, a project area, the
 * content length, and list copies of the creation date and creator. Candidates are described by
 * the initialization query, which picks attachments whose projectArea2 is still null and names
 * creationDate2 as their creation date field. isItemMigrated applies the same null test to one
 * item, so an attachment counts as done once that field is set. Each changed item is stored
 * through the attachment utility service.
 */
package com.ibm.rqm.planning.service.migration;

import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.model.Attachment;
import com.ibm.rqm.planning.common.model.query.BaseAttachmentQueryModel.AttachmentQueryModel;
import com.ibm.rqm.planning.service.integration.IAttachmentUtilService;
import com.ibm.rqm.process.migration.framework.AbstractArtifactMigrator;
import com.ibm.rqm.process.migration.framework.ArtifactMigratorUtil;
import com.ibm.rqm.process.migration.framework.MigrationInitializationQuery;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.List;

public class AttachmentMigrator extends AbstractArtifactMigrator {

	@Override
	public void updateFields(IItem item) {
		Attachment attachment = (Attachment) item;
		updateName2Field(attachment);
		updateProjectArea2Field(attachment);
		updateAttachmentSizeField(attachment);

		// Copy the creation date and creator into their list fields.
		attachment.setCreationDates(attachment.getCreationDate());
		attachment.setCreators(attachment.getCreator());
	}

	@Override
	protected boolean isItemMigrated(IItem itemToMigrate) {
		// Same test as the initialization query, so an item that query selects is never already
		// reported as migrated.
		if (((Attachment) itemToMigrate).getProjectArea2() != null) {
			return true;
		}

		return false;
	}

	@Override
	public IItem saveArtifact(IItem item) throws TeamRepositoryException {
		return getService(IAttachmentUtilService.class).save((IAttachment) item);
	}

	@Override
	public void collectInitializationQueries(List<MigrationInitializationQuery> initializationQueries) {
		// The predicate is projectArea2 being null; creationDate2 is passed as the creation date
		// field of the query.
		initializationQueries.add(new MigrationInitializationQuery(AttachmentQueryModel.ROOT, AttachmentQueryModel.ROOT.projectArea2()._isNull(),
				AttachmentQueryModel.ROOT.creationDate2()));
	}

	@Override
	public IItemHandle createArtifactHandle(UUID artifactId) {
		// The handle carries only the item id; null is passed in place of a state id.
		return IAttachment.ITEM_TYPE.createItemHandle(artifactId, null);
	}

	private void updateProjectArea2Field(IAttachment attachment) {
		IProjectAreaHandle projectAreaHandle = attachment.getProjectArea();

		if (projectAreaHandle == null) {
			// An attachment without any project area gets the
			// UNKOWN_MIGRATED_PROJECT_HANDLE and a warning is logged.
			projectAreaHandle = IAttachment.UNKOWN_MIGRATED_PROJECT_HANDLE;
			ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.warn("Attachment does not belong to a project area.  Attachment " + attachment.getName() + " itemId " //$NON-NLS-1$ //$NON-NLS-2$
					+ attachment.getItemId().getUuidValue());
		}

		// Runs for every attachment, so each one gets a project area, the fallback handle when it
		// had none.
		attachment.setProjectAreas(projectAreaHandle);
	}

	private void updateName2Field(IAttachment attachment) {
		String name = attachment.getName();
		attachment.setNames(CommonUtils.trimToSmallString(name));
	}
	
	private void updateAttachmentSizeField(IAttachment attachment) {
		// Asks the attachment utility service for the size of each item, so every migrated
		// attachment costs one service call here.
		attachment.setContentLength(getService(IAttachmentUtilService.class).getAttachmentSize(attachment));
	}
}
