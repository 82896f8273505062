/*
 * Validates and trims working copies of contributors and contributor records before they are
 * saved, and decides whether the caller must also hold the JazzAdmins role. For a contributor the
 * work is split in two. validateAndNormalizeContributor checks its state, refuses to archive the
 * built-in admin and guest, requires a non-blank name, user id and email, and then trims them.
 * validatePermissions decides separately whether to assert JazzAdmins. For a record a single
 * method does everything in a fixed order: it works out the permission need, asserts it, enforces
 * the built-in Admin and Guest identity rules, and then checks and trims the name and email.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.ContributorUserId;
import com.ibm.team.repository.common.service.IPermissionService;

import java.util.HashSet;
import java.util.List;

/**
 * Provides common methods when creating and modifying Contributors and Contributor Records.
 */
public class ContributorUtils {
	/**
	 * Private constructor prevents instantiation of utility class.
	 */
	private ContributorUtils() {
	}
	
	/**
	 * Checks run in order and stop at the first failure, so nothing is modified unless all pass;
	 * that is why the trims in normalizeContributorNameUserIdAndEmail need no null checks. The
	 * trimmed value that checkUserIdArg returns is not stored here; the user id is trimmed by the
	 * normalize step instead.
	 */
	public static void validateAndNormalizeContributor(IContributor contributorWorkingCopy) {
		if (contributorWorkingCopy == null)
			throw new IllegalArgumentException("Contributor must not be null");
		if (!contributorWorkingCopy.isWorkingCopy())
			throw new IllegalArgumentException("Contributor must be a working copy");
		if (!contributorWorkingCopy.isComplete())
			throw new IllegalArgumentException("Contributor must be complete");
		// Only items whose id is the admin or guest constant are blocked, and only when the
		// working copy is marked archived.
		if (isArchivingAdminOrGuest(contributorWorkingCopy))
			throw new IllegalArgumentException("Admin and Guest users cannot be archived.");
		validateContributorName(contributorWorkingCopy.getName());
		checkUserIdArg(contributorWorkingCopy.getUserId());
		validateContributorEmail(contributorWorkingCopy.getEmailAddress());
		normalizeContributorNameUserIdAndEmail(contributorWorkingCopy);
	}

	/**
	 * Admin rights are needed when the caller is not one of the contributor's own identities, or
	 * when the user id differs from the predecessor's. Editing yourself without changing the user
	 * id needs nothing. With a null predecessor only the ownership test applies. The comparison is
	 * exact, so " jdoe" against "jdoe" counts as a change unless trimmed first.
	 */
	public static void validatePermissions(IContributor contributorWorkingCopy, IContributor predecessor, List<IContributorIdentity> authenticatedContributorIds, IPermissionService permissionService) throws PermissionDeniedException {
		boolean needAdminPerm = !isOwner(contributorWorkingCopy.getItemId(), authenticatedContributorIds);
		if (predecessor != null && !contributorWorkingCopy.getUserId().equals(predecessor.getUserId())) {
			needAdminPerm = true;
		}
		if (needAdminPerm) {
			assertPermission("JazzAdmins", permissionService);
		}
	}

