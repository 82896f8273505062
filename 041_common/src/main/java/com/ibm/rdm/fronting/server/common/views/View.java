/*
 * Base type for view resources kept as RDF through RdfObj. Each getter and setter maps to one
 * property of the view resource (title, description, ofType, scope, viewState), and every
 * constructor sets the View type. The view state is a nested resource that subclasses wrap through
 * createViewState, and params and paging are read from it. create deserializes any model as a
 * GridView. validate checks that title and ofType are not blank, checks scope against
 * VALID_SCOPES, and requires no view state when persisting.
 */
package com.ibm.rdm.fronting.server.common.views;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.query.SimpleTreeQueryPlan;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.rql.expr.Params;
import com.ibm.rdm.rql.obj.RdfObj;
import com.ibm.rdm.rql.obj.ValidationContext;

import java.util.Iterator;
import java.util.Set;

/**
 * Base class for views 
 */
public abstract class View extends RdfObj {
	public static final String PAGE_PARAM_NAME = "page";
	public static final String SIZE_PARAM_NAME = "size";

	public static final String VIEW_TYPE = XmlNamespaces.RRS30.getURL() + "View";

	private static final String VIEW_STATE_P = XmlNamespaces.RRS30.getURL()
			+ "viewState";

	private static final String OF_TYPE_P = XmlNamespaces.RRS30.getURL()
			+ "ofType";

	private static final String TITLE_P = XmlNamespaces.DcTerms.getURL()
			+ "title";

	private static final String DESCRIPTION_P = XmlNamespaces.DcTerms.getURL()
			+ "description";

	private static final String SCOPE_P = XmlNamespaces.RRMNavigation.getURL()
			+ "scope";

	private static final String[] VALID_SCOPES = { "public", "private",
			"collectionPublic", "collectionPrivate" };

	@Override
	public void validate(String name, ValidationContext vctx) {
		super.validate(name, vctx);

		vctx.validateNotBlank("title", getTitle());

		vctx.validateNotBlank("ofType", getOfType());

		vctx.validateIn("scope", getScope(), VALID_SCOPES);

		if (vctx.isPersisting()) {
			vctx.validateNull("viewState", getViewState());
		}
	}

	/**
	 * This is the method that decides what View types we support deserializing.
	 */
	public static View create(Model model) {
		// Every model becomes a GridView, whatever types it carries.
		return new GridView(model);
	}

	public View() {
		// The no-argument view lives in a new empty model on an empty-URI resource.
		super(ModelFactory.createDefaultModel(), "");
		setType(VIEW_TYPE);
	}

	public View(Model model) {
		super(model, findRoot(model));
		setType(VIEW_TYPE);
	}

	public View(Model model, Resource resource) {
		super(model, resource);
		setType(VIEW_TYPE);
	}

	/**
	 * Picks a URI root of the graph; if several qualify, the last one the iterator yields wins. If
	 * none qualifies, an empty-URI resource is created in the model.
	 */
	private static RDFNode findRoot(Model model) {
		Node view = null;
		Set<Node> roots = SimpleTreeQueryPlan.getRoots(model.getGraph());
		int size = roots.size();
		Iterator<Node> it = roots.iterator();
		for (int i = 0; i < size; ++i) {
			Node root = it.next();
			if (root.isURI() && !root.isBlank()) {
				view = root;
			}
		}
		if (view == null) {
			return model.createResource("");
		}
		return model.getRDFNode(view);
	}

	public ViewState getViewState() {
		Resource viewStateResource = (Resource) getProperty(VIEW_STATE_P);
		return viewStateResource == null ? null : createViewState(viewStateResource.getModel(),
				viewStateResource);
	}

	public void setViewState(ViewState viewState) {
		setProperty(VIEW_STATE_P, viewState == null ? null : viewState.getResource());
	}

	public String getTitle() {
		return getStringProperty(TITLE_P);
	}

	public void setTitle(String title) {
		setProperty(TITLE_P, title);
	}

	public String getDescription() {
		return getStringProperty(DESCRIPTION_P);
	}

	public void setDescription(String description) {
		setProperty(DESCRIPTION_P, description);
	}

	public String getOfType() {
		return getStringProperty(OF_TYPE_P);
	}

	public void setOfType(String type) {
		setProperty(OF_TYPE_P, type);
	}

	public String getScope() {
		return getStringProperty(SCOPE_P);
	}

	public void setScope(String scope) {
		setProperty(SCOPE_P, scope);
	}

	public Params getParams() {
		ViewState viewState = getViewState();
		if (viewState == null) {
			return null;
		}
		return viewState.getParams();
	}

	/**
	 * With no view state or no params, a new view state is built in the given params' model and
	 * attached. Otherwise the params are merged into the existing ones through Params.add.
	 */
	public void addParams(Params params) {
		ViewState viewState = getViewState();
		Params existingParams = viewState == null ? null : viewState.getParams();
		if (viewState == null || existingParams == null) {
			viewState = createViewState(params.getModel());
			viewState.setParams(params);
			setViewState(viewState);
		}
		else {
			existingParams.add(params);
		}
	}

	public Paging getPaging() {
		ViewState viewState = getViewState();
		if (viewState == null) {
			return null;
		}
		Long page = viewState.getPage();
		Long size = viewState.getSize();
		// Paging exists only when both page and size are stored, and a stored page below 1 makes
		// Paging throw here.
		if (page != null && size != null) {
			return new Paging(page, size);
		}

		return null;
	}

	public boolean isPaged() {
		Paging paging = getPaging();
		// getPaging only builds a Paging that has a size, so any non-null Paging has a limit, and
		// this is true exactly when page and size are both stored.
		return paging != null && paging.isPaged();
	}

	public Model getModel() {
		return model;
	}

	public abstract ViewState createViewState(Model model);

	public abstract ViewState createViewState(Model model, Resource resource);
}
