package com.ibm.rdm.ui.richtext.figures;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Provides a tooltip like mouse-over UI to the draw2d wysiwyg.  This is an abstract class that implementors can
 * extend to implement their own hover UI.
 *
 */
public abstract class Draw2DFigureHover
{

	protected IFigure container;
	protected IFigure hoverParent;
	protected IFigure source;

	/**
	 * Checked by the timer task so that a later re-entry can cancel a pending hide.
	 */
	protected boolean shouldHide = true;
	protected Timer timer;
	protected int width, height;

	protected static final int delay = 1000;

	/**
	 * Constructor
	 * @param source
	 * @param container
	 */
	public Draw2DFigureHover(IFigure source, IFigure container)
	{
		this.source = source;
		this.container = container;
		// The source listener makes the hover appear on enter and hide on exit.
		source.addMouseMotionListener(draw2dListener);
	}

	/**
	 * Constructor
	 * @param source the source figure that, when hovered over, makes the hover visible
	 * @param container the container where the hover is to be added
	 * @param width the preferred width of the hover
	 * @param height the preferred height of the hover
	 */
	public Draw2DFigureHover(IFigure source, IFigure container, int width,
			int height)
	{
		this(source, container);
		this.width = width;
		this.height = height;
	}

	/**
	 * Called when then mouse is hovered over the source figure
	 */
	protected void mouseHovering()
	{
		// do nothing
	}


	/**
	 * Clean up any references
	 */
	public void dispose()
	{
		source.removeMouseMotionListener(draw2dListener);
		if (hoverParent != null)
		{
			hoverParent.removeMouseMotionListener(draw2dListener);
			container.remove(hoverParent);
		}
	}

	/**
	 * Return The Hover Parent
	 * @return
	 */
	protected IFigure getHoverParent()
	{
		return hoverParent;
	}

	/**
	 * Return the source
	 * @return
	 */
	public IFigure getSource()
	{
		return source;
	}

	protected void createHoverParent()
	{
		hoverParent = new Figure();
		hoverParent.setLayoutManager(new StackLayout());
		container.add(hoverParent);
		setContainerConstraint(container, hoverParent);
		hoverParent.setVisible(false);
		// Sizes the hover only when both width and height are set; the two-argument constructor
		// leaves them at 0, so the hover is sized 0x0 unless a subclass changes this.
		if (width != -1 && height != -1)
		{
			hoverParent.setSize(width, height);
		}
		// Listening on the hover itself keeps it visible while the pointer moves from the source
		// onto it.
		hoverParent.addMouseMotionListener(draw2dListener);
	}

	/**
	 * Subclasses may override to set a constraint for the hover's parent in the container
	 */
	protected void setContainerConstraint(IFigure container, IFigure hoverParent)
	{
	}

	/**
	 * The hover may want to have a border.  You can declare what the border color is.
	 */
	protected Color getBorderColor()
	{
		return ColorConstants.black;
	}

    /**
     * Method for stopping the Hover from hiding since we are hovering
     */
	protected void stopHiding()
	{
		shouldHide = false;
		if (timer != null)
		{
			timer.cancel();
		}
	}

    /**
     * Method for starting the Hide since we moved off of the source and the hover
     */
    protected void startHiding()
    {
        shouldHide = true;
        if (timer != null)
        {
            timer.cancel();
        }
        // Daemon timer, so it does not keep the JVM alive.
        timer = new Timer(true);
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                // Hiding touches figures, so it runs on the UI thread.
                Display.getDefault().syncExec(new Runnable()
                {
                    public void run()
                    {
                        // Hides only if nothing called stopHiding during the 1000 ms delay.
                        if (shouldHide)
                        {
                            hide();
                        }
                        timer.cancel();
                    }
                });
            }
        }, delay);
    }

    /**
     * Method for hiding the hover
     */
    public void hide()
    {
        if (hoverParent != null)
        {
            hoverParent.setVisible(false);
        }
    }

	/**
	 * Concrete implementors are required to create their hover here and return it.
	 * @param hoverParent
	 * @return the created hover
	 */
	protected abstract IFigure createHover(IFigure hoverParent);

	private MouseMotionListener draw2dListener = new MouseMotionListener.Stub()
	{
		public void mouseEntered(MouseEvent me)
		{
			stopHiding();
			// The hover is created lazily on first entry or hover, then reused.
			if (hoverParent == null)
			{
				createHoverParent();
				IFigure hover = createHover(hoverParent);
				hoverParent.add(hover);
			}
			hoverParent.setVisible(true);

		}

		public void mouseExited(MouseEvent me)
		{
			startHiding();
		}

		public void mouseHover(MouseEvent me)
		{
			stopHiding();
			if (hoverParent == null)
			{
				createHoverParent();
				IFigure hover = createHover(hoverParent);
				hoverParent.add(hover);
			}
			mouseHovering();
			hoverParent.setVisible(true);
		}
	};
}
