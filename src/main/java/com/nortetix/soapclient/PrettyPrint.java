package com.nortetix.soapclient;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

class PrettyPrint
{
  /**
   * The document as indented XML text, each level two spaces deeper.
   */
  static String prettyPrint(Document document) throws TransformerException
  {
    TransformerFactory factory = TransformerFactory.newInstance();
    factory.setAttribute("indent-number", 2);
    Transformer transformer = factory.newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    StringWriter writer = new StringWriter();
    transformer.transform(new DOMSource(document), new StreamResult(writer));
    return writer.toString();
  }
}
