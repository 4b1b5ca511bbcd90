package com.ub.gan.utils.api.models.response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Envelope of every API reply: the payload in result and, on failure, messages per error key.
 * Callers treat an empty error map as success.
 *
 * @param <T> Payload type
 */
public class BaseResponse<T> {

	private T result;
	private Map<String, List<String>> errors;

	public T getResult() {
		return result;
	}

	/**
	 * Never null: a reply without an errors field reads as an empty map, so callers can check
	 * size() directly.
	 */
	public Map<String, List<String>> getErrors() {
		if (errors == null) {
			errors = new HashMap<>();
		}
		return errors;
	}
}
