/*
 * Opens, detects and talks to the card readers of a POS device through the vendor card SDK, with
 * every public call marked for a WebView JavaScript bridge. The constructor reads two RF register
 * defaults from the device once, and setRFRegister writes them back after each detect. Most open
 * methods first call removeCard, then open a device type with a bundle of options, then call
 * detectCard. The asynchronous variants register the shared EventListener and store the caller's
 * OnDetectListener in callbacklistener; that listener restores the registers, unregisters itself
 * and forwards one result. The synchronous variants pass a timeout of 0, restore the registers at
 * once and return the SDK code. After a card is found, the transmit, M1, memory-card and
 * identity-card methods send commands to whatever the manager has open, and nowCardString labels
 * that card in logs.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.define.ApduResult;
import com.tormerix.interfaces.OnApduCmdListener;
import com.tormerix.interfaces.OnDetectListener;
import com.tormerix.interfaces.OnViccTransmitListener;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

import java.util.List;

/**
 * One instance drives one card-manager session at a time. Every open method outside the
 * NotCloseOtherCard group begins with removeCard, so starting a new open ends the previous session
 * and drops any detect that was still pending.
 */
public class CardBinder extends BaseService {
    /**
     * Label of the card most recently opened or selected. It is only read by the log lines in the
     * transmit methods, so it has no effect on which card receives a command.
     */
    private String nowCardString = "";
    /**
     * Obtained once from getDefault() and used for the life of the instance. All open, detect,
     * switch and transmit calls go through it.
     */
    private PosCardManager cardManager = PosCardManager.getDefault();
    /**
     * Used only for RF register reads and writes: the constructor reads the table, and
     * setRFRegister plus the ID-card and Desfire paths write to it.
     */
    private PosAccessoryManager accessoryManager = PosAccessoryManager.getDefault();
    /**
     * OnDetectListener of the most recent asynchronous open; the shared event listener reports to
     * it. A second asynchronous open replaces it, so a result from the earlier detect would go to
     * the newer caller. It is null until an asynchronous open runs.
     */
    private OnDetectListener callbacklistener = null;
    /**
     * Holds the last result of isCardInster(). It is written and returned there and read nowhere
     * else.
     */
    private boolean isCardInster = false;
    //default Value. Each machine may have its own different default value.
    private int DefaultRfRegisterA = 0xF8;
    /**
     * The constructor overwrites both fields when the device register read succeeds. setRFRegister
     * writes them back after every synchronous detect and in both listener events.
     */
    private int DefaultRfRegisterB = 0xF8;

    /**
     * Reads the device's RF register table and keeps the values stored under sub-key 0x27 of tags
     * 0x3D and 0x3E as the defaults. It then enables the detect-optimization parameter when the
     * SDK has it. Each step catches its own exceptions, so a failure in either one is only logged
     * and construction continues.
     */
    public CardBinder(Context androidContext) {
        this.androidContext = androidContext;
        try {
            PosByteArray genRsp = new PosByteArray();
            // A nonzero ret skips the parse entirely, so both defaults keep their declared value
            // of 0xF8.
            int ret = accessoryManager.getRFRegister(null, genRsp);
            LogUtil.se(getClass(), "ret = " + ret);
            if (genRsp != null) {
                LogUtil.se(getClass(), "genRsp = " + BCDHelper.hex2DebugHexString(genRsp.buffer, genRsp.len));
            }
            // The response is parsed as a TLV list whose objects each hold a nested TLV list. The
            // outer loop walks the outer objects, and the inner loop walks the items inside each
            // one.
            if (ret == 0 && genRsp.buffer != null) {
                PosTlv tlvParent = new PosTlv(genRsp.buffer);
                while (tlvParent.isValidObject()) {
                    PosTlv tlv = new PosTlv(tlvParent.getData());
                    while (tlv.isValidObject()) {

                        int tagValueInt = tlv.getTag();

                        // Only tags 0x3D and 0x3E are read. setRFRegister writes these same tags,
                        // so the values loaded here are the ones later restored.
                        if (tagValueInt == 0x3D || tagValueInt == 0x3E) {
                            byte[] value = tlv.getData();
                            switch (tagValueInt) {
                                case 0x3D:
                                    // The tag's data is read as consecutive (key, value) byte
                                    // pairs, and the value after key 0x27 becomes the default.
                                    // Example: data 10 05 27 F0 gives pairs (10,05) and (27,F0),
                                    // so DefaultRfRegisterA becomes 0xF0. If key 0x27 appears in
                                    // more than one pair, the last one wins.
                                    for (int i = 0; i < value.length; i = i + 2) {
                                        if ((value[i] & 0xFF) == 0x27) {
                                            // The & 0xFF mask keeps the byte unsigned, so 0xF0 is
                                            // stored as 240 rather than -16.
                                            DefaultRfRegisterA = (value[i + 1] & 0xFF);
                                            LogUtil.se(getClass(), "DefaultRfRegisterA " + DefaultRfRegisterA);
                                        }
                                    }
                                    break;
                                case 0x3E:
                                    // Same pair scan as for tag 0x3D, but it fills
                                    // DefaultRfRegisterB.
                                    for (int i = 0; i < value.length; i = i + 2) {
                                        if ((value[i] & 0xFF) == 0x27) {
                                            DefaultRfRegisterB = (value[i + 1] & 0xFF);
                                            LogUtil.se(getClass(), "DefaultRfRegisterB " + DefaultRfRegisterB);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Moves to the next inner item. The inner loop ends when isValidObject
                        // reports that no item is left.
                        tlv.nextObject();
                    }
                    // Moves to the next outer object, whose data is parsed as a fresh inner list
                    // on the next pass.
                    tlvParent.nextObject();
                }
            }
        } catch (Exception e) {
            // Any exception in the read or the parse lands here. A default that was already
            // overwritten before the exception keeps its new value; the other keeps 0xF8.
            LogUtil.se(getClass(), "The RF register takes exception and USES the default value");
        }
        try {
            // The method is looked up by reflection before it is called. On an SDK without it,
            // forName or getMethod throws a checked exception that the catch below handles. A
            // direct call to a missing method would raise NoSuchMethodError, which is an Error and
            // would pass through catch (Exception).
            Class c = Class.forName("com.pos.sdk.card.PosCardManager$Parameters");
            c.getMethod("PiccCardSetDetectOptimization", boolean.class);
            LogUtil.si(getClass(), "存在PiccCardSetDetectOptimization安全类接口");
            // Reads the parameters, changes them and writes the whole object back. Callers use the
            // same sequence through getParams and setParams.
            PosCardManager.Parameters mp = cardManager.getParameters();
            mp.PiccCardSetDetectOptimization(true);
            cardManager.setParameters(mp);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.si(getClass(), "不存在PiccCardSetDetectOptimization接口");
        }

    }

    /**
     * Asynchronous detect on icccard-slot 1 of device type 3. The result arrives later through the
     * shared listener, which passes the card type to callbacklistener.onSuccess or calls its
     * onError.
     */
    @JavascriptInterface
    public void openPsamAndDetect(int timeOut, OnDetectListener callbacklistener) {
        LogUtil.si(this.getClass(), "openPsamAndDetect");
        // removeCard unregisters the event listener, so it has to run before registerListener; in
        // the other order it would remove the registration just made.
        removeCard();
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;

        Bundle bOpen = new Bundle();
        bOpen.putInt("icccard-slot", 1);
        // The open result is only logged. Detection is attempted even when open fails.
        int ret = cardManager.open(3, bOpen);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bDetect = new Bundle();
        bDetect.putInt("icccard-reset-after-detect", 0);
        bDetect.putInt("picccard-mode", 0);
        // timeOut is handed to the SDK unchanged; this class does no timing of its own here.
        ret = cardManager.detectCard(bDetect, timeOut);
        LogUtil.si(this.getClass(), "DetectCard card listening" + ret);
        // nowCardString is set whether or not open and detect succeeded.
        nowCardString = "psam1";

        // A nonzero start result only unregisters the listener. callbacklistener is not called for
        // it, so the caller gets no event from this path.
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }

    }

    /**
     * Synchronous counterpart of the method above. No listener is registered, detectCard gets a
     * timeout of 0, and its result goes back to the caller; the open result is only logged.
     */
    @JavascriptInterface
    public int openPsamAndDetect() {
        LogUtil.si(this.getClass(), "openPsamAndDetect");
        removeCard();

        Bundle bOpen = new Bundle();
        bOpen.putInt("icccard-slot", 1);
        int ret = cardManager.open(3, bOpen);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bDetect = new Bundle();
        bDetect.putInt("icccard-reset-after-detect", 0);
        bDetect.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bDetect, 0);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam1";
        // removeCard has just unregistered the listener, so no listener event will run the restore
        // for this call. That is why the registers are restored right away here.
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;

    }

    /**
     * Same flow as the asynchronous openPsamAndDetect, with icccard-slot 2 and the label psam2.
     */
    @JavascriptInterface
    public void openPsam2AndDetect(int timeOut, OnDetectListener callbacklistener) {
        LogUtil.si(this.getClass(), "openPsam2AndDetect");
        removeCard();
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;

        Bundle bOpen = new Bundle();
        bOpen.putInt("icccard-slot", 2);
        int ret = cardManager.open(3, bOpen);
        LogUtil.si(this.getClass(), "Open card listening  " + ret);

        Bundle bDetect = new Bundle();
        bDetect.putInt("icccard-reset-after-detect", 0);
        bDetect.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bDetect, timeOut);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam2";

        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }

    }

