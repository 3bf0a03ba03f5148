/*
 * Does two jobs: it builds the encrypted PIN block from a working key, and it posts url-encoded
 * forms to the pay host. encryptPin formats the PIN into a 16-digit block and encrypts it with
 * 3DES under the key that bytes stretches to 24 bytes, and onEncrptData first loads the account's
 * key from FileServer. onDeal and onUploadTicket build a form and pass it to request, which runs
 * post on a new thread and delivers the parsed data, or the failure message, to the PayListener on
 * the main thread. post counts an answer as a success only when its code is "00".
 */
package com.teltalio.payplugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltalio.model.WorkingKey;
import com.teltalio.pay.http.PayException;
import com.teltalio.payplugin.ui.pay.AccountRechargeOrder;
import com.teltalio.util.FileServer;
import com.teltalio.util.StringUtil;

/** The pay host's requests, and the PIN encryption with the account's working key. */
public class PayManager {

	/** An answer of the pay host, on the main thread. */
	public interface PayListener<T> {
		void onSuccess(T result);

		void onError(String msg);
	}

	public static String onEncrptData(Context context, String userAccount, String pin)
			throws PayException {
		// Loads the working key stored for the account and encrypts with it, failing just as
		// encryptPin does.
		return encryptPin(FileServer.getInstance(context).getWorkingKeyModel(userAccount), pin);
	}

	/**
	 * The PIN block ("0", PIN length, PIN, F fill to 16 digits) encrypted with 3DES under the
	 * working key's 16-byte PIN key, in hex. The readers use it too.
	 */
	public static String encryptPin(WorkingKey key, String pin) throws PayException {
		// Checked before the try, so the message names the missing key and not a cipher failure.
		if (key == null || StringUtil.isEmpty(key.pinKey)) {
			throw new PayException("没有工作密钥");
		}
		try {
			// Example: PIN "123456" gives "0" + "6" + "123456" + 14 F, cut to "06123456FFFFFFFF";
			// the length is written in hex, so a 12-digit PIN starts "0c".
			String block = ("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF")
					.substring(0, 16);
			// ECB with no padding fits because the block is always exactly 8 bytes.
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			// bytes repeats a 32-hex-digit key up to the 24 bytes DESede expects.
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(key.pinKey, 24), "DESede"));
			// Signum 1 keeps a ciphertext whose first byte is 0x80 or more positive, and %016X
			// pads with leading zeros, so the result is always 16 uppercase hex digits.
			return String.format("%016X", new BigInteger(1, c.doFinal(bytes(block, 8))));
		} catch (Exception e) {
			// Any failure inside, including a null pin or bad hex, comes out as this PayException.
			throw new PayException("PIN加密失败: " + e.getMessage());
		}
	}

	/** n bytes from hex, starting over at its end (a 16-byte key gives K1 K2 K1). */
	private static byte[] bytes(String hex, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			// The modulo wraps back to the start of the string: with a 32-digit key, i = 16 gives
			// p = 32 % 32 = 0.
			int p = i * 2 % hex.length();
			// Each pair of hex digits becomes one byte; a non-hex pair throws
			// NumberFormatException, which encryptPin converts.
			b[i] = (byte) Integer.parseInt(hex.substring(p, p + 2), 16);
		}
		return b;
	}

	public static void onDeal(String url, Map<String, String> form,
			PayListener<AccountRechargeOrder> listener) {
		// The host's data object is parsed as an AccountRechargeOrder.
		request(url + "/pay", form, AccountRechargeOrder.class, listener);
	}

	public static void onUploadTicket(String url, String orderId, String cardNumber,
			String userAccount, Bitmap ticket, PayListener<Object> listener) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect and the image is kept exactly.
		ticket.compress(Bitmap.CompressFormat.PNG, 100, png);
		Map<String, String> form = new HashMap<String, String>();
		form.put("orderId", orderId);
		form.put("cardNumber", cardNumber);
		form.put("userAccount", userAccount);
		// NO_WRAP keeps line breaks out of the Base64, which post then url-encodes like any other
		// value.
		form.put("ticket", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
		request(url + "/ticket", form, Object.class, listener);
	}

	/** Posts the form on a background thread; the answer's data, or its message, goes to listener. */
	private static <T> void request(final String url, final Map<String, String> form,
			final Class<T> type, final PayListener<T> listener) {
		// Created on the calling thread but bound to the main looper, so both callbacks run on the
		// UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			try {
				// Network I/O and parsing run on the new thread; Gson maps the answer's data
				// element onto the requested class.
				final T result = new Gson().fromJson(post(url, form), type);
				handler.post(() -> listener.onSuccess(result));
			} catch (final PayException e) {
				// A failure from post reaches the listener only as its message.
				handler.post(() -> listener.onError(e.getMessage()));
			}
		}).start();
	}

	private static JsonElement post(String url, Map<String, String> form) throws PayException {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : form.entrySet()) {
				// Null values are left out; each pair ends with '&', so {a="x y"} gives "a=x+y&".
				if (e.getValue() != null) {
					body.append(e.getKey()).append('=')
							.append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
				}
			}
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Turning output on makes the connection send a POST carrying the body.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(body.toString().getBytes("UTF-8"));
			// Reading the input stream sends the request and waits for the answer; an HTTP error
			// status throws IOException here.
			JsonObject answer = JsonParser.parseReader(
					new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
			// Any code other than "00" throws the host's msg, which goes straight to the listener.
			if (!"00".equals(answer.get("code").getAsString())) {
				throw new PayException(answer.get("msg").getAsString());
			}
			return answer.get("data");
		} catch (IOException | RuntimeException e) {
			throw new PayException("连接支付服务器失败: " + e.getMessage());
		}
	}
}
