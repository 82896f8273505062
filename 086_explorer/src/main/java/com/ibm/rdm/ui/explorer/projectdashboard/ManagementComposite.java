/*
 * Panel for the project dashboard's management area, hosting section providers contributed to the
 * projectSectionProvider extension point. The constructor only builds an empty scrolled form. The
 * sections are created on the first setFocus call: each provider is instantiated, placed in a
 * CustomSectionContainer, given its buttons and the change listener. refresh forwards to every
 * instantiated provider and does nothing before that first focus. dispose also releases the
 * FormColors created with the form.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.dashboard.common.CustomSectionContainer;
import com.ibm.rdm.ui.explorer.projectsection.IProjectSectionChangeListener;
import com.ibm.rdm.ui.explorer.projectsection.IProjectSectionProvider;
import com.ibm.rdm.ui.widget.Panel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class ManagementComposite extends Panel {

  private Project project;

  private FormToolkit toolkit;

  private ScrolledForm form;

  /**
   * Extension point read in addSections; the "class" attribute of each contribution names the
   * provider to instantiate.
   */
  public static final String PROJECT_SECTION_PROVIDER = "com.ibm.rdm.ui.explorer.projectSectionProvider";
  public static final String PROJECT_SECTION_PROVIDER_CLASS = "class";

  /**
   * Handed to each provider through addListener once its section is built.
   */
  private final IProjectSectionChangeListener listener;

  /**
   * Stays null until the first setFocus, which lets refresh detect that no sections exist yet.
   */
  List<IProjectSectionProvider> providers;

  /**
   * Guards addSections, so focusing the panel again does not add the sections a second time.
   */
  private boolean initialized;

  private FormColors formColors;

  public ManagementComposite(Composite parent, Project project, IProjectSectionChangeListener listener) {
    super(parent, SWT.NONE);
    this.project = project;
    this.listener = listener;

    setLayout(new GridLayout(1, false));
    setBackground(ColorConstants.white);

    createControl();
  }

  @Override
  public void dispose() {
	  super.dispose();
    // The colors were created in createControl for this panel's toolkit, so they are disposed
    // together with the panel.
    if (formColors != null) {
      formColors.dispose();
    }
  }

  public boolean isComplete() {
    // Always reports the panel as incomplete.
    return false;
  }

  public void refresh() {
    // Sections are only created on first focus, so before that point there is nothing to
    // refresh.
    if (providers == null) {
      return;
    }
    for (IProjectSectionProvider provider : providers) {
      provider.refresh();
    }
  }

  @Override
  public boolean setFocus() {
    // Sections are built lazily here, so extension loading is deferred until the panel first gains
    // focus.
    initialize();
    return super.setFocus();
  }

  protected void createControl() {
    // toolkit
    formColors = new FormColors(getShell().getDisplay());
    toolkit = new FormToolkit(formColors);

    // form
    form = toolkit.createScrolledForm(this);
    form.setExpandVertical(true);
    GridLayout gl = new GridLayout(1, true);
    // The form body stacks the sections in one column, 13 pixels apart, with no side margin and 8
    // pixels above and below.
    gl.verticalSpacing = 13;
    gl.marginWidth = 0;
    gl.marginHeight = 8;
    form.getBody().setLayout(gl);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    form.setLayoutData(gd);

    // context sensitive help
    PlatformUI.getWorkbench().getHelpSystem().setHelp(this, RDMUIExplorerPlugin.PROJECT_DASHBOARD_MANAGEMENT_CSH);
  }

  private void initialize() {
    if (!initialized) {
      initialized = true;
      addSections();
    }
  }

  private void addSections() {
    providers = new ArrayList<IProjectSectionProvider>();

    Map<String, IProjectSectionProvider> namedProviders = new HashMap<String, IProjectSectionProvider>();
    List<IProjectSectionProvider> noNameProviders = new ArrayList<IProjectSectionProvider>();

    IExtensionRegistry reg = Platform.getExtensionRegistry();
    IConfigurationElement[] extensions = reg.getConfigurationElementsFor(PROJECT_SECTION_PROVIDER);

    // A contribution whose class fails to load is logged and skipped; the remaining contributions
    // still load.
    for (int i = 0; i < extensions.length; i++) {
      IConfigurationElement element = extensions[i];
      try {
        IProjectSectionProvider provider = (IProjectSectionProvider) element
            .createExecutableExtension(PROJECT_SECTION_PROVIDER_CLASS);
        // Each loaded provider is recorded here before name handling, so refresh reaches both
        // named and unnamed providers.
        providers.add(provider);
        String name = provider.getName();
        if (name == null) {
          noNameProviders.add(provider);
          continue;
        }
        // The map is keyed by name, so a later provider with the same name replaces an earlier one
        // for section creation, although both stay in providers.
        namedProviders.put(name, provider);

      } catch (CoreException e) {
        RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
      }
    }

    // Named sections come first, ordered by the providers' natural ordering in the TreeSet, where
    // providers comparing equal collapse into one; unnamed providers follow in registry order.
    for (IProjectSectionProvider section : new TreeSet<IProjectSectionProvider>(namedProviders.values())) {
      handleProvider(section, section.getName());
    }
    for (IProjectSectionProvider provider : noNameProviders) {
      handleProvider(provider);
    }
  }

  private void handleProvider(IProjectSectionProvider provider) {
    handleProvider(provider, null);
  }

  private void handleProvider(IProjectSectionProvider provider, String name) {
    if (name == null) {
      // Unnamed providers get an empty heading.
      name = "";
    }
    CustomSectionContainer csc = new CustomSectionContainer(form.getBody(), null, null, provider.getContentColor(),
        name, form, true);
    GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
    csc.setLayoutData(gridData);
    // The provider fills the content first, then the button bar, and only then are the buttons
    // marked as loaded.
    provider.addSection(csc.content, csc, project);
    provider.createSectionButtons(csc.buttonComposite);
    csc.setButtonsLoaded(true);
    // The content's layout is set after the provider has filled it.
    csc.content.setLayout(new GridLayout(1, false));
    // Each section adds its own resize listener to the form; every one of them reflows the form,
    // skipping the reflow once the form is disposed.
    form.addControlListener(new ControlAdapter() {
      @Override
      public void controlResized(ControlEvent e) {
        if (!form.isDisposed()) {
          form.reflow(true);
        }
      }
    });
    // The listener is attached last, after the section and its buttons exist.
    provider.addListener(listener);
  }

}
