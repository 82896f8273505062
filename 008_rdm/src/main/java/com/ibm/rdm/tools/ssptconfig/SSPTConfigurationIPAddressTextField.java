package com.ibm.rdm.tools.ssptconfig;

import com.ibm.rdm.RdmDebug;

import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * UI for editing an IP address using four text entry fields.
 */
public class SSPTConfigurationIPAddressTextField extends JPanel implements FocusListener, KeyListener {

    private static Character dot = new Character('.');
    private JTextField ivjtfDot1 = null;
    private JTextField ivjtfDot2 = null;
    private JTextField ivjtfDot3 = null;
    protected JTextField ivjtfPart1 = null;
    protected JTextField ivjtfPart2 = null;
    protected JTextField ivjtfPart3 = null;
    protected JTextField ivjtfPart4 = null;

    /**
     * class DotField -- text field used to display a dot character
     */
    class DotField extends JTextField {
        /**
         * DotField -- text field constructor
         */
        public DotField(int i) {
            super(i);
        }

        /**
         * isFocusTraversable -- if true focus can be given to this object (does not apply to dots)
         */
        public boolean isFocusTraversable() {
            // Keeps tab traversal on the four parts; the shown getters build plain JTextFields
            // rather than DotField, so this override is not reached through them.
            return false;
        }
    }

    /**
     * focusGained -- invoked when a component on the panel gains focus
     */
    public void focusGained(FocusEvent event) {
        // pass the focus from a dot on to the following part

        if (event.getComponent() == gettfDot1()) {
            gettfPart2().requestFocus();
        } else if (event.getComponent() == gettfDot2()) {
            gettfPart3().requestFocus();
        } else if (event.getComponent() == gettfDot3()) {
            gettfPart4().requestFocus();
        }
    }

    /**
     * focusLost -- invoked when component loses focus
     */
    public void focusLost(FocusEvent event) {
    }

    /**
     * setFocusAccelerator -- sets the focus accelerator key of the first part
     */
    public void setFocusAccelerator(char c) {
        ivjtfPart1.setFocusAccelerator(c);
    }

    /**
     * requestFocus -- used to give focus to the object
     */
    public void requestFocus() {
        super.requestFocus();
        // The first part takes focus, so callers focusing the control land on the first octet.
        ivjtfPart1.requestFocus();
    }

    /**
     * gets builder properties
     */
    private static final void getBuilderData() {
    }

