/*
 * Turns each reader operation into an ordered run of DeviceState callbacks: init takes the model's
 * abilities and lists the readers, selectDevice connects, readData reads the card and may open the
 * keypad, setPinPad or onEncrptPin turns the PIN into a block, doPosResult finishes the IC issuer
 * authorisation, and onPutPrintBuff then onPrint print the slip. Every callback goes through post,
 * which queues it on the main looper, so the listener gets states on the UI thread in the order
 * the calls made them. init must come first, because it stores the model, working key and IC
 * parameters that the other methods read. onDestory drops the queued callbacks and the listener.
 */
package com.teltalio.devicecontroll;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.teltalio.device.CardType;
import com.teltalio.device.DealType;
import com.teltalio.device.Device;
import com.teltalio.device.define.DeviceState;
import com.teltalio.device.define.PinPad;
import com.teltalio.device.define.PrintContent;
import com.teltalio.device.define.PrintException;
import com.teltalio.device.define.ReceiptType;
import com.teltalio.model.ICAID;
import com.teltalio.model.ICParams;
import com.teltalio.model.WorkingKey;
import com.teltalio.pay.http.PayException;
import com.teltalio.payplugin.PayManager;
import com.teltalio.stub.CardReader;
import com.teltalio.util.StringUtil;

/**
 * Drives the Bluetooth card reader (CardReader) and reports each step to the listener as a
 * DeviceState, posted to the main thread.
 */
public class DeviceController {

	// Reader model -> { keypad, encrypts a phone PIN, lets the user choose the card type, printer }
	private static final Map<String, boolean[]> MODELS = new HashMap<String, boolean[]>();
	static {
		MODELS.put("TL-A1", new boolean[] { false, false, false, false });
		MODELS.put("TL-B2", new boolean[] { false, true, true, false });
		MODELS.put("TL-K3", new boolean[] { true, false, false, true });
	}

	/**
	 * Bound to the main looper, so callbacks run on the UI thread whichever thread calls the
	 * controller.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private DeviceControllListener listener;
	/**
	 * Set by init from MODELS and null before it, so the ability getters and read need init to
	 * have run.
	 */
	private boolean[] model;
	private WorkingKey workingKey;
	private ICParams icParams;
	private Device device;
	private PrintContent printContent;

	public DeviceController(Context context) {
	}

