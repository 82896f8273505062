package com.ibm.rdm.fronting.server.common.views;

/** 
 * GridViewParams holds the names of the runtime params supplied to a grid view.
 * 
 *
 */
public class GridViewParams extends ViewParams {

    /**
     * Parameter names read and written by GridViewState; they must match the names clients send.
     */
    public final static String SELECTED_OBJECT = "selObject";
    public final static String SELECTED_LINK_TYPE = "selLinkType";
    public final static String SELECTED_DIRECTION = "selDir";

}
