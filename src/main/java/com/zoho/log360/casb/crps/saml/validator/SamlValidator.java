package com.zoho.log360.casb.crps.saml.validator;

import com.zoho.log360.casb.crps.saml.SamlDocument;

import java.security.PublicKey;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import lombok.SneakyThrows;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Validates digital signatures on SAML documents.
 */
public class SamlValidator {
    private final SamlDocument samlDoc;
    private final PublicKey publicKey;
    private static final String ID_ATTR = "ID";
    private static final String XML_PROCESS_MECHANISM = "DOM";
    private static final String SECURE_VALIDATION_PROP = "org.jcp.xml.dsig.secureValidation";

    /**
     * Validates the SAML document signature.
     *
     * @return {@code true} if the signature is valid, {@code false} otherwise
     * @throws NoSignatureException if the document has no signature
     */
    @SneakyThrows
    public boolean validate() throws NoSignatureException {
        if (samlDoc.isNotSigned()) {
            throw new NoSignatureException("Signature not found");
        }

        DOMValidateContext valContext = valContext();
        XMLSignature signature = signature(valContext);

        return signature.validate(valContext);
    }
    
    /**
     * Creates a DOM validation context with the public key and ID attribute.
     *
     * @return the configured validation context
     */
    private DOMValidateContext valContext() {
        Node signature = samlDoc.firstSignature();
        Element parent = (Element) samlDoc.parentOf(signature);
        DOMValidateContext valContext = new DOMValidateContext(this.publicKey, signature);

        valContext.setProperty(SECURE_VALIDATION_PROP, Boolean.TRUE);
        valContext.setIdAttributeNS(parent, null, ID_ATTR);

        return valContext;
    }
    
    /**
     * Unmarshals the XML signature from the validation context.
     *
     * @param valContext the validation context
     * @return the XML signature object
     * @throws MarshalException if signature unmarshalling fails
     */
    private static XMLSignature signature(DOMValidateContext valContext) throws MarshalException {
        XMLSignatureFactory xmlSigFactory = XMLSignatureFactory.getInstance(XML_PROCESS_MECHANISM);

        return xmlSigFactory.unmarshalXMLSignature(valContext);
    }

    /**
     * Creates a new validator for the given SAML document and public key.
     *
     * @param samlDoc the SAML document to validate
     * @param publicKey the public key for signature verification
     */
    public SamlValidator(SamlDocument samlDoc, PublicKey publicKey) {
        this.samlDoc = samlDoc;
        this.publicKey = publicKey;
    }

}
