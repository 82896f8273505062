/*
 * Holds the per-query state used while turning an RQL query into SPARQL: inputs such as the model,
 * query, parameters, paging and value map, flags that steer generation, and collections that
 * generator code fills as it runs (select, where and sort vars, field/var mappings, bound var
 * numbers, union subjects). Several answers are derived on demand rather than stored, for example
 * the merged dynamic set, the project-context and configuration permissions, and the blank checks
 * on the two constructor strings. The current user is looked up lazily from the project area
 * service and then cached.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.views.CLMFilter;
import com.ibm.rdm.fronting.server.common.views.Paging;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Block;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.rql.expr.Params;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.MapValue;
import com.ibm.rdm.rql.expr.value.Param;
import com.ibm.rdm.rql.expr.value.Value;
import com.ibm.rdm.rql.expr.visitor.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Of the Context interface only getParams is marked as an override here; everything else is state
 * and helpers for the generator.
 */
public class GenContext implements Context{


	/**
	 * Only stored and returned here; nothing in this class walks up to the parent.
	 */
	private GenContext parent;
	private Model model;
	private RqlQuery query;
	/**
	 * getValue dereferences this without a null check, so setMap must be called before getValue or
	 * getMapValue or a NullPointerException results.
	 */
	private MapValue map;
	private Env env = new Env();
	/**
	 * getParam dereferences this directly, so setParams must precede any getParam call.
	 */
	private Params params;
	private Paging paging;
	private boolean generateWithOps = true;
	private String resourceContext;
	private String componentUri;
	private InternalHttpExecutionContext httpContext;
	private boolean useUnderlyingEnumValue = true;

	private boolean genArtifact = true;
	/**
	 * Null means link drill down is off; otherwise it holds the level as a string, which
	 * getLinkDrillDownVar prefixes with "R".
	 */
	private String linkDrillDownVarLevel = null;
	private boolean optimiseLinkFromToEnabled = true;
	private boolean genLinksFirst = false;
	/**
	 * A list, so the same name can be added more than once; isMultiValueToFetch does a linear
	 * contains over it.
	 */
	private List <String> multiValuesToFetch = new ArrayList<String>();
	private Set <String> dynamicToFetch = new HashSet<String>();
	/**
	 * Unlike dynamicToFetch this is a list and keeps duplicates and insertion order; getDynamic
	 * collapses both into one set.
	 */
	private List <String> dynamicToSort = new ArrayList<String>();

	private boolean multiValueFetchEnabled;
	private boolean fullObjectFetchEnabled;
	private boolean fetchLargeEnabled;
	private int minUseCount = 1; //can be raised above one via setMinUseCount(int n)
	private boolean hasLink = false;
	private boolean hasTag = false;
	private boolean hasSuspectProfile = false;
	private boolean includeReviewComments = false;
	/**
	 * Free-form keyed store shared by generator code; setting the same key again replaces the
	 * earlier object.
	 */
	private Map<String, Object> objects = new HashMap<String, Object>();
	private String defaultLinkDir;
	private String artifactType;
	private boolean linkQuery;
	private String moduleConstrained;
	private boolean compositeConstrained;
	private boolean drillDown;
	private Block topBlock;
	private String currentUser;
	private Set<String> mandatorySelectFields= new HashSet<String>();
	private Map<String, String> graphs = new HashMap<String, String>();
	private Set<String> selectedFieldSet = new HashSet<String>();
	/**
	 * Kept in step with fieldToVarMap by mapVarToField; this side is keyed by var name, the other
	 * by the field's toString form.
	 */
	private Map<String, FieldValue> varToFieldMap = new HashMap<String, FieldValue>();
	private Map<String, String> fieldToVarMap = new HashMap<String, String>();
	private List<Var> selectVars = new ArrayList<Var>();
	private List<Var> sortVars = new ArrayList<Var>();
	private List<Var> whereVars = new ArrayList<Var>();
	/**
	 * Stays null until setGenFields is called, and getLinkObjectFieldsToGen iterates it, so it
	 * must be set before that method runs.
	 */
	private List<FieldValue> genFields;
	private List<String> selectSparqlVarsList;

