/*
 * Tests the background-job and Swing helper classes: the waiting dialog around a SwingWorker, the
 * progress dialog, the zoom panel, the clipboard flavor map, the stream-backed range model,
 * SwingUtils and the action listener that reports what it throws. Where a call blocks behind a
 * modal dialog, the blocking call runs on one thread while another uses Forms.closeDialog to find
 * and dispose the dialog. Event-thread effects are checked after EventQueue.invokeAndWait, which
 * returns only once everything queued before it has run.
 */
package com.nortetix.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortetix.exception.UserCanceledException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.jdesktop.swingworker.SwingWorker;
import org.junit.Test;

public class SwingJobsTest {

    /**
     * Wraps the worker in a SwingWaiter, passing null and the two texts as given.
     */
    private static <E> SwingWaiter<E> waiter(SwingWorker<E, ?> worker) {
        return new SwingWaiter<E>(worker, null, "Working", "Please wait");
    }

    /**
     * Sleeps for millis, then throws failure if one was given and otherwise returns "done". A
     * 20000 ms sleep keeps the job running long enough to be canceled.
     */
    private static SwingWorker<String, Object> worker(long millis, RuntimeException failure) {
        return new SwingWorker<String, Object>() {
            protected String doInBackground() throws Exception {
                Thread.sleep(millis);
                if (failure != null)
                    throw failure;
                return "done";
            }
        };
    }

    @Test
    public void swingWaiterReturnsResultsFailuresAndCancels() throws Exception {
        assertEquals("done", waiter(worker(0, null)).execute());
        try {
            waiter(worker(0, new IllegalStateException("broken"))).execute();
            throw new AssertionError("no failure");
        } catch (ExecutionException e) {
            // A failure in the job comes out as an ExecutionException whose cause is the exception
            // the job threw.
            assertEquals("broken", e.getCause().getMessage());
        }
        // Closes the waiting dialog while execute blocks, which counts as a user cancel.
        // closeDialog polls for up to about 10 s, 200 tries of 50 ms.
        Thread closer = new Thread(() -> {
            try {
                Forms.closeDialog();
            } catch (InterruptedException ignored) {
            }
        });
        closer.start();
        try {
            // The cancel must end execute with UserCanceledException long before the 20 s sleep
            // finishes.
            waiter(worker(20000, null)).execute();
            throw new AssertionError("not canceled");
        } catch (UserCanceledException expected) {
        }
        closer.join();
    }

    /**
     * Depth-first search returning the first component of the type. A subtree that holds a match
     * is searched a second time to return it.
     */
    private static <T extends Component> T find(Container parent, Class<T> type) {
        for (Component each : parent.getComponents()) {
            if (type.isInstance(each))
                return type.cast(each);
            if (each instanceof Container && find((Container) each, type) != null)
                return find((Container) each, type);
        }
        return null;
    }

    @Test
    public void progressDialogShowsProgressCancelsAndCloses() throws Exception {
        List<String> canceled = new ArrayList<String>();
        FMProgressDialog[] progress = new FMProgressDialog[1];
        JFrame owner = new JFrame();
        EventQueue.invokeAndWait(() -> {
            // A 300 by 200 frame at the origin puts the expected dialog centre at (150, 100).
            owner.setBounds(0, 0, 300, 200);
            owner.setVisible(true);
            progress[0] = new FMProgressDialog(owner, "Copying") {
                public void onCancel() {
                    canceled.add("canceled");
                }
            };
        });
        // Showing is queued on the event thread because showDialog may block. This thread polls
        // until the dialog is on screen.
        EventQueue.invokeLater(() -> progress[0].showDialog(owner));
        while (!progress[0].getDialog().isShowing())
            Thread.sleep(20);
        // Shown centred on the laid-out component it was given
        Rectangle shown = progress[0].getDialog().getBounds();
        assertEquals(150, shown.getCenterX(), 1);
        assertEquals(100, shown.getCenterY(), 1);
        progress[0].setMessage("Step 2");
        progress[0].setValue(40);
        // Read on the event thread, after any updates already queued there. Clicking the dialog's
        // button must call the overridden onCancel.
        EventQueue.invokeAndWait(() -> {
            assertEquals("Step 2", find(progress[0].getDialog().getContentPane(), JLabel.class).getText());
            assertEquals(40, find(progress[0].getDialog().getContentPane(), JProgressBar.class).getValue());
            find(progress[0].getDialog().getContentPane(), JButton.class).doClick();
        });
        assertEquals(List.of("canceled"), canceled);
        progress[0].close();
        // close must dispose the dialog, so it is no longer displayable.
        EventQueue.invokeAndWait(() -> assertFalse(progress[0].getDialog().isDisplayable()));
        owner.dispose();
    }

