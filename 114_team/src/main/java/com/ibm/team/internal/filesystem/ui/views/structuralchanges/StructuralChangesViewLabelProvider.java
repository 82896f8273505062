/*
 * Computes the text and icon for every node in a tree of structural changes. Each element is first
 * converted to an underlying object (a wrapper, a resolved link target or a model instance) and
 * labelled by a per-class delegate. The result is then decorated according to the node's own type:
 * the flow direction and change kind become OR-ed image flags, and version ids, rename hints or
 * inaccessible-change counts are appended to the text. Folder and file paths are resolved by path
 * functions. Their change notices, and those of the nested provider, are forwarded as label-change
 * events only while this provider has listeners.
 */
package com.ibm.team.internal.filesystem.ui.views.structuralchanges;

import com.ibm.team.filesystem.client.internal.snapshot.FlowType;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.rcp.core.internal.oslc.OslcLinkWrapper;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.LabelsUtil;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.views.DecorationImageDescriptor;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesViewLabelProvider;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetWrapper;
import com.ibm.team.foundation.rcp.core.IModelAccessor;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.changes.CustomTreeViewer;
import com.ibm.team.internal.filesystem.ui.labelproviders.ChangeFolderLabelProvider;
import com.ibm.team.internal.filesystem.ui.labelproviders.DecoratedChangeSetLabelProvider;
import com.ibm.team.internal.filesystem.ui.patches.ChangeFolder;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesChangeSetNode;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesComponentNode;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesEquivalentChangeSetsContainerNode;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesOriginalPortSourceNode;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesPlaceholderNode;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesPortSourceNode;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesViewFileNode;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesViewFolderNode;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesViewNode;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesViewSymbolicLinkNode;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.rcp.common.IChangeListener;
import com.ibm.team.repository.rcp.ui.internal.utils.BaseLabelProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertingLabelProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertingSet;
import com.ibm.team.repository.rcp.ui.internal.viewers.FilteredSetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.IConversion;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.MixedTypeLabelProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.SlowFunction;
import com.ibm.team.repository.rcp.ui.labelproviders.LabelProviders;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.utils.ImageDataImageDescriptor;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IViewerLabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for objects shown in the structural changes view.
 * This label provider is hierarchical. It delegates to other label
 * providers depending on the type of object it is asked to compute
 * labels for.
 *
 */
public class StructuralChangesViewLabelProvider extends BaseLabelProvider {

	/**
	 * Passed to every markup helper and to the change-set delegate, so all decorated fragments use
	 * the same markup mode.
	 */
	protected final boolean customMarkup;

	private static final String ADDED = Messages.StructuralChangesViewLabelProvider_defaultOutgonigLabel;
	private static final String MISSING = Messages.StructuralChangesViewLabelProvider_defaultIncomingLabel;
	private final IViewerLabelProvider nestedLabelProvider;
	/**
	 * Forwards refreshes from the nested provider. A null element array means "everything changed"
	 * and becomes a full refresh; otherwise the array is copied into a list and only those
	 * elements are refreshed.
	 */
	private ILabelProviderListener componentListener = new ILabelProviderListener() {
		public void labelProviderChanged(LabelProviderChangedEvent event) {
			if (event.getElements() != null) {
				List elements = new ArrayList();
				for (int i = 0; i < event.getElements().length; ++i) {
					Object next = event.getElements()[i];
					elements.add(next);
				}
				fireChangeEvent(elements);
			} else {
				fireAllElementsChangedEvent();
			}
		}

	};
	/**
	 * Receives notices from the three path functions. The property is cast to an element array and
	 * those elements are relabelled.
	 */
	private IChangeListener pathListener = new IChangeListener() {

		public void changed(Object source, Object property) {
			Object[] elements = (Object[]) property;
			fireChangeEvent(elements);
		}

	};
	/**
	 * Maps view elements to the objects the delegate providers label; its range is the domain that
	 * each delegate's type filter draws from.
	 */
	private ConvertingSet elementsToWrappersConversion;
	private MixedTypeLabelProvider wrapperLabelProvider;
	private ChangeFolderLabelProvider changeFolderLabelProvider;
	private SlowFunction<StructuralChangesViewFolderNode, VersionablePath> folderPathsFunction;
	/**
	 * Both file path functions share one node set and differ only in the flag that picks the
	 * resolver side; comparing their results yields the rename hint.
	 */
	private PathFunction<StructuralChangesViewNode> fileBeforePathsFunction;
	private PathFunction<StructuralChangesViewNode> fileAfterPathsFunction;
	/**
	 * Defaults to the same messages that clearCustomContextLabels restores.
	 */
	private String incomingLabel = MISSING;
	private String outgoingLabel = ADDED;

