/*
 * Saves an artifact collection to a temporary file through the collection resource factory, loads
 * it back, and removes and restores an artifact with a remove command. The collection is wrapped
 * in an RDF element under a document root before saving. The written text is checked for the RDF
 * element and the attribute key, and then the loaded copy is compared field by field.
 */
package com.ibm.rdm.collection.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.attribute.AttributeFactory;
import com.ibm.rdm.attribute.AttributeGroup;
import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.CollectionFactory;
import com.ibm.rdm.collection.rdf.DocumentRoot;
import com.ibm.rdm.collection.rdf.RDFType;
import com.ibm.rdm.collection.rdf.RdfFactory;
import com.ibm.rdm.collection.rdf.RdfPackage;
import com.ibm.rdm.collection.ui.commands.RemoveArtifactCommand;
import com.ibm.rdm.richtext.model.util.BodyUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollectionResourceTest {

	/**
	 * Key of the attribute group annotation; it must come back unchanged after the round trip.
	 */
	private static final String GROUP = "http://com.ibm.rdm.attribute.group.release#";

	@TempDir
	Path dir;

	/**
	 * Accessing RdfPackage.eINSTANCE registers the RDF package with EMF before any resource is
	 * made. Each call uses a new resource set that maps every file extension to the collection
	 * resource factory, so the loaded copy shares no objects with the saved one.
	 */
	private Resource newResource(String name) {
		RdfPackage.eINSTANCE.eClass();
		ResourceSetImpl set = new ResourceSetImpl();
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new CollectionResourceFactoryImpl());
		return set.createResource(URI.createFileURI(dir.resolve(name).toString()));
	}

	@Test
	void collectionIsSavedAsRdfAndReadBackWithItsArtifactsLinksAndAttributeGroups() throws Exception {
		ArtifactCollection collection = CollectionFactory.eINSTANCE.createArtifactCollection();
		collection.setName("Release 1");
		collection.setDescription(BodyUtil.toBody("What ships first."));
		Artifact artifact = CollectionFactory.eINSTANCE.createArtifact();
		artifact.setUri(URI.createURI("http://example/rm/resources/REQ1"));
		collection.getArtifacts().add(artifact);
		// Records the collection this one was made from as a link with a title, which is read back
		// as href and title.
		collection.setCreatedFrom(URI.createURI("http://example/rm/resources/COLL0"), "Backlog");
		AttributeGroup group = AttributeFactory.eINSTANCE.createAttributeGroup();
		group.setKey(GROUP);
		collection.getAnnotations().add(group);
		RDFType rdf = RdfFactory.eINSTANCE.createRDFType();
		rdf.setCollection(collection);
		DocumentRoot root = RdfFactory.eINSTANCE.createDocumentRoot();
		root.setRDF(rdf);

		Resource out = newResource("release1.collection");
		assertInstanceOf(CollectionResourceImpl.class, out);
		out.getContents().add(root);
		out.save(null);
		String xml = Files.readString(dir.resolve("release1.collection"));
		assertTrue(xml.contains("rdf:RDF"), xml);
		assertTrue(xml.contains("<attribute:key"), xml);

		// A second resource on the same file, in its own resource set, loads what was just
		// written.
		Resource in = newResource("release1.collection");
		in.load(null);
		ArtifactCollection read = ((DocumentRoot) in.getContents().get(0)).getRDF().getCollection();
		assertEquals("Release 1", read.getName());
		assertEquals("What ships first.", BodyUtil.toString(read.getDescription()));
		assertEquals(1, read.getArtifacts().size());
		assertEquals("http://example/rm/resources/REQ1", read.getArtifacts().get(0).getUri().toString());
		assertEquals("http://example/rm/resources/COLL0", read.getCreatedFrom().getHref().toString());
		assertEquals("Backlog", read.getCreatedFrom().getTitle());
		assertEquals(1, read.getAnnotations().size());
		assertEquals(GROUP, ((AttributeGroup) read.getAnnotations().get(0)).getKey());
	}

	@Test
	void anArtifactKeptWithItsRevisionIsRemovedAndPutBack() {
		ArtifactCollection collection = CollectionFactory.eINSTANCE.createArtifactCollection();
		Artifact artifact = CollectionFactory.eINSTANCE.createArtifact();
		// The artifact URI carries a revision query, and the remove command is given the same full
		// string.
		artifact.setUri(URI.createURI("http://example/rm/resources/REQ1?revision=3"));
		collection.getArtifacts().add(artifact);

		RemoveArtifactCommand remove = new RemoveArtifactCommand("http://example/rm/resources/REQ1?revision=3", collection);
		remove.execute();
		assertTrue(collection.getArtifacts().isEmpty());
		// Undo must put back the very same artifact object, not a copy.
		remove.undo();
		assertEquals(1, collection.getArtifacts().size());
		assertSame(artifact, collection.getArtifacts().get(0));
	}
}
