package com.nortetix.swing;

import java.awt.EventQueue;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A model for tracking the progress of an InputStream.
 * <p/>
 * The model tracks the position within the stream as it is read. Since
 * an InputStream is not a random-access construct, the length must be
 * known in advance, and may be estimated.
 * <p/>
 * See the {@link InputStreamRangeModelTest} file for sample client code.
 */
public final class InputStreamRangeModel extends FilterInputStream implements BoundedRangeModel
{

  private static final Logger log = Logger.getLogger(InputStreamRangeModel.class.getName());

  private EventListenerList changeListeners = new EventListenerList();

  private boolean valueIsAdjusting;

  private int extent;

  private int maximum;

  /**
   * Remember the long as we go, and calculate the int value of
   * {@link #position} by dividing and casting.
   */
  private long position = 0;

  /**
   * The position at which the next change event will be sent.
   */
  private int nextUpdate;

  private int zoomFactor;

  /**
   * Wrap a known-size InputStream in a model.
   */
  public InputStreamRangeModel(InputStream in) throws IOException
  {
    this(in, in.available());
  }

  /**
   * Wrap an unknown-size InputStream in a model with specified size.
   * For example, if you are wrapping a ZipEntry stream, you should
   * use {@link java.util.zip.ZipEntry#getSize()} as the size parameter.
   * If you expect the files to continue downloading after the remote
   * web server stops sending data (extreme accuracy is not critical),
   * you may want to use the Content-Length header or a derived
   * estimate of it.
   */
  public InputStreamRangeModel(InputStream in, long length) throws IOException
  {
    super(in);

    if (length > Integer.MAX_VALUE) {
      // Scales lengths above int range down so maximum fits an int, e.g. 4509715658 bytes gives
      // zoomFactor 3 and maximum 1503238552.
      zoomFactor = (int)Math.ceil(length / (double)Integer.MAX_VALUE);
      maximum = (int)(length / zoomFactor);
    }
    else {
      zoomFactor = 1;
      maximum = (int)length;
    }

    // Extent is one percent of the range and is also the event step; below 100 bytes it is 0, so
    // every read fires an event.
    extent = maximum / 100;
    nextUpdate = extent;

    log.finest("--> InputStreamRangeModel " + System.identityHashCode(this) + " was created");
  }

  public int getMinimum()
  {
    return 0;
  }

  public void setMinimum(int newMinimum)
  {
    // Minimum is fixed at 0; only attempts to change it are logged.
    if (newMinimum != 0) ignoreMutation();
  }

  public synchronized int getMaximum()
  {
    return maximum;
  }

  public synchronized void setMaximum(int newMaximum)
  {
    // Does not touch zoomFactor, so the value is still scaled by the length given at construction.
    maximum = newMaximum;
  }

  public synchronized int getValue()
  {
    // Position is in bytes; dividing by zoomFactor maps it to the scaled range of maximum.
    return (int)(position / zoomFactor);
  }

  public void setValue(int newValue)
  {
    // The value only follows bytes read, so external updates are logged and dropped.
    ignoreMutation();
  }

  public synchronized void setValueIsAdjusting(boolean b)
  {
    valueIsAdjusting = b;
  }

  public synchronized boolean getValueIsAdjusting()
  {
    return valueIsAdjusting;
  }

  public synchronized int getExtent()
  {
    return extent;
  }

  public synchronized void setExtent(int newExtent)
  {
    extent = newExtent;
  }

  public void setRangeProperties(int value, int extent, int min, int max, boolean adjusting)
  {
    ignoreMutation();
  }

  /**
   * Adds a ChangeListener.  This model will emit a ChangeEvent every
   * <code>extent</code> bytes.  Calling {@link #setExtent} to change
   * the "extent" may cause listeners to miss a great many events.
   */
  public synchronized void addChangeListener(ChangeListener x)
  {
    changeListeners.add(ChangeListener.class, x);
  }

  public synchronized void removeChangeListener(ChangeListener x)
  {
    changeListeners.remove(ChangeListener.class, x);
  }

  public int read() throws IOException
  {
    int result = super.read();

    if (result != -1) {
      reposition(1);
    }

    return result;
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    int result = super.read(b, off, len);

    if (result != -1) {
      // A zero-byte read still calls reposition, which adds nothing.
      reposition(result);
    }

    return result;
  }

  public long skip(long n) throws IOException
  {
    long result = super.skip(n);

    reposition(result);

    return result;
  }

  public boolean markSupported()
  {
    // Mark and reset would move the stream back without lowering position, so they are refused.
    return false;
  }

  public void close() throws IOException
  {
    log.finest("<-- InputStreamRangeModel " + System.identityHashCode(this) + " was closed");

    Object[] list = changeListeners.getListenerList();
    Object[] listenersToRemove = new Object[list.length];
    // Listeners are removed from a copy of the pair array so removal does not disturb the loop.
    System.arraycopy(list, 0, listenersToRemove, 0, listenersToRemove.length);
    // The listener list stores class and listener in alternating slots, hence the step of 2.
    for (int i = listenersToRemove.length - 2; i >= 0; i -= 2) {
      changeListeners.remove((Class)listenersToRemove[i], (EventListener)listenersToRemove[i + 1]);
    }

    super.close();
  }

  private synchronized void reposition(long count)
  {
    position += count;

    // Compares the scaled position with nextUpdate, which grows in scaled extent steps.
    if (!valueIsAdjusting && position / zoomFactor >= nextUpdate) {

      // Moves ahead by only one extent, so a large read still fires a single event and later reads
      // catch up.
      nextUpdate += extent;

      if (changeListeners.getListenerCount() > 0) {
        // Listeners are Swing components, so they are notified on the event dispatch thread, not
        // the reading thread.
        // The listeners are taken now, so an event still queued when the stream is closed reaches
        // them.
        final Object[] array = changeListeners.getListenerList();
        EventQueue.invokeLater(new Runnable()
        {
          public void run()
          {
            ChangeEvent event = new ChangeEvent(InputStreamRangeModel.this);
            // Walks from the end, the usual EventListenerList order, notifying the newest listener
            // first.
            for (int i = array.length - 2; i >= 0; i -= 2) {
              if (array[i] == ChangeListener.class) {
                ((ChangeListener)array[i + 1]).stateChanged(event);
              }
            }
          }
        });
      }
    }
  }

  private void ignoreMutation()
  {
    log.log(Level.WARNING, "Ignored attempt to modify InputStreamRangeModel");
  }

}