	public StructuralChangesViewLabelProvider(ISetWithListeners knownElements, final IOperationRunner runner, final boolean customMarkup) {
		this.customMarkup = customMarkup;
		// A view node becomes its wrapper. An OSLC link becomes its resolved target only when that
		// target is an IItem, and stays itself otherwise. A model accessor becomes its model
		// instance. Anything else is passed through unchanged.
		this.elementsToWrappersConversion = new ConvertingSet(knownElements, new IConversion() {
			public Object createAdapter(Object source) {
				if (source instanceof StructuralChangesViewNode) {
					StructuralChangesViewNode node = (StructuralChangesViewNode) source;
					return node.getWrapper();
				}
				if (source instanceof OslcLinkWrapper) {
					OslcLinkWrapper wrapper = (OslcLinkWrapper) source;
					Object resolvedTarget = wrapper.getResolvedTarget();
					if (resolvedTarget instanceof IItem) {
						return resolvedTarget;
					}
					return source;
				}
				if (source instanceof IModelAccessor) {
					IModelAccessor modelAccessor = (IModelAccessor) source;
					return modelAccessor.getModelInstance();
				}
				return source;
			}
		}, true);

		// Resolves folder node paths over only the folder nodes in the known set, using the same
		// false resolver flag that the after-path function passes.
		this.folderPathsFunction= new PathFunction<StructuralChangesViewFolderNode>(FilteredSetWithListeners.createTypeFilter(knownElements, StructuralChangesViewFolderNode.class), runner) {

			@Override
			protected IPathResolver getResolverFor(StructuralChangesViewFolderNode next) {
				return next.getPaths().getPathResolver(false);
			}

			@Override
			protected SiloedItemId<IVersionable> getUnresolvedPath(
					StructuralChangesViewFolderNode nextFolder) {
				return SiloedItemId.upcast(nextFolder.getChangeFolder().getPath());
			}
		};

		FilteredSetWithListeners filteredStructuralChangesNodes = FilteredSetWithListeners.createTypeFilter(knownElements, StructuralChangesViewNode.class);
		this.fileBeforePathsFunction = new FilePathFunction(true, filteredStructuralChangesNodes, runner);
		this.fileAfterPathsFunction = new FilePathFunction(false, filteredStructuralChangesNodes, runner);

		// Delegates are chosen by the class of the converted object. The Object.class entry is the
		// fallback for any type without its own entry.
		this.wrapperLabelProvider = new MixedTypeLabelProvider();
		wrapperLabelProvider.put(Object.class, LabelProviders.create(elementsToWrappersConversion.getRange()));
		// Each typed delegate is restricted by a type filter over the converted range, so it only
		// tracks objects of its own class.
		wrapperLabelProvider.put(ChangeSetWrapper.class, new DecoratedChangeSetLabelProvider(Messages.DecoratedChangeSetLabelProvider_authorWorkItemComment,
				Messages.DecoratedChangeSetLabelProvider_authorWorkItem, Messages.DecoratedChangeSetLabelProvider_authorComment,
				Messages.DecoratedChangeSetLabelProvider_authorNone, customMarkup, FilteredSetWithListeners.createTypeFilter(elementsToWrappersConversion
						.getRange(), ChangeSetWrapper.class), runner));
		changeFolderLabelProvider = new ChangeFolderLabelProvider(FilteredSetWithListeners.createTypeFilter(elementsToWrappersConversion.getRange(),
				ChangeFolder.class), runner);
		wrapperLabelProvider.put(ChangeFolder.class, changeFolderLabelProvider);
		// Labels OSLC links that stay unresolved after conversion. It reuses a local workspace
		// provider and disposes that provider along with itself.
		wrapperLabelProvider.put(OslcLinkWrapper.class, new BaseLabelProvider() {
			private LocalWorkspaceChangesViewLabelProvider labelProvider = new LocalWorkspaceChangesViewLabelProvider();

			@Override
			public void updateLabel(ViewerLabel label, Object element) {
				label.setImage(labelProvider.getImage(element));
				label.setText(labelProvider.getText(element));
			}

			@Override
			public void dispose() {
				super.dispose();
				labelProvider.dispose();
			}
		});
		// Placeholder nodes get the current incoming or outgoing text; any other type leaves the
		// text untouched. They always get the generic file-system icon.
		wrapperLabelProvider.put(StructuralChangesPlaceholderNode.class, new BaseLabelProvider() {
			@Override
			public void updateLabel(ViewerLabel label, Object element) {
				StructuralChangesPlaceholderNode node = (StructuralChangesPlaceholderNode)element;
				switch(node.getType()){
				case Outgoing : label.setText(outgoingLabel);
					break;
				case Incoming : label.setText(incomingLabel);
					break;
				}
				label.setImage((Image)this.getResources().get(UiPlugin.getFileSystemImageDescriptor(null)));
			}
		});
		// Each element is converted first and then labelled by the class-keyed delegate, so
		// updateLabel starts from a label that is already filled in.
		nestedLabelProvider = new ConvertingLabelProvider(wrapperLabelProvider, elementsToWrappersConversion);

		getImage(new DecorationImageDescriptor(UiPlugin.getFileSystemImageDescriptor(null), 0,
				2));
	}

