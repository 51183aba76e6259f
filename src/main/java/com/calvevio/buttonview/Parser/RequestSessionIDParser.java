package com.calvevio.buttonview.Parser;

import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the connectToken reply: {status, sessionID}, status "1" when a session was granted and
 * "0" when refused; null when the reply holds no status.
 */
public class RequestSessionIDParser {

	private StringReader in;

	public RequestSessionIDParser(StringReader reply) {
		this.in = reply;
	}

	public String[] parse() {
		String status = null;
		String sessionID = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(this.in);
			int evento = parser.getEventType();
			while (evento != XmlPullParser.END_DOCUMENT) {
				if (evento == XmlPullParser.START_TAG) {
					String etiqueta = parser.getName();
					if (etiqueta.equals("status")) {
						status = parser.nextText();
					} else if (etiqueta.equals("sessionID")) {
						sessionID = parser.nextText();
					}
				}
				evento = parser.next();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (status == null) {
			return null;
		}
		return new String[] { status, sessionID };
	}
}
