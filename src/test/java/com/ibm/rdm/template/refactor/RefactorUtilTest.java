/*
 * Checks RefactorUtil.renameArtifact on term files saved in a temporary directory, with the rename
 * handlers found through an extension registry built in memory before all tests. A successful
 * rename writes the new term name to the file. A resource with an extra root that no handler takes
 * makes the call throw IOException and leaves the file's text unchanged. Projects are made through
 * a non-public constructor with only an area URI and a name.
 */
package com.ibm.rdm.template.refactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.rdm.ba.term.DocumentRoot;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.TermFactory;
import com.ibm.rdm.ba.term.util.TermResource;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.collection.rdf.RdfFactory;
import com.ibm.rdm.test.DefaultExtensionRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A resource made from a template is a copy that the rename handlers give the new name; the
 * handlers come from the renameHandler extension point of the template bundle.
 */
class RefactorUtilTest {

	/**
	 * The directory is per test and is read by termResource and savedTerm, which is why those
	 * helpers are instance methods.
	 */
	@TempDir
	Path dir;

	/**
	 * The registry the platform would build from the template bundle's plugin.xml.
	 */
	@BeforeAll
	static void registerRenameHandlers() throws Exception {
		// The same token has to be passed to createRegistry and to addContribution; it is the key
		// that allows contributions to be added.
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		// Declares the extension point and one extension of it naming ElementRenameHandlerFactory.
		// The contributor's bundle id plus "renameHandler" forms the full point id that the
		// extension refers to.
		String pluginXml = "<plugin><extension-point id=\"renameHandler\" name=\"Rename Handlers\"/>"
				+ "<extension point=\"com.ibm.rdm.template.renameHandler\">"
				+ "<renameHandler handlerFactory=\"" + ElementRenameHandlerFactory.class.getName() + "\"/>"
				+ "</extension></plugin>";
		registry.addContribution(new ByteArrayInputStream(pluginXml.getBytes(StandardCharsets.UTF_8)),
				new RegistryContributor("com.ibm.rdm.template", "com.ibm.rdm.template", null, null), false, null, null, token);
		// Makes this registry the one the platform's default provider returns, so code that asks
		// the platform for extensions finds the handler.
		DefaultExtensionRegistry.use(registry);
	}

	/**
	 * The constructor is not public, so reflection opens it; the repository and the last three
	 * arguments are null, and only the area URI and the name "A" are set.
	 */
	private static Project project() throws Exception {
		Constructor<Project> constructor = Project.class.getDeclaredConstructor(Repository.class, String.class, String.class,
				String.class, String.class, String.class);
		constructor.setAccessible(true);
		return constructor.newInstance(null, "http://host/jts/process/project-areas/A", "A", null, null, null);
	}

	private Resource termResource(String name) {
		ResourceSetImpl set = new ResourceSetImpl();
		// The "*" key maps every file extension to the term resource factory, so the .term files
		// save and load as terms.
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", TermResource.Factory.INSTANCE);
		return set.createResource(URI.createFileURI(dir.resolve(name).toString()));
	}

	/**
	 * Saves a DocumentRoot that holds a term with the given name, then loads the file into a new
	 * resource, so the test works on contents that came from disk.
	 */
	private Resource savedTerm(String fileName, String termName) throws IOException {
		Term term = TermFactory.eINSTANCE.createTerm();
		term.setName(termName);
		DocumentRoot root = TermFactory.eINSTANCE.createDocumentRoot();
		root.setTerm(term);
		Resource out = termResource(fileName);
		out.getContents().add(root);
		out.save(null);
		Resource in = termResource(fileName);
		in.load(null);
		return in;
	}

	@Test
	void theCopyOfATemplateIsSavedUnderItsNewName() throws Exception {
		Resource copy = savedTerm("copy.term", "Term template");

		// The test then loads the file through a fresh resource, so it sees what the rename saved
		// rather than the in-memory copy.
		RefactorUtil.getInstance().renameArtifact(project(), copy, "Customer");

		Resource read = termResource("copy.term");
		read.load(null);
		assertEquals("Customer", ((Term) read.getContents().get(0)).getName());
	}

	@Test
	void aRootThatNoHandlerCanRenameStopsTheRenameBeforeAnythingIsSaved() throws Exception {
		Resource copy = savedTerm("mixed.term", "Term template");
		String saved = Files.readString(dir.resolve("mixed.term"));
		// An RDF type is added as a second root after the file was written, so only the in-memory
		// resource holds it.
		copy.getContents().add(RdfFactory.eINSTANCE.createRDFType());

		assertThrows(IOException.class, () -> RefactorUtil.getInstance().renameArtifact(project(), copy, "Customer"));
		// The file still equals the text read before the call, so the rename saved nothing before
		// it reached the root no handler accepts.
		assertEquals(saved, Files.readString(dir.resolve("mixed.term")));
	}
}
