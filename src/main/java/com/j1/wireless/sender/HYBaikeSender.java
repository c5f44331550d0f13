/*
 * Builds protobuf requests for the baike services, turns each into a request entity, registers it
 * with a callback through the inherited senderService, and returns the result model at once. The
 * cache bean passed in is filled only later, when senderSuccess runs on a response; a nonzero
 * status instead puts a prompt title and the server message on the response entity and returns
 * false, and senderFailure always returns false. The illness request also replaces the cached
 * department rows in the local database, and the drug-safety request pages results into a
 * per-condition table in the cache bean.
 */
package com.j1.wireless.sender;

import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.AppContextObject;
import com.j1.pb.model.HYBaike;
import com.j1.pb.model.HYDossier;
import com.j1.pb.model.HYQuestion;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.viewcache.HYDrugSecurityCacheBean;
import com.j1.wireless.viewcache.HYHealthBaikeCacheBean;
import com.j1.wireless.viewcache.HYIllnessCheckCacheBean;
import com.j1.wireless.viewcache.HYSearchBaikeCacheBean;
import com.j1.wireless.viewcache.HYSearchRemindCacheBean;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class HYBaikeSender extends HYSender {
	/**
	 * Created once at class load from the application context held by AppContextObject, and shared
	 * by every call.
	 */
	private static SQLOperateImpl sqlOperation;
	static {
		HYBaikeSender.sqlOperation = new SQLOperateImpl(AppContextObject.shareInstance().appContext);
	}
	public static HYSenderResultModel senderHealthBaike(final HYHealthBaikeCacheBean cacheBean) {
		HYBaike.HealthBaikeRequest.Builder req = HYBaike.HealthBaikeRequest.newBuilder();
		req.setStatus(0);
		HYBaike.HealthBaikeRequest request = req.build();
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(request);

		HYSenderResultModel model = createSenderRequestModel(requestEntity);

		HYSenderCallBack callback = new HYSenderCallBack() {

			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				HYBaike.HealthBaikeResponse response = (HYBaike.HealthBaikeResponse) task.responseEntity.entity;
				if (response.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = response.getMsg();
					return false;
				}
				cacheBean.baikeAmount = response.getBaikeAmount();
				return true;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}

		};
		senderService(model, callback, requestEntity);
		return model;
	}

	public static HYSenderResultModel senderSearchBaike(final HYSearchBaikeCacheBean cacheBean, final String condition,
			HYBaike.SearchType searchType) {
		HYBaike.SearchBaikeRequest.Builder req = HYBaike.SearchBaikeRequest.newBuilder();
		// A null condition or search type leaves that field unset in the request instead of
		// sending a value.
		if (condition != null) {
			req.setCondition(condition);
		}
		if (searchType != null) {
			req.setType(searchType);
		}
		HYBaike.SearchBaikeRequest request = req.build();
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(request);

		HYSenderResultModel model = createSenderRequestModel(requestEntity);

		HYSenderCallBack callback = new HYSenderCallBack() {

			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				HYBaike.SearchBaikeResponse response = (HYBaike.SearchBaikeResponse) task.responseEntity.entity;
				if (response.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = response.getMsg();
					return false;
				}

				cacheBean.drugList = response.getDrugsList();
				cacheBean.illnessList = response.getIllnessesList();
				return true;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}

		};
		senderService(model, callback, requestEntity);
		return model;
	}


	public static HYSenderResultModel senderKeyWords(final HYSearchRemindCacheBean cacheBean, final String condition) {
		HYBaike.SearchRemindRequest.Builder req = HYBaike.SearchRemindRequest.newBuilder();

		if (condition != null) {
			req.setCondition(condition);
		}

		HYBaike.SearchRemindRequest request = req.build();
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(request);

		HYSenderResultModel model = createSenderRequestModel(requestEntity);

		HYSenderCallBack callback = new HYSenderCallBack() {

			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				HYBaike.SearchRemindResponse response = (HYBaike.SearchRemindResponse) task.responseEntity.entity;
				if (response.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = response.getMsg();
					return false;
				}
				cacheBean.resultList = response.getResultList();
				return true;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}

		};
		senderService(model, callback, requestEntity);
		return model;
	}



	public static HYSenderResultModel senderIllnesses(final HYIllnessCheckCacheBean cacheBean) {
		HYBaike.IllnessCheckRequest.Builder req = HYBaike.IllnessCheckRequest.newBuilder();
		req.setStatus(0);
		HYBaike.IllnessCheckRequest request = req.build();
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(request);

		HYSenderResultModel model = createSenderRequestModel(requestEntity);

		HYSenderCallBack callback = new HYSenderCallBack() {

			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				HYBaike.IllnessCheckResponse response = (HYBaike.IllnessCheckResponse) task.responseEntity.entity;
				if (response.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = response.getMsg();
					return false;
				}
				cacheBean.departmentList = response.getCheckPartList();
				// The database write happens inside senderSuccess, before true is returned, so
				// each successful response replaces the stored rows.
				saveDepartmentToDb(cacheBean.departmentList);
				return true;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}


		};
		senderService(model, callback, requestEntity);
		return model;
	}
	private static void saveDepartmentToDb(List<HYQuestion.Department> departmentList){
		// A null list or database helper skips the write and only logs a warning, leaving earlier
		// rows in place.
		if(sqlOperation != null && departmentList!=null){
			// Earlier rows are deleted first, so the table holds only the latest response; each
			// department is stored as its serialized protobuf bytes, one insert per entry.
			sqlOperation.delete(SQLOperateImpl.DELETE_BAIKE_ILLNESS_SQL);
			for(int i=0,len=departmentList.size();i<len;i++){
				HYQuestion.Department department = departmentList.get(i);
				Object args[] = { department.toByteArray() };
				sqlOperation.insert(SQLOperateImpl.INSERT_BAIKE_ILLNESS_SQL,args);
			}
		}else{
			LogUtils.w("没有成功缓存 illness 的department数据");
		}
	};

	public static HYSenderResultModel senderDrugSecurityPage(final HYDrugSecurityCacheBean cacheBean, final String condition) {
		HYBaike.DrugSecurityRequest.Builder req = HYBaike.DrugSecurityRequest.newBuilder();
		if (condition != null) {
			req.setCondition(condition);
		}
		int size = -1;
		int startId = -1;
		int endId = -1;
		// The id of the last drug already cached for this condition becomes startId, so a cached
		// list of 20 drugs whose last id is 1057 sends startId 1057; a null condition or a missing
		// or empty list sends none.
		if(condition != null && cacheBean.drugTable.get(condition)!=null) {
			size = cacheBean.drugTable.get(condition).size();
			if (size != 0) {
				startId = cacheBean.drugTable.get(condition).get(size - 1).getId();
			}
		}
		if(startId != -1){
			req.setStartId(startId);
		}
		if(endId !=-1){
			req.setEndId(endId);
		}
		HYBaike.DrugSecurityRequest request = req.build();
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(request);

		HYSenderResultModel model = createSenderRequestModel(requestEntity);

		HYSenderCallBack callback = new HYSenderCallBack() {

			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				HYBaike.DrugSecurityResponse response = (HYBaike.DrugSecurityResponse) task.responseEntity.entity;
				if (response.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = response.getMsg();
					return false;
				}

				// Class titles are taken from the response only on a request with no condition
				// while none are cached, and an empty class list afterwards is reported as an
				// error.
				if (condition == null && cacheBean.securityClassList.size() == 0) {
					cacheBean.securityClassList.addAll(response.getSecurityClassList());
				}

				if (cacheBean.securityClassList.size() == 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = "分类标题数据为空";
					return false;
				}

				// A fresh ArrayList is used because the list returned by a protobuf getter is
				// unmodifiable and later pages are appended to it.
				List<HYDossier.Drug> list = new ArrayList<>();

				// With no condition or an empty one, this page replaces whatever is stored under
				// the first class title.
				if (condition == null || condition.equals("")) {
					list.addAll(response.getDrugsList());
					cacheBean.drugTable.put(cacheBean.securityClassList.get(0), list);

				} else {

					// An existing non-empty list for the condition is extended in place, so each
					// page follows the previous one; otherwise the new list starts the entry.
					if (cacheBean.drugTable.get(condition) != null) {
						if (cacheBean.drugTable.get(condition).size() > 0)
							list = cacheBean.drugTable.get(condition);
					}
					list.addAll(response.getDrugsList());
					cacheBean.drugTable.put(condition, list);
				}

				return true;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}


		};
		senderService(model, callback, requestEntity);
		return model;
	}


}
