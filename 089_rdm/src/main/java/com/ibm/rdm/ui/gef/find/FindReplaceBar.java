/*
 * Builds a one-row SWT bar of find-and-replace controls at the bottom of its parent and drives an
 * IFindReplaceTarget from it. Typing in the find field calls setFindString, which enables the
 * buttons and runs performFind. performFind asks the target to search, tints the field on a miss,
 * then updateStatus copies the target's status text into the bar. Every image goes through
 * getImage, which records its descriptor so that dispose can release it from the shared
 * ResourceManager. The static lastSearch and lastReplace carry the field texts over to the next
 * bar that is created.
 */
package com.ibm.rdm.ui.gef.find;

import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.icons.Icons;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A horizontal bar for finding and replacing text in a target.
 */
public class FindReplaceBar extends Composite {

	/* remember the last field value */
	protected static String lastSearch = ""; //$NON-NLS-1$
	/**
	 * Written on every edit of the replace field and read when the next bar builds that field, so
	 * the replacement text survives closing the bar.
	 */
	protected static String lastReplace = ""; //$NON-NLS-1$

	protected IFindReplaceTarget target;
	protected boolean matchCase = false;
	/**
	 * Starts from the previous bar's search, which is why the next and previous buttons can be
	 * enabled as soon as they are created.
	 */
	protected String findString = lastSearch;
	protected String replaceString = lastReplace;

	private Image infoImage;
	/**
	 * Colour of the top border line drawn by the paint listener; it is disposed together with the
	 * bar.
	 */
	private Color lineColor = new Color(null, 10, 148, 214);

	private List<ImageDescriptor> images = new ArrayList<ImageDescriptor>(6);
	private ResourceManager resources;

	private Text findField;
	private Button nextButton;
	private Button prevButton;
	private Button replaceButton;
	private Button skipButton;
	private Label statusIcon;
	private Label statusBar;

	/* closes the bar when Escape is pressed without modifiers */
	private KeyListener closeListener = new KeyListener() {
		public void keyPressed(KeyEvent e) {
			// Only a bare Escape closes the bar; Escape with any modifier held passes through, and
			// doit=false keeps the key from being handled further.
			if (e.keyCode == SWT.ESC && e.stateMask == 0) {
				dispose();
				e.doit = false;
			}
		}

		public void keyReleased(KeyEvent e) {
		}
	};

