/*
 * Opens a dialog part that asks the user to choose one repository from a map of repository to
 * AddConnectionsCommand. The constructor builds a prompt, a RepositoryCombo backed by
 * configuration-scope preferences, a count label and an OK/Cancel bar. It preselects the
 * repository whose command is largest. Each combo change refreshes the count for the chosen
 * repository and enables OK only while a repository is chosen. OK stores the repository as the
 * input's result and closes the part; Cancel closes without a result.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.dialogs;

import com.ibm.team.filesystem.ui.views.SimplePartInput;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.picker.RepositoryCombo;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.AddConnectionsCommand;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.rcp.ui.internal.viewers.ButtonBar;
import com.ibm.team.repository.rcp.ui.parts.AbstractPart;
import com.ibm.team.repository.rcp.ui.parts.IControlSite;
import com.ibm.team.repository.rcp.ui.parts.PartFactory;
import com.ibm.team.repository.rcp.ui.parts.Parts;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.repository.rcp.ui.parts.impl.MessageDialogFactory;
import com.ibm.team.repository.rcp.ui.utils.MnemonicGenerator;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;

import java.util.Map;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class SelectRepositoryPart extends AbstractPart {

	private SimplePartInput<Map<ITeamRepository, AddConnectionsCommand>, ITeamRepository> input;
	private RepositoryCombo repo;
	private Label count;
	
	ISelectionChangedListener  repoChangedListener = new ISelectionChangedListener() {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			updateEnablement();
		}
	};

	private Control okayButton;
	
	public SelectRepositoryPart(final IControlSite site, SimplePartInput<Map<ITeamRepository, AddConnectionsCommand>, ITeamRepository> input) {
		super(site, input);
		
		WidgetFactoryContext context = site.getContext();
		MnemonicGenerator mnemonics = new MnemonicGenerator(site.getMnemonicGenerator());

		site.getNameable().setName(Messages.SelectRepositoryPart_0);
		site.getNameable().setImage(ImagePool.CHOICE);
		
		this.input = input;
		
		Composite parent = site.getParent();
		
		WidgetToolkit toolkit = site.getToolkit();

		toolkit.createLabel(parent, mnemonics.generate(Messages.SelectRepositoryPart_1));
		
		
		repo = new RepositoryCombo(parent, getConfigPrefs(), context);
		
		// preselect the repository with the most connections to add
		int max = 0;
		ITeamRepository repository = null;
		for (Map.Entry<ITeamRepository, AddConnectionsCommand> entry : input.getInput().entrySet()) {
			AddConnectionsCommand cmd = entry.getValue();
			// Strict > means a tie keeps the first entry met in map iteration order. Null or empty
			// commands are never chosen, so if every command is empty nothing is preselected.
			if (cmd != null && cmd.size() > max) {
				max = cmd.size();
				repository = entry.getKey();
			}
		}
		if (repository != null)
			repo.setSelectedElement(repository);
		
		GridDataFactory.fillDefaults().grab(true, false).hint(300, -1).applyTo(repo.getControl());
		
		count = toolkit.createLabel(parent, ""); //$NON-NLS-1$
		// The count label spans both grid columns, below the prompt and combo pair.
		GridDataFactory.generate(count, 2, 1);
		
		ButtonBar bbar = MessageDialogFactory.createOkayCancelBar(toolkit, parent, new IPartResult() {
			public void setResult(Object result) {
				if (result == MessageDialogFactory.OKAY.getValue()) {
					doOkay();
				} else {
					doCancel();
				}
			}
		});
		GridDataFactory.generate(bbar.getControl(), 2, 1);
		// Kept so updateEnablement can toggle it and doOkay can check it; it is also cast to
		// Button to make it the site's default button.
		okayButton = bbar.getButton(MessageDialogFactory.OKAY.getValue());
		Dialog.applyDialogFont(parent);
		GridLayoutFactory.fillDefaults().numColumns(2).generateLayout(parent);
		
		// The listener is registered only after count and okayButton exist, because
		// updateEnablement uses both.
		repo.getSelectionProvider().addSelectionChangedListener(repoChangedListener);
		
		site.setDefaultButton((Button) okayButton);
		updateEnablement();
	}

	protected IEclipsePreferences getConfigPrefs() {
		// The node path joins the plugin id with the runtime class name, so a subclass gets its
		// own preference node.
		return new ConfigurationScope().getNode("com.ibm.team.filesystem.ide.ui/" + getClass().getName()); //$NON-NLS-1$
	}

	protected void updateEnablement() {
		// must have a repository selected
		ITeamRepository repo = getRepository();
		boolean enabled = repo != null;
				
		AddConnectionsCommand cmd = input.getInput().get(repo);
		// A repository missing from the map, or mapped to null, shows a count of 0. OK still
		// depends only on a repository being selected, not on the count.
		int n = cmd == null ? 0 : cmd.size();
	
		count.setText(NLS.bind(Messages.SelectRepositoryPart_3, n));
		okayButton.setEnabled(enabled);
	}

	private ITeamRepository getRepository() {
		return repo.getRepository();
	}
	
	protected void doOkay() {
		// Because the OK button is the default button, this guard stops any result from being set
		// while no repository is selected.
		if (!okayButton.isEnabled()) {
			return;
		}
		input.setResult(getRepository());
		getControlSite().close();
	}

	protected void doCancel() {
		// The input's result is left unset on cancel.
		getControlSite().close();	
	}

	public static void openDialog(UIContext context, Map<ITeamRepository, AddConnectionsCommand> input, IPartResult<ITeamRepository> result) {
		// The map and result callback are wrapped in a SimplePartInput, which the part later fills
		// in through setResult.
		Parts.openDialog(context.getShell(), new SimplePartInput<Map<ITeamRepository, AddConnectionsCommand>, ITeamRepository>(input, result), new PartFactory(SelectRepositoryPart.class));

	}
}
