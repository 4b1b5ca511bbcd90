/*
 * Lists the three kinds of command a BluetoothCommandModel can carry: read parameter, write
 * parameter or default.
 */
package com.ub.gan.ui.base.models;

public enum BluetoothCommandType
{
	READ_PARAM,
	WRITE_PARAM,
	DEFAULT
}
