package com.ibm.rdm.repository.client.impl;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.OWL;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.repository.client.IRepository;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.ProjectUtil;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A project of a repository, by name and URL. Its type system (the project's types, each linked
 * by owl:sameAs to the well-known type it stands for) is read from the repository once, when
 * first needed.
 */
public class ProjectImpl implements Project {

	private final Repository repository;
	private final String name;
	private final URL url;
	private Model typeSystem;

	public ProjectImpl(Repository repository, String name, URL url) {
		this.repository = repository;
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getEncodedName() {
		return ProjectUtil.getEncodedProjectName(name);
	}

	public URL getURL() {
		return url;
	}

	public Repository getRepository() {
		return repository;
	}

	public IRepository getRepositoryBase() {
		return repository;
	}

	public com.ibm.rdm.client.api.Project getJFSProject() {
		return repository.getJFSRepository().getProject(name);
	}

	/**
	 * The project type linked to the well-known type; the well-known type itself when the
	 * project has none of its own.
	 */
	public Resource getWellKnownType(String wellKnownTypeUri) {
		Model model = getTypeSystem();
		Resource wellKnown = model.createResource(wellKnownTypeUri);
		ResIterator types = model.listResourcesWithProperty(OWL.sameAs, wellKnown);
		try {
			if (types.hasNext()) {
				return types.nextResource();
			}
		} finally {
			types.close();
		}
		return wellKnown;
	}

	/**
	 * A system type is a known system property (created, creator, contributor, modified,
	 * identifier) or a project type linked to one, or one marked as system maintained.
	 */
	public boolean isSystemType(String attributeDefinitionUrl) {
		if (RRMType.KNOWN_SYSTEM_PROPERTIES.contains(attributeDefinitionUrl)) {
			return true;
		}
		Model model = getTypeSystem();
		Resource definition = model.createResource(attributeDefinitionUrl);
		for (Statement statement : definition.listProperties(OWL.sameAs).toList()) {
			RDFNode object = statement.getObject();
			if (object.isURIResource() && RRMType.KNOWN_SYSTEM_PROPERTIES.contains(((Resource) object).getURI())) {
				return true;
			}
		}
		Statement systemMaintained = definition.getProperty(RRMType.isSystemMaintained);
		return systemMaintained != null && systemMaintained.getObject().isLiteral()
				&& systemMaintained.getLiteral().getBoolean();
	}

	/**
	 * The types of the repository with this project as owning context; an empty model when they
	 * cannot be read.
	 */
	private synchronized Model getTypeSystem() {
		if (typeSystem == null) {
			Model model = ModelFactory.createDefaultModel();
			com.ibm.rdm.client.api.Repository jfsRepository = repository.getJFSRepository();
			com.ibm.rdm.client.api.Project jfsProject = getJFSProject();
			if (jfsProject != null) {
				String typesUrl = jfsRepository.getTypesUrl();
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("net.galbenia.jfs.owning-context", jfsProject.getUrl()); //$NON-NLS-1$
				headers.put("Accept", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
				try {
					RestResponse response = RRCRestClient.INSTANCE.performGet(jfsRepository, typesUrl, headers);
					if (response.getResponseCode() == 200 && response.getStream() != null) {
						model.read(response.getStream(), typesUrl);
					}
				} catch (IOException e) {
					RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
				}
			}
			typeSystem = model;
		}
		return typeSystem;
	}

	public boolean equals(Object o) {
		return o instanceof Project && String.valueOf(url).equals(String.valueOf(((Project) o).getURL()));
	}

	public int hashCode() {
		return String.valueOf(url).hashCode();
	}

	public String toString() {
		return name;
	}
}
