/*
 * Reads an XML feed from a StringReader with Android's pull parser and turns each Issue element
 * into a MagazineXML. Id, version and name come from the Issue attributes, and the other fields
 * come from named child elements. One current object is filled while the parser walks the events.
 * It is added to the list when the matching Issue end tag arrives.
 */
package com.calvevio.buttonview.Parser;

import android.util.Xml;

import com.calvevio.buttonview.MagazineXML;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class MagazineXMLParser {
	
	/**
	 * Source handed to the pull parser in parse.
	 */
	private StringReader in;

	public MagazineXMLParser(StringReader feed) {
		this.in =feed;

	}

	public List<MagazineXML> parse() {
		
		// Stays null until the START_DOCUMENT event creates the list, which the add on END_TAG
		// relies on.
		List<MagazineXML> magazines = null;
		XmlPullParser parser = Xml.newPullParser();
		
		try {
			parser.setInput(this.in);
			
			int evento = parser.getEventType();
			MagazineXML magazineActual = null;
			
			while (evento != XmlPullParser.END_DOCUMENT){
				String etiqueta;
				switch (evento){
				case XmlPullParser.START_DOCUMENT:
					magazines = new ArrayList<MagazineXML>();
					break;
				case XmlPullParser.START_TAG:
					etiqueta  = parser.getName();					
					if (etiqueta.equals("Issue")) {						
						magazineActual = new MagazineXML();
						String id = parser.getAttributeValue(null, "id");
						magazineActual.setMagazineID (id);
						String version = parser.getAttributeValue(null, "version");				
						magazineActual.setVersion(version);
						String zip = parser.getAttributeValue(null, "name");				
						magazineActual.setZip(zip);
					}else if (etiqueta.equals("urlpreview1")) {
						// nextText returns the element's text and leaves the parser on that
						// element's end tag, so the next call to next moves past it.
						magazineActual.setPreviewImage1(parser.nextText());
					}else if (etiqueta.equals("urlpreview2")) {
						magazineActual.setPreviewImage2(parser.nextText());
					}else if (etiqueta.equals("urlpreview3")) {
						magazineActual.setPreviewImage3(parser.nextText());
					}else if (etiqueta.equals("summary_page")) {
						// The summary_page text must be an integer, for example "4" gives 4. Text
						// that parseInt rejects throws, and the catch below rethrows it.
						magazineActual.setSummaryPage(Integer.parseInt(parser.nextText()));
					}else  if (magazineActual != null){
						if (etiqueta.equals("magazine")){
							magazineActual.setMagazine(parser.nextText());
						}else if (etiqueta.equals("token")){
							magazineActual.setToken(parser.nextText());
						} else if (etiqueta.equals("url")){
							magazineActual.setUrl(parser.nextText());
						} else if (etiqueta.equals("title")){
							magazineActual.setTitle(parser.nextText());
						}else if (etiqueta.equals("date")){
							magazineActual.setDate(parser.nextText());
						}else if (etiqueta.equals("number")){
							magazineActual.setNumber( parser.nextText());
						} else if(etiqueta.equals("cover_thumb")){
							magazineActual.setCover_thumb(parser.nextText());
						} else if(etiqueta.equals("newsstand_img")){
							magazineActual.setNewsstand_img(parser.nextText());
						}else if(etiqueta.equals("summary")){
							magazineActual.setSummary(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					etiqueta  = parser.getName();
					// The finished issue joins the list here. The object is not cleared; the next
					// Issue start tag replaces it with a new one.
					if (etiqueta.equals("Issue") && magazineActual != null){
						magazines.add(magazineActual);
					} 
					break;
				}
				evento = parser.next();
			}
		} catch (Exception e) {
			// Any parser, I/O or number error stops parsing and reaches the caller as an unchecked
			// exception, with no list returned.
			throw new RuntimeException(e);
		}
		return magazines;
		
	}
	
}
