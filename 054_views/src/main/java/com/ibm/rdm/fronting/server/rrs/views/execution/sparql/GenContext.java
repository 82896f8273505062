/*
 * Holds the mutable state shared by one query's generation. This covers inputs set from outside
 * (query, model, parameters, paging, services), switches that steer generation and carry their
 * defaults, and results gathered along the way. Those results include select and sort variables,
 * multi-valued fields to fetch separately, a graph per field and the selected field names. The
 * context owns its own Env, created with it and never replaced. Lists are returned as the live
 * internal objects, so changes made through them affect this context.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.views.Paging;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.rql.expr.Params;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.MapValue;
import com.ibm.rdm.rql.expr.value.Param;
import com.ibm.rdm.rql.expr.value.Value;
import com.ibm.rdm.rql.expr.visitor.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A part of the RQL Context. 
 * 
 * Holds state used during expression generation.  Some of this state, like the query, 
 * is supplied from outside.  Other state is generated.  Some is used to 
 * modify how generation happens.
 */
public class GenContext implements Context {

	/**
	 * Optional enclosing context. It is only stored and returned here, and its Env is not shared
	 * with this one.
	 */
	private GenContext parent;
	private Model model;
	private RqlQuery query;
	
	private MapValue map;
	private Env env = new Env();
	private Params params;
	private Paging paging;
	private boolean generateWithOps = true;
	private String resourceContext;
	
	private IInternalHttpServiceExecutionContext httpContext;
	private IInternalDomainService domainService;
	private boolean useUnderlyingEnumValue = true;
	
	private boolean genArtifact = true;
	/**
	 * Boxed so it can stay null, meaning no preference was set, as distinct from true or false.
	 */
	private Boolean linkSubjectFirst;
	private boolean explicitSubjectObjectFirst = false;
	private boolean optimiseLinkFromToEnabled = true;
	private boolean genLinksFirst = false;
	private List<String> multiValuesToFetch = new ArrayList<String>();
	private boolean multiValueFetchEnabled;
	
	private int minUseCount = 1;
	private boolean hasLink;
	/**
	 * Keyed storage for any object a caller wants to pass along; a later put with the same key
	 * replaces the earlier one.
	 */
	private Map<String, Object> objects = new HashMap<String, Object>();
	private String defaultLinkDir;
	private Map<String,String> graphs = new HashMap<String, String>();
	/**
	 * Holds field names, not FieldValue objects, so fields are matched by name.
	 */
	private Set<String> selectedFieldSet = new HashSet<String>();
	private List<Var> selectVars = new ArrayList<Var>();
	private List<Var> sortVars =new ArrayList<Var>();
	private List<FieldValue> genFields;
	private String varSuffix;
	
	/**
	 * The string given becomes the resource context, which decides isCrossProject.
	 */
	public GenContext(String context) {
		this.resourceContext = context;
	}
	
	public GenContext getParent() {
		return parent;
	}

	public void setParent(GenContext parent) {
		this.parent = parent;
	}

	/**
	 * Appends in call order without checking for duplicates, so the list order is the order in
	 * which variables were added.
	 */
	public void addSelectVar(Var var)
	{
		selectVars.add(var);
	}
	
	public List<Var> getSelectVars()
	{
		return selectVars;
	}
	
	public void addSortVar(Var var)
	{
		sortVars.add(var);
	}
	
	public List<Var> getSortVars()
	{
		return sortVars;
	}

	public void addMultiValueToFetch(String mv)
	{
		multiValuesToFetch.add(mv);
	}
	
	/**
	 * Linear lookup by exact name in the list filled by addMultiValueToFetch.
	 */
	public boolean isMultiValueToFetch(String mv)
	{
		return multiValuesToFetch.contains(mv);
	}
	
	public List<String> getMultiValueToFetch()
	{
		return multiValuesToFetch;
	}

	public boolean isMultiValueFetchEnabled() {
		return multiValueFetchEnabled;
	}

	public void setMultiValueFetchEnabled(boolean b) {
		multiValueFetchEnabled = b;
	}
	
	/**
	 * Keeps one graph per field name. Setting a field again replaces its graph, and getGraph
	 * returns null for a field never set.
	 */
	public void setGraph(String field, String graph)
	{
		graphs.put(field, graph);
	}
	
	public String getGraph(String field)
	{
		return graphs.get(field);
	}

	public IInternalDomainService getDomainService() {
		return domainService;
	}

	public void setDomainService(IInternalDomainService domainService) {
		this.domainService = domainService;
	}

	public Params getParams() {
		return params;
	}

	public void setParams(Params params) {
		this.params = params;
	}

	public void setPaging(Paging paging) {
		this.paging = paging;
	}

	public Paging getPaging()
	{
		return paging;
	}
	
	public Model getModel(){
		return model;
	}
	
