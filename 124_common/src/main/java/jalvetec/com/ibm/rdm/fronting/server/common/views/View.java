/*
 * Abstract RDF-backed view definition whose title, description, type and scope are stored as
 * properties on a root resource of a Jena model, next to in-memory Params and a ViewState used for
 * paging. The no-argument constructor starts from a fresh default model, while the model
 * constructor adopts an existing graph and picks one of its roots. validate requires a non-blank
 * title and type and one of four scopes, and checks paging only when a view state is set. create
 * always returns a GridView.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.views;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.query.SimpleTreeQueryPlan;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;

import java.util.Iterator;
import java.util.Set;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;
import jalvetec.com.ibm.rdm.rql.expr.Params;
import jalvetec.com.ibm.rdm.rql.obj.RdfObj;
import jalvetec.com.ibm.rdm.rql.obj.ValidationContext;

public abstract class View extends RdfObj {

	public final static String PAGE_PARAM_NAME = "page";
	public final static String SIZE_PARAM_NAME = "size";

	public static final String VIEW_TYPE = XmlNamespaces.RRS30.getURL() + "View";

	private static final String OF_TYPE_P = XmlNamespaces.RRS30.getURL() + "ofType";
	private static final String TITLE_P = XmlNamespaces.DcTerms.getURL() + "title";
	private static final String DESCRIPTION_P = XmlNamespaces.DcTerms.getURL() + "description";
	private static final String SCOPE_P = XmlNamespaces.RRMNavigation.getURL() + "scope";

	/**
	 * Scope values accepted by validate; any other string, including null, is handled by
	 * validateIn.
	 */
	private static final String[] VALID_SCOPES = new String[] { "public", "private", "collectionPublic",
	  "collectionPrivate" };

	protected Params params;
	protected ViewState viewState;

	@Override
	public void validate(String name, ValidationContext vctx) {
		super.validate(name, vctx);
		vctx.validateNotBlank("title", getTitle());
    vctx.validateNotBlank("ofType", getOfType());
    vctx.validateIn("scope", getScope(), VALID_SCOPES);
		if(viewState != null) {
		  // getPaging dereferences viewState, so this check runs only when a view state has been
		  // set.
		  vctx.validateNoException("paging", new Runnable() {
		    public void run() {
		      getPaging();
		    }
		  });
		}
	}
	
	public static View create(Model model)
	{
	  return new GridView(model);
	}

	public View()
	{
		super(ModelFactory.createDefaultModel(), "");
		setType(VIEW_TYPE);
	}
	
	public View(Model model)
	{
		super(model, findRoot(model));
		setType(VIEW_TYPE);
	}

	// Picks the last root node of the model's graph.
	private static RDFNode findRoot(Model model)
	{
	  Node root = null;
	  // Which root counts as last depends on the iteration order of this set; with no roots, root
	  // stays null.
	  Set<Node> roots = SimpleTreeQueryPlan.getRoots(model.getGraph());
	  int size = roots.size();
	  Iterator<Node> it = roots.iterator();
	  for (int i = 0; i < size; i++)
	  {
	    root = it.next();
	  }
		return model.getRDFNode(root);
	}

	public ViewState getViewState()
	{
		return viewState;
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
		return params;
	}
	
	public void setParams(Params params) {
		this.params = params;
	}

	/**
	 * Requires a non-null viewState; page and size are null when not set and are passed to Paging
	 * unchanged.
	 */
	public Paging getPaging() {
	  Long page = viewState.getPage();
	  Long size = viewState.getSize();
		return new Paging(page, size);
	}

	public boolean isPaged() {
		return getPaging().isPaged();
	}

	public Model getModel() {
		return model;
	}

}
