/*
 * Foreground service that keeps a WebSocket open to the server's demo/websocket endpoint and turns
 * each text message into a rain warning notification plus an alarm sound. onCreate connects, posts
 * the persistent notification and registers a broadcast receiver. On open, the listener sends
 * "011" followed by the stored role id. On closing or failure, scheduleReconnect posts
 * reconnectRunnable on the handler after a growing delay. Listener callbacks run on OkHttp's
 * threads while the receiver and reconnects run on the main thread, so the MediaPlayer is guarded
 * by the service lock and webSocket is shared between them.
 */
package com.example.dengxiaoqing.hydrologyweather.Socekt;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixtanix.bixin.interfaces.RetrofitClient;
import com.ixtanix.bixin.interfaces.SharedStore;
import com.example.dengxiaoqing.hydrologyweather.Activity.MainActivity;
import com.example.dengxiaoqing.hydrologyweather.Activity.liveRainWarningInfoActivity;
import com.example.dengxiaoqing.hydrologyweather.Model.RainWarningModel;
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction;
import com.example.dengxiaoqing.hydrologyweather.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;

import okio.ByteString;

public class SoceketService extends Service {
    WebSocket webSocket;
    int reconnectAttempts = 0;
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    MediaPlayer mediaPlayer = null;
    /**
     * Posted only by scheduleReconnect. onDestroy removes any pending copy so the service does not
     * reconnect after it is gone.
     */
    Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e("WsService", "重连");
            connectWebSocket();
        }
    };
    /**
     * Time label of the last warning that sounded a one-shot alarm. It stays empty until the first
     * such warning, so the first one always plays.
     */
    private String lastWarningTime = "";
    /**
     * Kept so onDestroy unregisters the same instance that registerStopReceiver registered.
     */
    private DataReceiver2 stopReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class WebSocketListener extends okhttp3.WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Gson parse errors and permission errors raised while notifying are caught and
            // printed, so one bad frame does not end this callback. Other exception types are not
            // caught here.
            try {
                showWarning(text);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            Message msg = Message.obtain();
            msg.obj = bytes.utf8();
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Only a socket the service still holds is closed, cleared and reconnected. When the
            // receiver or onDestroy closes the socket, they clear webSocket first, so the closing
            // handshake that follows does not trigger a reconnect.
            if (SoceketService.this.webSocket != null){
                SoceketService.this.webSocket.close(1000,"再见");
                SoceketService.this.webSocket = null;
                scheduleReconnect();
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // Every failure, including one before the socket ever opened, schedules another
            // attempt.
            scheduleReconnect();
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // The socket is stored only once it opens, so until then close requests from the
            // receiver or onDestroy find null and do nothing.
            SoceketService.this.webSocket = webSocket;
            String userId = MyAppliction.getUserRoleId();
            SoceketService.this.webSocket.send("011" + userId);
        }
    }

    //显示警告
    private void showWarning(String msg) {
        // Each text frame is parsed as a single ListBean. A null result, as Gson gives for empty
        // input, only logs and shows nothing.
        RainWarningModel.OBean.ListBean bean = new Gson().fromJson(msg,RainWarningModel.OBean.ListBean.class);
        if (bean != null) {

            Intent intent = new Intent(MyAppliction.appContext, liveRainWarningInfoActivity.class);
            intent.putExtra("info",bean);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so
            // tapping the notification opens the newest warning's details.
            PendingIntent pi = PendingIntent.getActivities(MyAppliction.appContext,0,new Intent[]{intent},PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationManager manager0 = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The fixed id 1 means each new warning replaces the previous one in the shade instead
            // of stacking.
            manager0.notify(1, new NotificationCompat.Builder(MyAppliction.appContext,"消息").setContentTitle("提示").setContentText("您有新的降雨量告警").setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.xd).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.xd)).setAutoCancel(true).setContentIntent(pi).build());
            String value = SharedStore.getString(MyAppliction.appContext, "USERTABLE", "RAINVALUE");
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on, and acquire(5000)
            // releases it by itself after five seconds.
            PowerManager.WakeLock mWakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "SimpleTimer");
            // 点亮屏幕
            mWakelock.acquire(5000);
            // When the stored RAINVALUE is "true", every warning plays the looping alarm.
            // Otherwise a one-shot alarm plays only when the warning's time differs from the last
            // one that sounded. For example, times "10:00", "10:00", "11:00" sound on the first
            // and third message only.
            if ("true".equals(value)){
                playAlarm(true);
            }else {
                if ("".equals(lastWarningTime)) {
                    lastWarningTime = bean.getTimeData();
                    playAlarm(false);
                }else {
                    if (! lastWarningTime.equals(bean.getTimeData())){
                        lastWarningTime = bean.getTimeData();
                        playAlarm(false);
                    }
                }
            }

        } else {
            Log.e("WsService","数据格式不正确");
        }
    }

    //重连
    private void scheduleReconnect() {
        // The attempt count is only ever incremented, so the delays keep growing across the
        // service's lifetime.
        reconnectAttempts++;

        // 重连间隔随重试次数递增(每次加1秒)
        int reconnectInterval = 1000 * reconnectAttempts;

        handler.postDelayed(reconnectRunnable, reconnectInterval);
    }

    //停止播放的广播
    private void registerStopReceiver() {
        stopReceiver = new DataReceiver2();
        IntentFilter intentFilter2 = new IntentFilter();
        // Senders must use this exact action and put a "type" extra, which onReceive reads.
        intentFilter2.addAction("com.example.dengxiaoqing.MyTaskServiceStopVoice");
        registerReceiver(stopReceiver, intentFilter2);
    }

    //停止播放或断开连接
    public class DataReceiver2 extends BroadcastReceiver {

        public DataReceiver2() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A type of "1" stops the alarm and "2" closes the socket. Any other value, or a
                // missing extra, is ignored.
                String type = intent.getStringExtra("type");
                if ("1".equals(type)) {
                    stopAlarm();
                } else if ("2".equals(type)) {
                    if (webSocket != null) {
                        webSocket.close(1000, "再见");
                        webSocket = null;
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
    }




    //启动前台服务
    private void startForegroundNotice() {//动态设置前台服务
        // The tap intent opens MainActivity as a launcher entry in a new task.
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setClass(this, MainActivity.class);
        notificationIntent.setPackage("com.example.sampledev.DemoApp");
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); //设置启动模式
        PendingIntent pendingIntent = PendingIntent.getActivities(MyAppliction.appContext, 0, new Intent[]{notificationIntent}, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent intentStop = new Intent();
        intentStop.setAction("com.example.sampledev.Demo.Main.MyTaskServiceStop");
        intentStop.putExtra("type", "5");
        // FLAG_ONE_SHOT lets the delete broadcast fire at most once.
        PendingIntent pendingAction = PendingIntent.getBroadcast(this, 0, intentStop, PendingIntent.FLAG_ONE_SHOT);//用于发送广播
        Notification notification;
        String channelId = "fore_serviceGT";
        // From Android O a notification needs an existing channel, so one is created first.
        // Without a NotificationManager the method returns before startForeground is reached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String appName = "河谷天气助手";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager1 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager1 == null)
                return;
            notificationManager1.createNotificationChannel(notificationChannel);
            notification = new NotificationCompat.Builder(this, channelId).setContentTitle(appName).setContentIntent(pendingIntent).setContentText("欢迎使用河谷天气助手").setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.xd).setDeleteIntent(pendingAction).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.xd)).build();
            // Id 17 differs from the warning id 1, so warnings never replace the foreground
            // notice.
            startForeground(17, notification);
        } else {
            // Before Android O channels do not exist and the channel id is ignored, so an empty
            // one is passed.
            notification = new NotificationCompat.Builder(MyAppliction.appContext, "").setContentTitle("河谷天气助手").setGroup("com.example.sampledev.DemoApp").setContentText("欢迎使用河谷天气助手").setContentIntent(pendingIntent).setDeleteIntent(pendingAction).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.xd).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.xd)).setAutoCancel(true).build();
            startForeground(17, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化代码(只需要在服务创建时初始化一次即可)
        connectWebSocket();
        // onCreate runs once per service instance, so repeated start requests do not open extra
        // sockets or register extra receivers.
        startForegroundNotice();
        registerStopReceiver();
    }

    @Override
    public void onDestroy() {
        // The receiver goes first so no stop broadcast arrives mid-teardown. The pending reconnect
        // is removed before the socket closes, so nothing reopens the connection. The sound is
        // released last.
        unregisterReceiver(stopReceiver);
        handler.removeCallbacks(reconnectRunnable);
        if (webSocket != null) {
            webSocket.close(1000, "再见");
            webSocket = null;
        }
        stopAlarm();
        super.onDestroy();
    }

    // Under the same lock as playAlarm, which the socket's thread calls.
    private synchronized void stopAlarm() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    public synchronized void playAlarm(Boolean isLoop) {
        // Each call starts a fresh player. An existing one is stopped and released first, so a new
        // warning restarts the sound from the beginning with the new looping mode.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.weather_warnning);
            try {
                mediaPlayer.setLooping(isLoop);
                mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer.start();
        } else {
            stopAlarm();
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.weather_warnning);
            try {
                mediaPlayer.setLooping(isLoop);
                mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer.start();
        }
    }


    public void connectWebSocket() {
        OkHttpClient client;

            client = new OkHttpClient();
        // The URL is serverRoot() plus "demo/websocket". The client is rebuilt with a three-minute
        // read timeout before the socket is opened.
        Request request = new Request.Builder().url(RetrofitClient.serverRoot() + "demo/websocket").build();
        client = client.newBuilder().readTimeout(3, TimeUnit.MINUTES).build();
        WebSocketListener listener = new WebSocketListener();
        // The returned socket is not kept here; webSocket is set only in onOpen.
        client.newWebSocket(request, listener);
        client.dispatcher().executorService().shutdown();
    }


}
