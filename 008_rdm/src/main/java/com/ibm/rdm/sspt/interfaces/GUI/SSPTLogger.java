package com.ibm.rdm.sspt.interfaces.GUI;

import com.ibm.rdm.sspt.common.dirExt.SSPTTaskConstants;
import com.tivoli.twg.log.TWGRas;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * <p>Title: SSPTLogger</p>
 * <p>Description: Creates a JTextArea into a swing JScrollPane and into a 
 * JPanel.  This is added in by the GUI interface to list loggs for the GUI.</p>
 * @nojavadoc
 */

public class SSPTLogger implements SSPTTaskConstants{

  private JTextArea loggText;
  private JScrollPane scroller;
  private JPanel loggPane;

  /**
   * append text to the JTextArea
   * @param loggEntry String
   */

  public void addLogg(String loggEntry){
    // Each entry is followed by a newline so the next one starts on its own line. Nothing here
    // clears the area, so the text keeps growing for as long as the logger lives.
    loggText.append(loggEntry);
    loggText.append("\n");
    // Every entry shown in the GUI is also sent to the trace log, prefixed with "SSPTLogger:".
    TWGRas.debug(2199023255552L, "SSPTLogger:" +loggEntry);
    // Repaint the containing panel so the new text shows even when entries are added after the
    // frame is visible, as with testLog3 in main.
    loggPane.repaint();
  }
  
  /**
   * return the JPanel containing the JTextArea
   * @return JPanel
   */
  JPanel getPane(){
      return loggPane;
  }
  
  /**
   * Main can be used for unit testing
   * @param args String[]
   */
  
  public static void main(String[] args) {
    JFrame frame = new JFrame("SSPTLoggerTest");
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {System.exit(0);}
    });
    SSPTLogger logger = new SSPTLogger();
    logger.addLogg("testLog1 : aassddddffff");
    logger.addLogg("testLog2 : dfsdfsdfsdf sdfs dfsdfsdfs dfsa aaaa aaaa adfsdfsdfsdfsdfsdf");
    frame.getContentPane().add(logger.getPane());
    frame.pack();
    frame.setVisible(true);
    logger.addLogg("testLog3 : After pack");
  }


  /**
   * This is called first by the constructor, which then replaces all three nulls, so every field
   * is non-null once construction ends.
   */
  private final void initFields(){
    loggText = null;
    scroller = null;
    loggPane = null;
  }
 
  /**
   * Builds the chain panel, then scroll pane, then text area, with a header line already in the
   * area. getPane hands out the outer panel.
   */
  public SSPTLogger() {
    initFields();
    loggText = new JTextArea("SSPT Logger:\n");
    scroller = new JScrollPane(loggText);
    loggPane = new JPanel();

    scroller.setPreferredSize(new Dimension(400, 200));

    // Long entries wrap at word boundaries instead of forcing horizontal scrolling inside the
    // fixed 400x200 viewport.
    loggText.setWrapStyleWord(true);
    loggText.setLineWrap(true);

    loggPane.add(scroller);
  }
}
