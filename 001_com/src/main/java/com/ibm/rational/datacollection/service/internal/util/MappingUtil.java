/*
 * Reads Turtle mapping text into a set of prefix declarations and a map from each resource URI to
 * the raw text of its statement body, and can join them back into one Turtle document. The public
 * addTTL methods first parse the whole source with Jena to reject bad syntax, then read it again
 * line by line: lines starting with '@' go to the shared PrefixCollection, a line starting with
 * '<' begins a resource, and a line ending in '.' that commentPattern does not match closes its
 * body. The static helpers convert between Jena models, RDF/JSON objects and ResourceGroup
 * objects, passing passwords through AES encoding or decoding on the way. The instance state
 * (prefixCollection and mapping) is shared by addTTL, addResource, addMapping and
 * getAllMappingResources.
 */
package com.ibm.rational.datacollection.service.internal.util;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.tdb.TDB;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.Parameter;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.Transformation;
import com.ibm.rational.datacollection.model.exception.ModelException;
import com.ibm.rational.datacollection.model.mapping.MappingParser;
import com.ibm.rational.datacollection.model.utils.CrytographerUtil;
import com.ibm.rational.datacollection.model.utils.ModelUtil;
import com.ibm.rational.datacollection.model.utils.RDFUtil;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EntityUtils;

/**
 * Instances gather prefixes and bodies across calls; since mapping is a HashMap keyed by URI, a
 * later body for the same resource replaces the earlier one.
 */
public class MappingUtil {

	/**
	 * Prefix declarations in a normalized form, so the same declaration written with different
	 * spacing or case is kept once.
	 */
	protected PrefixCollection prefixCollection = new PrefixCollection();
	/**
	 * For addTTL the key is the subject URI with its angle brackets removed; the value is the body
	 * text after the subject, up to and including the line that ends in '.'.
	 */
	protected Map<String, String> mapping = new HashMap<String, String>();
	/**
	 * Base put in front of the path segment of each namespace that prepareReferenceUri rewrites;
	 * only the one-argument constructor sets it.
	 */
	protected String frontSidePath = null;

	/**
	 * Finds ';', '.', '"' or '[' followed by optional spaces and '#', which marks a trailing
	 * comment. A line such as "ex:p ex:o ; # see x." ends in '.', but this match keeps the body
	 * open.
	 */
	protected Pattern commentPattern = Pattern.compile("[;\\.\\\"\\[]\\s*#", Pattern.CASE_INSENSITIVE);

	public MappingUtil(){}
	
	public MappingUtil(String frontSidePath) {
		this.frontSidePath = frontSidePath;
	}
	
	public PrefixCollection getPrefixCollection() {
		return this.prefixCollection;
	}

	public Map<String, String> getMapping() {
		return this.mapping;
	}

	/**
	 * Prefixes go through addPrefix, so they are normalized and deduplicated again; body entries
	 * whose key already exists replace this instance's entries.
	 */
	public void addMapping(MappingUtil mappingUtil) {
		PrefixCollection newPrefixCollection = mappingUtil.getPrefixCollection();
		Map<String, String> newMapping = mappingUtil.getMapping();

		// add prefix
		for (String prefix : newPrefixCollection.getPrefixes()) {
			this.prefixCollection.addPrefix(prefix);
		}
		
		// add mapping
		this.mapping.putAll(newMapping);
	}
	
	@SuppressWarnings("resource")
	private void validateTTL(File ttl) throws GeneralException{
		FileInputStream fis = null;
		try {
		    fis = new FileInputStream(ttl);
		    convertRDFInputStream2JSONEntity(fis);
		}catch(IOException ie){
			throw new ModelException("RESOURCEGROUP_UTIL_TTL_IO_ERROR", ie, ttl.getName());
		}catch (JenaException je) {
			throw new ModelException("RESOURCEGROUP_UTIL_TTL_JENA_ERROR", ttl.getName(), je.getMessage());
		}finally{
			try {
			   if(fis!=null)
				   fis.close();
			} catch (IOException ie) {
			   ie.fillInStackTrace();
			}
		}
	}
	
