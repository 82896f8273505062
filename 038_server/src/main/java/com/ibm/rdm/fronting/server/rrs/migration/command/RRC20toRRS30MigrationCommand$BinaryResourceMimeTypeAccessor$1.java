/*
 * Orders RevisionInfoWrapper values by modified date, earliest first. Long.compare on the
 * millisecond values avoids the overflow that subtracting them could cause.
 */
package com.ibm.rdm.fronting.server.rrs.migration.command;

import java.util.Comparator;

final class RRC20toRRS30MigrationCommand$BinaryResourceMimeTypeAccessor$1 implements Comparator<RRC20toRRS30MigrationCommand.BinaryResourceMimeTypeAccessor.RevisionInfoWrapper> {
	RRC20toRRS30MigrationCommand$BinaryResourceMimeTypeAccessor$1(RRC20toRRS30MigrationCommand.BinaryResourceMimeTypeAccessor outer) {}

	@Override
	public int compare(RRC20toRRS30MigrationCommand.BinaryResourceMimeTypeAccessor.RevisionInfoWrapper o1, RRC20toRRS30MigrationCommand.BinaryResourceMimeTypeAccessor.RevisionInfoWrapper o2) {
		// For example, times of 1000 and 2000 give a negative result, so o1 sorts first. A null
		// modifiedDate throws NullPointerException.
		return Long.compare(o1.modifiedDate.getTime(), o2.modifiedDate.getTime());
	}
}
