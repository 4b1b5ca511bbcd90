package com.ub.gan.utils.api.models.request;

import java.util.ArrayList;
import java.util.List;

/**
 * Report of a failed settings install: the settings id and the name of each rejected command.
 */
public class FailedInstallAutoRequest {

	private String settingsId;
	private List<String> errors = new ArrayList<>();

	public void setSettingsId(String settingsId) {
		this.settingsId = settingsId;
	}

	public List<String> getErrors() {
		return errors;
	}
}
