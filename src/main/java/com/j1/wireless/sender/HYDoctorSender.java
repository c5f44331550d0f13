/*
 * Builds paged doctor-list requests (private, recommended and all doctors) plus a single-doctor
 * detail request, submits each through HYBusiness and HYSender, and returns the result model at
 * once. A success callback then checks the response status, appends the returned doctors to the
 * caller's cache bean and, for private and all doctors, rewrites a SQLite copy of the first page.
 * Paging is driven by the cache beans: the start id of each request is the key of the last doctor
 * already cached, so callers must keep appending to the same bean to page forward.
 */
package com.j1.wireless.sender;

import android.content.Context;

import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.AppContextObject;
import com.j1.healthcare.patient.utils.Constants;
import com.j1.pb.model.HYDoctor.AllDocRequest;
import com.j1.pb.model.HYDoctor.AllDocResponse;
import com.j1.pb.model.HYDoctor.Doctor;
import com.j1.pb.model.HYDoctor.GetDoctorInfoRequest;
import com.j1.pb.model.HYDoctor.GetDoctorInfoResponse;
import com.j1.pb.model.HYDoctor.PrivateDocRequest;
import com.j1.pb.model.HYDoctor.PrivateDocResponse;
import com.j1.pb.model.HYDoctor.RecommendedDocRequest;
import com.j1.pb.model.HYDoctor.RecommendedDocResponse;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.viewcache.HYAllDoctorCacheBean;
import com.j1.wireless.viewcache.HYDoctorInfoCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;

/**
 * 医生网络请求的类.
 * 
 */
public class HYDoctorSender extends HYSender {
	/**
	 * Shared SQL helper used by the callbacks and both save methods; it is created once when the
	 * class loads.
	 */
	private static SQLOperateImpl sqlOperation = null;

	static {
		// shareInstance is called before appContext is read so that the helper can be constructed
		// from that context during class loading.
		AppContextObject.shareInstance();
		Context context = AppContextObject.appContext;
		sqlOperation = new SQLOperateImpl(context);
	}

