/*
 * Runs a background print pipeline: PollThread asks the server for print data every few seconds,
 * enqueuePrintData adds each new command string to a static queue, and PrintThread sends the queue
 * head to the printer every 100 ms when nothing is printing. The printing flag and the queue head
 * link the two threads with the PrintStatusListener callbacks. A send sets printing; onFinish
 * clears it and removes the head; onError clears it, leaves the head and stops PrintThread.
 * serviceRunning and PrintThread's stop flag end the loops on destroy, and bound clients reach the
 * queue and the running state through PollingBinder.
 */
package com.priberix.printassistant.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.tormerix.services.PrinterBinder;
import com.priberix.printassistant.AppContextHolder;
import com.priberix.printassistant.BaseApplication;
import com.priberix.printassistant.R;
import com.priberix.printassistant.busevent.BaseEvent;
import com.priberix.printassistant.model.ListWmsPrintData;
import com.priberix.printassistant.model.WmsPrintData;
import com.priberix.printassistant.network.ApiData;
import com.priberix.printassistant.network.DataCallback;
import com.priberix.printassistant.network.params.QueryDeviceParams;
import com.priberix.printassistant.prefs.PrefsProvider;
import com.priberix.printassistant.printer.ElapsedTimer;
import com.priberix.printassistant.printer.PrintStatusListener;
import com.priberix.printassistant.printer.PrinterUtil;
import com.priberix.printassistant.util.DeviceUtil;
import com.priberix.printassistant.util.Logger;
import com.priberix.printassistant.util.StringUtils;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One instance owns one PollThread and one PrintThread, both inner classes that read this
 * instance's fields, while the queue is static and so outlives instances within the process.
 */
public class PollingService extends Service {

    /**
     * Each instance's own flag, so a recreated service does not keep an old PollThread going.
     * onCreate sets it and onDestroy clears it, which ends PollThread.
     */
    private volatile boolean serviceRunning = false;
    /**
     * Holds command strings that PrintThread reads with a String cast; being static, commands left
     * by a destroyed instance are printed by the next one, and clients that get it from
     * PollingBinder can add to it directly.
     */
    private static ConcurrentLinkedQueue printQueue = new ConcurrentLinkedQueue();
    private PollThread pollThread;
    private PrintThread printThread;
    private PrintStatusListener printListener;
    /**
     * Head last read by PrintThread; it is written only there.
     */
    private String currentCommand;
    /**
     * True from a send until onFinish or onError; while it is true PrintThread sends nothing, so
     * only one command is at the printer at a time.
     */
    private volatile boolean printing;
    /**
     * Poll failures since the last reset; onFailure resets it at 10 and onSuccess leaves it alone,
     * so the failures counted need not be consecutive.
     */
    private int pollFailCount;

    /**
     * Items from the most recent successful poll; each response replaces the list rather than
     * adding to it.
     */
    private List<WmsPrintData> printDataList = new ArrayList<>();
    /**
     * The single binder handed to every client that binds.
     */
    private PollingBinder binder = new PollingBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Logger.debug("PollingService", "PollingService onCreate");
        // Set before PollThread starts, since its loop runs only while this is true and would exit
        // at once otherwise.
        serviceRunning = true;
        initPrintListener();
        if (pollThread == null) {
            pollThread = new PollThread();
            // Seconds between polls: 3 gives Thread.sleep(3000); a poll response with a non-zero
            // pollTime may replace it.
            pollThread.setPollTime(3);
            pollThread.start();
        }
        if(printThread == null){
            printThread = new PrintThread();
            // Seconds between queue checks: (long)(0.1 * 1000) gives a 100 ms sleep.
            printThread.setPrintInterval(0.1);
            printThread.start();
        }

        printThread.setStopped(false);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("PollingService", "PollingService onStartCommand");
        // Asks the system to recreate the service after it is killed, which runs onCreate again
        // and starts new threads over the same static queue.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Clears this app's notifications when the user removes its task, then lets Service do its
        // default handling.
        cancelNotifications();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Lets bound clients read the shared queue and this instance's running flag; adding a command
     * to the returned queue is enough for PrintThread to print it.
     */
    public class PollingBinder extends Binder implements PrintServiceApi {

        @Override
        public ConcurrentLinkedQueue getQueue() {
            return printQueue;
        }

        @Override
        public boolean isRunning() {
            return serviceRunning;
        }
    }

