package com.ibm.team.repository.service.internal.permission.read;

import com.ibm.team.repository.common.UUID;

/**
 * A member of a read access context: a contributor, or another context whose members are then
 * members of this one too (a sub-context).
 */
public class ContextMember {

	/** what the member is */
	public enum CONTEXT_MEMBER_TYPE {
		CONTRIBUTOR, CONTEXT
	}

	private final UUID memberId;
	private final CONTEXT_MEMBER_TYPE memberType;

	public ContextMember(UUID memberId, CONTEXT_MEMBER_TYPE memberType) {
		// Both values are required because equals, hashCode and toString dereference them
		// unchecked.
		if (memberId == null || memberType == null) {
			throw new IllegalArgumentException("memberId and memberType must not be null"); //$NON-NLS-1$
		}
		this.memberId = memberId;
		this.memberType = memberType;
	}

	/**
	 * @return the item id of the contributor, or the id of the context
	 */
	public UUID getMemberId() {
		return memberId;
	}

	public CONTEXT_MEMBER_TYPE getMemberType() {
		return memberType;
	}

	public boolean isContext() {
		return memberType == CONTEXT_MEMBER_TYPE.CONTEXT;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ContextMember)) {
			return false;
		}
		ContextMember other = (ContextMember) obj;
		// The same id with another type is a different member, so a contributor and a context
		// sharing an id stay distinct in sets.
		return memberId.equals(other.memberId) && memberType == other.memberType;
	}

	@Override
	public int hashCode() {
		return memberId.hashCode() * 31 + memberType.hashCode();
	}

	@Override
	public String toString() {
		// For example "CONTRIBUTOR:" followed by the id's UUID value.
		return memberType + ":" + memberId.getUuidValue(); //$NON-NLS-1$
	}
}