	@SuppressWarnings("resource")
	private void validateTTL(URL ttl) throws GeneralException{
		InputStream inputStream = null;
		try {
			inputStream = ttl.openStream();
		    convertRDFInputStream2JSONEntity(inputStream);
		}catch(IOException ie){
			throw new ModelException("RESOURCEGROUP_UTIL_TTL_IO_ERROR", ie, ttl.toString());
		}catch (JenaException je) {
			throw new ModelException("RESOURCEGROUP_UTIL_TTL_JENA_ERROR", ttl.toString(), je.getMessage());
		}finally{
			try {
			   if(inputStream != null)
				   inputStream.close();
			} catch (IOException ie) {
				ie.fillInStackTrace();
			}
		}
	}
	
	/**
	 * Validation runs before the exists check, so a missing file throws the IO ModelException from
	 * validateTTL and does not return false. Any exception thrown while scanning is turned into
	 * false.
	 */
	public boolean addTTL(File ttl) throws GeneralException {
		validateTTL(ttl);
		BufferedReader bufferedReader = null;
		try {
			if (!ttl.exists())
				return false;
			
			bufferedReader    = new BufferedReader(new FileReader(ttl));
			// Bodies stored before a scanning failure stay in mapping.
			return addTTL (bufferedReader);
		} catch (Exception e) {
			return false;
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * If the second open of the URL fails, or scanning fails, the method returns false; only
	 * errors from validation are thrown.
	 */
	public boolean addTTL(URL ttl) throws GeneralException {
		validateTTL(ttl);
		InputStream stream = null;
		BufferedReader bufferedReader = null;
		try {
			stream = ttl.openStream();
			bufferedReader = new BufferedReader(new InputStreamReader(stream));
			return addTTL(bufferedReader);
		} catch (Exception e) {
			return false;
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			if (stream != null){
				try {
					stream.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Works in two phases. The first loop skips blank lines, collects '@' prefix lines and stops
	 * at the first line starting with '<'; it ignores every other line. content stays null only
	 * when the reader gives no lines at all.
	 */
	private boolean addTTL(BufferedReader bufferedReader) throws IOException {
		String line;
		String content = null;
		while ((line = bufferedReader.readLine()) != null) {
			content = line.trim();
			if (content.isEmpty()) { // skip empty line
			    continue;
			}
			if (content.startsWith("@")) { // handle prefix
				this.prefixCollection.addPrefix(content);
			    continue;
			}
			if (content.startsWith("<")) { // resource node
			    break;
			} else { // skip unknown format
			    continue;
			}
		}
		if (content != null) {
			// The text after the last '>' of the subject line starts the body: "<rg1> a dcc:X ;"
			// gives the name "<rg1>" and the body " a dcc:X ;".
			StringBuilder body = new StringBuilder(content.substring(content.lastIndexOf(">") + 1));
			// Only this first subject is rewritten by itself; every later line is rewritten at the
			// next step before it is trimmed, so later names and bodies also carry rewritten URIs.
			String name = prepareReferenceUri(content.substring(0, content.lastIndexOf(">") + 1));
			while ((line = bufferedReader.readLine()) != null) {
				line = prepareReferenceUri(line);
				content = line.trim();
				// Whole-line '#' comments are skipped only here; in the prefix phase they are
				// dropped as unknown lines anyway.
				if (content.isEmpty() || content.startsWith("#")) { // skip empty line or comments
					continue;
				}
				// A new subject is accepted only after the previous body has closed; a line
				// starting with '<' in the middle of a body is appended as a continuation line.
				if (content.startsWith("<") && body.length() == 0) { // new resource node
					name = content.substring(0, content.lastIndexOf(">") + 1);
					body = new StringBuilder(content.substring(content.lastIndexOf(">") + 1));
				} else if (content.endsWith(".") && !commentPattern.matcher(content).find()) { // resource complete
					body.append(new StringBuilder("\n").append(line).toString());
					this.mapping.put(getResourceUri(name), body.toString());
					body = new StringBuilder();
					continue;
				} else { // resource body not complete, continue append
					// The first continuation line after a closed resource that does not start with
					// '<' opens a body with no subject and no leading newline. That body is later
					// stored under the previous name.
					if (body.length() == 0) {
						body.append(line);
						continue;
					} 
					      
					body.append(new StringBuilder("\n").append(line).toString());
				}
			}
		}
		
		// Only bodies closed by a terminator line are stored; a body still open at end of input is
		// dropped.
		return true;
	}

	/**
	 * Scans like addTTL, but stores every completed body under the caller's uri, so when there are
	 * several subjects only the last completed body remains. It does not rewrite references or
	 * skip '#' lines. Any exception gives false, and closing the wrapping reader also closes in.
	 */
	public boolean addResource(Reader in, String uri) {
		BufferedReader bufferedReader = null;
		String content = null;
		try {
			bufferedReader = new BufferedReader(in);
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				content = line.trim();
				if (content.isEmpty()) { // skip empty line
					continue;
				}
				if (content.startsWith("@")) { // handle prefix
					prefixCollection.addPrefix(content);
					continue;
				}
				if (content.startsWith("<")) { // resource node
					break;
				} else // skip unknown format				
					continue;


			}
			if (content != null) {
				String body = content.substring(content.lastIndexOf(">") + 1);
				while ((line = bufferedReader.readLine()) != null) {
					content = line.trim();
					if (content.isEmpty()) { // skip empty line
						continue;
					}
					if (content.endsWith(".") && !commentPattern.matcher(content).find()) { // resource complete
						body += new StringBuilder("\n").append(line).toString();
						// Each terminator line overwrites the entry for uri.
						mapping.put(uri, body);
						body = "";
					} else { // resource body not complete, continue append
						if (body.isEmpty()) {
							body = line;
							continue;
						} 
						
						body += new StringBuilder("\n").append(line).toString();
					}
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Writes the prefixes first, then each entry as a blank line, "<uri>" and its body. The body's
	 * first line keeps the text that followed the subject, for example " a dcc:X ;". Resource
	 * order follows HashMap iteration and is not fixed.
	 */
	public String getAllMappingResources() {
		StringBuilder sb = new StringBuilder();
		sb.append(prefixCollection.getContent());
		for (String mappingResource : mapping.keySet()) {
			sb.append("\n\n<");
			sb.append(mappingResource);
			sb.append(">\n");
			sb.append(mapping.get(mappingResource));
		}
		return sb.toString();
	}

	/**
	 * Takes the part after the last '/' once the brackets are removed: "<a/b/c>" gives "c". Input
	 * without '/' comes back whole, because lastIndexOf returns -1.
	 */
	public static String getResourceName(String uri) {
		String result = getResourceUri(uri);
		return result.substring(result.lastIndexOf("/")+1);
	}

	/**
	 * "<a/b/c>" gives "a/b". Input without '/' makes substring(0, -1) throw
	 * StringIndexOutOfBoundsException.
	 */
	public static String getResourceStorageArea(String uri) {
		String result = getResourceUri(uri);
		return result.substring(0, result.lastIndexOf("/"));
	}

	/**
	 * Removes every angle bracket in the string, not only those at its ends.
	 */
	public static String getResourceUri(String content) {
		return  content.trim().replaceAll("<", "").replaceAll(">", "");
	}

	/**
	 * Fills in only the first empty relative reference "<>". Because replaceFirst reads the
	 * replacement as a regex replacement, a '$' or '\' in resourceUri is treated specially.
	 */
	public static String prepareRDFResource(String rdf, String resourceUri) {
		return rdf.replaceFirst("<>", new StringBuilder("<").append(resourceUri).append(">").toString());
	}

	/**
	 * Turns each listed "namespace#id" form into frontSidePath plus a type segment and '/', so the
	 * fragment id becomes a path segment: resourceGroup#abc becomes frontSidePath +
	 * "resourceGroup/abc".
	 */
	protected String prepareReferenceUri(String content) {
		return content.replaceAll("http://galbenia.net/ns/dcc/baseResourceGroup#", frontSidePath + "baseResourceGroup/")
					  .replaceAll("http://galbenia.net/ns/dcc/resourceGroup#", frontSidePath + "resourceGroup/")
					  .replaceAll("http://galbenia.net/ns/dcc/ODSTableMap#", frontSidePath + "ODSTableMap/")
					  .replaceAll("http://galbenia.net/ns/dcc/mapGroup#", frontSidePath + "mapGroup/")
					  .replaceAll("http://galbenia.net/ns/dcc/tableInfo#", frontSidePath + "tableInfo/")
					  .replaceAll("http://galbenia.net/ns/dcc/DBInfo#", frontSidePath + "DBInfo/")
					  .replaceAll("http://galbenia.net/ns/dcc/resourceInfo#", frontSidePath + "resourceInfo/")
					  .replaceAll("http://galbenia.net/ns/dcc/dimensionTableMap#", frontSidePath + "dimensionTableMap/")
					  .replaceAll("http://galbenia.net/ns/dcc/pureSQL#", frontSidePath + "pureSQL/")
					  .replaceAll("http://galbenia.net/ns/dcc/factTableMap#", frontSidePath + "factTableMap/")
					  .replaceAll("http://galbenia.net/ns/dcc/historyTableMap#", frontSidePath + "historyTableMap/");
	}

	/**
	 * Reads the stream as Turtle with an empty base URI into a new default model.
	 */
	public static RdfJsonEntity convertRDFInputStream2JSONEntity(InputStream rdf) throws IOException {
		Model model = ModelFactory.createDefaultModel();
		Model result = model.read(rdf, "", "TTL");
		return convertRDFModel2JSONEntity(result);
	}
	
	public static RdfJsonEntity convertRDFReader2JSONEntity(Reader rdf) throws IOException {
		Model model = ModelFactory.createDefaultModel();
		Model result = model.read(rdf, "", "TTL");
		return convertRDFModel2JSONEntity(result);
	}
	
	/**
	 * Wraps the model in an RdfJsonEntity whose content type is JSON; the other arguments are
	 * null.
	 */
	public static RdfJsonEntity convertRDFModel2JSONEntity(Model model) throws IOException {
		return new RdfJsonEntity( model, null, "application/json", null);
	}
	
	@SuppressWarnings("unused")
	public static JSONObject convertRDFInputStream2JSONObject(InputStream rdf) throws IOException {
		RdfJsonEntity entity   = convertRDFInputStream2JSONEntity(rdf);
		String jsonStr         = EntityUtils.toString(entity,"UTF-8");
	    JSONObject jsonObj     = JSONObject.parse(new StringReader(jsonStr));
	    return  jsonObj;
	}
	
	@SuppressWarnings("unused")
	public static JSONObject convertRDFReader2JSONObject(Reader rdf) throws IOException {
		Model model = ModelFactory.createDefaultModel();
		Model result = model.read(rdf, "", "TTL");
		return convertRDFModel2JSONObject(result);
	}
	
	@SuppressWarnings("unused")
	public static JSONObject convertRDFModel2JSONObject(Model model) throws IOException {
		RdfJsonEntity entity   = convertRDFModel2JSONEntity(model);
		String jsonStr         = EntityUtils.toString(entity,"UTF-8");
		JSONObject jsonObj     = JSONObject.parse(new StringReader(jsonStr));
		for(String key : jsonObj.keySet()){
			Object value  = jsonObj.get(key);
			if(value instanceof JSONObject){
				JSONObject internalObj = (JSONObject)value;
				prepareFields(internalObj, false);

			}
		}
		return  jsonObj;
	}
	
	/**
	 * Encodes passwords and moves the named subject, meaning a key that is neither empty nor
	 * starts with "_:", under the empty key, so that it is written as the relative subject "<>".
	 * If there are several named keys, the last one iterated wins. It then builds a Jena model,
	 * sets the prefixes and returns it as Turtle.
	 */
	public static RDFEntity convertJSONObject2RDFEntity(JSONObject jsonObj) throws IOException{
		String id = "";
		for(String key : jsonObj.keySet()){
		    Object value = jsonObj.get(key);
		    if(! (key.startsWith("_:") || key.isEmpty())){
		        id = key;
		    }
			if(value instanceof JSONObject){
				JSONObject internalObj = (JSONObject)value;
				prepareFields(internalObj, true);

			}
		}
		// Keys are left unchanged when every key is a blank node or empty.
		if(id.isEmpty()==false){
		    Object value = jsonObj.get(id);
		    jsonObj.remove(id);
		    jsonObj.put("", value);
		}
		JSONEntity jsonentity = JSONEntity.createJSONEntity(jsonObj);
		Model model      = jsonentity.getModel();
		// The false argument requests Jena's write lock, which is held while the prefixes are set
		// and the model is synced.
		model.enterCriticalSection(false);
		model.setNsPrefixes(StorageInitializer.MODEL_PREFIX);
		TDB.sync(model);
		model.leaveCriticalSection();
		RDFEntity rdfentity   = RDFEntity.createRDFEntity(model, null, "application/x-turtle");
		return rdfentity;
	}
	
	@SuppressWarnings("resource")
	public static JSONObject getResourceMainJSONObject(JSONObject resource) {
		JSONObject mainObj = null;
		for (JSONObject value : resource.values()) {
			if (value.get("http://www.w3.org/1999/02/22-rdf-syntax-ns#type") != null) {
				mainObj = value;
				break;
			}
		}
		return mainObj;
	}
	
	/**
	 * Follows the blank-node id held in the main node's authentication configuration property;
	 * returns null when that property is missing or no node has that id. mainPart must not be
	 * null.
	 */
	public static JSONObject getResourceAuthJSONObject(JSONObject resource, JSONObject mainPart) {
		JSONObject authPart = null;
		String nodeId       = getValue(mainPart, "http://galbenia.net/ns/dcc#authenticationConfiguration");
		if (nodeId != null) {
			authPart = (JSONObject) resource.get(nodeId);
		}
		return authPart;
	}
	
	@SuppressWarnings("resource")
	public static void addParameters(JSONObject resource, JSONObject mainPart, List<Parameter> parameters) throws ModelException{
		JSONArray nodes = (JSONArray) mainPart.get("http://galbenia.net/ns/dcc#parameter");
		if (nodes != null) { // parse parameter list
			for (JSONObject ref : nodes) {
				String nodeId = (String)ref.get("value");
				if (nodeId != null) {
					JSONObject parameterPart = (JSONObject)resource.get(nodeId);
					if (parameterPart != null) {
						String name           = getValue(parameterPart, "http://galbenia.net/ns/dcc#name");
						String value          = getValue(parameterPart, "http://galbenia.net/ns/dcc#value");
						String localTransform = getValue(parameterPart, "http://galbenia.net/ns/dcc#localTransform");
						MappingParser.parseParameters(parameters, name, value, localTransform);
					}
				}
			}
		}
	}
	
	@SuppressWarnings("resource")
	public static JSONObject insertRepoId(JSONObject resource, String repoId) {
		if(repoId!=null){
			JSONObject mainPart = getResourceMainJSONObject(resource);
			mainPart.put("http://galbenia.net/ns/dcc#repoID", createLiteralProperty(repoId));
		}
		return resource;
	}
	
	/**
	 * Each field is the first value of its property and is null when the property is missing.
	 * Boolean.parseBoolean(null) is false, so a missing enabled or supportQuery means false. The
	 * base group is built from only the last path segment of its URI.
	 */
	public static ResourceGroup convertJSONObject2ResourceGroup(JSONObject resource, String name) throws ModelException {
		JSONObject mainPart     = getResourceMainJSONObject(resource);
		JSONObject authPart     = getResourceAuthJSONObject(resource, mainPart);
		String baseResourceGroupName = getResourceName(getValue(mainPart, "http://galbenia.net/ns/dcc#baseResourceGroup"));
		String enabled          = getValue(mainPart, "http://galbenia.net/ns/dcc#enabled");
		String supportFields    = getValue(mainPart, "http://galbenia.net/ns/dcc#supportQuery");
		String type             = getValue(mainPart, "http://galbenia.net/ns/dcc#resourceGroupType");
		String title            = getValue(mainPart, "http://purl.org/dc/terms/title");
		String url              = getValue(mainPart, "http://galbenia.net/ns/dcc#baseURL");
		String authType         = getValue(authPart, "http://galbenia.net/ns/dcc#authenticationType");
		String user             = getValue(authPart, "http://galbenia.net/ns/dcc#username");
		String password         = getValue(authPart, "http://galbenia.net/ns/dcc#password");
		String version			= getValue(mainPart, "http://galbenia.net/ns/dcc#version");
		String repoID			= getValue(mainPart, "http://galbenia.net/ns/dcc#repoID");
		String dbType			= getValue(mainPart, "http://galbenia.net/ns/dcc#dbType");
		String loadType			= getValue(mainPart, "http://galbenia.net/ns/dcc#loadType");
		String modifiedSince	= getValue(mainPart, "http://galbenia.net/ns/dcc#modifiedSince");

		ResourceGroup resourceGroup = ModelUtil.createResourceGroup(name, Boolean.parseBoolean(enabled), Boolean.parseBoolean(supportFields),
				                          RDFUtil.getAuthTypeFromString(authType), RDFUtil.getRGTypeFromString(type), RDFUtil.getDBTypeFromString(dbType), 
				                          title, url, user, password, version, repoID, loadType, modifiedSince);
		List<Parameter> parameters = resourceGroup.getParameters();
		addParameters(resource, mainPart, parameters);

		BaseResourceGroup baseResourceGroup = ModelUtil.createBaseResourceGroup(baseResourceGroupName, null);
		resourceGroup.setBaseResourceGroup(baseResourceGroup);
		return resourceGroup;
	}
	
	// set rg attribute
	public static JSONObject convertResourceGroup2JSONObject(ResourceGroup rg, String baseResourceGroupUrl) {
		JSONObject rgJson = new JSONObject();
		JSONObject mainPart  = new JSONObject();
		rgJson.put("", mainPart);
		
		addJsonAttribute(mainPart, "http://www.w3.org/1999/02/22-rdf-syntax-ns#type",       "uri", "http://galbenia.net/ns/dcc#ResourceGroup");
		addJsonAttribute(mainPart, "http://purl.org/dc/terms/title",                                          "literal", rg.getTitle());
		// A null type, or a type not handled by the switch, leaves rgType null, so the property is
		// left out.
		String rgType = null;
		if(rg.getType()!=null){
			switch(rg.getType()){
			case DATASERVICE:{
				rgType = "http://galbenia.net/ns/dcc#DataService";
				break;
			}
			case DB:{
				rgType = "http://galbenia.net/ns/dcc#RDB";
			}
			}
		}
		
		String dbType = null;
		if(rg.getDBType()!=null){
			switch(rg.getDBType()){
			case DB2:{
				dbType="http://galbenia.net/ns/dcc#DB2";
				break;
			}
			case ORACLE:{
				dbType="http://galbenia.net/ns/dcc#Oracle";
				break;
			}
			case SQLSERVER:{
				dbType="http://galbenia.net/ns/dcc#SQLServer";
				break;
			}
			case DB2I:{
				dbType="http://galbenia.net/ns/dcc#DB2i";
				break;
			}
			case DB2Z:{
				dbType="http://galbenia.net/ns/dcc#DB2z";
				break;
			}
			case DERBY:{
				dbType="http://galbenia.net/ns/dcc#Derby";
				break;
			}
			case DERBYCLIENT:{
				dbType="http://galbenia.net/ns/dcc#DerbyClient";
				break;
			}
			}
		}
		
		addJsonAttribute(mainPart, "http://galbenia.net/ns/dcc#resourceGroupType",               "literal", rgType);
		addJsonAttribute(mainPart, "http://galbenia.net/ns/dcc#baseURL",                                         "literal", rg.getURL());
		addJsonAttribute(mainPart, "http://galbenia.net/ns/dcc#baseResourceGroup",            "uri", baseResourceGroupUrl);
		addJsonAttribute(mainPart, "http://galbenia.net/ns/dcc#enabled",                                          "literal", rg.isEnable()? "true" : "false");
		addJsonAttribute(mainPart, "http://galbenia.net/ns/dcc#dbType",					  									 "literal", dbType);
		addJsonAttribute(mainPart, "http://galbenia.net/ns/dcc#loadType",			  			  				     "literal", rg.getLoadType());
		addJsonAttribute(mainPart, "http://galbenia.net/ns/dcc#version",			      						    "literal", rg.getVersion());
		addJsonAttribute(mainPart, "http://galbenia.net/ns/dcc#supportQuery",                                                "literal", String.valueOf(rg.isSupportQuery()));
		
		JSONObject authPart  = new JSONObject();
		// The id is random, so converting the same group twice gives different blank-node ids.
		String nodeId       =  new StringBuilder("_:").append(UUID.randomUUID()).toString();
		addJsonAttribute(mainPart, "http://galbenia.net/ns/dcc#authenticationConfiguration",      "bnode",   nodeId);
		rgJson.put(nodeId, authPart);

		addJsonAttribute(authPart, "http://galbenia.net/ns/dcc#password",                                      "literal",  rg.getPassword());
		addJsonAttribute(authPart, "http://galbenia.net/ns/dcc#username",                                       "literal",  rg.getUser());

		String authType = null;
		if(rg.getAuthType()!=null){
			switch(rg.getAuthType()){
			case BASIC:{
				authType = "http://galbenia.net/ns/dcc#BasicAuthentication";
				break;
			} 
			case JFS:{
				authType = "http://galbenia.net/ns/dcc#JFSAuthentication";
				break;
			}
			case JSA: {
				authType = "http://galbenia.net/ns/dcc#JSAAuthentication";
				break;
			}

			case JDBC: {
				authType = "http://galbenia.net/ns/dcc#JDBCAuthentication";
				break;
			}
			}
		}
		
		addJsonAttribute(authPart, "http://galbenia.net/ns/dcc#authenticationType",            "literal", authType);

		// parameter
		if(!rg.getParameters().isEmpty()){
			JSONArray parameterArray     = new JSONArray();
			mainPart.put("http://galbenia.net/ns/dcc#parameter", parameterArray);
			
			for (Parameter param : rg.getParameters()) {
				
				String paramNodeId = new StringBuilder("_:").append(UUID.randomUUID()).toString();
				JSONObject parameterBNode = new JSONObject();
				parameterBNode.put("type", "bnode");
				parameterBNode.put("value", paramNodeId);
				parameterArray.add(parameterBNode);
				
				JSONObject parameterNode = new JSONObject();
				rgJson.put(paramNodeId, parameterNode);
				

				addJsonAttribute(parameterNode, "http://galbenia.net/ns/dcc#name",                                                             "literal", param.getName());
				Transformation transformation = param.getTransformation();
				Object value  = param.getValue();
				// A value takes precedence over a transformation.
				if (value != null) {
					addJsonAttribute(parameterNode, "http://galbenia.net/ns/dcc#value",                                                    "literal", value.toString());
				} else if (transformation != null) {
					// Statement "concat" with referObjs [a, b] gives "concat('a', 'b')"; with no
					// referObjs, only the statement is written.
					String transformString = transformation.getStatement();
					if (!transformation.getReferObjs().isEmpty()) {
						transformString += '(';
						for (int i=0; i<transformation.getReferObjs().size(); i++) {
							Object obj  = transformation.getReferObjs().get(i);
							transformString += '\'' + obj.toString() + '\'';
							if (i != transformation.getReferObjs().size() - 1) {
								transformString += ", ";
							}
						}
						transformString += ')';
					}
					addJsonAttribute(parameterNode, "http://galbenia.net/ns/dcc#localTransform",                                   "literal", transformString);
				}
			}
		}
		
		return rgJson;
	}
	

	
	@SuppressWarnings("unused")
	public static String getValue(JSONObject resource, String key) {
		JSONArray array = (JSONArray)resource.get(key);
		if (array != null) {
			 Object jsonObject = array.get(0);
			 if(jsonObject!=null){
				 JSONObject jo   = (JSONObject)jsonObject;
				 Object jv       = jo.get("value");
				 String js       =jv.toString();
				 return js;
			 }
		} 
		return null;
	}
	
	/**
	 * Builds the RDF/JSON form of a property with one literal value.
	 */
	public static JSONArray createLiteralProperty(String value){
		JSONArray property =  new JSONArray();
		JSONObject obj = new JSONObject();
		obj.put("type", "literal");
		obj.put("value", value);
		property.add(obj);
		return property;
	}
	
	
	/**
	 * A null value leaves json unchanged; otherwise any existing entry for key is replaced by a
	 * single-element array.
	 */
	private static void addJsonAttribute(JSONObject json, String key, String type, String value) {
		if (value != null) {
			JSONObject literalObject  = new JSONObject();
			literalObject.put("type", type); 
			literalObject.put("value", value);
			
			JSONArray jsonArray =  new JSONArray();
			jsonArray.add(literalObject);
			json.put(key, jsonArray);
		}
	}
	
	/**
	 * Changes only the first password value, in place. If encoding or decoding throws, the
	 * original text is written back.
	 */
	private static void prepareFields(JSONObject internalObj, boolean encode){
		Object obj = internalObj.get("http://galbenia.net/ns/dcc#password");
		if(obj!=null){
			JSONArray array = (JSONArray)obj;
			JSONObject arr  = (JSONObject)array.get(0);
			String password = (String)arr.get("value");
			try {
				if (encode) {
					password = CrytographerUtil.encodeAES(password);
				} else {
					password = CrytographerUtil.decodeAES(password);
				}
			} catch (Exception e) {
				// keep the password unchanged
			}
			arr.put("value", password);
		}

	}
	
	/**
	 * content holds the normalized prefix lines joined by newlines in the order they were first
	 * added; prefixes is used to detect duplicates.
	 */
	public static class PrefixCollection {
		private Pattern prefixPattern = Pattern.compile("@prefix\\s+([^\\s]+)\\s+([^\\s]+)\\s*.", Pattern.CASE_INSENSITIVE);

		public Set<String> prefixes = new HashSet<String>();
		
		public String content = "";

		public Set<String> getPrefixes() {
			return prefixes;
		}
		
		public String getContent() {
			return content;
		}
		
		public void addPrefix(String prefix) {
			// Input that does not match the pattern unifies to null and is skipped.
			String unifiedPrefix = unifyPrefix(prefix.trim());
			if (unifiedPrefix == null || prefixes.contains(unifiedPrefix))
				return;
			prefixes.add(unifiedPrefix);
			if (!this.content.isEmpty()) {
				this.content = new StringBuilder(this.content).append("\n").append(unifiedPrefix).toString();
			} else {
				this.content = unifiedPrefix;
			}
		}
		
		/**
		 * Uses find rather than matches, so text after the declaration on the same line is
		 * ignored.
		 */
		private String unifyPrefix(String prefix) {
			String unifiedPrefix = null;
			Matcher matcher = prefixPattern.matcher(prefix.trim());
			if (matcher.find()) {
				unifiedPrefix = new StringBuilder("@prefix ").append(matcher.group(1)).append(" ").append(matcher.group(2)).append(".").toString();
			}
			return unifiedPrefix;
		}
		
	}
	
	
}
