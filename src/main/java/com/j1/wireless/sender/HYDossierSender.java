/*
 * Sends the health-dossier requests (illness history paging, case removal, case detail, add and
 * update), each built with a protobuf builder and run through HYBusiness. Each public method
 * returns the model from createSenderRequestModel after handing it, the request entity and a
 * callback to senderService. The callback decides success from the response status and fills
 * errorTitle, errorInfo and errNo on task.responseEntity. History and detail pages are appended to
 * the caller's cache bean and rewritten into local SQL tables through one shared SQLOperateImpl.
 * The local dossier row stored under Constants.CASE_ID is read back and shown first in the history
 * list.
 */
package com.j1.wireless.sender;

import android.content.Context;
import android.database.Cursor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.AppContextObject;
import com.j1.healthcare.patient.utils.Constants;
import com.j1.pb.model.HYDossier;
import com.j1.pb.model.HYDossier.AddIllRequest;
import com.j1.pb.model.HYDossier.AddIllResponse;
import com.j1.pb.model.HYDossier.IllHistoryRequest;
import com.j1.pb.model.HYDossier.IllHistoryResponse;
import com.j1.pb.model.HYDossier.RemoveIllHistoryRequest;
import com.j1.pb.model.HYDossier.RemoveIllHistoryResponse;
import com.j1.pb.model.HYDossier.SingleIll;
import com.j1.pb.model.HYDossier.SingleIllDetailRequest;
import com.j1.pb.model.HYDossier.SingleIllDetailResponse;
import com.j1.pb.model.HYDossier.SingleTreatment;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.viewcache.HYAddIllCacheBean;
import com.j1.wireless.viewcache.HYDrugCacheBean;
import com.j1.wireless.viewcache.HYIllHistoryCacheBean;
import com.j1.wireless.viewcache.HYSingleIllDetailCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.j1.wireless.viewcache.HYViewCacheBean;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;

public class HYDossierSender extends HYSender {
  /**
   * Database helper shared by every static method here; built once when the class loads, so each
   * save, delete and read goes through the same instance.
   */
  private static SQLOperateImpl sqlOperation;
  static {
    // shareInstance is invoked before the static appContext field is read; the context then backs
    // the SQL helper.
    AppContextObject.shareInstance();
    Context appContext = AppContextObject.appContext;
    sqlOperation = new SQLOperateImpl(appContext);
  }

