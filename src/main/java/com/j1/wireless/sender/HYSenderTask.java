/*
 * Runnable that sends one request entity over a pooled connection and handles retries on failure.
 * run takes a connection from HYConnectPool, registers itself on it, serializes requestEntity and
 * sends the bytes; a successful send marks the connection idle, and a failed one marks it trash.
 * Any failure goes through errorResponse, which shares the reconnect counter with every retry
 * because the same object is resubmitted to HYSenderQueue. When the retries run out, the receive
 * task gets error text and is handed to HYBusinessController unless it was cancelled. Cancellation
 * is looked up by token in HYBusinessController, except for senderType 2.
 */
package com.j1.wireless.sender;

import com.j1.wireless.Business.HYBusinessController;
import com.j1.wireless.Business.HYPacket;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.sender.network.HYConnect;
import com.j1.wireless.sender.network.HYConnectPool;
import com.j1.wireless.sender.network.HYConnectStatus;
import com.lidroid.xutils.util.LogUtils;

public class HYSenderTask
        implements Runnable
{
    /**
     * A value of 2 makes isTaskCancel always return false, so such a task is sent even if its
     * token was cancelled; any other value defers to the controller.
     */
    public int senderType = 1;
    /**
     * When this is null, errorResponse does nothing, so a failed send is neither retried nor
     * reported.
     */
    private HYReceiveTask receiveTask;
    /**
     * Key used by isTaskCancel to ask HYBusinessController whether the request was cancelled.
     */
    private int token;//不用初始化
    private HYRequestEntity requestEntity;
    /**
     * Retries left after a failure, not total attempts: starting at 3, the retries happen at 3, 2
     * and 1, so the task runs at most four times before the error is reported at 0.
     */
    private int reconnect = 3;

    /**
     * Get the receive task object.
     *
     * @return object of Receive task.
     */
    public HYReceiveTask getReceiveTask()
    {
        return receiveTask;
    }

    /**
     * Set the Receive task object.
     *
     * @param task Receive task.
     */
    public void setReceiveTask(HYReceiveTask task)
    {
        receiveTask = task;
    }

    /**
     * Get the token.
     *
     * @return token of the task.
     */
    public int getToken()
    {
        return token;
    }

    /**
     * Set the token for task.
     *
     * @param newToken token from sender.
     */
    public void setToken(int newToken)
    {
        token = newToken;
    }

    /**
     * Get the Request entity.
     *
     * @return object HYRequestEntity.
     */
    public HYRequestEntity getRequestEntity()
    {
        return requestEntity;
    }

    /**
     * Set the Request Entity.
     */
    public void setRequestEntity(HYRequestEntity entity)
    {
        requestEntity = entity;
    }

    private HYSenderCallBack callBack;

    /**
     * Get the CallBack object.
     *
     * @return object HYSenderCallBack
     */
    public HYSenderCallBack getCallBack()
    {
        return callBack;
    }

    /**
     * Set the call back object.
     *
     * @param newCallBack callback for sender.
     */
    public void setCallBack(HYSenderCallBack newCallBack)
    {
        callBack = newCallBack;
    }

    public boolean isTaskCancel()
    {
        // tasks of type 2 ignore cancellation
        if (senderType == 2) {
            return false;
        }
        else {
            return HYBusinessController.shareInstance().isThreadCancel(token);
        }
    }

    /**
     * Runs after a missing connection or a failed send. While reconnect is above zero and the
     * receive task is not cancelled, it waits and resubmits this same task with reconnect reduced
     * by one. Otherwise it ends the request.
     */
    private void errorResponse()
    {
        if (receiveTask != null) {
            if (reconnect <= 0) {
                if (receiveTask != null) {
                    receiveTask.responseEntity.errorTitle = "网络连接";
                    receiveTask.responseEntity.errorInfo = "连接服务器失败，请重试";
                    receiveTask.responseEntity.isError = !receiveTask.senderFailure();
                }

                // A cancelled receive task still gets its error fields set, but it is not
                // delivered to the controller.
                if (!receiveTask.isTaskCancel) {
                    HYBusinessController.shareInstance().receiveTask(receiveTask);
                }
            } else {
                // A cancelled task skips the remaining retries and only reports the failure to the
                // receive task.
                if(receiveTask.isTaskCancel){
                    receiveTask.senderFailure();
                } else {
                    try {
                        // The pause blocks the pool thread running this task for 3 seconds. An
                        // interrupt is swallowed, and the retry still goes ahead.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                    reconnect--;
                    // If the queue was cancelled, shareInstance builds a new pool, so a retry can
                    // still be scheduled after cancel.
                    HYSenderQueue.shareInstance().executeSenderTask(this);
                }
            }
        }
    }

    @Override
    public void run()
    {
        HYConnect connect = null;
        boolean isError = false;

        // Both checks only log; a null entity or a zero service code does not stop the send.
        if (requestEntity.entity == null) {
            LogUtils.d(String.format("PreStart Sender Entity Not is Empty"));

        }

        if (requestEntity.packet.serviceCode == 0) {
            LogUtils.d(String.format("SENDER ServiceCode == 0 -------------------------------------"));

        }

        LogUtils.d(String.format("PreStart Data token: %d request: %s serviceCode: %d",
                token,
                requestEntity.entity,
                requestEntity.packet.serviceCode));

        try {
            // An exception from the pool is treated like a missing connection, and the request
            // goes down the retry path below.
            connect = HYConnectPool.shareInstance().getObject(this);
        } catch (Exception e){
            e.printStackTrace();
            isError = true;
            if(isError && connect != null)connect.setStatus(HYConnectStatus.trash);
        }

        if (connect == null) {
            errorResponse();
        } else {

            // A cancelled task sends nothing, does not call errorResponse and leaves the
            // connection status as the pool returned it.
            if(isTaskCancel()){

            }
            else{
                try {
                    // The task is attached to the connection before any bytes are written.
                    connect.addTask(this);
                    byte[] buf = requestEntity.data();

                    // A buffer holding only a packet header is logged as an error but is still
                    // sent.
                    if(buf.length == HYPacket.HEADER_LENGTH)
                        LogUtils.d("SENDER ERROR");

                    connect.send(buf);

                    LogUtils.d("PreStart Data Success");

                } catch (Exception e) {
                    // A failed send disconnects first; the connection is then marked trash and the
                    // retry path runs.
                    connect.disconnect();
                    isError = true;
                }

                if (isError) {
                    connect.setStatus(HYConnectStatus.trash);
                    errorResponse();
                } else {
                    connect.setStatus(HYConnectStatus.idle);
                }
            }
        }
    }
}
