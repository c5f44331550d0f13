/*
 * Tracks a screen's pending requests by token and its message listeners by service code, and hands
 * their results back through a Handler. addRequest records the request's options, may show a
 * loading dialog, then queues the sender task; addListener registers a listener for a service
 * code. sendMessageWithTask posts a result only while its token or service code is still
 * registered, and the handler routes local results to the success or failure callback and remote
 * ones to the listener. Cancelling removes entries from these shared maps, so later results for
 * them are dropped. The controller registers itself with the business controller when built and
 * leaves it through clean.
 */
package com.j1.wireless.Business;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.j1.healthcare.patient.utils.CommonUtils;
import com.j1.healthcare.patient.view.MyLoadingDialog;
import com.j1.wireless.sender.HYReceiveCallback;
import com.j1.wireless.sender.HYReceiveResultModel;
import com.j1.wireless.sender.HYReceiveTask;
import com.j1.wireless.sender.HYReceiveTaskType;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderQueue;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.lidroid.xutils.util.LogUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("UseSparseArrays")
public class HYServiceController {

	/**
	 * Pending requests keyed by token; an entry is removed once its result is delivered or it is
	 * cancelled.
	 */
	public ConcurrentHashMap<Integer, HYServiceQueueFlags> tasks = new ConcurrentHashMap();
	/**
	 * Active listeners keyed by service code, at most one listener per code.
	 */
	public ConcurrentHashMap<Integer, HYServiceReceiveQueueFlags> receiveQueueHashMap = new ConcurrentHashMap();

	private Context context;

	private MyLoadingDialog loadingDialog;

	private Handler mainHandler = null;

