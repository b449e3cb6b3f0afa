/*
 * Asks a server whether a newer app version exists, then downloads the APK in the background and
 * hands it to the system installer. brtCheckUpdate sends the installed version name and code. It
 * stores any newer VersionInfo in the versionInfo field and in VersionStore, then either passes it
 * to the caller's callback or shows a confirmation dialog. downloadApk starts a DownloadThread
 * that streams the file to FILE_PATH. The thread posts progress, finish and error messages to
 * downloadHandler, which updates one notification for non-forced updates. When the stream ends,
 * the thread starts the installer. versionInfo must be set by brtCheckUpdate or mockUpdate before
 * downloadApk, because the thread and the handler both read it.
 */
package com.priberix.printassistant.update;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.priberix.printassistant.AppContextHolder;
import com.priberix.printassistant.R;
import com.priberix.printassistant.base.BaseActivity2;
import com.priberix.printassistant.manager.VersionStore;
import com.priberix.printassistant.network.ApiManager;
import com.priberix.printassistant.network.ApiRequest;
import com.priberix.printassistant.network.DataCallback;
import com.priberix.printassistant.network.ApiData.VersionApi;
import com.priberix.printassistant.network.params.VersionCheckParams;
import com.priberix.printassistant.util.Logger;
import com.priberix.printassistant.util.ViewUtils;
import com.priberix.printassistant.view.dialog.CheckUpdateNewDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionCheckManager implements Serializable {

    private static final long serialVersionUID = -3255033377587981817L;

    /**
     * Created once in the constructor and reused by downloadHandler, which always posts under id
     * 1111 so each update replaces the same notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * A fixed name, so every download overwrites the file left by the one before it.
     */
    public static final String APK_NAME = "printassistant.apk";
    private static final String fileSeparator = File.separator;
    // The app's private folder, which no other app can write; the installer reads the APK through installApk.
    public static final String FILE_PATH = AppContextHolder.getContext().getFilesDir() + fileSeparator + "apk" + fileSeparator;

    /**
     * Static, so it is shared by every instance. downloadApk sets it to true; it is cleared when
     * the stream ends or when the catch or the close step fails.
     */
    public static boolean isBackDownloading = false;

    /**
     * Codes for Message.what in downloadHandler; only DOWNLOAD carries a value, an Integer percent
     * in obj.
     */
    public static final int DOWNLOAD = 1;
    public static final int DOWNLOAD_FINISH = 2;
    public static final int DOWNLOAD_ERROR = 3;

    /**
     * Written only by mockUpdate and by a successful brtCheckUpdate. DownloadThread takes the URL
     * from it, and downloadHandler takes the title and forced flag.
     */
    private VersionInfo versionInfo;

    /**
     * Replaced by a new dialog on each showConfirmDialog call.
     */
    private CheckUpdateNewDialog updateDialog;
    private BaseActivity2 baseActivity;

    /**
     * The activity supplies the dialogs, strings, short messages and the notification service used
     * throughout.
     */
    public VersionCheckManager(BaseActivity2 baseActivity) {
        this.baseActivity = baseActivity;
        initNotification(baseActivity);
    }

    /**
     * Runs the same store-then-callback-or-dialog path as brtCheckUpdate, but with a fixed
     * non-forced VersionInfo and no network call. That VersionInfo has no download path, so a
     * later downloadApk finds no URL to read.
     */
    public void mockUpdate(UpdateCallback callback) {
        final VersionInfo versionInfo = new VersionInfo();
        versionInfo.setForcedUpdate(false);
        versionInfo.setVersion("2");
        versionInfo.setVersionName("2.0");
        versionInfo.setPlatform("ANDROID");
        versionInfo.setInfo("1.tom改了一个bug\n2.tom改bug引起另外一个bug\n3.tom被开除了");
        this.versionInfo = versionInfo;

        VersionStore.saveVersion(versionInfo);

        // With a callback, the caller decides what to show; without one, this manager shows its
        // own dialog.
        if (callback != null) {
            callback.onResult(versionInfo, true);
        } else {
            showConfirmDialog(versionInfo, new CheckUpdateNewDialog.Listener() {
                @Override
                public void onConfirm() {

                }

                @Override
                public void onCancel() {
                    if (callback != null) {
                        callback.onResult(null, false);
                    }
                }
            });
        }
    }

    /**
     * Sends the installed version name, version code and platform "0" asynchronously; the outcome
     * arrives later in the DataCallback, not as a return value.
     */
    public void brtCheckUpdate(final UpdateCallback callback) {
        VersionCheckParams requestStoreParams = new VersionCheckParams();
        requestStoreParams.setVersionName(ViewUtils.getAppVersionName(baseActivity));
        requestStoreParams.setPlatform("0");
        requestStoreParams.setVersionCode(ViewUtils.getAppVersionCode(baseActivity));
        ApiManager.getInstance(baseActivity).sendAsync(new ApiRequest(baseActivity,
            VersionApi.checkUpdateUrl, BrtVersionInfoCheck.class, VersionApi.createCheckUpdateRequest(requestStoreParams), new DataCallback<BrtVersionInfoCheck>() {
                @Override
                public void onSuccess(BrtVersionInfoCheck result) {
                    // Any missing part counts as "no update". For example, a reply with hasUpdate
                    // true but no versionInfo still reports (null, false).
                    if (result == null || result.getHasUpdate() == null || result.getVersionInfo() == null
                            || !result.getHasUpdate()) {
                        if (callback != null) {
                            callback.onResult(null, false);
                        }
                        return;
                    }
                    // Kept in the field so that a later downloadApk fetches this version.
                    versionInfo = result.getVersionInfo();

                    // Persisted before the callback runs, so the stored version is already current
                    // when the caller reacts.
                    VersionStore.saveVersion(versionInfo);

                    if (callback != null) {
                        callback.onResult(versionInfo, true);
                    } else {
                        showConfirmDialog(result.getVersionInfo(), new CheckUpdateNewDialog.Listener() {
                            @Override
                            public void onConfirm() {

                            }

                            @Override
                            public void onCancel() {
                                if (callback != null) {
                                    callback.onResult(null, false);
                                }
                            }
                        });
                    }


                }

                @Override
                public void onFailure(String errorMessage, int errorCode) {
                    // Failures are only logged and then reported exactly like "no update", so the
                    // callback cannot tell an error from an up-to-date app.
                    Log.e("VersionCheckManager", errorMessage);
                    if (callback != null) {
                        callback.onResult(null, false);
                    }
                }
            }));
    }

    /**
     * Builds a new dialog on every call. setCancelable(false) means the user has to answer through
     * the listener's buttons.
     */
    public void showConfirmDialog(VersionInfo versionInfo, CheckUpdateNewDialog.Listener listener) {
        updateDialog = new CheckUpdateNewDialog();
        updateDialog.setup(baseActivity, versionInfo, listener);
        updateDialog.setCancelable(false);
        updateDialog.setRetainInstance(true);
        updateDialog.show(baseActivity);
    }

    /**
     * Returns at once; the progress, the result and the install all happen later on DownloadThread
     * and downloadHandler.
     */
    public void downloadApk() {
        baseActivity.showMessage(R.string.update_start_downloading, 2000);
        isBackDownloading = true;
        new DownloadThread().start();
    }

    /**
     * Does nothing if the file is missing. It is called from DownloadThread after the finish
     * message has been queued.
     */
    private void installApk() {
        File apkFile = new File(FILE_PATH, APK_NAME);
        Logger.debug("VersionCheckManager", "installApk: " + apkFile.getPath());
        if (apkFile.exists()) {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            // Needed because the activity is started from the application context, not from an
            // activity.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri apkUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Android 7+ refuses file links: the manifest's FileProvider lends the installer read access.
                apkUri = FileProvider.getUriForFile(AppContextHolder.getContext(), AppContextHolder.getContext().getPackageName() + ".fileprovider", apkFile);
                // Without this grant, the installer cannot open the content URI made by
                // FileProvider.
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // Older installers read file links only: the APK and its folder are opened for reading, not writing.
                apkFile.setReadable(true, false);
                apkFile.getParentFile().setExecutable(true, false);
                apkUri = Uri.parse("file://" + apkFile.toString());
            }
            // The APK MIME type routes the intent to the system package installer.
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            AppContextHolder.getContext().startActivity(installIntent);
        }
    }

    /**
     * A Handler built with no Looper binds to the thread that creates this manager, so
     * handleMessage runs there while DownloadThread only posts to it.
     */
    @SuppressLint("HandlerLeak")
    Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD:
                    // Forced updates show no notification; only non-forced ones show progress.
                    if (!versionInfo.getForcedUpdate()) {
                        int progress = (Integer) msg.obj;
                        // The maximum of 100 matches the whole-number percent that DownloadThread
                        // computes.
                        notificationBuilder.setProgress(100, progress, false);
                        notificationBuilder.setContentTitle(baseActivity.getString(R.string.update_download_new_version_title) + versionInfo.getVersionName());
                        notificationBuilder.setContentText(progress + "%");
                        notificationManager.notify(1111, notificationBuilder.build());
                    }
                    break;
                case DOWNLOAD_FINISH:

                    if (!versionInfo.getForcedUpdate()) {
                        notificationBuilder.setContentTitle(baseActivity.getString(R.string.update_download_new_version_title) + versionInfo.getVersionName());
                        notificationBuilder.setContentText("100%");
                        notificationManager.notify(1111, notificationBuilder.build());
                        // The final text is posted and then the notification is removed right
                        // away, so it does not stay in the shade.
                        notificationManager.cancel(1111);
                    }
                    break;
                case DOWNLOAD_ERROR:
                    // Here versionInfo is also checked for null, because DOWNLOAD_ERROR can come
                    // from the catch step.
                    if (versionInfo != null && !versionInfo.getForcedUpdate()) {
                        notificationBuilder.setContentTitle(baseActivity.getString(R.string.update_download_new_version_title)
                                + versionInfo.getVersionName());
                        notificationBuilder.setContentText(baseActivity.getString(R.string.update_download_error));
                        notificationManager.notify(1111, notificationBuilder.build());
                        notificationManager.cancel(1111);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The starting title and text stay in place until the first DOWNLOAD message replaces them.
     */
    private void initNotification(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentTitle(context.getString(R.string.update_download_new_version_title))
                .setContentText(context.getString(R.string.update_start_downloading)).setSmallIcon(R.mipmap.icon);
    }

    private class DownloadThread extends Thread {

        @Override
        public void run() {
            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;
            try {
                // The download runs only while external storage is mounted, even though FILE_PATH
                // is in the app's own files folder. If it is not mounted, nothing is downloaded
                // and no message is sent.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    int count = 0;
                    int status = 0;
                    int length = 0;
                    URL url = new URL(versionInfo.getDownloadPath());
                    connection = (HttpURLConnection) url.openConnection();
                    // A connect or read that takes longer than 6 seconds throws, and the catch
                    // step handles it.
                    connection.setConnectTimeout(6000);
                    connection.setReadTimeout(6000);
                    connection.connect();
                    // HttpURLConnection returns -1 here when the server sends no Content-Length.
                    length = connection.getContentLength();
                    input = connection.getInputStream();
                    File _file = new File(FILE_PATH);
                    // The apk folder is created on the first download.
                    if (!_file.exists()) {
                        _file.mkdirs();
                        _file.setWritable(true);
                    }
                    File file = new File(FILE_PATH, APK_NAME);
                    output = new FileOutputStream(file);
                    byte temp[] = new byte[1024];
                    int numread;
                    do {
                        numread = input.read(temp);
                        // read returns -1 at the end of the stream, which is the only way out of
                        // the loop.
                        if (numread == -1) {
                            break;
                        }
                        count += numread;
                        // Example: with length 2048, after two 1024-byte reads count is 2048, so
                        // progress is (2048/2048)*100 = 100. After the first read it is 50.
                        int progress = (int) (((float) count / length) * 100);
                        // A message is sent only when the whole percent changes, so a correct
                        // length gives at most 100 progress messages whatever the file size.
                        if (status != progress) {
                            Message msg = downloadHandler.obtainMessage(DOWNLOAD);
                            msg.obj = progress;
                            msg.sendToTarget();
                            status = progress;
                        }
                        output.write(temp, 0, numread);
                    } while (true);
                    // Reached once the loop breaks. It queues the finish message, clears the flag
                    // and then starts the installer.
                    if (numread <= 0) {
                        Message msg = downloadHandler.obtainMessage(DOWNLOAD_FINISH);
                        msg.obj = 100;
                        msg.sendToTarget();
                        isBackDownloading = false;
                        installApk();
                    }
                    output.close();
                    input.close();
                }
            } catch (Exception e) {
                // Any failure lands here, whether a bad or missing URL, a connection error or an
                // I/O error. It logs the error, clears the flag, tells downloadHandler and shows a
                // short message.
                e.printStackTrace();
                Log.e("VersionCheckManager", "Apk Download Error: " + e.getMessage());
                isBackDownloading = false;
                downloadHandler.sendEmptyMessage(DOWNLOAD_ERROR);
                baseActivity.showMessage(AppContextHolder.getContext().getResources().getString(R.string.update_download_error), 2000);
            } finally {
                // Releases the streams and the connection whether the download finished or failed.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }

                    if (connection != null) {
                        connection.disconnect();
                    }

                } catch (Exception e1) {
                    // A failure while closing is reported like a download error, even after the
                    // installer has been started.
                    Log.e("VersionCheckManager", "Close Resource Error", e1);
                    isBackDownloading = false;
                    downloadHandler.sendEmptyMessage(DOWNLOAD_ERROR);
                    Toast.makeText(AppContextHolder.getContext(), AppContextHolder.getContext().getResources().getString(R.string.update_download_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * hasUpdate is true only when a VersionInfo is passed; every "no update" or failure path
     * passes (null, false).
     */
    public interface UpdateCallback {
        void onResult(VersionInfo versionInfo, boolean hasUpdate);
    }


}
