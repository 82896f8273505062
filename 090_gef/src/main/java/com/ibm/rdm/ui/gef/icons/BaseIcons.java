/*
 * Holds shared image descriptors for the plugin identified by Debug.BASE_PLUGIN_ID, each resolved
 * from a path inside that plugin's bundle. Interface fields are implicitly static final, so every
 * descriptor is created once, when the interface is first initialized, and shared by all users.
 * AbstractUIPlugin.imageDescriptorFromPlugin returns null when no image can be found, so a missing
 * file or bundle leaves that field null.
 */
package com.ibm.rdm.ui.gef.icons;

import com.ibm.rdm.ui.gef.internal.Debug;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public interface BaseIcons
{
  public static final ImageDescriptor PREVIOUS = AbstractUIPlugin.imageDescriptorFromPlugin(Debug.BASE_PLUGIN_ID, "icons/etool16/previous.gif");
  
  /**
   * Handle images, one per named position plus HANDLE_C, all read from the icons/handles folder.
   */
  public static final ImageDescriptor HANDLE_NW = AbstractUIPlugin.imageDescriptorFromPlugin(Debug.BASE_PLUGIN_ID, "icons/handles/handle_NW.png");
  public static final ImageDescriptor HANDLE_N = AbstractUIPlugin.imageDescriptorFromPlugin(Debug.BASE_PLUGIN_ID, "icons/handles/handle_N.png");
  public static final ImageDescriptor HANDLE_NE = AbstractUIPlugin.imageDescriptorFromPlugin(Debug.BASE_PLUGIN_ID, "icons/handles/handle_NE.png");
  public static final ImageDescriptor HANDLE_E = AbstractUIPlugin.imageDescriptorFromPlugin(Debug.BASE_PLUGIN_ID, "icons/handles/handle_E.png");
  public static final ImageDescriptor HANDLE_SE = AbstractUIPlugin.imageDescriptorFromPlugin(Debug.BASE_PLUGIN_ID, "icons/handles/handle_SE.png");
  public static final ImageDescriptor HANDLE_S = AbstractUIPlugin.imageDescriptorFromPlugin(Debug.BASE_PLUGIN_ID, "icons/handles/handle_S.png");
  public static final ImageDescriptor HANDLE_SW = AbstractUIPlugin.imageDescriptorFromPlugin(Debug.BASE_PLUGIN_ID, "icons/handles/handle_SW.png");
  public static final ImageDescriptor HANDLE_W = AbstractUIPlugin.imageDescriptorFromPlugin(Debug.BASE_PLUGIN_ID, "icons/handles/handle_W.png");
  public static final ImageDescriptor HANDLE_C = AbstractUIPlugin.imageDescriptorFromPlugin(Debug.BASE_PLUGIN_ID, "icons/handles/handle.png");
  
  /**
   * An enabled and disabled pair: both use the same file name, one from the etool16 folder and one
   * from dtool16.
   */
  public static final ImageDescriptor PROPERTIES = AbstractUIPlugin.imageDescriptorFromPlugin(Debug.BASE_PLUGIN_ID, "icons/etool16/properties.gif");
  public static final ImageDescriptor PROPERTIES_DISABLED = AbstractUIPlugin.imageDescriptorFromPlugin(Debug.BASE_PLUGIN_ID, "icons/dtool16/properties.gif");
}
