/*
 * Holds one ad's image URL and click-through URL as plain mutable fields with getters and setters.
 */
package com.ixtania.datamodel;

public class AdInfoDataModel {

	private String imageUrl;
	private String clickUrl;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}
}
