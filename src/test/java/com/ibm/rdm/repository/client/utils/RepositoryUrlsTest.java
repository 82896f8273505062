/*
 * Checks the URL helpers. RepositoryList adds repositories, finds a resource's repository by host,
 * and tracks the default, and ProjectUtil builds team paths. ResourceUtil reads and writes the
 * revision query parameter. MimeTypeRegistry looks types up by extension and type string.
 * RepositoryList is reached through getInstance, so each test first sets aside the repositories
 * already listed and restores them afterwards.
 */
package com.ibm.rdm.repository.client.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.rdm.repository.client.Repository;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RepositoryUrlsTest {

	/**
	 * A repository known by name and URL; the URL handling asks nothing else of it.
	 */
	private static Repository repository(String name, String url) throws Exception {
		URL repositoryUrl = new URL(url);
		// The proxy answers only getName, getUrl, getTeamsUrl, hashCode and equals. Any other call
		// throws UnsupportedOperationException, so a test fails at once if the list needs more.
		return (Repository) Proxy.newProxyInstance(Repository.class.getClassLoader(), new Class<?>[] { Repository.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getName":
						return name;
					case "getUrl":
						return repositoryUrl;
					case "getTeamsUrl":
						// Resolved relative to the repository URL, so a base path ending in /rm/
						// gives /rm/projects/rdm/teams/.
						return new URL(repositoryUrl, "projects/rdm/teams/");
					case "hashCode":
						// Identity hash and identity equality make each proxy equal only to
						// itself, which the assertSame checks depend on.
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	/** The repositories other tests listed, out of the list while these run. */
	private final List<Repository> others = new ArrayList<Repository>();

	@BeforeEach
	void setOthersAside() {
		RepositoryList list = RepositoryList.getInstance();
		// Each repository is saved in others before it is removed.
		for (String name : list.getRepositoryNames()) {
			others.add(list.getRepository(name));
			list.removeRepository(name, false);
		}
	}

	@AfterEach
	void restoreOthers() {
		RepositoryList list = RepositoryList.getInstance();
		// Whatever the test added is removed first, then the saved repositories are added back.
		for (String name : list.getRepositoryNames()) {
			list.removeRepository(name, false);
		}
		for (Repository other : others) {
			list.addRepository(other, false);
		}
	}

	@Test
	void findsTheRepositoryOfAResourceByItsHost() throws Exception {
		RepositoryList list = RepositoryList.getInstance();
		Repository first = repository("First", "https://rm.example.com:9443/rm/");
		Repository second = repository("Second", "http://other.example.com/rm/");
		assertTrue(list.addRepository(first, false));
		// Both adds succeed and return true; the third reuses the name First and returns false.
		assertTrue(list.addRepository(second, false));
		// the same name or URL is not added twice
		assertFalse(list.addRepository(repository("First", "http://third.example.com/"), false));

		// The lookup URL has an upper-case scheme and host yet still finds the second repository,
		// so matching ignores case there.
		assertSame(second, list.findRepositoryForResource(new URL("HTTP://Other.Example.com/rm/resources/r1")));
		// The String overload is expected to agree with the URL one, here matching host and port
		// 9443.
		assertSame(first, list.findRepositoryForResource("https://rm.example.com:9443/rm/folders/f"));
		// The first repository added is the default until it is removed; then the remaining one
		// is.
		assertSame(first, list.getDefaultRepository());

		list.removeRepository("First", false);
		assertSame(second, list.getDefaultRepository());
		// The team path is the teams URL's path plus the project name with its space
		// percent-encoded: /rm/ + projects/rdm/teams/ + My%20Project.
		assertEquals("/rm/projects/rdm/teams/My%20Project", ProjectUtil.getTeamPath(second, "My Project"));
	}

	@Test
	void revisionsAreReadFromAndAddedToResourceUrls() throws Exception {
		// getRevisionUri appends ?revision= and the value. getRevisionValue reads the value back
		// even with more parameters after it, and getUriWithoutRevision strips it off.
		String revision = ResourceUtil.getRevisionUri("http://host/rm/resources/r1", "_abc");
		assertEquals("http://host/rm/resources/r1?revision=_abc", revision);
		assertTrue(ResourceUtil.isRevision(revision));
		assertEquals("_abc", ResourceUtil.getRevisionValue(new URL(revision + "&x=1")));
		assertEquals("http://host/rm/resources/r1", ResourceUtil.getUriWithoutRevision(revision));
		assertFalse(ResourceUtil.isRevision("http://host/rm/resources/r1"));
	}

	@Test
	void mimeTypesAreFoundByExtensionAndType() {
		// Extension lookup trims whitespace, and an unknown extension falls back to
		// DEFAULT_MIME_TYPE rather than null.
		assertSame(MimeTypeRegistry.REQUIREMENT, MimeTypeRegistry.findMimeTypeForExtension(" Requirement "));
		assertSame(MimeTypeRegistry.DEFAULT_MIME_TYPE, MimeTypeRegistry.findMimeTypeForExtension("nope"));
		assertEquals("Requirement", MimeTypeRegistry.findNameForMimeType("application/x-com.ibm.rdm.requirement+xml"));
		// internal types have a name but no extension
		assertEquals("Folder", MimeTypeRegistry.findNameForMimeType("application/x-com.ibm.rdm.folder"));
		assertEquals("", MimeTypeRegistry.findExtensionForMimeType("application/x-com.ibm.rdm.folder"));
		// The type-string lookup ignores case.
		assertSame(MimeTypeRegistry.WRAPPER, MimeTypeRegistry.findMimeTypeForMimeTypeString("X-COM.IBM.RDM.REFERENCE/RDF+XML"));
		// contains trims its argument before comparing it with the list.
		assertTrue(MimeTypeRegistry.contains(" text/html ", MimeTypeRegistry.TEXT_TYPES_LIST));
	}
}
