/*
 * Checks that XMLParser and Article turn an article XML file into overlay models. Each test writes
 * its XML to a temp file with write() and passes the path in. One test uses every overlay kind
 * with every attribute through Article.startParse, which also copies the article's size, paging
 * flag and titles onto the article. Another calls XMLParser.parse directly to check the defaults
 * for absent attributes and child lists. A third checks that malformed XML ends in a
 * RuntimeException.
 */
package com.calvevio.buttonview.Parser;

import static org.junit.Assert.*;

import com.calvevio.buttonview.LayoutModels.Animation;
import com.calvevio.buttonview.LayoutModels.Article;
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

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private String write(String xml) throws Exception {
		// Each test gets its own folder, but the fixed name means a second call in the same test
		// would fail, since newFile refuses an existing name.
		File file = temp.newFile("article.xml");
		Files.writeString(file.toPath(), xml);
		return file.getPath();
	}

	@Test
	public void everyOverlayKindParsesIntoItsModelAndTheArticleGetsItsSize() throws Exception {
		// Eleven top-level overlay elements, each with distinct attribute values so that every
		// parsed field can be matched to its source.
		Article article = new Article(write("<article width='1024' height='2304' pagingEnabled='false'"
				+ " titleArticle='Spring' titleContent='Walks' titleDescription='Rivers'>"
				+ "<image id='1' parent='0' landscape='1,2,3,4' portrait='5,6,7,8' alpha='0.5' url='a.png'/>"
				+ "<video id='2' landscape='0,0,10,10' videoURL='v.mp4' shouldAutoplay='true' playInLoop='true'"
				+ " playInContext='true' controlStyle='bar' autostartDelay='3' skinConfig='YES' startFull='true'/>"
				+ "<audio id='3' audioURL='s.wav' shouldAutoplay='true'/>"
				+ "<group id='4'/>"
				+ "<inMap id='5' latitude='40.5' longitude='-3.7'/>"
				+ "<inWeb id='6' url='page.html' scaleToFit='true'/>"
				+ "<sequence id='7' parent='4' autoPlay='true' loop='true' playReverse='true' swipeToChange='true'"
				+ " tapToPlay='true' time='1.5'><target>s1.png</target><target>s2.png</target></sequence>"
				+ "<zoom id='8' origImageSize='512,256' levelsOfDetail='3' imageExtension='jpg'/>"
				+ "<button id='9' action='radioAllOff' parameter='1' URL='u'><target>1</target><target>7</target></button>"
				+ "<slideshow id='10' pagingEnabled='true' isHorizontal='true' isInfinite='true'>"
				+ "<overlayAsset>1</overlayAsset><overlayAsset>7</overlayAsset></slideshow>"
				+ "<animation id='11' type='AnimationVertical' mappingType='AnimationMapToLength' time='4' page='2'"
				+ " loop='true' autoRangeToPage='true' easing='IO'><target>1</target>"
				+ "<frame alpha='0.25'>1,2,3,4</frame><anchor>5,6</anchor><leftDir>7,8</leftDir><rightDir>9,10</rightDir>"
				+ "</animation></article>"));
		article.startParse();

		// width and height become the article's two-element size array.
		assertArrayEquals(new float[] { 1024, 2304 }, article.get_size(), 0);
		assertFalse(article.get_pagingEnabled());
		assertEquals("Spring", article.titleArticle);
		assertEquals("Walks", article.titleContent);
		assertEquals("Rivers", article.titleDescription);

		List<Overlay> overlays = article.get_overlays();
		// Only overlay elements count; nested target, overlayAsset, frame, anchor, leftDir and
		// rightDir elements are folded into their owner, and the list keeps document order.
		assertEquals(11, overlays.size());
		Image image = (Image) overlays.get(0);
		assertEquals(1, image.get_overlayID());
		assertEquals("a.png", image.get_url());
		assertArrayEquals(new float[] { 1, 2, 3, 4 }, image.get_landscapeBounds(), 0);
		assertArrayEquals(new float[] { 5, 6, 7, 8 }, image.get_portraitBounds(), 0);
		assertEquals(0.5f, image.get_alpha(), 0);
		// The image is not visible after parsing, although no visibility attribute is given.
		assertFalse(image.get_visible());

		Video video = (Video) overlays.get(1);
		assertEquals("v.mp4", video.get_videoURL());
		assertTrue(video.get_shouldAutoplay() && video.get_playInLoop() && video.get_playInContext() && video.get_startFull());
		assertEquals("bar", video.get_controlStyle());
		assertEquals(3, video.get_autostartDelay());
		assertEquals("YES", video.get_skinConfig());

		Audio audio = (Audio) overlays.get(2);
		assertEquals("s.wav", audio.get_audioURL());
		assertTrue(audio.get_shouldAutoplay());
		// playInLoop is absent for the audio and parses as false.
		assertFalse(audio.get_playInLoop());

		assertEquals(Group.class, overlays.get(3).getClass());
		InMap map = (InMap) overlays.get(4);
		assertEquals(40.5f, map.get_latitude(), 0);
		assertEquals(-3.7f, map.get_longitude(), 0.0001);
		InWeb web = (InWeb) overlays.get(5);
		assertEquals("page.html", web.get_url());
		assertTrue(web.is_scaleToFit());

		Sequence sequence = (Sequence) overlays.get(6);
		// The parent attribute becomes the overlay's parent id.
		assertEquals(4, sequence.get_parentID());
		// Sequence and button targets are kept as strings, while slideshow assets and animation
		// targets are integers.
		assertEquals(Arrays.asList("s1.png", "s2.png"), sequence._targets);
		assertTrue(sequence.get_autoPlay() && sequence.get_loop() && sequence.get_playReverse()
				&& sequence.get_swipeToChange() && sequence.get_tapToPlay());
		assertEquals(1.5f, sequence.get_time(), 0);

		Zoom zoom = (Zoom) overlays.get(7);
		assertArrayEquals(new float[] { 512, 256 }, zoom.get_origImageSize(), 0);
		assertEquals(3, zoom.get_levelsOfDetail());
		assertEquals("jpg", zoom.get_imageExtension());

		Button button = (Button) overlays.get(8);
		// The action text radioAllOff maps to ButtonActionRadioAllOff, just as toggle maps to
		// ButtonActionToggle further down.
		assertEquals(ButtonAction.ButtonActionRadioAllOff, button.get_action());
		assertEquals(1, button.get_parameter());
		assertEquals("u", button.get_URL());
		assertEquals(Arrays.asList("1", "7"), button._targets);

		Slideshow slideshow = (Slideshow) overlays.get(9);
		assertTrue(slideshow.get_pagingEnabled() && slideshow.get_isHorizontal() && slideshow.get_isInfinite());
		assertEquals(Arrays.asList(1, 7), slideshow._overlayAssets);

		Animation animation = (Animation) overlays.get(10);
		// The type is compared through AnimationType.getType rather than as the raw name.
		assertEquals(Animation.AnimationType.getType(Animation.AnimationType.AnimationVertical), animation.get_type());
		assertEquals(4, animation.get_mappingType());
		assertEquals(4, animation.get_time());
		assertEquals(2, animation.get_page());
		assertTrue(animation.get_loop() && animation.get_autoRangeToPage());
		assertEquals("IO", animation.get_easing());
		assertEquals(Arrays.asList(1), animation._targets);
		// Each frame's alpha attribute is stored in _alphas, in step with _frames.
		assertEquals(Arrays.asList(0.25f), animation._alphas);
		assertArrayEquals(new float[] { 1, 2, 3, 4 }, animation._frames.get(0), 0);
		assertArrayEquals(new float[] { 5, 6 }, animation._anchors.get(0), 0);
		assertArrayEquals(new float[] { 7, 8 }, animation._leftDirs.get(0), 0);
		assertArrayEquals(new float[] { 9, 10 }, animation._rightDirs.get(0), 0);
		// The originals hold separate arrays with equal values, so later changes to the working
		// frames do not reach them.
		assertNotSame(animation._frames.get(0), animation._framesOriginal.get(0));
		assertArrayEquals(animation._anchors.get(0), animation._anchorsOriginal.get(0), 0);
		// Parsing leaves the curve-length weights empty.
		assertTrue(animation._curveLengthWeight.isEmpty());
	}

	@Test
	public void absentFlagsListsEasingAndPageTakeTheirDefaults() throws Exception {
		XMLParser parser = new XMLParser(write("<article width='1' height='2'>"
				+ "<button id='1' action='toggle'/><slideshow id='2'/><sequence id='3'/>"
				+ "<animation id='4' type='AnimationInitial'/><video id='5'/></article>"));
		parser.parse();
		// pagingEnabled is absent from the article element and reads as false.
		assertFalse(parser.pagingEnabled);
		List<Overlay> overlays = parser.getParsedOverlays();
		Button button = (Button) overlays.get(0);
		assertEquals(ButtonAction.ButtonActionToggle, button.get_action());
		assertTrue(button._targets.isEmpty());
		Slideshow slideshow = (Slideshow) overlays.get(1);
		assertFalse(slideshow.get_pagingEnabled() || slideshow.get_isHorizontal() || slideshow.get_isInfinite());
		assertTrue(slideshow._overlayAssets.isEmpty());
		assertFalse(((Sequence) overlays.get(2)).get_autoPlay());
		Animation animation = (Animation) overlays.get(3);
		// With no page attribute the page is -1, and with no easing attribute the easing is an
		// empty string.
		assertEquals(-1, animation.get_page());
		assertEquals("", animation.get_easing());
		assertFalse(animation.get_loop() || animation.get_autoRangeToPage() || animation.get_valuesRelativeToParent());
		assertTrue(animation._frames.isEmpty() && animation._anchorsOriginal.isEmpty());
		assertFalse(((Video) overlays.get(4)).get_startFull());
	}

	@Test(expected = RuntimeException.class)
	public void aFileThatIsNotWellFormedFails() throws Exception {
		// The image element is never closed before the article ends, so the document is not well
		// formed and parse throws a RuntimeException.
		new XMLParser(write("<article width='1'><image id='1'></article>")).parse();
	}
}
