package com.calvevio.buttonview.Parser;

import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the appInstall reply: its status, "OK" when the install record was taken; "" when the
 * reply holds no status.
 */
public class CheckAppInstallConnection {

	private StringReader in;

	public CheckAppInstallConnection(StringReader reply) {
		this.in = reply;
	}

	public String parse() {
		String status = "";
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(this.in);
			int evento = parser.getEventType();
			while (evento != XmlPullParser.END_DOCUMENT) {
				if (evento == XmlPullParser.START_TAG && parser.getName().equals("status")) {
					status = parser.nextText();
				}
				evento = parser.next();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return status;
	}
}
