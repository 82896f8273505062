/*
 * Picks which database walker to build from the factory type fixed at construction, so a given
 * factory always yields the same walker kind. Every walker receives the same context, root,
 * sub-path and file filter.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.walker;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.io.IOException;

public class DoorsDBWalkerFactoryImpl implements DoorsDBWalkerFactory {

	private FactoryType type;

	public DoorsDBWalkerFactoryImpl(FactoryType type) {
		this.type = type;
	}

	@Override
	public BaseDoorsDatabaseWalker getDatabaseWalker(IInternalHttpServiceExecutionContext context, String dbRoot,
			String dbSubPath, String fileFilter) throws IOException {
		switch (type) {
		case FILE_MIGRATE:
			return new DoorsDBMigrationWalker(context, dbRoot, dbSubPath, fileFilter);
		case LIST_CREATE:
			return new DoorsDBFileListWalker(context, dbRoot, dbSubPath, fileFilter);
		case VERIFICATION:
			return new DoorsDBFileVerificationWalker(context, dbRoot, dbSubPath, fileFilter);
		default:
			return null;
		}
	}

	/**
	 * Selects the walker kind. A new constant needs a matching case in getDatabaseWalker, or that
	 * method falls to its default and returns null.
	 */
	public enum FactoryType {

		FILE_MIGRATE, LIST_CREATE, VERIFICATION;
	}
}
