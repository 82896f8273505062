/*
 * Parameter names under which ViewState stores paging, count and full-object settings.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.views;

public class ViewParams
{
  public final static String PAGE = "page";
  public final static String SIZE = "size";
  public final static String FULL_OBJECT = "fullObject";
  public final static String COUNT = "count";

}