    @Test
    public void zoomPanelDrawsScaledAndPassesMouseEventsUnscaled() throws Exception {
        List<String> presses = new ArrayList<String>();
        // The view paints only a 10 by 10 red square in its top-left corner and logs where each
        // press lands in its own coordinates.
        JPanel view = new JPanel(null) {
            protected void paintComponent(Graphics g) {
                g.setColor(Color.RED);
                g.fillRect(0, 0, 10, 10);
            }
        };
        view.setPreferredSize(new java.awt.Dimension(100, 50));
        view.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                presses.add(e.getX() + "," + e.getY());
            }
        });
        ZoomPanel zoomPanel = new ZoomPanel(0.5f, 100, 4f);
        zoomPanel.setViewportView(view);
        zoomPanel.setAllowInteractionWithViewport(true);
        // At a value of 200 the 100 by 50 view is doubled, giving a 200 by 100 wrapper.
        zoomPanel.getModel().setValue(200);
        JFrame frame = new JFrame();
        frame.add(zoomPanel);
        frame.pack();

        JComponent wrapper = (JComponent) ((Container) zoomPanel.getViewport().getView()).getComponent(0);
        assertEquals(new java.awt.Dimension(200, 100), wrapper.getPreferredSize());
        BufferedImage image = SwingUtils.renderComponentToImage(wrapper, new Rectangle(0, 0, 200, 100));
        // The square scales to 20 by 20, so (15, 15) is red and (25, 25) lies outside it, with
        // alpha and colour both 0.
        assertEquals(Color.RED.getRGB(), image.getRGB(15, 15));
        assertEquals(0, image.getRGB(25, 25));

        Component interceptor = wrapper.getComponent(0);
        // A press at (60, 40) on the interceptor must reach the view divided by 2, at (30, 20).
        interceptor.dispatchEvent(new MouseEvent(interceptor, MouseEvent.MOUSE_PRESSED, 0, 0, 60, 40, 1, false, MouseEvent.BUTTON1));
        assertEquals(List.of("30,20"), presses);
        // Zoomed out, a press past the wrapper's own size still reaches the view
        zoomPanel.getModel().setValue(50);
        // Lays the frame out again on the event thread so the new zoom takes effect before the
        // next press.
        EventQueue.invokeAndWait(frame::validate);
        interceptor.dispatchEvent(new MouseEvent(interceptor, MouseEvent.MOUSE_PRESSED, 0, 0, 40, 20, 1, false, MouseEvent.BUTTON1));
        assertEquals(List.of("30,20", "80,40"), presses);
        frame.dispose();
    }

    /**
     * Reads characters one at a time until read returns -1.
     */
    private static String read(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c; (c = reader.read()) != -1; )
            text.append((char) c);
        return text.toString();
    }

    @Test
    public void flavorMapOffersWhatWasPutPerFlavor() throws Exception {
        FlavorMap map = new FlavorMap();
        // An empty map offers no flavor, not even plain text.
        assertFalse(map.isDataFlavorSupported(DataFlavor.stringFlavor));
        map.setPlainText("plain text");
        // The accented character checks that the text survives the reader and stream flavors with
        // its encoding intact.
        map.setHtmlText("<b>bold \u00e9</b>");
        map.put(FlavorMap.INTEGER, 5);
        assertEquals("plain text", map.getTransferData(DataFlavor.stringFlavor));
        // getReaderForText asks the map for plain Unicode text, so plain text must also be served
        // in that flavor.
        assertEquals("plain text", read(DataFlavor.getTextPlainUnicodeFlavor().getReaderForText(map)));
        assertEquals("<b>bold \u00e9</b>", map.getTransferData(FlavorMap.HTML_STRING));
        assertEquals("<b>bold \u00e9</b>", read((Reader) map.getTransferData(FlavorMap.HTML_READER)));
        assertEquals("<b>bold \u00e9</b>", read(FlavorMap.HTML_STREAM.getReaderForText(map)));
        assertEquals(5, map.getTransferData(FlavorMap.INTEGER));
        // The three values put yield six flavors in all.
        assertEquals(6, map.getTransferDataFlavors().length);
        try {
            map.getTransferData(DataFlavor.imageFlavor);
            throw new AssertionError("unsupported flavor served");
        } catch (UnsupportedFlavorException expected) {
        }
    }

    @Test
    public void rangeModelFollowsTheBytesRead() throws Exception {
        // Wraps a 1000-byte stream. The model's value is meant to follow the number of bytes
        // consumed.
        InputStreamRangeModel model = new InputStreamRangeModel(new ByteArrayInputStream(new byte[1000]));
        List<Integer> events = new ArrayList<Integer>();
        model.addChangeListener(e -> events.add(model.getValue()));
        assertEquals(1000, model.getMaximum());
        model.read(new byte[300]);
        model.read();
        model.skip(99);
        // 300 bytes read, plus 1, plus 99 skipped, give 400.
        assertEquals(400, model.getValue());
        model.setValue(0);
        // The value can't be set from outside. It stays at the count of bytes read.
        assertEquals(400, model.getValue());
        // Listeners are told through the event queue, so an empty task is run and waited on first
        // to flush earlier events.
        EventQueue.invokeAndWait(() -> { });
        assertFalse(events.isEmpty());
        model.close();

        // Endless stream: each read returns a zero byte and each skip claims all it was asked for.
        InputStream huge = new InputStream() {
            public int read() {
                return 0;
            }

            public long skip(long n) {
                return n;
            }
        };
        // The 4509715658-byte length doesn't fit in an int. With integer division the maximum
        // becomes 4509715658 / 3 = 1503238552, so each value unit stands for 3 bytes.
        InputStreamRangeModel scaled = new InputStreamRangeModel(huge, 4509715658L);
        assertEquals(1503238552, scaled.getMaximum());
        scaled.read(new byte[3000]);
        // 3000 bytes at 3 bytes per unit give 1000.
        assertEquals(1000, scaled.getValue());
        events.clear();
        scaled.addChangeListener(e -> events.add(scaled.getValue()));
        // Skipping extent bytes moves the value by only a third of an extent, so the test expects
        // no event.
        scaled.skip(scaled.getExtent()); // a third of one percent
        EventQueue.invokeAndWait(() -> { });
        assertEquals(List.of(), events);
        // Two more extents of bytes bring the total move to one whole extent, which must fire
        // exactly one event.
        scaled.skip(2L * scaled.getExtent());
        EventQueue.invokeAndWait(() -> { });
        assertEquals(1, events.size());
    }

    @Test
    public void swingUtilsRendersEnablesAndVerifies() {
        JPanel panel = new JPanel();
        JTextField inner = new JTextField();
        panel.add(inner);
        SwingUtils.setEnabledRecursive(panel, false);
        assertFalse(inner.isEnabled());

        JPanel red = new JPanel();
        red.setBackground(Color.RED);
        red.setSize(100, 40);
        // The rendered region's size, not the panel's, sets the image size. The test expects pixel
        // (5, 5) to be fully transparent and the panel's background to be unchanged afterwards.
        BufferedImage image = SwingUtils.renderComponentToImage(red, new Rectangle(50, 20, 30, 10));
        assertEquals(30, image.getWidth());
        assertEquals(0, image.getRGB(5, 5));
        assertEquals(Color.RED, red.getBackground());

        JFormattedTextField number = new JFormattedTextField(NumberFormat.getIntegerInstance());
        SwingUtils.addInputValidator(number);
        number.setText("12");
        // With an integer format, "12" passes the verifier and "twelve" is refused.
        assertTrue(number.getInputVerifier().verify(number));
        number.setText("twelve");
        assertFalse(number.getInputVerifier().verify(number));
    }

    /**
     * Runs the action on a plain thread and keeps anything it throws, while this thread waits for
     * the error dialog and closes it. The test expects the message to contain the thrown text.
     */
    private static Throwable actionIn(ActionListenerThrowable action) throws Exception {
        Throwable[] thrown = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                action.actionPerformed(new ActionEvent(new JButton(), 0, "go"));
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        thread.start();
        assertTrue(Forms.closeDialog().contains("went wrong"));
        thread.join();
        return thrown[0];
    }

    @Test
    public void throwingActionIsReportedAndErrorsRethrown() throws Exception {
        // An IOException is reported in the dialog and not rethrown, so nothing reaches the
        // thread.
        assertEquals(null, actionIn(new ActionListenerThrowable() {
            public void actionPerformedThrowable(ActionEvent e) throws Exception {
                throw new IOException("it went wrong");
            }
        }));
        // An AssertionError is reported and also rethrown to the caller.
        Throwable error = actionIn(new ActionListenerThrowable() {
            public void actionPerformedThrowable(ActionEvent e) {
                throw new AssertionError("it went wrong");
            }
        });
        assertTrue(error instanceof AssertionError);
    }
}
