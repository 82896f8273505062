/*
 * Image leaf that counts as one character, the object replacement character U+FFFC. It stores alt
 * text, border, height and width, with a set flag for each int. It also keeps an absolute URI and
 * a relative path in step: whichever is missing is derived lazily against the containing
 * resource's URI and cached. setUri clears the relative path so it is derived again. The
 * reflective eGet, eSet, eUnset and eIsSet methods route to these accessors.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.util.Messages;
import com.ibm.rdm.richtext.model.util.RelativeUriUtil;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public class ImageTypeImpl extends FlowLeafImpl implements ImageType {

	/**
	 * A single character, so text length and size() are both 1.
	 */
	public static final String TEXT = "\uFFFC"; //$NON-NLS-1$

	/**
	 * Cache filled on demand from uri; setUri resets it to null.
	 */
	protected URI relativePath = RELATIVE_PATH_EDEFAULT;

	protected URI uri = URI_EDEFAULT;

	protected static final String ALT_EDEFAULT = null;

	protected String alt = ALT_EDEFAULT;

	protected static final int BORDER_EDEFAULT = 0;

	protected int border = BORDER_EDEFAULT;

	/**
	 * Lets an explicit border of 0 be told apart from the default 0; height and width use the same
	 * pattern.
	 */
	protected boolean borderESet;

	protected static final int HEIGHT_EDEFAULT = 0;

	protected int height = HEIGHT_EDEFAULT;

	protected boolean heightESet;

	protected static final URI RELATIVE_PATH_EDEFAULT = null;

	protected static final URI URI_EDEFAULT = null;

	protected static final int WIDTH_EDEFAULT = 0;

	protected int width = WIDTH_EDEFAULT;

	protected boolean widthESet;

	protected ImageTypeImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.IMAGE_TYPE;
	}

	public String getAlt() {
		return alt;
	}

	public void setAlt(String newAlt) {
		String oldAlt = alt;
		alt = newAlt;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					RichtextPackage.IMAGE_TYPE__ALT, oldAlt, alt));
	}

	public int getBorder() {
		return border;
	}

	/**
	 * The last notification argument tells listeners whether the feature was previously unset.
	 */
	public void setBorder(int newBorder) {
		int oldBorder = border;
		border = newBorder;
		boolean oldBorderESet = borderESet;
		borderESet = true;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					RichtextPackage.IMAGE_TYPE__BORDER, oldBorder, border,
					!oldBorderESet));
	}

	/**
	 * Restores 0 and clears the flag; the notification carries the old set state.
	 */
	public void unsetBorder() {
		int oldBorder = border;
		boolean oldBorderESet = borderESet;
		border = BORDER_EDEFAULT;
		borderESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET,
					RichtextPackage.IMAGE_TYPE__BORDER, oldBorder,
					BORDER_EDEFAULT, oldBorderESet));
	}

	public boolean isSetBorder() {
		return borderESet;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int newHeight) {
		int oldHeight = height;
		height = newHeight;
		boolean oldHeightESet = heightESet;
		heightESet = true;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					RichtextPackage.IMAGE_TYPE__HEIGHT, oldHeight, height,
					!oldHeightESet));
	}

	public void unsetHeight() {
		int oldHeight = height;
		boolean oldHeightESet = heightESet;
		height = HEIGHT_EDEFAULT;
		heightESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET,
					RichtextPackage.IMAGE_TYPE__HEIGHT, oldHeight,
					HEIGHT_EDEFAULT, oldHeightESet));
	}

	public boolean isSetHeight() {
		return heightESet;
	}

	public URI getRelativePath() {
		// Needs an absolute uri and an attached resource. If deresolving against the resource URI
		// yields no relative path, the absolute uri is kept instead. The result stays cached until
		// setUri clears it.
		if (relativePath == null && uri != null && eResource() != null) {
			relativePath = RelativeUriUtil.deresolve(uri, eResource().getURI());
			if (!relativePath.hasRelativePath())
				relativePath = uri;
		}
		return relativePath;
	}

	public void setRelativePath(URI newRelativePath) {
		// Sends no notification and leaves uri alone, so a uri derived earlier is kept.
		relativePath = newRelativePath;
	}

	public boolean isSetRelativePath() {
		// Calls the getter, so checking may derive and cache a path.
		if (getRelativePath() != null)
			return true;
		return false;
	}

	public URI getUri() {
		// Example: a relative path img/x.png in a resource at file:/a/doc.xml resolves to
		// file:/a/img/x.png, which is then cached.
		if (uri == null && relativePath != null && eResource() != null) {
			uri = relativePath.resolve(eResource().getURI());
		}
		return uri;
	}

	public void setUri(URI newUri) {
		// Precondition: the URI is null or absolute.
		assert (newUri == null || !newUri.isRelative());

		URI oldUri = uri;
		uri = newUri;

		// invalidate relative path value
		relativePath = null;

		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					RichtextPackage.IMAGE_TYPE__URI, oldUri, uri));
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int newWidth) {
		int oldWidth = width;
		width = newWidth;
		boolean oldWidthESet = widthESet;
		widthESet = true;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					RichtextPackage.IMAGE_TYPE__WIDTH, oldWidth, width,
					!oldWidthESet));
	}

	public void unsetWidth() {
		int oldWidth = width;
		boolean oldWidthESet = widthESet;
		width = WIDTH_EDEFAULT;
		widthESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET,
					RichtextPackage.IMAGE_TYPE__WIDTH, oldWidth,
					WIDTH_EDEFAULT, oldWidthESet));
	}

	public boolean isSetWidth() {
		return widthESet;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case RichtextPackage.IMAGE_TYPE__ALT:
			return getAlt();
		case RichtextPackage.IMAGE_TYPE__BORDER:
			// Int features are boxed for reflective access.
			return new Integer(getBorder());
		case RichtextPackage.IMAGE_TYPE__HEIGHT:
			return new Integer(getHeight());
		case RichtextPackage.IMAGE_TYPE__RELATIVE_PATH:
			return getRelativePath();
		case RichtextPackage.IMAGE_TYPE__URI:
			return getUri();
		case RichtextPackage.IMAGE_TYPE__WIDTH:
			return new Integer(getWidth());
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case RichtextPackage.IMAGE_TYPE__ALT:
			setAlt((String) newValue);
			return;
		case RichtextPackage.IMAGE_TYPE__BORDER:
			// For the int features, newValue must be a non-null Integer.
			setBorder(((Integer) newValue).intValue());
			return;
		case RichtextPackage.IMAGE_TYPE__HEIGHT:
			setHeight(((Integer) newValue).intValue());
			return;
		case RichtextPackage.IMAGE_TYPE__RELATIVE_PATH:
			setRelativePath((URI) newValue);
			return;
		case RichtextPackage.IMAGE_TYPE__URI:
			setUri((URI) newValue);
			return;
		case RichtextPackage.IMAGE_TYPE__WIDTH:
			setWidth(((Integer) newValue).intValue());
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case RichtextPackage.IMAGE_TYPE__ALT:
			setAlt(ALT_EDEFAULT);
			return;
		case RichtextPackage.IMAGE_TYPE__BORDER:
			unsetBorder();
			return;
		case RichtextPackage.IMAGE_TYPE__HEIGHT:
			unsetHeight();
			return;
		case RichtextPackage.IMAGE_TYPE__RELATIVE_PATH:
			// The relative path is reset without a notification, while setUri(null) below also
			// clears the relative path.
			setRelativePath(RELATIVE_PATH_EDEFAULT);
			return;
		case RichtextPackage.IMAGE_TYPE__URI:
			setUri(URI_EDEFAULT);
			return;
		case RichtextPackage.IMAGE_TYPE__WIDTH:
			unsetWidth();
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case RichtextPackage.IMAGE_TYPE__ALT:
			return ALT_EDEFAULT == null ? alt != null : !ALT_EDEFAULT
					.equals(alt);
		case RichtextPackage.IMAGE_TYPE__BORDER:
			return isSetBorder();
		case RichtextPackage.IMAGE_TYPE__HEIGHT:
			return isSetHeight();
		case RichtextPackage.IMAGE_TYPE__RELATIVE_PATH:
			// Path and URI go through the getters, so derived values count as set.
			return RELATIVE_PATH_EDEFAULT == null ? getRelativePath() != null
					: !RELATIVE_PATH_EDEFAULT.equals(getRelativePath());
		case RichtextPackage.IMAGE_TYPE__URI:
			return URI_EDEFAULT == null ? getUri() != null : !URI_EDEFAULT
					.equals(getUri());
		case RichtextPackage.IMAGE_TYPE__WIDTH:
			return isSetWidth();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" ("); //$NON-NLS-1$
		// getUri may resolve and cache the URI as a side effect.
		result.append(getUri());
		result.append(')');
		return result.toString();
	}

	@Override
	public int size() {
		// Size 1 means a split offset is always 0 or 1, so an image is never cut in the middle.
		return 1;
	}

	public String getText() {
		return TEXT;
	}

	public String getDisplayName() {
		return Messages.Image;
	}
}
