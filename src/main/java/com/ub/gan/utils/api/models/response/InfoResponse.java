package com.ub.gan.utils.api.models.response;

import java.util.ArrayList;
import java.util.List;

/**
 * Reference entries shown on the info screen and cached in the `info` table.
 */
public class InfoResponse {

	private List<InfoModel> items = new ArrayList<>();

	public List<InfoModel> getItems() {
		return items;
	}

	/**
	 * One entry; content is HTML.
	 */
	public static class InfoModel {

		private String title;
		private String content;

		public InfoModel(String title, String content) {
			this.title = title;
			this.content = content;
		}

		public String getTitle() {
			return title;
		}

		public String getContent() {
			return content;
		}
	}
}
