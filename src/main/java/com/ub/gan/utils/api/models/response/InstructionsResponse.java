package com.ub.gan.utils.api.models.response;

import java.util.ArrayList;
import java.util.List;

/**
 * Instructions shown on the instruction screen and cached in the `instruction` table.
 */
public class InstructionsResponse {

	private List<InstructionModel> items = new ArrayList<>();

	public List<InstructionModel> getItems() {
		return items;
	}

	/**
	 * One instruction; content is HTML.
	 */
	public static class InstructionModel {

		private String title;
		private String content;

		public InstructionModel(String title, String content) {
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
