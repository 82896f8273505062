/*
 * Builds the diagram palette: a standard toolbar with selection, marquee, connector, zoom-in,
 * zoom-out and grid tools. It also offers factory methods for note and text creation entries that
 * subclasses can add. Labels come from the plugin's resource bundle, which the first constructor
 * loads once into a static field, so a factory must be constructed before any entry is built. The
 * nested creation tools tag each create request with the note or text view type, so the request
 * says which notation view to build.
 */
package com.ibm.rdm.ba.ui.diagram.util;

import com.ibm.rdm.ba.infra.ui.DiagramUIPlugin;
import com.ibm.rdm.ba.infra.ui.l10n.DiagramUIMessages;
import com.ibm.rdm.ba.infra.ui.tools.RubberbandSelectionTool;
import com.ibm.rdm.ba.infra.ui.tools.ZoomTool;
import com.ibm.rdm.ba.infra.ui.util.ViewType;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.tools.GridTool;
import com.ibm.sid.ui.tools.ExSelectionTool;

import java.util.ResourceBundle;

import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.Request;
import org.eclipse.gef.palette.CombinedTemplateCreationEntry;
import org.eclipse.gef.palette.MarqueeToolEntry;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.PaletteToolbar;
import org.eclipse.gef.palette.SelectionToolEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.osgi.framework.Bundle;

public abstract class BasePaletteFactory {

    public static ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    /**
     * Shared by all instances; it stays null until a factory is first constructed, and
     * getResourceBundle returns null before then.
     */
    private static ResourceBundle resourceBundle = null;

    public BasePaletteFactory() {
        if (resourceBundle == null) {
            Bundle bundle = CommonUIPlugin.getPlugin().getBundle();
            resourceBundle = Platform.getResourceBundle(bundle);
        }
    }

    /**
     * Tool class for the note entry; the no-argument constructor lets the palette instantiate it
     * from the class set on the entry.
     */
    public static class NoteCreationNool extends NotationCreationTool {
        public NoteCreationNool() {

        }

        public NoteCreationNool(CreationFactory factory) {
            super(factory);
        }

        /**
         * Puts the view type into the request's extended data under the notation VIEW__TYPE key
         * when the request is first created.
         */
        protected Request createTargetRequest() {
            Request request = super.createTargetRequest();
            request.getExtendedData().put(NotationPackage.Literals.VIEW__TYPE, ViewType.NOTE);
            return request;
        }

        @Override
        protected void updateTargetRequest() {
            // The base update runs first and the type is reapplied after it; the null check skips
            // tagging when there is no create request.
            super.updateTargetRequest();
            CreateRequest req = getCreateRequest();
            if (req != null)
                req.getExtendedData().put(NotationPackage.Literals.VIEW__TYPE, ViewType.NOTE);
        }
    }

    /**
     * Same as the note tool, but tags requests with the text view type.
     */
    public static class TextCreationNool extends NotationCreationTool {
        public TextCreationNool() {

        }

        public TextCreationNool(CreationFactory factory) {
            super(factory);
        }

        protected Request createTargetRequest() {
            Request request = super.createTargetRequest();
            request.getExtendedData().put(NotationPackage.Literals.VIEW__TYPE, ViewType.TEXT);
            return request;
        }

        @Override
        protected void updateTargetRequest() {
            super.updateTargetRequest();
            CreateRequest req = getCreateRequest();
            if (req != null)
                req.getExtendedData().put(NotationPackage.Literals.VIEW__TYPE, ViewType.TEXT);
        }
    }

    /**
     * Entries appear in the order they are added; the note and text entries are not added here, so
     * subclasses must add them if they want them.
     */
    public void fillPalette(PaletteRoot paletteRoot) {
        PaletteToolbar standardGroup = new PaletteToolbar(DiagramUIMessages.StandardGroup_Label);
        standardGroup.setId("standardGroup");
        standardGroup.setDescription(DiagramUIMessages.StandardGroup_Description);
        paletteRoot.add(standardGroup);

        // selection tool
        ToolEntry selectTool = createSelectTool();
        standardGroup.add(selectTool);

        // The selection tool doubles as the palette's default entry.
        paletteRoot.setDefaultEntry(selectTool);

        // marquee selection tool
        standardGroup.add(createMarqeeTool());

        // connections
        standardGroup.add(createConnectorCreationTool());

        // zoom
        standardGroup.add(createZoomTool());
        standardGroup.add(createZoomOutTool());

        //Grid Tool
        standardGroup.add(createGridTool());

    }

    /**
     * The selection entry runs ExSelectionTool in place of the entry's own tool class.
     */
    protected ToolEntry createSelectTool() {
        ToolEntry selectTool = new SelectionToolEntry(resourceBundle.getString("SelectTool.Description")); //$NON-NLS-1$
        selectTool.setToolClass(ExSelectionTool.class);
        selectTool.setId("selectionTool"); //$NON-NLS-1$
        return selectTool;
    }