	/**
	 * Convenience form with custom markup turned off.
	 */
	public StructuralChangesViewLabelProvider(ISetWithListeners knownElements, IOperationRunner runner) {
		this(knownElements, runner, false);
	}

	/**
	 * A full refresh is fired because the text of each placeholder depends on these fields.
	 */
	public void setCustomContextLabels(String incoming, String outgoing) {
		incomingLabel = incoming;
		outgoingLabel = outgoing;
		fireAllElementsChangedEvent();
	}

	public ConvertingSet getConversion(){
		return this.elementsToWrappersConversion;
	}

	/**
	 * Listeners on the path functions and the nested provider are attached only while this
	 * provider has listeners of its own; lastListenerRemoved detaches exactly the same four.
	 */
	protected void firstListenerAdded() {
		folderPathsFunction.addListener(pathListener);
		fileBeforePathsFunction.addListener(pathListener);
		fileAfterPathsFunction.addListener(pathListener);
		nestedLabelProvider.addListener(componentListener);
		super.firstListenerAdded();
	}

	protected void lastListenerRemoved() {
		folderPathsFunction.removeListener(pathListener);
		fileBeforePathsFunction.removeListener(pathListener);
		fileAfterPathsFunction.removeListener(pathListener);
		nestedLabelProvider.removeListener(componentListener);
		super.lastListenerRemoved();
	}

