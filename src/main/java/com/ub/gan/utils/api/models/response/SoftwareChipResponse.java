package com.ub.gan.utils.api.models.response;

/**
 * The chip firmware the server offers. id names the file fetched through getFirmware.
 */
public class SoftwareChipResponse {

	private String id;
	private String title;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