	private String varSuffix;
	private boolean reuseEnabled;
	private boolean extrinsicReuseEnabled;
	
	public List<String> getLinksToSearchInLQE() {
		return linksToSearchInLQE;
	}

	/**
	 * There is no adder, so callers fill this list through the getter, which returns the live
	 * list.
	 */
	private final List<String> linksToSearchInLQE =  new ArrayList<String>();

	public VarGen getVarGen() {
		return varGen;
	}

	public void setVarGen(VarGen varGen) {
		this.varGen = varGen;
	}

	private Set<Integer> boundVarNums= new HashSet<Integer>();
	
	/**
	 * Maps the var whose union subject must be retrieved to the var it is bound to; a second put
	 * for the same var overwrites the first.
	 */
	private HashMap<String, String> unionSubjectsToRetrieve= new HashMap<String, String>();
	private VarGen varGen;
	
	/**
	 * Null or blank arguments are allowed and mean cross-project or multiple type systems in
	 * isCrossProject and spansMultipleTypeSystems.
	 */
	public GenContext(String resourceContext, String componentUri)
	{
		this.resourceContext = resourceContext;
		this.componentUri = componentUri;
	}

	public GenContext getParent() {
		return parent;
	}
	public void setParent(GenContext parent) {
		this.parent = parent;
	}

	public void addSelectVar(Var var){
		selectVars.add(var);
	}

	public List<Var> getSelectVars(){
		return selectVars;
	}

	public void addWhereVar(Var var) {
		whereVars.add(var);
	}

	public List <Var> getWhereVars() {
		return whereVars;
	}

	public void addSortVar(Var var){
		sortVars.add(var);
	}

	public List<Var> getSortVars(){
		return sortVars;
	}

	/**
	 * Builds a fresh set on each call, so changing the result does not touch the fields; for
	 * example fetch {a, b} and sort [b, c, c] give {a, b, c}.
	 */
	public Set <String> getDynamic() {
		Set <String> dynamicToFetch = getDynamicToFetch();
		List <String> dynamicToSort = getDynamicToSort();
		Set <String> dynamic = new HashSet<String>(dynamicToFetch);
		dynamic.addAll(dynamicToSort);
		return dynamic;
	}

	public Set <String> getDynamicToFetch() {
		return dynamicToFetch;
	}

	public void addDynamicToFetch(String mv) {
		this.dynamicToFetch.add(mv);
	}

	public List <String> getDynamicToSort() {
		return dynamicToSort;
	}

	public void addDynamicToSort(String mv) {
		this.dynamicToSort.add(mv);
	}

	public void addMultiValueToFetch(String mv) {
		this.multiValuesToFetch.add(mv);
	}



	public boolean isMultiValueToFetch(String mv) {
		return this.multiValuesToFetch.contains(mv);
	}

	public List<String> getMultiValueToFetch() {
		return multiValuesToFetch;
	}


	public boolean isMultiValueFetchEnabled() {
		return multiValueFetchEnabled;
	}

	public void setMultiValueFetchEnabled(boolean enabled) {
		multiValueFetchEnabled = enabled;
	}

	public boolean isFullObjectFetchEnabled(){
		return fullObjectFetchEnabled;
	}

	public void setFullObjectFetchEnabled(boolean enabled){
		fullObjectFetchEnabled = enabled;
	}

	public boolean isFetchLargeEnabled(){
		return fetchLargeEnabled;
	}

	public void setFetchLargeEnabled(boolean enabled){
		fetchLargeEnabled = enabled;
	}

	public void setGraph(String field, String graph){
		graphs.put(field, graph);
	}