    /**
     * gettfPart1 -- gets the first IP address part text edit field
     */
    private final JTextField gettfPart1() {
        if (ivjtfPart1 == null) {
            try {
                ivjtfPart1 = new JTextField();
                ivjtfPart1.setName("tfPart1");
                ivjtfPart1.setColumns(2);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjtfPart1;
    }

    /**
     * gettfPart2 -- gets the second IP address part text edit field
     */
    private final JTextField gettfPart2() {
        if (ivjtfPart2 == null) {
            try {
                ivjtfPart2 = new JTextField();
                ivjtfPart2.setName("tfPart2");
                ivjtfPart2.setColumns(2);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjtfPart2;
    }

    /**
     * gettfPart3 -- gets the third IP address part text edit field
     */
    private final JTextField gettfPart3() {
        if (ivjtfPart3 == null) {
            try {
                ivjtfPart3 = new JTextField();
                ivjtfPart3.setName("tfPart3");
                ivjtfPart3.setColumns(2);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjtfPart3;
    }

    /**
     * gettfPart4 -- gets the fourth IP address part text edit field
     */
    private final JTextField gettfPart4() {
        if (ivjtfPart4 == null) {
            try {
                ivjtfPart4 = new JTextField();
                ivjtfPart4.setName("tfPart4");
                ivjtfPart4.setColumns(2);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjtfPart4;
    }

    /**
     * handleException -- exception handler; exceptions are ignored
     */
    private final void handleException(Throwable exception) {
    }

    /**
     * initialize -- initializes user interface connections
     */
    private final void initialize() {
        try {
            setName("SSPTIPAddressTextField");
            setLayout(new java.awt.GridBagLayout());
            setSize(160, 120);
            java.awt.GridBagConstraints constraintsgettfPart1 = new java.awt.GridBagConstraints();
            constraintsgettfPart1.gridx = 0;
            constraintsgettfPart1.gridy = 0;
            constraintsgettfPart1.fill = java.awt.GridBagConstraints.BOTH;
            constraintsgettfPart1.anchor = java.awt.GridBagConstraints.NORTHWEST;
            constraintsgettfPart1.weightx = 1.0;
            constraintsgettfPart1.weighty = 1.0;
            add(gettfPart1(), constraintsgettfPart1);
            java.awt.GridBagConstraints constraintsDot1 = new java.awt.GridBagConstraints();
            constraintsDot1.gridx = 1;
            constraintsDot1.gridy = 0;
            constraintsDot1.fill = java.awt.GridBagConstraints.BOTH;
            constraintsDot1.anchor = java.awt.GridBagConstraints.NORTHWEST;
            constraintsDot1.weightx = 1.0;
            constraintsDot1.weighty = 1.0;
            add(gettfDot1(), constraintsDot1);
            java.awt.GridBagConstraints constraintsgettfPart2 = new java.awt.GridBagConstraints();
            constraintsgettfPart2.gridx = 2;
            constraintsgettfPart2.gridy = 0;
            constraintsgettfPart2.fill = java.awt.GridBagConstraints.BOTH;
            constraintsgettfPart2.anchor = java.awt.GridBagConstraints.NORTHWEST;
            constraintsgettfPart2.weightx = 1.0;
            constraintsgettfPart2.weighty = 1.0;
            add(gettfPart2(), constraintsgettfPart2);
            java.awt.GridBagConstraints constraintsDot2 = new java.awt.GridBagConstraints();
            constraintsDot2.gridx = 3;
            constraintsDot2.gridy = 0;
            constraintsDot2.fill = java.awt.GridBagConstraints.BOTH;
            constraintsDot2.anchor = java.awt.GridBagConstraints.NORTHWEST;
            constraintsDot2.weightx = 1.0;
            constraintsDot2.weighty = 1.0;
            add(gettfDot2(), constraintsDot2);
            java.awt.GridBagConstraints constraintsgettfPart3 = new java.awt.GridBagConstraints();
            constraintsgettfPart3.gridx = 4;
            constraintsgettfPart3.gridy = 0;
            constraintsgettfPart3.fill = java.awt.GridBagConstraints.BOTH;
            constraintsgettfPart3.anchor = java.awt.GridBagConstraints.NORTHWEST;
            constraintsgettfPart3.weightx = 1.0;
            constraintsgettfPart3.weighty = 1.0;
            add(gettfPart3(), constraintsgettfPart3);
            java.awt.GridBagConstraints constraintsDot3 = new java.awt.GridBagConstraints();
            constraintsDot3.gridx = 5;
            constraintsDot3.gridy = 0;
            constraintsDot3.fill = java.awt.GridBagConstraints.BOTH;
            constraintsDot3.anchor = java.awt.GridBagConstraints.NORTHWEST;
            constraintsDot3.weightx = 1.0;
            constraintsDot3.weighty = 1.0;
            add(gettfDot3(), constraintsDot3);
            java.awt.GridBagConstraints constraintsgettfPart4 = new java.awt.GridBagConstraints();
            constraintsgettfPart4.gridx = 6;
            constraintsgettfPart4.gridy = 0;
            constraintsgettfPart4.fill = java.awt.GridBagConstraints.BOTH;
            constraintsgettfPart4.anchor = java.awt.GridBagConstraints.NORTHWEST;
            constraintsgettfPart4.weightx = 1.0;
            constraintsgettfPart4.weighty = 1.0;
            add(gettfPart4(), constraintsgettfPart4);
        } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
        }

        // take the border of the first text field
        Border border = gettfPart1().getBorder();

        // clear the borders for all text fields
        gettfPart1().setBorder(null);
        gettfPart2().setBorder(null);
        gettfPart3().setBorder(null);
        gettfPart4().setBorder(null);
        gettfDot1().setBorder(null);
        gettfDot2().setBorder(null);
        gettfDot3().setBorder(null);

        // set the border for the panel
        setBorder(border);


        // Dots need only focus handling and parts only key handling; the same listener methods
        // tell sources apart by identity.
        gettfDot1().addFocusListener(this);
        gettfDot2().addFocusListener(this);
        gettfDot3().addFocusListener(this);
        gettfPart1().addKeyListener(this);
        gettfPart2().addKeyListener(this);
        gettfPart3().addKeyListener(this);
        gettfPart4().addKeyListener(this);

    }

    /**
     * keyPressed -- overridden from KeyListener
     */
    public void keyPressed(KeyEvent event) {
    }

    /**
     * keyReleased -- overridden from KeyListener
     */
    public void keyReleased(KeyEvent event) {
        try {
            // This runs after every key release on any part and caps each part at 255. Text that
            // does not parse stops the remaining checks in this pass.
            if (getValue(gettfPart1().getText()) > 255)
                gettfPart1().setText("255");

            if (getValue(gettfPart2().getText()) > 255)
                gettfPart2().setText("255");

            if (getValue(gettfPart3().getText()) > 255)
                gettfPart3().setText("255");

            if (getValue(gettfPart4().getText()) > 255)
                gettfPart4().setText("255");
        } catch (NumberFormatException exception) {
        }
    }

    /**
     * keyTyped -- overridden from KeyListener
     */
    public void keyTyped(KeyEvent event) {
        // get the character code

        char code = event.getKeyChar();
        Character codeChar = new Character(code);

        // check the text field to see if we need to transfer focus

        JTextField tf = (JTextField)event.getSource();

        // Backspace in an empty part moves back one part and is consumed; in a non-empty part it
        // is left to delete normally.
        if (code == '\b') {

            // trying to delete character

            if (tf.getText() == null || tf.getText().length() == 0) {

                // move backwards

                if (tf == gettfPart4()) {
                    // go to part three
                    gettfPart3().requestFocus();
                } else if (tf == gettfPart3()) {
                    // go to part two
                    gettfPart2().requestFocus();
                } else if (tf == gettfPart2()) {
                    // go to part one
                    gettfPart1().requestFocus();
                }

                event.consume();
            }
        } else if (code == ' ') {
            // ignore spaces
            event.consume();
        } else if (Character.isDigit(code)) { // check for valid number
            // Three digits with nothing selected is full, so the keystroke is dropped; with a
            // selection the digit replaces it and is allowed.
            if (tf.getText().length() == 3 && tf.getSelectedText() == null) {
                event.consume();
            } else if (tf.getText().length() == 2 && tf.getSelectedText() == null) {
                if (tf == gettfPart1()) {
                    if (gettfPart2().getText() != null && gettfPart2().getText().length() > 0) {
                        // The next part's text is selected first so that typing there overwrites
                        // it instead of being blocked by the three-digit rule.
                        gettfPart2().setSelectionStart(0);
                        gettfPart2().setSelectionEnd(gettfPart2().getText().length());
                    }

                    gettfPart2().requestFocus();   // switch to next part
                } else if (tf == gettfPart2()) {
                    if (gettfPart3().getText() != null && gettfPart3().getText().length() > 0) {
                        gettfPart3().setSelectionStart(0);
                        gettfPart3().setSelectionEnd(gettfPart3().getText().length());
                    }

                    gettfPart3().requestFocus();   // switch to next part
                } else if (tf == gettfPart3()) {
                    if (gettfPart4().getText() != null && gettfPart4().getText().length() > 0) {
                        gettfPart4().setSelectionStart(0);
                        gettfPart4().setSelectionEnd(gettfPart4().getText().length());
                    }

                    gettfPart4().requestFocus();   // switch to next part
                }
            }
        } else if (codeChar.equals(dot)) {

            // see if we can switch to next stop

            if (tf == gettfPart1()) {
                // A dot moves on only when the current part is not empty, so an extra dot in an
                // empty part is swallowed instead of skipping ahead.
                if (gettfPart1().getText() != null && gettfPart1().getText().length() > 0) {
                    if (gettfPart2().getText() != null && gettfPart2().getText().length() > 0) {
                        gettfPart2().setSelectionStart(0);
                        gettfPart2().setSelectionEnd(gettfPart2().getText().length());
                    }

                    gettfPart2().requestFocus();
                }
            } else if (tf == gettfPart2()) {
                if (gettfPart2().getText() != null && gettfPart2().getText().length() > 0) {
                    if (gettfPart3().getText() != null && gettfPart3().getText().length() > 0) {
                        gettfPart3().setSelectionStart(0);
                        gettfPart3().setSelectionEnd(gettfPart3().getText().length());
                    }

                    gettfPart3().requestFocus();
                }
            } else if (tf == gettfPart3()) {
                if (gettfPart3().getText() != null && gettfPart3().getText().length() > 0) {
                    if (gettfPart4().getText() != null && gettfPart4().getText().length() > 0) {
                        gettfPart4().setSelectionStart(0);
                        gettfPart4().setSelectionEnd(gettfPart4().getText().length());
                    }

                    gettfPart4().requestFocus();
                }
            }

            // consume the event

            event.consume();
        } else {

            // invalid character

            event.consume();
        }
    }

    /**
     * main entrypoint - starts the part when it is run as an application
     */
    public static void main(String[] args) {
        try {
            JFrame frame = new JFrame();
            SSPTConfigurationIPAddressTextField panel = new SSPTConfigurationIPAddressTextField();

            frame.setContentPane(panel);
            frame.setSize(panel.getSize());

            frame.addWindowListener(new java.awt.event.WindowAdapter() {
                public final void windowClosing(java.awt.event.WindowEvent event) {
                    System.exit(0);
                }
            });

            // Insets are known only once the frame is shown, so the size is grown afterwards to
            // give the panel its full content area.
            frame.show();
            Insets insets = frame.getInsets();
            frame.setSize(frame.getWidth() + insets.left + insets.right,
                    frame.getHeight() + insets.top + insets.bottom);
            frame.setVisible(true);
        } catch (java.lang.Throwable exception) {
            RdmDebug.error("Exception occurred in main() of javax.swing.JPanel");
            exception.printStackTrace(System.out);
        }
    }

    /**
     * getIpAddr -- retrieves the IP address as an int -- this method will throw an error if any of
     * the numeric values are invalid
     */
    public int getIpAddr() throws NumberFormatException {
        int ipAddr = 0;

        try {
            ipAddr |= (getOctet(gettfPart1().getText()) << 24);
            ipAddr |= (getOctet(gettfPart2().getText()) << 16);
            ipAddr |= (getOctet(gettfPart3().getText()) << 8);
            ipAddr |= getOctet(gettfPart4().getText());
        } catch (NumberFormatException exception) {
            // Any unparsable part, for example "1a" or "-", is reported as this single message, so
            // which part was invalid is not carried to the caller.
            throw new NumberFormatException("Invalid octet value in IP address string");
        }

        return ipAddr;
    }

    /**
     * getValue -- gets a numeric value from a text string
     */
    protected int getValue(String text) throws NumberFormatException {
        // Empty or null text counts as 0, so a blank part reads as 0 rather than as an error;
        // textEntered is the only way to tell a fully blank control.
        int value = 0;

        if (text != null && text.length() > 0)
            value = (Integer.valueOf(text)).intValue();

        return value;
    }

    /**
     * getOctet -- gets a numeric value from a text string that must lie in 0..255
     */
    private int getOctet(String text) throws NumberFormatException {
        int value = getValue(text);

        if (value < 0 || value > 255)
            throw new NumberFormatException();

        return value;
    }

    /**
     * getText -- gets the string that contains an IP address in dot format -- this method will
     * throw an error if any of the numeric values are invalid
     */
    public String getText() throws NumberFormatException {
        int ipAddr = getIpAddr();

        return new String(new StringBuffer().append((ipAddr >>> 24) & 255).append('.').append((ipAddr >>> 16) & 255).append('.').append((ipAddr >>> 8) & 255).append('.').append((ipAddr) & 255).toString());
    }

    /**
     * setText -- sets the value of the control -- the integer value depicts as IP address in 4
     * octects
     */
    public void setText(int ipAddr) {
        // Each byte is masked to 0..255 before formatting, so any int, negative ones included,
        // produces four valid octets for setText(String).
        setText(new String(new StringBuffer().append((ipAddr >>> 24) & 255).append('.').append((ipAddr >>> 16) & 255).append('.').append((ipAddr >>> 8) & 255).append('.').append((ipAddr) & 255).toString()));
    }

    /**
     * setText -- sets the text for the control -- the string should have four octects -- does not
     * verify octect values
     */
    public void setText(String text) {
        int i, j;
        String temp;

        // text must not be null; trim would throw. Parts are filled only as far as dots are found,
        // so "10.1" sets parts 1 and 2 and leaves parts 3 and 4 holding their old values.
        text = text.trim();

        i = text.indexOf('.');

        if (i != -1) {
            // split the parts

            gettfPart1().setText(text.substring(0, i));
            temp = text.substring(i + 1);
            j = temp.indexOf('.');

            if (j != -1) {
                gettfPart2().setText(temp.substring(0, j));
                temp = temp.substring(j + 1);
                i = temp.indexOf('.');

                if (i != -1) {
                    gettfPart3().setText(temp.substring(0, i));
                    temp = temp.substring(i + 1);
                    // Everything after the third dot goes into part 4, so extra dots or more than
                    // three digits there are kept as typed.
                    gettfPart4().setText(temp);
                }
            }
        }
    }

    /**
     * gettfDot1 -- gets the first dot text stop
     */
    private final JTextField gettfDot1() {
        if (ivjtfDot1 == null) {
            try {
                ivjtfDot1 = new JTextField();
                ivjtfDot1.setName("tfDot1");
                // Only the first dot sets opaque and clears its border here; initialize clears all
                // dot borders anyway.
                ivjtfDot1.setOpaque(true);
                ivjtfDot1.setBorder(null);
                ivjtfDot1.setText(".");
                ivjtfDot1.setBackground(java.awt.SystemColor.window);
                ivjtfDot1.setColumns(1);
                ivjtfDot1.setFont(new java.awt.Font("Arial", 1, 12));
                ivjtfDot1.setEditable(false);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjtfDot1;
    }

    /**
     * gettfDot2 -- gets the second dot text stop
     */
    private final JTextField gettfDot2() {
        if (ivjtfDot2 == null) {
            try {
                ivjtfDot2 = new JTextField();
                ivjtfDot2.setName("tfDot2");
                ivjtfDot2.setText(".");
                ivjtfDot2.setBackground(java.awt.SystemColor.window);
                ivjtfDot2.setColumns(1);
                ivjtfDot2.setFont(new java.awt.Font("Arial", 1, 12));
                ivjtfDot2.setEditable(false);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjtfDot2;
    }

    /**
     * gettfDot3 -- gets the third dot text stop
     */
    private final JTextField gettfDot3() {
        if (ivjtfDot3 == null) {
            try {
                ivjtfDot3 = new JTextField();
                ivjtfDot3.setName("tfDot3");
                ivjtfDot3.setText(".");
                ivjtfDot3.setBackground(java.awt.SystemColor.window);
                ivjtfDot3.setColumns(1);
                ivjtfDot3.setFont(new java.awt.Font("Arial", 1, 12));
                ivjtfDot3.setEditable(false);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjtfDot3;
    }

    /**
     * textEntered -- check to see if text is entered for the control
     */
    protected boolean textEntered() {
        boolean texted = true;

        // Returns false only when all four parts are empty; getText is assumed not null here,
        // unlike the checks in keyTyped.
        if ((gettfPart1().getText().equals("")) && (gettfPart2().getText().equals("")) && (gettfPart3().getText().equals("")) && (gettfPart4().getText().equals("")))
            texted = false;

        return texted;
    }

    /**
     * this_ -- clears the references to the child fields
     */
    private final void this_() {
        ivjtfDot1 = null;
        ivjtfDot2 = null;
        ivjtfDot3 = null;
        ivjtfPart1 = null;
        ivjtfPart2 = null;
        ivjtfPart3 = null;
        ivjtfPart4 = null;
    }

    /**
     * SSPTIPAddressTextField constructor
     */
    public SSPTConfigurationIPAddressTextField() {
        super();
        // Fields are cleared before initialize so each getter creates its component on first use.
        this_();
        initialize();
    }

    /**
     * SSPTIPAddressTextField constructor with an initial address
     */
    public SSPTConfigurationIPAddressTextField(int ipAddr) {
        this();
        setText(ipAddr);
    }

    /**
     * SSPTIPAddressTextField constructor with an initial address
     */
    public SSPTConfigurationIPAddressTextField(String text) {
        this();
        setText(text);
    }
}