    /**
     * Marquee entry with no label or description supplied, driven by RubberbandSelectionTool.
     */
    protected ToolEntry createMarqeeTool() {
        ToolEntry entry = new MarqueeToolEntry(null, null);
        entry.setToolClass(RubberbandSelectionTool.class);
        return entry;
    }

    /**
     * Subclasses supply the connection tool, which fillPalette adds third, after the marquee.
     */
    protected abstract ToolEntry createConnectorCreationTool();

    /**
     * Creates the zoom-in tool entry.
     * 
     * @return the palette entry of the zoom tool.
     */
    public ToolEntry createZoomTool() {

        // Label and description come from the bundle, so a missing key throws
        // MissingResourceException while the palette is being filled.
        return new ToolEntry(resourceBundle.getString("ZoomTool.Label"), resourceBundle
                .getString("ZoomTool.Description"), CommonUIPlugin // $NON-NLS-2$ //$NON-NLS-1$
                .getBundledImageDescriptor("/icons/gmf/zoomin_pal16.gif"), CommonUIPlugin.getBundledImageDescriptor("/icons/gmf/zoomin_pal24.gif"), // $NON-NLS-2$ //$NON-NLS-1$
                ZoomTool.class) {
        };
    }

    /**
     * Built like the zoom-in entry, but uses BackwardsZoomTool, whose swapped modes make it zoom
     * the other way.
     */
    public ToolEntry createZoomOutTool() {
        return new ToolEntry(resourceBundle.getString("ZoomOutTool.Label"), resourceBundle
                .getString("ZoomOutTool.Description"), CommonUIPlugin // $NON-NLS-2$ //$NON-NLS-1$
                .getBundledImageDescriptor("/icons/gmf/zoomout_pal16.gif"), CommonUIPlugin.getBundledImageDescriptor("/icons/gmf/zoomout_pal24.gif"), // $NON-NLS-2$ //$NON-NLS-1$
                BackwardsZoomTool.class) {
        };
    }

    protected IPreferenceStore getPreferenceStore() {
        return DiagramUIPlugin.getInstance().getPreferenceStore();
    }

    /**
     * The text depends on the Global.showGrid preference read at build time: a shown grid offers
     * Hide, otherwise Show, and Show is also used when there is no preference store.
     */
    protected ToolEntry createGridTool() {
        boolean showGrid = false;
        IPreferenceStore preferenceStore = getPreferenceStore();
        if (null != preferenceStore) {
            showGrid = preferenceStore.getBoolean("Global.showGrid"); //$NON-NLS-1$
        }
        return new ToolEntry(showGrid ? Messages.GridTool_Hide_Label : Messages.GridTool_Show_Label,
                showGrid ? Messages.GridTool_Hide_Description : Messages.GridTool_Show_Description, CommonUIPlugin
                        .getBundledImageDescriptor("/icons/full/pal/grid_pal16.gif"), CommonUIPlugin.getBundledImageDescriptor("/icons/full/pal/grid_pal20.gif"), GridTool.class) {
        };
    }

    /**
     * The creation factory is built for the note view type, and the tool class set below tags
     * requests with that same type.
     */
    public ToolEntry createNoteCreationTool() {

        ToolEntry entry = new CombinedTemplateCreationEntry(resourceBundle.getString("NoteTool.Label"), //$NON-NLS-1$
                resourceBundle.getString("NoteTool.Description"), //$NON-NLS-1$
                new NotationDnDCreationFactory(ViewType.NOTE),
                CommonUIPlugin.getBundledImageDescriptor("/icons/gmf/note.gif"), CommonUIPlugin.getBundledImageDescriptor("/icons/gmf/note_24x24.gif")); //$NON-NLS-1$ //$NON-NLS-2$ 

        // Replaces the entry's default creation tool so each request carries the note view type.
        entry.setToolClass(NoteCreationNool.class);

        return entry;
    }

    /**
     * Same pattern as the note entry, using the text view type and TextCreationNool.
     */
    public ToolEntry createTextCreationTool() {

        ToolEntry entry = new CombinedTemplateCreationEntry(resourceBundle.getString("TextTool.Label"), //$NON-NLS-1$
                resourceBundle.getString("TextTool.Description"), //$NON-NLS-1$
                new NotationDnDCreationFactory(ViewType.TEXT),
                CommonUIPlugin.getBundledImageDescriptor("/icons/gmf/text.gif"), CommonUIPlugin.getBundledImageDescriptor("/icons/gmf/text_24x24.gif")); //$NON-NLS-1$ //$NON-NLS-2$

        entry.setToolClass(TextCreationNool.class);

        return entry;
    }
}