    /**
     * Synchronous slot-2 variant, built like the synchronous openPsamAndDetect.
     */
    @JavascriptInterface
    public int openPsam2AndDetect() {
        LogUtil.si(this.getClass(), "openPsam2AndDetect");
        removeCard();

        Bundle bOpen = new Bundle();
        bOpen.putInt("icccard-slot", 2);
        int ret = cardManager.open(3, bOpen);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bDetect = new Bundle();
        bDetect.putInt("icccard-reset-after-detect", 0);
        bDetect.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bDetect, 0);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam2";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;

    }

    /**
     * Slot 1 with icccard-baudrate 19 added to the open bundle. The detect bundle and listener
     * handling match openPsamAndDetect.
     */
    @JavascriptInterface
    public void openPsamAndDetectBy38400(int timeOut, OnDetectListener callbacklistener) {
        LogUtil.si(this.getClass(), "openPsamAndDetectBy38400");
        removeCard();
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;

        Bundle bOpen = new Bundle();
        bOpen.putInt("icccard-slot", 1);
        // The baud-rate key goes only into the open bundle; the detect bundle below does not carry
        // it.
        bOpen.putInt("icccard-baudrate", 19);
        int ret = cardManager.open(3, bOpen);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bDetect = new Bundle();
        bDetect.putInt("icccard-reset-after-detect", 0);
        bDetect.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bDetect, timeOut);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam138400";
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }

    }

    /**
     * Synchronous slot-1 variant with icccard-baudrate 19. It returns the detectCard result and
     * restores the registers before returning.
     */
    @JavascriptInterface
    public int openPsamAndDetectBy38400() {
        LogUtil.si(this.getClass(), "openPsamAndDetectBy38400");
        removeCard();

        Bundle bOpen = new Bundle();
        bOpen.putInt("icccard-slot", 1);
        bOpen.putInt("icccard-baudrate", 19);
        int ret = cardManager.open(3, bOpen);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bDetect = new Bundle();
        bDetect.putInt("icccard-reset-after-detect", 0);
        bDetect.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bDetect, 0);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam138400";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;

    }

    /**
     * Slot 2 with icccard-baudrate 19, using the asynchronous listener flow.
     */
    @JavascriptInterface
    public void openPsam2AndDetectBy38400(int timeOut, OnDetectListener callbacklistener) {
        LogUtil.si(this.getClass(), "openPsam2AndDetectBy38400");
        removeCard();
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;

        Bundle bOpen = new Bundle();
        bOpen.putInt("icccard-slot", 2);
        bOpen.putInt("icccard-baudrate", 19);
        int ret = cardManager.open(3, bOpen);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bDetect = new Bundle();
        bDetect.putInt("icccard-reset-after-detect", 0);
        bDetect.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bDetect, timeOut);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam238400";
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }


    }

    /**
     * Synchronous slot-2 variant with icccard-baudrate 19.
     */
    @JavascriptInterface
    public int openPsam2AndDetectBy38400() {
        LogUtil.si(this.getClass(), "openPsam2AndDetectBy38400");
        removeCard();

        Bundle bOpen = new Bundle();
        bOpen.putInt("icccard-slot", 2);
        bOpen.putInt("icccard-baudrate", 19);
        int ret = cardManager.open(3, bOpen);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bDetect = new Bundle();
        bDetect.putInt("icccard-reset-after-detect", 0);
        bDetect.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bDetect, 0);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam238400";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;

    }

    /**
     * Opens device type 11 with an empty bundle, then adds picccard-mode 0x6D to that same bundle
     * and passes it to detectCard. open has already returned by then, so the added key only
     * affects the detect.
     */
    @JavascriptInterface
    public void openM1AndDetect(int timeOut, OnDetectListener callbacklistener) {
        LogUtil.si(this.getClass(), "openM1AndDetect");
        removeCard();
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle bOpen = new Bundle();
        int ret = cardManager.open(11, bOpen);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        bOpen.putInt("picccard-mode", 0x6D);

        ret = cardManager.detectCard(bOpen, timeOut);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1";
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    @JavascriptInterface
    public int openM1AndDetect() {
        LogUtil.si(this.getClass(), "openM1AndDetect");
        removeCard();

        Bundle bOpen = new Bundle();
        int ret = cardManager.open(11, null);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        bOpen.putInt("picccard-mode", 0x6D);
        ret = cardManager.detectCard(bOpen, 0);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * Opens type 3 with an empty bundle and writes 0x08 to register (0x3F, 0x00) before detecting
     * with picccard-mode "m". setRFRegister restores only tags 0x3D and 0x3E, so this 0x3F write
     * stays in effect after the detect event.
     */
    @JavascriptInterface
    public void openM1DesfireAndDetect(int timeOut, OnDetectListener callbacklistener) {
        LogUtil.si(this.getClass(), "openM1AndDetect");
        removeCard();
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle bOpen = new Bundle();
        int ret = cardManager.open(3, bOpen);
        // The register write comes after open and before detectCard, so it is already in place
        // when the search starts.
        accessoryManager.setRFRegister(0x3F, 0x00, 0x08);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        bOpen.putString("picccard-mode", "m");

        ret = cardManager.detectCard(bOpen, timeOut);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1";
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Synchronous version of the Desfire open. It passes null to open and also leaves the 0x3F
     * write in place after restoring the two default registers.
     */
    @JavascriptInterface
    public int openM1DesfireAndDetect() {
        LogUtil.si(this.getClass(), "openM1AndDetect");
        removeCard();

        Bundle bOpen = new Bundle();
        int ret = cardManager.open(3, null);
        accessoryManager.setRFRegister(0x3F, 0x00, 0x08);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        bOpen.putString("picccard-mode", "m");

        ret = cardManager.detectCard(bOpen, 0);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }


    /**
     * Opens type 3 on icccard-slot 0, then detects with a fresh bundle that asks for picccard-mode
     * "a,b,m" with no reset after detect.
     */
    @JavascriptInterface
    public void openCPUAndDetect(int timeOut, OnDetectListener callbacklistener) {
        LogUtil.si(this.getClass(), "openCPUAndDetect");
        removeCard();
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;

        Bundle bOpen = new Bundle();
        bOpen.putInt("icccard-slot", 0);
        int ret = cardManager.open(3, bOpen);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        // bOpen is replaced rather than extended, so the slot key reaches only open and not
        // detectCard.
        bOpen = new Bundle();
        bOpen.putInt("icccard-reset-after-detect", 0);
        bOpen.putString("picccard-mode", "a,b,m");
        ret = cardManager.detectCard(bOpen, timeOut);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "cpu";
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Opens type 7 with no options and detects with picccard-mode "a,b,m". Unlike openCPUAndDetect
     * it sets neither icccard-slot nor icccard-reset-after-detect, and it uses the same "cpu"
     * label.
     */
    @JavascriptInterface
    public void openAllAndDetect(int timeOut, OnDetectListener callbacklistener) {
        LogUtil.si(this.getClass(), "openCPUAndDetect");
        removeCard();
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;

        Bundle bOpen = new Bundle();
        int ret = cardManager.open(7, bOpen);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        bOpen = new Bundle();
        bOpen.putString("picccard-mode", "a,b,m");
        ret = cardManager.detectCard(bOpen, timeOut);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "cpu";
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }


    }

    /**
     * Synchronous counterpart of openCPUAndDetect. It does not set nowCardString, so the label
     * keeps whatever the previous open or select left.
     */
    @JavascriptInterface
    public int openCPUAndDetect() {
        LogUtil.si(this.getClass(), "openCPUAndDetect2");
        removeCard();

        Bundle bOpen = new Bundle();
        bOpen.putInt("icccard-slot", 0);


        int ret = cardManager.open(3, bOpen);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        bOpen = new Bundle();
        bOpen.putInt("icccard-reset-after-detect", 0);
        bOpen.putString("picccard-mode", "a,b,m");
        ret = cardManager.detectCard(bOpen, 0);
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;

    }


    /**
     * Runs the identity-card search itself instead of using detectCard. It opens type 2, writes
     * three RF registers and sends a setup command. It then repeats a second command until it
     * succeeds or timeOut passes, and on success sends a read command. The parameter named
     * listener shadows the event-listener field, so each listener call here goes to the caller's
     * OnDetectListener; the event listener is not registered by this method.
     */
    @JavascriptInterface
    public void openIDCardAndDetect(int timeOut, OnDetectListener listener) {
        LogUtil.si(this.getClass(), "openIDCardAndDetect");
        removeCard();

        PosByteArray SDTApdu = new PosByteArray();
        Bundle bOpen = new Bundle();
        // the picc mode bundle is built but the card module is opened with an empty bundle
        Bundle bMode = new Bundle();
        bMode.putInt("picccard-mode", 1);
        int ret = cardManager.open(2, bOpen);
        // An open failure is reported as onError(-1) and stops the method before any register
        // write.
        if (ret != 0) {
            listener.onError(-1, "The read card module opens failure！" + ret);
            return;
        }

        // In hex these pairs are (0x3E, 0x26), (0x3E, 0x27) and (0x3F, 0x00). The second is the
        // pair setRFRegister writes for DefaultRfRegisterB, so it holds 0x00 until setRFRegister
        // runs again, and this method does not call it.
        accessoryManager.setRFRegister(62, 38, 0x80);
        accessoryManager.setRFRegister(62, 39, 0x00);
        accessoryManager.setRFRegister(63, 00, 0x100);


        String SDTApduString = "610400019E10620400019E106301026601096704000002006801356901206A0101";
        // Hex text is packed into bytes by stringToBcd using the full character count. Every
        // command in this method is built the same way.
        byte[] SDTApduByte = BCDHelper.stringToBcd(SDTApduString, SDTApduString.length());
        LogUtil.si(this.getClass(), "The first instruction is " + BCDHelper.hex2DebugHexString(SDTApduByte, SDTApduByte.length));
        // A single response buffer, SDTApdu, is reused for all three commands. Each call leaves
        // its own response in it, so a response must be read before the next send.
        ret = cardManager.PiccCardTransmitCmd(SDTApduByte, SDTApdu);
        LogUtil.si(this.getClass(), "The first instruction value " + ret);
        LogUtil.si(this.getClass(), "The first instruction returns the length " + SDTApdu.len);
        LogUtil.si(this.getClass(), "The first directive returns " + BCDHelper.bcdToString(SDTApdu.buffer, 0, SDTApdu.len));
        // A failed setup command reports onError(-1) and no polling starts.
        if (ret != 0) {
            listener.onError(-1, "Identity card search failed!" + ret);
            return;
        } else {
            // The clock starts only after the setup command has succeeded. Attempts run back to
            // back with no pause between them.
            long startTime = System.currentTimeMillis();
            while (true) {
                // Only this second command is retried. Its bytes are rebuilt on every pass,
                // although the string never changes.
                String fpapduString = "6403050000";
                byte[] fpapduByte = BCDHelper.stringToBcd(fpapduString, fpapduString.length());
                int ret2 = cardManager.PiccCardTransmitCmd(fpapduByte, SDTApdu);

                LogUtil.si(this.getClass(), "The second instruction value " + ret2);
                LogUtil.si(this.getClass(), "The second instruction returns " + BCDHelper.bcdToString(SDTApdu.buffer, 0, SDTApdu.len));

                // Once the second command succeeds, the loop returns in every case: onSuccess(2)
                // if the read command also succeeds, otherwise onError(-1). A failed read is not
                // retried.
                if (ret2 == 0) {

                    String readIdCardApdu = "64091D00000000000801" + "08";
                    byte[] readIdCardApduByte = BCDHelper.stringToBcd(readIdCardApdu, readIdCardApdu.length());
                    int ret3 = cardManager.PiccCardTransmitCmd(readIdCardApduByte, SDTApdu);

                    LogUtil.si(this.getClass(), "The third instruction value " + ret3);
                    LogUtil.si(this.getClass(), "The third instruction returns " + BCDHelper.bcdToString(SDTApdu.buffer, 0, SDTApdu.len));
                    if (ret3 == 0) {
                        listener.onSuccess(2);
                        return;
                    }
                    listener.onError(-1, "Identity card read failed!" + ret3);
                    return;
                } else {
                    // The timeout is checked only after a failed poll and is reported with code
                    // -4, which tells it apart from the -1 failures above.
                    if (AppTools.isTimeout(startTime, timeOut)) {
                        LogUtil.si(this.getClass(), "searchCard brgin timeout:");
                        listener.onError(-4, "Identity card finder time out!");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Synchronous start of the identity-card search. It does the open, the register writes and the
     * setup command only, and returns -1 if open failed, otherwise the setup command's SDK code.
     * The caller then calls DetectIdCard repeatedly to do the polling and reading that the
     * asynchronous variant performs in its loop.
     */
    @JavascriptInterface
    public int openIDCardAndDetect() {
        LogUtil.si(this.getClass(), "openIDCardAndDetect");
        removeCard();
        PosByteArray SDTApdu = new PosByteArray();
        Bundle bOpen = new Bundle();
        // the picc mode bundle is built but the card module is opened with an empty bundle
        Bundle bMode = new Bundle();
        bMode.putInt("picccard-mode", 1);
        int ret = cardManager.open(2, bOpen);
        if (ret != 0) {
            // The SDK's own open code is replaced by -1, so callers cannot tell different open
            // failures apart.
            ret = -1;
        } else {
            accessoryManager.setRFRegister(62, 38, 0x80);
            accessoryManager.setRFRegister(62, 39, 0x00);
            accessoryManager.setRFRegister(63, 00, 0x100);
            String SDTApduString = "610400019E10620400019E106301026601096704000002006801356901206A0101";
            byte[] SDTApduByte = BCDHelper.stringToBcd(SDTApduString, SDTApduString.length());

            LogUtil.si(this.getClass(), "The first instruction is  " + BCDHelper.hex2DebugHexString(SDTApduByte, SDTApduByte.length));
            ret = cardManager.PiccCardTransmitCmd(SDTApduByte, SDTApdu);
            LogUtil.si(this.getClass(), "The first instruction value is " + ret);
            LogUtil.si(this.getClass(), "The first instruction returns the length " + SDTApdu.len);
            LogUtil.si(this.getClass(), "The first instruction to return " + BCDHelper.bcdToString(SDTApdu.buffer, 0, SDTApdu.len));
        }

        return ret;

    }

    /**
     * One polling step of the identity-card search. It sends the second command once and, if that
     * succeeds, the read command. It returns 2, the value the asynchronous variant passes to
     * onSuccess, only when both succeed, and -1 otherwise. It opens nothing, so the synchronous
     * openIDCardAndDetect must have run first.
     */
    @JavascriptInterface
    public int DetectIdCard() {
        LogUtil.si(this.getClass(), "DetectIdCard");
        int ret = -1;
        PosByteArray FPApdu = new PosByteArray();
        String fpapduString = "6403050000";
        byte[] fpapduByte = BCDHelper.stringToBcd(fpapduString, fpapduString.length());
        int ret2 = cardManager.PiccCardTransmitCmd(fpapduByte, FPApdu);

        LogUtil.si(this.getClass(), "The second instruction value " + ret2);
        LogUtil.si(this.getClass(), "The second instruction returns " + BCDHelper.bcdToString(FPApdu.buffer, 0, FPApdu.len));

        // A failed poll skips the read and leaves ret at -1, so the caller simply calls again.
        if (ret2 == 0) {

            String readIdCardApdu = "64091D00000000000801" + "08";
            byte[] readIdCardApduByte = BCDHelper.stringToBcd(readIdCardApdu, readIdCardApdu.length());
            int ret3 = cardManager.PiccCardTransmitCmd(readIdCardApduByte, FPApdu);

            LogUtil.si(this.getClass(), "The third instruction value " + ret3);
            LogUtil.si(this.getClass(), "The third instruction returns " + BCDHelper.bcdToString(FPApdu.buffer, 0, FPApdu.len));
            if (ret3 == 0) {
                ret = 2;
            }
        }
        return ret;
    }

    /**
     * Sends one fixed command and, on SDK result 0, returns the whole response buffer without
     * trimming it to FPApdu.len. On any other result it returns null.
     */
    public byte[] getIdCardUid() {
        PosByteArray FPApdu = new PosByteArray();
        String UidString = "64050036000008";
        byte[] UidByte = BCDHelper.stringToBcd(UidString, UidString.length());
        int ret = cardManager.PiccCardTransmitCmd(UidByte, FPApdu);
        if (ret == 0) {
            return FPApdu.buffer;
        }
        return null;
    }

    /**
     * Opens type 6 with magcard-fetch-data-type 0x01, then detects with picccard-mode 0x6D in a
     * fresh bundle, using the asynchronous listener flow.
     */
    @JavascriptInterface
    public void openM1_MagAndDetect(int timeOut, OnDetectListener callbacklistener) {
        LogUtil.si(this.getClass(), "openM1_MagAndDetect");
        removeCard();
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle bOpen = new Bundle();
        bOpen.putInt("magcard-fetch-data-type", 0x01);
        int ret = cardManager.open(6, bOpen);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        bOpen = new Bundle();
        bOpen.putInt("picccard-mode", 0x6D);

        ret = cardManager.detectCard(bOpen, timeOut);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1mag";
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }


    /**
     * Synchronous variant of openM1_MagAndDetect. It returns the detectCard result and restores
     * the registers before returning.
     */
    @JavascriptInterface
    public int openM1_MagAndDetect() {
        LogUtil.si(this.getClass(), "openM1_MagAndDetect");
        removeCard();

        Bundle bOpen = new Bundle();
        bOpen.putInt("magcard-fetch-data-type", 0x01);
        int ret = cardManager.open(6, bOpen);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        bOpen = new Bundle();
        bOpen.putInt("picccard-mode", 0x6D);
        ret = cardManager.detectCard(bOpen, 0);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1mag";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }


    /**
     * Skips removeCard and open, so detection runs against whatever the manager already has open.
     * No slot is chosen here; the slot comes from the earlier open or select. If an earlier
     * asynchronous detect is still registered, its event now goes to the callbacklistener stored
     * below.
     */
    @JavascriptInterface
    public void openPsamAndDetectNotCloseOtherCard(int timeOut, OnDetectListener callbacklistener) {
        LogUtil.si(this.getClass(), "openPsamAndDetectNotCloseOtherCard");
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;


        Bundle bDetect = new Bundle();
        bDetect.putInt("icccard-reset-after-detect", 0);
        bDetect.putInt("picccard-mode", 0);
        int ret = cardManager.detectCard(bDetect, timeOut);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam1";

        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }

    }

    /**
     * Synchronous variant that reuses the current session. It detects with a timeout of 0 and
     * restores the registers before returning.
     */
    @JavascriptInterface
    public int openPsamAndDetectNotCloseOtherCard() {
        LogUtil.si(this.getClass(), "openPsamAndDetectNotCloseOtherCard");

        Bundle bDetect = new Bundle();
        bDetect.putInt("icccard-reset-after-detect", 0);
        bDetect.putInt("picccard-mode", 0);
        int ret = cardManager.detectCard(bDetect, 0);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam1";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;

    }

    /**
     * The detect bundle is identical to the slot-1 NotCloseOtherCard variant; only the psam2 label
     * differs. The slot therefore still comes from whatever was opened or selected earlier.
     */
    @JavascriptInterface
    public void openPsam2AndDetectNotCloseOtherCard(int timeOut, OnDetectListener callbacklistener) {
        LogUtil.si(this.getClass(), "openPsam2AndDetectNotCloseOtherCard");
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;


        Bundle bDetect = new Bundle();
        bDetect.putInt("icccard-reset-after-detect", 0);
        bDetect.putInt("picccard-mode", 0);
        int ret = cardManager.detectCard(bDetect, timeOut);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam2";

        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }

    }

    /**
     * Synchronous slot-2 label variant that reuses the current session, like the one above.
     */
    @JavascriptInterface
    public int openPsam2AndDetectNotCloseOtherCard() {
        LogUtil.si(this.getClass(), "openPsam2AndDetectNotCloseOtherCard");


        Bundle bDetect = new Bundle();
        bDetect.putInt("icccard-reset-after-detect", 0);
        bDetect.putInt("picccard-mode", 0);
        int ret = cardManager.detectCard(bDetect, 0);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam2";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;

    }

    /**
     * Reuses the current session like openPsamAndDetectNotCloseOtherCard. No baud-rate key is sent
     * here, so the rate is whatever the earlier open or select set.
     */
    @JavascriptInterface
    public void openPsamAndDetectBy38400NotCloseOtherCard(int timeOut, OnDetectListener callbacklistener) {
        LogUtil.si(this.getClass(), "openPsamAndDetectBy38400NotCloseOtherCard");
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;


        Bundle bDetect = new Bundle();
        bDetect.putInt("icccard-reset-after-detect", 0);
        bDetect.putInt("picccard-mode", 0);
        int ret = cardManager.detectCard(bDetect, timeOut);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam138400";
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }

    }

    /**
     * Synchronous variant that only changes the label to psam138400 and detects on the
     * already-open session.
     */
    @JavascriptInterface
    public int openPsamAndDetectBy38400NotCloseOtherCard() {
        LogUtil.si(this.getClass(), "openPsamAndDetectBy38400NotCloseOtherCard");


        Bundle bDetect = new Bundle();
        bDetect.putInt("icccard-reset-after-detect", 0);
        bDetect.putInt("picccard-mode", 0);
        int ret = cardManager.detectCard(bDetect, 0);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam138400";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;

    }

    /**
     * Same reuse of the open session, labelled psam238400; the bundle carries neither a slot nor a
     * baud rate.
     */
    @JavascriptInterface
    public void openPsam2AndDetectBy38400NotCloseOtherCard(int timeOut, OnDetectListener callbacklistener) {
        LogUtil.si(this.getClass(), "openPsam2AndDetectBy38400NotCloseOtherCard");
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;


        Bundle bDetect = new Bundle();
        bDetect.putInt("icccard-reset-after-detect", 0);
        bDetect.putInt("picccard-mode", 0);
        int ret = cardManager.detectCard(bDetect, timeOut);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam238400";
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }


    }

    /**
     * Synchronous counterpart of the method above, restoring the registers after the detect.
     */
    @JavascriptInterface
    public int openPsam2AndDetectBy38400NotCloseOtherCard() {
        LogUtil.si(this.getClass(), "openPsam2AndDetectBy38400NotCloseOtherCard");


        Bundle bDetect = new Bundle();
        bDetect.putInt("icccard-reset-after-detect", 0);
        bDetect.putInt("picccard-mode", 0);
        int ret = cardManager.detectCard(bDetect, 0);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam238400";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;

    }

    /**
     * Unlike the other NotCloseOtherCard methods, this one calls open(3) on top of the current
     * session without closing it first; the open result is not checked. Detection then uses
     * picccard-mode 0x6D.
     */
    @JavascriptInterface
    public void openM1AndDetectNotCloseOtherCard(int timeOut, OnDetectListener callbacklistener) {
        LogUtil.si(this.getClass(), "openM1AndDetectNotCloseOtherCard");
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle bOpen = new Bundle();
        cardManager.open(3, bOpen);


        bOpen = new Bundle();
        bOpen.putInt("picccard-mode", 0x6D);

        int ret = cardManager.detectCard(bOpen, timeOut);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1";
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Synchronous variant with no open call at all. Besides picccard-mode 0x6D it also sets
     * icccard-reset-after-detect 0.
     */
    @JavascriptInterface
    public int openM1AndDetectNotCloseOtherCard() {
        LogUtil.si(this.getClass(), "openM1AndDetectNotCloseOtherCard");
        Bundle bOpen = new Bundle();
        bOpen.putInt("picccard-mode", 0x6D);
        bOpen.putInt("icccard-reset-after-detect", 0);
        int ret = cardManager.detectCard(bOpen, 0);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * Detects on the open session with only icccard-reset-after-detect set and no picccard-mode
     * key.
     */
    @JavascriptInterface
    public void openIccAndDetectNotCloseOtherCard(int timeOut, OnDetectListener callbacklistener) {
        LogUtil.si(this.getClass(), "openIccAndDetectNotCloseOtherCard");
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;


        Bundle bOpen = new Bundle();
        bOpen.putInt("icccard-reset-after-detect", 0);
        int ret = cardManager.detectCard(bOpen, timeOut);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "cpu";
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Synchronous counterpart that returns the detectCard code after restoring the registers.
     */
    @JavascriptInterface
    public int openIccAndDetectNotCloseOtherCard() {
        LogUtil.si(this.getClass(), "openIccAndDetectNotCloseOtherCard");

        Bundle bOpen = new Bundle();
        bOpen.putInt("icccard-reset-after-detect", 0);
        int ret = cardManager.detectCard(bOpen, 0);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "cpu";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * Detects on the open session with only picccard-mode 0 set, under the "cpu" label.
     */
    @JavascriptInterface
    public void openPiccAndDetectNotCloseOtherCard(int timeOut, OnDetectListener callbacklistener) {
        LogUtil.si(this.getClass(), "openPiccAndDetectNotCloseOtherCard");
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;


        Bundle bOpen = new Bundle();
        bOpen.putInt("picccard-mode", 0);
        int ret = cardManager.detectCard(bOpen, timeOut);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "cpu";
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Synchronous counterpart of openPiccAndDetectNotCloseOtherCard.
     */
    @JavascriptInterface
    public int openPiccAndDetectNotCloseOtherCard() {
        LogUtil.si(this.getClass(), "openPiccAndDetectNotCloseOtherCard");

        Bundle bOpen = new Bundle();
        bOpen.putInt("picccard-mode", 0);
        int ret = cardManager.detectCard(bOpen, 0);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "cpu";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * Detects with picccard-mode 0x6D on the current session. The magcard option used by
     * openM1_MagAndDetect is not resent, because no open call is made.
     */
    @JavascriptInterface
    public void openM1_MagAndDetectNotCloseOtherCard(int timeOut, OnDetectListener callbacklistener) {
        LogUtil.si(this.getClass(), "openM1_MagAndDetectNotCloseOtherCard");
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle bOpen = new Bundle();
        bOpen.putInt("picccard-mode", 0x6D);
        int ret = cardManager.detectCard(bOpen, timeOut);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1mag";
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }


    /**
     * Synchronous counterpart of openM1_MagAndDetectNotCloseOtherCard.
     */
    @JavascriptInterface
    public int openM1_MagAndDetectNotCloseOtherCard() {
        LogUtil.si(this.getClass(), "openM1_MagAndDetectNotCloseOtherCard");


        Bundle bOpen = new Bundle();
        bOpen.putInt("picccard-mode", 0x6D);
        int ret = cardManager.detectCard(bOpen, 0);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1mag";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }


    /**
     * switchCard changes the active card on the open manager without closing it. nowCardString
     * changes only when the switch returns 0; this method uses switch type 4.
     */
    @JavascriptInterface
    public boolean selectMag() {
        LogUtil.si(this.getClass(), "selectMag");

        Bundle bOpen = new Bundle();
        int ret = cardManager.switchCard(4, bOpen);
        if (ret != 0) {
            return false;
        }
        nowCardString = "mag";
        return true;

    }

    /**
     * Switches to type 3 and labels the session cpupicc on success.
     */
    @JavascriptInterface
    public boolean selectPicc() {
        LogUtil.si(this.getClass(), "selectPicc");


        Bundle bOpen = new Bundle();
        int ret = cardManager.switchCard(3, bOpen);
        if (ret != 0) {
            return false;
        }
        nowCardString = "cpupicc";
        return true;

    }

    /**
     * Switches to type 0; on failure the previous label is kept.
     */
    @JavascriptInterface
    public boolean selectCpu() {
        LogUtil.si(this.getClass(), "selectCpu");

        Bundle bOpen = new Bundle();
        int ret = cardManager.switchCard(0, bOpen);
        if (ret != 0) {
            return false;
        }
        nowCardString = "cpu";
        return true;

    }


    /**
     * Switches to type 1 with an empty bundle.
     */
    @JavascriptInterface
    public boolean selectPsam() {
        LogUtil.si(this.getClass(), "selectPsam");

        Bundle bOpen = new Bundle();
        int ret = cardManager.switchCard(1, bOpen);
        if (ret != 0) {
            return false;
        }
        nowCardString = "psam1";
        return true;

    }

    /**
     * Same switch target as selectPsam, with icccard-baudrate 19 passed in the switch bundle.
     */
    @JavascriptInterface
    public boolean selectPsamBy38400() {
        LogUtil.si(this.getClass(), "selectPsamBy38400");
        Bundle bOpen = new Bundle();
        bOpen.putInt("icccard-baudrate", 19);
        int ret = cardManager.switchCard(1, bOpen);
        if (ret != 0) {
            return false;
        }
        nowCardString = "psam138400";
        return true;

    }


    /**
     * Switches to type 2 with an empty bundle.
     */
    @JavascriptInterface
    public boolean selectPsam2() {
        LogUtil.si(this.getClass(), "selectPsam2");

        Bundle bOpen = new Bundle();
        int ret = cardManager.switchCard(2, bOpen);
        if (ret != 0) {
            return false;
        }
        nowCardString = "psam2";
        return true;

    }

    /**
     * Switch type 2 with icccard-baudrate 19.
     */
    @JavascriptInterface
    public boolean selectPsam2By38400() {
        LogUtil.si(this.getClass(), "selectPsam2By38400");

        Bundle bOpen = new Bundle();
        bOpen.putInt("icccard-baudrate", 19);
        int ret = cardManager.switchCard(2, bOpen);
        if (ret != 0) {
            return false;
        }
        nowCardString = "psam238400";
        return true;

    }


    /**
     * Sends the whole apduArray to the card the manager currently has active. On success the
     * listener gets the status object and rep.buffer, but rep.len is not passed along. On failure
     * it gets onError with no code.
     */
    @JavascriptInterface
    public void transmitApduToCard(byte[] apduArray, OnApduCmdListener listener) {
        PosByteArray status = new PosByteArray();
        PosByteArray rep = new PosByteArray();
        LogUtil.si(this.getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.transmitApduToCard(apduArray, apduArray.length, status, rep);
        LogUtil.si(this.getClass(), "transmitApduToCard = " + ret);
        if (ret == 0) {
            listener.onSuccess(status, rep.buffer);
        } else {
            listener.onError();
        }
    }

    /**
     * Returns null for any nonzero SDK result; otherwise it wraps the status and response objects
     * in ApduResult. EmvGetData builds on this overload.
     */
    @JavascriptInterface
    public ApduResult transmitApduToCard(byte[] apduArray) {
        PosByteArray status = new PosByteArray();
        PosByteArray rep = new PosByteArray();
        LogUtil.si(this.getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.transmitApduToCard(apduArray, apduArray.length, status, rep);
        LogUtil.si(this.getClass(), "transmitApduToCard = " + ret);
        if (ret == 0) {
            return new ApduResult(status, rep);
        } else {
            return null;
        }
    }

    /**
     * Sends a four-byte 80 CA command built from tag_id through the synchronous
     * transmitApduToCard, then pulls the value bytes out of the response.
     */
    public byte[] EmvGetData(int tag_id) {
        byte[] cmdbuf = new byte[4];
        cmdbuf[0] = (byte) 0x80;
        cmdbuf[1] = (byte) 0xCA;
        // tag_id is split big-endian into the last two bytes, so 0x1234 gives 80 CA 12 34. Bits
        // above the low 16 are dropped.
        cmdbuf[2] = (byte) (tag_id >> 8);
        cmdbuf[3] = (byte) tag_id;
        LogUtil.se(getClass(), "[EmvGetData]:cmdbuf " + BCDHelper.hex2DebugHexString(cmdbuf, cmdbuf.length));

        ApduResult apduResult = transmitApduToCard(cmdbuf);
        byte[] element = null;
        if (apduResult != null) {
            LogUtil.se(getClass(), "[EmvGetData]:apduResult " + BCDHelper.hex2DebugHexString(apduResult.getRep().buffer, apduResult.getRep().len));

            PosByteArray rep = apduResult.getRep();
            // The response is read as two leading bytes, a length byte, then that many value
            // bytes. Both rep.len and the array size are checked so the copy stays in range.
            // Example: a 5-byte response X X 02 AB CD gives AB CD; a length byte of 05 in the same
            // 5 bytes fails 3+5 <= 5 and yields null.
            if (rep.buffer != null && rep.len >= 3 && rep.buffer.length >= 3) {
                int elementLen = rep.buffer[2] & 0xFF;
                if (3 + elementLen <= rep.len && 3 + elementLen <= rep.buffer.length) {
                    element = new byte[elementLen];
                    System.arraycopy(rep.buffer, 3, element, 0, elementLen);
                }
            }
        }
        // The result is null when transmission failed or the response was too short for its own
        // length byte.
        return element;
    }


    /**
     * Passes straight to the SDK, which fills cardInfos; its return code comes back unchanged.
     */
    @JavascriptInterface
    public int getCardInfoList(List<PosCardInfo> cardInfos) {
        return cardManager.getCardInfoList(cardInfos);
    }

    /**
     * Delegates to the SDK, which fills cardInfo for the given id.
     */
    @JavascriptInterface
    public int getCardInfo(int id, PosCardInfo cardInfo) {
        return cardManager.getCardInfo(id, cardInfo);
    }

    /**
     * SidCardGetSidInfo fills IdCardinfo, and its return code is passed back as is.
     */
    @JavascriptInterface
    public int getIdCardInfo(PosByteArray IdCardinfo) {
        return cardManager.SidCardGetSidInfo(IdCardinfo);
    }

    /**
     * Uses the SidCard channel rather than transmitApduToCard. On success the listener gets the
     * response object first and null second, so the argument order differs from
     * transmitApduToCard's.
     */
    @JavascriptInterface
    public void transmitApduToIdCard(byte[] apduArray, OnApduCmdListener listener) {
        PosByteArray rep = new PosByteArray();
        LogUtil.si(this.getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.SidCardTransmitCmd(apduArray, rep);
        LogUtil.si(this.getClass(), "transmitApduToIdCard = " + ret);
        if (ret == 0) {
            listener.onSuccess(rep, null);
        } else {
            listener.onError();
        }
    }

    /**
     * Synchronous SidCard send that returns the response object, or null for any nonzero SDK
     * result.
     */
    @JavascriptInterface
    public PosByteArray transmitApduToIdCard(byte[] apduArray) {
        PosByteArray rep = new PosByteArray();
        LogUtil.si(this.getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.SidCardTransmitCmd(apduArray, rep);
        LogUtil.si(this.getClass(), "transmitApduToIdCard = " + ret);
        if (ret == 0) {
            return rep;
        } else {
            return null;
        }
    }

    /**
     * This and the next three methods forward to the SDK's M1 block calls and return its codes
     * unchanged, adding no checks of their own.
     */
    @JavascriptInterface
    public int M1CardKeyAuth(int numBlock, int mode, byte[] key, byte[] uid) {
        return cardManager.M1CardKeyAuth(numBlock, mode, key, uid);
    }

    @JavascriptInterface
    public int M1CardReadBlock(int numBlock, PosByteArray m1DataBlock) {
        return cardManager.M1CardReadBlock(numBlock, m1DataBlock);
    }

    @JavascriptInterface
    public int M1CardWriteBlock(int numBlock, byte[] m1DataBlock) {
        return cardManager.M1CardWriteBlock(numBlock, m1DataBlock);
    }

    @JavascriptInterface
    public int M1CardOperateBlock(int numBlock, int mode, int sourceBlock, int desBlock) {
        return cardManager.M1CardOperateBlock(numBlock, mode, sourceBlock, desBlock);
    }

    /**
     * Opens type 2 and registers the event listener but starts no detectCard; timeOut is not used.
     * Commands then go out through DetectISO15963CardAndTransmit.
     */
    @JavascriptInterface
    public void openVicc(int timeOut, OnDetectListener callbacklistener) {
        LogUtil.si(this.getClass(), "openVicc");
        removeCard();
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;

        Bundle bOpen = new Bundle();
        int ret = cardManager.open(2, bOpen);
        LogUtil.si(this.getClass(), "open VICC " + ret);

        nowCardString = "Iso15693";
    }

    /**
     * Sends cmdByte with viccFlags through ViccCardTransmitCmd. The listener gets the response
     * object on result 0, and onError with no details otherwise.
     */
    @JavascriptInterface
    public void DetectISO15963CardAndTransmit(int viccFlags, byte[] cmdByte, OnViccTransmitListener listener) {
        PosByteArray rep = new PosByteArray();
        int ret = cardManager.ViccCardTransmitCmd(viccFlags, cmdByte, rep);
        LogUtil.si(this.getClass(), "DetectISO15963CardAndTransmit = " + ret);
        if (ret == 0) {
            listener.onSuccess(rep);
        } else {
            listener.onError();
        }
    }

    /**
     * Opens type 8 and detects with an empty bundle. The result comes through the shared listener
     * like the other asynchronous opens.
     */
    @JavascriptInterface
    public void openMemoryAndDetect(int timeOut, OnDetectListener callbacklistener) {
        LogUtil.si(this.getClass(), "openMemoryAndDetect");
        removeCard();
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle bOpen = new Bundle();
        int ret = cardManager.open(8, bOpen);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        bOpen = new Bundle();
        ret = cardManager.detectCard(bOpen, timeOut);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "Memory";
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }


    }


    /**
     * Sends through MemoryCardTransmitCmd. On success the response object goes first and null
     * second, as in transmitApduToIdCard.
     */
    @JavascriptInterface
    public void transmitApduToMemoryCard(byte[] apduArray, OnApduCmdListener listener) {
        PosByteArray rep = new PosByteArray();
        LogUtil.si(this.getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.MemoryCardTransmitCmd(apduArray, rep);
        LogUtil.si(this.getClass(), "transmitApduToMemoryCard = " + ret);
        if (ret == 0) {
            listener.onSuccess(rep, null);
        } else {
            listener.onError();
        }
    }

    /**
     * Synchronous memory-card send that returns the response object, or null on a nonzero result.
     */
    @JavascriptInterface
    public PosByteArray transmitApduToMemoryCard(byte[] apduArray) {
        PosByteArray rep = new PosByteArray();
        LogUtil.si(this.getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.MemoryCardTransmitCmd(apduArray, rep);
        LogUtil.si(this.getClass(), "transmitApduToMemoryCard = " + ret);
        if (ret == 0) {
            return rep;
        } else {
            return null;
        }
    }


    /**
     * Builds a memory-card command from three TLV items appended in order to a 1024-byte scratch
     * buffer: tag 0x0010 with 0x07, tag 0x0011 with 0x04, and tag 0x0017 with secreteCode. It
     * sends the filled part and returns true only on SDK result 0; the response is never
     * inspected.
     */
    @JavascriptInterface
    public boolean VerifyMemory4442(byte[] secreteCode) {
        LogUtil.si(this.getClass(), "VerifyMemory4442 :" + BCDHelper.hex2DebugHexString(secreteCode, secreteCode.length));
        PosByteArray rep = new PosByteArray();
        byte[] apduCmd = new byte[1024];
        int offset = 0;
        byte[] d1 = new byte[1];
        d1[0] = 0x07;
        // TLVAppend's return value becomes the next write position. After the last item it equals
        // the length of the command copied out below.
        offset = AppUtil.TLVAppend((short) 0x0010, d1, 0, apduCmd, offset, d1.length);

        byte[] d2 = new byte[1];
        d2[0] = 0x04;
        offset = AppUtil.TLVAppend((short) 0x0011, d2, 0, apduCmd, offset, d2.length);

        byte[] d3 = new byte[secreteCode.length];
        System.arraycopy(secreteCode, 0, d3, 0, secreteCode.length);
        offset = AppUtil.TLVAppend((short) 0x0017, d3, 0, apduCmd, offset, d3.length);
        LogUtil.si(this.getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(apduCmd, offset));
        // Only the filled prefix of the scratch buffer is sent, so the card never sees the unused
        // tail.
        byte[] cmd = new byte[offset];
        System.arraycopy(apduCmd, 0, cmd, 0, offset);
        int ret = cardManager.MemoryCardTransmitCmd(cmd, rep);
        LogUtil.si(this.getClass(), "MemoryCardTransmitCmd = " + ret);
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same three-item layout as VerifyMemory4442, with 0x05 instead of 0x04 under tag 0x0011.
     */
    @JavascriptInterface
    public boolean updateMemory4442(byte[] secreteCode) {
        LogUtil.si(this.getClass(), "updateMemory4442 :" + BCDHelper.hex2DebugHexString(secreteCode, secreteCode.length));
        PosByteArray rep = new PosByteArray();
        byte[] apduCmd = new byte[1024];
        int offset = 0;
        byte[] d1 = new byte[1];
        d1[0] = 0x07;
        offset = AppUtil.TLVAppend((short) 0x0010, d1, 0, apduCmd, offset, d1.length);

        byte[] d2 = new byte[1];
        d2[0] = 0x05;
        offset = AppUtil.TLVAppend((short) 0x0011, d2, 0, apduCmd, offset, d2.length);

        byte[] d3 = new byte[secreteCode.length];
        System.arraycopy(secreteCode, 0, d3, 0, secreteCode.length);
        offset = AppUtil.TLVAppend((short) 0x0017, d3, 0, apduCmd, offset, d3.length);
        LogUtil.si(this.getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(apduCmd, offset));
        byte[] cmd = new byte[offset];
        System.arraycopy(apduCmd, 0, cmd, 0, offset);
        int ret = cardManager.MemoryCardTransmitCmd(cmd, rep);
        LogUtil.si(this.getClass(), "MemoryCardTransmitCmd = " + ret);
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends five one-byte TLV items: 0x0010=0x07, 0x0011=0x02, 0x0012=area, 0x0015=readoffset and
     * 0x0016=len. It returns the response buffer on success and null otherwise.
     */
    @JavascriptInterface
    public byte[] readMemory4442(int readoffset, int len, int area) {
        LogUtil.si(this.getClass(), "readMemory4442  readoffset:" + readoffset + " len:" + len + " area:" + area);
        // A length of 256 or more is refused before anything is sent, because len is packed into
        // one byte below; 255 is the largest length accepted.
        if (len >= (256)) {
            LogUtil.si(this.getClass(), "ReadMemory4442 error，Read the data length can't more than 256 bytes");
            return null;
        }
        PosByteArray rep = new PosByteArray();
        byte[] apduCmd = new byte[1024];
        int offset = 0;
        byte[] d1 = new byte[1];
        d1[0] = 0x07;
        offset = AppUtil.TLVAppend((short) 0x0010, d1, 0, apduCmd, offset, d1.length);

        byte[] d2 = new byte[1];
        d2[0] = 0x02;
        offset = AppUtil.TLVAppend((short) 0x0011, d2, 0, apduCmd, offset, d2.length);


        byte[] d3 = new byte[1];
        // The byte casts here and for readoffset keep only the low 8 bits, so callers must keep
        // both values in 0..255. An offset of 300 would go out as 44.
        d3[0] = (byte) area;
        offset = AppUtil.TLVAppend((short) 0x0012, d3, 0, apduCmd, offset, d3.length);


        byte[] d4 = new byte[1];
        d4[0] = (byte) readoffset;
        offset = AppUtil.TLVAppend((short) 0x0015, d4, 0, apduCmd, offset, d4.length);


        byte[] d5 = new byte[1];
        d5[0] = (byte) len;
        offset = AppUtil.TLVAppend((short) 0x0016, d5, 0, apduCmd, offset, d5.length);


        LogUtil.si(this.getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(apduCmd, offset));
        byte[] cmd = new byte[offset];
        System.arraycopy(apduCmd, 0, cmd, 0, offset);
        int ret = cardManager.MemoryCardTransmitCmd(cmd, rep);
        LogUtil.si(this.getClass(), "MemoryCardTransmitCmd = " + ret);
        if (ret == 0) {
            // The whole response buffer is returned, with no trimming to rep.len.
            return rep.buffer;
        } else {
            return null;
        }
    }


    /**
     * Same frame as readMemory4442, but with 0x0011=0x03 and the data bytes under tag 0x0017 in
     * place of a length item. It returns true only on SDK result 0.
     */
    @JavascriptInterface
    public boolean writeMemory4442(int writeoffset, byte[] data, int area) {
        LogUtil.si(this.getClass(), "writeMemory4442  writeoffset:" + writeoffset + " area:" + area + " writedata:" + BCDHelper.hex2DebugHexString(data, data.length));
        // Data of 256 bytes or more is refused; 255 is the longest write accepted.
        if (data.length >= (256)) {
            LogUtil.si(this.getClass(), "readMemory4442 error，Write data length can't more than 256 bytes");
            return false;
        }
        PosByteArray rep = new PosByteArray();
        byte[] apduCmd = new byte[1024];
        int offset = 0;
        byte[] d1 = new byte[1];
        d1[0] = 0x07;
        offset = AppUtil.TLVAppend((short) 0x0010, d1, 0, apduCmd, offset, d1.length);

        byte[] d2 = new byte[1];
        d2[0] = 0x03;
        offset = AppUtil.TLVAppend((short) 0x0011, d2, 0, apduCmd, offset, d2.length);


        byte[] d3 = new byte[1];
        d3[0] = (byte) area;
        offset = AppUtil.TLVAppend((short) 0x0012, d3, 0, apduCmd, offset, d3.length);


        byte[] d4 = new byte[1];
        // As in readMemory4442, only the low 8 bits of writeoffset are sent.
        d4[0] = (byte) writeoffset;
        offset = AppUtil.TLVAppend((short) 0x0015, d4, 0, apduCmd, offset, d4.length);


        byte[] d5 = new byte[data.length];
        System.arraycopy(data, 0, d5, 0, data.length);
        offset = AppUtil.TLVAppend((short) 0x0017, d5, 0, apduCmd, offset, d5.length);

        LogUtil.si(this.getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(apduCmd, offset));
        byte[] cmd = new byte[offset];
        System.arraycopy(apduCmd, 0, cmd, 0, offset);
        int ret = cardManager.MemoryCardTransmitCmd(cmd, rep);
        LogUtil.si(this.getClass(), "MemoryCardTransmitCmd = " + ret);
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Sends only the two header items, with 0x0011=0x06. It returns the first response byte on
     * success and -1 on a nonzero SDK result.
     */
    @JavascriptInterface
    public int pacMemory4442() {
        LogUtil.si(this.getClass(), "pacMemory4442:");

        PosByteArray rep = new PosByteArray();
        byte[] apduCmd = new byte[1024];
        int offset = 0;
        byte[] d1 = new byte[1];
        d1[0] = 0x07;
        offset = AppUtil.TLVAppend((short) 0x0010, d1, 0, apduCmd, offset, d1.length);

        byte[] d2 = new byte[1];
        d2[0] = 0x06;
        offset = AppUtil.TLVAppend((short) 0x0011, d2, 0, apduCmd, offset, d2.length);

        LogUtil.si(this.getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(apduCmd, offset));

        byte[] cmd = new byte[offset];
        System.arraycopy(apduCmd, 0, cmd, 0, offset);
        int ret = cardManager.MemoryCardTransmitCmd(cmd, rep);
        LogUtil.si(this.getClass(), "MemoryCardTransmitCmd = " + ret);
        if (ret == 0) {
            // rep.buffer[0] is a signed byte widened to int, so response values 0x80..0xFF come
            // back negative.
            return rep.buffer[0];
        } else {
            return -1;
        }
    }

    /**
     * Sends a fixed five-byte command over the SidCard channel and returns the response object, or
     * null on a nonzero result.
     */
    @JavascriptInterface
    private PosByteArray setApduTime() {
        LogUtil.si(this.getClass(), "setApduTime:");

        PosByteArray rep = new PosByteArray();

        byte[] cmd = new byte[5];
        cmd[0] = 0x67;
        cmd[1] = 0x03;
        cmd[2] = 0x1F;
        cmd[3] = (byte) 0xFE;
        cmd[4] = 0x00;
        LogUtil.si(this.getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(cmd, cmd.length));
        int ret = cardManager.SidCardTransmitCmd(cmd, rep);

        LogUtil.si(this.getClass(), "SidCardTransmitCmd = " + ret);
        if (ret == 0) {
            return rep;
        } else {
            return null;
        }
    }


    /**
     * Resets the currently open card through the SDK and returns its code.
     */
    @JavascriptInterface
    public int resetCard() {
        return cardManager.resetCard();
    }


    /**
     * Unregisters the shared event listener before closing, so events from a detect that was
     * pending are no longer delivered to this class. Every open method outside the
     * NotCloseOtherCard group starts here, and the close result is returned.
     */
    @JavascriptInterface
    public int removeCard() {
        cardManager.unregisterListener(listener);
        return cardManager.close();
    }

    /**
     * Checks for a card by closing any session, opening type 3 on slot 0 and detecting with
     * timeout 0. A detectCard result of 1 or more counts as inserted, and 0 or a negative value as
     * not. The manager is left open under the "cpu" label, and the RF registers are not restored
     * here.
     */
    @JavascriptInterface
    public boolean isCardInster() {
        LogUtil.si(this.getClass(), "isCardInster");
        removeCard();
        Bundle bOpen = new Bundle();
        bOpen.putInt("icccard-slot", 0);
        int ret = cardManager.open(3, bOpen);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bDetect = new Bundle();
        bDetect.putInt("icccard-reset-after-detect", 0);
        bDetect.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bDetect, 0);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "cpu";
        if (ret >= 1) {
            isCardInster = true;
        } else {
            isCardInster = false;
        }
        return isCardInster;
    }

    /**
     * Writes the two values under sub-key 0x27 of tags 0x3D and 0x3E, the locations the
     * constructor reads, so passing the stored defaults puts those two registers back. Writes made
     * elsewhere to 0x3F or (0x3E, 0x26) are not touched.
     */
    @JavascriptInterface
    public void setRFRegister(int rfRegisterA, int rfRegisterB) {
        accessoryManager.setRFRegister(0x3D, 0x27, rfRegisterA);
        accessoryManager.setRFRegister(0x3E, 0x27, rfRegisterB);
    }

    /**
     * Replaces the card-manager parameters with the given object. Pair it with getParams to change
     * one setting without losing the others.
     */
    @JavascriptInterface
    public void setParams(PosCardManager.Parameters parameters) {
        cardManager.setParameters(parameters);
    }

    @JavascriptInterface
    public PosCardManager.Parameters getParams() {
        return cardManager.getParameters();
    }

    /**
     * 其它异步结果回调
     */
    private PosCardManager.EventListener listener = new PosCardManager.EventListener() {

        // Acts once per detect: it restores the RF registers, unregisters itself before calling
        // back, then hands cardType to callbacklistener. That is whichever OnDetectListener the
        // most recent asynchronous open stored.
        @Override
        public void onCardDetected(PosCardManager manager, int cardType) {
            setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
            LogUtil.si(getClass(), "onCardDetected =  " + cardType);
            cardManager.unregisterListener(listener);
            LogUtil.si(getClass(), "Return find card results");
            callbacklistener.onSuccess(cardType);
        }

        @Override
        public void onError(PosCardManager manager, int errorType, int errorCode) {
            setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
            LogUtil.si(getClass(), "onError =  " + errorType + " " + errorCode);
            cardManager.unregisterListener(listener);
            // error type 1 is a detect timeout
            if (errorType == 1) {
                callbacklistener.onError(errorType, "Find card timeout");
            } else {
                callbacklistener.onError(errorType, "Find card error");
            }
        }

        // Info events are only logged. This handler does not unregister, so the listener stays
        // registered after an info event.
        @Override
        public void onInfo(PosCardManager manager, int infoType, int param) {
            LogUtil.si(getClass(), "onInfo =  " + infoType + " " + param);
        }
    };


}
