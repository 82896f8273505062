/*
 * Inline mixed container that is Stylable and carries font and colour settings. Of these settings,
 * only font height can be unset and tested for being set.
 */
package com.ibm.rdm.richtext.model;

import java.util.List;

public interface Span extends InlineMixedContainer, Stylable {
	public abstract RGBColor getBackgroundColor();

	public abstract void setBackgroundColor(RGBColor value);

	public abstract RGBColor getFontColor();

	public abstract void setFontColor(RGBColor value);

	public abstract int getFontHeight();

	public abstract void setFontHeight(int value);

	public abstract void unsetFontHeight();

	public abstract boolean isSetFontHeight();

	public abstract String getFontName();

	public abstract void setFontName(String value);
	
	/**
	 * Elements of the returned list are typed as FlowLeaf nodes, not containers.
	 */
	public List<FlowLeaf> getAllLeafNodes();

	public abstract boolean hasStyleSet();
}
