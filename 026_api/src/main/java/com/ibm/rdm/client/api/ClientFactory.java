package com.ibm.rdm.client.api;

/**
 * Singleton factory for repository, project and resource wrappers; use INSTANCE.
 */
public class ClientFactory {
	
	/**
	 * Public and non-final, so it can be reassigned by any caller.
	 */
	static public ClientFactory INSTANCE = new ClientFactory();

	private ClientFactory(){}
	
	
	/**
	 * This factory method returns an IClientResource wrapper for an existing resource.
	 * The resourceUrl is the URL of that resource.
	 * 
	 * @param repository
	 * @param resourceUrl
	 * @param project       may be null
	 * @return
	 */
	public IClientResource createClientResource(Repository repository, String resourceUrl, String project){
		// Wraps an existing resource; nothing is fetched until a method on the wrapper is called.
		return new ClientResource(repository, resourceUrl, project);
	}
	
	/**
	 * This factory method returns an IClientResource wrapper for an new resource (not yet created).
	 * Invoking the create() operation on the returned IClientResource will actually create the resource.
	 * @param repository
	 * @param name
	 * @param contents
	 * @param contentType
	 * @param project
	 * @param parentFolder           currently ignored
	 * @return
	 */
	public IClientResource createClientResource(Repository repository, String name, byte[] contents, String contentType, String project, String parentFolder){
		// parentFolder is not passed to the resource.
		return new ClientResource(repository, name, contents, contentType, project);
	}

	/**
	 * This factory method returns an IClientResource wrapper for an new resource (not yet created).
	 * Invoking the create() operation on the returned IClientResource will actually create the resource.
	 * @param repository
	 * @param name
	 * @param contents
	 * @param contentType
	 * @param project
	 * @return
	 */
	public IClientResource createClientResource(Repository repository, String name, byte[] contents, String contentType, String project){
		return new ClientResource(repository, name, contents, contentType, project);
	}

	/**
	 * This factory method returns a Repository wrapper for an existing repository.
	 * @param name
	 * @param url
	 * @param userName
	 * @param userPass
	 * @return
	 */
	public Repository createRepository(String name, String url, String userName, String userPass){
		return new Repository(name, url, userName, userPass);
	}

	/**
	 * This factory method returns a Project wrapper for an existing Project.
	 * @param repository
	 * @param projectName
	 * @return
	 */
	public Project createProject(Repository repository, String projectName){
		// Looks the project up in the repository instead of constructing a new wrapper.
		return repository.getProject(projectName);
	}

}
