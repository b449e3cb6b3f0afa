package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pos.sdk.SimCard;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.tormerix.interfaces.OnApduCmdListener;
import com.tormerix.interfaces.OnDetectListener;
import com.tormerix.utils.GlobalTransData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardBinderTest {
	private static final byte[] SELECT = SimCard.bytes("00A4040008A000000333010101");
	private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
	private final OnDetectListener detect = new OnDetectListener() {
		@Override
		public void onSuccess(int cardType) {
			results.add("found " + cardType);
		}

		@Override
		public void onError(int code, String msg) {
			results.add("error " + code + " " + msg);
		}
	};
	private CardBinder card;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		GlobalTransData.getInstance().init(app);
		card = new CardBinder(app);
		System.setProperty("pos.card.aids", "A000000333010101");
	}

	@After
	public void tearDown() {
		card.removeCard();
		System.clearProperty("pos.card");
		System.clearProperty("pos.card.aids");
	}

	@Test
	public void constructionEnablesContactlessDetectOptimization() {
		assertEquals(true, ReflectionHelpers.getField(PosCardManager.getDefault().getParameters(), "detectOptimization"));
	}

	@Test
	public void icCardIsDetectedAndExchangesApdus() throws Exception {
		System.setProperty("pos.card", "icc");
		card.openCPUAndDetect(1000, detect);
		assertEquals("found 1", results.poll(2, TimeUnit.SECONDS));

		final PosByteArray[] sw = new PosByteArray[1];
		final byte[][] rep = new byte[1][];
		card.transmitApduToCard(SELECT, new OnApduCmdListener() {
			@Override
			public void onSuccess(PosByteArray status, byte[] data) {
				sw[0] = status;
				rep[0] = data;
			}

			@Override
			public void onError() {
			}
		});
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, sw[0].buffer);
		assertArrayEquals(SimCard.bytes("6F0C8408A000000333010101A500"), rep[0]);
		assertEquals(2, card.EmvGetData(0x9F36).length);
		assertTrue(card.isCardInster());
		assertEquals(0, card.resetCard());
	}

	@Test
	public void withoutCardDetectionTimesOutAndApdusFail() throws Exception {
		card.openCPUAndDetect(100, detect);
		assertEquals("error 1 Find card timeout", results.poll(2, TimeUnit.SECONDS));
		assertEquals(-1, card.openCPUAndDetect());
		assertFalse(card.isCardInster());
		assertNull(card.transmitApduToCard(SELECT));
		assertNull(card.EmvGetData(0x9F36));
		card.openIDCardAndDetect(50, detect);
		assertEquals("error -4 Identity card finder time out!", results.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void m1IsFoundAnd4442MemoryNeedsItsCode() throws Exception {
		System.setProperty("pos.card", "m1");
		assertEquals(2, card.openM1AndDetect());

		System.setProperty("pos.card", "memory");
		card.openMemoryAndDetect(1000, detect);
		assertEquals("found 8", results.poll(2, TimeUnit.SECONDS));
		byte[] data = { 1, 2, 3, 4 };
		assertFalse(card.writeMemory4442(32, data, 0));
		assertFalse(card.VerifyMemory4442(SimCard.bytes("123456")));
		assertEquals(2, card.pacMemory4442());
		assertTrue(card.VerifyMemory4442(SimCard.bytes("FFFFFF")));
		assertEquals(3, card.pacMemory4442());
		assertTrue(card.writeMemory4442(32, data, 0));
		assertArrayEquals(data, card.readMemory4442(32, 4, 0));
		assertNull(card.readMemory4442(0, 256, 0));
	}

	@Test
	public void idCardIsFoundByPolling() throws Exception {
		System.setProperty("pos.card", "sid");
		card.openIDCardAndDetect(1000, detect);
		assertEquals("found 2", results.poll(2, TimeUnit.SECONDS));
		assertEquals(2, card.DetectIdCard());
	}

	@Test
	public void idCardReadFailureIsReported() throws Exception {
		System.setProperty("pos.card", "sid");
		ReflectionHelpers.setField(card, "cardManager", new PosCardManager() {
			@Override
			public int PiccCardTransmitCmd(byte[] cmd, PosByteArray rep) {
				// the read command (64 09 ...) fails after a successful poll
				return cmd[1] == 0x09 ? -1 : super.PiccCardTransmitCmd(cmd, rep);
			}
		});
		card.openIDCardAndDetect(1000, detect);
		assertEquals("error -1 Identity card read failed!-1", results.poll());
	}
}