	public static void validateAndNormalizeContributor(IContributorRecord contributorRecordWorkingCopy, IContributorRecord predecessor, IContributorRecordHandle authenticatedContributorRecord, List<IContributorIdentity> authenticatedContributorIds, IPermissionService permissionService) throws PermissionDeniedException {
		if (contributorRecordWorkingCopy == null)
			throw new IllegalArgumentException("Contributor Record must not be null");
		if (!contributorRecordWorkingCopy.isWorkingCopy())
			throw new IllegalArgumentException("Contributor Record must be a working copy");
		if (!contributorRecordWorkingCopy.isComplete())
			throw new IllegalArgumentException("Contributor Record must be complete");
		// Identities already on the predecessor, plus the caller's own authenticated identities,
		// can be kept or attached without admin rights.
		HashSet<UUID> allowedIdentities = new HashSet<UUID>();
		if (predecessor != null) {
			for (Object o : predecessor.getIdentities()) {
				IContributorIdentity id = (IContributorIdentity)o;
				allowedIdentities.add(id.getId());
			}
		}
		if (authenticatedContributorIds != null) {
			for (IContributorIdentity id : authenticatedContributorIds) {
				allowedIdentities.add(id.getId());
			}
		}
		boolean foundGuest = false;
		boolean foundAdmin = false;
		// Modifying a contributor record other than the authenticated one requires admin permission.
		boolean needAdminPerm = !contributorRecordWorkingCopy.sameItemId(authenticatedContributorRecord);
		// Example: predecessor identities {A}, caller authenticated as {B}; a working copy with
		// {A, B} needs no admin, but {A, C} does, because C is in neither set.
		for (Object o : contributorRecordWorkingCopy.getIdentities()) {
			IContributorIdentity id = (IContributorIdentity)o;
			UUID ident = id.getId();
			// Any identity held by neither the predecessor nor the authenticated user requires admin permission.
			if (ident.equals(Contributor.GUEST_UUID))
				foundGuest = true;
			else if (ident.equals(Contributor.ADMIN_UUID))
				foundAdmin = true;
			if (!allowedIdentities.contains(ident))
				needAdminPerm = true;
		}
		HashSet<String> contributorIds = new HashSet<String>();
		// Each user id is trimmed in place and rejected if blank; the set holds the trimmed
		// values, so ids equal after trimming collapse into one entry.
		for (Object o : contributorRecordWorkingCopy.getUserIds()) {
			ContributorUserId uid = (ContributorUserId)o;
			uid.setUserId(checkUserIdArg(uid.getUserId()));
			contributorIds.add(uid.getUserId());
		}
		// The user ids must match the predecessor's as a set, or admin rights are needed. Example:
		// predecessor {"jdoe"}, working copy {"jdoe", "jd2"} gives sizes 1 and 2, so admin is
		// required. Predecessor ids are compared untrimmed and null ones are skipped. With no
		// predecessor, user ids never force admin.
		if (predecessor != null) {
			HashSet<String> predecessorIds = new HashSet<String>();
			List<IContributorUserId> predecessorContributorUserIds = predecessor.getUserIds();
			for (IContributorUserId predecessorContributorUserId : predecessorContributorUserIds) {
				String id = predecessorContributorUserId.getUserId();
				if (id != null) {
					predecessorIds.add(id);
				}
			}
			if (predecessorIds.size() != contributorIds.size()) {
				needAdminPerm = true;
			} else {
				for (String s : contributorIds) {
					if (!predecessorIds.contains(s)) {
						needAdminPerm = true;
						break;
					}
				}
			}
		}
		allowedIdentities = null;
		// The permission is asserted before the built-in identity rules, so a caller without
		// rights gets PermissionDeniedException even when the record would also be rejected as
		// invalid.
		if (needAdminPerm) {
			assertPermission("JazzAdmins", permissionService);
		}
		// The guest and admin records must each carry their own built-in identity, must not carry
		// the other one, and cannot be archived; every other record may carry neither.
		if (contributorRecordWorkingCopy.getItemId().equals(ContributorRecord.GUEST_UUID)) {
			if (contributorRecordWorkingCopy.isArchived())
				throw new IllegalArgumentException("Guest user cannot be archived.");
			if (foundAdmin)
				throw new IllegalArgumentException("Only the Admin contributor record can have the Admin identity"); 
			if (!foundGuest)	
				throw new IllegalArgumentException("Guest contributor record must have the Guest identity.");
		} else if (contributorRecordWorkingCopy.getItemId().equals(ContributorRecord.ADMIN_UUID)) {
			if (contributorRecordWorkingCopy.isArchived())
				throw new IllegalArgumentException("Admin user cannot be archived.");
			if (!foundAdmin)
				throw new IllegalArgumentException("Admin contributor record must have the Admin identity.");
			if (foundGuest)
				throw new IllegalArgumentException("Only the Guest contributor record can have the Guest identity"); 
		} else {
			if (foundAdmin)
				throw new IllegalArgumentException("Only the Admin contributor record can have the Admin identity"); 
			if (foundGuest)
				throw new IllegalArgumentException("Only the Guest contributor record can have the Guest identity");
		}
		// User ids were already trimmed in the loop above, so only the name and email are left to
		// trim here.
		validateContributorName(contributorRecordWorkingCopy.getName());
		validateContributorEmail(contributorRecordWorkingCopy.getEmailAddress());
		normalizeContributorRecordNameAndEmail(contributorRecordWorkingCopy);
	}

	/**
	 * Returns true only when the item is the admin or the guest and is marked archived.
	 */
	private static boolean isArchivingAdminOrGuest(IContributor contributor) {
		if (!contributor.getItemId().equals(Contributor.ADMIN_UUID) && !contributor.getItemId().equals(Contributor.GUEST_UUID))
			return false;
		return contributor.isArchived();
	}

	private static void validateContributorName(String name) {
		// Name cannot be null or whitespace.
		if (name == null)
			throw new IllegalArgumentException("Contributor name must not be null");
		if (name.trim().length() == 0)
			throw new IllegalArgumentException("Invalid Contributor Name. Contributor name must not be empty");
	}
	
	/**
	 * Returns the trimmed id, so callers must use the return value to get the normalized form.
	 */
	private static String checkUserIdArg(String userId){
		if(userId==null)
			throw new IllegalArgumentException("Contributor userId must not be null.");
		userId = userId.trim();
		if(userId.length()==0)
			throw new IllegalArgumentException("Invalid Contributor User Id. Contributor userId must not be empty");
		return userId;
	}
	
	private static void validateContributorEmail(String email) {
		if (email == null)
			throw new IllegalArgumentException("Contributor Email address must not be null");
		if (email.trim().length() == 0)
			throw new IllegalArgumentException("Invalid Contributor Email address. Contributor Email address must not be empty");
	}
	
	/**
	 * A null list, or one with no matching id, means the caller is not the owner and admin rights
	 * will be demanded.
	 */
	private static boolean isOwner(UUID identity, List<IContributorIdentity> authenticatedContributorIds) {
		if (authenticatedContributorIds != null) {
			for (IContributorIdentity id : authenticatedContributorIds) {
				if (id.getId().equals(identity)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A denial from the permission service propagates to the caller as PermissionDeniedException.
	 */
	private static void assertPermission(String roleName, IPermissionService permissionService) throws PermissionDeniedException {
		permissionService.assertPermission(roleName);
	}
	
	private static void normalizeContributorNameUserIdAndEmail(IContributor contributor) {
		contributor.setName(contributor.getName().trim());
		contributor.setUserId(contributor.getUserId().trim());
		contributor.setEmailAddress(contributor.getEmailAddress().trim());
	}
	
	private static void normalizeContributorRecordNameAndEmail(IContributorRecord contributor) {
		contributor.setName(contributor.getName().trim());
		contributor.setEmailAddress(contributor.getEmailAddress().trim());
	}

}
