/*
 * Reads an XML configuration whose root is `classes` and stores one ClassConfig per `class`
 * element in a static map keyed by that element's `name` attribute, which the bytecode transformer
 * later queries. loadFromFile and loadDefaultBC both hand a stream to scan. scan builds a DOM and
 * walks it in a fixed order: classes, then each class, then that class's `method` elements. Each
 * class visit sets currentClassConfig before its methods are visited, so every method is added to
 * the class that encloses it. The map is static and shared by all instances, so later loads add to
 * earlier ones or replace them.
 */
package com.zoho.instrument.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class BCIXmlParser extends DefaultHandler {

    private Document document;
    /**
     * Shared by every parser instance and read through the static lookups below. The transformer
     * queries it with JVM internal names such as java/util/List, so only `name` attributes written
     * with slashes will ever match.
     */
    private static Map<String, ClassConfig> map = new HashMap<String, ClassConfig>();
    /**
     * The entry that method elements are added to; visitElements_Class replaces it for each
     * `class` element.
     */
    private ClassConfig currentClassConfig;
    public static Logger logger = Logger.getLogger(BCIXmlParser.class.getName());


    /**
     * A path that does not exist is skipped without error and loads nothing; the stream is closed
     * in finally even when parsing throws.
     */
    public void loadFromFile(String filePath) throws Exception {
        File file = new File(filePath);
        if (file.exists()) {
            InputStream inputStream = new FileInputStream(filePath);
            try {
                scan(inputStream);
            } finally {
                inputStream.close();
            }
        }
    }

    /**
     * Class.getResourceAsStream resolves a path without a leading slash relative to this class's
     * package.
     */
    void loadDefaultBC(String filePath) throws Exception {
        scan(getClass().getResourceAsStream(filePath));
    }

    public void scan(InputStream inputStream) throws Exception {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setValidating(true);
        // External general entities are not expanded, so entity references in the XML cannot pull
        // in outside content.
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        document = documentBuilder.parse(new InputSource(inputStream));
        visitDocument();
    }

    private void visitDocument()
    {
        Element element = document.getDocumentElement();
        // Any failure while walking the classes is rethrown wrapped in IllegalArgumentException.
        if(element != null && element.getTagName().equals("classes")){
            try{
                visitElement_Classes(element);
            }catch(Exception e){
                throw new IllegalArgumentException(e);
            }
        }else{
            // A root element with any other tag name is rejected.
            throw new IllegalArgumentException("Unknown element :: " + element.getTagName());
        }
    }

    private void visitElement_Classes(Element element) throws Exception
    {
        NodeList nodes = element.getChildNodes();
        Element nodeElement;
        // Only direct child elements tagged `class` are visited; text, comments and other tags are
        // skipped.
        for(int i=0; i < nodes.getLength(); i++ )
        {
            Node node = nodes.item(i);
            switch(node.getNodeType())
            {
                case Node.ELEMENT_NODE : {
                    nodeElement = (Element) node;
                    if(nodeElement.getTagName().equals("class")){
                        visitElements_Class(nodeElement);
                    }
                }
                default : break;
            }
        }
    }

    private void visitElements_Class(Element element) throws Exception
    {
        NamedNodeMap attrs = element.getAttributes();
        Attr attr;
        String className = null;
        String callClass=null;
        String imports = null;

        // Attributes that are absent stay null, and unknown attribute names are ignored.
        for(int i=0; i < attrs.getLength() ; i++ ){

            attr = (Attr) attrs.item(i);
            if(attr.getName().equals("name"))
                className = attr.getValue();
            else if(attr.getName().equals("call"))
                callClass = attr.getValue();
            else if(attr.getName().equals("imports"))
                imports = attr.getValue();
        }

        currentClassConfig = new ClassConfig(className,callClass,imports);
        // A second `class` element with the same name replaces the earlier entry together with its
        // methods.
        map.put(className,currentClassConfig);

        NodeList nodes = element.getChildNodes();
        // This runs only after currentClassConfig has been set, so child methods attach to this
        // class.
        visitElements_ChildrenOfClass(nodes);
    }

    private void visitElements_ChildrenOfClass(NodeList nodes) throws Exception
    {
        Node node;
        Element nodeElement;
        for(int i=0; i< nodes.getLength() ; i++ ){

            node = nodes.item(i);

            switch(node.getNodeType())
            {
                case Node.ELEMENT_NODE : {
                    nodeElement = (Element) node;
                    if(nodeElement.getTagName().equals("method")){
                        visitElement_Method(nodeElement);
                    }
                }
                default : break;
            }
        }
    }

    private void visitElement_Method(Element element) throws Exception{

        NamedNodeMap attrs = element.getAttributes();
        Attr attr;
        String methodName = null, operation = null, params = null;
        String setterAtMethodEntry = null, setterAtMethodExit = null, setterAtMethodException = null;
        String code=null;
        // Each recognised attribute is copied as raw text; any that are missing reach ClassConfig
        // as null.
        for(int i=0; i < attrs.getLength() ; i++ ){
            attr = (Attr)attrs.item(i);
            if(attr.getName().equals("name")) {
                methodName = attr.getValue();
            } else if (attr.getName().equals("operation")) {
                operation = attr.getValue();
            } else if (attr.getName().equals("params")) {
                params = attr.getValue();
            } else if (attr.getName().equals("setters-at-method-entry")) {
                setterAtMethodEntry = attr.getValue();
            } else if (attr.getName().equals("setters-at-method-exit")) {
                setterAtMethodExit = attr.getValue();
            } else if (attr.getName().equals("setters-at-method-exception")) {
                setterAtMethodException = attr.getValue();
            } else if (attr.getName().equals("code")) {
                code = attr.getValue();
            }
        }
        currentClassConfig.addMethodToBeInstrumented(methodName,operation,params,setterAtMethodEntry,setterAtMethodExit,setterAtMethodException,code);
    }

    public static ClassConfig getClassConfiguration(String className) {
        // Returns null for a class that no loaded XML named.
        return map.get(className);
    }

    public static boolean isClassToBeInstrumented(String className) {
        return map.containsKey(className);
    }

}
