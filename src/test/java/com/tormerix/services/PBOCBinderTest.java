package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import com.pos.sdk.SimCard;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocCallbackHandler;
import com.tormerix.utils.GlobalTransData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PBOCBinderTest {
	private static final String TRACK2 = "6222021234567890123=25122011234500000";
	private PBOCBinder pboc;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceManager.getInstence().setCardReaderExist(false);
		GlobalTransData.getInstance().init(app);
		pboc = new PBOCBinder(app);
		System.setProperty("pos.card.track2", TRACK2);
		System.setProperty("pos.card.aids", "A000000333010101,A000000333010102");
	}

	@After
	public void tearDown() {
		pboc.stopTransfer();
		for (String k : new String[] { "pos.card", "pos.card.track1", "pos.card.track2", "pos.card.aids", "pos.card.certno", "pos.card.balance" }) {
			System.clearProperty(k);
		}
	}

	private static Intent search(long amount, int timeoutSec) {
		Intent in = new Intent();
		in.putExtra("amount", amount);
		in.putExtra("timeout", timeoutSec);
		in.putExtra("isICCardUsed", true);
		in.putExtra("isRFCardUsed", true);
		return in;
	}

	@Test
	public void icCardTransactionRunsFromSearchToApproval() throws Exception {
		System.setProperty("pos.card", "icc");
		System.setProperty("pos.card.certno", "110101199001011234");
		PbocEvents ev = new PbocEvents();
		pboc.startTransfer(258, search(0, 5), ev);

		assertEquals(259, ev.await("onFindingCard")[1]);
		ev.await("onStartPBOC");
		assertEquals(Arrays.asList("A000000333010101", "A000000333010102"), ev.await("onSelectApplication")[1]);
		pboc.selectApplication(2);
		ev.await("onRequestAmount");
		pboc.setAmount(1234L);
		Intent card = (Intent) ev.await("onConfirmCardInfo")[1];
		assertEquals("6222021234567890123", card.getStringExtra("cardNo"));
		pboc.confirmCardInfo();
		Object[] cert = ev.await("onConfirmCertInfo");
		assertEquals("00", cert[1]);
		assertEquals("110101199001011234", cert[2]);
		pboc.confirmCerInfo();
		assertEquals(true, ev.await("onRequestInputPIN")[1]);
		pboc.comfirmPinpad(new byte[8]);
		Intent online = (Intent) ev.await("onAARequestOnlineProcess")[1];
		byte[] f55 = online.getByteArrayExtra("field55");
		assertEquals((byte) 0x9F, f55[0]);
		assertEquals(0x26, f55[1]);
		assertArrayEquals(new byte[] { 0x00, 0x00, 0x00, 0x00, 0x12, 0x34 }, pboc.getEmvTlvData(0x9F02));
		assertArrayEquals(new byte[] { (byte) 0x80 }, pboc.getEmvTlvData(0x9F27));

		Intent host = new Intent();
		host.putExtra("respCode", "00");
		host.putExtra("field55", SimCard.bytes("72099F180400000001860100"));
		pboc.inputOnlineProcessResult(host);
		Object[] result = ev.await("onTransactionResult");
		assertEquals(0, result[1]);
		assertEquals("approved", ((Intent) result[2]).getStringExtra("result"));
		assertArrayEquals(new byte[] { 0x40 }, pboc.getEmvTlvData(0x9F27));
		assertArrayEquals(SimCard.bytes("2000000001"), pboc.getScriptResult());
		assertTrue(GlobalTransData.getInstance().getAidInit());
		System.setProperty("pos.card.balance", "1500");
		assertEquals(1500, pboc.readEcBalance());
	}

	@Test
	public void declinedOnlineAndWrongCallsAreReported() throws Exception {
		try {
			pboc.startTransfer(258, null, new PbocEvents());
			fail("null intent accepted");
		} catch (Exception expected) {
		}
		System.setProperty("pos.card", "icc");
		System.setProperty("pos.card.aids", "A000000333010101");
		PbocEvents ev = new PbocEvents();
		pboc.startTransfer(258, search(500, 5), ev);
		// one application: no choice asked, and the amount is known
		Intent card = (Intent) ev.await("onConfirmCardInfo")[1];
		assertEquals("6222021234567890123", card.getStringExtra("cardNo"));
		pboc.confirmCardInfo();
		ev.await("onRequestInputPIN");
		pboc.comfirmPinpad(new byte[8]);
		ev.await("onAARequestOnlineProcess");
		Intent host = new Intent();
		host.putExtra("respCode", "51");
		Intent out = new Intent();
		assertEquals(0, pboc.inputOnlineProcessResultSyn(host, out));
		assertEquals("declined", out.getStringExtra("result"));
		assertArrayEquals(new byte[] { 0x00 }, pboc.getEmvTlvData(0x9F27));
		assertTrue(!ev.names().contains("onSelectApplication") && !ev.names().contains("onError"));

		GlobalTransData.getInstance().CardType = 258;
		try {
			pboc.confirmCardInfo();
			fail("confirmCardInfo accepted for a magnetic card");
		} catch (Exception expected) {
		}
	}

	@Test
	public void noCardTimesOutAndCardWithoutApplicationFails() throws Exception {
		PbocEvents ev = new PbocEvents();
		pboc.startTransfer(258, search(100, 1), ev);
		Intent err = (Intent) ev.await("onError")[1];
		assertEquals(-8, err.getIntExtra("code", 0));
		assertEquals(257, GlobalTransData.getInstance().CardType);

		System.setProperty("pos.card", "icc");
		System.setProperty("pos.card.aids", "A000000004101001");
		ev = new PbocEvents();
		pboc.startTransfer(258, search(100, 5), ev);
		ev.await("onFindingCard");
		assertEquals("select_application", ((Intent) ev.await("onError")[1]).getStringExtra("state"));
	}

	@Test
	public void contactlessCardGivesItsNumber() throws Exception {
		System.setProperty("pos.card", "picc");
		PbocEvents ev = new PbocEvents();
		pboc.startTransfer(260, search(100, 5), ev);
		assertEquals(260, ev.await("onFindingCard")[1]);
		Intent card = (Intent) ev.await("onConfirmCardInfo")[1];
		assertEquals("6222021234567890123", card.getStringExtra("cardNo"));
		assertEquals(260, GlobalTransData.getInstance().CardType);
	}

	@Test
	public void swipeWithoutTrack2IsReportedWithoutCardNumber() throws Exception {
		System.setProperty("pos.card", "mag");
		System.setProperty("pos.card.track1", "B6222021234567890123^LI/SI^2512");
		System.clearProperty("pos.card.track2");
		Intent in = search(100, 5);
		in.putExtra("isMagCardUsed", true);
		PbocEvents ev = new PbocEvents();
		pboc.startTransfer(258, in, ev);
		Intent card = (Intent) ev.await("onFindingCard")[2];
		assertArrayEquals(new boolean[] { true, false, false }, card.getBooleanArrayExtra("hasTracks"));
		assertEquals(null, card.getStringExtra("PAN"));
	}

	@Test
	public void notificationGoesToTheListenerSetWhenItWasSent() throws Exception {
		final CountDownLatch replaced = new CountDownLatch(1);
		PrintStream log = ShadowLog.stream;
		ShadowLog.stream = new PrintStream(System.out) {
			@Override
			public void println(String line) {
				if (line.contains("TransEnd")) { // the notifying thread, before it calls the listener
					try {
						replaced.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		LogUtil.openLog();
		try {
			PbocEvents first = new PbocEvents(), second = new PbocEvents();
			PbocCallbackHandler.getInstence().initCallBack(first);
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, new Intent());
			PbocCallbackHandler.getInstence().initCallBack(second);
			replaced.countDown();
			first.await("onError");
			assertTrue(second.names().isEmpty());
		} finally {
			LogUtil.closeLog();
			ShadowLog.stream = log;
		}
	}
}