	/**
	 * Construct a new bar to find in the given target. The bar will
	 * automatically be sized and set itself visible upon createion.
	 * 
	 * @param parent
	 * @param target
	 * @param mgr
	 */
	public FindReplaceBar(Composite parent, IFindReplaceTarget target,
			ResourceManager mgr) {
		super(parent, SWT.NONE);

		this.target = target;
		this.resources = mgr;

		setBackground(new Color(null, 213, 225, 243));
		setBackgroundMode(SWT.INHERIT_DEFAULT);

		// GridData only takes effect if the parent uses GridLayout; the bar fills the width and
		// sits at the bottom without growing vertically.
		setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));

		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				Rectangle rect = getBounds();
				e.gc.setForeground(lineColor);
				// A blue line at y=0 and a white line at y=1 form the bar's top edge across its
				// full width.
				e.gc.drawLine(0, 0, rect.width, 0);
				e.gc.setForeground(ColorConstants.white);
				e.gc.drawLine(0, 1, rect.width, 1);
			}
		});

		// Redraw stays off while the children are built and the parent is laid out again, so the
		// new bar appears in a single repaint.
		parent.setRedraw(false);
		init();
		parent.layout();
		parent.setRedraw(true);
	}

	/**
	 * Activate the bar. Select and focus the find field so that typing
	 * immediately peforms a search.
	 */
	public void activate() {
		// Selects the whole current text so that the next keystroke replaces it.
		findField.setSelection(0, findField.getText().length() + 1);
		findField.setFocus();
	}

	protected Label createCloseButton() {
		final Label button = new Label(this, SWT.NONE);
		final Image img = getImage(Icons.CLOSE);
		final Image hoverImg = getImage(Icons.CLOSE_HOVER);
		button.setImage(img);
		button.setToolTipText(Messages.FindReplaceBar_Close);
		button.addMouseTrackListener(new MouseTrackListener() {
			public void mouseEnter(MouseEvent e) {
				button.setImage(hoverImg);
			}

			public void mouseExit(MouseEvent e) {
				button.setImage(img);
			}

			public void mouseHover(MouseEvent e) {
			}
		});
		button.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
			}

			public void mouseUp(MouseEvent e) {
				// Closes only when the left button is released inside the label's bounds, so
				// pressing and dragging off the label cancels the close.
				if (e.button == 1 && e.x >= 0
						&& e.x <= button.getBounds().width && e.y >= 0
						&& e.y <= button.getBounds().height) {
					dispose();
				}
			}
		});
		return button;
	}

	protected Text createFindField() {
		Label label = new Label(this, SWT.CENTER);
		label.setText(Messages.FindReplaceBar_Find);
		label.setAlignment(SWT.CENTER);
		final Text field = new Text(this, SWT.BORDER | SWT.SINGLE);
		field.setLayoutData(new RowData(100, SWT.DEFAULT));
		// The text is set before the modify listener is attached, so setFindString does not run
		// while nextButton and the other buttons are still unassigned.
		field.setText(lastSearch);
		field.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setFindString(field.getText());
			}
		});
		field.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					// Enter searches forward and Shift+Enter searches backward; any other
					// combination, such as Ctrl+Enter, also counts as forward because only an
					// exact SHIFT mask is tested.
					performFind(e.stateMask != SWT.SHIFT, true);
					e.doit = false;
				}
			}

			public void keyReleased(KeyEvent e) {
			}
		});
		return field;
	}

	protected Button createHighlightAllButton() {
		Button button = new Button(this, SWT.TOGGLE);
		button.setText(Messages.FindReplaceBar_Highlight_All);
		button.setToolTipText(Messages.FindReplaceBar_Highlight_All_Tip);
		button.setImage(getImage(Icons.HIGHLIGHT));
		button.setEnabled(target.supportsHighlight());

		// When the target cannot highlight, the button stays disabled and gets no listener; each
		// click calls highlightAll with the current findString.
		if (button.isEnabled()) {

			button.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					target.highlightAll(findString, true);
				}
			});
		}

		return button;
	}

	protected Button createMatchCaseButton() {
		final Button button = new Button(this, SWT.CHECK);
		button.setText(Messages.FindReplaceBar_Match_Case);
		button.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// A change of case sensitivity repeats the forward search straight away, so the
				// field colour and status reflect the new setting.
				matchCase = button.getSelection();
				performFind(true, true);
			}
		});
		return button;
	}

	protected Button createNextButton() {
		Button button = new Button(this, SWT.PUSH);
		button.setToolTipText(Messages.FindReplaceBar_Find_Nex);
		button.setImage(getImage(Icons.DOWN));
		button.setEnabled(findString.length() > 0);
		button.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				performFind(true, true);
			}
		});
		return button;
	}

	protected Button createPreviousButton() {
		Button button = new Button(this, SWT.PUSH);
		button.setToolTipText(Messages.FindReplaceBar_Find_Prev);
		button.setImage(getImage(Icons.UP));
		button.setEnabled(findString.length() > 0);
		button.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				performFind(false, true);
			}
		});
		return button;
	}

	protected Button createReplaceAllButton() {
		return null;
	}

	protected Button createReplaceButton() {
		final Button button = new Button(this, SWT.PUSH);
		button.setText(Messages.FindReplaceBar_Replace);
		// Without an editable target the button stays disabled and has no listener, and
		// setFindString also ANDs with isEditable, so it can never become active.
		button.setEnabled(target.isEditable());

		if (button.isEnabled()) {
			button.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					performReplace();
				}
			});
		}
		return button;
	}

	protected Text createReplaceField() {
		Label label = new Label(this, SWT.NONE);
		label.setText(Messages.FindReplaceBar_Replace_With);
		final Text field = new Text(this, SWT.BORDER | SWT.SINGLE);
		field.setLayoutData(new RowData(100, SWT.DEFAULT));
		field.setEnabled(target.isEditable());
		if (field.isEnabled()) {
			// The previous replacement text is only restored, and only tracked, when the target is
			// editable.
			field.setText(lastReplace);
			field.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					replaceString = field.getText();
					lastReplace = replaceString;
				}
			});
			field.addKeyListener(new KeyListener() {
				public void keyPressed(KeyEvent e) {
					// Enter replaces the current selection and then moves on to the next match
					// through performReplace.
					if (e.keyCode == SWT.CR)
						performReplace();
				}

				public void keyReleased(KeyEvent e) {
				}
			});
		}
		return field;
	}

	protected Button createSkipButton() {
		Button button = new Button(this, SWT.NONE);
		button.setText(Messages.FindReplaceBar_Skip);
		button.setEnabled(target.isEditable());
		if (button.isEnabled()) {
			button.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					performFind(true, true);
				}
			});
		}
		return button;
	}

	protected Label createStatusBar() {
		// An empty label serves as a spacer; the second label, which is returned, holds the status
		// text.
		new Label(this, SWT.NONE);
		return new Label(this, SWT.NONE);
	}

	protected Label createStatusIcon() {
		Label label = new Label(this, SWT.NONE);
		// This label, holding a single space, serves as a spacer; the returned label is the one
		// whose image updateStatus sets.
		label.setText(" "); //$NON-NLS-1$
		return new Label(this, SWT.NONE);
	}

	@Override
	public void dispose() {
		Composite parent = getParent();
		if (parent != null && !parent.isDisposed()) {
			// Redraw is suspended so that removing the bar and laying out the parent again appear
			// as a single repaint of the freed space.
			parent.setRedraw(false);
		}
		super.dispose();
		lineColor.dispose();
		// clean up images
		for (ImageDescriptor desc : images) {
			// Each descriptor is destroyed once for every time getImage created it, which balances
			// the manager's references, duplicates included.
			resources.destroy(desc);
		}

		if (parent != null && !parent.isDisposed()) {
			parent.layout();
			parent.setRedraw(true);
		}
	}

	protected Image getImage(ImageDescriptor desc) {
		// Duplicates are added too, so that each createImage is matched by one destroy in dispose.
		images.add(desc);
		return resources.createImage(desc);
	}

	protected void init() {
		// flow the buttons along
		RowLayout layout = new RowLayout();
		layout.center = true;
		// Wrapping is off, so the controls stay on one row even when the bar is narrow.
		layout.wrap = false;
		layout.spacing = 3;
		layout.marginWidth = 3;
		setLayout(layout);

		// The creation order is the visual left-to-right order; the fields assigned here must
		// exist before any text change reaches setFindString or performFind.
		prepControl(createCloseButton());
		findField = prepControl(createFindField());
		nextButton = prepControl(createNextButton());
		prevButton = prepControl(createPreviousButton());
		prepControl(createMatchCaseButton());
		Label label = new Label(this, SWT.SEPARATOR);
		label.setLayoutData(new RowData(2, 20));
		prepControl(createReplaceField());
		replaceButton = prepControl(createReplaceButton());
		skipButton = prepControl(createSkipButton());
		statusIcon = createStatusIcon();
		statusBar = createStatusBar();

		// let Escape close the bar when the bar itself has the key events
		prepControl(this);

	}

	/**
	 * An empty search resets the colours and clears the target's selection; a hit resets the
	 * colours; a miss turns the field pink with white text and beeps if asked. In every case the
	 * status is refreshed.
	 */
	protected void performFind(boolean forward, boolean beep) {
		if (findString.length() == 0) {
			findField.setBackground(null);
			findField.setForeground(null);
			target.clearSelection();
		} else if (target.findString(findString, forward, matchCase)) {
			findField.setBackground(null);
			findField.setForeground(null);
		} else {
			findField.setBackground(new Color(null, 250, 139, 141));
			findField.setForeground(ColorConstants.white);
			if (beep) {
				Display.getCurrent().beep();
			}
		}

		updateStatus();
	}

	protected void performReplace() {
		target.replaceSelection(replaceString);
		performFind(true, true);
	}

	private <T extends Control> T prepControl(T control) {
		if (control != null) {
			control.addKeyListener(closeListener);
		}
		return control;
	}

	protected void setFindString(String text) {
		assert text != null;
		// A beep is suppressed when the new text is a prefix of the old one, which happens when
		// characters are deleted. For example, going from "abc" to "ab" gives startsWith true, so
		// no beep, while going from "ab" to "abc", or from "" to "a", can beep on a miss.
		boolean beep = !findString.startsWith(text);
		findString = text;
		lastSearch = text;
		boolean enabled = text.length() > 0;
		nextButton.setEnabled(enabled);
		prevButton.setEnabled(enabled);
		// Replace and skip need both a non-empty search and an editable target.
		replaceButton.setEnabled(enabled && target.isEditable());
		skipButton.setEnabled(enabled && target.isEditable());
		performFind(true, beep);
	}

	protected void updateStatus() {
		String status = target.getStatus();
		if (status == null)
			status = ""; //$NON-NLS-1$
		// Nothing changes unless the text differs, with null treated as empty. A non-empty status
		// shows the info image, which is created lazily and only once, and the bar is laid out
		// again because the label's width changes.
		if (!status.equals(statusBar.getText())) {
			if (status.length() > 0) {
				if (infoImage == null) {
					infoImage = getImage(Icons.INFO);
				}
				statusIcon.setImage(infoImage);
			} else {
				statusIcon.setImage(null);
			}
			statusBar.setText(status);
			layout();
		}
	}

}