	/**
	 * The nested provider fills the label first, and each branch below decorates that text and
	 * image. If one node class extends another, only the first matching branch runs, so the order
	 * of the checks decides which decoration applies.
	 */
	public void updateLabel(ViewerLabel label, Object element) {
		nestedLabelProvider.updateLabel(label, element);
		if (element instanceof StructuralChangesComponentNode) {
			StructuralChangesComponentNode componentNode = (StructuralChangesComponentNode) element;
			updateLabelComponentNode(label, componentNode);

		} else if (element instanceof StructuralChangesChangeSetNode) {
			StructuralChangesChangeSetNode changeSetNode = (StructuralChangesChangeSetNode) element;
			updateLabelChangeSetNode(label, changeSetNode);
		} else if (element instanceof StructuralChangesPortSourceNode) {
			StructuralChangesPortSourceNode portSourcenode = (StructuralChangesPortSourceNode) element;
			updateLabelPortSourceNode(label, portSourcenode);
		} else if (element instanceof StructuralChangesEquivalentChangeSetsContainerNode) {
			StructuralChangesEquivalentChangeSetsContainerNode equivalentChangeSetsContainerNode = (StructuralChangesEquivalentChangeSetsContainerNode) element;
			updateLabelEquivalentChangeSetsContainerNode(label, equivalentChangeSetsContainerNode);
		} else  if (element instanceof StructuralChangesViewSymbolicLinkNode) {
			StructuralChangesViewSymbolicLinkNode symbolicLinknode = (StructuralChangesViewSymbolicLinkNode)element;
			updateLabelSymbolicLinkNode(label, symbolicLinknode);
		} else if (element instanceof StructuralChangesViewFileNode) {
			StructuralChangesViewFileNode fileNode = (StructuralChangesViewFileNode) element;
			updateLabelFileNode(label, fileNode);
		} else if (element instanceof StructuralChangesViewFolderNode) {
			StructuralChangesViewFolderNode folderNode = (StructuralChangesViewFolderNode) element;
			updateLabelFolderNode(label, folderNode);
		}
	}

	/**
	 * The component name always replaces the nested text. The component icon is used only when the
	 * nested provider supplied no image. Modify gets no flags. For other change types, a Both flow
	 * is treated as Outgoing, because Both would otherwise add no flow flag. For example, Both
	 * with Addition gives 64 | 128 = 192.
	 */
	protected void updateLabelComponentNode(ViewerLabel label, StructuralChangesComponentNode componentNode) {
		String text = label.getText();
		Image image = label.getImage();
		ImageDescriptor imageDescriptor = null;
		int flags = 0;

		if (image == null) {
			imageDescriptor = ImagePool.COMPONENT;
		}

		StructuralChangesComponentNode.ChangeType changeType = componentNode.getChangeType();
		if (changeType == StructuralChangesComponentNode.ChangeType.Modify) {
			flags = 0; // no decoration
		} else {
            FlowType flowType = componentNode.getType();
        	flags = flowTypeToDecorationFlag(flowType == FlowType.Both ? FlowType.Outgoing : flowType);
			flags |= changeTypeToDecorationFlag(changeType);
		}

		IComponent component = componentNode.getComponent();
		text = component.getName();
		updateViewerLabel(label, text, image, imageDescriptor, flags);
	}

	/**
	 * With zero inaccessible changes the label keeps its nested text and gets no flags. With one,
	 * the singular message is used. With three, the plural message is bound with 3, marked up, and
	 * then appended to the text through the decoration message.
	 */
	protected void updateLabelChangeSetNode(ViewerLabel label, StructuralChangesChangeSetNode changeSetNode) {
		String text = label.getText();
		Image image = label.getImage();
		ImageDescriptor imageDescriptor = null;
		int flags = 0;

		int inaccessibleChanges = changeSetNode.getInaccessibleChanges();
		if (inaccessibleChanges > 0) {
			flags = flowTypeToDecorationFlag(changeSetNode.getType());
			String inaccessibleText= inaccessibleChanges > 1 ? NLS.bind(Messages.StructuralChangesViewLabelProvider_manyInaccessibleChanges, inaccessibleChanges) : Messages.StructuralChangesViewLabelProvider_oneInaccessibleChange;
			inaccessibleText= CustomTreeViewer.markupConflict(inaccessibleText, customMarkup);
			text= NLS.bind(Messages.StructuralChangesViewLabelProvider_inaccessibleChangesDecoration, text, inaccessibleText);
		}
		updateViewerLabel(label, text, image, imageDescriptor, flags);
	}

