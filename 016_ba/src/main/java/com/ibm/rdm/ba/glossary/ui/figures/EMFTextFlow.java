/*
 * Wraps a single TextFlow in a flow page with soft word wrapping and computes a capped preferred
 * size; getText and setText pass straight through to that inner flow.
 */
package com.ibm.rdm.ba.glossary.ui.figures;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.ParagraphTextLayout;
import org.eclipse.draw2d.text.TextFlow;

/**
 * A flow page holding a single soft-wrapping text flow.
 */
public class EMFTextFlow extends FlowPage {

     protected TextFlow textFlow = new TextFlow();
     
      /**
       * The Constructor
       */
      public EMFTextFlow() {
          super();    
          
          textFlow.setLayoutManager(new ParagraphTextLayout(textFlow,
                  ParagraphTextLayout.WORD_WRAP_SOFT));
          add(textFlow);
      }
      
      /* (non-Javadoc)
       * @see org.eclipse.draw2d.IFigure#getPreferredSize(int, int)
       */
      public Dimension getPreferredSize(int width, int h) {
          Dimension d = super.getPreferredSize(width, h);
          // A width over 600 is recomputed with a 600 hint so the text wraps instead.
          if (d.width > 600)
              d = super.getPreferredSize(600, h);
          // An explicitly set preferred size acts as an upper bound in each dimension, and zero or
          // negative values are ignored. For example, a computed 300x80 against a set 0x40 gives
          // 300x40.
          if (prefSize != null) {
              if (d.height > prefSize.height && prefSize.height > 0) {
                  d.height = prefSize.height;
              }
              if (d.width > prefSize.width && prefSize.width > 0) {
                  d.width = prefSize.width;
              }
          }
          return d;
      }
	       
      /* (non-Javadoc)
       * @see org.eclipse.draw2d.text.TextFlow#getText()
       */
      public String getText() {
          return textFlow.getText();
      }

      /* (non-Javadoc)
       * @see org.eclipse.draw2d.text.TextFlow#setText(String)
       */
      public void setText(String text) {
          textFlow.setText(text);
      }
  }
