package com.tormerix.pboc;

import android.content.Intent;
import android.os.RemoteException;

import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;

import java.util.List;

/**
 * 插卡模块回调接口管理类。<br>
 * Insert Card Module Callback Interface Management Class
 * 
 */
public class PbocCallbackHandler {

	/**
	 * 插卡模块回调接口方法返回值，不正常。<br>
	 * Insert card module callback interface method return value is not normal.
	 */
	public static final int onError = 0;

	/**
	 * 插卡模块回调接口方法返回值，检测到卡片插入。<br>
	 * Insert Card Module Callback Interface Method Return Value detects card insertion.
	 */
	public static final int onFindingCard = 1;

	/**
	 * 插卡模块回调接口方法返回值，插卡模块开始启动。<br>
	 * Insert card module callback interface method return value, insert card module starts to start.
	 */
	public static final int onStartPBOC = 2;

	/**
	 * 插卡模块回调接口方法返回值，选择应用请求。<br>
	 * Insert Card Module Callback Interface Method Return Value selects application request.
	 */
	public static final int onSelectApplication = 3;

	/**
	 * 插卡模块回调接口方法返回值，确认证件信息。<br>
	 * Confirm certificate information.
	 */
	public static final int onConfirmCertInfo = 4;

	/**
	 * 插卡模块回调接口方法返回值，确认卡片信息。<br>
	 * Confirm card information.
	 */
	public static final int onConfirmCardInfo = 5;

	/**
	 * 插卡模块回调接口方法返回值，输入密码请求。<br>
	 * Input password request time callback interface.
	 */
	public static final int onRequestInputPIN = 6;

	/**
	 * 插卡模块回调接口方法返回值，请求联机处理。<br>
	 * Online processing request callback interface.
	 */
	public static final int onAARequestOnlineProcess = 7;

	/**
	 * 插卡模块回调接口方法返回值，交易结果处理回调接口。<br>
	 * Trading Results Handling Callback Interface
	 */

	public static final int onTransactionResult = 8;

	/**
	 * 插卡模块回调接口方法返回值，金额请求回调接口。<br>
	 * Amount request callback interface.
	 */

	public static final int onRequestAmount = 9;

	/**
	 * 插卡模块回调接口方法返回值，获取电子现金余额。<br>
	 * Acquire Electronic Cash Balance.
	 */
	public static final int onReadECBalance = 10;

	/**
	 * 插卡模块回调接口方法返回值，获取卡片脱机交易记录。<br>
	 * Obtain offline transaction records of cards.
	 */
	public static final int onReadCardOfflineRecord = 11;

	private static PbocCallbackHandler instence = null;

	/**
	 * Created on the first call and reused after that.
	 */
	public static PbocCallbackHandler getInstence() {
		if (instence == null) {
			instence = new PbocCallbackHandler();
		}
		return instence;
	}

	private OnPBOCListener pboc_callback = null;

	/**
	 * 初始化
	 * 
	 * @param cb
	 *            回调类对象
	 */
	public void initCallBack(OnPBOCListener cb) {
		// Must be called before any notifyResult, or every notification is logged and dropped.
		// Passing null stops delivery the same way.
		pboc_callback = cb;
	}

	public void notifyResult(int type) {
		notifyResult(type, null, null);
	}

	public void notifyResult(int type, Object object) {
		notifyResult(type, object, null);
	}

	/**
	 * 
	 * @param type
	 *            回调类型
	 * @param object1
	 *            提供参数1
	 * @param object2
	 *            提供参数2
	 */
	public void notifyResult(int type, Object object1, Object object2) {
		LogUtil.si(getClass(), "notifyResult:type = " + type);
		// The listener is read once here, so a later initCallBack cannot clear or replace it
		// before the thread below runs.
		final OnPBOCListener pboc_callback = this.pboc_callback;
		if (pboc_callback == null) {
			LogUtil.se(getClass(), new Exception(
					"notifyResult callback listener is null，" + "an error"));
			return;
		}
		// The accepted range 0..11 matches the type constants above, so a new constant needs this
		// bound raised too.
		if (type > 11 || type < 0) {
			LogUtil.se(getClass(), new Exception(
					"notifyResult the type error，an error"));
			return;
		}

		// Each notification runs on its own new thread. The caller never waits on the listener,
		// and two notifications sent in a row may reach it in either order.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// object1 and object2 must hold the types cast below. onFindingCard,
					// onRequestInputPIN and onTransactionResult unbox them, so a null there throws
					// NullPointerException, which the catch does not handle.
					switch (type) {
					case onError:
						// AppUtil.TransEnd runs only for onError, onFindingCard and
						// onTransactionResult, and always before the listener is called.
						AppUtil.TransEnd();
						pboc_callback.onError((Intent) object1);
						break;
					case onFindingCard:
						AppUtil.TransEnd();
						pboc_callback.onFindingCard((int) object1,
								(Intent) object2);
						break;
					case onStartPBOC:
						pboc_callback.onStartPBOC();
						break;
					case onSelectApplication:
						pboc_callback.onSelectApplication((List<String>) object1);
						break;
					case onConfirmCertInfo:
						pboc_callback.onConfirmCertInfo((String) object1,
								(String) object2);
						break;
					case onConfirmCardInfo:
						pboc_callback.onConfirmCardInfo((Intent) object1);
						break;
					case onRequestInputPIN:
						pboc_callback.onRequestInputPIN((boolean) object1,
								(int) object2);
						break;
					case onAARequestOnlineProcess:
						pboc_callback
								.onAARequestOnlineProcess((Intent) object1);
						break;
					case onTransactionResult:
						AppUtil.TransEnd();
						pboc_callback.onTransactionResult((int) object1,
								(Intent) object2);
						break;
					case onRequestAmount:
						pboc_callback.onRequestAmount();
						break;
					case onReadECBalance:
						pboc_callback.onReadECBalance((Intent) object1);
						break;
					case onReadCardOfflineRecord:
						pboc_callback.onReadCardOfflineRecord((Intent) object1);
						break;
					}

				} catch (RemoteException e) {
					// A RemoteException from the listener is only printed, and the caller is not
					// told.
					e.printStackTrace();
				}

			}
		}).start();

	}

}
