package com.ub.gan.utils.api.models.response;

/**
 * Chip registration reply. type is "TURBO" for a turbo chip; modification names the chip variant,
 * e.g. "GTL".
 */
public class InitChipResponse {

	private String type;
	private String modification;

	public String getType() {
		return type;
	}

	public String getModification() {
		return modification;
	}
}
