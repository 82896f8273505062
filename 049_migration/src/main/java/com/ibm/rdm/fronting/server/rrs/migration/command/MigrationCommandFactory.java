/*
 * Maps a pair of releases, the one to migrate from and the one to migrate to, to a maker that
 * builds the migration command for that upgrade. Makers are registered under a MigrationInfo key.
 * makeMigrationCommand looks up the pair and hands construction to that maker, or returns null
 * when no maker is registered. Keys match by identity of the ReleaseInfo objects, so callers must
 * pass the same instances used at registration.
 */
package com.ibm.rdm.fronting.server.rrs.migration.command;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MigrationCommandFactory {

	public static class MigrationInfo {
		private final IConfig.ReleaseInfo fromRelease;
		private final IConfig.ReleaseInfo toRelease;
		
		public MigrationInfo(IConfig.ReleaseInfo fromRelease, IConfig.ReleaseInfo toRelease) {
			this.fromRelease = fromRelease;
			this.toRelease = toRelease;
		}

		@Override
        public int hashCode() {
	        final int prime = 31;
	        int result = 1;
	        result = prime * result + ((fromRelease == null) ? 0 : fromRelease.hashCode());
	        result = prime * result + ((toRelease == null) ? 0 : toRelease.hashCode());
	        return result;
        }

		@Override
        public boolean equals(Object obj) {
			// Matches only when both releases are the very same objects, and the cast assumes the
			// other object is a MigrationInfo.
			MigrationInfo mi = (MigrationInfo) obj;
			if (mi.fromRelease == fromRelease && mi.toRelease == toRelease)
				return true;
			else
				return false;
        }
		
		public IConfig.ReleaseInfo getFromRelease() {
			return fromRelease;
		}

		public IConfig.ReleaseInfo getToRelease() {
			return toRelease;
		}
	}

	
	/**
	 * A concurrent map, so registration and lookup may run on different threads; registering the
	 * same pair again replaces the earlier maker.
	 */
	private final Map<MigrationInfo, IMigrationCommandMaker> commandMakers = new ConcurrentHashMap<MigrationInfo, IMigrationCommandMaker>();

	
	public BaseMigrationCommand makeMigrationCommand(IInternalHttpServiceExecutionContext httpContext,
													 IInternalDomainService domainService, IConfig.ReleaseInfo fromRelease, IConfig.ReleaseInfo toRelease) {

		IMigrationCommandMaker maker = commandMakers.get(new MigrationInfo(fromRelease, toRelease));
		
		if (maker != null) {
			return maker.makeMigrationCommand(httpContext, domainService);
		}
		
		return null;
	}
	
	
	public void addMigrationCommandMaker(IConfig.ReleaseInfo fromRelease, IConfig.ReleaseInfo toRelease, IMigrationCommandMaker maker) {
		
		commandMakers.put(new MigrationInfo(fromRelease, toRelease), maker);
	}

	
	public Set<MigrationInfo> getCommandMakerKeys() {
		return Collections.unmodifiableSet(commandMakers.keySet());
	}


	public Set<MigrationInfo> getAvailableMigrations(IConfig.ReleaseInfo fromRelease) {
		
		Set<MigrationInfo> available = new HashSet<MigrationInfo>();
		
		// Filters by identity of the from release, so the result holds every registered upgrade
		// starting at that exact object, or is empty if there is none.
		for (MigrationInfo mi : commandMakers.keySet())
			if (mi.fromRelease == fromRelease)
				available.add(mi);
		
		return available;
	}
}
