package com.ub.gan.utils.api.models.request;

import java.util.List;

/**
 * Error codes read from the chip, each an unsigned byte value.
 */
public class ErrorRequest {

	private List<Integer> errors;

	public ErrorRequest(List<Integer> errors) {
		this.errors = errors;
	}
}
