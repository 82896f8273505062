/*
 * Builds the property panel for a baseline. It shows the id, creator and dates as label pairs in a
 * two-column grid, the name and comment through a BaselineEditPart, the baseline hierarchy as a
 * tree, and a collapsible section with the baseline and component UUIDs. The creator's name is
 * fetched by a background Job and posted back to the UI thread. getName and getComment read from
 * the edit part, so createContents must run before them.
 */
package com.ibm.team.filesystem.ide.ui.internal.properties;

import com.ibm.team.filesystem.ide.ui.internal.dialogs.BaselineEditPart;
import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.labelproviders.BaselineLabelProvider;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.scm.common.IBaseline;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.util.IOpenEventListener;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

public class BaselinePropertyEditPart {
	
	private final IBaseline baseline;
	private final BaselineWrapper baselineWrapper;
	private Label creatorLabel;
	private final ITeamRepository repo;
	private final IOpenEventListener openListener;
	private BaselineEditPart baselineEditPart;
	
	/**
	 * repo and baseline must be non-null, which the asserts check before the wrapper is
	 * dereferenced to get the IBaseline.
	 */
	public BaselinePropertyEditPart(ITeamRepository repo, BaselineWrapper baseline, IOpenEventListener openListener) {
		this.openListener = openListener;
		Assert.isNotNull(repo);
		Assert.isNotNull(baseline);
		this.repo = repo;
		this.baselineWrapper = baseline;
		this.baseline = baselineWrapper.getBaseline();
	}
	
	public Control createContents(Composite top) {
        Composite parent = new Composite(top, SWT.NONE);

		Label label = new Label(parent, SWT.NONE);
		label.setText(Messages.BaselineEditPart_2);
		label = new Label(parent, SWT.NONE);
		label.setText(""+baseline.getId()); //$NON-NLS-1$

		label = new Label(parent, SWT.NONE);
		label.setText(Messages.BaselineEditPart_4);
		creatorLabel = new Label(parent, SWT.NONE);
		// Placeholder text that stays until the background job sets the creator name.
		creatorLabel.setText(Messages.BaselineEditPart_5);
		GridDataFactory.defaultsFor(creatorLabel).grab(true, false).applyTo(creatorLabel);
		
		label = new Label(parent, SWT.NONE);
		label.setText(Messages.BaselineEditPart_6);
		label = new Label(parent, SWT.NONE);
		label.setText(BaselineLabelProvider.getDate(baseline.getCreationDate()));
		
		label = new Label(parent, SWT.NONE);
		label.setText(Messages.BaselineEditPart_7);
		label = new Label(parent, SWT.NONE);
		label.setText(BaselineLabelProvider.getDate(baseline.modified()));
		
		final Display display = top.getDisplay();
		// The fetch runs off the UI thread so the panel opens without waiting for the repository.
		new Job(Messages.BaselineEditPart_8) {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				String contributorName = Messages.BaselineEditPart_9;
				try {
					// On a TeamRepositoryException the error is logged and the fallback text set
					// above is shown instead of the name.
					IContributor contributor = (IContributor) repo.itemManager().fetchCompleteItem(baseline.getCreator(), 0, monitor);
					contributorName = NLS.bind(Messages.BaselineEditPart_1, contributor.getName(), contributor.getUserId());
				} catch (TeamRepositoryException e) {
					StatusUtil.log(this, "Error fetching baseline creator", e); //$NON-NLS-1$
				}
				final String contributorLabel = contributorName;
				SWTUtil.greedyExec(display, new Runnable(){
					public void run() {
						// The panel may have been closed before the job finishes, so the label is
						// updated only if it still exists.
						if(creatorLabel != null && !creatorLabel.isDisposed()) {
							creatorLabel.setText(contributorLabel);
						}
					}
				});
				return Status.OK_STATUS;
			}
         }.schedule();
         
