/*
 * Serves as a JAX-WS SOAP handler that records every message and fault passing through the chain,
 * at a configurable level and optionally re-indented. It also keeps the latest inbound and
 * outbound text for callers to read. handleMessage and handleFault both route through logMessage,
 * which decodes the serialized bytes with the message's own charset and files the text by
 * direction. The static newInstance methods share one lazily created instance, while the public
 * constructors make independent ones.
 */
package com.nortetix.ws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * This class is provided to log SOAP messages that are sent and received by this client. It uses java.util.logging.
 */
public class SOAPLoggingHandler implements SOAPHandler<SOAPMessageContext> {

	private static final Logger log = Logger.getLogger(SOAPLoggingHandler.class.getName());
	
    /**
     * Overwritten by each inbound message, so it holds only the most recent one.
     */
    private String lastInboundMsg;

    private String lastOutboundMsg;
    
    private Level loggingLevel;
    
    private boolean prettyPrint = false;
    
    /**
     * The shared instance behind newInstance, created on the first call.
     */
    private static SOAPLoggingHandler handler;
    
    public void setLoggingLevel(Level loggingLevel) {
		this.loggingLevel = loggingLevel;
	}
    
    public void setPrettyPrint(boolean prettyPrint) {
		this.prettyPrint = prettyPrint;
	}
    
    /**
     * The arguments apply only when no shared instance exists yet; later calls return the existing
     * one unchanged, whatever level or flag they pass.
     */
    public static synchronized SOAPLoggingHandler newInstance(Level loggingLevel, boolean prettyPrint) {
    	if (handler == null) {
    		handler = new SOAPLoggingHandler(loggingLevel, prettyPrint);	
    	}
    	return handler;
    }

    public static synchronized SOAPLoggingHandler newInstance(Level loggingLevel) {
    	if (handler == null) {
    		handler = new SOAPLoggingHandler(loggingLevel);
    	}
    	return handler;
    }

    public static synchronized SOAPLoggingHandler newInstance() {
    	if (handler == null) {
    		handler = new SOAPLoggingHandler();
    	}
    	return handler;
    }

    
    /**
     * The FINE default means nothing appears unless the logger is configured for FINE or a finer
     * level.
     */
    public SOAPLoggingHandler() {
    	this(Level.FINE);
	}
    
    public SOAPLoggingHandler(Level loggingLevel) {
		this.loggingLevel = loggingLevel;
	}
    
    public SOAPLoggingHandler(Level loggingLevel, boolean prettyPrint) {
		this.loggingLevel = loggingLevel;
		this.prettyPrint = prettyPrint;
	}
    
    @Override
    public Set<QName> getHeaders() {
    	// Null means the handler claims no SOAP header blocks as understood.
    	return null;
    }
    
    @Override
    public boolean handleMessage(SOAPMessageContext smc) {

        try {
        	logMessage(smc);
        } catch (Exception e) {
            String errMsg = "An error occurred while logging a SOAP message";
            log.log(Level.WARNING, errMsg, e);
            throw new WebServiceException(errMsg, e);
        }

        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext smc) {

        try {
        	// Faults go through the same path, so a fault response also becomes the last inbound
        	// message.
        	logMessage(smc);
        } catch (Exception e) {
            String errMsg = "An error occurred while logging a SOAP fault";
            log.log(Level.WARNING, errMsg, e);
            throw new WebServiceException(errMsg, e);
        }

        return true;
    }

    @Override
	public void close(MessageContext mc) {
    }
    
    public String getLastInboundMsg() {
        return this.lastInboundMsg;
    }

    public void setLastInboundMsg(String lastInboundMsg) {
        this.lastInboundMsg = lastInboundMsg;
    }

    public String getLastOutboundMsg() {
        return this.lastOutboundMsg;
    }

    public void setLastOutboundMsg(String lastOutboundMsg) {
        this.lastOutboundMsg = lastOutboundMsg;
    }

    /**
     * Serializes the whole message into memory, logs it at loggingLevel and stores it as the last
     * message in its direction.
     */
    protected void logMessage(SOAPMessageContext smc)
        throws XMLStreamException, IOException, SOAPException {
        
    	
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        
        // Set by the JAX-WS runtime: true for a message being sent, false for one received.
        Boolean outboundProperty = (Boolean) smc.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
        PrintStream outputStream = new PrintStream(byteArrayOutputStream);
        
        try {
	        SOAPMessage m = smc.getMessage();
	        m.writeTo(outputStream);
	        // The bytes are in the message's own encoding, UTF-8 unless it says otherwise
	        String charset = m.getProperty(SOAPMessage.CHARACTER_SET_ENCODING) == null ? "utf-8" : (String) m.getProperty(SOAPMessage.CHARACTER_SET_ENCODING);
	
	        String messageAsString;
	        
	        // Pretty printing reparses the decoded text, so the stored string is re-serialized XML
	        // without a declaration rather than the bytes as sent.
	        if (this.prettyPrint) {
	        	
	        	StringReader reader = new StringReader(byteArrayOutputStream.toString(charset));
		        StringWriter writer = new StringWriter();
		        try {
		        	prettyPrintXML(new StreamSource(reader), new StreamResult(writer));
		        } catch (TransformerException e) {
		        	throw new WebServiceException("An error occurred while pretty printing XML", e);
		        } finally {
		        	reader.close();
		        	writer.close();
		        }
	        	messageAsString = writer.toString();
	        	
	        } else {
	        	messageAsString = byteArrayOutputStream.toString(charset);
	        }
	        
	        // With no parameters, java.util.logging does not treat the text as a format pattern,
	        // so braces in the XML are logged unchanged.
	        log.log(loggingLevel, messageAsString);
	        
	
	        if (!outboundProperty) {
	            setLastInboundMsg(messageAsString);
	        } else {
	            setLastOutboundMsg(messageAsString);
	        }
        } finally {
        	// Closing the PrintStream also closes the in-memory stream; the text has already been
        	// copied out by then.
        	outputStream.close();
        }
        
    }

    private void prettyPrintXML(Source source, Result result) throws TransformerException {
		  // A new factory is built on each call; the JDK's built-in factory honours indent-number,
		  // while a factory that does not recognise it throws IllegalArgumentException, which
		  // handleMessage turns into a WebServiceException.
		  TransformerFactory factory = TransformerFactory.newInstance();
	      factory.setAttribute("indent-number", 4);
	      // Without a stylesheet this is an identity transform, copying input to output with only
	      // the output properties below applied.
	      Transformer transformer = factory.newTransformer();
	      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	      transformer.transform(source, result);
    }
}
