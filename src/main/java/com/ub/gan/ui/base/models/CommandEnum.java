/*
 * Gives each protocol command a numeric code and, for some commands, an expected data length.
 * getCommandByCode turns a received int code back into its constant and returns null for unknown
 * codes, while getCode and getDataLength read the values back out. No two constants share a code.
 */
package com.ub.gan.ui.base.models;

import androidx.annotation.Nullable;

public enum CommandEnum
{
	/**
	 * Constants built with only a code keep dataLength at 0; for example, RS_LINK.getDataLength()
	 * returns 0.
	 */
	RS_LINK(0x01),
	RS_LOGIN_KEY(0x02),
	RS_LOGIN_ENTER(0x03),
	RS_LOGIN_EXIT(0x05),
	RS_GET_PARAM_DATA(0x09),
	/**
	 * The second argument is stored as dataLength: RS_ID_CHIP has code 0x0A and data length 12.
	 */
	RS_ID_CHIP(0x0A, 12),
	RS_ID_HW(0x0B, 5),
	RS_ID_FW(0x0C, 5),
	RS_ID_KEY(0x0D, 25),
	RS_ID_CAR(0x14, 12),
	RS_ID_CAR_VENDOR(0x15, 50),
	RS_ID_CAR_MODEL(0x16, 50),
	RS_ID_CAR_MODIFICATION(0x17, 100),
	RS_ID_CAR_POWER(0x18, 5),
	RS_ID_CAR_TORQUE(0x19, 5),
	RS_ID_CAR_SW_NAME(0x1A, 8),
	RS_ID_CONFIG_COUNT(0x1B, 1),
	RS_ID_MODE(0x1C, 1),
	RS_ID_ERROR(0x1D, 100),
	RS_ID_SW_CAR(0x1E, 50),
	RS_ID_SW_CHIP(0x1F),
	RS_ID_CLEAR(0x20),
	RS_ID_CHECK_SETTING(0x21),
	RS_ID_CANCEL_SETTING(0x22),
	RS_ID_UNDO_SETTING(0x23),
	RS_ID_WRITE_SETTING(0x24),
	RS_ID_WRITE_SW_CAR(0x25),
	RS_ID_WRITE_SW_CHIP(0x26),
	RS_ID_MS_ACTIVATION(0x32),
	RS_ID_MS_ALL_INTERFACES(0x33),
	RS_ID_MS_INDICATION(0x34),
	RS_ID_MODE_SETTING(0x46, 21),
	RS_ID_TIMER(0x47),
	RS_ID_READY(0x48),
	RS_DV_SET(0xDC),
	RS_DV_ACK(0xDD),
	RS_DV_COMPLETE(0xDE),
	RS_DV_BUSY(0xDF),
	RS_DV_ERROR(0xE0),
	RS_ST_OK(0xF0),
	RS_ST_ERROR(0xF1),
	RS_ST_DATA(0xF2),
	RS_ST_NOT_SUPPORT(0xF3),
	RS_ST_WRONG(0xF4),
	/**
	 * RS_ID_RPM is declared last even though its code 0x49 falls between RS_ID_READY and
	 * RS_DV_SET, so declaration order is not code order.
	 */
	RS_ID_RPM(0x49);

	private int code;
	private int dataLength;

	CommandEnum(int code) {
		this.code = code;
	}

	CommandEnum(int code, int dataLength) {
		this.code = code;
		this.dataLength = dataLength;
	}

	@Nullable
	public static CommandEnum getCommandByCode(int code) {
		// The lookup is a hand-written switch rather than a scan of values(), so any new constant
		// needs its own case here or its code will resolve to null.
		switch (code) {
			case 0x01:
				return RS_LINK;
			case 0x02:
				return RS_LOGIN_KEY;
			case 0x03:
				return RS_LOGIN_ENTER;
			case 0x05:
				return RS_LOGIN_EXIT;
			case 0x09:
				return RS_GET_PARAM_DATA;
			case 0x0A:
				return RS_ID_CHIP;
			case 0x0B:
				return RS_ID_HW;
			case 0x0C:
				return RS_ID_FW;
			case 0x0D:
				return RS_ID_KEY;
			case 0x14:
				return RS_ID_CAR;
			case 0x15:
				return RS_ID_CAR_VENDOR;
			case 0x16:
				return RS_ID_CAR_MODEL;
			case 0x17:
				return RS_ID_CAR_MODIFICATION;
			case 0x18:
				return RS_ID_CAR_POWER;
			case 0x19:
				return RS_ID_CAR_TORQUE;
			case 0x1A:
				return RS_ID_CAR_SW_NAME;
			case 0x1B:
				return RS_ID_CONFIG_COUNT;
			case 0x1C:
				return RS_ID_MODE;
			case 0x1D:
				return RS_ID_ERROR;
			case 0x1E:
				return RS_ID_SW_CAR;
			case 0x1F:
				return RS_ID_SW_CHIP;
			case 0x20:
				return RS_ID_CLEAR;
			case 0x21:
				return RS_ID_CHECK_SETTING;
			case 0x22:
				return RS_ID_CANCEL_SETTING;
			case 0x23:
				return RS_ID_UNDO_SETTING;
			case 0x24:
				return RS_ID_WRITE_SETTING;
			case 0x25:
				return RS_ID_WRITE_SW_CAR;
			case 0x26:
				return RS_ID_WRITE_SW_CHIP;
			case 0x32:
				return RS_ID_MS_ACTIVATION;
			case 0x33:
				return RS_ID_MS_ALL_INTERFACES;
			case 0x34:
				return RS_ID_MS_INDICATION;
			case 0x46:
				return RS_ID_MODE_SETTING;
			case 0x47:
				return RS_ID_TIMER;
			case 0x48:
				return RS_ID_READY;
			case 0x49:
				return RS_ID_RPM;
			case 0xDC:
				return RS_DV_SET;
			case 0xDD:
				return RS_DV_ACK;
			case 0xDE:
				return RS_DV_COMPLETE;
			case 0xDF:
				return RS_DV_BUSY;
			case 0xE0:
				return RS_DV_ERROR;
			case 0xF0:
				return RS_ST_OK;
			case 0xF1:
				return RS_ST_ERROR;
			case 0xF2:
				return RS_ST_DATA;
			case 0xF3:
				return RS_ST_NOT_SUPPORT;
			case 0xF4:
				return RS_ST_WRONG;
			// Unlisted codes such as 0x04 return null, and callers must check for it. A byte that
			// is not masked falls here too: (byte) 0xF0 widens to -16 and matches no case.
			default:
				return null;
		}
	}

	public int getCode() {
		return this.code;
	}

	public int getDataLength() {
		return dataLength;
	}
}
