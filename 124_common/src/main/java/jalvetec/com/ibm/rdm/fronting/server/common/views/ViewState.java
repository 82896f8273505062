/*
 * Holds a view's request settings as named Params, stored as strings and parsed on each read, plus
 * a row counter for the current page. Page and size read as Long and are null when unset; count
 * and fullObject read as true when unset. Setters create the Param against this state's model on
 * first use and then only change its value. row advances the counter, isPageFull compares it with
 * size, and resetRowState clears it.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.views;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import jalvetec.com.ibm.rdm.rql.expr.Params;
import jalvetec.com.ibm.rdm.rql.expr.value.Param;

public class ViewState {
	
	private Model model;
	private Params params;
	
	private long rowCount = 0;

	public ViewState() {
	  this(ModelFactory.createDefaultModel());
	}

  public ViewState(Model model) {
    this(model, new Params(new Param[0]));
  }

  public ViewState(Params params) {
    this(ModelFactory.createDefaultModel(), params);
  }

  public ViewState(Model model, Params params) {
    this.model = model;
    this.params = params;
  }

  public Model getModel() {
    return model;
  }
  
	public Params getParams() {
		return params;
	}
	
	public Long getPage() {
    return getLong(ViewParams.PAGE);
  }

  public void incrementPage() {
    Long currentPage = getPage();
    // An unset page stays unset; otherwise page n becomes n + 1.
    setPage(currentPage == null ? null : currentPage + 1);
  }

	public void setPage(Integer page) {
	  setPage(page == null ? null : new Long(page));
  }
  
  public void setPage(Long page) {
    setString(ViewParams.PAGE, page == null ? null : String.valueOf(page));
  }

  public Long getSize() {
    return getLong(ViewParams.SIZE);
  }

  public void setSize(Integer size) {
    setSize(size == null ? null : new Long(size));
  }

  public void setSize(Long size) {
    setString(ViewParams.SIZE, size == null ? null : String.valueOf(size));
  }
  
  public boolean isCountEnabled() {
    return isTrue(ViewParams.COUNT, true);
  }
  
  public void setCountEnabled(boolean enabled) {
    setString(ViewParams.COUNT, new Boolean(enabled).toString());
  }
  
  public boolean isFullObjectEnabled() {
    return isTrue(ViewParams.FULL_OBJECT, true);
  }

  public void setFullObjectEnabled(boolean enabled) {
    setString(ViewParams.FULL_OBJECT, new Boolean(enabled).toString());
  }

  protected Long getLong(String paramName) {
    String s = getString(paramName);
    // A stored value that is not a whole number makes parseLong throw NumberFormatException.
    return s == null ? null : Long.parseLong(s);
  }
  
  protected boolean isTrue(String paramName) {
    return isTrue(paramName, false);
  }
  
  protected boolean isTrue(String paramName, boolean defaultValue) {
    String value = getString(paramName);
    if (value == null)
    {
      return defaultValue;
    }

    // Any value other than "true", ignoring case, reads as false; "yes" gives false.
    return value.equalsIgnoreCase("true");
  }
  
  protected String getString(String paramName) {
    Param param = params.get(paramName);
    if(param != null && param.getValue() != null) {
      return param.getValueAsString();
    }
    return null;
  }

  protected void setString(String paramName, String paramValue) {
    Param param = params.get(paramName);
    if(param == null) {
      param = new Param(model, paramName, paramValue);
      params.add(param);
    }
    param.setValue(paramValue);
  }

	/**
	 * The argument is ignored; each call counts one row.
	 */
	public void row(long row) {
		rowCount++;
	}
	
	public long getRowCount() {
		return rowCount;
	}
	
	public boolean isPageFull() {
		// The size is unboxed, so an unset size throws NullPointerException; the page counts as
		// full only when rowCount equals size exactly.
		long size = getSize();
		if(rowCount == size) {
			return true;
		}
		return false;
	}
	
	public void resetRowState() {
		rowCount = 0;
	}
	
	@Override
	public String toString()
	{
		return params.toString();
	}

}
