/*
 * Collects the inputs of a deliver or compare session request as taken from the request URL and
 * body. parseActionFromRequestUrl derives the session UUID, session URL, interim results URL and
 * action from the path; both RDF parsers then look up resources by those URLs, so they need it to
 * run first. The RDF parsers add into the shared change-set set and conflict map, while the two
 * parseRequestData overloads read source, target and operation from a JSON body.
 */
package com.ibm.rdm.fronting.server.services.vvc.deliver;

import com.google.common.base.Throwables;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.ServiceParams;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.request.normaliser.json.RdfJsonConv;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.vvc.deliver.internal.RRMDeliverModel;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.service.vvc.DeliverSession;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletInputStream;

public class DeliverServiceParameters extends CoreParams
{

	private static final long serialVersionUID = 1L;

	public String getSessionUUID(){
	    return sessionUUID;
	}
	
	public void setSessionUUID(String uid){
	    sessionUUID = uid;
	}
	
	public enum DeliverAction {
		InterimResults("resources"),
		ChangeSets("");
		
		private final String actionId;

	
		DeliverAction(String name){
	        actionId = name;
	    }

	    public String getName(){
	        return actionId;
	    }

		
	}
	
	 public enum DeliverState {
		UNINITIALIZED("UNINITIALIZED"),
		INITIALIZED("INITIALIZED"),
	    PENDING("PENDING"),
	    FINISHED("FINISHED");
		
		private final String state;

	
		DeliverState(String name){
	        state = name;
	    }

	    public String getName(){
	        return state;
	    }

		
		};
	
	public DeliverState getStateOfSession() {
	    return stateOfSession;
	}
	
	private String sourceConfig;
	private String targetConfig;
	private String title;
	private DeliverSession.Type operation;
	private String sessionUrl;
	private String interrimResultsUrl;
	
	/**
	 * Starts empty and can be swapped wholesale through setModuleStructureConceptUris, so
	 * addModuleStructureConcept appends to whichever list was set last.
	 */
	private List<String> moduleStructureConceptUris=new ArrayList<String>();    
			
	private DeliverAction action;
	private String sessionUUID;
	/**
	 * Final and returned live by their getters, so entries from repeated parse calls accumulate
	 * and callers can change them directly.
	 */
	private final Set<String> selectedChangeSets= new HashSet<String>();
	private final Map<String, String> resolvedConflicts= new HashMap<String, String>();
	/**
	 * Stays null unless parseSelectedChangeSets finds a state property on the session resource.
	 */
	private DeliverState stateOfSession;

	public Map<String, String> getResolvedConflicts(){
	    return resolvedConflicts;
	}
	
	public Set<String> getSelectedChangeSets(){
	    return selectedChangeSets;
	}
	
	public String getInterrimResultsUrl() {
		return interrimResultsUrl;
	}
	
	public String getSessionUrl() {
		return sessionUrl;
	}
	

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public String getSourceConfig()
	{
		return sourceConfig;
	}
	
	public DeliverSession.Type getOperation(){
	    return operation;
	}
	
	public void setOperation(DeliverSession.Type operation){
	    this.operation = operation;
	}
	
	public void setSourceConfig(String sourceConfig)
	{
		this.sourceConfig = sourceConfig;
	}

	public String getTargetConfig()
	{
		return targetConfig;
	}
	
	public void setTargetConfig(String targetConfig)
	{
		this.targetConfig = targetConfig;
	}

	public DeliverServiceParameters() {
		super();
	}
	
	/**
	 * A null or compare operation yields false.
	 */
	public boolean getIsDeliverOperation(){
	    if (operation == DeliverSession.Type.deliver){
	    	return true;
	    }
	    return false;
	}
	
	public List<String> getModuleStructureConceptUris(){
	    return moduleStructureConceptUris;
	}
	
	public void setModuleStructureConceptUris(List<String> moduleStructureConceptUris){
	    this.moduleStructureConceptUris = moduleStructureConceptUris;
	}
	
	public boolean addModuleStructureConcept(String uri){
	    return moduleStructureConceptUris.add(uri);
	}
	
	/**
	 * The UUID is the request path segment whose index equals the segment count of the configured
	 * deliver URL. For example, if that URL splits on "/" into 5 pieces, piece 5 of the request is
	 * the UUID and piece 6 selects the action. This works only when the request URI has the same
	 * leading segment layout as the configured front-side URL.
	 */
	public void parseActionFromRequestUrl(RestParams params) {
		//Expected form: <deliver service url>/$UUID$/resources
		//change sets will have the above last segment missing
		String uri=params.getURI().stripQuery().toString();
		logger.debug("Parsing the url for UUID and the request URI is" + uri);
		
		String configUrl = ((IConfig) Activator.getInstance().getService(IConfig.class)).getRDMFrontSideURL()
				+ "/" + RRCConstants.Service.Deliver.getName();
		String []confUrlParts = configUrl.split("/");
		String []suppliedUrlParts = uri.split("/");
		int uuidSeg = confUrlParts.length;
		// With no segment past the service URL, sessionUUID and sessionUrl keep their previous
		// values, which are null on a fresh object.
		if (suppliedUrlParts.length > uuidSeg){
			sessionUUID=suppliedUrlParts[uuidSeg];
			sessionUrl=configUrl+"/"+sessionUUID;			
		}
		
		// Only a literal "resources" segment selects interim results; any other trailing segment,
		// or none, falls through to ChangeSets.
		if (suppliedUrlParts.length > uuidSeg+1){
			String specified = suppliedUrlParts[uuidSeg+1];
			if (specified.equals("resources")){
			   action=DeliverAction.InterimResults;
			   interrimResultsUrl = uri;
			}else{
				action=DeliverAction.ChangeSets;
			}
		}else{
			action=DeliverAction.ChangeSets;
		}
	}

	
	