	/**
	 * The original port source subclass gets its own decorator text; every other port source gets
	 * the generic one. Both are combined with the flow flag.
	 */
	protected void updateLabelPortSourceNode(ViewerLabel label, StructuralChangesPortSourceNode portSourceNode) {
		String text = label.getText();
		Image image = label.getImage();
		ImageDescriptor imageDescriptor = null;
		int flags = 0;

		flags = flowTypeToDecorationFlag(portSourceNode.getType());
		String portSourceName = portSourceNode instanceof StructuralChangesOriginalPortSourceNode ? Messages.StructuralChangesViewLabelProvider_originalPortSourceDecorator
				: Messages.StructuralChangesViewLabelProvider_portSourceDecorator;
		portSourceName = CustomTreeViewer.markupConflict(portSourceName, customMarkup);
		text = NLS.bind(Messages.StructuralChangesViewLabelProvider_portSourceDecoratorBinding, text, portSourceName);
		updateViewerLabel(label, text, image, imageDescriptor, flags);
	}

	/**
	 * Existing markup is stripped from the nested text and the text is re-marked as a name before
	 * it is bound into the folder decorator. The ports folder icon always replaces the nested
	 * image, with no flags.
	 */
	protected void updateLabelEquivalentChangeSetsContainerNode(ViewerLabel label,
			StructuralChangesEquivalentChangeSetsContainerNode equivalentChangeSetsContainerNode) {
		String text = label.getText();
		Image image = label.getImage();
		ImageDescriptor imageDescriptor = null;
		int flags = 0;


		text = NLS.bind(Messages.StructuralChangesViewLabelProvider_RELATED_CHANGE_SETS_FOLDER_DECORATOR,
				CustomTreeViewer.markupName(CustomTreeViewer.removeMarkup(text),
						true));
		imageDescriptor = ImagePool.PORTS_FOLDER_ICON;
		updateViewerLabel(label, text, image, imageDescriptor, flags);
	}

	/**
	 * Same steps as for file nodes: the version id is appended when present, then the flow flag
	 * and the change flag are OR-ed together, then the rename or unresolved text is applied.
	 */
	protected void updateLabelSymbolicLinkNode(ViewerLabel label, StructuralChangesViewSymbolicLinkNode symbolicLinknode) {
		String text = label.getText();
		String versionId = getVersionId(symbolicLinknode);
		if (versionId != null) {
			versionId = CustomTreeViewer.markupDecorations(versionId, customMarkup);
			text = NLS.bind(Messages.StructuralChangesViewLabelProvider_versionedPathString, text, versionId);
		}
		Image image = label.getImage();
		ImageDescriptor imageDescriptor = null;
		int flags = 0;

		FileChange fileChange = symbolicLinknode.getChange();
		flags = flowTypeToDecorationFlag(symbolicLinknode.getType());
		flags |= fileChangeToDecorationFlag(fileChange);
		text = updateLabelFileChange(text, symbolicLinknode, fileChange);
		updateViewerLabel(label, text, image, imageDescriptor, flags);
	}

	/**
	 * For example, an outgoing file whose final state is deleted gets 64 | 256 = 320. Because the
	 * change is a deletion, updateLabelFileChange leaves the versioned text unchanged.
	 */
	protected void updateLabelFileNode(ViewerLabel label, StructuralChangesViewFileNode fileNode) {
		String text = label.getText();
		String versionId = getVersionId(fileNode);
		if (versionId != null) {
			versionId = CustomTreeViewer.markupDecorations(versionId, customMarkup);
			text = NLS.bind(Messages.StructuralChangesViewLabelProvider_versionedPathString, text, versionId);
		}
		Image image = label.getImage();
		ImageDescriptor imageDescriptor = null;
		int flags = 0;

		FileChange fileChange = fileNode.getChange();
		flags = flowTypeToDecorationFlag(fileNode.getType());
		flags |= fileChangeToDecorationFlag(fileChange);
		text = updateLabelFileChange(text, fileNode, fileChange);
		updateViewerLabel(label, text, image, imageDescriptor, flags);
	}

