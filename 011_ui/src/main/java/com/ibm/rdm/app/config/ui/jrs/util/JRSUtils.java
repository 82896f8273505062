/*
 * Provides helpers for setting up a repository: Atom and XML request templates with placeholders
 * filled by formatString, lookup or registration of the CONFIG repository, UTF-8 streams for
 * request bodies, a SAX FeedHandler that gathers entry ids from a feed, and builders for DB2 and
 * Oracle location strings. Feed ids are collected across parses until reset is called.
 */
package com.ibm.rdm.app.config.ui.jrs.util;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class JRSUtils {
	
	public static final String JAZZ_FEED_MIMETYPE = "application/atom+xml";
	public static final String JAZZ_SERVICE_MIMETYPE = "text/xml";
	/**
	 * Both the title and the id receive the single value that formatString puts in place of <{0}>.
	 */
	public static final String CREATE_PROJECT = "<?xml version=\"1.0\"?><entry><title><{0}></title><id><{0}></id></entry>";
	/**
	 * <{0}> fills the project path and <{1}> fills the user path, so the two-placeholder
	 * formatString is needed.
	 */
	public static final String ASSIGN_ADMINISTRATOR_ROLE = "<?xml version=\"1.0\" ?><entry xmlns=\"http://www.w3.org/2005/Atom\"><title> Role Assignment </title><link rel=\"http://galbenia.net/xmlns/project/v0.6#role\" href=\"/jazz/projects/<{0}>/roles/Administrator\"/><link rel=\"http://galbenia.net/xmlns/project/v0.6#user\" href=\"/jazz/users/<{1}>\"/></entry>";
	/**
	 * The {1} tokens here have no angle brackets, so formatString's <{1}> pattern does not match
	 * them.
	 */
	public static final String CREATE_RESOURCES_COLLECTION = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:jrs=\"http://galbenia.net/xmlns/v0.6\"><id/><updated/><title>Resources</title><jrs:memberNamingPolicy scheme=\"serial-number\"> <jrs:entryPath>{1}</jrs:entryPath><jrs:mediaPath>rrc{1}</jrs:mediaPath><jrs:clashPolicy scheme=\"unique-suffix\"/></jrs:memberNamingPolicy><jrs:jurisdictionManagement scheme=\"multiple\"/></feed>";
	public static final String CREATE_PROJECTRESOURCES_COLLECTION = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:jrs=\"http://galbenia.net/xmlns/v0.6\"><id/><updated/><title>ProjectResources</title><jrs:memberNamingPolicy scheme=\"serial-number\"> <jrs:entryPath>projres{1}</jrs:entryPath><jrs:mediaPath>{1}</jrs:mediaPath><jrs:clashPolicy scheme=\"unique-suffix\"/></jrs:memberNamingPolicy><jrs:jurisdictionManagement scheme=\"multiple\"/></feed>";
	public static final String CREATE_SERVICEDOCUMENT = "<?xml version=\"1.0\" encoding=\"utf-8\"?><service xmlns=\"http://www.w3.org/2007/app\" xmlns:atom=\"http://www.w3.org/2005/Atom\"><workspace><atom:title>Projects</atom:title></workspace></service>";
	
	/**
	 * The regex consumes the angle brackets around {0}, so formatString("<id><{0}></id>", "p1")
	 * gives "<id>p1</id>"; the placeholder is a regex replacement, so a $ or backslash in it is
	 * treated specially.
	 */
	public static String formatString(String string, String placeholder) {	
		return string.replaceAll("\\<\\{0\\}\\>", placeholder);
	}	
	
	/**
	 * Runs after the {0} pass, so a first value that contains <{1}> is itself replaced by the
	 * second value.
	 */
	public static String formatString(String string, String placeholder1, String placeholder2) {		
		return formatString(string, placeholder1).replaceAll("\\<\\{1\\}\\>",placeholder2);
	}

	/**
	 * The repository registered as "CONFIG"; when none is, one for the server URL, user and
	 * password is registered (as the configuration wizard does).
	 */
	public static Repository getConfigRepository(String serverUrl, String user, String password) throws MalformedURLException {
		// An existing CONFIG repository is returned as is, and the given URL, user and password
		// are ignored.
		Repository repository = RepositoryList.getInstance().getRepository("CONFIG"); //$NON-NLS-1$
		if (repository == null) {
			// A malformed serverUrl throws here, before anything is registered.
			repository = Factory.createRepository("CONFIG", user, new URL(serverUrl)); //$NON-NLS-1$
			repository.setPassword(password);
			repository.setVersionCompatible(true);
			// Once registered, later calls return this same instance.
			RepositoryList.getInstance().addRepository(repository);
		}
		return repository;
	}

	public static InputStream getStream(String string){
		
		try {
			// Every Java platform must support UTF-8, so the null branch is not expected to run.
			return new ByteArrayInputStream(string.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	/**
	 * Collects the text of id elements nested in entry elements; a feed-level id outside any entry
	 * is skipped because lookForId is only true between an entry's start and end.
	 */
	public static class FeedHandler extends DefaultHandler { 
		
		public static final String ENTRY = "entry";
		public static final String ID = "id";
		public static final String COLLECTION = "collection";
		
		private boolean lookForId;
		private boolean getId;
		private ArrayList<String> ids = new ArrayList<String>();	

		public void characters(char[] ch, int start, int length) throws SAXException {
			if (getId) {
				// A parser may split one id's text across several calls, and each piece is then
				// added as a separate item.
				ids.add(new String(ch, start, length));				
			}
	    }
		
		public void endElement (String uri, String localName, String name) throws SAXException {			
			if (name.equals(ENTRY)){
				lookForId = false;				
	        } else if (name.equals(ID) && lookForId) {
	        	getId = false;
	        }         
	    }
		
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			
			if (name.equals(ENTRY)){
				lookForId = true;				
	        } else if (name.equals(ID) && lookForId) {
	        	getId = true;
	        }    
			
        }
		
		/**
		 * Returns the live list, which keeps growing until reset is called.
		 */
		public ArrayList<String> getIds(){
			return this.ids;			
		}
		
		/**
		 * Does a linear scan with exact, case-sensitive matching.
		 */
		public boolean doesIdExist(String id){
			
			for (String i: ids){
				if (i.equals(id))
					return true;
			}		
			return false;
		}

		/**
		 * Clears the ids and both flags so the same handler can parse another feed.
		 */
		public void reset() {
			ids.clear();
			lookForId = false;
			getId = false;			
		}
	}
	
	public static String getDB2LocationPropertyValue(String db2Server, String port, String alias, String user){
		
		// The literal {password} token is left in place; ("db", "50000", "JTS", "u") gives
		// "//db:50000/JTS:fullyMaterializeLobData=false;user=u;password={password};".
		String location = "//" + db2Server + ":"+ port + "/"+ alias + ":fullyMaterializeLobData=false;"+ "user=" + user +";password={password};";
		return location;
	}
	
	public static String getORALocationPropertyValue(String oraServer, String port, String netService, String user){
		
		// For example, ("ora", "1521", "orcl", "u") gives "thin:u/{password}@//ora:1521/orcl".
		return "thin:" + user + "/{password}@//" + oraServer + ":"+ port + "/"+ netService;
	}
}
