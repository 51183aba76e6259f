/*
 * Holds one issue's fields, filled through setters. No value is checked or converted: each field
 * keeps whatever was last set, and stays null, or 0 for summaryPage, until it is set.
 */
package com.calvevio.buttonview;

/**
 * One issue of the feed, as MagazineXMLParser reads it from the Issues XML or MenuActivity finds it
 * in the cache folder.
 */
public class MagazineXML {

	private String magazineID;
	private String version;
	private String zip;
	private String title;
	private String summary;
	private String url;
	/**
	 * Each image field has its own *Saved field. Setting one does not change the other, so only
	 * callers keep the two in step.
	 */
	private String cover_thumb;
	private String cover_thumb_saved;
	/**
	 * The three preview images are separate fields rather than a list, so each has its own getter
	 * and setter.
	 */
	private String previewImage1;
	private String previewImage2;
	private String previewImage3;
	private String previewImage1Saved;
	private String previewImage2Saved;
	private String previewImage3Saved;
	/**
	 * A primitive int, so it reads 0 before any setSummaryPage call.
	 */
	private int summaryPage;
	/**
	 * A boxed Boolean: getIsDebug returns null until the field is set, and unboxing that null into
	 * a boolean throws NullPointerException.
	 */
	private Boolean isDebug;
	private String date;
	private String number;
	private String magazine;
	private String token;
	private String newsstand_img;

	public String getMagazineID() {
		return magazineID;
	}

	public void setMagazineID(String magazineID) {
		this.magazineID = magazineID;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCover_thumb() {
		return cover_thumb;
	}

	public void setCover_thumb(String cover_thumb) {
		this.cover_thumb = cover_thumb;
	}

	public String getCover_thumb_saved() {
		return cover_thumb_saved;
	}

	public void setCover_thumb_saved(String cover_thumb_saved) {
		this.cover_thumb_saved = cover_thumb_saved;
	}

	public String getPreviewImage1() {
		return previewImage1;
	}

	public void setPreviewImage1(String previewImage1) {
		this.previewImage1 = previewImage1;
	}

	public String getPreviewImage2() {
		return previewImage2;
	}

	public void setPreviewImage2(String previewImage2) {
		this.previewImage2 = previewImage2;
	}

	public String getPreviewImage3() {
		return previewImage3;
	}

	public void setPreviewImage3(String previewImage3) {
		this.previewImage3 = previewImage3;
	}

	public String getPreviewImage1Saved() {
		return previewImage1Saved;
	}

	public void setPreviewImage1Saved(String previewImage1Saved) {
		this.previewImage1Saved = previewImage1Saved;
	}

	public String getPreviewImage2Saved() {
		return previewImage2Saved;
	}

	public void setPreviewImage2Saved(String previewImage2Saved) {
		this.previewImage2Saved = previewImage2Saved;
	}

	public String getPreviewImage3Saved() {
		return previewImage3Saved;
	}

	public void setPreviewImage3Saved(String previewImage3Saved) {
		this.previewImage3Saved = previewImage3Saved;
	}

	public int getSummaryPage() {
		return summaryPage;
	}

	/**
	 * Stores any int without checking it, negatives included.
	 */
	public void setSummaryPage(int summaryPage) {
		this.summaryPage = summaryPage;
	}

	public Boolean getIsDebug() {
		return isDebug;
	}

	public void setIsDebug(Boolean isDebug) {
		this.isDebug = isDebug;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setMagazine(String magazine) {
		this.magazine = magazine;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setNewsstand_img(String newsstand_img) {
		this.newsstand_img = newsstand_img;
	}
}
