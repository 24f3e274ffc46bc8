/*
 * Signs a SAML Response that arrives Base64-encoded in its HTTP-POST form. signResponse parses it
 * through SamlDocument and builds a reference to the root's ID, with a SHA-256 digest and
 * enveloped plus exclusive-canonicalization transforms. It wraps that reference in an RSA-SHA256
 * SignedInfo, adds the certificate as X509Data, and inserts the signature among the root's
 * children at the spot afterIssuer picks. The key and certificate are fixed at construction and
 * reused on every call, while each call parses its own document and returns it re-encoded in
 * Base64.
 */
package com.zoho.log360.casb.crps.saml.signer;

import com.zoho.log360.casb.crps.saml.SamlDocument;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Signs SAML messages with an enveloped RSA-SHA256 signature.
 */
public class SignerSamlXml {
    private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

    private final PrivateKey privateKey;
    private final X509Certificate certificate;

    public SignerSamlXml(PrivateKey privateKey, X509Certificate certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    /**
     * Signs the root element of a Response, placing the signature right after its Issuer.
     *
     * @param base64 the Response as the HTTP-POST binding carries it
     * @return the signed Response, Base64 encoded
     */
    public String signResponse(String base64) throws GeneralSecurityException, MarshalException, XMLSignatureException {
        // false selects plain Base64 decoding with no inflating; create also marks every ID
        // attribute as a DOM ID, which lets the "#" reference below resolve to the root while
        // signing.
        SamlDocument samlDoc = SamlDocument.create(base64, false);
        Element root = samlDoc.document().getDocumentElement();
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");

        // The URI is the root's ID, e.g. "#_abc123". The enveloped transform leaves the signature
        // itself out of what is digested, so placing it inside the root doesn't change the digest,
        // and exclusive canonicalization then fixes the byte form.
        Reference reference = factory.newReference(
                "#" + root.getAttribute("ID"),
                factory.newDigestMethod(DigestMethod.SHA256, null),
                List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                List.of(reference));
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(certificate))));

        // With a next node the signature is inserted before it, that is right after Issuer; with
        // null it is appended as the root's last child.
        Node next = afterIssuer(root);
        DOMSignContext signContext = next == null
                ? new DOMSignContext(privateKey, root)
                : new DOMSignContext(privateKey, root, next);
        // Signature elements are written with the ds prefix, e.g. ds:Signature and ds:SignedInfo.
        signContext.setDefaultNamespacePrefix("ds");
        factory.newXMLSignature(signedInfo, keyInfo).sign(signContext);
        return samlDoc.toString();
    }

    /**
     * @return the node after the root's Issuer, or its first child when it has no Issuer;
     * {@code null} when the signature goes last
     */
    private static Node afterIssuer(Element root) {
        // Only direct children of the root are checked, so an Issuer inside an Assertion isn't
        // matched; matching is by namespace and local name, so any prefix works.
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (ASSERTION_NS.equals(child.getNamespaceURI()) && "Issuer".equals(child.getLocalName())) {
                // When Issuer is the last child this is null and the signature is appended.
                return child.getNextSibling();
            }
        }
        return root.getFirstChild();
    }
}
