/*
 * Shows reader names in a list dialog; a tap reports the Device at the same position, and both the
 * cancel button and cancelling the dialog call cancel. Devices and listener must be set before
 * showing it; notifyDataSetChanged refills the list once the dialog exists and does nothing
 * before.
 */
package com.teltalio.payplugin.view;

import java.util.List;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;

import com.teltalio.device.Device;

/** Lists the readers in range: a pick selects one, cancel gives up. */
public class DeviceListView extends DialogFragment {

	public interface DeviceListViewListener {
		void select(Device d);

		void cancel();
	}

	private DeviceListViewListener listener;
	private List<Device> devices;
	private ArrayAdapter<String> adapter;

	public void setListener(DeviceListViewListener listener) {
		this.listener = listener;
	}

	public void setDevices(List<Device> devices) {
		this.devices = devices;
	}

	public void notifyDataSetChanged() {
		if (adapter != null) {
			adapter.clear();
			// Names go in list order, so adapter positions stay aligned with devices for the click
			// handler.
			for (Device d : devices) {
				adapter.add(d.name);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		// Fills the new adapter from the devices already set.
		notifyDataSetChanged();
		return new AlertDialog.Builder(getActivity()).setTitle("请选择蓝牙设备")
				.setAdapter(adapter, (d, which) -> listener.select(devices.get(which)))
				.setNegativeButton("取消", (d, which) -> listener.cancel()).create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Back or a touch outside also counts as cancel, so the listener hears of that way out
		// too.
		listener.cancel();
	}
}
