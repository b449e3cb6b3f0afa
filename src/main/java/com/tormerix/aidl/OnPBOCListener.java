/*
 * Callbacks of one PBOC card transaction, covering card search, application selection, certificate
 * and card confirmation, PIN and amount requests, online processing, EC balance, offline records
 * and the result. Intent arguments carry their data as extras, and every method may throw
 * RemoteException.
 */
package com.tormerix.aidl;

import android.content.Intent;
import android.os.RemoteException;

import java.util.List;

/** Callbacks of a PBOC transaction, delivered by PbocCallbackHandler. */
public interface OnPBOCListener {
	void onError(Intent result) throws RemoteException;

	void onFindingCard(int cardType, Intent data) throws RemoteException;

	void onStartPBOC() throws RemoteException;

	void onSelectApplication(List<String> appList) throws RemoteException;

	void onConfirmCertInfo(String certType, String certInfo) throws RemoteException;

	void onConfirmCardInfo(Intent info) throws RemoteException;

	void onRequestInputPIN(boolean isOnlinePin, int retryTimes) throws RemoteException;

	void onAARequestOnlineProcess(Intent cardInfo) throws RemoteException;

	void onTransactionResult(int result, Intent data) throws RemoteException;

	void onRequestAmount() throws RemoteException;

	void onReadECBalance(Intent ecBalance) throws RemoteException;

	void onReadCardOfflineRecord(Intent contents) throws RemoteException;
}
