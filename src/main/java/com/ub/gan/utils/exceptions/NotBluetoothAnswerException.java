/*
 * Checked exception with a fixed message, signalling that no reply came back from the Bluetooth
 * device.
 */
package com.ub.gan.utils.exceptions;

public class NotBluetoothAnswerException extends Exception {

    public NotBluetoothAnswerException() {
        super("Bluetooth doesn't receive answer from device");
    }
}
