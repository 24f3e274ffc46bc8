package com.zoho.log360.casb.crps.saml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A SAML message (Response or AuthnRequest) parsed into a DOM.
 */
public class SamlDocument {
    private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String ID_ATTR = "ID";

    private final Document document;

    /**
     * Parses a SAML message as it arrives in a binding's parameter.
     *
     * @param base64 the SAMLRequest or SAMLResponse value
     * @param isGet {@code true} for the HTTP-Redirect binding (DEFLATE, then Base64), {@code false} for HTTP-POST (Base64)
     * @return the parsed document, with its ID attributes registered
     */
    @SneakyThrows
    public static SamlDocument create(String base64, boolean isGet) {
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        InputStream xml = isGet
                ? new InflaterInputStream(new ByteArrayInputStream(bytes), new Inflater(true))
                : new ByteArrayInputStream(bytes);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(xml);
        registerIds(document.getDocumentElement());
        return new SamlDocument(document);
    }

    private static void registerIds(Element element) {
        if (element.hasAttributeNS(null, ID_ATTR)) {
            element.setIdAttributeNS(null, ID_ATTR, true);
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element childElement) {
                registerIds(childElement);
            }
        }
    }

    /**
     * @return the text of the first NameID, or {@code null} when the message has none
     */
    public String nameId() {
        NodeList nameIds = document.getElementsByTagNameNS(ASSERTION_NS, "NameID");
        return nameIds.getLength() == 0 ? null : nameIds.item(0).getTextContent().trim();
    }

    public boolean isNotSigned() {
        return signatures().getLength() == 0;
    }

    public Node firstSignature() {
        return signatures().item(0);
    }

    public Node parentOf(Node node) {
        return node.getParentNode();
    }

    /**
     * @return the document itself; changes to it change this message
     */
    public Document document() {
        return document;
    }

    NodeList signatures() {
        return document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
    }

    NodeList elements(String localName) {
        return document.getElementsByTagNameNS(ASSERTION_NS, localName);
    }

    /**
     * @return the Base64 of the XML, as the HTTP-POST binding carries it
     */
    @Override
    @SneakyThrows
    public String toString() {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(document), new StreamResult(xml));
        return Base64.getEncoder().encodeToString(xml.toByteArray());
    }

    private SamlDocument(Document document) {
        this.document = document;
    }
}
