/*
 * Makes snapshot copies of repository items. clone deep-copies the item's EMF object, gives the
 * copy a new item id and sets the source as its origin. It then gives the copy its own identity:
 * new internal ids on state extension and e-signature entries, an externalId built by
 * createSnapshotExternalId, an id of -1, and archived set to true when requested. The caller
 * receives a working copy of the clone with no working-copy predecessor.
 */
package com.ibm.rqm.execution.service.internal;

import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class SnapshotUtil {

	public static IItem clone(IItem item, boolean archive, IRepositoryItemService rSvc) throws TeamRepositoryException {
		// The copy is taken before any change, so every later setter acts only on the clone and
		// the source item keeps its ids and values.
		Item clone = (Item) EcoreUtil.copy((EObject) item);
		clone.setItemId(UUID.generate());
		clone.setOrigin(item);
		processStateExtensions(clone);
		// Features are looked up by name, so item types without externalId, archived or id skip
		// that step instead of failing.
		EStructuralFeature feature = ((EObject) clone).eClass().getEStructuralFeature("externalId"); //$NON-NLS-1$
		if (feature != null) {
			String externalId = (String) ((EObject) item).eGet(feature);
			((EObject) clone).eSet(feature, createSnapshotExternalId(externalId, item, rSvc));
		}
		if (archive) {
			feature = ((EObject) clone).eClass().getEStructuralFeature("archived"); //$NON-NLS-1$
			if (feature != null) {
				((EObject) clone).eSet(feature, true);
			}
		}
		// Set id to -1 on the snapshot copy
		feature = ((EObject) clone).eClass().getEStructuralFeature("id"); //$NON-NLS-1$
		if (feature != null) {
			((EObject) clone).eSet(feature, -1);
		}
		processEsignatures(clone);
		// The working copy is returned rather than the clone, and for auditable items its
		// predecessor is cleared, so it carries no link to an earlier state.
		IItem wc = clone.getWorkingCopy();
		if (wc.isAuditable()) {
			((Auditable) wc).setWorkingCopyPredecessor(null);
		}
		return wc;
	}

	/*
	 * Regenerate internal id for all eSignature entries, so the entries of the
	 * cloned item are distinct from those of the original.
	 */
	private static void processEsignatures(IItem item) throws TeamRepositoryException{
		EObject eObject = (EObject) item;
		EStructuralFeature feature = eObject.eClass().getEStructuralFeature("eSignatureRecords");
		if (feature != null) {
			Object oESignatureRecords = eObject.eGet(feature);
			if(null != oESignatureRecords){
				List<Helper> eSignatureRecords =  (List<Helper>)oESignatureRecords;	
				for (Helper helper : eSignatureRecords) {
					helper.setInternalId(UUID.generate());
				}
			}
		}
	}
	public static String createSnapshotExternalId(String externalId, IItem item, IRepositoryItemService rSvc) throws TeamRepositoryException {
		// The result is built from the source item's UUID and resolved state id, for example
		// "snapshot:<uuid>:<stateId>:TC-5" for externalId "TC-5"; a null externalId is appended as
		// the text "null".
		return new StringBuilder("snapshot:").append(item.getItemId().getUuidValue()).append(":") //$NON-NLS-1$ //$NON-NLS-2$
				.append(CommonUtils.resolveStateIdValue(item, rSvc)).append(":").append(externalId).toString(); //$NON-NLS-1$ 
	}

	/**
	 * Returns at once when the item type disallows state extensions; otherwise each kind of
	 * extension map is processed only when it is set on the item.
	 */
	private static void processStateExtensions(Item item) {
		if (!item.getItemType().allowsStateExtensions()) {
			return;
		}
		if (item.isSetStringExtensions()) {
			resetInternalId(item.getStringExtensions());
		}
		if (item.isSetMediumStringExtensions()) {
			resetInternalId(item.getMediumStringExtensions());
		}
		if (item.isSetLargeStringExtensions()) {
			resetInternalId(item.getLargeStringExtensions());
		}
		if (item.isSetBooleanExtensions()) {
			resetInternalId(item.getBooleanExtensions());
		}
		if (item.isSetIntExtensions()) {
			resetInternalId(item.getIntExtensions());
		}
		if (item.isSetLongExtensions()) {
			resetInternalId(item.getLongExtensions());
		}

		if (item.isSetTimestampExtensions()) {
			resetInternalId(item.getTimestampExtensions());
		}

		if (item.isSetBigDecimalExtensions()) {
			resetInternalId(item.getBigDecimalExtensions());
		}

	}

	private static void resetInternalId(Map helperMap) {
		for (Object o : helperMap.entrySet()) {
			((Helper) o).setInternalId(UUID.generate());
		}
	}
}
