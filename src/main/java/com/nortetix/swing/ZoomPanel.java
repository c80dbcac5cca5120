package com.nortetix.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.OverlayLayout;
import javax.swing.RepaintManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sun.awt.dnd.SunDropTargetEvent;

/**
 * Scroll pane whose view is drawn scaled by a zoom factor taken from a bounded range model. The
 * model holds zoom times startValue as an int, so a start value of 100 gives steps of 1%.
 */
public class ZoomPanel extends JScrollPane
{
	private DefaultBoundedRangeModel model;
	private int startValue;
	private boolean allowInteractionWithViewport;
	private ZoomWrapper wrapper;

	public ZoomPanel()
	{
		this.setBorder(null);
		// With value, minimum and maximum all 1, the zoom stays fixed at 1.0 until a caller
		// replaces the range.
		model = new DefaultBoundedRangeModel(/*value*/1, /*extent (visible amount)*/0, /*minimum*/1, /*maximum*/1);
		this.startValue = 1;
	}

	public ZoomPanel(float minimum, int startingValue, float maximum)
	{
		this.setBorder(null);
		this.startValue = startingValue;
		// Bounds are the zoom limits multiplied by the start value and truncated. For example 0.5,
		// 100, 4.0 gives a range of 50..400, so 150 means 1.5x.
		model = new DefaultBoundedRangeModel(/*value*/startingValue, /*extent (visible amount)*/0, /*minimum*/(int)(minimum * startingValue), /*maximum*/(int)(maximum * startingValue));
	}

	public void setAllowInteractionWithViewport(boolean input)
	{
		this.allowInteractionWithViewport = input;
		if (wrapper != null) {
			wrapper.updateInteractionAllowed();
		}
	}

	private float getZoom()
	{
		// Float division keeps fractional zooms; a start value of 0 would divide by zero.
		return model.getValue() / (float) this.startValue;
	}

	/**
	 * Each view handed to the scroll pane is wrapped so that zoom applies to whatever is set later
	 * as well.
	 */
	private class ZoomViewport extends JViewport
	{
		@Override
		public void setView(Component view)
		{            
			// Wrap the view in a zooming wrapper; the one it replaces stops following the zoom
			if (wrapper != null)
				model.removeChangeListener(wrapper.zoomListener);
			wrapper = new ZoomWrapper(view);
			wrapper.setBackground(ZoomPanel.this.getBackground());

			// Create a transparent panel that holds our wrapper at the top left
			JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			// The FlowLayout keeps the wrapper at its preferred, zoomed size instead of stretching
			// it to the viewport.
			panel.add(wrapper);
			panel.setOpaque(false);

			// Do actual work
			super.setView(panel);
		}
	}

	/**
	 * Holds the real component at its unscaled size and paints it scaled. An optional transparent
	 * top layer catches mouse events and maps them back to unscaled coordinates.
	 */
	private class ZoomWrapper extends JLayeredPane
	{
		private Component wrappedComponent;
		private float zoom = 1;
		private boolean isTranslatorInstalled = false;
		private JPanel mouseInterceptor;
		private RepaintManager previousRepaintManager;
		private ChangeListener zoomListener;

		public ZoomWrapper(Component componentToWrap)
		{
			this.wrappedComponent = componentToWrap;

			setLayout(new OverlayLayout(this));

			// Create our mouse interceptor
			mouseInterceptor = new JPanel();
			mouseInterceptor.setOpaque(false);
			mouseInterceptor.addMouseListener(new MouseListenerTranslator());
			mouseInterceptor.addMouseMotionListener(new MouseMotionTranslator());
			// Layer 20 lies above DEFAULT_LAYER, so once added the interceptor receives mouse
			// events before the wrapped component.
			setLayer(mouseInterceptor, 20);

			// Add our "to be zoomed component" to this panel
			setLayer(componentToWrap, JLayeredPane.DEFAULT_LAYER);
			add(componentToWrap);

			// Lay out the children once before sizing
			new FlowLayout(FlowLayout.LEFT, 0, 0).layoutContainer(this);

			// Initialize size when we are initialized
			updateZoomSize();

			// Add listener that changes our size when the state changes
			model.addChangeListener(zoomListener = new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent e)
				{
					updateZoomSize();
				}
			});

