/*
 * Parameter names for showing links and for the selected object, link type and direction;
 * GridViewState reads and writes its values under these keys.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.views;

public class GridViewParams extends ViewParams {
	public static final String DISPLAY_LINKS = "displayLinks";   //$NON-NLS-1$
	public static final String SELECTED_OBJECT = "selObject";   //$NON-NLS-1$
	public static final String SELECTED_LINK_TYPE = "selLinkType";   //$NON-NLS-1$
	public static final String SELECTED_DIRECTION = "selDir";   //$NON-NLS-1$
}
