/*
 * Turns each connectivity broadcast it receives into a BaseEvent with code 2 on the default
 * EventBus, so subscribers hear of a network change. The event carries no network details and is
 * posted whatever the active network is.
 */
package com.priberix.printassistant.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priberix.printassistant.busevent.BaseEvent;
import de.greenrobot.event.EventBus;

public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // 发出网络状态改变事件
        EventBus.getDefault().post(new BaseEvent(2));
    }
}
