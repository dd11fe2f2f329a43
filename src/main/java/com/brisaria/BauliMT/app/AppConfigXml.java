/*
 * Stores app settings as AppConfig elements under an ApplicateAppsData root in the XML file at
 * filePath. Every public method locks on the class, rereads the whole file through load into
 * document and rootElement, then either reads the tree or changes it and writes it back with save.
 * The save methods append a new AppConfig block on each call. The update methods rewrite the child
 * values of every block whose configType matches a fixed type. readConfig selects blocks by a
 * given type and turns the last match into an AppConfigEntry.
 */
package com.brisaria.BauliMT.app;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AppConfigXml{
	String filePath = null;
	/**
	 * Replaced on every load call together with rootElement. save and appendTextElement read it,
	 * so they only work after load has run inside the same locked block.
	 */
	private Document document;
	Element rootElement;

	public AppConfigXml(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Of the values parseConfig passes in, only lastLogDeleteDate is held and can be read back.
	 */
	public static class AppConfigEntry{		
		private String lastLogDeleteDate;
		public String getLastLogDeleteDate() {
			return lastLogDeleteDate;
		}
		public void setLastLogDeleteDate(String lastLogDeleteDate) {
			this.lastLogDeleteDate = lastLogDeleteDate;
		}
		public void setConfigType(String configType) {
		}

		public void setLastLogDeleteInMilli(String lastLogDeleteInMilli) {
			
		}

		public void setLastUpdatedTime(String lastUpdatedTime) {			
		}
	}
	
	/**
	 * Writes the whole in-memory tree, indented, over the file at filePath. A TransformerException
	 * is printed rather than thrown, so callers see a write failure as success.
	 */
	private void save() throws TransformerConfigurationException {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		
		StreamResult result = new StreamResult(new File(filePath));
		DOMSource source = new DOMSource(document);
		
		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {			
			e.printStackTrace();
		}
	}
	
	private boolean fileExists(String filePath) {		
		File f = new File(filePath);
		return  f.exists();
	}
	
	
	/**
	 * When the file is missing, this builds an empty in-memory document with a fresh
	 * ApplicateAppsData root. Nothing reaches disk until save, so a read-only call leaves no file
	 * behind. An existing file is parsed, and malformed XML surfaces as SAXException.
	 */
	private Document load() throws IOException, ParserConfigurationException, SAXException{	
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = factory.newDocumentBuilder();
		File fXmlFile = new File(filePath);
		
	    //check if the file does not exist create one
		if(!fileExists(filePath)){
			try{
				// Creates the parent folders so that the later save can open the file. A failure
				// is only printed.
				fXmlFile.getParentFile().mkdirs();				
			}catch(Exception e){
				e.printStackTrace();
			}
			document = builder.newDocument();
			rootElement = document.createElement("ApplicateAppsData");
			document.appendChild(rootElement);
		}else{			
			document = builder.parse(fXmlFile);
			rootElement = document.getDocumentElement();
		}
		
		return document;
	}
	
	/**
	 * Adds a child element holding one text node; for example, ("configType", "LogsConfig") yields
	 * <configType>LogsConfig</configType> under element.
	 */
	private void appendTextElement(Element element, String elementName, String elementData){
		Element e = document.createElement(elementName);
		element.appendChild(e);
		e.appendChild(document.createTextNode(elementData));
	}
	
	public void saveLogsConfig(String configType, String lastLogDeleteInMilli, String lastLogDeleteDate) throws IOException, ParserConfigurationException, TransformerConfigurationException, SAXException{
		// The lock is the class object, so calls on every instance are serialized, even those
		// pointing at different files.
		synchronized(AppConfigXml.class){
			load();
			// A new block is appended on each call, so calling twice with the same configType
			// leaves two matching blocks in the file.
			Element appConfig = document.createElement("AppConfig");
			rootElement.appendChild(appConfig);
			
			appendTextElement(appConfig, "configType", configType);
			
			//Customize following data and add the paramenters and their values to append here
			appendTextElement(appConfig, "lastLogDeleteInMilli", lastLogDeleteInMilli);
			appendTextElement(appConfig, "lastLogDeleteDate", lastLogDeleteDate);
			appendTextElement(appConfig, "lastUpdatedTime", AppUtils.getCurrentDateTime());
	
			//Save
			save();
		}
	}
	
	/**
	 * Only children that already exist are rewritten; none are added. The method returns true
	 * whether or not any block matched.
	 */
	public boolean updateNotificationConfig(String lastNotificationDate,String lastNotificationDateInMilli,String userName) throws IOException, ParserConfigurationException, TransformerConfigurationException, XPathExpressionException, SAXException{
		synchronized(AppConfigXml.class) {
			load();
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr = xpath.compile("/ApplicateAppsData/AppConfig[configType='" + "NotificationConfig" + "']");
			NodeList nl = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
			for (int i = 0; i < nl.getLength(); i++) {
				Node nNode = nl.item(i);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					NodeList appConfigNodeList = nNode.getChildNodes();
					for (int j = 0; j < appConfigNodeList.getLength(); j++) {
						Node paramNode = appConfigNodeList.item(j);
						// Names are compared case-insensitively. Whitespace text nodes report the
						// name "#text" and so never match.
						if ("UserName".equalsIgnoreCase(paramNode.getNodeName())) {
							paramNode.setTextContent(userName);
						} else if ("lastNotificationDate".equalsIgnoreCase(paramNode.getNodeName())) {
							paramNode.setTextContent(lastNotificationDate);
						} else if ("lastNotificationDateInMilli".equalsIgnoreCase(paramNode.getNodeName())) {
							paramNode.setTextContent(lastNotificationDateInMilli);
						}
					}
				}
			}
			// The file is rewritten even when the query found no block.
			save();
		}
		return true;

	}
	/**
	 * Unlike saveLogsConfig, this writes no lastUpdatedTime child.
	 */
	public void saveNotificationConfig(String configType,String lastNotificationDate,String lastNotificationDateInMilli,String userName) throws IOException, ParserConfigurationException, TransformerConfigurationException, SAXException{
		Date dDate = new Date();
		synchronized(AppConfigXml.class){
			load();
			Element appConfig = document.createElement("AppConfig");
			rootElement.appendChild(appConfig);
			appendTextElement(appConfig, "configType", configType);
			
			appendTextElement(appConfig, "UserName", userName);
			appendTextElement(appConfig, "lastNotificationDate", lastNotificationDate);
			appendTextElement(appConfig, "lastNotificationDateInMilli", lastNotificationDateInMilli);
	
			//Save
			save();
		}
	}
	/**
	 * Besides the two given values, it refreshes lastUpdatedTime on each LogsConfig block, using
	 * AppUtils.getCurrentDateTime().
	 */
	public boolean updateLogsConfig(String lastLogDeleteInMilli, String lastLogDeleteDate) throws IOException, ParserConfigurationException, TransformerConfigurationException, XPathExpressionException, SAXException{
		synchronized(AppConfigXml.class){
			load();
			
			XPathFactory xPathfactory = XPathFactory.newInstance();
		    XPath xpath = xPathfactory.newXPath();
		    XPathExpression expr = xpath.compile("/ApplicateAppsData/AppConfig[configType='"+"LogsConfig"+"']");
		    NodeList nl = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
		    
			for(int i = 0; i < nl.getLength(); i++) {				
				Node nNode = nl.item(i);
				if(nNode.getNodeType() == Node.ELEMENT_NODE) {
					NodeList appConfigNodeList = nNode.getChildNodes();
					for(int j = 0; j < appConfigNodeList.getLength(); j++) {
						Node paramNode = appConfigNodeList.item(j);
							if("lastLogDeleteInMilli".equalsIgnoreCase(paramNode.getNodeName())) {
								paramNode.setTextContent(lastLogDeleteInMilli);
							}else if("lastLogDeleteDate".equalsIgnoreCase(paramNode.getNodeName())) {
								paramNode.setTextContent(lastLogDeleteDate);
							}else if("lastUpdatedTime".equalsIgnoreCase(paramNode.getNodeName())) {
								paramNode.setTextContent(AppUtils.getCurrentDateTime());
							}
					}
				}
			}
			save();
		}
		return true;		
	}

	/**
	 * Returns null when no block matches.
	 */
	public AppConfigEntry readConfig(String configType) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException{
		synchronized(AppConfigXml.class){
			load();
			
			// configType is placed inside a single-quoted XPath literal as given.
			String expression = "/ApplicateAppsData/AppConfig[configType='"+configType+"']";
			XPathFactory xPathfactory = XPathFactory.newInstance();
		    XPath xpath = xPathfactory.newXPath();
		    XPathExpression expr = xpath.compile(expression);
		    NodeList nl = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
		    AppConfigEntry appConfig = null;
			if(nl!=null) {
				
				for(int i = 0; i < nl.getLength(); i++) {				
					Node nNode = nl.item(i);
					// Each match overwrites the previous result, so with duplicate blocks the last
					// one in document order is returned.
					appConfig = parseConfig(nNode);
				}				
			}
			return appConfig;
		}
	}
	
	/**
	 * A node that is not an element yields an entry with no values set.
	 */
	private AppConfigEntry parseConfig(Node appNode) {
		AppConfigEntry appConfig = new AppConfigEntry();
		
		if(appNode.getNodeType() == Node.ELEMENT_NODE) {
			NodeList appConfigNodeList = appNode.getChildNodes();
			for(int j = 0; j < appConfigNodeList.getLength(); j++) {
				Node paramNode = appConfigNodeList.item(j);
				if("configType".equalsIgnoreCase(paramNode.getNodeName())) {
					appConfig.setConfigType(paramNode.getTextContent());
				}else if("lastLogDeleteInMilli".equalsIgnoreCase(paramNode.getNodeName())) {
					appConfig.setLastLogDeleteInMilli(paramNode.getTextContent());
				}else if("lastLogDeleteDate".equalsIgnoreCase(paramNode.getNodeName())) {
					appConfig.setLastLogDeleteDate(paramNode.getTextContent());
				}else if("lastUpdatedTime".equalsIgnoreCase(paramNode.getNodeName())) {
					appConfig.setLastUpdatedTime(paramNode.getTextContent());
				}
			}
		}
		return appConfig;
	}
	
	
}