	public HYServiceController(Context context) {

		this.context = context;
		HYBusinessController.shareInstance().serviceControllers.add(this);
		final HYServiceController controller = this;
		// The no-argument Handler binds to the looper of the thread running the constructor, so
		// the controller has to be built on the main thread for handleMessage to run there.
		mainHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (((HYReceiveTask) msg.obj).type == HYReceiveTaskType.ReceiveTypeLocal) {
					controller.uiThreadReceiveLocalRequest(msg);
				} else {
					controller.uiThreadReceiveRemoteRequest(msg);
				}
			}
		};
	}

	/** 收到远端请求 做出响应 */
	public void uiThreadReceiveRemoteRequest(Message msg) {
		HYReceiveTask task = (HYReceiveTask) msg.obj;

		// Null when the listener was cancelled after its message was posted; the result is then
		// discarded.
		HYServiceReceiveQueueFlags flag = receiveQueueHashMap.get(task.responseEntity.packet.serviceCode);

		if (flag != null) {
			flag.sendCallback();
		}
	}

	/** 收到本地请求 做出响应 */
	public void uiThreadReceiveLocalRequest(Message msg) {
		// arg1 carries the token set in sendMessageWithTask; a null flag means the request was
		// cancelled or already answered, and the message is ignored.
		HYServiceQueueFlags flag = tasks.get(msg.arg1);

		if (flag != null) {
			HYReceiveTask task = (HYReceiveTask) msg.obj;
			HYResponseModel model = HYResponseModel.modelWithTask(task);

			if (loadingDialog != null && loadingDialog.isShowing()) {
				hideLoadding();
			}

			// A toast appears only for an error on a request that asked for error display and was
			// not cancelled; the failure callback runs either way.
			if (task.responseEntity.isError && flag.isShowError && !task.isTaskCancel) {
				showError(model);
			}

			if (task.responseEntity.isError) {
				flag.sendFailure(model);
			} else {
				flag.sendSuccess(model);
			}

			tasks.remove(flag.token);
		}
	}

	public void clean() {
		if (HYBusinessController.shareInstance().serviceControllers.contains(this)) {

			HYBusinessController.shareInstance().serviceControllers.remove(this);

		}

	}

	@Override
	protected void finalize() {

		// Deregisters when the object is collected, in case clean was never called.
		clean();
	}

	public void hideLoadding() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	public void showLoadding(final HYServiceQueueFlags flag) {

		// Because && binds tighter than ||, the dialog shows when off wifi with isShowLoading set,
		// or whenever isShowLoaddingAnyway is set; addRequest calls this only when isShowLoading
		// is true.
		if (!CommonUtils.isWifiConnected() && flag.isShowLoading || flag.isShowLoaddingAnyway) {
			// The field holds one dialog, so one still showing is dismissed before it is replaced.
			hideLoadding();
			loadingDialog = new MyLoadingDialog(context);
			// Back press and outside taps dismiss the dialog only if the request allows
			// cancelling, and dismissing it that way cancels the request by token.
			loadingDialog.setCancelable(flag.isShowCancel);
			loadingDialog.setCanceledOnTouchOutside(flag.isShowCancel);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					LogUtils.d("load dialog is canceled !");
					HYServiceController.this.cancelRequest(flag.token);
				}
			});
			LogUtils.d("Loadding");
			loadingDialog.show();
		}
	}

	public void showError(HYResponseModel model) {

		Toast.makeText(context, model.errorInfo, Toast.LENGTH_SHORT).show();

	}

	public void addListener(HYReceiveResultModel resultModel, HYReceiveCallback callback) {
		HYServiceReceiveQueueFlags flag = new HYServiceReceiveQueueFlags();
		flag.serviceCode = resultModel.serviceCode;
		flag.receiveCallback = callback;
		flag.resultModel = resultModel;
		// put replaces any listener already held for the same service code.
		receiveQueueHashMap.put(resultModel.serviceCode, flag);
	}

	public void addRequest(HYSenderResultModel resultModel, HYViewSenderCallback callback) {

		HYServiceQueueFlags flag = new HYServiceQueueFlags();
		flag.token = resultModel.token;
		flag.callback = callback;
		flag.isShowCancel = resultModel.isShowCancel;
		flag.isShowError = resultModel.isShowError;
		flag.isShowLoading = resultModel.isShowLoadding;
		flag.isShowLoaddingAnyway = resultModel.isShowLoaddingAnyway;
		if (flag.isShowLoading) {
			showLoadding(flag);
		}

		// The flag is stored before the task is queued, so a result arriving early still finds its
		// token in sendMessageWithTask.
		tasks.put(resultModel.token, flag);

		HYSenderQueue.shareInstance().executeSenderTask(resultModel.task);

	}

	public void cancelAllRequestAndReceive() {

		cancelAllRequest();

		cancelAllReceive();

	}

	/** 注销所有消息监听器 */
	public void cancelAllReceive() {

		Iterator<Map.Entry<Integer, HYServiceReceiveQueueFlags>> iterator;
		iterator = receiveQueueHashMap.entrySet().iterator();

		while (iterator.hasNext()) {

			Map.Entry<Integer, HYServiceReceiveQueueFlags> entry = iterator.next();
			// ConcurrentHashMap iterators are weakly consistent, so removing entries inside the
			// loop does not throw.
			cancelReceive(entry.getValue().resultModel);
		}

	}

	/** 取消所有请求 */
	public void cancelAllRequest() {
		Iterator<Map.Entry<Integer, HYServiceQueueFlags>> iterator;
		iterator = tasks.entrySet().iterator();

		while (iterator.hasNext()) {

			Map.Entry<Integer, HYServiceQueueFlags> entry = iterator.next();
			cancelRequest(entry.getKey());
		}
	}

	public void cancelReceive(HYReceiveResultModel resultModel) {
		HYBusinessController.shareInstance().removeReceiveServiceCode(resultModel);
		receiveQueueHashMap.remove(resultModel.serviceCode);
	}

	public void cancelRequest(int token) {

		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		// Marks the token cancelled with the business controller before dropping the local entry.
		HYBusinessController.shareInstance().setThreadCancel(token);
		hideLoadding();

		tasks.remove(token);

	}

	/** 将仍在监听的任务结果投递到主线程处理 */
	public void sendMessageWithTask(HYReceiveTask task) {

		boolean isContain = false;

		if (task.type == HYReceiveTaskType.ReceiveTypeLocal) {
			isContain = tasks.containsKey(task.token);
		} else {
			isContain = receiveQueueHashMap.containsKey(task.responseEntity.packet.serviceCode);

		}

		// The handler looks the entry up again, because a cancel can happen between this post and
		// its handling.
		if (isContain) {

			Message msg = new Message();

			if (task.type == HYReceiveTaskType.ReceiveTypeLocal) {
				// Remote results are matched by the service code inside the task, so only local
				// ones need the token.
				msg.arg1 = task.token;
			}
			msg.obj = task;
			LogUtils.d(String.format("POST Message To UIMainThread"));
			mainHandler.sendMessage(msg);
		}
	}

}
