package com.teltalio.stub;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import android.os.Bundle;

import com.teltalio.device.CardType;
import com.teltalio.device.Device;
import com.teltalio.device.define.PrintContent;

/**
 * Stand-in for the Bluetooth card readers and their SDK. The run sets the readers in range, the
 * card in the slot, the digits typed on the keypad and the paper in the printer; DeviceController's
 * calls are answered from them.
 */
public final class CardReader {
	public static final Map<String, Device> inRange = new LinkedHashMap<String, Device>();
	public static Card card;
	public static String keypad;
	public static boolean paper = true;
	public static PrintContent printed;

	/** A bank card; icData (its cryptogram) is null for a magnetic-stripe card. */
	public static class Card {
		public String number;
		public String track;
		public String aid;
		public String icData;
		public String issuerKey;
		public int atc;
	}

	/** The card's data, or null without a card or when it cannot be read as asked. */
	public static Bundle read(CardType type) {
		if (card == null) {
			return null;
		}
		boolean ic = card.icData != null;
		if (type != null && (type == CardType.ICCard) != ic) {
			return null;
		}
		Bundle b = new Bundle();
		b.putString("CardNumber", card.number);
		b.putString("Track", card.track);
		b.putBoolean("IsICCard", ic);
		b.putString("AID", card.aid);
		b.putString("ICData", card.icData);
		return b;
	}

	/**
	 * The card checks the issuer's answer (the issuer's cryptogram, then a script) against its own
	 * key and closes the deal; it runs the script only when the answer checks out.
	 */
	public static Bundle issuerAuth(boolean approved, String response) {
		card.atc++;
		boolean verified = approved && response.startsWith(mac(card.issuerKey, card.icData));
		Bundle b = new Bundle();
		if (response.length() > 16) {
			b.putString("ScriptResult", (verified ? "20" : "10") + response.substring(16));
		}
		b.putString("TC", mac(card.issuerKey, card.icData + card.atc));
		b.putString("ATC", String.format("%04X", card.atc));
		b.putString("IVR", verified ? "00" : "30");
		b.putString("TSI", verified ? "E800" : "E000");
		return b;
	}

	/** HMAC-SHA256 of data under key, the first 8 bytes in hex: the issuer's cryptogram. */
	public static String mac(String key, String data) {
		try {
			Mac m = Mac.getInstance("HmacSHA256");
			m.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] out = m.doFinal(data.getBytes(StandardCharsets.UTF_8));
			return String.format("%064X", new BigInteger(1, out)).substring(0, 16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean print(PrintContent content) {
		if (paper) {
			printed = content;
		}
		return paper;
	}
}
