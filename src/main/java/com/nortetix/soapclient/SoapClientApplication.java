/*
 * Starts the SOAP client by asking for a screen menu bar, registering an editor for
 * XMLGregorianCalendar values, and showing the GUI panel in a frame that exits the program when
 * closed.
 */
package com.nortetix.soapclient;

import com.nortetix.swing.editors.XmlDateEditor;

import java.beans.PropertyEditorManager;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.xml.datatype.XMLGregorianCalendar;

public class SoapClientApplication
{
  public static void main(String[] args)
  {
    System.setProperty("apple.laf.useScreenMenuBar", "true");
    PropertyEditorManager.registerEditor(XMLGregorianCalendar.class, XmlDateEditor.class);
    SoapClientGUI gui = new SoapClientGUI();
    JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.getContentPane().add(gui);
    frame.setJMenuBar(gui.getMenuBar());
    gui.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    // Pressing Enter in the frame triggers the execute button unless the focused component
    // consumes the key.
    frame.getRootPane().setDefaultButton(gui.getExecuteButton());
    frame.pack();
    frame.setVisible(true);
  }
}