	/**
	 * The resolved path replaces the nested text, with a fallback message when the path function
	 * returns null.
	 */
	protected void updateLabelFolderNode(ViewerLabel label, StructuralChangesViewFolderNode folderNode) {
		String text = label.getText();
		Image image = label.getImage();
		ImageDescriptor imageDescriptor = null;
		int flags = 0;

		VersionablePath path = folderPathsFunction.computeResult(folderNode);
		text = path == null? Messages.StructuralChangesViewLabelProvider_unknownPathString : path.toString();

		Set<FileChange> folderChanges = folderNode.getChangeFolder().getFolderChanges();
		// Decorations are added only when the folder has exactly one change; with zero or several
		// changes the label shows just the path, with no flags.
		if (folderChanges.size() == 1) {
			FileChange fileChange = (FileChange) folderChanges.iterator().next();

			flags = flowTypeToDecorationFlag(folderNode.getType());
			flags |= fileChangeToDecorationFlag(fileChange);
			text = updateLabelFileChange(text, folderNode, fileChange);
		}
		updateViewerLabel(label, text, image, imageDescriptor, flags);
	}

	/**
	 * A nested image is turned into a descriptor so it can carry the decoration flags; an explicit
	 * descriptor takes precedence over it. When both are null, the image is left as the nested
	 * provider set it. Flags of 0 still wrap the descriptor.
	 */
	private void updateViewerLabel(ViewerLabel label, String text, Image image, ImageDescriptor imageDescriptor, int flags) {
		if (imageDescriptor == null && image != null) {
			imageDescriptor = ImageDataImageDescriptor.createFromImage(image);
		}
		if (imageDescriptor != null) {
            ImageDescriptor decoratedDescriptor = new DecorationImageDescriptor(imageDescriptor, flags,
                    2);
			label.setImage(this.getImage(decoratedDescriptor));
		}
		label.setText(text);
	}

	/**
	 * Forwarded only to the change folder delegate; the path functions keep the resolvers they get
	 * from the nodes.
	 */
	public void setPathResolver(IPathResolver pathResolver) {
		changeFolderLabelProvider.setPathResolver(pathResolver);
	}

	/**
	 * Both and any unlisted value give 0, which is why component nodes remap Both before calling
	 * this.
	 */
	private static int flowTypeToDecorationFlag(FlowType type) {
		switch (type) {
		case Outgoing:
			return 64;
		case Incoming:
			return 32;
		case Both:
			return 0;
		}
		return 0;
	}

	/**
	 * Returns null for node types without a version id, and callers then skip the version suffix.
	 */
	private String getVersionId(StructuralChangesViewNode node) {
		if (node instanceof StructuralChangesViewFileNode) {
			return ((StructuralChangesViewFileNode) node).getVersionId();
		} else if (node instanceof StructuralChangesViewFolderNode) {
			return ((StructuralChangesViewFolderNode) node).getVersionId();
		} else if(node instanceof StructuralChangesViewSymbolicLinkNode){
			return ((StructuralChangesViewSymbolicLinkNode) node).getVersionId();
		}
		return null;
	}

	/**
	 * The final state is checked first, so a change that is deleted in both states gives 256, the
	 * same as a plain deletion.
	 */
	private int fileChangeToDecorationFlag(FileChange fileChange) {
		if (fileChange.getFinal().isDeleted()) {
			return 256;
		} else if (fileChange.getInitial().isDeleted()) {
			return 128;
		}
		return 0;
	}

	private int changeTypeToDecorationFlag(StructuralChangesComponentNode.ChangeType changeType) {
		switch (changeType) {
		case Addition:
			return 128;
		case Removal:
			return 256;
		case Modify:
			return 0;
		}
		return 0;
	}

