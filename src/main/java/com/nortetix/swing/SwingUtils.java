package com.nortetix.swing;

import com.nortetix.shared.ExceptionUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.MouseDragGestureRecognizer;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.Nullable;

public class SwingUtils {

	/**
	 * A single verifier instance is shared by every field, which works only because it holds no
	 * state.
	 */
	private static final InputVerifier DEFAULT_INPUT_VERIFIER = new DefaultInputVerifier();

	public static JFrame showComponent(Component component) {
		return showComponent(component, 0);
	}

	public static JFrame showComponent(Component component, int insetAmount) {
		JFrame frame = new JFrame(component.getClass().getName());
		if (insetAmount > 0) {
			Border insetBorder = new EmptyBorder(insetAmount, insetAmount, insetAmount, insetAmount);
			JPanel borderPanel = new JPanel();
			borderPanel.setLayout(new BorderLayout());
			borderPanel.setBorder(insetBorder);
			borderPanel.add(component);
			frame.getContentPane().add(borderPanel);
		} else {
			frame.getContentPane().add(component);
		}
		frame.pack();
		frame.setVisible(true);
		// Closing any frame opened this way ends the whole JVM.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		return frame;
	}

	/**
	 * Render the given area of a component to an image. The passed in component will be
	 * made transparent temporarily while the image is created.
	 */
	static public BufferedImage renderComponentToImage(Component component, Rectangle clipArea) {
		BufferedImage image = new BufferedImage(clipArea.width, clipArea.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		// The clip is set in image coordinates before the translate. For example, clipArea
		// (50,20,100,40) paints the component's region x 50..150, y 20..60 into a 100x40 image.
		g.setClip(0, 0, clipArea.width, clipArea.height);
		g.translate(-clipArea.x, -clipArea.y);

		// Set the background of the decoration component to be transparent
		Color oldBackground = component.getBackground();
		// A fully transparent background means only the component's drawn content ends up in the
		// ARGB image.
		component.setBackground(new Color(0, 0, 0, 0));
		component.paint(g);
		// Restored right after painting, so the transparency is visible only inside this call.
		component.setBackground(oldBackground);
		g.dispose();
		return image;
	}

	/**
	 * Installs a default input verifier that only checks if the input matches the formatter.
	 */
	public static void addInputValidator(JTextField field) {
		field.setInputVerifier(DEFAULT_INPUT_VERIFIER);
	}

	/**
	 * The input verifier installed by addInputValidator. This one ensures that the input matches
	 * the formatter, if any.
	 */
	private static class DefaultInputVerifier extends InputVerifier {
		/**
		 * Returns whether the input in the given input component is valid.
		 */
		public boolean verify(JComponent input) {
			// When a field is not a JFormattedTextField, or has no formatter, its input is always
			// accepted.
			if (input instanceof JFormattedTextField) {
				JFormattedTextField ftf = (JFormattedTextField) input;
				JFormattedTextField.AbstractFormatter formatter = ftf.getFormatter();
				if (formatter != null) {
					String text = ftf.getText();
					try {
						// Only whether the text parses matters. The parsed value is thrown away.
						formatter.stringToValue(text);
					} catch (ParseException pe) {
						return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * Whether this is running on a Mac, detected by the mrj.version system property.
	 */
	public static boolean isMac() {
		return System.getProperty("mrj.version") != null;
	}

	public static void installCloseKeys(final RootPaneContainer c) {

		// Register key handlers.
		ActionListener closer = new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				((Component) c).setVisible(false);
			}
		};
		// Escape hides the window rather than disposing it, so it can be shown again.
		JRootPane rootPane = c.getRootPane();
		rootPane.registerKeyboardAction(closer,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		if (isMac()) {
			Toolkit toolkit = ((Component) c).getToolkit();
			// The menu shortcut mask is Command on a Mac, so Command-W closes the window.
			rootPane.registerKeyboardAction(closer, KeyStroke.getKeyStroke(KeyEvent.VK_W, toolkit.getMenuShortcutKeyMask()), JComponent.WHEN_IN_FOCUSED_WINDOW);
		}

	}

	/**
	 * Creates a component showing the html message at a fixed width of 700.
	 *
	 * @param message The html message.
	 * @return A swing component showing the message.
	 */
	public static JComponent createFixedWidthHtmlMessage(String message) {
		return ExceptionUtils.createFixedWidthHtmlMessage(message, 700);
	}

	/**
	 * Sets tab and shift-tab to move the focus forward and backward.
	 */
	public static void setTabForFocus(Component c) {
		Set<KeyStroke>
				strokes =
				new HashSet<KeyStroke>(Arrays.asList(KeyStroke.getKeyStroke("pressed TAB")));
		// Replaces the component's default traversal keys with plain Tab and Shift-Tab only.
		c.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, strokes);
		strokes =
				new HashSet<KeyStroke>(Arrays.asList(KeyStroke.getKeyStroke("shift pressed TAB")));
		c.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, strokes);
	}

	/**
	 * Enable drag initiation on the given component. The drag is exported through the component's
	 * TransferHandler, with whatever actions it supports for the component.
	 */
	public static void enableDragging(JComponent c) {
		DragGestureListener dragGestureListener = new DragGestureListener() {
			public void dragGestureRecognized(DragGestureEvent event) {
				JComponent c = (JComponent) event.getComponent();
				TransferHandler transferHandler = c.getTransferHandler();
				transferHandler.exportAsDrag(c, event.getTriggerEvent(), transferHandler.getSourceActions(c));
			}
		};
		// The component must already have a TransferHandler. Otherwise getSourceActions throws
		// here, and again when a drag starts.
		Toolkit.getDefaultToolkit().createDragGestureRecognizer(
				MouseDragGestureRecognizer.class,  // drag gesture recognizer
				DragSource.getDefaultDragSource(), // DragSource
				c,                                 // Component to drag
				c.getTransferHandler().getSourceActions(c),// actions
				dragGestureListener);
	}

	/**
	 * Shows a file dialog (either save or open) using the AWT file dialog.
	 *
	 * @param parent      The frame to bind the dialog to.
	 * @param mode        FileDialog.LOAD or FileDialog.SAVE
	 * @param title       Title of the dialog.
	 * @param initialFile The starting file. Only the directory and filename parts are used.
	 * @return The file chosen or null if none.
	 */
	@Nullable
	public static File showFileDialog(JFrame parent, int mode, String title, File initialFile) {
		FileDialog fd = new FileDialog(parent, title, mode);
		// initialFile must not be null. A file with no parent gives a null directory, which leaves
		// the dialog's default directory.
		fd.setFile(initialFile.getName());
		fd.setDirectory(initialFile.getParent());
		fd.setVisible(true);
		// A canceled dialog leaves the file null, which is mapped to a null return.
		if (fd.getDirectory() == null || fd.getFile() == null)
			return null;
		return new File(fd.getDirectory(), fd.getFile());
	}

	/**
	 * Sets enabled including all the components under this one.
	 */
	static public void setEnabledRecursive(Component component, boolean enabled) {
		component.setEnabled(enabled);
		if (component instanceof Container) {
			Container container = (Container) component;
			// Recurses through every level of nested containers, not just the direct children.
			for (int n = 0; n < container.getComponentCount(); n++) {
				setEnabledRecursive(container.getComponent(n), enabled);
			}
		}
	}
}