	public void setModel(Model model) {
		this.model = model;
	}

	public RqlQuery getQuery() {
		return query;
	}

	public void setQuery(RqlQuery query) {
		this.query = query;
	}

	public void setMap(MapValue map){
		this.map = map;
	}
	
	/**
	 * Requires setMap to have been called first; with no map this throws NullPointerException.
	 */
	public Value getValue(String name){
		return map.get(name);
	}
	
	/**
	 * Casts the named value, so a value that is not a MapValue throws ClassCastException.
	 */
	public MapValue getMapValue(String name)
	{
		return (MapValue)getValue(name);
	}
	
	public Env getEnv(){
		return env;
	}
	
	/**
	 * Requires setParams first, for the same reason.
	 */
	public Param getParam(String name)
	{
		return params.get(name);
	}
	
	public boolean generateWithOps() {
		return generateWithOps;
	}

	public void setGenerateWithOps(boolean generateWithOps) {
		this.generateWithOps = generateWithOps;
	}

	/**
	 * Cross-project means there is no resource context: it is null, empty or only whitespace. For
	 * example " " trims to "" and counts as cross-project, while any non-blank context does not.
	 */
	public boolean isCrossProject() {
		if (this.resourceContext != null && !this.resourceContext.trim().equals(""))
			return false;
		return true;
	}
	
	public String getResourceContext()
	{
		return this.resourceContext;
	}

	public void setResourceContext(String context)
	{
		this.resourceContext = context;
	}

	public IInternalHttpServiceExecutionContext getHttpContext() {
		return httpContext;
	}

	public void setHttpContext(IInternalHttpServiceExecutionContext httpContext) {
		this.httpContext = httpContext;
	}

	public boolean getUseUnderlyingEnumValue() {
		return this.useUnderlyingEnumValue;
	}
	
	public void setUseUnderlyingEnumValue(boolean useUnderlyingEnumValue) {
		this.useUnderlyingEnumValue = useUnderlyingEnumValue;
	}

	public boolean isGenArtifact() {
		return this.genArtifact;
	}

	public void setGenArtifact(boolean genArtifact) {
		this.genArtifact = genArtifact;
	}
	
	public Boolean isLinkSubjectFirst() {
		return this.linkSubjectFirst;
	}
	
	public void setLinkSubjectFirst(Boolean subjectFirst) {
		this.linkSubjectFirst = subjectFirst;
	}
	
	public boolean isExplicitSubjectObjectFirst() {
		return this.explicitSubjectObjectFirst;
	}
	
	public void setExplicitSubjectObjectFirst(boolean subjectFirst) {
		this.explicitSubjectObjectFirst = subjectFirst;
	}
	
	public boolean isOptimiseLinkFromToEnabled() {
		return this.optimiseLinkFromToEnabled;
	}
	
	public void setOptimiseLinkFromToEnabled(boolean optimiseLinkEnabled) {
		this.optimiseLinkFromToEnabled = optimiseLinkEnabled;
	}
	
	public boolean isGenLinksFirst() {
		return this.genLinksFirst;
	}

	public void setGenLinksFirst(boolean genLinksFirst) {
		this.genLinksFirst = genLinksFirst;
	}

	public int getMinUseCount() {
		return this.minUseCount;
	}
	
	public void setMinUseCount(int minUseCount) {
		this.minUseCount = minUseCount;
	}
	
	public boolean hasLink() {
		return this.hasLink;
	}
	
	public void setHasLink(boolean hasLink) {
		this.hasLink = hasLink;
	}

	public void setObject(String key, Object object) {
		this.objects.put(key, object);
	}
	
	public Object getObject(String key) {
		return this.objects.get(key);
	}

	public boolean isSelectedField(String field) {
		return this.selectedFieldSet.contains(field);
	}

	public void addSelectedField(FieldValue selectedField) {
		this.selectedFieldSet.add(selectedField.getName());
	}

	public String getDefaultLinkDir() {
		return this.defaultLinkDir;
	}
	
	public void setDefaultLinkDir(String dir) {
		this.defaultLinkDir = dir;
	}

	/**
	 * Null until setGenFields is called.
	 */
	public List<FieldValue> getGenFields() {
		return genFields;
	}

	public void setGenFields(List<FieldValue> genFields) {
		this.genFields = genFields;
	}

	public String getVarSuffix() {
		return varSuffix;
	}

	public void setVarSuffix(String varSuffix) {
		this.varSuffix = varSuffix;
	}

	/**
	 * Compares by name against each sort variable in turn, so a different FieldValue with the same
	 * name counts as a sort field.
	 */
	public boolean isSortField(FieldValue field) {
		for(Var var:getSortVars()){
			if(var.getName().equals(field.getName())){
				return true;
			}
		}
		return false;
	}
}