	/**
	 * When neither state is deleted and both paths are known but differ, the rename hint built
	 * from their segments is appended. When either path is still null, the text stays as it is.
	 * When both states are deleted, the text is replaced with the unresolved message. When only
	 * one state is deleted, the text is unchanged and only the flag marks it.
	 */
	private String updateLabelFileChange(String text, StructuralChangesViewNode node, FileChange fileChange) {
		if (!fileChange.getFinal().isDeleted() && !fileChange.getInitial().isDeleted()) {
			VersionablePath beforePath = fileBeforePathsFunction.computeResult(node);
			VersionablePath afterPath = fileAfterPathsFunction.computeResult(node);
			if (beforePath != null && afterPath != null && !beforePath.equals(afterPath)) {
				String[] pathHint = beforePath.getStringSegments();
				String[] newPathHint = afterPath.getStringSegments();
				text = text + LabelsUtil.getTextDecoration(pathHint, newPathHint);
			}
		} else if (fileChange.getInitial().isDeleted() && fileChange.getFinal().isDeleted()) {
			text = Messages.StructuralChangesViewLabelProvider_unresolvedChange;
		}
		return text;
	}

	/**
	 * The nested provider is disposed before the base class is torn down.
	 */
	public void dispose() {
		nestedLabelProvider.dispose();
		super.dispose();
	}

	/**
	 * The flag picks the before or after resolver. File and symbolic link nodes resolve through
	 * their parent folder's paths, while folder nodes use their own.
	 */
	private final class FilePathFunction extends PathFunction<StructuralChangesViewNode> {
		private boolean beforePaths;

		private FilePathFunction(boolean beforePaths, ISetWithListeners<StructuralChangesViewNode> domain, IOperationRunner runner) {
			super(domain, runner);
			this.beforePaths = beforePaths;
		}

		@Override
		protected IPathResolver getResolverFor(StructuralChangesViewNode next) {
			if (next instanceof StructuralChangesViewFileNode) {
				StructuralChangesViewFileNode fileNode = (StructuralChangesViewFileNode) next;
				return fileNode.getFolder().getPaths().getPathResolver(beforePaths);
			} else if (next instanceof StructuralChangesViewSymbolicLinkNode) {
				StructuralChangesViewSymbolicLinkNode symbolicLinkNode = (StructuralChangesViewSymbolicLinkNode) next;
				return symbolicLinkNode.getFolder().getPaths().getPathResolver(beforePaths);
			} else if (next instanceof StructuralChangesViewFolderNode) {
				StructuralChangesViewFolderNode folderNode = (StructuralChangesViewFolderNode) next;
				return folderNode.getPaths().getPathResolver(beforePaths);
			}
			return null;
		}

		@Override
		protected SiloedItemId<IVersionable> getUnresolvedPath(StructuralChangesViewNode nextFolder) {
			if (nextFolder instanceof StructuralChangesViewFileNode) {
				StructuralChangesViewFileNode fileNode = (StructuralChangesViewFileNode) nextFolder;
				return fileNode.getChange().getSiloedItemId();
			} else if (nextFolder instanceof StructuralChangesViewSymbolicLinkNode) {
				StructuralChangesViewSymbolicLinkNode symbolicLinkNode = (StructuralChangesViewSymbolicLinkNode) nextFolder;
				return symbolicLinkNode.getChange().getSiloedItemId();
			} else if (nextFolder instanceof StructuralChangesViewFolderNode) {
				StructuralChangesViewFolderNode folderNode = (StructuralChangesViewFolderNode) nextFolder;

				return SiloedItemId.upcast(folderNode.getChangeFolder().getPath());
			} else {
				return SiloedItemId.create(ItemId.getNullItem(IFolder.ITEM_TYPE), ItemId.getNullItem(IComponent.ITEM_TYPE));
			}
		}
	}

	/**
	 * The argument order mirrors the field defaults: incoming gets MISSING and outgoing gets
	 * ADDED.
	 */
	public void clearCustomContextLabels() {
		setCustomContextLabels(MISSING, ADDED);
	}
}
