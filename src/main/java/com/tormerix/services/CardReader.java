/*
 * Wraps four readers from PosCardReaderManager (magnetic stripe, ICC, PICC and Mifare) behind
 * flags that choose which ones are used. detect() opens the chosen readers and starts a thread
 * that polls them in turn until one reports a card, the timeout passes or remove() is called, and
 * reports the card's type code to a PosEmvCoreManager.EventListener. stopDetect() closes readers
 * according to the same flags, so the flags should not change between the two calls. The other
 * methods send APDUs to the ICC or PICC reader, extract a tag value from the reply, and read
 * magnetic track data.
 */
package com.tormerix.services;

import com.tormerix.define.ApduResult;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosIccCardReader;
import com.pos.sdk.cardreader.PosMagCardReader;
import com.pos.sdk.cardreader.PosMifareCardReader;
import com.pos.sdk.cardreader.PosPiccCardReader;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.utils.PosByteArray;

/**
 * 刷卡器类
 */
public class CardReader {

	/**
	 * 是否刷卡器开启标识
	 */
	private boolean ifMagCard = false;
	private boolean ifIccCard = false;
	private boolean ifPiccCard = false;
	private boolean ifM1Card = false;

	/**
	 * Start time in milliseconds of the current detect() call.
	 */
	private long beginTime = 0;
	/**
	 * Timeout in seconds; 0 disables it, because isTimeout never expires for 0.
	 */
	private int timeout = 60;

	/**
	 * Reader handles are fetched once per instance from PosCardReaderManager, using the context
	 * held in GlobalTransData.
	 */
	private PosMagCardReader magCardReader = null;
	private PosIccCardReader iccCardReader = null;
	private PosPiccCardReader piccCardReader = null;
	private PosMifareCardReader mifareCardReader = null;
	/**
	 * Set by each detect() call; the polling thread calls it at most once.
	 */
	private PosEmvCoreManager.EventListener listener = null;

	/**
	 * volatile because remove() sets it from another thread while the polling loop reads it.
	 */
	private volatile boolean ifStop = false;

	/**
	 * This constructor leaves all four flags false, so detect() falls back to magnetic, ICC and
	 * PICC unless the setters are called first.
	 */
	public CardReader() {
		ifStop = false;
		magCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMagCardReader();
		iccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getIccCardReader();
		piccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader();
		mifareCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMifareCardReader();
	}

	/**
	 * 构造卡类（使用默认超时时间）
	 */
	public CardReader(boolean ifMagCard, boolean ifIccCard, boolean ifPiccCard, boolean ifM1Card) {
		this.ifMagCard = ifMagCard;
		this.ifIccCard = ifIccCard;
		this.ifPiccCard = ifPiccCard;
		this.ifM1Card = ifM1Card;
		ifStop = false;
		magCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMagCardReader();
		iccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getIccCardReader();
		piccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader();

        mifareCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMifareCardReader();

    }

	/**
	 * 构造卡类（指定超时时间，单位秒）
	 */
	public CardReader(boolean ifMagCard, boolean ifIccCard, boolean ifPiccCard, boolean ifM1Card, int timeout) {
		this.ifMagCard = ifMagCard;
		this.ifIccCard = ifIccCard;
		this.ifPiccCard = ifPiccCard;
		this.ifM1Card = ifM1Card;
		this.timeout = timeout;
		ifStop = false;
		magCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMagCardReader();
		iccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getIccCardReader();
		piccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader();
        mifareCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMifareCardReader();
	}

	/**
	 * 获取超时时间
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * 设置超时时间
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * 设置是否检测磁条卡
	 */
	public void setMag(boolean ifMagCard) {
		LogUtil.si(getClass(), "Set up the support magnetic stripe card");
		this.ifMagCard = ifMagCard;
	}

	/**
	 * 设置是否检测IC卡
	 */
	public void setIcc(boolean ifIccCard) {
		LogUtil.si(getClass(), "Set up the support IC card");
		this.ifIccCard = ifIccCard;
	}

