package com.ibm.rdm.ba.ui.util;

import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.diagram.decoration.ElementDescriptionHelper;
import com.ibm.rdm.ba.ui.diagram.editors.contexts.IElementHeaderHelper;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.richtext.model.Body;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.gmf.runtime.notation.FontStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.FontData;

public class BAEditorUtil {
	
	/**
	 * The extension point the element header helpers are contributed through.
	 */
	public static final String ELEMENT_HEADER_HELPERS = "elementHeaderHelpers"; //$NON-NLS-1$

	private static List<IElementHeaderHelper> elementHeaderHelpers;

	/**
	 * The element header helpers contributed through the extension point, in contribution order;
	 * loaded on first use. A helper that cannot be created is logged and left out.
	 */
	public static synchronized List<IElementHeaderHelper> getElementHeaderHelpers() {
		if (elementHeaderHelpers == null) {
			List<IElementHeaderHelper> helpers = new ArrayList<IElementHeaderHelper>();
			if (Platform.getExtensionRegistry() != null) {
				IConfigurationElement[] elements = Platform.getExtensionRegistry()
						.getConfigurationElementsFor(CommonUIPlugin.getPluginId(), ELEMENT_HEADER_HELPERS);
				for (IConfigurationElement element : elements) {
					try {
						helpers.add((IElementHeaderHelper) element.createExecutableExtension("class")); //$NON-NLS-1$
					} catch (CoreException e) {
						RDMPlatform.log(CommonUIPlugin.getPluginId(), e);
					}
				}
			}
			elementHeaderHelpers = helpers;
		}
		return elementHeaderHelpers;
	}


	public static Pattern createPattern(String regex) {
		// Matching ignores case and lets dot cross newlines, which is needed because
		// matchesPattern joins feature values with newlines.
		return Pattern.compile(regex,  Pattern.CASE_INSENSITIVE|Pattern.MULTILINE|Pattern.DOTALL|Pattern.UNICODE_CASE);
	}
	
	/**
	 * Converts from the lucene regex pattern style to sane regex pattern style
	 */
	public static String toRegex(String searchText) {
		// Splits on the wildcard only. Each literal piece is quoted, so other regex characters
		// match literally. For example, "foo*bar" becomes ^.*?\Qfoo\E.*?\Qbar\E.*?$. Null or empty
		// input gives ^.*?$, which matches anything.
		StringTokenizer st = new StringTokenizer(searchText == null ? "" : searchText, "*"); //$NON-NLS-1$ //$NON-NLS-2$
		StringBuffer sb = new StringBuffer();
		while (st.hasMoreTokens()) {
			sb.append(Pattern.quote(st.nextToken()));
			sb.append(".*?"); //$NON-NLS-1$
		}
		sb.insert(0, "^.*?"); //$NON-NLS-1$
		sb.append("$"); //$NON-NLS-1$
		return sb.toString();
	}
	
	/**
	 * Returns false on a null pattern or object, or when no features are given. Unset features add
	 * nothing, except a single value that is present all the same (a titled element's name is kept
	 * in its title and never reported as set), and each value is followed by a newline.
	 */
	public static boolean matchesPattern(Pattern pattern, EObject object, EStructuralFeature... features) {
		if (pattern == null || object == null || features == null || features.length == 0) {
			return false;
		}

		StringBuffer buf = new StringBuffer();
		for (EStructuralFeature feature : features) {
			if (object.eIsSet(feature) || !feature.isMany() && object.eGet(feature, true) != null) {
				if (feature.isMany()) {
					@SuppressWarnings("unchecked")
					List<Object> val = (List<Object>) object.eGet(feature, true);
					for (Object o : val) {
						// Rich text bodies are turned into plain text before matching. Other
						// values are appended through their string form, so null shows up as
						// "null".
						buf.append(o instanceof Body ? ElementDescriptionHelper.toString((Body)o) : o);
						buf.append('\n');
					}
				} else {
					Object obj = object.eGet(feature, true);
					buf.append(obj instanceof Body ? ElementDescriptionHelper.toString((Body)obj) : obj);
					buf.append('\n');
				}
			}
		}

		// lookingAt anchors at the start only. The ^ and $ produced by toRegex still anchor the
		// whole text.
		return pattern.matcher(buf).lookingAt();
	}
	
	/**
	 * Updates the font style underline and strike-through properties of the given view
	 * based on the default font preference.
	 */
	public static void updateFontStyleFromPreferences(IPreferenceStore store, View view) {
		if (store == null) return;
		// Views without a font style are left unchanged.
		FontStyle fontStyle = (FontStyle) view.getStyle(NotationPackage.Literals.FONT_STYLE);
		
		if (fontStyle != null) {
			FontData fontData = PreferenceConverter.getFontData(store, "Appearance.defaultFont"); //$NON-NLS-1$
			try {
				// The underline and strike-out bits are read by reflection from the Windows SWT
				// internal font struct. On other platforms the class lookup throws, that throw is
				// caught below, and the model is not updated.
				Class<?> fontDataFormatClass = Class.forName("org.eclipse.swt.internal.win32.LOGFONT"); //$NON-NLS-1$
				if (fontDataFormatClass != null) {
					Object data = FontData.class.getField("data").get(fontData); //$NON-NLS-1$
							// get the field value from the system specific LOGFONT
							// While underlining and strike out are not visible in the
							// UI if diagram font preferences changes, update underline and strikeOut 
							// model attribute else the font appears strikedOut.
							if (data != null) {
								Field field = fontDataFormatClass.getField("lfUnderline"); //$NON-NLS-1$
								if (field != null) {
									byte underline = field.getByte(data);
									// Only a flag value of exactly 1 counts as set.
									fontStyle.setUnderline((underline == 1));
								}
								field = fontDataFormatClass.getField("lfStrikeOut"); //$NON-NLS-1$
								if (field != null) {
									byte strikeout = field.getByte(data);
									fontStyle.setStrikeThrough((strikeout == 1));
								}
							}
				}
			} catch (Throwable e) {
				// not available on this platform
			}
		}
	}
}
