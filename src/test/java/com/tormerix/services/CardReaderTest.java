package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.tormerix.define.ApduResult;
import com.tormerix.pboc.comService;
import com.tormerix.utils.GlobalTransData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardReaderTest {
	private static final String TRACK2 = "6222021234567890123=25122011234500000";
	private final LinkedBlockingQueue<Integer> found = new LinkedBlockingQueue<>();
	private final PosEmvCoreManager.EventListener listener = new PosEmvCoreManager.EventListener() {
		@Override
		public void onCardDetected(PosEmvCoreManager m, int cardType) {
			found.add(cardType);
		}

		@Override
		public void onError(PosEmvCoreManager m, int reason, int next) {
			found.add(-reason);
		}

		@Override
		public void onInfo(PosEmvCoreManager m, int status, int info) {
		}
	};

	@Before
	public void setUp() {
		GlobalTransData.getInstance().init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		ServiceManager.getInstence().setCardReaderExist(false);
		for (String k : new String[] { "pos.card", "pos.card.track1", "pos.card.track2", "pos.card.aids", "pos.card.balance" }) {
			System.clearProperty(k);
		}
	}

	@Test
	public void magneticCardIsReadThroughTheCardReader() throws Exception {
		ServiceManager.getInstence().setCardReaderExist(true);
		PBOCBinder pboc = new PBOCBinder(RuntimeEnvironment.getApplication());
		comService.cardReader = new CardReader();
		System.setProperty("pos.card", "mag");
		System.setProperty("pos.card.track1", "B6222021234567890123^ZHANG SAN^2512201");
		System.setProperty("pos.card.track2", TRACK2);
		Intent in = new Intent();
		in.putExtra("amount", 100L);
		in.putExtra("isMagCardUsed", true);
		PbocEvents ev = new PbocEvents();
		pboc.startTransfer(258, in, ev);

		Object[] e = ev.await("onFindingCard");
		assertEquals(258, e[1]);
		Intent mag = (Intent) e[2];
		assertEquals("6222021234567890123", mag.getStringExtra("PAN"));
		assertEquals("622202*********0123", mag.getStringExtra("maskedPAN"));
		assertEquals("2512", mag.getStringExtra("expiredDate"));
		assertEquals("201", mag.getStringExtra("serviceCode"));
		assertEquals(TRACK2, mag.getStringExtra("track2"));
		assertArrayEquals(new boolean[] { true, true, false }, mag.getBooleanArrayExtra("hasTracks"));
		assertEquals(258, GlobalTransData.getInstance().CardType);
		pboc.stopTransfer();

		// the next search, with no reader named, looks at all three again
		System.setProperty("pos.card", "icc");
		ev = new PbocEvents();
		pboc.startTransfer(258, new Intent(), ev);
		assertEquals(259, ev.await("onFindingCard")[1]);
		pboc.stopTransfer();
	}

	@Test
	public void icCardIsPolledAndAnswersApdus() throws Exception {
		System.setProperty("pos.card", "icc");
		System.setProperty("pos.card.aids", "A000000333010101");
		System.setProperty("pos.card.balance", "5000");
		CardReader reader = new CardReader(false, true, false, false, 1);
		assertEquals(0, reader.detect(listener));
		assertEquals(Integer.valueOf(1), found.poll(2, TimeUnit.SECONDS));

		ApduResult r = reader.transmitApduToIcc(new byte[] { 0x00, (byte) 0xA4, 0x04, 0x00, 0x08,
				(byte) 0xA0, 0x00, 0x00, 0x03, 0x33, 0x01, 0x01, 0x01 });
		assertEquals(0x6F, r.getRep().buffer[0]);
		assertArrayEquals(new byte[] { 0x00, 0x00, 0x00, 0x00, 0x50, 0x00 }, reader.EmvGetDataIcc(0x9F79));
		assertNull(reader.transmitApduToPicc(new byte[] { 0x00, (byte) 0xB2, 0x01, 0x0C, 0x00 }));
		reader.stopDetect();
	}

	@Test
	public void withNoReaderChosenAllThreeArePolledUntilRemoved() throws Exception {
		CardReader reader = new CardReader();
		reader.detect(listener);
		assertNull(found.poll(100, TimeUnit.MILLISECONDS));
		System.setProperty("pos.card", "picc");
		assertEquals(Integer.valueOf(2), found.poll(2, TimeUnit.SECONDS));
		reader.stopDetect();

		System.clearProperty("pos.card");
		reader.detect(listener);
		reader.remove();
		// a poll already under way when remove is called still finishes its round
		Thread.sleep(100);
		System.setProperty("pos.card", "mag");
		assertNull(found.poll(200, TimeUnit.MILLISECONDS));
		reader.stopDetect();
	}
}
