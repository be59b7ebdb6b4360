/*
 * Parses an XML string with a SAX parser and sends its events to a handler the caller supplies,
 * returning success as a boolean. Each call builds a new parser, and the message of any caught
 * exception is kept for getErrorMessage.
 */
package com.eltedor.ftg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlUtil
{
	private SAXParser m_saxParser = null;
	private InputStream m_inputStream = null;
	private String m_strError = "";

	public boolean parseString(String strXmlData, DefaultHandler saxHandlerImpl)
	{
		boolean bReturn = true;
 		
		try
		{
        	SAXParserFactory factory = SAXParserFactory.newInstance();
        	// Do not resolve external entities; ignored where the parser does not support these features
        	try
        	{
        		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	}
        	catch(Exception e){}
        	m_saxParser = factory.newSAXParser();  
        	// The string is turned into bytes with the platform default charset before parsing.
        	m_inputStream = new ByteArrayInputStream(strXmlData.getBytes()); 
        
    		if(m_saxParser == null || m_inputStream == null || saxHandlerImpl == null)
    		{
    			bReturn = false;
    		}	
    	
    		else
    		{
    			m_saxParser.parse(m_inputStream, saxHandlerImpl);
    		}
    		
		}
		catch(SAXException e){m_strError = e.getMessage();bReturn = false;}
		catch(IOException e){m_strError = e.getMessage();bReturn = false;}
		catch(IllegalArgumentException e){m_strError = e.getMessage();bReturn = false;}
		catch(Exception e){m_strError = e.getMessage();bReturn = false;}

		return bReturn;
	}
	/**
	 * Holds the message from the most recent failed parse. A later successful call does not clear
	 * it, and it may be null if the exception carried no message.
	 */
	public String getErrorMessage()
	{
		return m_strError;
	}
}