	/**
	 * 发送私人医生请求.
	 * 
	 * @param userSessionCacheBean
	 * @param userId
	 * @return
	 */
	public static HYSenderResultModel SenderPrivateDoc(
			final HYUserSessionCacheBean userSessionCacheBean, String userId) {
		PrivateDocRequest.Builder builder = PrivateDocRequest.newBuilder();
		builder.setUserId(userId);

		// With an empty cache the start id stays -1 and is not set, which requests the first page;
		// otherwise the last cached doctor's key becomes the start. For example, a list whose last
		// doctor has key 37 sends startId 37.
		int startId = -1, endId = -1;
		int size = userSessionCacheBean.myDoctorList.size();
		// 起始值
		if (size == 0)
			startId = -1;
		else
			startId = (userSessionCacheBean.myDoctorList.get(size - 1))
					.getKey();

		// 设置起始值
		if (startId != -1) {
			builder.setStartId(startId);
		}

		// 设置结束值
		if (endId != -1) {
			builder.setEndId(endId);
		}

		PrivateDocRequest request = builder.build();

		// The request entity is built first because both the result model and senderService need
		// it.
		HYRequestEntity requestEntity = HYBusiness.shareInstance()
				.executeRequest(request);
		HYSenderResultModel resultModel = HYSender
				.createSenderRequestModel(requestEntity);

		// Returns true only when doctors were added or when the first load came back empty; every
		// other outcome reports false with an error title and message set on the response entity.
		HYSenderCallBack callBack = new HYSenderCallBack() {

			@Override
			public boolean senderSuccess(HYReceiveTask receivedTaskInfo) {
				boolean isSuccess = false;

				// The cast assumes the response entity matches the request type sent above.
				PrivateDocResponse response = (PrivateDocResponse) receivedTaskInfo.responseEntity.entity;
				// A nonzero status is a server-side error, and the server's own message is shown.
				if (response.getStatus() != 0) {
					receivedTaskInfo.responseEntity.errorTitle = "提示";
					receivedTaskInfo.responseEntity.errorInfo = response
							.getMsg();
				} else {

					// An empty page marks the end of the data: errNo -2 with a "data fully loaded"
					// message.
					if (response.getDoctorCount() == 0) {

						receivedTaskInfo.responseEntity.errorTitle = "提示";
						receivedTaskInfo.responseEntity.errorInfo = "数据已经加载完毕.";
						receivedTaskInfo.responseEntity.errNo = -2;
						// Only when nothing was cached before (a first load with no doctors) is
						// the stale database copy cleared and the call treated as success; an
						// empty page after earlier pages returns false.
						if (userSessionCacheBean.myDoctorList.size() == 0) {
							// 清除所有数据库医生信息
							sqlOperation
									.delete(SQLOperateImpl.DELETE_MYDOCTOR_SQL);

							isSuccess = true;
						}

					} else {

						userSessionCacheBean.myDoctorList.addAll(response
								.getDoctorList());
						// The whole accumulated list is passed, not just the new page, so the
						// database always mirrors the start of the list.
						saveMyDoctor(userSessionCacheBean.myDoctorList);

						isSuccess = true;
					}

				}
				return isSuccess;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}
		};

		// The result model goes back to the caller right after this call, while the cache bean is
		// filled later by the callback.
		HYSender.senderService(resultModel, callBack, requestEntity);
		return resultModel;
	}  
    
	
	// 将我的私人医生缓存到数据库中
		private static void saveMyDoctor(List<Doctor> doctorList) {
			// Skips caching without failing the request when the helper or list is missing.
			if (sqlOperation == null || doctorList == null) {
				LogUtils.w("没有成功缓存mydoctor数据");
				return;
			}

			// Existing rows are deleted first so that the table never mixes old and new entries.
			sqlOperation.delete(SQLOperateImpl.DELETE_MYDOCTOR_SQL);

			// At most PAGE_SIZE doctors are stored, always the first ones: with 45 cached doctors
			// and a page size of 20, only indexes 0 to 19 are written.
			for (int i = 0; i < doctorList.size()
					&& i < Constants.PAGE_SIZE.intValue(); i++) {
				Doctor doctor = doctorList.get(i);
				byte[] bytes = doctor.toByteArray();
				// Each row holds the doctor id and the serialized protobuf bytes.
				Object[] args = new Object[] { doctor.getId(), bytes };
				sqlOperation.insert(SQLOperateImpl.INSERT_MYDOCTOR_SQL, args);
			}

			return;
		}

	
	/**
	 * 发送推荐医生请求.
	 * 
	 * @param userSessionCacheBean
	 * @param condition
	 * @return
	 */
	public static HYSenderResultModel senderRecommendDoc(
			final HYUserSessionCacheBean userSessionCacheBean, String condition) {
		RecommendedDocRequest.Builder builder = RecommendedDocRequest
				.newBuilder();
		// A null condition leaves the show condition unset.
		if (condition != null)
			builder.setShowCondition(condition);

		int startId = -1, endId = -1;
		int size = userSessionCacheBean.recommendDoctorList.size();
		// 起始值
		if (size == 0)
			startId = -1;
		else
			startId = (userSessionCacheBean.recommendDoctorList.get(size - 1))
					.getKey();

		// 设置起始值
		if (startId != -1) {
			builder.setStartId(startId);
		}

		// 设置结束值
		if (endId != -1) {
			builder.setEndId(endId);
		}

		RecommendedDocRequest request = builder.build();

		HYRequestEntity requestEntity = HYBusiness.shareInstance()
				.executeRequest(request);
		HYSenderResultModel resultModel = HYSender
				.createSenderRequestModel(requestEntity);

		HYSenderCallBack callBack = new HYSenderCallBack() {

			@Override
			public boolean senderSuccess(HYReceiveTask receivedTaskInfo) {
				boolean isSuccess = false;

				RecommendedDocResponse response = (RecommendedDocResponse) receivedTaskInfo.responseEntity.entity;
				if (response.getStatus() != 0) {
					receivedTaskInfo.responseEntity.errorTitle = "提示";
					receivedTaskInfo.responseEntity.errorInfo = response
							.getMsg();
				} else {

					if (response.getDoctorCount() == 0) {

						receivedTaskInfo.responseEntity.errorTitle = "提示";
						receivedTaskInfo.responseEntity.errorInfo = "数据已经加载完毕.";
						receivedTaskInfo.responseEntity.errNo = -2;

						// Recommended doctors are kept only in memory; unlike the other lists,
						// nothing is written to or cleared from the database.
						if (userSessionCacheBean.recommendDoctorList.size() == 0)
							isSuccess = true;
					} else {
						userSessionCacheBean.recommendDoctorList
								.addAll(response.getDoctorList());
						isSuccess = true;
					}

				}
				return isSuccess;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}
		};

		HYSender.senderService(resultModel, callBack, requestEntity);
		return resultModel;
	}

