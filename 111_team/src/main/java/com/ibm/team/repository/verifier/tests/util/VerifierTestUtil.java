/*
 * Test helper that runs repository verification, either through the registered verification
 * service at a given level or through the verifier registered for one component id. The
 * constructor is private, so callers use the single shared instance; verifiers come from the
 * verifier registry and services from the service registry.
 */
package com.ibm.team.repository.verifier.tests.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.internal.verifiers.IRepositoryVerificationService;
import com.ibm.team.repository.service.internal.verifiers.RepositoryVerifierRegistry;
import com.ibm.team.repository.service.verifiers.IRepositoryVerifier;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;

public class VerifierTestUtil {
	
	public static VerifierTestUtil INSTANCE = new VerifierTestUtil();
	
	private VerifierTestUtil(){}
	
	public IRepositoryVerifier getVerifier(String componentId) throws TeamServiceRegistryException {
		return RepositoryVerifierRegistry.INSTANCE.getRepositoryVerifier(componentId);
	}

	public IStatus verifyRepository(int level) throws com.ibm.team.repository.common.TeamRepositoryException {
		IRepositoryVerificationService verificationService = getVerificationService();
		return verificationService.verify(level);
	}

	// Tests use this so they can use the appropriate verifier 
	public IStatus verifyRepository(String componentId, int level) throws com.ibm.team.repository.common.TeamRepositoryException {
		// Rejects levels outside 1 to 10 before any lookup, so 0 or 11 throws
		// IllegalArgumentException.
		if (level < 1 || level > 10) {
			String message = "Level must be between 1 and 10";
			throw new java.lang.IllegalArgumentException(message);
		}
		
		IRepositoryVerifier verifier = null;
		try {
			Map<String, IRepositoryVerifier> repositoryVerfiers = RepositoryVerifierRegistry.INSTANCE.getRepositoryVerifiersWithComponentId();
			// A null or empty map throws at once; an unknown component id leaves the verifier null
			// and reaches the same exception below.
			if (repositoryVerfiers == null || repositoryVerfiers.size() == 0) {
				throw new com.ibm.team.repository.common.TeamRepositoryException("Verifier for component id not defined");
			} else
				verifier = repositoryVerfiers.get(componentId);
		} catch (TeamServiceRegistryException e) {
			// ignore
		}
		
		if (verifier != null) {
			return verifier.verify(level);
		}
		
		// Also reached when the registry throws TeamServiceRegistryException, which the catch
		// above swallows.
		throw new com.ibm.team.repository.common.TeamRepositoryException("Verifier for component id not defined"); 
	}
	
	private IRepositoryVerificationService getVerificationService() {
		return getServiceToTest(IRepositoryVerificationService.class);
	}

	
	/**
	 * Casts whatever the service registry returns for the given interface without a check.
	 */
	private <T> T getServiceToTest(Class<T> serviceInterface) {
		return (T) TeamServiceRegistry.INSTANCE.getService(serviceInterface);
	}

}
