package com.ub.gan.utils.api.models.response;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's "custom by GAN" mode for a car. customByGanModel is only meaningful when
 * customByGanAllow is true.
 */
public class CarCustomByGanResponse {

	private boolean customByGanAllow;
	private CustomByGanModel customByGanModel;

	public boolean isCustomByGanAllow() {
		return customByGanAllow;
	}

	public CustomByGanModel getCustomByGanModel() {
		return customByGanModel;
	}

	/**
	 * Sync flag and the per-channel values, keyed by channel number.
	 */
	public static class CustomByGanModel {

		private boolean sync;
		private Map<Integer, CustomByGanChannel> channels = new LinkedHashMap<>();

		public boolean isSync() {
			return sync;
		}

		public Map<Integer, CustomByGanChannel> getChannels() {
			return channels;
		}

		/**
		 * The three values sent to the chip for one channel; only their low 8 bits are used.
		 */
		public static class CustomByGanChannel {

			private int value1;
			private int value2;
			private int value3;

			public int getValue1() {
				return value1;
			}

			public int getValue2() {
				return value2;
			}

			public int getValue3() {
				return value3;
			}
		}
	}
}