  public static HYSenderResultModel senderIllHistory(final HYIllHistoryCacheBean cacheBean, final int userId) {
    HYDossier.IllHistoryRequest.Builder illHisBuilder = HYDossier.IllHistoryRequest.newBuilder();
    illHisBuilder.setUserId(userId);

    // Paging cursor: the next page starts from the id of the last illness already cached, and an
    // empty cache sends no start id at all.
    int startId = -1;
    // endId is fixed at -1, so the setEndId branch below never runs and each request asks only
    // from startId onward.
    final int endId = -1;
    int illSize = cacheBean.illList.size();
    if (illSize == 0) {
      startId = -1;
    } else {
      startId = cacheBean.illList.get(illSize - 1).getId();
    }
    if (startId != -1) {
      illHisBuilder.setStartId(startId);
    }
    if (endId != -1) {
      illHisBuilder.setEndId(endId);
    }
    IllHistoryRequest illHisRequest = illHisBuilder.build();
    HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(illHisRequest);
    HYSenderResultModel resultModel = createSenderRequestModel(entity);
    HYSenderCallBack callBack = new HYSenderCallBack() {
      @Override
      public boolean senderSuccess(HYReceiveTask task) {
        boolean flag = false;
        IllHistoryResponse illHisResponse = (IllHistoryResponse) task.responseEntity.entity;
        // Any non-zero status is a server-side error; its message is shown and the callback
        // reports failure.
        if (illHisResponse.getStatus() != 0) {
          task.responseEntity.errorTitle = "提示";
          task.responseEntity.errorInfo = illHisResponse.getMsg();
        } else {
          // An empty page means no more data, marked by errNo -2. It counts as success only on the
          // first load (empty cache), so later empty pages return false with errNo -2.
          if (illHisResponse.getIllListCount() == 0) {
            task.responseEntity.errorTitle = "提示";
            task.responseEntity.errorInfo = "数据已经加载完毕.";
            task.responseEntity.errNo = -2;
            if (cacheBean.illList.size() == 0) {
              // On a first load with no server data, the stored rows are pruned using
              // Constants.CASE_ID as the argument, and the locally kept dossier, if any, becomes
              // the only list entry.
              Object[] localIdArgs = new Object[] { String.valueOf(Constants.CASE_ID) };
              sqlOperation.delete(SQLOperateImpl.DELETE_DOSSIER_WHERE_NOT_ID_SQL, localIdArgs);
              sqlOperation.delete(SQLOperateImpl.DELETE_TREATMENT_WHERE_NOT_ID_SQL, localIdArgs);
              // addSingleIlls reopens the database on each call, so this check and the add each
              // run a separate query.
              if (addSingleIlls() != null) {
                cacheBean.illList.add(addSingleIlls());
              }
              flag = true;
            }
          } else {
            // The local dossier is placed only when the cache is empty, which keeps it at index 0
            // ahead of every server page.
            if (cacheBean.illList.size() == 0 && addSingleIlls() != null) {
              cacheBean.illList.add(addSingleIlls());
            }
            cacheBean.illList.addAll(illHisResponse.getIllListList());
            // The whole accumulated list, local entry included, is written back, not only the new
            // page.
            saveIllHistoryToDb(cacheBean.illList);
            flag = true;
          }
        }
        return flag;
      }

      @Override
      public boolean senderFailure(HYReceiveTask task) {
        return false;
      }
    };
    senderService(resultModel, callBack, entity);
    return resultModel;
  }

  // Reads the locally cached dossier stored under Constants.CASE_ID
  private static SingleIll addSingleIlls() {
    String[] args = new String[] { String.valueOf(Constants.CASE_ID) };
    Cursor cursor = sqlOperation.select(SQLOperateImpl.SELECT_DOSSIER_WHERE_ID_SQL, args);
    SingleIll singleIll = null;
    while (cursor != null && cursor.moveToNext()) {
      byte[] illByte = cursor.getBlob(cursor.getColumnIndexOrThrow("dossier"));
      try {
        singleIll = SingleIll.parseFrom(illByte);
        continue;
      } catch (InvalidProtocolBufferException e) {
        e.printStackTrace();
        if (cursor != null) {
          cursor.close();
        }
      }
      return singleIll;
    }

    if (cursor != null) {
      cursor.close();
    }
    return singleIll;
  }

  private static void saveIllHistoryToDb(List<SingleIll> illList) {
    if (sqlOperation != null && illList != null) {
      // All dossier rows are cleared first, then the list is inserted again, so the table mirrors
      // the in-memory list.
      sqlOperation.delete(SQLOperateImpl.DELETE_DOSSIER_SQL);
      Object[] localIdArgs = new Object[] { String.valueOf(Constants.CASE_ID) };
      sqlOperation.delete(SQLOperateImpl.DELETE_TREATMENT_WHERE_NOT_ID_SQL, localIdArgs);
      for (int i = 0; i < illList.size(); i++) {
        // The bound is inclusive, so indices 0 through PAGE_SIZE are stored: with a PAGE_SIZE of
        // 10, up to 11 rows are saved and the rest stay memory-only.
        if (i <= Constants.PAGE_SIZE) {
          SingleIll singleIll = illList.get(i);
          byte[] illByte = singleIll.toByteArray();
          // Each row holds the illness id, the logged-in user's id from the session singleton, and
          // the serialized protobuf bytes that addSingleIlls parses back.
          Object[] objects = new Object[] { singleIll.getId(), HYUserSessionCacheBean.shareInstance().user.getId(), illByte };
          sqlOperation.insert(SQLOperateImpl.INSERT_DOSSIER_SQL, objects);
        }
      }
    } else {
      LogUtils.w("没有成功缓存all singleIll 数据");
    }
  }

