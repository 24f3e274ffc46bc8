/*
 * Reads an XML file with JDOM and converts it into nested maps keyed by element name. Each value
 * is a list of per-element EnumMaps that hold the element's name, trimmed text, attributes, depth
 * and child map. parse() stores the map of the root's children, and the typed getters read text
 * only from those top-level elements. Subclasses can call parse(String) directly to get a map
 * without storing it.
 */
package com.zoho.log360.casb.crps.policy.sessionpolicy.rulematcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class XmlParser {

	private static final Logger LOGGER = Logger.getLogger(XmlParser.class.getSimpleName());

	private String path;
	
	/**
	 * Maps each child element name of the root to its elements in document order; it stays null
	 * until parse() succeeds.
	 */
	private Map<String, List<EnumMap<XMLParserKey, Object>>> xmlMap;
	
	public XmlParser(String path) {
		this.path = path;
	}
	
	public XmlParser() {
	}
	
	public Map<String, List<EnumMap<XMLParserKey, Object>>> xmlAsMap() {
		return this.xmlMap;
	}
	
	public void setXmlAsMap(Map<String, List<EnumMap<XMLParserKey, Object>>> xmlMap) {
		this.xmlMap = xmlMap;
	}
	
	public String getPath() {
		return path;
	}
	
	/**
	 * Absent or empty text gives null, and any text other than "true", in any letter case, gives
	 * false.
	 */
	public Boolean getBooleanValue(String tagName) {
		Boolean value = null;
		String textVal = getTextValue(tagName);
		if (textVal != null && !textVal.isEmpty()) {
			value = Boolean.parseBoolean(textVal);
		}
		return value;
	}

	/**
	 * Unlike getLongValue, a bad number is printed and null is returned. For example, two tags
	 * holding 1 and 2 join to "1 , 2", which fails to parse and gives null.
	 */
	public Integer getIntValue(String tagName) {
		Integer value = null;
		try {
			String textVal = getTextValue(tagName);
			if (textVal != null && !textVal.isEmpty()) {
				value = Integer.parseInt(textVal);
			}
		}
		catch(NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		return value;
	}

	/**
	 * A non-numeric value throws NumberFormatException to the caller.
	 */
	public Long getLongValue(String tagName) {
		Long value = null;
		String textVal = getTextValue(tagName);
		if (textVal != null && !textVal.isEmpty()) {
			value = Long.parseLong(textVal);
		}
		return value;
	}

	/**
	 * Joins the text values of all parsed nodes with the given tag name, separated by " , ".
	 * Returns null if the tag is not present.
	 */
	public String getTextValue(String tagName) {
		String textVal = null;

		if(xmlAsMap() !=null &&	xmlAsMap().containsKey(tagName)){
			List<EnumMap<XMLParserKey, Object>> nodeList = xmlAsMap().get(tagName);

			// Once the tag exists, the result is at least the empty string, so a tag with no text
			// returns "" rather than null.
			textVal = "";
			for (EnumMap<XMLParserKey, Object> nodeMap : nodeList) {

				if(nodeMap.containsKey(XMLParserKey.NODE_VALUE)) {
					if(! textVal.isEmpty()) {
						textVal += " , ";
					}
					// For example, two host tags holding a and b give "a , b".
					textVal = textVal + (String) nodeMap.get(XMLParserKey.NODE_VALUE);
				}
			}
		}

		return textVal;
	}

	/*
	 * Parse XML file path and convert it to map
	 */
	public XmlParser parse() {
		// If parsing fails, the stored map is null and every getter then returns null.
		setXmlAsMap( parse( getPath() ) );
		return this;
	}

	/*
	 * Parse XML file path and convert it to map
	 */
	public Map<String, List<EnumMap<XMLParserKey, Object>>> parse(String path) {

		// Stays null if reading or parsing fails, because both errors are only logged.
		Map<String, List<EnumMap<XMLParserKey, Object>>> xmlAsMap = null;
		try {
			File inputFile = new File(path);

			SAXBuilder saxBuilder = new SAXBuilder();
			// do not resolve external entities or DTDs
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			Document document = saxBuilder.build(inputFile.getCanonicalFile());
			Element rootElement = document.getRootElement();

			/*
			 * Convert xml to map using recursion
			 */
			int nodeNumber = 1;
			// Direct children of the root get level 1, their children get level 2, and so on.
			xmlAsMap = parseXMLToMap(rootElement, nodeNumber);

		} catch (JDOMException | IOException e) {
			LOGGER.log(Level.INFO, "Error While Parsing -> {0}", path);
			LOGGER.log(Level.INFO, "Error While Parsing XML -> {0}", e.getMessage());
		}
		
		return xmlAsMap;
	}

	/*
	 * Convert xml to Map using Recursion Method
	 */
	private Map<String, List<EnumMap<XMLParserKey, Object>>> parseXMLToMap(Element element, int nodeNumber) {

		// Built fresh for each element, so every SUB_NODE map holds only that element's direct
		// children, and a childless element gets an empty map rather than null.
		Map<String, List<EnumMap<XMLParserKey, Object>>> returnMap = new HashMap<>();

		List<Element> childNodes = element.getChildren();

		for (Element childNode : childNodes) {

			String nodeName = childNode.getName();
			String nodeValue = childNode.getTextTrim();

			EnumMap<XMLParserKey, Object> enumMap = new EnumMap<>(XMLParserKey.class);

			enumMap.put(XMLParserKey.NODE_NAME, nodeName);

			// Whitespace-only text leaves NODE_VALUE absent, which lets getTextValue skip the
			// element.
			if (!nodeValue.isEmpty()) {
				enumMap.put(XMLParserKey.NODE_VALUE, nodeValue);
			}

			Map<String, List<EnumMap<XMLParserKey, Object>>> subNodeMap = parseXMLToMap(childNode, nodeNumber + 1);
			enumMap.put(XMLParserKey.SUB_NODE, subNodeMap);

			List<Attribute> attributes = childNode.getAttributes();
			Map<String, String> attributeMap = new HashMap<>();
			for (Attribute attribute : attributes) {
				attributeMap.put(attribute.getName(), attribute.getValue());
			}
			enumMap.put(XMLParserKey.ATTRIBUTES, attributeMap);

			enumMap.put(XMLParserKey.NODE_LEVEL, nodeNumber);

			// Siblings with the same name share one list in document order; for example, two
			// policy elements both land under "policy".
			List<EnumMap<XMLParserKey, Object>> nodeList = returnMap.containsKey(nodeName) ? returnMap.get(nodeName)
					: new ArrayList<>();
			nodeList.add(enumMap);
			returnMap.put(nodeName, nodeList);

		}

		return returnMap;
	}

	/**
	 * Keys of the per-element map; NODE_VALUE is the only one that may be missing.
	 */
	public enum XMLParserKey {
		ATTRIBUTES, NODE_LEVEL, NODE_NAME, NODE_VALUE, SUB_NODE;
	}

}
