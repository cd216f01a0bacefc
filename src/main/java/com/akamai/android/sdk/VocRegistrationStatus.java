/*
 * Deprecated value pair of a registration id and an active flag, fixed at construction with no
 * setters.
 */
package com.akamai.android.sdk;

@Deprecated
public class VocRegistrationStatus {

	private String registrationId;
	private boolean active;

	public VocRegistrationStatus(String registrationId, boolean active){

		this.registrationId = registrationId;
		this.active = active;
	}

	@Deprecated
	public String getRegistrationId() {
		return registrationId;
	}

	@Deprecated
	public boolean isActive() {
		return active;
	}
}