  public static HYSenderResultModel senderRemoveIllHis(HYViewCacheBean cacheBean, final int caseId) {
    HYDossier.RemoveIllHistoryRequest.Builder reIllHisBuilder = HYDossier.RemoveIllHistoryRequest.newBuilder();
    reIllHisBuilder.setCaseId(caseId);
    RemoveIllHistoryRequest reIllHisRequest = reIllHisBuilder.build();
    HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(reIllHisRequest);
    HYSenderResultModel resultModel = createSenderRequestModel(entity);
    HYSenderCallBack callBack = new HYSenderCallBack() {

      @Override
      public boolean senderSuccess(HYReceiveTask task) {
        boolean flag = false;
        RemoveIllHistoryResponse response = (RemoveIllHistoryResponse) task.responseEntity.entity;
        // The local row is deleted only after the server confirms the removal with status 0, so a
        // failed request leaves the cache untouched.
        if (response.getStatus() != 0) {
          task.responseEntity.errorTitle = "提示";
          task.responseEntity.errorInfo = response.getMsg();
        } else {
          flag = true;
          removeIllHistoryFromDb(caseId);
        }
        return flag;
      }

      @Override
      public boolean senderFailure(HYReceiveTask task) {
        return false;
      }
    };
    senderService(resultModel, callBack, entity);
    return resultModel;
  }

  private static void removeIllHistoryFromDb(int caseId) {
    // Ids of zero or below skip the delete and only log a warning.
    if (sqlOperation != null && caseId > 0) {
      sqlOperation.delete(SQLOperateImpl.DELETE_DOSSIER_WHERE_ID_SQL, new Object[] { caseId });
    } else {
      LogUtils.w("没有成功删除 数据");
    }
  }

  /**
   * Fetches the treatments of one case and appends them to cacheBean.singleTreatList, paging in
   * the same append style as the history list.
   */
  public static HYSenderResultModel senderSingleDetail(final HYSingleIllDetailCacheBean cacheBean, final int caseId) {
    HYDossier.SingleIllDetailRequest.Builder builder = HYDossier.SingleIllDetailRequest.newBuilder();
    builder.setCaseId(caseId);
    SingleIllDetailRequest request = builder.build();
    HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
    HYSenderResultModel resultModel = createSenderRequestModel(entity);
    HYSenderCallBack callBack = new HYSenderCallBack() {
      @Override
      public boolean senderSuccess(HYReceiveTask task) {
        boolean flag = false;
        SingleIllDetailResponse response = (SingleIllDetailResponse) task.responseEntity.entity;
        if (response.getStatus() != 0) {
          task.responseEntity.errorTitle = "提示";
          task.responseEntity.errorInfo = response.getMsg();
        } else {
          // As with history, an empty treatment page sets errNo -2 and counts as success only when
          // nothing is cached yet.
          if (response.getTreatmentsCount() == 0) {
            task.responseEntity.errorTitle = "提示";
            task.responseEntity.errorInfo = "数据已经加载完毕.";
            task.responseEntity.errNo = -2;
            if (cacheBean.singleTreatList.size() == 0) {
              flag = true;
            }
          } else {
            cacheBean.singleTreatList.addAll(response.getTreatmentsList());
            // The illness header is taken only from a non-empty page; an empty page leaves
            // cacheBean.singleIll as it was.
            cacheBean.singleIll = response.getSingleIll();
            // The full accumulated treatment list is saved under the requested caseId, not just
            // the page just received.
            saveTreatmentToDb(cacheBean.singleTreatList, caseId);
            flag = true;
          }
        }
        return flag;
      }

      @Override
      public boolean senderFailure(HYReceiveTask task) {
        return false;
      }
    };
    senderService(resultModel, callBack, entity);
    return resultModel;
  }

