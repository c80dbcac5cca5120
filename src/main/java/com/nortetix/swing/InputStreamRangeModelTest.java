/*
 * Demonstrates InputStreamRangeModel driving a JProgressBar. A button click wraps a simulated
 * stream of about 4.5 GB in a new model, attaches it to the bar and starts a thread that reads it
 * to the end. The button stays disabled until that thread closes the model and posts a dialog on
 * the event dispatch thread.
 */
package com.nortetix.swing;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class InputStreamRangeModelTest
{

  /**
   * Shared between the click handler, which replaces it on each click, and readUrl, which reads
   * and closes it.
   */
  static InputStreamRangeModel model;
  private static JButton button;

  public static void main(String[] args)
  {
    JFrame frame = new JFrame();
    frame.getContentPane().setLayout(new BorderLayout());

    final JProgressBar progressBar = new JProgressBar();

    button = new JButton("Download something big");
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Disabled so no second model and reader thread start while one is running; the reader
        // re-enables it.
        button.setEnabled(false);
        try {
          // Simulated download of about 4.5 GB
          long bigsize = 4509715658L;
          // The length exceeds Integer.MAX_VALUE, so the model scales it. zoomFactor is
          // ceil(4509715658 / 2147483647) = 3 and maximum is 4509715658 / 3 = 1503238552. That
          // gives an extent of 15032385 scaled units between change events.
          model = new InputStreamRangeModel(new FakeInputStream(5000, bigsize), bigsize);
        }
        catch (IOException e1) {
          throw new RuntimeException(e1);
        }
        progressBar.setModel(model);
        new Thread(readUrl).start();
      }
    });

    frame.getContentPane().add(button, BorderLayout.NORTH);

    frame.getContentPane().add(progressBar, BorderLayout.SOUTH);
    frame.pack();
    frame.setVisible(true);
  }

  static Runnable readUrl = new Runnable()
  {
    public void run()
    {
      byte[] buffer = new byte[65536];
      try {
        try {
          while (model.read(buffer) != -1) {
            // Eat the data
          }
        }
        finally {
          model.close();
        }
        EventQueue.invokeLater(new Runnable()
        {
          public void run()
          {
            JOptionPane.showMessageDialog(null, "Finished downloading");
            button.setEnabled(true);
          }
        });
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  };

  static class FakeInputStream extends InputStream
  {
    int duration;
    long bytesRemaining;
    long chunksize;
    long nextPause;

    public FakeInputStream(int milliseconds, long size)
    {
      this.duration = milliseconds;
      this.bytesRemaining = size;
      // With the demo values, chunksize is 4509715658 / 5000 = 901943 bytes, so read sleeps about
      // once per chunk, roughly 5000 times in all.
      this.chunksize = this.bytesRemaining / this.duration;
      this.nextPause = this.bytesRemaining - this.chunksize;
    }

    public int read() throws IOException
    {
      if (bytesRemaining <= 0) return -1;
      if (bytesRemaining < nextPause) {
        try {
          Thread.sleep(1); // Sleep so the event queue gets a chance to update
        }
        catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
        nextPause = bytesRemaining - chunksize;
      }
      bytesRemaining -= 1;
      return 42;
    }

    /**
     * Both array reads fall through to InputStream's defaults, which call read() once per byte, so
     * the pauses still apply.
     */
    public int read(byte[] bytes) throws IOException
    {
      return super.read(bytes);
    }

    public int read(byte[] bytes, int offset, int length) throws IOException
    {
      return super.read(bytes, offset, length);
    }

    public int available() throws IOException
    {
      // Capped so the cast to int cannot overflow; the one-argument model constructor sizes itself
      // from this value.
      return (int)Math.min(bytesRemaining, Integer.MAX_VALUE);
    }
  }

}
