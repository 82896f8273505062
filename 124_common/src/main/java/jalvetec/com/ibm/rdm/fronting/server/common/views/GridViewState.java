/*
 * Typed accessors over a grid view's state: a flag for showing links and the selected object, link
 * type and direction, each stored as a string under a GridViewParams key. A request counts as a
 * drill-down only when a selected object is set.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.views;

import com.hp.hpl.jena.rdf.model.Model;

import jalvetec.com.ibm.rdm.rql.expr.Params;

public class GridViewState extends ViewState {

	public GridViewState(){
	}

	public GridViewState(Model model){
		super(model);
	}

	public GridViewState(Params params){
		super(params);
	}

	public GridViewState(Model model, Params params){
		super(model, params);
	}

	public boolean isDisplayLinksEnabled(){
		return isTrue(GridViewParams.DISPLAY_LINKS);
	}

	public void setDisplayLinksEnabled(boolean enabled){
		// The flag is stored as the text true or false.
		setString(GridViewParams.DISPLAY_LINKS, new Boolean(enabled).toString());
	}

	public String getSelectedDirection(){
		return getString(GridViewParams.SELECTED_DIRECTION);
	}

	public void setSelectedDirection(String value){
		setString(GridViewParams.SELECTED_DIRECTION, value);
	}

	public String getSelectedLinkType(){
		return getString(GridViewParams.SELECTED_LINK_TYPE);
	}

	public void setSelectedLinkType(String value){
		setString(GridViewParams.SELECTED_LINK_TYPE, value);
	}

	public String getSelectedObject(){
		return getString(GridViewParams.SELECTED_OBJECT);
	}

	public void setSelectedObject(String value){
		setString(GridViewParams.SELECTED_OBJECT, value);
	}

	public boolean isDrillDownRequest(){
		// Any non-null value returned by getSelectedObject makes this a drill-down request,
		// whatever its content.
		if(getSelectedObject() != null){
			return true;
		}
		return false;
	}
}