  private static void saveTreatmentToDb(List<SingleTreatment> treatmentList, int caseId) {
    if (sqlOperation != null && treatmentList != null) {
      // Treatment rows are pruned with Constants.CASE_ID before re-inserting, so rows with the
      // same treatment id are not inserted twice by repeated saves.
      Object[] localIdArgs = new Object[] { String.valueOf(Constants.CASE_ID) };
      sqlOperation.delete(SQLOperateImpl.DELETE_TREATMENT_WHERE_NOT_ID_SQL, localIdArgs);
      for (int i = 0; i < treatmentList.size(); i++) {
        SingleTreatment treatment = treatmentList.get(i);
        byte[] treatmentByte = treatment.toByteArray();
        // Columns are treatment id, owning case id, and the serialized treatment bytes.
        Object[] objects = new Object[] { treatment.getId(), caseId, treatmentByte };
        sqlOperation.insert(SQLOperateImpl.INSERT_TREATMENT_SQL, objects);
      }
    } else {
      LogUtils.w("没有成功缓存 single treatment 数据");
    }
  }

  public static HYSenderResultModel senderAddIll(HYAddIllCacheBean cacheBean) {
    HYDossier.AddIllRequest.Builder builder = HYDossier.AddIllRequest.newBuilder();
    // A null cache bean sends an AddIllRequest with neither ill nor treatment set.
    if (cacheBean != null) {
      // An instance is created because setSingleIll and setSingleTreat are instance methods; the
      // sender holds no instance state.
      HYDossierSender sender = new HYDossierSender();
      SingleIll singleIll = sender.setSingleIll(cacheBean);
      if (singleIll != null) {
        builder.setIll(singleIll);
      }
      SingleTreatment singleTreat = sender.setSingleTreat(cacheBean);
      if (singleTreat != null) {
        builder.setTreatment(singleTreat);
      }
    }
    AddIllRequest request = builder.build();
    HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
    HYSenderResultModel resultModel = createSenderRequestModel(entity);
    HYSenderCallBack callBack = new HYSenderCallBack() {

      @Override
      public boolean senderSuccess(HYReceiveTask task) {
        AddIllResponse response = (AddIllResponse) task.responseEntity.entity;
        // Unlike the paging calls, a successful add touches no local table; only the status
        // decides the result.
        if (response.getStatus() != 0) {
          task.responseEntity.errorTitle = "提示";
          task.responseEntity.errorInfo = response.getMsg();
          return false;
        }
        return true;
      }

      @Override
      public boolean senderFailure(HYReceiveTask task) {
        return false;
      }
    };
    senderService(resultModel, callBack, entity);
    return resultModel;
  }

  /***
   * 用于修改病例
   */
  public static HYSenderResultModel senderUpdateIll(SingleIll singleIll) {
    // The update reuses AddIllRequest with only the ill field set; the treatment field is left
    // empty, so the server tells update from add by the ill's id and contents.
    HYDossier.AddIllRequest.Builder builder = HYDossier.AddIllRequest.newBuilder();
    if (singleIll != null) {
      new HYDossierSender();
      if (singleIll != null) {
        builder.setIll(singleIll);
      }
    }
    AddIllRequest request = builder.build();
    HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
    HYSenderResultModel resultModel = createSenderRequestModel(entity);
    HYSenderCallBack callBack = new HYSenderCallBack() {

      @Override
      public boolean senderSuccess(HYReceiveTask task) {
        AddIllResponse response = (AddIllResponse) task.responseEntity.entity;
        if (response.getStatus() != 0) {
          task.responseEntity.errorTitle = "提示";
          task.responseEntity.errorInfo = response.getMsg();
          return false;
        }
        return true;
      }

      @Override
      public boolean senderFailure(HYReceiveTask task) {
        return false;
      }
    };
    senderService(resultModel, callBack, entity);
    return resultModel;
  }

  /**
   * Only null counts as missing; an empty string is still copied into the protobuf field.
   */
  private boolean isNull(String value) {
    return value == null ? true : false;
  }

