/*
 * Fetches user and permission data from a repository server over REST and turns it into objects
 * the client can use. It checks whether stored credentials authorize, whether the signed-in user
 * holds either of two admin roles, and whether the server grants a client licence. User records
 * come back as an Atom feed, and a SAX handler in parseGetUserData turns them into RepositoryUser
 * objects sorted by name. getUserWithException queries one user by nick and keeps the result in a
 * per-instance time cache. Every parsed user also goes into a static UserCache shared by all
 * instances, which clearUserCache empties per repository.
 */
package com.ibm.rdm.repository.client.utils;

import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.User;
import com.ibm.rdm.client.api.util.AuthenticationException;
import com.ibm.rdm.client.api.util.AuthenticationUtil;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.cache.AbstractCache;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.cache.DefaultTimeCache;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.util.URIUtil;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A collection of utility functions related to the repository client.
 */
public class RepositoryUtil {

	/**
	 * One user read from the users feed; only parseGetUserData creates these. It is an inner,
	 * non-static class, so an enclosing RepositoryUtil instance is needed to build one. Instances
	 * are ordered by name.
	 */
	public class RepositoryUser implements Comparable<RepositoryUser>{

		private String name;
		private String userId;
		private String email;
		private String userIdPath;
		private String photoPath;
		
		/**
		 * The constructor copies the caller's list into this list, so later changes to the
		 * caller's list do not show here; getProjectAreas hands out this live list itself.
		 */
		private List<String> projectAreas = new ArrayList<String>();
		private URL url;
		private Date lastModified;
		
		private Repository repository;

		public RepositoryUser(Repository repository, String name, String userId, String email, String photoPath, String userIdPath, List<String> projectAreas, URL url, Date lastModified) {
			super();
			this.repository = repository;
			this.name = name;
			this.userId = userId;
			this.email = email;
			this.userIdPath = userIdPath;
			this.photoPath = photoPath;
			// A null list leaves the user with an empty project list rather than null.
			if(projectAreas != null){
				this.projectAreas.addAll(projectAreas);
			}
			this.url = url;
			this.lastModified = lastModified;
		}
		
		public String getName(){
			// Callers get "" instead of null, so display code needs no null check.
			return name != null ? name : ""; //$NON-NLS-1$
		}
		
		public String getUserId(){
			return userId;
		}

		public String getEmail() {
			return email;
		}

		public String getUserIdPath() {
			return userIdPath;
		}

		public String getPhotoPath() {
			return photoPath;
		}

		/**
		 * Orders by raw name with String.compareTo, which is case-sensitive, so "Zed" sorts before
		 * "amy". When this user's name is null the result is 0, while another user's null name
		 * reads as "" through getName.
		 */
		public int compareTo(final RepositoryUser o) {
			
			int compareValue = 0;
			
			if(name != null && o.getName() != null){
				compareValue = name.compareTo(o.getName());
			}
			
			return compareValue;
		}

		public List<String> getProjectAreas() {
			return projectAreas;
		}

		public URL getURL(){
			return url;
		}
		
		public Repository getRepository() {
			return repository;
		}
	}
		
	/**
	 * Static cache of users keyed by their id path, holding each user in a UserCacheEntry;
	 * parseGetUserData fills it and clearUsersFor empties it per repository.
	 */
	static class UserCache extends AbstractCache<String, UserCacheEntry, RepositoryUser>{

		public UserCache(int maxSize) {
			super(maxSize);
		}

		public void clearUsersFor(final Repository repository){
			// Removes every entry whose user belongs to this repository. The match is by reference
			// (==), so a distinct but equal Repository object would not match.
			removeEntries(new ValueCondition() {
				public boolean acceptValue(Object value) {
					if (repository == ((RepositoryUser) value).getRepository())
						return true;
					return false;
				}
			});
		}
		
		@Override
		protected UserCacheEntry createEntry(RepositoryUser repositoryUser) {
			Date lastModified = repositoryUser.lastModified;
			// A user with no lastModified date gets no UserCacheEntry; null is returned instead.
			if (lastModified == null) return null; 
			return new UserCacheEntry(repositoryUser, lastModified);
		}

		@Override
		protected RepositoryUser getValue(UserCacheEntry cacheEntry) {
			return cacheEntry.repositoryUser;
		}
		
