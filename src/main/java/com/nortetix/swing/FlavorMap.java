package com.nortetix.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves whatever values were stored per flavor; a flavor is offered only after something has been
 * put for it, so a new instance supports none.
 */
public class FlavorMap implements Transferable
{

  final Map<DataFlavor, Object> dataFlavors = new HashMap<DataFlavor, Object>();

  public static final DataFlavor HTML_STRING;
  public static final DataFlavor HTML_READER;
  public static final DataFlavor HTML_STREAM;
  public static final DataFlavor INTEGER;

  static {

    try {
      HTML_STRING = new DataFlavor("text/html;class=java.lang.String");
      HTML_READER = new DataFlavor("text/html;class=java.io.Reader");
      // The charset parameter must match the bytes setHtmlText writes for this flavor; they are
      // encoded as UTF-8.
      HTML_STREAM = new DataFlavor("text/html;charset=UTF-8;class=java.io.InputStream");
      // A local object reference flavor only hands the object over within the same JVM.
      INTEGER = dataFlavorFor(Integer.class);
    }
    catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public static DataFlavor dataFlavorFor(Class aClass)
  {
    try {
      // The class name must be loadable by the DataFlavor, otherwise ClassNotFoundException is
      // rethrown unchecked.
      return new DataFlavor("application/x-java-jvm-local-objectref;class=" + aClass.getName());
    }
    catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public DataFlavor[] getTransferDataFlavors()
  {
    return dataFlavors.keySet().toArray(new DataFlavor[dataFlavors.size()]);
  }

  public boolean isDataFlavorSupported(DataFlavor flavor)
  {
    return dataFlavors.containsKey(flavor);
  }

  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
  {
    if (!isDataFlavorSupported(flavor)) {
      throw new UnsupportedFlavorException(flavor);
    }

    // Streams and readers stored here are the same instances each call, so a second consumer sees
    // them already partly or fully read.
    return dataFlavors.get(flavor);
  }

  /**
   * Sets both plain text representations simultaneously:
   * - A String that can be handled by DataFlavor.stringFlavor.
   * - An InputStream that can be handled by DataFlavor.getTextPlainUnicodeFlavor().
   */
  public void setPlainText(String s)
  {
    dataFlavors.put(DataFlavor.stringFlavor, s);
    // The bytes are encoded in the charset this flavor declares on the platform, if any, else in
    // the platform default charset.
    DataFlavor unicodeFlavor = DataFlavor.getTextPlainUnicodeFlavor();
    String charset = unicodeFlavor.getParameter("charset");
    dataFlavors.put(unicodeFlavor, new ByteArrayInputStream(charset == null ? s.getBytes() : s.getBytes(Charset.forName(charset))));
  }

  /**
   * Sets all HTML representations simultaneously:
   * - A String that can be handled by FlavorMap.HTML_STRING.
   * - A Reader that can be handled by FlavorMap.HTML_READER.
   * - An InputStream that can be handled by FlavorMap.HTML_STREAM.
   */
  public void setHtmlText(String s)
  {
    dataFlavors.put(HTML_STRING, s);
    dataFlavors.put(HTML_READER, new StringReader(s));

    try {
      dataFlavors.put(HTML_STREAM, new ByteArrayInputStream(s.getBytes("UTF-8")));
    }
    catch (UnsupportedEncodingException e) {
      // Should not happen!
      throw new RuntimeException(e);
    }
  }

  public void put(DataFlavor dataFlavor, Object selection)
  {
    dataFlavors.put(dataFlavor, selection);
  }

}
