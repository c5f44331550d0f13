/*
 * Keeps the socket connections of HYConnectPool alive and pruned, as a lazily created singleton
 * that is also its own TimerTask. A background thread polls every pooled connection's selector
 * about every 100 ms and dispatches ready keys; the timer job sends heartbeats, times out receive
 * tasks and retires connections. Connections that go bad are only marked trash here, and
 * HYConnectPool.checkConnect acts on them. The volatile cancel flag is shared between close and
 * the polling thread.
 */
package com.j1.wireless.sender;

import com.j1.healthcare.patient.utils.Constants;
import com.j1.pb.model.HYSystem;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYBusinessController;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.sender.network.HYConnect;
import com.j1.wireless.sender.network.HYConnectPool;
import com.j1.wireless.sender.network.HYConnectStatus;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.util.LogUtils;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HYKeepAliveManager extends TimerTask {

    private static HYKeepAliveManager instance = null;
    /**
     * Read by the polling thread on each pass; close sets it to end the loop.
     */
    private volatile boolean cancel = false;
    /**
     * Created by the polling thread on its first pass, not by the constructor.
     */
    Timer timer = null;
    private Thread keepAliveThread = null;

    /**
     * Starts the polling thread, which also creates the timer, before the first heartbeat is
     * queued.
     */
    public HYKeepAliveManager() {

        _init();
        sendKeep();
    }

    /**
     * The loop stops only after its current pass, since the flag is checked once per iteration.
     */
    public synchronized void close() {
        cancel = true;
        if (timer != null) {
            timer.cancel();
        }

        disconnect();
    }

    /**
     * Queues a KeepLiveRequest with token 1. A receive task under the same token is registered
     * with the business controller before the send is queued, so a waiting task exists when the
     * reply arrives.
     */
    private void sendKeep() {

        // 发送保持连接心跳
        HYSenderTask task = new HYSenderTask();

        HYSystem.KeepLiveRequest.Builder builder = HYSystem.KeepLiveRequest.newBuilder();
        builder.setStatus(1);
        HYSystem.KeepLiveRequest request = builder.build();

        // 封装数据请求
        HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(request);

        task.setRequestEntity(requestEntity);

        task.setToken(1);

        requestEntity.packet.token = 1;

        // 接受的任务
        HYReceiveTask receiveTask = new HYReceiveTask();
        receiveTask.token = task.getToken();

        HYBusinessController.shareInstance().addTask(receiveTask);

        // 添加心跳任务
        HYSenderQueue.shareInstance().executeSenderTask(task);
    }

    /**
     * Disconnects every pooled connection and clears the device token and the pool's
     * isSendDeviceInfo flag. It then runs the pool's trash check.
     */
    public synchronized void disconnect() {
        List<HYConnect> list = HYConnectPool.shareInstance().getAllConnect();

        for (HYConnect sock : list) {
            sock.disconnect();
        }

        HYUserSessionCacheBean.shareInstance().deviceToken = null;
        HYConnectPool.shareInstance().isSendDeviceInfo = false;

        checkTrashConnect();
    }

    public void _init() {
        final HYKeepAliveManager manager = this;
        keepAliveThread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (timer == null) {
                    manager._initTimer();
                }

                // Each pass sleeps 100 ms and then looks at each connection that is not already
                // trash.
                while (cancel == false) {

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    List<HYConnect> list = HYConnectPool.shareInstance().getAllConnect();

                    for (HYConnect sockConnect : list) {
                        if (sockConnect.getStatus() == HYConnectStatus.trash)
                            continue;

                        // A connection still reading with nothing received for more than 46080 ms
                        // is marked trash.
                        if ((System.currentTimeMillis() -sockConnect.receiveUseTime > 46080L)
                                && sockConnect.getReadStatus() == HYConnectStatus.reading) {
                            sockConnect.setStatus(HYConnectStatus.trash);
                            continue;
                        }

                        // Only idle connections are polled; any other read state is logged and
                        // skipped.
                        if (sockConnect.getReadStatus() != HYConnectStatus.idle) {
                            LogUtils.d(String.format("SENDER KEEPALIVE readStat: %d status: %d channel: %s", sockConnect.getReadStatus(), sockConnect.getStatus(), sockConnect.changChannel));
                            continue;
                        }

                        try {

                            if (sockConnect.changChannel.isConnected() == false) {
                                sockConnect.setStatus(HYConnectStatus.trash);
                                continue;
                            }

                            // selectNow does not block, so a connection with no ready keys costs
                            // one quick check per pass.
                            int selectedCount = sockConnect.sel.selectNow();
                            if (selectedCount > 0) {
                                Iterator<SelectionKey> it = sockConnect.sel.selectedKeys().iterator();
                                while (it.hasNext()) {

                                    SelectionKey key = it.next();
                                    sockConnect.executeSelectKey(key);

                                    try {
                                        // Each handled key is removed from the selected set so it
                                        // is not dispatched again on the next pass. If removal
                                        // throws, the connection is marked trash.
                                        it.remove();
                                    } catch (Exception e) {
                                        sockConnect.setStatus(HYConnectStatus.trash);
                                    }

                                }
                            }

                        } catch (IOException e) {
                            sockConnect.setStatus(HYConnectStatus.trash);
                        }

                    }
                }
            }
        });
        keepAliveThread.start();
    }

    public void _initTimer() {
        timer = new Timer();
        // Fixed-delay schedule: the first run is 10 s after this call, and each later run is 30 s
        // after the previous one started.
        timer.schedule(this, 10000, 30 * 1000);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance, which starts one
     * polling thread.
     */
    public static synchronized HYKeepAliveManager shareInstance() {
        if (instance != null)
            return instance;
        instance = new HYKeepAliveManager();

        return instance;
    }

    /**
     * Runs each timer tick. It sends a heartbeat when no connection is idle, times out stale
     * receive tasks, marks long-idle connections as trash, has the pool handle trash, and then
     * sends keep-alives on the idle connections that remain.
     */
    @Override
    public void run() {
        {
            if (HYConnectPool.shareInstance().getAllIdleConnect().size() == 0) {
                sendKeep();
            }

            checkReceiveTask();
            checkExpiredConnect();
            checkTrashConnect();
            checkKeepAlive();
        }
    }

    public void checkExpiredConnect() {
        List<HYConnect> all = HYConnectPool.shareInstance().getAllConnect();

        // A pool holding exactly one connection is left alone, so that connection is never retired
        // for idleness.
        if (all.size() == 1)
            return;

        for (HYConnect c : all) {
            LogUtils.d(String.format("socket: %s, readStatus: %d", c, c.getReadStatus()));
            if (System.currentTimeMillis() - c.lastUseTime >= Constants.CONNECTION_IDLE_TIME_OUT && c.status == HYConnectStatus.idle) {
                c.setStatus(HYConnectStatus.trash);
            }
        }
    }

    public void checkTrashConnect() {
        HYConnectPool.shareInstance().checkConnect();
    }

    /**
     * Any idle connection unused for more than 60000 ms is switched to runingKeepAlive, which
     * stops it being treated as idle, and a keep-alive is sent on it.
     */
    public void checkKeepAlive() {
        List<HYConnect> connects = HYConnectPool.shareInstance().getAllIdleConnect();

        for (HYConnect sock : connects) {
            if (System.currentTimeMillis() - sock.lastUseTime > 60000) {
                sock.setStatus(HYConnectStatus.runingKeepAlive);
                HYKeepAlive keepAlive = new HYKeepAlive();
                keepAlive.connect = sock;
                keepAlive.send();
            }
        }
    }

    /**
     * Timed-out tasks that are not in the running state are first gathered into a separate list.
     * Only after the map iteration has finished does each one that is not cancelled get marked as
     * a network error, delivered through receiveTask, and have its thread cancelled by token.
     */
    public void checkReceiveTask() {
        List<HYReceiveTask> expiredTasks = new ArrayList<HYReceiveTask>();
        Iterator<Map.Entry<Integer, HYReceiveTask>> iterator = HYBusinessController.shareInstance().tasks.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Integer, HYReceiveTask> entry = iterator.next();
            HYReceiveTask task = entry.getValue();

            if (task.getState() != HYTaskState.TaskStateRuning && entry.getValue().isTimeout()) {
                expiredTasks.add(task);
            }
        }

        for (HYReceiveTask task : expiredTasks) {

            if (!task.isTaskCancel) {

                task.responseEntity.isError = true;
                task.responseEntity.errorTitle = "网络错误";
                task.responseEntity.errorInfo = "数据连接超时";
                HYBusinessController.shareInstance().receiveTask(task);
                HYBusinessController.shareInstance().setThreadCancel(task.token);
            }
        }
    }
}
