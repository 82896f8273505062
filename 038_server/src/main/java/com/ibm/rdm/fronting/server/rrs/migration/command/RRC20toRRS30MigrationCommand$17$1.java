/*
 * An internal service context whose only setup is passing the root service provider to
 * InternalServiceContextBase.
 */
package com.ibm.rdm.fronting.server.rrs.migration.command;

import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.InternalServiceContextBase;

final class RRC20toRRS30MigrationCommand$17$1 extends InternalServiceContextBase {
	/**
	 * @param outer
	 * @param root
	 */
	RRC20toRRS30MigrationCommand$17$1(final RRC20toRRS30MigrationCommand$17 outer,
			IInternalServiceProvider root) {
		super(root);
	}
}
