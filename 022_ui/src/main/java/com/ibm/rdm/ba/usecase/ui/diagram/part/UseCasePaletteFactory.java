/*
 * Builds the palette for the use case diagram editor and maps model classes to palette icons.
 * fillPalette adds the inherited entries, then one drawer holding note, text and system boundary
 * tools, a separator, and shared actor and shared use case tools. UCFillPalette separately builds
 * a standard toolbar with selection, association, zoom and grid tools. The static image lookup is
 * also used by the outgoing-links helper, which relies on its missing-image result.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.part;

import com.ibm.rdm.ba.infra.ui.l10n.DiagramUIMessages;
import com.ibm.rdm.ba.ui.diagram.util.BasePaletteFactory;
import com.ibm.rdm.ba.ui.diagram.util.NotationConnectionCreationTool;
import com.ibm.rdm.ba.ui.diagram.util.NotationCreationTool;
import com.ibm.rdm.ba.ui.util.ExtendedEMFCreationFactory;
import com.ibm.rdm.ba.usecase.ui.Messages;
import com.ibm.rdm.ba.usecase.ui.UseCaseUIPlugin;
import com.ibm.rdm.ba.usecase.ui.util.SharedElementNotationCreationTool;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;
import com.ibm.rdm.ui.gef.palette.EMFCreationFactory;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.gef.palette.CombinedTemplateCreationEntry;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.PaletteGroup;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.PaletteSeparator;
import org.eclipse.gef.palette.PaletteToolbar;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.tools.AbstractTool;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;

public class UseCasePaletteFactory extends BasePaletteFactory {

	/**
	 * Inherited entries are added first, so the use case drawer appears after them.
	 */
	public void fillPalette(PaletteRoot paletteRoot) {
		super.fillPalette(paletteRoot);
		paletteRoot.add(createUseCaseElements1Group());
	}

	/**
	 * Creates the standard group with the selection, connector, zoom and grid tools.
	 * 
	 * @param paletteRoot
	 */
	public void UCFillPalette(PaletteRoot paletteRoot) {
		PaletteToolbar standardGroup = new PaletteToolbar(DiagramUIMessages.StandardGroup_Label);
		standardGroup.setId("standardGroup"); //$NON-NLS-1$
		standardGroup.setDescription(DiagramUIMessages.StandardGroup_Description);
		paletteRoot.add(standardGroup);

		// The select tool is both the first toolbar entry and the palette's default entry.
		ToolEntry selectTool = createSelectTool();
		standardGroup.add(selectTool);
		paletteRoot.setDefaultEntry(selectTool);
		// The connector entry comes from createConnectorCreationTool in this class, so it creates
		// Association objects.
		standardGroup.add(createConnectorCreationTool());
		
		standardGroup.add(createZoomTool());
		standardGroup.add(createZoomOutTool());
		// The grid group reuses the standard group's label and sits nested inside the toolbar.
		PaletteGroup gridGroup = new PaletteGroup(DiagramUIMessages.StandardGroup_Label);
		gridGroup.setId("gridGroup"); //$NON-NLS-1$
		standardGroup.add(gridGroup);
		gridGroup.add(createGridTool());
	}

	/**
	 * Palette preferences are read from the use case UI plugin's own store.
	 */
	protected IPreferenceStore getPreferenceStore() {
		return UseCaseUIPlugin.getInstance().getPreferenceStore();
	}

	/**
	 * Returns the palette image descriptor for the given element class, or the
	 * missing image descriptor if the class has no palette image.
	 * 
	 * @param context
	 *            unused
	 * @param eClass
	 * @return
	 */
	public static ImageDescriptor getPaletteImageDescriptor(String context, EClass eClass) {
		// Classes are compared by identity with the package literals, so a subclass gets no image.
		// For example, the ActorRef class yields the reusable actor icon, while any other class
		// falls through to the missing-image descriptor.
		if (UsecasecontextPackage.Literals.ASSOCIATION == eClass) {
			return UseCaseUIPlugin.findImageDescriptor("icons/pal/Association.gif");
		}
		if (UsecasecontextPackage.Literals.SYSTEM_BOUNDARY == eClass) {
			return UseCaseUIPlugin.findImageDescriptor("icons/pal/Context.png");
		}
		if (UsecasecontextPackage.Literals.ACTOR_REF == eClass) {
			return UseCaseUIPlugin.findImageDescriptor("icons/pal/Actor-reuse_pal16.png");
		}
		if (UsecasecontextPackage.Literals.USECASE_REF == eClass) {
			return UseCaseUIPlugin.findImageDescriptor("icons/pal/UseCase-reuse_pal16.png");
		}

		// The outgoing-links helper compares against this exact descriptor. Returning null here
		// would skip its fallback and leave the link without an icon.
		return ImageDescriptor.getMissingImageDescriptor();
	}

	/**
	 * Entries appear in the order they are added. The plain actor and use case tools defined below
	 * are not placed in this drawer.
	 */
	private PaletteContainer createUseCaseElements1Group() {
		PaletteDrawer paletteContainer = new PaletteDrawer(Messages.UseCaseElements1Group_title);
		paletteContainer.add(createNoteCreationTool());
		paletteContainer.add(createTextCreationTool());
		paletteContainer.add(createContext3CreationTool());
		paletteContainer.add(new PaletteSeparator());
		paletteContainer.add(createSharedActor5CreationTool());
		paletteContainer.add(createSharedUseCase6CreationTool());
		return paletteContainer;
	}

	/**
	 * Creates Association model objects, with a small and a large icon for the palette entry.
	 */
	protected ToolEntry createConnectorCreationTool() {
		ToolEntry entry = new CombinedTemplateCreationEntry(Messages.Association1CreationTool_title,
				Messages.Association1CreationTool_desc, new EMFCreationFactory(UsecasecontextPackage.Literals.ASSOCIATION),
				UseCaseUIPlugin.findImageDescriptor("icons/pal/Association.gif"),
				UseCaseUIPlugin.findImageDescriptor("icons/pal/Association24.gif"));

		// With unloading turned off, the tool stays active after one association is drawn, so
		// several can be drawn in a row.
		entry.setToolProperty(AbstractTool.PROPERTY_UNLOAD_WHEN_FINISHED, Boolean.FALSE);
		// The entry uses NotationConnectionCreationTool instead of the default creation tool
		// class.
		entry.setToolClass(NotationConnectionCreationTool.class);
		return entry;
	}

	/**
	 * Creates SystemBoundary objects, shown in the palette under the Context title and icon.
	 */
	private ToolEntry createContext3CreationTool() {
		ToolEntry entry = new CombinedTemplateCreationEntry(Messages.Context3CreationTool_title,
				Messages.Context3CreationTool_desc, new EMFCreationFactory(UsecasecontextPackage.Literals.SYSTEM_BOUNDARY),
				UseCaseUIPlugin.findImageDescriptor("icons/pal/Context.png"),
				UseCaseUIPlugin.findImageDescriptor("icons/pal/Context24.png"));

		
		entry.setToolClass(NotationCreationTool.class);
		return entry;
	}

	/**
	 * Creates a new ActorRef through a plain EMFCreationFactory, with no extra data attached.
	 */
	private ToolEntry createActor2CreationTool() {
		ToolEntry entry = new CombinedTemplateCreationEntry(Messages.Actor2CreationTool_title, Messages.Actor2CreationTool_desc,
				new EMFCreationFactory(UsecasecontextPackage.Literals.ACTOR_REF), UseCaseUIPlugin.findImageDescriptor("icons/pal/Actor.png"),
				UseCaseUIPlugin.findImageDescriptor("icons/pal/Actor24.png"));
		entry.setToolClass(NotationCreationTool.class);
		return entry;
	}

	/**
	 * Creates a new UsecaseRef through a plain EMFCreationFactory, with no extra data attached.
	 */
	private ToolEntry createUseCase4CreationTool() {
		ToolEntry entry = new CombinedTemplateCreationEntry(Messages.UseCase4CreationTool_title,
				Messages.UseCase4CreationTool_desc, new EMFCreationFactory(UsecasecontextPackage.Literals.USECASE_REF),
				UseCaseUIPlugin.findImageDescriptor("icons/pal/UseCase.png"), UseCaseUIPlugin.findImageDescriptor("icons/pal/UseCase24.png"));

		entry.setToolClass(NotationCreationTool.class);
		return entry;
	}

	/**
	 * Creates ActorRef objects like the plain actor tool, but flags the factory's extended data
	 * with isSharedElement set to true and hands creation to SharedElementNotationCreationTool.
	 */
	private PaletteEntry createSharedActor5CreationTool() {
		ExtendedEMFCreationFactory factory = new ExtendedEMFCreationFactory(UsecasecontextPackage.Literals.ACTOR_REF);
		// The shared use case tool below sets the same key and value, so both shared tools carry
		// the flag in the same form.
		factory.getExtendedData().put("isSharedElement", Boolean.TRUE);
		ToolEntry entry = new CombinedTemplateCreationEntry(Messages.SharedActor5CreationTool_title,
				Messages.SharedActor5CreationTool_desc, factory, UseCaseUIPlugin.findImageDescriptor("icons/pal/Actor-reuse_pal16.png"),
				UseCaseUIPlugin.findImageDescriptor("icons/pal/Actor-reuse24.png"));
		entry.setToolClass(SharedElementNotationCreationTool.class);
		return entry;
	}

	/**
	 * Follows the shared actor pattern for UsecaseRef objects: the extended-data flag, the reuse
	 * icons and SharedElementNotationCreationTool.
	 */
	private PaletteEntry createSharedUseCase6CreationTool() {
		ExtendedEMFCreationFactory factory = new ExtendedEMFCreationFactory(UsecasecontextPackage.Literals.USECASE_REF);
		factory.getExtendedData().put("isSharedElement", Boolean.TRUE);
		ToolEntry entry = new CombinedTemplateCreationEntry(Messages.SharedUseCase6CreationTool_title,
				Messages.SharedUseCase6CreationTool_desc, factory, UseCaseUIPlugin.findImageDescriptor("icons/pal/UseCase-reuse_pal16.png"),
				UseCaseUIPlugin.findImageDescriptor("icons/pal/UseCase-reuse24.png"));

		entry.setToolClass(SharedElementNotationCreationTool.class);
		return entry;
	}
}
