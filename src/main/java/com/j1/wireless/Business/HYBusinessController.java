/*
 * Holds the bookkeeping that the socket layer and the screens share: receive tasks waiting for a
 * reply, keyed by request token, and data-layer handlers for server pushes, keyed by listener
 * model. When a task completes, receiveTask drops it from the waiting map if it was a local
 * request, then hands it to every registered HYServiceController. For pushes, receiveCallback
 * builds one callback that fans out to all handlers registered for that service code.
 */
package com.j1.wireless.Business;

import com.j1.wireless.sender.HYReceiveResultModel;
import com.j1.wireless.sender.HYReceiveTask;
import com.j1.wireless.sender.HYReceiveTaskType;
import com.j1.wireless.sender.HYSenderCallBack;
import com.j1.wireless.sender.HYTaskState;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 等待应答的接收任务(按token), 推送的处理者(按serviceCode), 以及把完成的任务交给每个HYServiceController
 */
public class HYBusinessController {

	private static HYBusinessController instance = null;

	public Map<Integer, HYReceiveTask> tasks = new ConcurrentHashMap<Integer, HYReceiveTask>();

	public Collection<HYServiceController> serviceControllers = new CopyOnWriteArrayList<HYServiceController>();

	/**
	 * Keyed by listener instance, since HYReceiveResultModel has no equals or hashCode; removing
	 * needs the same object that was added, and two models with one service code stay two entries.
	 */
	private Map<HYReceiveResultModel, HYSenderCallBack> receives = new ConcurrentHashMap<HYReceiveResultModel, HYSenderCallBack>();

	public static synchronized HYBusinessController shareInstance() {
		if (instance == null) {
			instance = new HYBusinessController();
		}
		return instance;
	}

	public void addTask(HYReceiveTask task) {
		tasks.put(task.token, task);
	}

	public void setThreadTask(HYReceiveTask task) {
		addTask(task);
	}

	public void receiveTask(HYReceiveTask task) {
		if (task.type == HYReceiveTaskType.ReceiveTypeLocal) {
			// The two-argument remove drops the entry only while the token still maps to this very
			// task.
			tasks.remove(task.token, task);
		}
		for (HYServiceController controller : serviceControllers) {
			controller.sendMessageWithTask(task);
		}
	}

	public void setThreadCancel(int token) {
		HYReceiveTask task = tasks.get(token);
		if (task != null) {
			task.isTaskCancel = true;
			task.setState(HYTaskState.TaskStateCancel);
		}
	}

	public boolean isThreadCancel(int token) {
		HYReceiveTask task = tasks.get(token);
		return task != null && task.isTaskCancel;
	}

	public void addReceiveWithResultModel(HYReceiveResultModel resultModel, HYSenderCallBack callBack) {
		receives.put(resultModel, callBack);
	}

	public void removeReceiveServiceCode(HYReceiveResultModel resultModel) {
		receives.remove(resultModel);
	}

	/** 推送任务的回调: 该serviceCode的每个处理者依次处理同一个实体 */
	public HYSenderCallBack receiveCallback(final int serviceCode) {
		return new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				boolean result = false;
				for (Map.Entry<HYReceiveResultModel, HYSenderCallBack> entry : receives.entrySet()) {
					if (entry.getKey().serviceCode == serviceCode) {
						// The |= operator, unlike ||, lets every matching handler run even after
						// one returns true; handlers returning false then true give true, and no
						// matching handler gives false.
						result |= entry.getValue().senderSuccess(task);
					}
				}
				return result;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				boolean result = false;
				for (Map.Entry<HYReceiveResultModel, HYSenderCallBack> entry : receives.entrySet()) {
					if (entry.getKey().serviceCode == serviceCode) {
						result |= entry.getValue().senderFailure(task);
					}
				}
				return result;
			}
		};
	}
}
