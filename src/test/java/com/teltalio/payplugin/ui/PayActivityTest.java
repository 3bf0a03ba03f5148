/*
 * Drives PayActivity under Robolectric through reader choice, card reading, PIN entry, the pay
 * request, the IC issuer answer, signing and slip printing. CardReader's static fields play the
 * reader and card, and PayHost answers HTTP on a loopback port whose url is passed to the
 * activity. setUp resets that shared static state and seeds preferences before each test, and
 * start builds the activity from intent extras. The activity's work finishes on background
 * threads, so tests poll with until and then inspect the screen, the dialog fragments, toasts,
 * preferences and what the host and reader recorded.
 */
package com.teltalio.payplugin.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.teltalio.device.Device;
import com.teltalio.device.define.PrintItemType;
import com.teltalio.payplugin.R;
import com.teltalio.payplugin.ui.pay.AccountRechargeOrder;
import com.teltalio.payplugin.ui.pay.InputPasswd;
import com.teltalio.payplugin.ui.sign.Sign;
import com.teltalio.stub.CardReader;
import com.teltalio.stub.PayHost;
import com.teltalio.util.PermissionManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayActivityTest {
	/**
	 * 32 hex digits, a 16-byte key: saved as the account's pinKey in setUp and used by decrypt to
	 * open the PIN blocks.
	 */
	private static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Mode 0 is private; holds the working key, IC parameters and the LastDealData the IC tests
	 * look for.
	 */
	private final SharedPreferences fileServer = context.getSharedPreferences("FileServer", 0);
	private PayHost host;
	private PayActivity activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; "issuer-key" is the key icCard must match for
		// the issuer answer to verify.
		host = new PayHost(0, "issuer-key");
		// CardReader's fields are static and outlive each test, so all are reset: one reader in
		// range, a card with no icData (magnetic), no keypad digits, paper loaded, nothing
		// printed.
		CardReader.inRange.clear();
		CardReader.inRange.put("00:11", new Device("00:11", "TL-POS-1"));
		CardReader.card = new CardReader.Card();
		CardReader.card.number = "6222021234567890";
		CardReader.keypad = null;
		CardReader.paper = true;
		CardReader.printed = null;
		// commit writes synchronously, so the values are there before start reads them; the _u1
		// suffix matches the userAccount extra.
		fileServer.edit().putString("WorkingKey_u1", "{\"pinKey\":\"" + KEY + "\"}")
				.putString("ICAID", "[{\"aid\":\"A0000003330101\"}]")
				.putString("ICCA", "[{\"rid\":\"A000000333\",\"index\":\"01\"}]").commit();
	}

	@After
	public void tearDown() {
		// Stopping with delay 0 frees the port at once.
		host.stop();
	}

	/**
	 * Setting icData makes CardReader.read report an IC card; an issuerKey equal to the host's
	 * makes its answer verify, any other makes it fail.
	 */
	private void icCard(String issuerKey) {
		CardReader.card.aid = "A0000003330101";
		CardReader.card.icData = "9F2608AB12CD34EF";
		CardReader.card.issuerKey = issuerKey;
	}

	/** Starts PayActivity; bound: the reader id stored for the account, or null. */
	private void start(String model, String amount, String bound) {
		// Storing a device for u1 is what the tests expect to skip the DeviceList dialog.
		if (bound != null) {
			context.getSharedPreferences("BINDEQUIPMENT", 0).edit()
					.putString("u1_Device", new Gson().toJson(new Device(bound, "TL"))).commit();
		}
		Intent i = new Intent(context, PayActivity.class).putExtra("url", host.url())
				.putExtra("userAccount", "u1").putExtra("amount", amount)
				.putExtra("customerName", "张三").putExtra("deviceModel", model)
				.putExtra("ksn", "SN01").putExtra("flowId", "F1");
		// setup() takes the activity through create, start and resume before the background work
		// is polled.
		activity = Robolectric.buildActivity(PayActivity.class, i).setup().get();
		idle();
	}

	private void idle() {
		// The condition is never true, so this always runs all three rounds.
		until(() -> false, 3);
	}

	/** Runs the main looper and lets the background threads work until done or tries run out. */
	private void until(BooleanSupplier done, int tries) {
		// Each round runs main-looper tasks due within 50 ms of looper time, then sleeps 20 ms of
		// real time for background threads to post back; 250 tries wait up to about 5 s.
		for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
			LockSupport.parkNanos(20_000_000);
		}
	}

	/** Whether text is on screen or in any dialog shown so far. */
	private boolean shown(String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		}
		return !found.isEmpty();
	}

	private AlertDialog dialog(String tag) {
		// Null also once the fragment is no longer added, so a dismissed dialog reads as absent.
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		return f == null || !f.isAdded() ? null : (AlertDialog) f.getDialog();
	}

	private void enterPin(String pin) {
		// Depends on InputPasswd's child order: index 3 is cast to EditText and index 4 is
		// clicked.
		InputPasswd v = (InputPasswd) activity.ui.currentView;
		((EditText) v.getChildAt(3)).setText(pin);
		v.getChildAt(4).performClick();
		// Ends when the host has given an order or when any toast, such as a refusal, has
		// appeared.
		until(() -> activity.ui.order != null || ShadowToast.getTextOfLatestToast() != null, 250);
	}

	private String decrypt(String pinBlock) throws Exception {
		// Three-key form of the two-part key: KEY followed by its first half. NoPadding works
		// because a PIN block is exactly one 8-byte block.
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(Cipher.DECRYPT_MODE,
				new SecretKeySpec(HexFormat.of().parseHex(KEY + KEY.substring(0, 16)), "DESede"));
		// Upper-case hex to match literals like 041234FFFFFFFFFF: length 04, digits 1234, then F
		// fill to 16 digits.
		return HexFormat.of().withUpperCase().formatHex(c.doFinal(HexFormat.of().parseHex(pinBlock)));
	}

	@Test
	public void opensTheDealScreen() {
		start("TL-A1", "12.50", null);
		assertTrue(shown("张三") && shown("12.50"));
		// The activity is expected to ask for storage permission as soon as it starts.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void unknownReaderModelLeaves() {
		start("XX-9", "1", null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("初始设备出错!"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void storagePermission() {
		// A plain Activity tests PermissionManager alone: false with a request when not granted,
		// true once granted, false for a null list.
		Activity a = Robolectric.setupActivity(Activity.class);
		String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		assertFalse(PermissionManager.verifyStoragePermissions(a, perms));
		assertEquals(perms[0], shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(a.getApplication()).grantPermissions(perms);
		assertTrue(PermissionManager.verifyStoragePermissions(a, perms));
		assertFalse(PermissionManager.verifyStoragePermissions(a, null));
	}

	@Test
	public void boundReaderIsPickedAndTheCardReadAtOnce() {
		start("TL-A1", "12.50", "00:11");
		assertNull(dialog("DeviceList"));
		assertEquals("6222021234567890", activity.ui.cardNumber);
		// A non-empty amount leaves DealType unset.
		assertNull(activity.ui.params.getString("DealType"));
	}

	@Test
	public void emptyAmountReadsAsQuery() {
		start("TL-A1", "", "00:11");
		assertEquals("Query", activity.ui.params.getString("DealType"));
	}

	@Test
	public void listOffersReadersButNotLE() {
		// A reader whose name ends in -LE must be left off, so the list holds only 00:11.
		CardReader.inRange.put("00:22", new Device("00:22", "TL-POS-2-LE"));
		start("TL-A1", "12.50", null);
		AlertDialog list = dialog("DeviceList");
		assertEquals(1, list.getListView().getCount());
		shadowOf(list).clickOnItem(0);
		idle();
		assertTrue(activity.ui.currentView instanceof InputPasswd);
	}

	@Test
	public void cancellingTheListLeaves() {
		start("TL-A1", "12.50", null);
		dialog("DeviceList").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void connectErrorShowsItsMessage() {
		start("TL-A1", "12.50", null);
		// Emptying the readers in range after the list is shown makes the connect to the chosen
		// one fail.
		CardReader.inRange.clear();
		shadowOf(dialog("DeviceList")).clickOnItem(0);
		idle();
		assertTrue(shown(context.getString(R.string.swipcard_msg_4)));
	}

	@Test
	public void absentBoundReaderAsksToSwitchItOn() {
		// 99:99 is bound but not in range.
		start("TL-A1", "12.50", "99:99");
		assertEquals("请开启绑定的蓝牙设备", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noCardShowsTheErrorOnTheSwipeView() {
		// With no card, read returns null.
		CardReader.card = null;
		start("TL-A1", "12.50", "00:11");
		assertTrue(shown("读卡失败"));
	}

	@Test
	public void chosenCardTypeIsReadAndTheReaderEncryptsThePin() throws Exception {
		icCard("issuer-key");
		start("TL-B2", "12.50", "00:11");
		// TL-B2 asks for a card type. Item 1 does not match the IC card, so read returns null and
		// the swipe view fails; selectMode(0) then reads it as IC.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		idle();
		assertTrue(shown("读卡失败"));
		activity.ui.selectMode(0);
		idle();
		assertTrue(activity.ui.IsICCard);
		enterPin("123456");
		// Six digits give length byte 06.
		assertEquals("06123456FFFFFFFF", decrypt(activity.ui.passwd));
	}

	@Test
	public void phonePinEncryptedWithTheWorkingKey() throws Exception {
		start("TL-A1", "12.50", "00:11");
		enterPin("1234");
		assertEquals("041234FFFFFFFFFF", decrypt(activity.ui.passwd));
	}

	@Test
	public void noWorkingKeyAsksToSignInAgain() {
		// Without the working key the PIN cannot be encrypted, and the host must never receive an
		// order.
		fileServer.edit().remove("WorkingKey_u1").commit();
		start("TL-A1", "12.50", "00:11");
		enterPin("1234");
		assertEquals("密码键盘加密失败，请重新签到", ShadowToast.getTextOfLatestToast());
		assertTrue(host.orders.isEmpty());
	}

	@Test
	public void keypadPinShowsEachDigitThenPrintsTheSlip() throws Exception {
		// Keypad digits make TL-K3 take the PIN from the device and run through to the printed
		// slip.
		CardReader.keypad = "1234";
		start("TL-K3", "12.50", "00:11");
		until(() -> activity.isFinishing(), 250);
		assertTrue(shown("●●●●"));
		assertEquals("041234FFFFFFFFFF", decrypt(activity.ui.passwd));
		AccountRechargeOrder order = (AccountRechargeOrder) activity.ui.order;
		// The slip carries the host's masked number, e.g. 622202******7890.
		assertEquals(order.cardNumber, CardReader.printed.items.get(PrintItemType.CARDNUMBER));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void keypadWithNothingTypedStopsAndCancelEndsTheDeal() {
		// keypad is null, so nothing is typed and no PIN block is made.
		start("TL-K3", "12.50", "00:11");
		assertTrue(shown("请在设备键盘上输入密码"));
		assertNull(dialog("PasswdShow"));
		assertNull(activity.ui.passwd);
		activity.ui.onCancel();
		assertEquals("取消交易", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void icDealWritesTheIssuerAnswerBack() {
		// The card key matches the host's, so issuerAuth verifies and raises atc once; nothing is
		// saved to LastDealData.
		icCard("issuer-key");
		start("TL-A1", "12.50", "00:11");
		enterPin("1234");
		until(() -> activity.ui.currentView instanceof Sign, 10);
		assertEquals(1, CardReader.card.atc);
		assertTrue(activity.ui.currentView instanceof Sign && !fileServer.contains("LastDealData"));
	}

	@Test
	public void ivr30SavesTheTcWithTheOrder() {
		// The key mismatch gives IVR 30, and the script tail after the 16-digit cryptogram,
		// 000001, comes back prefixed 10 as 10000001.
		icCard("another-key");
		start("TL-A1", "12.50", "00:11");
		enterPin("1234");
		until(() -> fileServer.contains("LastDealData"), 10);
		String saved = fileServer.getString("LastDealData", "");
		assertTrue(saved.contains("\"tcOrderId\":\"OD000001\"") && saved.contains("\"ivr\":\"30\""));
		assertTrue(saved.contains("\"scOrderId\":\"OD000001\"") && saved.contains("\"scriptResult\":\"10000001\""));
	}

	@Test
	public void refusedDealShowsTheHostMessageAndSwipesAgain() {
		start("TL-A1", "12.50", "00:11");
		// An empty PIN makes the host refuse with code 01 and its message.
		enterPin("");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("交易被拒绝"));
		idle();
		assertTrue(activity.ui.currentView instanceof InputPasswd);
	}

	/** A keypad deal whose slip finds no paper: the reprint dialog. */
	private AlertDialog noPaper() {
		CardReader.keypad = "1234";
		CardReader.paper = false;
		start("TL-K3", "12.50", "00:11");
		until(() -> dialog("dialog") != null, 250);
		assertTrue(shown("打印机缺纸"));
		return dialog("dialog");
	}

	@Test
	public void reprintAfterPaperIsBackPrints() {
		AlertDialog again = noPaper();
		// Paper returns before the retry, so the positive button prints.
		CardReader.paper = true;
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(CardReader.printed != null && activity.isFinishing());
	}

	@Test
	public void givingUpTheReprintLeaves() {
		// The negative button leaves without printing.
		noPaper().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(CardReader.printed == null && activity.isFinishing());
	}

	@Test
	public void magneticDealIsSignedAndTheSlipUploaded() {
		start("TL-A1", "12.50", "00:11");
		enterPin("1234");
		assertTrue(shown("电子签名"));
		ViewGroup sign = activity.ui.currentView;
		// Child 2 acts as the confirm button and child 1 as the pad; confirming before any stroke
		// gives a toast.
		sign.getChildAt(2).performClick();
		assertEquals("请先签名", ShadowToast.getTextOfLatestToast());
		View pad = sign.getChildAt(1);
		// One down/move stroke from (10,10) to (90,60) counts as a signature.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 90, 60, 0));
		sign.getChildAt(2).performClick();
		assertTrue(activity.ui.currentView instanceof TicketView);
		until(() -> activity.isFinishing(), 250);
		// OD000001 is the first order this host made, so its slip is stored under that id.
		assertTrue(host.slips.containsKey("OD000001") && activity.isFinishing());
	}
}