         // The name and comment editors span both grid columns; their contents are what getName
         // and getComment return.
         baselineEditPart= new BaselineEditPart(openListener);
         Control baselineEditPartControl = baselineEditPart.createContents(parent);
         GridDataFactory.defaultsFor(baselineEditPartControl).grab(true, false).span(2, 1).applyTo(baselineEditPartControl);
         baselineEditPart.setNameText(baseline.getName());
         baselineEditPart.setCommentText(baseline.getComment());
         
        label = new Label(parent, SWT.NONE);
        label.setText(Messages.BaselineEditPart_BASELINE_HIERARCHY);
        GridDataFactory.generate(label, 2, 1);
                
        TreeViewer treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        treeViewer.setContentProvider(new BaselineHierarchyTreeContentProvider());
        Tree tree = treeViewer.getTree();
        // The hint gives the tree a 200 by 70 starting size, and grabbing in both directions lets
        // it take any extra room in the panel.
        GridDataFactory.defaultsFor(tree).hint(200, 70).grab(true, true).span(2, 1).applyTo(tree);
        treeViewer.setInput(baselineWrapper.getHierarchyData());
        ILabelDecorator decorator = PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator();
    	ILabelProvider labelProvider = new DecoratingLabelProvider(new BaselinePropertyTreeLabelProvider(), decorator);
        treeViewer.setLabelProvider(labelProvider);
        treeViewer.setComparator(new BaselineHierarchyTreeComparator());
        // The tree is fully expanded after its input is set, so the whole hierarchy is visible at
        // once.
        treeViewer.expandAll();
        
		final ExpandableComposite showUUIDs = new ExpandableComposite(parent, ExpandableComposite.CLIENT_INDENT | ExpandableComposite.TWISTIE);
		showUUIDs.setText(Messages.SourceControlPropertyPage_27);
		final Composite uuidComposite = new Composite(showUUIDs, SWT.NONE);
		showUUIDs.setClient(uuidComposite);
		// Expanding or collapsing changes the section's height, so both the parent and the client
		// are laid out again to make room.
		showUUIDs.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				parent.layout();
				uuidComposite.layout();
			}
		});
		createLabel(uuidComposite, Messages.BaselinePropertyEditPart_BASELINE_UUID);
		createReadOnlyText(uuidComposite, baselineWrapper.getItem().getItemId().toString());
		createLabel(uuidComposite, Messages.SourceControlPropertyPage_COMPONENT_ID);
		createReadOnlyText(uuidComposite, baselineWrapper.getComponent().getItemId().toString());
		Dialog.applyDialogFont(showUUIDs);
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(showUUIDs);
		GridLayoutFactory.fillDefaults().numColumns(2).generateLayout(uuidComposite);
				
        GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).generateLayout(parent);

		return parent;
	}

	/**
	 * Delegates to the edit part created in createContents.
	 */
	public String getName() {
		return baselineEditPart.getName();
	}

	public String getComment() {
		return baselineEditPart.getComment();
	}
	
	/**
	 * Aligning the label to the top keeps it level with the first line of a value that wraps.
	 */
	public static Label createLabel(Composite parent, String text) {
		final Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		GridDataFactory.defaultsFor(label)
				.align(SWT.FILL, SWT.BEGINNING)
				.applyTo(label);
		return label;
	}
	
	/**
	 * A read-only wrapping Text lets the user select and copy the value, and the widget background
	 * color makes it look like a plain label.
	 */
	public static Text createReadOnlyText(Composite parent, String text) {
		final Text textWidget = new Text(parent, SWT.READ_ONLY|SWT.WRAP|SWT.NO_BACKGROUND);
		textWidget.setText(text);
		GridDataFactory.defaultsFor(textWidget)
				.align(SWT.FILL, SWT.FILL)				
				.grab(true, false)
				.applyTo(textWidget);
		textWidget.setBackground(textWidget.getDisplay().getSystemColor(
				SWT.COLOR_WIDGET_BACKGROUND));
		return textWidget;
	}
	


}