			// Add a listener to the component that resizes our component when the zoomed component changes
			componentToWrap.addComponentListener(new ComponentAdapter()
			{
				@Override
				public void componentResized(ComponentEvent e)
				{
					updateZoomSize();
				}
			});
		}

		private void updateZoomSize()
		{
			zoom = getZoom();
			Dimension newSize = wrappedComponent.getSize();
			// Preferred size is the child's real size times the zoom, e.g. 200x100 at 1.5 gives
			// 300x150, so the scroll bars cover the scaled area.
			newSize.setSize(newSize.getWidth() * zoom, newSize.getHeight() * zoom);
			setPreferredSize(newSize);
			revalidate();
			repaint();
			updateInteractionAllowed();
		}

		@Override
		public void doLayout()
		{
			// Be the exact same size as the wrapped component even if scaled
			setSize(getPreferredSize());
			// The interceptor has to cover the whole scaled area, or clicks near the edges would
			// miss it.
			mouseInterceptor.setSize(getSize());
		}

		@Override
		public void paintChildren(Graphics g)
		{
			Graphics2D g2 = (Graphics2D)g.create();
			// Children keep their unscaled bounds, and only painting is scaled.
			g2.scale(zoom, zoom);

			// Render now the inner component
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			super.paintChildren(g2);

			g2.dispose();
		}

		public void updateInteractionAllowed()
		{
			// Translation is only installed when zoom differs from 1 and interaction is allowed.
			// At zoom 1 events already land on the right coordinates.
			if ((zoom != 1) && allowInteractionWithViewport) {
				// Enable interaction
				if (!isTranslatorInstalled) {
					// Install the repaint manager that can help us enable
					previousRepaintManager = RepaintManager.currentManager(this);
					// The repaint manager is global to the toolkit. The previous one is saved so
					// it can be restored when translation is turned off.
					RepaintManager.setCurrentManager(getCustomRepaintManager());

					// Add mouse interceptor panel over the component
					add(mouseInterceptor);
					isTranslatorInstalled = true;   
					System.out.println("--> Enabled mouse translation");
				}
			} else {
				// Disable interaction
				if (isTranslatorInstalled) {
					// Remove the intercepting panel
					remove(mouseInterceptor);

					// Enable the previous repaint manager
					RepaintManager.setCurrentManager(previousRepaintManager);

					isTranslatorInstalled = false;
					System.out.println("<-- Disabled mouse translation");
				}
			}
		}

		private class MouseListenerTranslator implements MouseListener
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				translateEvent(e);
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
				translateEvent(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				translateEvent(e);
			}

			@Override
			public void mouseEntered(MouseEvent e) {}

			@Override
			public void mouseExited(MouseEvent e) {}
		}

		private class MouseMotionTranslator implements MouseMotionListener
		{
			@Override
			public void mouseDragged(MouseEvent e)
			{
				translateEvent(e);
			}

			@Override
			public void mouseMoved(MouseEvent e)
			{
				translateEvent(e);
			}
		}

		private void translateEvent(MouseEvent e)
		{
			// Translate the point to an unzoomed position
			e.translatePoint(Math.round(e.getX() / zoom - e.getX()), Math.round(e.getY() / zoom - e.getY()));

			// Find the new target
			Component realComponent = getMouseEventTargetImpl(e.getX(), e.getY(), this);
			// Events that resolve to the wrapper itself, or are already consumed, are left alone
			// to avoid dispatching them twice.
			if ((realComponent != this) && !e.isConsumed()) {
				// Found one!
				retargetMouseEvent(realComponent, e.getID(), e);
				e.consume();
			}
		}

		/**
		 * Depth-first search for the deepest visible child under x,y in the coordinates of
		 * startingComponent. The interceptor is skipped so it never finds itself.
		 */
		private Component getMouseEventTargetImpl(int x, int y, JComponent startingComponent)
		{
			// For each subcomponent
			int ncomponents = startingComponent.getComponentCount();
			for (int i = 0; i < ncomponents; i++) {
				// Get the actual component
				Component comp = startingComponent.getComponent(i);
				// Is it equal to null?
				if ((comp != null) && (comp != mouseInterceptor)) {
					// It is valid, is it visible?
					if(comp.isVisible()) {
						// Is it contained inside?
						if(comp.contains(x - comp.getX(), y - comp.getY())) {
							// Is it a leaf
							if (!(comp instanceof JComponent)) {
								// Yes!
								return comp;
							} else {
								// Not a leaf, must go deeper
								Component deeper = getMouseEventTargetImpl(x - comp.getX(), y - comp.getY(), (JComponent)comp);
								if (deeper != null) {
									// Bingo!
									return deeper;
								}
							}
						}
					}
				}
			}

			// Nothing found, start checking with the starting point
			boolean isMouseOverMe = startingComponent.contains(x, y);
			if (isMouseOverMe) {
				return startingComponent;
			} else {
				return null;
			}
		}

		private void retargetMouseEvent(Component target, int id, MouseEvent e)
		{
			if (target == null) {
				return;
			}

			// Find the coordinates of our event based on position
			int x = e.getX();
			int y = e.getY();
			// Converts wrapper coordinates into target-local coordinates by subtracting every
			// ancestor offset up to the wrapper.
			for(Component component = target; component != this; component = component.getParent()) {
				x -= component.getX();
				y -= component.getY();
			}

			// Create a new event from the old one
			MouseEvent newEvent;
			// Drag-and-drop and wheel events keep their own subtype, so that their extra data
			// reaches the target.
			if(e instanceof SunDropTargetEvent) {
				newEvent = new SunDropTargetEvent(target, id, x, y, ((SunDropTargetEvent)e).getDispatcher());
			} else if (id == MouseWheelEvent.MOUSE_WHEEL) {
				newEvent = new MouseWheelEvent(target, id, e.getWhen(),
						e.getModifiersEx() | e.getModifiers(), x, y, e.getClickCount(), e.isPopupTrigger(),
						((MouseWheelEvent)e).getScrollType(), ((MouseWheelEvent)e).getScrollAmount(), ((MouseWheelEvent)e).getWheelRotation());                
			} else {
				newEvent = new MouseEvent(target, id, e.getWhen(),
						e.getModifiersEx() | e.getModifiers(), x, y, e.getClickCount(), e.isPopupTrigger(), e.getButton());
			}

			// Send the mouse event
			target.dispatchEvent(newEvent);
		}
	}

	@Override
	protected JViewport createViewport()
	{
		ZoomViewport result = new ZoomViewport();
		result.setBackground(getBackground());
		return result;
	}

	public void setZoom(float zoom)
	{
		model.setValue((int)(zoom * startValue));
	}

	public BoundedRangeModel getModel()
	{
		return model;
	}

	/**
	 * Dirty regions inside a zoomed wrapper are in unscaled child coordinates. This manager
	 * repaints the whole wrapper instead of the wrong rectangle.
	 */
	private static RepaintManager getCustomRepaintManager()
	{
		return new RepaintManager()
		{
			@Override
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h)
			{
				// Find the wrapper of the JComponent. It may not exist if the added component isn't part of
				// the zooming codes
				Container parent = c.getParent();
				// Walks up to the nearest ZoomWrapper; components outside any wrapper end with
				// null.
				while ((parent != null) && !(parent instanceof ZoomWrapper)) {
					parent = parent.getParent();
				}

				if (parent == null) {
					super.addDirtyRegion(c, x, y, w, h);
				}

				if (parent != null) {
					ZoomWrapper panel = (ZoomWrapper) parent;
					float zoom = panel.zoom;
					if (zoom == 1.0f) {
						// No zoom, just repaint it as usual
						super.addDirtyRegion(c, x, y, w, h);
					} else if (panel.zoom > 1.0f) {
						panel.repaint();
					} else {
						// Downscaled, must repaint a lot more
						panel.repaint();
					}
				}
			}
		};
	}
}