    /**
     * 初始化打印状态监听器
     */
    private void initPrintListener() {
        // Callbacks from PrinterUtil.print; every UI step is posted to the main handler because
        // views may only be touched on the main thread.
        printListener = new PrintStatusListener() {
            @Override
            public void onStart() {
                super.onStart();
                Logger.debug("PollingService", "startPrinting");
                // Repeats what PrintThread set before sending, so printing is true on either path
                // into a print.
                PollingService.this.printing = true;
                BaseApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppContextHolder.getCurrentActivity().showLoading(getString(R.string.pls_wait), false);
                    }
                });
            }

            @Override
            public void onFinish() {
                PollingService.this.printing = false;
                // The head is taken to be the command just printed, because PrintThread only peeks
                // it and sends nothing else while printing is true; without this poll the same
                // command would print again on the next tick.
                printQueue.poll();//队列中移除该成功打印的命令
                Logger.debug("PollingService", "finishPrinting");
                BaseApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppContextHolder.getCurrentActivity().hideLoading();
                    }
                });
                super.onFinish();
            }

            @Override
            public void onError(final int errorCode, final String message) {
                // Leaves the failed command at the head, so it is the first one sent if printing
                // goes on.
                PollingService.this.printing = false;
                Logger.debug("PollingService", "errorPrinting");
                BaseApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppContextHolder.getCurrentActivity().hideLoading();
                        // Three known PrinterBinder codes map to fixed dialog texts; any other
                        // code shows the printer's own message as a long toast.
                        switch (errorCode) {
                            case PrinterBinder.PRINTER_ERROR_OVER_HEAT:
                                AppContextHolder.getCurrentActivity().showErrorDialog(getString(R.string.over_heated));
                                break;
                            case PrinterBinder.PRINTER_ERROR_NO_PAPER:
                                AppContextHolder.getCurrentActivity().showErrorDialog(getString(R.string.no_paper));
                                break;
                            case PrinterBinder.PRINTER_ERROR_OTHER:
                                AppContextHolder.getCurrentActivity().showErrorDialog(getString(R.string.print_error));
                                break;
                            default:
                                AppContextHolder.getCurrentActivity().showToast(message, Toast.LENGTH_LONG);
                                break;
                        }
                    }
                });

                // Ends this instance's PrintThread loop; nothing in this service starts that
                // thread again, so queued commands wait for a new instance's PrintThread.
                printThread.setStopped(true);

                // Posts code 1, the same code pullPrintData posts after ten poll failures.
                EventBus.getDefault().post(new BaseEvent(1));
            }
        };
        printListener.setTimer(new ElapsedTimer());
    }

    /**
     * Each pass requests print data for this device without a notification, then sleeps pollTime
     * seconds; the response handler may change pollTime, and later sleeps use the new value.
     * Example: 3 gives 3000 ms, and a response with pollTime 5 makes later sleeps 5000 ms.
     */
    public class PollThread extends Thread {
        long pollTime;

        public long getPollTime() {
            return pollTime;
        }

        public void setPollTime(long pollTime) {
            this.pollTime = pollTime;
        }

        @Override
        public void run() {
            // Checked once per pass, so after onDestroy the thread may still make one more request
            // and sleep before it exits.
            while (serviceRunning) {
                pollCount++;
                Logger.debug("PollingService", "pollCount = " + pollCount);
                Logger.debug("PollingService", "pollTime = " + pollTime);
                pullPrintData(DeviceUtil.getDeviceId(BaseApplication.getInstance()), false);
                try {
                    Thread.sleep(pollTime * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends at most one command per tick: the queue head, and only when the queue is non-empty and
     * no print is under way.
     */
    public class PrintThread extends Thread {
        double printInterval;
        volatile boolean stopped = false;

        public void setPrintInterval(double printInterval) {
            this.printInterval = printInterval;
        }

        public void setStopped(boolean stopped) {
            this.stopped = stopped;
        }

        @Override
        public void run() {
            // Watches only its own stop flag, which onError and onDestroy set.
            while (!stopped) {
                printCount++;

                Logger.debug("PollingService", "printCount = " + printCount);
                Logger.debug("PollingService", "printQueue size = " + printQueue.size());
                Logger.debug("PollingService", "isPrinting =" + printing);

                if(printQueue != null && !printQueue.isEmpty()){
                    // The head stays in the queue until onFinish removes it, so a failed print
                    // leaves it first in line.
                    currentCommand = (String) printQueue.peek();//获取但不移除队头

                    // A head that StringUtils.isEmpty accepts is not sent, and nothing in this
                    // loop removes it, so the commands behind it wait.
                    if (!printing && !StringUtils.isEmpty(currentCommand)) {
                        // Set before sending, so the next tick 100 ms later does not send the same
                        // head again before onStart runs, and a quick onFinish or onError is kept.
                        printing = true;
                        PrinterUtil.getInstance().print(currentCommand, null, printListener);
                    }
                }

                try {
                    // An interval of 0.1 s gives a 100 ms sleep between ticks.
                    Thread.sleep((long) (printInterval * 1000));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds each polled command that is not already queued, comparing with equals over a full scan
     * of the queue. Example: queue [A] and list [A, B, B] give queue [A, B]. A command that was
     * printed and removed is added again if a later poll returns it. ConcurrentLinkedQueue rejects
     * null, so a null command makes offer throw NullPointerException.
     */
    public void enqueuePrintData() {
        if (printDataList != null && printQueue != null) {
            for (int i = 0; i < printDataList.size(); i++) {
                if(!printQueue.contains(printDataList.get(i).getCommand())) {
                    printQueue.offer(printDataList.get(i).getCommand());//不在队列中的命令加入队尾
                }

                // Logs every item, including ones skipped because they were already queued.
                Logger.debug("PollingService", "add-->" + printDataList.get(i));
                Logger.debug("PollingService", "add-->" + "printQueue.size = " + printQueue.size());
            }
        }
    }

    /**
     * Contract that PollingBinder gives to clients; the queue is a raw type, so callers must put
     * String commands in it, since PrintThread casts each head to String.
     */
    public interface PrintServiceApi {
        ConcurrentLinkedQueue getQueue();

        boolean isRunning();
    }

    /**
     * Pass counters written only by PollThread and by PrintThread respectively, and read only in
     * log lines.
     */
    int pollCount = 0;
    int printCount = 0;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends both loops, so a later instance's threads are the only ones printing the queue.
        serviceRunning = false;
        printThread.setStopped(true);
        Logger.debug("PollingService", "PollingService Destory");
    }

    private void pullPrintData(String realDeviceId, boolean showNotification) {
        // Chooses the API action from the chain-store config: isChainStore() equal to 1 asks for
        // pullPrintData, and any other value asks for partner_pullPrintData; the response is
        // parsed as ListWmsPrintData.
        ApiData.ApiRequestBuilder.execute(this, new QueryDeviceParams(realDeviceId), PrefsProvider.getChainStoreConfig().isChainStore() == 1 ? "pullPrintData" : "partner_pullPrintData", ListWmsPrintData.class, new DataCallback<ListWmsPrintData>() {
            @Override
            public void onSuccess(ListWmsPrintData data) {
                // A null response changes nothing, leaving pollTime, printDataList and the queue
                // as they were.
                if (data != null) {
                    printDataList = data.getPrintDataList();
                    Log.d("PollingService", "pollTimeServer = " + data.getPollTime());
                    // A pollTime of 0 keeps the current period; any other value replaces it, so 5
                    // makes PollThread sleep 5000 ms from then on.
                    if (data.getPollTime() != 0 && pollThread.getPollTime() != data.getPollTime()) {
                        pollThread.setPollTime(data.getPollTime());
                    }

                    // Commands are queued only from a non-empty list; an empty or null list adds
                    // nothing and leaves the queued commands in place.
                    if (printDataList != null && printDataList.size() > 0) {
                        enqueuePrintData();
                    }
                }
            }

            @Override
            public void onFailure(String errorMsg, int errorCode) {
                pollFailCount++;//轮询失败次数

                // Every tenth failure since the last reset posts BaseEvent(1) and restarts the
                // count: failures 1 to 9 are only logged, and the 10th posts the event and logs 0.
                if(pollFailCount>=10){//若轮询失败10次就抛出异常事件
                    pollFailCount = 0;
                    EventBus.getDefault().post(new BaseEvent(1));
                }

                Logger.warn("PollingService", "pollFailTimes = " + pollFailCount);
            }
        }, showNotification);
    }

    /**
     * cancelAll removes every notification this app has posted, not only ones from this service.
     */
    private void cancelNotifications() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * JSON print layout with a top-level spos array; each element gives content, content-type,
     * position and size, and some also give a bold flag.
     */
    private String testTemplateJson = "{\"spos\":[{\"content\":\"365060901\",\"content-type\":\"one-dimension\",\"position\":\"center\",\"size\":\"2\"},{\"bold\":\"1\",\"content\":\"1\",\"content-type\":\"txt\",\"position\":\"right\",\"size\":\"2\"},{\"bold\":\"1\",\"content\":\"送          冷     XX\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"3\"},{\"bold\":\"1\",\"content\":\"送达时间：2017-06-26    重\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"3\"},{\"bold\":\"1\",\"content\":\"          15:26-20:26\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"3\"},{\"content\":\"客户姓名:张三\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"联系电话:13000000000\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"客户地址:示例市 示例区 示例路1号\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"生鲜标品退差:0.0\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"应收:19.12\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"-----------------------------\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"品名\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"国标码    拣货码    单价*数量  金额\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"温层\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"麦可超高温全脂灭菌乳 1L 波兰\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"5901062002719  560141790*2  1580\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"常温\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"\\n\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"三元酸牛奶 原味 180g\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"6921355230550  227813240*1  240\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"冷藏\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"\\n\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"味全乳酸菌 芦荟 435ml\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"6932571031111  378954680*1  680\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"冷藏\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"\\n\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"-----------------------------\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"商品件数:4      \",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"优惠码金额:0.0  \",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"运费券金额:0.0  \",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"运费:0.0        \",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"订单重量:4.31kg\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"-----------------------------\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"示例超市示例路店  \",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"拣货员:ddd\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"打印时间:2017-11-28 18:08:18\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"订购时间:2017-06-26 15:26:56\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"-----------------------------\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"客户签字:null\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"https://www.baidu.com/\",\"content-type\":\"two-dimension\",\"position\":\"center\",\"size\":\"5\"},{\"content\":\"这是公共模板\",\"content-type\":\"txt\",\"position\":\"center\",\"size\":\"2\"},{\"content\":\"扫描二维码开启优质生活\",\"content-type\":\"txt\",\"position\":\"center\",\"size\":\"2\"},{\"content\":\"\\n\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"\\n\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"\\n\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"\\n\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"content\":\"-----------------------------\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"}]}";

    /**
     * The same spos layout, with a bold flag on every element.
     */
    private String printTemplateJson = "{\"spos\":[{\"bold\":\"0\",\"content\":\"459081268\",\"content-type\":\"one-dimension\",\"position\":\"center\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"459081268\",\"content-type\":\"txt\",\"position\":\"center\",\"size\":\"1\"},{\"bold\":\"1\",\"content\":\"98\",\"content-type\":\"txt\",\"position\":\"right\",\"size\":\"2\"},{\"bold\":\"1\",\"content\":\"送                 \",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"3\"},{\"bold\":\"1\",\"content\":\"送达时间：2017-12-18    \",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"1\",\"content\":\"             12:00-12:59\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"客户姓名:李四\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"联系电话:13900000000\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"客户地址:示例市 示例区 示例路2号（示例店）\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"生鲜标品退差:0.0\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"应收:0.0\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"----------------------------------------------------------------------------------\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\" \",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"品名\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"国标码    拣货码    数量  温层\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"[次日达] 长城95出口型干红 750ml\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"6901009905201  161921  1  常温\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"      \\n\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"----------------------------------------------------------------------------------\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\" \",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"商品数量:1    商品件数:1    \",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"订单重量:0.75kg\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"----------------------------------------------------------------------------------\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\" \",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"门店编号:1019 示例店（成都测试-测试员）\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"拣货员: \",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"打印时间:2017-12-18 17:50:43\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"订购时间:2017-12-18 11:45:10\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"----------------------------------------------------------------------------------\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\" \",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"1712181019181085495\",\"content-type\":\"one-dimension\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"1712181019181085495\",\"content-type\":\"txt\",\"position\":\"center\",\"size\":\"1\"},{\"bold\":\"0\",\"content\":\"父单号:459081268\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"客户签字: \",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"https://www.baidu.com/\",\"content-type\":\"two-dimension\",\"position\":\"center\",\"size\":\"5\"},{\"bold\":\"0\",\"content\":\"扫全球好货，享精选生活\",\"content-type\":\"txt\",\"position\":\"center\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"扫描二维码开启优质生活\",\"content-type\":\"txt\",\"position\":\"center\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"小白龙\",\"content-type\":\"txt\",\"position\":\"center\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"      \\n\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"      \\n\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"      \\n\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"      \\n\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"----------------------------------------------------------------------------------\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"      \\n\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"},{\"bold\":\"0\",\"content\":\"      \\n\",\"content-type\":\"txt\",\"position\":\"left\",\"size\":\"2\"}]}";
}
