/*
 * One callback for every reader step; the type of result varies with the state.
 */
package com.teltalio.devicecontroll;

import com.teltalio.device.define.DeviceState;

public interface DeviceControllListener {
	void onResponse(DeviceState state, Object result);
}