	public void setListener(DeviceControllListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener is read when the callback runs, not when it is queued, so clearing it in
	 * onDestory silences callbacks that are still pending.
	 */
	private void post(final DeviceState state, final Object result) {
		handler.post(() -> {
			if (listener != null) {
				listener.onResponse(state, result);
			}
		});
	}

	/** Takes the reader model, keys and IC parameters, then looks for the readers in range. */
	public void init(String deviceModel, WorkingKey wk, ICParams params, String dealName)
			throws Exception {
		// An unknown model name fails here, before any key or parameter is stored; the second
		// entry, for example, gives {false, true, true, false}: no keypad, reader-encrypted phone
		// PIN, card type choice, no printer.
		model = MODELS.get(deviceModel);
		if (model == null) {
			throw new Exception("不支持的设备型号");
		}
		workingKey = wk;
		icParams = params;
		post(DeviceState.DETECTING_DEVICE, null);
		// Copies the in-range map into a LinkedHashMap that keeps its iteration order, so the
		// listener gets a snapshot that later changes to the reader list do not touch.
		post(DeviceState.SELECT_DEVICE, new LinkedHashMap<String, Device>(CardReader.inRange));
		post(DeviceState.DETECTING_END, null);
	}

	public void selectDevice(Device d) {
		post(DeviceState.CONNECTING, null);
		// A device is reachable only while its id is still a key of the in-range map; the object
		// passed in is the one kept.
		if (CardReader.inRange.containsKey(d.id)) {
			device = d;
			post(DeviceState.CONNECT_SUCCESS, null);
		} else {
			post(DeviceState.CONNECT_ERROR, null);
		}
	}

	public String getDeviceSN() {
		// Null until a selectDevice succeeds, and null again after onDestory.
		return device == null ? null : device.id;
	}

	/**
	 * Reads the keypad flag, the same one needShowPinInput reads.
	 */
	public boolean getPin() {
		return model[0];
	}

	public boolean needShowPinInput() {
		return model[0];
	}

	public boolean selectCardType() {
		return model[2];
	}

	public boolean supportPrint() {
		return model[3];
	}

	public void readData(String amount) {
		read(null, null);
	}

	public void readData(String amount, DealType type) {
		read(type, null);
	}

	public void readData(String amount, CardType type) {
		read(null, type);
	}

	/** An IC card is read only with IC parameters that name its AID. */
	private void read(DealType dealType, CardType cardType) {
		post(DeviceState.READING, null);
		Bundle b = CardReader.read(cardType);
		// && binds before ||, so this fails a missing read, or an IC card whose AID the IC
		// parameters do not list; a magnetic-stripe card skips the AID check.
		if (b == null || b.getBoolean("IsICCard") && !knowsAid(b.getString("AID"))) {
			post(DeviceState.ERROR, "读卡失败，请重新刷卡或插卡");
			return;
		}
		// A Query read, for example, leaves "DealType" = "Query" in the bundle the listener gets.
		if (dealType != null) {
			b.putString("DealType", dealType.name());
		}
		post(DeviceState.COMPELETED, b);
		// Only keypad models start PIN entry here, and after COMPELETED, so the listener has the
		// card data before the keypad prompt.
		if (model[0]) {
			post(DeviceState.START_INPUTPWD, new PinPad());
		}
	}

	private boolean knowsAid(String aid) {
		// Without IC parameters no AID is known, so every IC card fails the read; a null AID from
		// the bundle never matches.
		if (icParams != null) {
			for (ICAID a : icParams.aids) {
				if (a.aid.equals(aid)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The keypad is on screen: takes the digits typed on the reader. */
	public void setPinPad(PinPad pad) {
		String digits = CardReader.keypad;
		if (StringUtil.isEmpty(digits)) {
			post(DeviceState.INPUTPWD_ERROR, null);
			return;
		}
		// Posts a running count per digit, so four typed digits give INPUTPWD_ING with 1, 2, 3,
		// then 4 before the result.
		for (int i = 1; i <= digits.length(); i++) {
			post(DeviceState.INPUTPWD_ING, i);
		}
		try {
			// On success the result is the hex PIN block from PayManager.encryptPin; a missing
			// working key or a cipher failure arrives as INPUTPWD_ERROR with its message, while an
			// empty entry gives INPUTPWD_ERROR with null.
			post(DeviceState.INPUTPWD_COMPELETE, PayManager.encryptPin(workingKey, digits));
		} catch (PayException e) {
			post(DeviceState.INPUTPWD_ERROR, e.getMessage());
		}
	}

	/** True when the reader encrypts the phone-typed PIN itself; ENCRPTPIN_SUCESS follows. */
	public boolean onEncrptPin(String pin) {
		// False tells the caller to handle the PIN itself: models whose second flag is off, or an
		// encryption failure, which posts nothing.
		if (!model[1]) {
			return false;
		}
		try {
			post(DeviceState.ENCRPTPIN_SUCESS, PayManager.encryptPin(workingKey, pin));
			return true;
		} catch (PayException e) {
			return false;
		}
	}

	/** Hands the host's answer to the IC card for the second issuer authorisation. */
	public void doPosResult(boolean flag, String response) {
		// The reader's answer to the host's result becomes the SECOND_ISSUERAUTH_COMPELETED
		// payload.
		post(DeviceState.SECOND_ISSUERAUTH_COMPELETED, CardReader.issuerAuth(flag, response));
	}

	public void onPutPrintBuff(PrintContent content) {
		// Kept until onPrint, which prints whatever was stored last, so this call must come first.
		printContent = content;
	}

	public void onPrint(ReceiptType type) {
		post(DeviceState.START_PRINT, null);
		// A false from the reader is reported as PRINT_ERROR carrying a PrintException, not
		// thrown.
		if (CardReader.print(printContent)) {
			post(DeviceState.PRINT_COMPELETE, null);
		} else {
			post(DeviceState.PRINT_ERROR, new PrintException("打印机缺纸"));
		}
	}

	public void onDestory() {
		// Removes every queued callback and clears the listener, so nothing from this controller
		// reaches the UI after destruction.
		handler.removeCallbacksAndMessages(null);
		listener = null;
		device = null;
	}
}
