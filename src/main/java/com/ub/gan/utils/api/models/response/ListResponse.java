package com.ub.gan.utils.api.models.response;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list reply.
 *
 * @param <T> Item type
 */
public class ListResponse<T> {

	private List<T> items = new ArrayList<>();

	public List<T> getItems() {
		return items;
	}
}
