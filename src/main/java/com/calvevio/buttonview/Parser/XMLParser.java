/*
 * Reads one layout file in a single pass with an XmlPullParser. The article element sets the size,
 * the paging flag and the static titles. Each element at depth 2 becomes an Overlay subclass
 * through newOverlay, and deeper elements go to addItem, which appends them to list fields of the
 * overlay read last. Attribute values go through the number, flag, text and numbers helpers; an
 * absent attribute gives 0, false, an empty string or zeros. Call parse once before
 * getParsedOverlays; any read or format failure surfaces as a RuntimeException.
 */
package com.calvevio.buttonview.Parser;

import android.util.Xml;

import com.calvevio.buttonview.LayoutModels.Animation;
import com.calvevio.buttonview.LayoutModels.Audio;
import com.calvevio.buttonview.LayoutModels.Button;
import com.calvevio.buttonview.LayoutModels.ButtonAction;
import com.calvevio.buttonview.LayoutModels.Group;
import com.calvevio.buttonview.LayoutModels.Image;
import com.calvevio.buttonview.LayoutModels.InMap;
import com.calvevio.buttonview.LayoutModels.InWeb;
import com.calvevio.buttonview.LayoutModels.Overlay;
import com.calvevio.buttonview.LayoutModels.Sequence;
import com.calvevio.buttonview.LayoutModels.Slideshow;
import com.calvevio.buttonview.LayoutModels.Video;
import com.calvevio.buttonview.LayoutModels.Zoom;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads one article layout file (the format is in the README): the root article element gives the
 * size, paging and titles, and each child element one overlay.
 */
public class XMLParser {

	/**
	 * Static, so all instances share them and they hold the titles of the article element read
	 * last. An absent attribute leaves null.
	 */
	public static String titleArticle;
	public static String titleContent;
	public static String titleDescription;

	/**
	 * 0 when the article element lacks the attribute.
	 */
	public float width;
	public float height;
	/**
	 * Boolean.valueOf gives false both for a missing attribute and for any text other than "true"
	 * in any case.
	 */
	public Boolean pagingEnabled;

	private String path;
	/**
	 * Overlays in the order their elements appear; the list stays empty until parse has run.
	 */
	private List<Overlay> overlays = new ArrayList<Overlay>();

	public XMLParser(String path) {
		this.path = path;
	}

	public List<Overlay> getParsedOverlays() {
		return overlays;
	}

