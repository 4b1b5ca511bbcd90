package com.ub.gan.utils.api.models.request;

/**
 * Report of a successful settings install.
 */
public class SuccessInstallAutoRequest {

	private String settingsId;

	public SuccessInstallAutoRequest(String settingsId) {
		this.settingsId = settingsId;
	}
}