	/**
	 * 发送医生请求
	 * @param allDoctorCacheBean
	 * @param condition
	 * @return
	 */
	public static HYSenderResultModel senderAllDoc(
			final HYAllDoctorCacheBean allDoctorCacheBean, String condition) {
		AllDocRequest.Builder builder = AllDocRequest.newBuilder();
		// The condition is logged only when it is present.
		if (condition != null) {
			builder.setShowCondition(condition);
			LogUtils.e("condition:" + condition);
		}

		int startId = -1, endId = -1;
		int size = allDoctorCacheBean.doctorList.size();
		// 起始值
		if (size == 0)
			startId = -1;
		else
			startId = (allDoctorCacheBean.doctorList.get(size - 1)).getKey();

		// 设置起始值
		if (startId != -1) {
			builder.setStartId(startId);
			
		}

		// 设置结束值
		if (endId != -1) {
			builder.setEndId(endId);
		}

		AllDocRequest request = builder.build();

		HYRequestEntity requestEntity = HYBusiness.shareInstance()
				.executeRequest(request);
		HYSenderResultModel resultModel = HYSender
				.createSenderRequestModel(requestEntity);

		HYSenderCallBack callBack = new HYSenderCallBack() {

			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				boolean isSuccess = false;
				AllDocResponse response = (AllDocResponse) task.responseEntity.entity;
				if (response.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = response.getMsg();
				} else {

					if (response.getDoctorCount() == 0) {

						task.responseEntity.errorTitle = "提示";
						task.responseEntity.errorInfo = "数据已经加载完毕.";
						task.responseEntity.errNo = -2;
						// Same end-of-data rule as the private list, but clears the all-doctor
						// table instead.
						if (allDoctorCacheBean.doctorList.size() == 0){
							// 清除所有数据库医生信息
							sqlOperation.delete(SQLOperateImpl.DELETE_DOCTOR_SQL);
							isSuccess = true;
						}
					} else {
						allDoctorCacheBean.doctorList.addAll(response.getDoctorList());
						// Re-saves the accumulated list, so the stored first page is rewritten
						// after every successful page.
						saveAllDoctorToDb(allDoctorCacheBean.doctorList);
						isSuccess = true;
					}
				}
				return isSuccess;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}
		};

		HYSender.senderService(resultModel, callBack, requestEntity);
		return resultModel;
	}
	
	// 缓存所有医生数据
	private static void saveAllDoctorToDb(List<Doctor> doctorList) {
		if (sqlOperation == null || doctorList == null) {
			LogUtils.w("没有成功缓存doctor数据");
			return;
		}

		sqlOperation.delete(SQLOperateImpl.DELETE_DOCTOR_SQL);

		for (int i = 0; i < doctorList.size()
				&& i < Constants.PAGE_SIZE.intValue(); i++) {
			Doctor doctor = doctorList.get(i);
			byte[] bytes = doctor.toByteArray();
			// Unlike the private table, each row also stores the doctor's relation type.
			Object[] args = new Object[] { doctor.getId(), bytes,
					doctor.getRelationType() };
			sqlOperation.insert(SQLOperateImpl.INSERT_DOCTOR_SQL, args);
		}

		return;
	}
	

	/**
	 * 发送医生信息请求
	 * 
	 * @param cacheBean
	 * @param doctorId
	 * @return
	 */
	public static HYSenderResultModel senderDoctorInfo(
			final HYDoctorInfoCacheBean cacheBean, int doctorId) {
		// No paging applies here; one request fetches one doctor by id.
		final GetDoctorInfoRequest.Builder builder = GetDoctorInfoRequest.newBuilder();
		builder.setDoctorId(doctorId);
		
		GetDoctorInfoRequest request = builder.build();

		HYRequestEntity requestEntity = HYBusiness.shareInstance()
				.executeRequest(request);
		HYSenderResultModel resultModel = HYSender
				.createSenderRequestModel(requestEntity);

		HYSenderCallBack callBack = new HYSenderCallBack() {

			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				boolean isSuccess = false;
				GetDoctorInfoResponse response = (GetDoctorInfoResponse) task.responseEntity.entity;
				if (response.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = response.getMsg();
				} else {
					// Replaces any doctor previously held by the cache bean.
					cacheBean.doctor = response.getDoctor();
					isSuccess = true;
				}
				return isSuccess;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}
		};

		HYSender.senderService(resultModel, callBack, requestEntity);
		return resultModel;
	}
}
