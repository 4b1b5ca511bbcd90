/*
 * Holds one command: its CommandEnum, its read/write/default type and its payload bytes. allData
 * is not set by the constructor and stays null until setAllData is called. toString joins the
 * command, type name and payload bytes into one line.
 */
package com.ub.gan.ui.base.models;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class BluetoothCommandModel
{
	private CommandEnum command;
	private BluetoothCommandType type;
	private byte[] value;
	private byte[] allData;

	public BluetoothCommandModel(CommandEnum command, BluetoothCommandType type, byte[] value) {
		this.command = command;
		this.type = type;
		this.value = value;
	}

	public CommandEnum getCommand() {
		return command;
	}

	public BluetoothCommandType getType() {
		return type;
	}

	public byte[] getValue() {
		return value;
	}

	public byte[] getAllData() {
		return allData;
	}

	public void setAllData(byte[] allData) {
		this.allData = allData;
	}

	@NonNull
	@Override
	public String toString() {
		// Arrays.toString prints the payload as a list of signed bytes, or "null" if there is no
		// payload.
		return this.command.toString() + " " + this.type.name() + " " + Arrays.toString(this.value);
	}
}