		@Override
		protected boolean isExpired(UserCacheEntry cacheEntry) {
			// Only the entry for the repository's own signed-in user expires; any other user never
			// expires under this rule.
			RepositoryUser repositoryUser = cacheEntry.repositoryUser;
			/* The repository's own user is always treated as expired so that 
			 * it is refetched from the server */
			if (repositoryUser.getRepository().getUserId().equals(repositoryUser.getUserId())) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Shared instance. repoUserCache is an instance field, so only callers going through this
	 * instance share its cached lookups.
	 */
	private static final RepositoryUtil INSTANCE = new RepositoryUtil();
	/**
	 * Holds at most 256 entries. Being static, it is shared by every RepositoryUtil instance and
	 * every repository.
	 */
	private static final UserCache userCache = new UserCache(256);
	
	/**
	 * 
	 * Get the instance of this class
	 * @return the instance of this class
	 */
	public static RepositoryUtil getInstance(){
		return INSTANCE;
	}

	/**
	 * Scopes a request to the given projects: the owning-context header lists their URLs, comma
	 * separated. No projects leave the request unscoped.
	 */
	public void setResourceContextParameter(RestMethodObject restMethodObject, com.ibm.rdm.client.api.Project[] projects) {
		if (projects == null || projects.length == 0) {
			return;
		}
		StringBuilder context = new StringBuilder();
		// Adds a comma only between URLs: projects with URLs A and B give "A,B", and one project
		// gives just its URL.
		for (com.ibm.rdm.client.api.Project project : projects) {
			if (context.length() > 0) {
				context.append(',');
			}
			context.append(project.getUrl());
		}
		restMethodObject.setResourceContext(context.toString());
	}

	/**
	 * Reports that the Java runtime lacks an encoding the client needs (UTF-8); the caller goes on
	 * with the platform's default encoding.
	 */
	public static void handleUnsupportedEncodingException(UnsupportedEncodingException e) {
		RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(),
				"The Java runtime does not support the encoding " + e.getMessage() //$NON-NLS-1$
						+ "; text is encoded with the platform's default encoding instead.", e, IStatus.ERROR); //$NON-NLS-1$
	}

	/**
	 * Check if user is authorized or not in the repository
	 * @param repo
	 * @return authorization success or not
	 */
	public static synchronized boolean isUserAuthorized(com.ibm.rdm.repository.client.Repository repo){
		
		 // isUserAuthorized and isAllowedProjectCreation are both static synchronized, so calls to
		 // either wait on the same class lock and run one at a time.
		 com.ibm.rdm.client.api.Repository clientRepository = repo.getJFSRepository();
		 repo.setPassword(repo.getPassword());
		 boolean bAuthorized = false;
		 // A fresh HttpClient is made per call, so no connection or cookie state carries over from
		 // one check to the next.
		 HttpClient client = new HttpClient();
		 UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(repo.getUserId(), repo.getPassword());
		 try {
			// Sends the repository's stored user id and password to the server URL. An
			// AuthenticationException is logged and reported as not authorized.
			bAuthorized = AuthenticationUtil.isAuthorized(
					clientRepository.getJfsRepository().getUrlString().toString(), client, credentials);
		} catch (AuthenticationException e) {
			RDMPlatform.log("com.ibm.rdm.repository.client", e); //$NON-NLS-1$
			return false;
		}			 
		return bAuthorized;		
	}
	
	public static final String UTF_8 = "UTF-8"; //$NON-NLS-1$

	/**
	 * Asks the role-asserting service about each role in turn. The first role answered with HTTP
	 * 200 ends the loop with true. Failed requests are logged and the next role is tried; if
	 * neither role gets 200, the result is false.
	 */
	public static synchronized boolean isAllowedProjectCreation (com.ibm.rdm.repository.client.Repository repo){
		boolean bAllowed = false;
		String [] targetRoles = {"JazzAdmins", //$NON-NLS-1$
								"JazzProjectAdmins"};  //$NON-NLS-1$
		RestResponse restResponse = null;
		RRCRestClient client = new RRCRestClient(); 
 		
		String contextPath = "/service/com.ibm.team.repository.service.internal.IRoleAssertingService/assertRole?roleName="; //$NON-NLS-1$
		com.ibm.rdm.client.api.Repository clientRepository = repo.getJFSRepository();

 		// The request URL is the server URL, then the service path ending in roleName=, and the
 		// role name appended unencoded on each pass.
 		String requestUrl = clientRepository.getJfsRepository().getUrlString() + contextPath;
  
		for (String repositoryRole : targetRoles) {
 			// Reset on each pass, so a response from the previous role can never count for this
 			// one.
 			restResponse = null;

 			StringBuilder requestUrlBuilder = new StringBuilder(requestUrl).append(repositoryRole);
			try {
				restResponse = client.performGet(clientRepository.getJfsRepository(), requestUrlBuilder.toString(), null);
			} catch (IOException e) {
				RDMPlatform.log("com.ibm.rdm.repository.client", e); //$NON-NLS-1$
			}
			if(restResponse != null) {
				if(restResponse.getResponseCode() == 200 ){
					bAllowed = true;
					break;
				}
			}
		}
 		return bAllowed;
	}

