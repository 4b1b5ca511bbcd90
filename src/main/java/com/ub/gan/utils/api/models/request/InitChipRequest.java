/*
 * Plain request body holding an address and two boxed version arrays; the setters keep the arrays
 * they are given, so callers share them with this object.
 */
package com.ub.gan.utils.api.models.request;

public class InitChipRequest {

	private String address;
	private Integer[] firmwareVersion;
	private Integer[] hardwareVersion;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Integer[] getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(Integer[] firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public Integer[] getHardwareVersion() {
		return hardwareVersion;
	}

	public void setHardwareVersion(Integer[] hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}
}