	public String getGraph(String field){
		return graphs.get(field);
	}

	@Override
	public Params getParams() {
		return params;
	}
	public void setParams(Params params) {
		this.params = params;
	}

	public void setPaging(Paging paging){
		this.paging = paging;
	}

	public Paging getPaging(){
		return paging;
	}

	public Model getModel() {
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
	public void setMap(MapValue map) {
		this.map = map;
	}
	public Value getValue(String name) {
		return map.get(name);
	}
	public MapValue getMapValue(String name) {
		// A null value passes through the cast as null, but a value of another Value type throws
		// ClassCastException.
		return (MapValue)getValue(name);
	}
	public Env getEnv() {
		return env;
	}
	public Param getParam(String name) {
		return params.get(name);
	}

	public boolean generateWithOps() {
		return generateWithOps;
	}
	public void setGenerateWithOps(boolean generateWithOps) {
		this.generateWithOps = generateWithOps;
	}

	public boolean isCrossProject(){
		// Trimming makes whitespace-only strings count as empty, so "  " also yields true.
		if (resourceContext == null || resourceContext.trim().equals("")) {
			return true;
		} else {
			return false;
		}
	}
	public boolean spansMultipleTypeSystems(){
		// Same blank test as isCrossProject, applied to the component URI.
		if (componentUri == null || componentUri.trim().equals("")) {
			return true;
		} else {
			return false;
		}
	}

	public String getResourceContext(){
		return resourceContext;
	}

	public void setResourceContext(String resourceContext) {
		this.resourceContext = resourceContext;
	}

	public InternalHttpExecutionContext getHttpContext(){
		return httpContext;
	}

	public void setHttpContext(InternalHttpExecutionContext httpContext){
		this.httpContext = httpContext;
	}

	public boolean getUseUnderlyingEnumValue() {
		return useUnderlyingEnumValue;
	}

	public void setUseUnderlyingEnumValue(boolean useUnderlyingEnumValue) {
		this.useUnderlyingEnumValue = useUnderlyingEnumValue;
	}

	public boolean isGenArtifact(){
		return genArtifact;
	}

	public void setGenArtifact(boolean genArtifact){
		this.genArtifact = genArtifact;
	}



	public String getLinkDrillDownVarLevel(){
		if (linkDrillDownVarLevel == null) {
			return null;
		}
		return linkDrillDownVarLevel.toString();
	}

	public String getLinkDrillDownVar(){
		if (linkDrillDownVarLevel == null) {
			return null;
		}
		// For example setLinkDrillDownVarLevel(2) makes this return "R2".
		return "R" + linkDrillDownVarLevel;
	}
	/**
	 * Set this to enable link drill down, otherwise this defaults to null (disabled). The value should
	 * be a link sub selector level (level 1 gives the var R1).
	 */
	public void setLinkDrillDownVarLevel(int level){
		// Any int is accepted; once called, this class offers no way to set the level back to
		// null.
		this.linkDrillDownVarLevel = String.valueOf(level);
	}

	public boolean isOptimiseLinkFromToEnabled() {
		return optimiseLinkFromToEnabled;
	}
	public void setOptimiseLinkFromToEnabled(boolean optimiseLinkFromToEnabled) {
		this.optimiseLinkFromToEnabled = optimiseLinkFromToEnabled;
	}
	public boolean isGenLinksFirst() {
		return genLinksFirst;
	}
	public void setGenLinksFirst(boolean genLinksFirst) {
		this.genLinksFirst = genLinksFirst;
	}

	public int getMinUseCount() {
		return minUseCount;
	}

	public void setMinUseCount(int minUseCount) {
		this.minUseCount = minUseCount;
	}

	public boolean hasLink() {
		return hasLink;
	}

	public void setHasLink(boolean hasLink) {
		this.hasLink = hasLink;
	}

	public void setHasSuspectProfile(boolean hasSuspectProfile) {
		this.hasSuspectProfile = hasSuspectProfile;
	}

	public boolean hasSuspectProfile() {
		return hasSuspectProfile;
	}

	public void setIncludeReviewComments(boolean includeReviewComments) {
		this.includeReviewComments = includeReviewComments;
	}

	public boolean canSetProjectContext() {
		// Project context can be set only when neither a link nor a suspect profile is involved;
		// either flag alone blocks it.
		if (hasLink || hasSuspectProfile) {
			return false;
		} else {
			return true;
		}
	}

	public boolean canSetConfiguration() {
		// Configuration can be set only when there is no suspect profile and review comments are
		// not included.
		if (hasSuspectProfile || includeReviewComments) {
			return false;
		} else {
			return true;
		}
	}

	public void setObject(String key, Object object) {
		objects.put(key, object);
	}

	public Object getObject(String key) {
		return objects.get(key);
	}

	public boolean isSelectedField(String field) {
		return selectedFieldSet.contains(field);
	}

	public void addSelectedField(FieldValue selectedField) {
		// Only the field name is stored, so isSelectedField matches by name and two fields with
		// the same name count once.
		selectedFieldSet.add(selectedField.getName());
	}

	public String getDefaultLinkDir() {
		return defaultLinkDir;
	}

	public void setDefaultLinkDir(String defaultLinkDir) {
		this.defaultLinkDir = defaultLinkDir;
	}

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

	public boolean isCompositeView() {
		// getArtifactType never returns null, so equals is safe; with no type set it compares the
		// requirements artifact type and gives false.
		String artifactType = getArtifactType(false);
		return artifactType.equals(RRMModules.compositeArtifactType.getURI());
	}

	/**
	 * Get the artifact type as a URI, or in prefix form (rm:...) when prefixForm is true.
	 * @param prefixForm whether to return the prefix form
	 * @return the artifact type
	 */
	public String getArtifactType(boolean prefixForm) {
		// A null stored type falls back to the requirements artifact type URI.
		String type = artifactType == null ? RRMRequirements.artifactType.getURI() : artifactType;

		if (prefixForm) {
			// Prefix form is only possible for types in the RRMRequirements namespace; any other
			// type throws.
			if (!type.startsWith(RRMRequirements.NS)) {
				throw new RuntimeException("Unrecognised artifact type: "+ artifactType);
			}
			// Replaces the namespace with "rm:", so a type of NS followed by "Foo" becomes
			// "rm:Foo".
			type = "rm:" + type.substring(RRMRequirements.NS.length());
		}

		return type;
	}

	public void setArtifactType(String artifactType) {
		this.artifactType = artifactType;
	}

	public boolean isSortField(FieldValue field) {
		// Matches on name only, returning at the first sort var whose name equals the field's
		// name.
		for (Var var: getSortVars()){
			if(var.getName().equals(field.getName())){
				return true;
			}
		}
		return false;
	}

	public boolean isReuseEnabled(){
		return reuseEnabled;
	}

	public void setReuseEnabled(boolean enabled){
		this.reuseEnabled = enabled;
	}
	public boolean isExtrinsicReuseEnabled() {
		return extrinsicReuseEnabled;
	}
	public void setExtrinsicReuseEnabled(boolean extrinsicReuseEnabled) {
		this.extrinsicReuseEnabled = extrinsicReuseEnabled;
	}
	public boolean isLinkQuery() {
		return linkQuery;
	}
	public void setLinkQuery(boolean linkQuery) {
		this.linkQuery = linkQuery;
	}

	public boolean isModuleConstrained() {
		if(moduleConstrained!=null) {
			return true;
		}
		return false;
	}

	public String getModuleConstrained() {
		return moduleConstrained;
	}

	public void setModuleConstrained(String moduleConstrained) {
		if (moduleConstrained.startsWith("<")) { // strip leading "<" and trailing ">"
			moduleConstrained = moduleConstrained.substring(1, moduleConstrained.length() - 1);
		}
		this.moduleConstrained = moduleConstrained;
	}

	public boolean isCompositeConstrained() {
		return compositeConstrained;
	}

	public void setCompositeConstrained(boolean compositeConstrained) {
		this.compositeConstrained = compositeConstrained;
	}

	public void addBoundVarNum(int n) {
		this.boundVarNums.add(n);
	}

	public Set<Integer> getBoundVarNums() {
		return boundVarNums;
	}

	public boolean isDrillDown(){
		return drillDown;
	}

	public void setDrillDown(boolean drillDown){
		this.drillDown = drillDown;
	}

	public void mapVarToField(String var, FieldValue field) {
		varToFieldMap.put(var, field);
		// The reverse key is field.toString(), so getVarForField must be given that same string
		// form; remapping a var leaves the reverse entry of its old field in place.
		fieldToVarMap.put(field.toString(), var);
	}

	public FieldValue getFieldForVar(String var){
		return varToFieldMap.get(var);
	}
	public String getVarForField(String field){
		return fieldToVarMap.get(field);
	}

	public void addUnionSubjectToRetrieve(String retrieveForVar, String bindToVar){
		unionSubjectsToRetrieve.put(retrieveForVar, bindToVar);
	}

	public String getBindingVarForUnionSubjectToRetrieve(String retrieveForVar){
		return unionSubjectsToRetrieve.get(retrieveForVar);
	}

	public boolean isWhereField(FieldValue field) {
		// Same name-only test as isSortField, over the where vars.
		for (Var var: getWhereVars()){
			if(var.getName().equals(field.getName())){
				return true;
			}
		}
		return false;
	}

	public List<CLMFilter> getFilters() {
		// Re-parses the model on every call; nothing is cached, and getModel must not be null for
		// the parse to have input.
		return CLMFilter.parseCLMFilters(getModel());
	}

	public Block getTopBlock() {
		return topBlock;
	}

	public void setTopBlock(Block topBlock) {
		this.topBlock = topBlock;
	}

	/**
	 * Returns the gen fields and select vars whose names contain the rrs linkObject URI.
	 * @return the link object fields to generate
	 */
	public Collection<FieldValue> getLinkObjectFieldsToGen() {
		// Gen fields come first, then select vars; a name present in both appears twice, since no
		// de-duplication is done.
		List<FieldValue> toGen = new ArrayList<FieldValue>();

		for (FieldValue field : getGenFields()) {
			if (field.toString().contains(RRS30.linkObject.getURI())) {
				toGen.add(field);
			}
		}

		for (Var var: getSelectVars()){
			if(var.getName().contains(RRS30.linkObject.getURI())){
				// Select vars hold only names, so each match is wrapped in a new FieldValue built
				// from that name.
				toGen.add(new FieldValue(var.getName()));
			}
		}

		return toGen;
	}

	public String getCurrentUser() {
		// The lookup runs only while no user is cached; if the service returns null, the next call
		// asks again.
		if (currentUser == null) {
			try {
				IProjectAreaService projectAreaService = (IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class);
				currentUser = projectAreaService.getCurrentUser();
			} catch (RuntimeException e){
				// Runtime exceptions pass through unchanged, while checked ones are wrapped so the
				// method needs no throws clause.
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return currentUser;
	}

	public List<String> getSelectSparqlVarsList() {
		return selectSparqlVarsList;
	}

	public void setSelectSparqlVarsList(List<String> selectVarsList) {
		this.selectSparqlVarsList = selectVarsList;
	}

	public void addMandatorySelectField(String field) {
		mandatorySelectFields.add(field);
	}

	public boolean isMandatorySelectField(String field) {
		// A null field is answered false at once without querying the set.
		if(field == null) {
			return false;
		}
		return mandatorySelectFields.contains(field);
	}
}