  /**
   * Builds the treatment part of an add request from the form bean; each string field is set only
   * when non-null, so protobuf defaults apply to the rest.
   */
  private SingleTreatment setSingleTreat(HYAddIllCacheBean cacheBean) {
    HYDossier.SingleTreatment.Builder treatBuilder = HYDossier.SingleTreatment.newBuilder();
    if (!isNull(cacheBean.description)) {
      treatBuilder.setDescription(cacheBean.description);
    }
    if (!isNull(cacheBean.imgUrl)) {
      treatBuilder.setImages(cacheBean.imgUrl);
    }
    if (cacheBean.drugList != null && cacheBean.drugList.size() != 0) {
      // Drugs are inserted at index i in list order, so the request keeps the order of
      // cacheBean.drugList; an absent or empty list sends no drugs.
      for (int i = 0; i < cacheBean.drugList.size(); i++) {
        HYDrugCacheBean drugCacheBean = cacheBean.drugList.get(i);
        HYDossier.Drug.Builder drugBuilder = HYDossier.Drug.newBuilder();
        if (!isNull(drugCacheBean.drugAmount)) {
          drugBuilder.setAmount(drugCacheBean.drugAmount);
        }
        if (!isNull(drugCacheBean.imgUrl)) {
          drugBuilder.setImageUrl(drugCacheBean.imgUrl);
        }
        if (!isNull(drugCacheBean.drugName)) {
          drugBuilder.setName(drugCacheBean.drugName);
        }
        if (!isNull(drugCacheBean.drugPrice)) {
          drugBuilder.setPrice(drugCacheBean.drugPrice);
        }
        if (drugBuilder != null) {
          treatBuilder.addDrugList(i, drugBuilder.build());
        }
      }
    }
    if (!isNull(cacheBean.startTreatmentDate)) {
      treatBuilder.setBeginDate(cacheBean.startTreatmentDate);
    }
    if (!isNull(cacheBean.hospital)) {
      treatBuilder.setHospital(cacheBean.hospital);
    }
    if (!isNull(cacheBean.department)) {
      treatBuilder.setDepartment(cacheBean.department);
    }
    if (!isNull(cacheBean.illType)) {
      treatBuilder.setIllType(cacheBean.illType);
    }
    if (!isNull(cacheBean.doctor)) {
      treatBuilder.setDoctor(cacheBean.doctor);
    }
    // A treatId of -1 marks a new treatment, so no id is sent.
    if (cacheBean.treatId != -1) {
      treatBuilder.setId(cacheBean.treatId);
    }
    return treatBuilder.build();
  }

  /**
   * Builds the illness part from the same form bean; hospital, department, illType, doctor and
   * description are copied into both the illness and the treatment.
   */
  private SingleIll setSingleIll(HYAddIllCacheBean cacheBean) {
    SingleIll.Builder illBuilder = SingleIll.newBuilder();
    if (!isNull(cacheBean.startDate)) {
      illBuilder.setStartDate(cacheBean.startDate);
    }
    if (!isNull(cacheBean.department)) {
      illBuilder.setDepartment(cacheBean.department);
    }
    if (!isNull(cacheBean.illType)) {
      illBuilder.setIllType(cacheBean.illType);
    }
    if (!isNull(cacheBean.hospital)) {
      illBuilder.setHospital(cacheBean.hospital);
    }
    if (!isNull(cacheBean.doctor)) {
      illBuilder.setDoctor(cacheBean.doctor);
    }
    if (!isNull(cacheBean.description)) {
      illBuilder.setDescription(cacheBean.description);
    }
    if (!isNull(cacheBean.endDate)) {
      illBuilder.setEndDate(cacheBean.endDate);
    }
    if (!isNull(cacheBean.realname)) {
      illBuilder.setRealname(cacheBean.realname);
    }
    if (!isNull(cacheBean.sex)) {
      // The bean's sex string goes into the protobuf gender field.
      illBuilder.setGender(cacheBean.sex);
    }

    if (!isNull(cacheBean.illness)) {
      illBuilder.setIllness(cacheBean.illness);
    }
    // age and illId use -1 as the unset value; a new illness therefore has no id, while an
    // existing one carries its id so the server can match it.
    if (cacheBean.age != -1) {
      illBuilder.setAge(cacheBean.age);
    }
    if (cacheBean.illId != -1) {
      illBuilder.setId(cacheBean.illId);
    }
    return illBuilder.build();
  }
}
