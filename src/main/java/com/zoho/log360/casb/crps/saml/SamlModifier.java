package com.zoho.log360.casb.crps.saml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Rewrites the URLs of a SAML message in place, so that it can be sent on to the real party.
 */
public class SamlModifier {
    private final SamlDocument samlDoc;

    public SamlModifier(SamlDocument samlDoc) {
        this.samlDoc = samlDoc;
    }

    /**
     * Sets the Destination of the message (its root element).
     */
    public SamlModifier alterDestination(String url) {
        samlDoc.document().getDocumentElement().setAttribute("Destination", url);
        return this;
    }

    /**
     * Sets the Recipient of every SubjectConfirmationData.
     */
    public SamlModifier alterRecipient(String url) {
        NodeList confirmations = samlDoc.elements("SubjectConfirmationData");
        for (int i = 0; i < confirmations.getLength(); i++) {
            ((Element) confirmations.item(i)).setAttribute("Recipient", url);
        }
        return this;
    }

    /**
     * Sets the AssertionConsumerServiceURL of an AuthnRequest.
     */
    public SamlModifier alterAcsUrl(String url) {
        samlDoc.document().getDocumentElement().setAttribute("AssertionConsumerServiceURL", url);
        return this;
    }

    public SamlModifier removeSignatures() {
        NodeList signatures = samlDoc.signatures();
        while (signatures.getLength() > 0) {
            Node signature = signatures.item(0);
            signature.getParentNode().removeChild(signature);
        }
        return this;
    }

    public SamlDocument result() {
        return samlDoc;
    }
}
