/*
 * Base for the sender classes: makes request tokens and joins a request entity, result model,
 * sender task and receive task under one token. senderService wires the tasks and registers the
 * receive task but only attaches the sender task to the result model.
 */
package com.j1.wireless.sender;

import com.google.protobuf.GeneratedMessage;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYBusinessController;
import com.j1.wireless.Business.HYRequestEntity;

public abstract class HYSender {

	/**
	 * Yields a value from 100000000 to 888888888; for example Math.random() of 0.5 gives 100000000
	 * + 394444444.5, cast to 494444444.
	 */
	public static int createRequestToken() {
		int min = 100000000;
		return (int) (min + Math.random() * 788888889);
	}

	public static HYSenderResultModel createSenderRequestModel(
			HYRequestEntity entity) {
		HYSenderResultModel resultModel = new HYSenderResultModel();
		resultModel.token = createRequestToken();
		entity.setToken(resultModel.token);
		return resultModel;
	}
	//发给服务器
	public static void sendResponse(HYReceiveTask task,
			final GeneratedMessage entity) {
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(entity );
		requestEntity.packet.token = task.token;
		requestEntity.setToken(task.token);
		
		HYSenderTask responseTask = new HYSenderTask();
		responseTask.senderType = 2;
		responseTask.setRequestEntity(requestEntity);
		responseTask.setToken(task.token);
		HYSenderQueue.shareInstance().executeSenderTask(responseTask);
	}

	public static void senderService(HYSenderResultModel resultModel,
			HYSenderCallBack callBack, HYRequestEntity requestEntity) {
		// The sender and receive tasks share the callback and token, so the response read by the
		// receive task reaches the same callback.
		HYSenderTask task = new HYSenderTask();
		task.setCallBack(callBack);
		task.setRequestEntity(requestEntity);
		task.setToken(resultModel.token);

		HYReceiveTask receiveTask = new HYReceiveTask();
		receiveTask.callback = callBack;
		receiveTask.token = resultModel.token;

		task.setReceiveTask(receiveTask);
		HYBusinessController.shareInstance().setThreadTask(receiveTask);

		resultModel.task = task;
	}
}
