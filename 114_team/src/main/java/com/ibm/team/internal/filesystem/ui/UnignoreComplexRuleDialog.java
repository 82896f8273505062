/*
 * A resizable confirmation dialog that lists the ignore rules about to be removed and, through a
 * background job, every resource those rules match. The constructor derives the rule set from the
 * reasons, copies the chosen shareables into a set and finds or creates a dialog settings section.
 * The job reports each match through a controller callback that posts table inserts to the UI
 * thread, keeping the match table sorted by path. Counters and the done flag are shared between
 * the job and UI threads under lock. The OK button is enabled only after the job succeeded and
 * every counted match is shown.
 */
package com.ibm.team.internal.filesystem.ui;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreManager;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreRule;
import com.ibm.team.filesystem.client.internal.utils.IgnoreUtils;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.jface.JazzResources;

import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class UnignoreComplexRuleDialog extends TrayDialog {

	/**
	 * The resources the user asked to unignore. Matched resources that are
	 * not in this set are flagged as extra items in the <code>matchBox</code>.
	 */
	private final HashSet<IShareable> toUnignore;
	/**
	 * The ignore reasons whose rules will be removed
	 */
	private List<IIgnoreManager.IIgnoreReason> reasons;
	/**
	 * A table that lists all the resources matched by the rules that will be
	 * removed.
	 */
	private Table matchBox;

	/**
	 * The shareables are copied into a hash set so each reported match can be checked for
	 * membership in constant time.
	 */
	public UnignoreComplexRuleDialog(Shell parentShell, List<IIgnoreManager.IIgnoreReason> ignoreReasons, List<IShareable> shareables) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);

		this.reasons = ignoreReasons;
		this.rulesToRemove = IgnoreUtils.extractRulesFromReasons(reasons);
		this.display = parentShell.getDisplay();

		this.toUnignore = new HashSet<IShareable>();
		this.toUnignore.addAll(shareables);

		IDialogSettings dialogSettings = UiPlugin.getDefault().getDialogSettings();
		// The section is looked up by a fixed key, so every instance of this dialog shares one
		// section, which getDialogBoundsSettings hands to the dialog framework.
		settings = dialogSettings.getSection(PREF_KEY);
		if (settings == null) {
			settings = dialogSettings.addNewSection(PREF_KEY);
		}

		// Tying the resource manager to the parent shell releases the images it creates when that
		// shell is disposed.
		resourceManager = new LocalResourceManager(JFaceResources.getResources(), parentShell);		
		ICON_ERROR = JazzResources.getImageWithDefault(resourceManager, com.ibm.team.jface.internal.ImagePool.ERROR_ICON);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.UnignoreComplexRuleDialog_1);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		GridLayoutFactory layoutFactory = GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins());

		Composite top = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(top);

		Label warningLabel = new Label(top, SWT.WRAP);
		warningLabel.setText(Messages.UnignoreComplexRuleDialog_2);

		SashForm sashForm = new SashForm(top, SWT.VERTICAL);

		Composite groupRules = new Composite(sashForm, SWT.NONE);
		Label lb = new Label(groupRules, SWT.NONE);
		lb.setText(Messages.UnignoreComplexRuleDialog_3);

		// The height hint is the guessed item height times one more than the rule count; for
		// example, a font height of 9 with 3 rules gives a hint of 27.
		Table rules = new Table(groupRules, SWT.BORDER | SWT.HIDE_SELECTION);
		int itemHeight = guessItemHeightFor(rules);
		GridDataFactory.fillDefaults().hint(-1, itemHeight * (1 + rulesToRemove.size())).grab(true, true).applyTo(rules);

		populateRuleBox(rules);

		GridLayoutFactory.fillDefaults().generateLayout(groupRules);

		Composite groupMatch = new Composite(sashForm, SWT.SMOOTH);
		Label lb2 = new Label(groupMatch, SWT.NONE);
		lb2.setText(Messages.UnignoreComplexRuleDialog_4);
		
		matchBox = new Table(groupMatch, SWT.BORDER | SWT.HIDE_SELECTION);
		// The match table is also sized by the rule count, because the number of matches is
		// unknown until the job runs.
		int matchItemHeight = guessItemHeightFor(matchBox);
		GridDataFactory.fillDefaults().hint(-1, matchItemHeight * (1 + rulesToRemove.size())).grab(true, true).applyTo(matchBox);

		statusMessageLabel = new CLabel(groupMatch, SWT.NONE);
		
		GridLayoutFactory.fillDefaults().generateLayout(groupMatch);

		// The rules pane gets one third of the sash height and the match pane two thirds.
		sashForm.setWeights(new int[] { 1, 2 });

		// The job starts only after matchBox and statusMessageLabel exist, because its UI
		// callbacks write to both.
		populateMatchBox();
		
		Dialog.applyDialogFont(parent);
		layoutFactory.generateLayout(top);
		
		return top;
	}

	/**
	 * Adds one row per reason. Only IgnoreRule instances set text, so a reason with several such
	 * rules shows the last one, and a reason with none leaves an empty row. Inherited reasons also
	 * show the path they inherit from.
	 */
	private void populateRuleBox(Table rules) {
		for (IIgnoreManager.IIgnoreReason reason : reasons) {
			TableItem item = new TableItem(rules, SWT.NONE);
			for (IIgnoreProvider.IIgnoreRule rule : reason.getRules()) {
				if (rule instanceof IgnoreRule) {
					if (reason.inherited()) {
						assert reason.inheritsFrom() != null;
						item.setText(NLS.bind(Messages.UnignoreComplexRuleDialog_6, IgnoreUtils.describeRule(rule), reason
								.inheritsFrom().getLocalPath()));
					} else {
						item.setText(IgnoreUtils.describeRule(rule));
					}
				}
			}
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		updateButtons();
	}

	/**
	 * Runs on the UI thread. While the table holds fewer items than the job has counted, inserts
	 * are still queued, so the button is left unchanged. Otherwise it is enabled exactly when
	 * collection is done.
	 */
	private void updateButtons() {
		synchronized (lock) {
			if (matchBox.getItemCount() < this.collectedResourceCount) {
				// still adding items to the list, leave the button as it is for now
				return;
			}

			Button button = getButton(IDialogConstants.OK_ID);
			button.setEnabled(doneCollect);
		}
	}

	private void populateMatchBox() {
		// If the search throws FileSystemException, an error status is returned and doneCollect
		// stays false, so OK stays disabled.
		this.collectJob = new Job(Messages.UnignoreComplexRuleDialog_7) {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				try {
					IgnoreUtils.findIgnoresForRules(rulesToRemove, true, new UnignoredController(), monitor);
				} catch (FileSystemException e) {
					return new Status(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", Messages.UnignoreComplexRuleDialog_8); //$NON-NLS-1$
				}

				synchronized (lock) {
					doneCollect = true;
				}
				// The final update is posted after all insert runnables queued by addIgnored. When
				// it runs, the counts match and the button can be enabled, even though the earlier
				// inserts ran before doneCollect was set.
				display.asyncExec(new Runnable() {
					public void run() {
						// The dialog may have closed before the runnable runs.
						if (matchBox.isDisposed()) {
							return;
						}

						updateButtons();
					}
				});
				
				return Status.OK_STATUS;
			}
		};
		this.collectJob.schedule();
	}

	/**
	 * Called on the job thread for each resource a rule matches. shouldSkip always returns false,
	 * so every match is reported.
	 */
	private class UnignoredController implements IgnoreUtils.IIgnoredForRuleController {

		public void addIgnored(final IIgnoreProvider.IIgnoreRule rule, final IShareable shareable, IProgressMonitor progress) throws FileSystemException {
			synchronized (lock) {
				// The count rises before the insert is posted, so updateButtons sees the insert as
				// pending until it lands.
				collectedResourceCount++;
			}
			// The resource type is read here on the job thread with its monitor, not inside the UI
			// runnable.
			final ResourceType type = shareable.getResourceType(progress);
			display.asyncExec(new Runnable() {
				public void run() {
					if (matchBox.isDisposed()) {
						return;
					}

					final Color missingColor = JFaceColors.getErrorText(display);

					TableItem item = null;
					synchronized (lock) {
						// The insert index comes from a binary search over the current rows, so
						// the table stays sorted by path.
						item = new TableItem(matchBox, SWT.NONE, getMatchIndexFor(shareable.getLocalPath().toString(), 0, matchBox
								.getItemCount()));
					}
					String path = shareable.getLocalPath().toString();
					item.setText(path);

					ImageDescriptor image = null;
					// Folders get the generic folder descriptor (null path) and symbolic links
					// their own icon; other resources get a descriptor chosen from their path.
					if (type == ResourceType.FOLDER) {
						image = UiPlugin.getFileSystemImageDescriptor(null);
					} else if (type == ResourceType.SYMBOLIC_LINK) {
						image = ImagePool.SYMBOLIC_LINK;
					} else {
						image = UiPlugin.getFileSystemImageDescriptor(path);
					}

					item.setImage(getImage(image));
					// A match the user did not select is shown in error color and counted in the
					// status line.
					if (!toUnignore.contains(shareable)) {
						item.setForeground(missingColor);
						warnAboutExtraItem(shareable);
					}

					updateButtons();
				}

			});
		}

		public boolean shouldSkip(IIgnoreProvider.IIgnoreRule rule, IShareable shareable, IProgressMonitor progress) {
			return false;
		}

	}

	/**
	 * Binary search over the half-open range [upper, lower). For rows a, c, e and path d: range
	 * 0–3 checks c and moves to 1–3, checks e and moves to 1–2, then the adjacent case compares c
	 * and returns 2. An empty table returns 0. An equal path throws IllegalStateException.
	 * Re-entering lock from the caller is allowed because Java monitors are reentrant.
	 */
	private int getMatchIndexFor(String path, int upper, int lower) {
		synchronized (lock) {
			if (upper == lower) {
				return lower;
			}

			int check = upper + (lower - upper) / 2;
			TableItem item = matchBox.getItem(check);
			String otherPath = item.getText();
			int compare = path.compareTo(otherPath);
			if (upper + 1 == lower) {
				if (compare < 0) {
					return upper;
				} else if (compare > 0) {
					return lower;
				}
			}

			if (compare < 0) {
				return getMatchIndexFor(path, upper, check);
			} else if (compare > 0) {
				return getMatchIndexFor(path, check, lower);
			} else {
				throw new IllegalStateException("Path already exists in matchBox: " + path); //$NON-NLS-1$
			}
		}
	}

	private void warnAboutExtraItem(IShareable shareable) {
		synchronized (lock) {
			unselectedMatchedItemCount++;
			String explanation = null;
			// The first extra item uses the singular message and later ones the plural; the error
			// color and icon are set only once, on the first.
			if (unselectedMatchedItemCount == 1) {
				explanation = Messages.UnignoreComplexRuleDialog_10;
			} else {
				explanation = Messages.UnignoreComplexRuleDialog_11;
			}
			statusMessageLabel.setText(NLS.bind(explanation, unselectedMatchedItemCount + "")); //$NON-NLS-1$
			if (unselectedMatchedItemCount == 1) {
				statusMessageLabel.setForeground(JFaceColors.getErrorText(getShell().getDisplay()));
				statusMessageLabel.setImage(ICON_ERROR);
			}
		}
	}

	private Job collectJob;

	/**
	 * Guards the three counters below and the table inserts that read the item count.
	 */
	private Object lock = new Object();;
	
	/**
	 * all of the ignore rules that should be removed by this dialog.
	 */
	private HashSet<IIgnoreProvider.IIgnoreRule> rulesToRemove;
	
	/**
	 * The number of resources in the matchBox that are not among the
	 * resources to unignore. This is guarded by lock.
	 */
	private int unselectedMatchedItemCount = 0;
	/**
	 * The number of items collected. This is guarded by lock.
	 */
	private int collectedResourceCount = 0;
	/**
	 * Track whether the collect job has finished. This is guarded by lock.
	 */
	private boolean doneCollect = false;

	private LocalResourceManager resourceManager;

	/**
	 * Captured from the parent shell so the job thread can post work with asyncExec.
	 */
	private final Display display;

	private CLabel statusMessageLabel;

	private Image ICON_ERROR;

	private static final String PREF_KEY = "UnignoreComplexRuleDialog"; //$NON-NLS-1$

	private IDialogSettings settings;
	
	/**
	 * Reuses an image the resource manager already holds for this descriptor; otherwise it creates
	 * one, falling back to a default image if creation fails.
	 */
	protected final Image getImage(ImageDescriptor descriptor) {
		Object find = resourceManager.find(descriptor);
		if (find instanceof Image) {
			return (Image) find;
		}

		return resourceManager.createImageWithDefault(descriptor);
	}
	
	private int guessItemHeightFor(Control c) {
		int height = -1;
		FontData[] fdata = c.getFont().getFontData();
		for (FontData fontData : fdata) {
			height = Math.max(fontData.getHeight(), height);
		}

		return height;
	}
	
	/**
	 * Returning a non-null section makes the dialog framework save and restore this dialog's size
	 * and position.
	 */
	protected IDialogSettings getDialogBoundsSettings() {
		return settings;
	}
}