	/**
	 * The session resource is found by getSessionUrl, so the URL must already have been parsed.
	 * DeliverState.valueOf throws IllegalArgumentException for a state name that is not one of the
	 * four constants.
	 */
	public void parseSelectedChangeSets(RestParams params) {
		
		Model rdf = RdfJsonConv.getInstance().toModel(params.getStream());
		
		Resource sessionRes = rdf.getResource(getSessionUrl());
		Statement s1 = sessionRes.getProperty(RRMDeliverModel.stateOfSession);
		if (s1!=null){
			stateOfSession = DeliverState.valueOf(s1.getString());
		}
		StmtIterator iter3 = sessionRes.listProperties(RRMDeliverModel.selectedChangesets);
		
		while (iter3.hasNext())
		{		
		    Statement stmt = iter3.nextStatement();
		    Resource resource = stmt.getObject().asResource();
		    // Objects without a URI, such as blank nodes, give null and are not added.
		    String selectedChangeSet=resource.getURI();
		    
		    if (selectedChangeSet != null){
		    	selectedChangeSets.add(selectedChangeSet);
		    
		    }
		
		}
	}
	
	
	/**
	 * The conflicts are looked up under getInterrimResultsUrl, which is set only when the URL
	 * parse chose InterimResults. Each conflict node maps its concept string to its version
	 * string. A missing version stores null, and a repeated concept keeps the last version seen.
	 */
	public void parseResolvedCoflicts(RestParams params) {
		
		Model rdf = RdfJsonConv.getInstance().toModel(params.getStream());
		
		Resource interrimResultsRes = rdf.getResource(getInterrimResultsUrl());
		StmtIterator iter3 = interrimResultsRes.listProperties(RRMDeliverModel.resolvedConflicts);
		
		while (iter3.hasNext())
		{		
		    Statement stmt = iter3.nextStatement();
		    Resource resource = stmt.getObject().asResource();
		    Statement s1 = resource.getProperty(RRMDeliverModel.concept);
		    Statement s2 = resource.getProperty(RRMDeliverModel.version);
		    if (s1!=null){
		    	String key = s1.getString();
		    	String versionUuid = null;
		    	if (s2!= null){
		    		versionUuid=s2.getString();
		    	}
		    	if (key != null){
		    		resolvedConflicts.put(key, versionUuid);
		    	}
		    }
		}
	}
	
	
	/**
	 * Reads the first value of the top-level JSON object as an object whose properties are arrays;
	 * the "value" of each array's first element is taken. If that extraction fails, the value
	 * stays null. Parse errors are only printed.
	 */
	public void parseRequestData(RestParams params) {
	    JSONObject jsob = null;
		Reader reader = null;
		try {
			reader = new InputStreamReader(params.getStream(), CharSet.Utf8.getJavaCanonicalForm());
			jsob = JSONObject.parse( reader);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		 
		JSONObject json = (JSONObject)jsob.values().iterator().next();
		
		Iterator names = json.keySet().iterator();
		
		while (names.hasNext()){
		
			String key = (String)names.next();
			String value = null;
			try{
				//Need to dig into objects to get the actual value
				JSONArray val = (JSONArray)json.get(key);
				JSONObject jsonVal = (JSONObject)val.get(0);
				value = (String)jsonVal.get("value");
			}catch(Exception e){
				
			}
		
			// Keys are matched by suffix in this order, so a key ending in "source" is never
			// tested against the later suffixes. An operation value other than compare or deliver
			// leaves the operation field unchanged.
			if (key.endsWith("source")){
				sourceConfig=value;
			}else if (key.endsWith("target")){
				targetConfig=value;
			}else if (key.endsWith("operation")){
				if (value.equals("compare")){
					this.operation=DeliverSession.Type.compare;
				}else if (value.equals("deliver")){
					this.operation=DeliverSession.Type.deliver;
				}
			}else if (key.endsWith("referer")){
				String val = value;
			}
		}
		
		
	}
	/**
	 * Unlike the other overload, the body holds flat sourceUri and targetUri strings, and the
	 * operation name comes from the argument. Parse errors are rethrown through
	 * Throwables.propagate.
	 */
	public void parseRequestData(ServletInputStream stream, String operation) {
	    JSONObject jsob = null;
		Reader reader = null;
		try {
			reader = new InputStreamReader(stream, CharSet.Utf8.getJavaCanonicalForm());
			jsob = JSONObject.parse( reader);
		} catch (Exception e) {
			Throwables.propagate(e);
		}
						 
		sourceConfig = (String)jsob.get("sourceUri");		
		targetConfig = (String)jsob.get("targetUri");		
		
		if (operation.equals("compare")){
			this.operation=DeliverSession.Type.compare;
		}else if (operation.equals("deliver")){
			this.operation=DeliverSession.Type.deliver;
		}
		
		
	}

	/**
	 * Copies the common request state from an existing ServiceParams through the CoreParams
	 * constructor.
	 */
	public DeliverServiceParameters(ServiceParams rhs) {
		super(rhs);
	}
	
	
    public DeliverAction getAction(){
		return action;	    
    }
	
}
