/*
 * Bundle activator for the explorer UI. It keeps the running instance in a static field reachable
 * through getDefault and uses the bundle's symbolic name as its plugin id. On stop it saves the
 * user dashboard settings. It also reads two extension points lazily, creating the contributed
 * home-page section providers and project overview property providers. Each loader builds its list
 * on the first call and returns that same list on every later call; a contribution that fails to
 * load is logged and skipped.
 */
package com.ibm.rdm.ui.explorer;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.explorer.projectdashboard.IProjectOverviewSectionPropertyProvider;
import com.ibm.rdm.ui.explorer.userdashboard.IUserDashboardSectionProvider;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public final class RDMUIExplorerPlugin extends AbstractUIPlugin
{

    //The shared instance.
    private static RDMUIExplorerPlugin plugin;

    public static String REPOSITORY_EXPLORER_CSH = "com.ibm.rdm.ui.explorer.repex0100";

    public static String PROJECT_DASHBOARD_ARTIFACTS_CSH = "com.ibm.rdm.ui.explorer.art0100";
    public static String PROJECT_DASHBOARD_REQUIREMENTS_CSH = "com.ibm.rdm.ui.explorer.ppreq0100";
    public static String PROJECT_DASHBOARD_COLLECTIONS_CSH = "com.ibm.rdm.ui.explorer.collect0100";
    public static String PROJECT_DASHBOARD_MANAGEMENT_CSH = "com.ibm.rdm.ui.explorer.mgt0100";
    
    /**
     * Null until loadContributedUserHomePageSections first runs; after that it holds the cached
     * providers.
     */
    private List<IUserDashboardSectionProvider> userHomePageSectionProviders;

    private List<IProjectOverviewSectionPropertyProvider> projectOverviewSectinPropertyProviders;
    /**
     * The constructor.
     */
    public RDMUIExplorerPlugin()
    {
        super();
        // The framework creates this instance, so getDefault returns null until that happens.
        plugin = this;
    }

    /**
     * Returns the shared instance.
     */
    public static RDMUIExplorerPlugin getDefault()
    {
        return plugin;
    }

    public static String getPluginId()
    {
        // Works only once the activator has been constructed, since it goes through getDefault.
        return getDefault().getBundle().getSymbolicName();

    }

    public void stop(BundleContext context) throws Exception
    {
        // Settings are saved before super.stop, while the bundle is still active.
        UserDashboardSettings.getInstance().saveSettings();
        super.stop(context);
    }
    
    public List<IUserDashboardSectionProvider> loadContributedUserHomePageSections() {
       // The list is created before scanning, so even when nothing is contributed later calls find
       // an empty list rather than null and do not scan again.
       if (userHomePageSectionProviders == null) {
           userHomePageSectionProviders = new ArrayList<IUserDashboardSectionProvider>();
           IConfigurationElement[] configElements = Platform.getExtensionRegistry().
                   getConfigurationElementsFor(getPluginId(), "userHomePageSectionProvider");
           for (int i = 0; i < configElements.length; i++) {
               IConfigurationElement element = configElements[i];
               String name = element.getName();
               // Only elements named "homepageSectionProvider" are used; contribution elements
               // with other names are ignored.
               if (name.equals("homepageSectionProvider")) {
                   try {
                       // createExecutableExtension("class") instantiates the class named in the
                       // element's "class" attribute.
                       IUserDashboardSectionProvider section = (IUserDashboardSectionProvider)element.createExecutableExtension("class");
                       userHomePageSectionProviders.add(section);
                   }
                   catch (CoreException e) {
                       // The failing contribution is logged and the loop goes on, so one bad
                       // provider does not block the others.
                       RDMPlatform.log(getPluginId(), e);
                   }
               }
           }
       }
       return userHomePageSectionProviders;
    }

    /**
     * Follows the same lazy, cached pattern as the home-page loader; here the element name to
     * match is the same as the extension point name.
     */
    public List<IProjectOverviewSectionPropertyProvider> loadContributedProjectOverviewSectionPropertyProviders() {
        if (projectOverviewSectinPropertyProviders == null) {
            projectOverviewSectinPropertyProviders = new ArrayList<IProjectOverviewSectionPropertyProvider>();
            IConfigurationElement[] configElements = Platform.getExtensionRegistry().
                    getConfigurationElementsFor(getPluginId(), "projectOverviewPropertyProvider");
            for (int i = 0; i < configElements.length; i++) {
                IConfigurationElement element = configElements[i];
                String name = element.getName();
                if (name.equals("projectOverviewPropertyProvider")) {
                    try {
                        IProjectOverviewSectionPropertyProvider section = (IProjectOverviewSectionPropertyProvider)element.createExecutableExtension("class");
                        projectOverviewSectinPropertyProviders.add(section);
                    }
                    catch (CoreException e) {
                        RDMPlatform.log(getPluginId(), e);
                    }
                }
            }
        }
        return projectOverviewSectinPropertyProviders;
    }
}