	public void parse() {
		XmlPullParser parser = Xml.newPullParser();
		try {
			// A missing or unreadable file throws here, and the outer catch wraps the exception.
			Reader in = new FileReader(path);
			try {
				parser.setInput(in);
				// The overlay that item elements at depth 3 or more are added to. It is null
				// before the first overlay element.
				Overlay overlayActual = null;
				int evento = parser.getEventType();
				while (evento != XmlPullParser.END_DOCUMENT) {
					if (evento == XmlPullParser.START_TAG) {
						String etiqueta = parser.getName();
						if (etiqueta.equals("article")) {
							width = number(parser, "width");
							height = number(parser, "height");
							pagingEnabled = flag(parser, "pagingEnabled");
							titleArticle = parser.getAttributeValue(null, "titleArticle");
							titleContent = parser.getAttributeValue(null, "titleContent");
							titleDescription = parser.getAttributeValue(null, "titleDescription");
						} else if (parser.getDepth() == 2) {
							// Depth counts from 1 at the root. In
							// <article><button><target/></button></article>, the button is at
							// depth 2 and its target at depth 3.
							overlayActual = newOverlay(parser, etiqueta);
							overlays.add(overlayActual);
						} else {
							addItem(parser, overlayActual, etiqueta);
						}
					}
					evento = parser.next();
				}
			} finally {
				// Closed even when parsing fails, before the failure is wrapped.
				in.close();
			}
		} catch (Exception e) {
			// Overlays added before the failure stay in the list.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the subclass named by the tag from that tag's own attributes, then sets the
	 * attributes that all overlays share. A tag outside the names listed throws
	 * IllegalArgumentException, which ends the whole parse.
	 */
	private Overlay newOverlay(XmlPullParser parser, String etiqueta) {
		Overlay overlay;
		if (etiqueta.equals("image")) {
			Image image = new Image();
			image.set_url(parser.getAttributeValue(null, "url"));
			overlay = image;
		} else if (etiqueta.equals("video")) {
			Video video = new Video();
			video.set_videoURL(text(parser, "videoURL"));
			video.set_playInContext(flag(parser, "playInContext"));
			video.set_shouldAutoplay(flag(parser, "shouldAutoplay"));
			video.set_playInLoop(flag(parser, "playInLoop"));
			video.set_controlStyle(text(parser, "controlStyle"));
			// The cast truncates toward zero: "2.9" gives 2.
			video.set_autostartDelay((int) number(parser, "autostartDelay"));
			video.set_skinConfig(text(parser, "skinConfig"));
			video.set_startFull(flag(parser, "startFull"));
			overlay = video;
		} else if (etiqueta.equals("audio")) {
			Audio audio = new Audio();
			audio.set_audioURL(parser.getAttributeValue(null, "audioURL"));
			audio.set_shouldAutoplay(flag(parser, "shouldAutoplay"));
			audio.set_playInLoop(flag(parser, "playInLoop"));
			overlay = audio;
		} else if (etiqueta.equals("group")) {
			overlay = new Group();
		} else if (etiqueta.equals("inMap")) {
			InMap map = new InMap();
			map.set_latitude(number(parser, "latitude"));
			map.set_longitude(number(parser, "longitude"));
			overlay = map;
		} else if (etiqueta.equals("inWeb")) {
			InWeb web = new InWeb();
			web.set_url(text(parser, "url"));
			web.set_scaleToFit(flag(parser, "scaleToFit"));
			overlay = web;
		} else if (etiqueta.equals("sequence")) {
			Sequence sequence = new Sequence();
			sequence.set_autoPlay(flag(parser, "autoPlay"));
			sequence.set_loop(flag(parser, "loop"));
			sequence.set_playReverse(flag(parser, "playReverse"));
			sequence.set_swipeToChange(flag(parser, "swipeToChange"));
			sequence.set_tapToPlay(flag(parser, "tapToPlay"));
			sequence.set_time(number(parser, "time"));
			// The list starts empty so addItem can append to it without a null check.
			sequence._targets = new ArrayList<String>();
			overlay = sequence;
		} else if (etiqueta.equals("zoom")) {
			Zoom zoom = new Zoom();
			zoom.set_levelsOfDetail((int) number(parser, "levelsOfDetail"));
			zoom.set_origImageSize(numbers(parser.getAttributeValue(null, "origImageSize"), 2));
			zoom.set_imageExtension(parser.getAttributeValue(null, "imageExtension"));
			overlay = zoom;
		} else if (etiqueta.equals("button")) {
			Button button = new Button();
			// ButtonAction.named gives null for an action name it does not know, and the button
			// then has no action.
			button.set_action(ButtonAction.named(parser.getAttributeValue(null, "action")));
			button.set_parameter((int) number(parser, "parameter"));
			button.set_URL(parser.getAttributeValue(null, "URL"));
			button._targets = new ArrayList<String>();
			overlay = button;
		} else if (etiqueta.equals("slideshow")) {
			Slideshow slideshow = new Slideshow();
			slideshow.set_pagingEnabled(flag(parser, "pagingEnabled"));
			slideshow.set_isHorizontal(flag(parser, "isHorizontal"));
			slideshow.set_isInfinite(flag(parser, "isInfinite"));
			slideshow._overlayAssets = new ArrayList<Integer>();
			overlay = slideshow;
		} else if (etiqueta.equals("animation")) {
			Animation animation = new Animation();
			// Enum valueOf throws for a missing or unknown type, so the type attribute must name
			// an AnimationType constant exactly.
			animation.set_type(Animation.AnimationType.getType(
					Animation.AnimationType.valueOf(parser.getAttributeValue(null, "type"))));
			String mapping = parser.getAttributeValue(null, "mappingType");
			if (mapping != null) {
				animation.set_mappingType(Animation.AnimationMappingType.getType(
						Animation.AnimationMappingType.valueOf(mapping)));
			}
			animation.set_time((int) number(parser, "time"));
			String page = parser.getAttributeValue(null, "page");
			// An absent page is stored as -1; a value that is not an integer throws
			// NumberFormatException.
			animation.set_page(page == null ? -1 : Integer.parseInt(page));
			// Runtime state starts cleared for each animation read.
			animation.set_isOn(false);
			animation.set_loop(flag(parser, "loop"));
			animation.set_alreadyDone(false);
			animation.set_valuesRelativeToParent(flag(parser, "valuesRelativeToParent"));
			animation.set_autoRangeToPage(flag(parser, "autoRangeToPage"));
			animation.set_easing(text(parser, "easing"));
			animation._targets = new ArrayList<Integer>();
			animation._alphas = new ArrayList<Float>();
			animation._frames = new ArrayList<float[]>();
			animation._anchors = new ArrayList<float[]>();
			animation._leftDirs = new ArrayList<float[]>();
			animation._rightDirs = new ArrayList<float[]>();
			// Each *Original list gets its own copy of every point added to its working list,
			// added at the same time by addPoint.
			animation._framesOriginal = new ArrayList<float[]>();
			animation._anchorsOriginal = new ArrayList<float[]>();
			animation._leftDirsOriginal = new ArrayList<float[]>();
			animation._rightDirsOriginal = new ArrayList<float[]>();
			animation._curveLengthWeight = new ArrayList<Float>();
			overlay = animation;
		} else {
			throw new IllegalArgumentException("Unknown overlay: " + etiqueta);
		}
		// id and parent read 0 when absent.
		overlay.set_overlayID((int) number(parser, "id"));
		overlay.set_parentID((int) number(parser, "parent"));
		// Each takes four comma-separated numbers; an absent attribute gives four zeros.
		overlay.set_landscapeBounds(numbers(parser.getAttributeValue(null, "landscape"), 4));
		overlay.set_portraitBounds(numbers(parser.getAttributeValue(null, "portrait"), 4));
		String alpha = parser.getAttributeValue(null, "alpha");
		overlay.set_alpha(alpha == null ? 1 : Float.parseFloat(alpha));
		// Every overlay starts hidden.
		overlay.set_visible(false);
		return overlay;
	}

	/**
	 * One item of a list field of the current overlay, written as a child element named after
	 * the field.
	 */
	private void addItem(XmlPullParser parser, Overlay overlay, String etiqueta) throws Exception {
		// Items are matched to the current overlay's type. A tag that does not fit, or any item
		// under a group, image or other type, is read past without effect.
		if (overlay instanceof Animation) {
			Animation animation = (Animation) overlay;
			if (etiqueta.equals("target")) {
				// Animation targets are parsed as integers, while Button and Sequence targets stay
				// strings.
				animation._targets.add(Integer.parseInt(parser.nextText().trim()));
			} else if (etiqueta.equals("frame")) {
				// An alpha is added for every frame, 1 when absent, so _alphas and _frames keep
				// the same length and index.
				String alpha = parser.getAttributeValue(null, "alpha");
				animation._alphas.add(alpha == null ? 1f : Float.parseFloat(alpha));
				addPoint(animation._frames, animation._framesOriginal, parser.nextText(), 4);
			} else if (etiqueta.equals("anchor")) {
				addPoint(animation._anchors, animation._anchorsOriginal, parser.nextText(), 2);
			} else if (etiqueta.equals("leftDir")) {
				addPoint(animation._leftDirs, animation._leftDirsOriginal, parser.nextText(), 2);
			} else if (etiqueta.equals("rightDir")) {
				addPoint(animation._rightDirs, animation._rightDirsOriginal, parser.nextText(), 2);
			}
		} else if (overlay instanceof Button && etiqueta.equals("target")) {
			((Button) overlay)._targets.add(parser.nextText().trim());
		} else if (overlay instanceof Sequence && etiqueta.equals("target")) {
			((Sequence) overlay)._targets.add(parser.nextText().trim());
		} else if (overlay instanceof Slideshow && etiqueta.equals("overlayAsset")) {
			((Slideshow) overlay)._overlayAssets.add(Integer.parseInt(parser.nextText().trim()));
		}
	}

	private static void addPoint(List<float[]> values, List<float[]> originals, String text, int size) {
		float[] value = numbers(text, size);
		values.add(value);
		// The clone keeps the original unchanged when the working array is later changed in place.
		originals.add(value.clone());
	}

	private static float[] numbers(String text, int size) {
		float[] values = new float[size];
		if (text != null) {
			String[] parts = text.split(",");
			// Parts past size are ignored, and too few parts throw ArrayIndexOutOfBoundsException.
			// "10, 20,300 , 40" with size 4 gives {10, 20, 300, 40}.
			for (int i = 0; i < size; i++) {
				values[i] = Float.parseFloat(parts[i].trim());
			}
		}
		return values;
	}

	private static float number(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue(null, name);
		// A value that is present but not a number throws NumberFormatException.
		return value == null ? 0 : Float.parseFloat(value);
	}

	private static Boolean flag(XmlPullParser parser, String name) {
		return Boolean.valueOf(parser.getAttributeValue(null, name));
	}

	private static String text(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue(null, name);
		// An absent attribute becomes "" rather than null.
		return value == null ? "" : value;
	}
}
