package com.zoho.instrument;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the call types from /call-conf.xml on the classpath into ObjectMapper; a file that breaks
 * its DTD fails to load. Each call element
 * names its code, id, XML tag (as in the threshold files), display name and class; a connection
 * call (connection="true") may name the call id it serves (connection-of). Its param elements give each parameter's name,
 * id, issue id and summary index.
 */
class CallConfParser {

	private static final String PATH = "/call-conf.xml";

	void scan() throws Exception {
		try (InputStream is = getClass().getResourceAsStream(PATH)) {
			if (is == null) {
				throw new IllegalStateException(PATH + " is not on the classpath");
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler() {
				@Override
				public void error(SAXParseException e) throws SAXParseException {
					throw e;
				}
			});
			Document document = builder.parse(new InputSource(is));
			NodeList calls = document.getDocumentElement().getElementsByTagName("call");
			for (int i = 0; i < calls.getLength(); i++) {
				Element call = (Element) calls.item(i);
				short callId = Short.parseShort(call.getAttribute("id"));
				CallConf conf = new CallConf(call.getAttribute("code"), callId, call.getAttribute("tag"), call.getAttribute("name"),
						call.getAttribute("class"), Boolean.parseBoolean(call.getAttribute("connection")), i);
				NodeList params = call.getElementsByTagName("param");
				for (int j = 0; j < params.getLength(); j++) {
					Element param = (Element) params.item(j);
					conf.addParamConf(new ParamConf(param.getAttribute("name"), Integer.parseInt(param.getAttribute("id")),
							Short.parseShort(param.getAttribute("issue")), Integer.parseInt(param.getAttribute("index"))));
				}
				ObjectMapper.register(conf);
				if (call.hasAttribute("connection-of")) {
					ObjectMapper.registerConnectionCall(callId, Short.parseShort(call.getAttribute("connection-of")));
				}
			}
		}
	}
}