	/**
	 * 设置是否检测非接卡
	 */
	public void setPicc(boolean ifPiccCard) {
		LogUtil.si(getClass(), "Set up support for PICC card");
		this.ifPiccCard = ifPiccCard;
	}

	public void setM1(boolean ifM1Card) {
		LogUtil.si(getClass(), "Set up the M1 card");
		this.ifM1Card = ifM1Card;
	}

	public int detect(PosEmvCoreManager.EventListener listener) {
		this.listener = listener;
		// 当四个开关同时为false，默认设置同时支持磁条卡、IC卡、非接卡
		if (!ifMagCard && !ifIccCard && !ifPiccCard && !ifM1Card) {
			LogUtil.si(getClass(), "There is no need to find the card，using default options");
			ifMagCard = true;
			ifIccCard = true;
			ifPiccCard = true;
		}
		// ifStop is cleared and the clock restarted on every call, so an earlier remove() does not
		// cancel a new detection.
		ifStop = false;
		beginTime = System.currentTimeMillis();
		if (ifMagCard) {
			LogUtil.si(getClass(), "Open the mag");
			magCardReader.open();
		}
		if (ifIccCard) {
			LogUtil.si(getClass(), "Open the ICC");
			iccCardReader.open();
		}
		if (ifPiccCard) {
			LogUtil.si(getClass(), "Open the picc");
			piccCardReader.open();
		}
		if (ifM1Card) {
			LogUtil.si(getClass(), "Open the m1");
			mifareCardReader.open();
		}

		// Polling runs on its own thread, so detect() returns 0 at once; the outcome arrives only
		// through onCardDetected.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop has no sleep and re-polls every enabled reader as fast as it can. On
				// timeout or remove() it ends without calling the listener.
				while (!isTimeout(beginTime, timeout * 1000) && !ifStop) {
					// Readers are tried in the order magnetic, ICC, PICC, Mifare, so if two report
					// a card in the same pass the earlier one wins.
					if (ifMagCard) {
						if (magCardReader.detect() == 0) {
							LogUtil.si(this.getClass(), "Detect the magnetic stripe card");
							// A detect() result of 0 means a card is present. The listener always
							// gets null as the first argument, with type code 4 for magnetic, 1
							// for ICC, 2 for PICC and 8 for Mifare.
							CardReader.this.listener.onCardDetected(null, 4);
							break;
						}
					}
					if (ifIccCard) {
						if (iccCardReader.detect() == 0) {
							LogUtil.si(this.getClass(), "Detect the ICC card");
							CardReader.this.listener.onCardDetected(null, 1);
							break;
						}
					}
					if (ifPiccCard) {
						if (piccCardReader.detect() == 0) {
							LogUtil.si(this.getClass(), "The PICC card is detected");
							CardReader.this.listener.onCardDetected(null, 2);
							break;
						}
					}
					if (ifM1Card) {
						if (mifareCardReader.detect() == 0) {
							LogUtil.si(this.getClass(), "The M1 card is detected");
							CardReader.this.listener.onCardDetected(null, 8);
							break;
						}
					}
				}
			}
		}).start();
		return 0;
	}

	/**
	 * 停止检测
	 */
	public void stopDetect() {
		// Readers are closed according to the current flags, not according to what detect()
		// opened.
		if (ifMagCard) {
			LogUtil.si(getClass(), "Close the mag");
			magCardReader.close();
		}
		if (ifIccCard) {
			LogUtil.si(getClass(), "Close the icc");
			iccCardReader.close();
		}
		if (ifPiccCard) {
			LogUtil.si(getClass(), "Close the picc");
			piccCardReader.removeCard();
			piccCardReader.close();
		}
		if (ifM1Card) {
			LogUtil.si(getClass(), "Close the m1");
			mifareCardReader.close();
		}
	}

	public byte[] EmvGetDataIcc(int tag) {
		// Bytes 2 and 3 of the command are the tag's high and low bytes; tag 0x1234, for example,
		// gives 0x12 and 0x34.
		byte[] cmdbuf = { (byte) 0x80, (byte) 0xCA, (byte) (tag >> 8), (byte) tag };
		LogUtil.se(this.getClass(), "[EmvGetData]:cmdbuf " + BCDHelper.hex2DebugHexString(cmdbuf, cmdbuf.length));
		ApduResult result = transmitApduToIcc(cmdbuf);
		byte[] receive = null;
		// A failed transmit leaves receive null, so the caller gets null both for a transport
		// failure and for a malformed reply.
		if (result != null) {
			LogUtil.se(this.getClass(),
					"[EmvGetData]:apduResult " + BCDHelper.hex2DebugHexString(result.getRep().buffer, result.getRep().len));
			receive = extractTagValue(result.getRep());
		}
		return receive;
	}

	/**
	 * Reads the value length from byte 2 and the value from byte 3 on; a 6-byte reply with 3 in
	 * byte 2, for example, yields bytes 3 to 5.
	 */
	private static byte[] extractTagValue(PosByteArray rep) {
		if (rep == null || rep.buffer == null) {
			return null;
		}
		// The usable byte count is capped by both len and the buffer size, minus the three header
		// bytes; fewer than three bytes gives null.
		int available = Math.min(rep.len, rep.buffer.length) - 3;
		if (available < 0) {
			return null;
		}
		int valueLen = rep.buffer[2] & 0xFF;
		// A length byte larger than the data that follows returns null rather than copying past
		// the end.
		if (valueLen > available) {
			return null;
		}
		byte[] value = new byte[valueLen];
		System.arraycopy(rep.buffer, 3, value, 0, valueLen);
		return value;
	}

	/**
	 * Same as EmvGetDataIcc, but the command goes through the PICC reader.
	 */
	public byte[] EmvGetDataPicc(int tag) {
		byte[] cmdbuf = { (byte) 0x80, (byte) 0xCA, (byte) (tag >> 8), (byte) tag };
		LogUtil.se(this.getClass(), "[EmvGetData]:cmdbuf " + BCDHelper.hex2DebugHexString(cmdbuf, cmdbuf.length));
		ApduResult result = transmitApduToPicc(cmdbuf);
		byte[] receive = null;
		if (result != null) {
			LogUtil.se(this.getClass(),
					"[EmvGetData]:apduResult " + BCDHelper.hex2DebugHexString(result.getRep().buffer, result.getRep().len));
			receive = extractTagValue(result.getRep());
		}
		return receive;
	}

	/**
	 * The status word and response are returned only when errCode is 0; any other code is logged
	 * and gives null.
	 */
	public ApduResult transmitApduToIcc(byte[] cmdBuf) {
		int errCode;
		PosByteArray respBuff = new PosByteArray();
		PosByteArray outSw = new PosByteArray();
		errCode = iccCardReader.transmitApdu(cmdBuf, respBuff, outSw);
		LogUtil.i(this.getClass(), "transmitApduToCard = " + errCode);
		if (errCode == 0) {
			return new ApduResult(outSw, respBuff);
		}
		return null;
	}

	public ApduResult transmitApduToPicc(byte[] cmdBuf) {
		int errCode;
		PosByteArray respBuff = new PosByteArray();
		PosByteArray outSw = new PosByteArray();
		errCode = piccCardReader.transmitApdu(cmdBuf, respBuff, outSw);
		LogUtil.i(this.getClass(), "transmitApduToCard = " + errCode);
		if (errCode == 0) {
			return new ApduResult(outSw, respBuff);
		}
		return null;
	}

	public byte[] getMagData(int trackIndex) {
		return magCardReader.getTraceData(trackIndex);
	}

	/**
	 * 中断刷卡
	 */
	public void remove() {
		// Only stops the polling thread at its next pass; the readers stay open until stopDetect()
		// is called.
		ifStop = true;
	}

	/**
	 * timeouts is in milliseconds, since the loop passes timeout*1000. It counts as expired only
	 * when strictly more than that has passed, so 60 s ends after 60001 ms.
	 */
	private boolean isTimeout(long beginTime, int timeouts) {
		if (timeouts == 0)
			return false;
		long nowTime = System.currentTimeMillis();
		if (nowTime - beginTime > timeouts)
			return true;
		return false;
	}
}