	/**
	 * The licence checker service of the repository's server.
	 */
	private static final String LICENSE_CHECKER_PATH = "/service/com.ibm.team.repository.service.internal.ILicenseCheckerRestService/checkLicense"; //$NON-NLS-1$

	/**
	 * Asks the server's licence checker whether the signed-in user holds a client access licence.
	 * The licence counts as held only when the checker answers with the code OK.
	 * 
	 * @return null when the user holds the licence; otherwise the refusal (with the server's
	 *         message) or the failure to ask
	 */
	public IOException checkLicense(Repository repository) {
		com.ibm.rdm.client.api.Repository clientRepository = repository.getJFSRepository();
		String url = clientRepository.getJfsRepository().getUrlString() + LICENSE_CHECKER_PATH;
		try {
			RestResponse response = new RRCRestClient().performGet(clientRepository.getJfsRepository(), url, null);
			// A non-200 code or a missing body becomes a refusal whose text is the code and URL,
			// for example "403 " followed by the URL.
			if (response.getResponseCode() != 200 || response.getStream() == null) {
				return new IOException(response.getResponseCode() + " " + url); //$NON-NLS-1$
			}
			// The body is parsed into a DOM. Parser setup or parse failures fall to the generic
			// catch below and are returned wrapped in an IOException.
			org.w3c.dom.Document document = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(response.getStream());
			String code = getElementText(document, "code"); //$NON-NLS-1$
			if ("OK".equals(code)) { //$NON-NLS-1$
				return null;
			}
			String message = getElementText(document, "message"); //$NON-NLS-1$
			// The server's message text is preferred. If the body has neither element, the text
			// reads "null " followed by the URL.
			return new IOException(message != null ? message : code + " " + url); //$NON-NLS-1$
		} catch (IOException e) {
			// No failure is thrown from here; each one, including network errors, is returned to
			// the caller as the result.
			return e;
		} catch (Exception e) {
			return new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Takes the first element with this tag name anywhere in the document and returns its trimmed
	 * text; any later elements with that name are ignored. Returns null when no such element
	 * exists.
	 */
	private static String getElementText(org.w3c.dom.Document document, String name) {
		org.w3c.dom.NodeList nodes = document.getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	/**
	 * Parses an Atom users feed, building one RepositoryUser per atom:entry and returning them
	 * sorted by name. An IOException from reading the stream propagates. Any other exception is
	 * logged, and the users completed before it are still returned, sorted.
	 */
	public List<RepositoryUser> parseGetUserData(RestResponse response, final Repository repository) throws IOException{
		
		List<RepositoryUser> repoUsers = new ArrayList<RepositoryUser>();
		try {
			
			InputStream inputStream = response.getStream();

	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        // do not resolve external entities from the server response
	        spf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
	        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
	        SAXParser sp;
			sp = spf.newSAXParser();
	        // Elements are matched on the qName argument. The factory is not set namespace-aware,
	        // so the prefixed tag text must literally read atom:... or foaf:... as in the
	        // constants.
	        DefaultHandler defaultHandler  = new DefaultHandler(){
	        	
	        	// Per-entry state, reset when each atom:entry starts. Nothing in the handler ever
	        	// assigns userUrl or lastModified, so every user is built with a null URL and null
	        	// date.
	        	private List<String> projectAreas = null;
	        	private Date lastModified = null;
	        	
	        	// Each flag marks whose text the next characters callback should capture.
	        	boolean inEntry, inId, inEmail, inName, inImage, inUrl;
	        	private String currentUserTitle = null;
	        	private String currentUserId = null;
	        	private String currentUserEmail = null;
	        	private String currentUserIdPath = null;
	        	private String photoPath = null;
	        	private URL userUrl = null;
	        	
	        	public void startElement(String uri, String localName, String name,
	                    Attributes attributes) throws SAXException {
	                if (ENTRY.equals(name)) {
	                	inEntry = true;
	                	currentUserTitle = null; 
	                	currentUserId = null;
	                	currentUserEmail = null;
	                	currentUserIdPath = null;
	                	photoPath  = null;
	                	projectAreas = new ArrayList<String>();
	                }
	                else if(ID.equals(name)){
	                	inId = true;
	                }
	                else if(LINK.equals(name)){ 
	                	inUrl = true;
                        final String rel = attributes.getValue(REL);
                        // A self link gives the user's id path from its href, and a project link
                        // adds a project area. Any other link leaves inUrl set, so that link's
                        // text content becomes the id path instead.
                        if (SELF.equals(rel)){
                        	currentUserIdPath = attributes.getValue(HREF);
                        	inUrl = false;
                        }
                        // A project link names a project the user is a member of.
                        else if (USER_PROJECT_REL.equals(rel)) {
                        	projectAreas.add(attributes.getValue(HREF));
                        	inUrl = false;
                        }
	                }
	                else if(NAME.equals(name)){
	                	inName = true;
	                }
	                else if (IMAGE.equals(name)){
	                	inImage = true;
	                	// The rdf:resource attribute sets the photo path first; text inside the
	                	// element, if any, replaces it at the image branch of characters.
	                	photoPath = attributes.getValue("rdf:resource"); //$NON-NLS-1$
	                }
	                else if (EMAIL.equals(name)){	     
	                	inEmail = true; 
	                	String emailString = attributes.getValue("rdf:resource"); //$NON-NLS-1$
	                	// Drops the first seven characters of the attribute value. A missing
	                	// attribute, or one shorter than seven characters, throws; the outer catch
	                	// logs this, and parsing stops with the users built so far.
	                	currentUserEmail = emailString.substring(7);
	                }
	           
	            }
	        	
	        	public void endElement(String uri, 
	                    String localName, 
	                    String name)
	        	{
	                if (ENTRY.equals(name)) {
	                	inEntry = false;
	                	// The user id is the part of the id path after its last slash, so an id
	                	// path ending in "/users/jdoe" gives "jdoe". With no id path at all this
	                	// throws and ends the parse through the outer catch.
	                	RepositoryUser user = new RepositoryUser(repository, currentUserTitle, currentUserIdPath.substring(currentUserIdPath.lastIndexOf("/") + 1), //$NON-NLS-1$
	                			currentUserEmail, photoPath, currentUserIdPath, projectAreas, userUrl, lastModified);
	                	// Every parsed user also goes into the shared static userCache, keyed by
	                	// its id path. lastModified is never set by this handler, so it stays
	                	// null. createEntry therefore returns null for these users.
	                	userCache.put(currentUserIdPath, user);
						repoUsers.add(user);	                		
	                }
	                else if(ID.equals(name)){
	                	inId = false;
	                }
	                else if(LINK.equals(name)){
	                	inUrl = false;
	                } else if(NAME.equals(name)){
	                	inName = false;
	                }else if(IMAGE.equals(name)){
	                	inImage = false;
	                }
	                else if (EMAIL.equals(name)){
	                	inEmail = false;
	                }
		        }
	        	
	        	public void characters(char[] ch, int start, int length) throws SAXException {
	                // Each flag is cleared after its first characters callback, so only the first
	                // chunk the parser delivers for an element is kept.
	                if (inName && inEntry) {
	                    char[] text = new char[length];
	                    System.arraycopy(ch, start, text, 0, length);	                    
	                    currentUserTitle= new String(text);
	                    inName = false;	                   
	                } else if (inId && inEntry) {
	                    // Keeps the id text after its first six characters. A chunk shorter than
	                    // six characters throws, and the parse ends through the outer catch.
	                    char[] text = new char[length - 6];
	                    System.arraycopy(ch, start + 6, text, 0, length - 6); // skip the first six characters of the id
	                    currentUserId = new String(text);
	                    inId = false;
	                } else if (inImage && inEntry) {
	                    char[] text = new char[length];
	                    System.arraycopy(ch, start, text, 0, length);	                    
	                    photoPath = new String(text);
	                    inImage = false;
	                } else if (inEmail && inEntry) {
	                    char[] text = new char[length];
	                    System.arraycopy(ch, start, text, 0, length);
	                    currentUserEmail= new String(text);
	                    inEmail = false;
	                } else if (inUrl && inEntry){
	                    char[] text = new char[length];
	                    System.arraycopy(ch, start, text, 0, length);
	                    currentUserIdPath = new String(text);
	                    inUrl = false;
	                }
	            } 
	        };
	        
	        sp.parse(inputStream, defaultHandler);
		} catch (IOException e) {
			throw e;
		} catch (Exception e){
			// unexpected error
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
		
		// Sorts using RepositoryUser.compareTo, that is, by name.
		Collections.sort(repoUsers);
		
		return repoUsers;
	}
	
 	/**
 	 * Text with any character above 127 is treated as raw and percent-encoded. Otherwise it is
 	 * decoded and encoded again, so "a%20b" and "a b" both come out as "a%20b". On a URIException
 	 * the error is logged, and the value as it stood at that step is returned, which can be the
 	 * decoded form.
 	 */
 	public static String encodePathUTF8(String encodedValue){
 		try {
  			if (hasExtendedChars(encodedValue)) {
  				// Value has not been encoded yet
  				encodedValue = URIUtil.encodePath(encodedValue, UTF_8);
  			}
  			else {
  				// Value is already encoded so we decode it and then re-encode
  				encodedValue = URIUtil.decode(encodedValue, UTF_8);
  				encodedValue = URIUtil.encodePath(encodedValue, UTF_8);
  			}
		} catch (URIException e) {
			// error in the encoding.
			RDMPlatform.log("com.ibm.rdm.repository.client", e); //$NON-NLS-1$
		}
		return encodedValue;		
	}
	
// Check if the string has any extented chars
	public static boolean hasExtendedChars(String value){
		if (value == null) {
            return false;
        }
        boolean extendedCharacter = false;
        int len = value.length();
        for (int i = 0; i < len; i++) {
            char ch = value.charAt(i);
            // Anything above 127 lies outside 7-bit ASCII, for example 'é', which is 233.
            if (ch > 127) {
                extendedCharacter = true; 
                break;
            }
        }
        return extendedCharacter;
	}
	
	/**
	 * Returns null both when the lookup fails, after logging the IOException, and when the query
	 * does not match exactly one user.
	 */
	public RepositoryUser getUser(Repository repository, String userId) {
		try {
			return getUserWithException(repository, userId);
		} catch (IOException e) {
			RDMPlatform.log("com.ibm.rdm.repository.client", e); //$NON-NLS-1$
			return null;
		}
	}
	
	/**
	 * Per-instance cache of single-user lookups, keyed by repository URL plus query URL, and kept
	 * apart from the static userCache.
	 */
	private DefaultTimeCache<String, RepositoryUser> repoUserCache = new DefaultTimeCache<String, RepositoryUtil.RepositoryUser>(16, 3000);

	public RepositoryUser getUserWithException(Repository repository, String userId) throws IOException {
		
		List<RepositoryUser> repoUsers = null;
		RestResponse response = null;
		String repoUrl = repository.getJFSRepository().getJfsRepository().getUrlString();
		// Builds the repository URL plus /users?query=foaf:nick="id", with the quotes written as
		// %22. The id is form-encoded by URLEncoder, so "j doe" becomes "j+doe".
		String userUrl = repoUrl.concat(new StringBuilder("/users?query=foaf:nick=%22").append(URLEncoder.encode(userId, UTF_8)).append("%22").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The repository URL is part of the key, so the same id on two repositories is cached
		// separately.
		String cacheKey = repository.getUrl() + userUrl;
		RepositoryUser repositoryUser = repoUserCache.get(cacheKey);
		if (repositoryUser == null) {
			// the users feed (Atom) is what parseGetUserData reads
			Map<String, String> accept = new HashMap<String, String>();
			accept.put("Accept", HttpContentTypes.AtomXml.getMimeType()); //$NON-NLS-1$
			response = CachingRRCRestClient.INSTANCE.performGet(repository.getJFSRepository().getJfsRepository(), userUrl, accept);
			repoUsers = parseGetUserData(response, repository);
			// Zero or several matches give null, and nothing is cached, so the next call queries
			// the server again.
			if (repoUsers.size() != 1)
				return null;
			// The method returns whatever DefaultTimeCache.put hands back for this key.
			repositoryUser = repoUserCache.put(cacheKey, repoUsers.get(0));
		}
		
		return repositoryUser;
	}
	
	/**
	 * All users of the repository, sorted by name; none, with the error logged, when they cannot be
	 * read.
	 */
	public List<RepositoryUser> getUsers(Repository repository) {
		try {
			String repoUrl = repository.getJFSRepository().getJfsRepository().getUrlString();
			// Reads the full /users feed with no Accept header. Non-IO parse errors are logged
			// inside parseGetUserData, and the users parsed before them are returned.
			RestResponse response = CachingRRCRestClient.INSTANCE.performGet(repository.getJFSRepository().getJfsRepository(), repoUrl + "/users", null); //$NON-NLS-1$
			return parseGetUserData(response, repository);
		} catch (IOException e) {
			RDMPlatform.log("com.ibm.rdm.repository.client", e); //$NON-NLS-1$
			return new ArrayList<RepositoryUser>();
		}
	}

	/**
	 * Returns the last path segment of the id, percent-decoded, so "a/users/j%20doe" gives "j
	 * doe". A null id gives "".
	 */
	public String getShortUserId(String userId) {
		if(userId == null) {
			return "";  //$NON-NLS-1$
		}
		URI uri = URI.createURI(userId);
		return URI.decode(uri.lastSegment());
	}

	public void clearUserCache(Repository repository) {
		userCache.clearUsersFor(repository);
	}
	
	/**
	 * Pairs a cached user with its last-modified date; only UserCache.createEntry builds one.
	 */
	static class UserCacheEntry {
		RepositoryUser repositoryUser;
		Date lastModified;

		UserCacheEntry(RepositoryUser repositoryUser, Date lastModified) {
			super();
			this.repositoryUser = repositoryUser;
			this.lastModified = lastModified;
		}

		public URL getURL(){
			return repositoryUser.getURL();
		}
	}

	/**
	 * Finds the repository that owns the entry's URL and looks up the last modifier there,
	 * returning that user's display name. If the URL, the repository or the user cannot be found,
	 * the raw user id is returned, and it is null when the entry has no modifier.
	 */
	public String getLastModifiedByUserName(Entry entry) {
		URL url = entry.getUrl();
		User user = entry.getProperty(ResourceProperties.LAST_MODIFIED_BY);
		String userId = (user != null) ? user.getUserId() : null;

		if(url != null) {
			com.ibm.rdm.repository.client.Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
			if(repo != null) {
				RepositoryUser repoUser = (userId == null) ? null : getUser(repo, userId);
				if(repoUser != null) {
					return repoUser.getName();
				}
			}
		}

		return userId;
	}
	
	public String getMimeTypeWithoutEncoding(RestResponse response) {
		final String CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$
		// The header is looked up by the exact key "Content-Type".
		final String mime = response.getResponseHeaders().get(CONTENT_TYPE);
		
		// Cuts the value at the first semicolon, so "text/xml; charset=UTF-8" gives "text/xml". A
		// space before the semicolon would be kept.
		final int indexOf = mime.indexOf(';');
		return -1 == indexOf ? 
			      mime : 
			      mime.substring(0, indexOf);
	}
	
	/**
	 * Prefixed element names that the parser compares against qName; a feed using other prefixes
	 * would match none of them.
	 */
	public static final String ENTRY = "atom:entry"; //$NON-NLS-1$
	public static final String LINK = "atom:link"; //$NON-NLS-1$
	public static final String ID = "atom:id"; //$NON-NLS-1$
	public static final String NAME = "foaf:name"; //$NON-NLS-1$
	public static final String EMAIL = "foaf:mbox"; //$NON-NLS-1$
	public static final String IMAGE = "foaf:img"; //$NON-NLS-1$
	
	public static final String USER_EMAIL_REL = "http://galbenia.net/xmlns/project/v0.6#email"; //$NON-NLS-1$
	public static final String USER_PHOTO_REL = "http://galbenia.net/xmlns/project/v0.6#photo"; //$NON-NLS-1$
	public static final String USER_TEAM_REL = "http://galbenia.net/xmlns/project/v0.6#team"; //$NON-NLS-1$
	/**
	 * Link rel that the parser treats as project membership; the link's href is added to the
	 * user's project areas.
	 */
	public static final String USER_PROJECT_REL = "http://galbenia.net/xmlns/project/v0.6#project"; //$NON-NLS-1$
	
	public static final String HREF = "href"; //$NON-NLS-1$
	public static final String REL = "rel"; //$NON-NLS-1$
	public static final String TITLE = "title"; //$NON-NLS-1$
	
	/**
	 * Link rel whose href the parser stores as the user's id path, the source of both the user id
	 * and the userCache key.
	 */
	public static final String SELF = "self"; //$NON-NLS-1$
	
	// info to pull from atom:entry
	public static final String UPDATED = "updated"; //$NON-NLS-1$
	public static final String CREATED = "created"; //$NON-NLS-1$
}
