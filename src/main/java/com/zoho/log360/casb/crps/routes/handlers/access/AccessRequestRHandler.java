/*
 * Answers an incoming SAML request by sending the browser on to the identity provider's sign-in
 * URL. The request body and path parameters become an input holding the SAML document, config id,
 * instance token and relay state, and the instance token and config id select the access metadata.
 * The document's signature is checked against the metadata's SP certificate. A document that
 * passes is rewritten and returned inside a self-submitting HTML form. A document that fails gets
 * a 400 response carrying the error message.
 */
package com.zoho.log360.casb.crps.routes.handlers.access;

import com.zoho.log360.casb.crps.controller.casb.CasbController;
import com.zoho.log360.casb.crps.entities.AccessMetaData;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.routes.RouteHandler;
import com.zoho.log360.casb.crps.saml.SamlDocument;
import com.zoho.log360.casb.crps.saml.SamlModifier;
import com.zoho.log360.casb.crps.saml.validator.SamlValidator;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessRequestRHandler implements RouteHandler {

	private static final Logger log = LoggerFactory.getLogger(AccessRequestRHandler.class);

	/**
	 * The three %s slots take, in order, the form action URL, the SAMLRequest value and the
	 * RelayState value, and redirectResponse HTML-escapes each one first; the body's onload
	 * handler submits the hidden form, so the browser POSTs the fields without any user action.
	 */
	private static final String SAML_REQUEST_REDIRECT_FORM = """
			<html>
			<head></head>
			<body onload="document.getElementById('saml_form').submit()">
			    <form id="saml_form" method="POST" action="%s" style="display: none">
			        <input name="SAMLRequest" value="%s">
			        <input name="RelayState" value="%s">
			    </form>
			</body>
			</html>
			""";

	private final CasbController casbController;

	@Override
	public void handleRoute(FullProxyRequest proxyRequest, FullProxyResponse proxyResponse, Map<String, String> pathParams) {

		final var accessRequestInput = AccessRequestInput.create(proxyRequest, pathParams);
		SamlDocument samlDoc = accessRequestInput.samlDoc();

		// Keeps only the text before the first '?', so "cfg1?x=1" becomes "cfg1", while an id
		// without '?' passes through unchanged.
		final String configId = accessRequestInput.configId().split("\\?")[0];
		final String instanceToken = accessRequestInput.instanceToken();
		final var accessMetaData = casbController.accessData(instanceToken, configId.split("\\?")[0], "null").metaData();
		X509Certificate spCert = accessMetaData.spCert();
		// Validation must run on the untouched document, because modify strips the signatures that
		// the validator checks.
		final boolean isSamlValid = validate(accessRequestInput.samlDoc(), spCert);
		if (!isSamlValid) {
			errorResponse(proxyResponse, new IllegalArgumentException("SAML Request invalid"));
			return;
		}
		String modifiedSamlDoc = modify(samlDoc, accessMetaData).toString();
		redirectResponse(proxyResponse, accessMetaData.ssoUrl(), modifiedSamlDoc, accessRequestInput.relayState());
	}

	/**
	 * Returns true without checking only when the document is unsigned and no certificate is
	 * configured; a missing certificate fails every other case, and a present certificate always
	 * goes through SamlValidator, even for an unsigned document.
	 */
	private static boolean validate(SamlDocument samlDoc, X509Certificate cert) {
		if(samlDoc.isNotSigned() && Objects.isNull(cert)) { return true; } // an unsigned request without a configured certificate needs no verification
		if(Objects.isNull(cert)) { return false; } // a signed request cannot be verified without a configured certificate
		final var validator = new SamlValidator(samlDoc, cert.getPublicKey());
		return validator.validate();
	}

	private static SamlDocument modify(SamlDocument samlDoc, AccessMetaData accessMetaData) {
		// Points the ACS URL at the metadata's idpChangeUrl first, then removes the signatures;
		// the result is the document posted to the SSO URL.
		return new SamlModifier(samlDoc).alterAcsUrl(accessMetaData.idpChangeUrl()).removeSignatures().result();
	}

	private static void redirectResponse(FullProxyResponse proxyResponse, String redirectUrl, String samlRequest, String relayState) {
		proxyResponse
				.content(SAML_REQUEST_REDIRECT_FORM.formatted(escapeHtml(redirectUrl), escapeHtml(samlRequest), escapeHtml(relayState)))
				.header(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.TEXT_HTML);
	}

	// Escapes a value for use inside a double-quoted HTML attribute.
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		// Ampersands must be replaced first, or the entities added by the later replacements would
		// be escaped again: "<" would become "&amp;lt;" instead of "&lt;". A null value stays
		// null, and formatted then writes it into the form as the text "null".
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	private static void errorResponse(FullProxyResponse proxyResponse, Throwable throwable) {
		// Sends 400 with the throwable's message as a plain body and sets no content type.
		proxyResponse.status(HttpResponseStatus.BAD_REQUEST).content(throwable.getMessage());
	}

	public AccessRequestRHandler(CasbController casbController) {
		this.casbController = casbController;
	}

}
