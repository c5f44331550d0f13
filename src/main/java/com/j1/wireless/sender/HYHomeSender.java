/*
 * Handles home-screen traffic: it registers receivers for server-pushed home sessions and chat
 * messages, and it sends banner, scan and news requests. Each sender method builds a protobuf
 * request, wraps it with HYBusiness.executeRequest, creates a result model and hands a callback to
 * senderService. Each receiver instead registers its callback with
 * HYBusinessController.addReceiveWithResultModel. The callbacks return true on success and false
 * to signal failure, usually after putting the server's message into errorInfo. Received and
 * fetched data is cached in the local database through one static SQLOperateImpl created when the
 * class loads.
 */
package com.j1.wireless.sender;

import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.AppContextObject;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYHome;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYBusinessController;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.viewcache.HYNewsCacheBean;
import com.j1.wireless.viewcache.HYScanCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;

public class HYHomeSender extends HYSender {

    /**
     * Every cache write in this class goes through this one helper; each save method checks it for
     * null and logs a warning instead of writing.
     */
    private static SQLOperateImpl sqlOperation;
    static {
        AppContextObject.shareInstance();
        sqlOperation = new SQLOperateImpl(AppContextObject.appContext);
    }

    /**
     * Registers a handler for pushed GetHomePageRequest messages and answers each one with a
     * GetHomePageResponse that echoes the request's ids. The status is 0 when the sessions were
     * cached and -1 otherwise. The callback returns true in both cases, because the push itself
     * was handled.
     */
    public static HYReceiveResultModel receiverHomeSession(
            final HYUserSessionCacheBean cacheBean) {

        HYReceiveResultModel resultModel = new HYReceiveResultModel(
                HYHome.GetHomePageRequest.class);

        HYBusinessController.shareInstance().addReceiveWithResultModel(
                resultModel, new HYSenderCallBack() {

                    @Override
                    public boolean senderSuccess(HYReceiveTask task) {

                        HYHome.GetHomePageRequest response = (HYHome.GetHomePageRequest) task.responseEntity.entity;
                        // The save returns false for a null list and also for an empty one, since
                        // saveSuccess is only set inside the loop; an empty push is therefore
                        // acknowledged with status -1.
                        boolean canDelete = saveHomesessionToDb(response
                                .getSessionListList());

                        if (canDelete) {
                            HYHome.GetHomePageResponse.Builder builder = HYHome.GetHomePageResponse
                                    .newBuilder();
                            builder.setIds(response.getIds());
                            builder.setStatus(0);
                            sendResponse(task, builder.build());
                        } else {
                            HYHome.GetHomePageResponse.Builder builder = HYHome.GetHomePageResponse
                                    .newBuilder();
                            builder.setIds(response.getIds());
                            builder.setStatus(-1);
                            sendResponse(task, builder.build());
                        }

                        return true;
                    }

                    @Override
                    public boolean senderFailure(HYReceiveTask task) {

                        return false;
                    }
                });

        return resultModel;
    }

    /**
     * Caches each session as one row holding the user id, message id, serialized session bytes,
     * action number and two zero columns. The existing row for the same message id and action is
     * deleted first, so a repeated push replaces its row instead of adding a second one.
     */
    private static boolean saveHomesessionToDb(List<HYHome.HomeSession> sessionList) {
        boolean result =false;
        // 这里需要将数据缓存到数据库中
        if (sqlOperation != null && sessionList != null) {
            boolean saveSuccess = false;
            for(int i = 0;i < sessionList.size(); i++){
                HYHome.HomeSession session = sessionList.get(i);
                byte[] byteValue = session.toByteArray();
                // The logged-in user is read on every iteration; with no user, the row gets -1.
                int userId = -1;
                if(HYUserSessionCacheBean.shareInstance().user != null){
                    userId = HYUserSessionCacheBean.shareInstance().user.getId();
                }
                String [] arg = new String[2];
                arg[0] = session.getMsgId();
                arg[1] = String.valueOf(session.getAction().getNumber());
                // Deleting by message id and action number before inserting keeps at most one row
                // per pair.
                sqlOperation.delete(SQLOperateImpl.DELETE_HOME_WITH_ID_TYPE_SQL,arg);
                Object[] objects = new Object[6];
                objects[0] = userId;
                objects[1] = session.getMsgId();
                objects[2] = byteValue;
                objects[3] = session.getAction().getNumber();
                objects[4] = 0;
                objects[5] = 0;
                sqlOperation.insert(SQLOperateImpl.INSERT_HOME_SQL, objects);
                saveSuccess = true;
            }
            result = saveSuccess;
        } else {
            LogUtils.w("没有成功缓存homesessin数据");
        }
        return result;
    }

    /**
     * Registers a handler for pushed SendMsgRequest messages and turns each accepted message into
     * a cached home session. When the id fails the check and the type is not 3, the handler logs,
     * stores nothing and returns false.
     */
    public static HYReceiveResultModel receiverMyMsg(
            final HYUserSessionCacheBean cacheBean) {

        HYReceiveResultModel resultModel = new HYReceiveResultModel(
                HYChat.SendMsgRequest.class);

        HYBusinessController.shareInstance().addReceiveWithResultModel(
                resultModel, new HYSenderCallBack() {

                    @Override
                    public boolean senderSuccess(HYReceiveTask task) {
                        HYChat.SendMsgRequest response = (HYChat.SendMsgRequest) task.responseEntity.entity;
                        boolean isValidMsg = getValidMsgId(response.getMsg()
                                .getMsgId());
                        // message type 3 is accepted regardless of its id
                        if (isValidMsg || response.getMsg().getMsgType().getNumber() == 3) {
                            saveReceiverMsgToDb(response.getMsg());
                        } else {
                            LogUtils.w("inValid msgid,already thown away !");
                            return false;
                        }

                        return true;
                    }

                    @Override
                    public boolean senderFailure(HYReceiveTask task) {

                        return false;
                    }
                });

        return resultModel;
    }

    /**
     * Wraps a chat message as a HomeSession of action Consult, so it is cached in the same table
     * and the same row layout as pushed home sessions. The same delete-then-insert step keeps one
     * row per message id and action.
     */
    private static void saveReceiverMsgToDb(HYChat.MessageInfo receiverMsg) {
        if(sqlOperation != null && receiverMsg != null){

            HYHome.HomeSession.Builder consultBuilder = HYHome.HomeSession
                    .newBuilder();
            consultBuilder.setAction(HYHome.HomeSessionType.Consult);
            if(receiverMsg.getFromUser() != null)
            {
                consultBuilder.setIconUrl(receiverMsg.getFromUser().getImageUrl());
                consultBuilder.setTitle(receiverMsg.getFromUser().getRealname());
            }
            // Message types 1 and 2 get fixed placeholder text, and type 0 uses the message text.
            // Type 3 uses the text and also a fixed target URL, and any other type gets empty
            // content.
            switch (receiverMsg.getMsgType().getNumber()) {
                case 1:
                    consultBuilder.setContent("[图片]");
                    break;
                case 2:
                    consultBuilder.setContent("[语音]");
                    break;
                case 0:
                    consultBuilder.setContent(receiverMsg.getMsgValue());
                    break;
                case 3:
                    consultBuilder.setContent(receiverMsg.getMsgValue());
                    consultBuilder.setTargetUrl("j1wireless://register?");
                    break;
                default:
                    consultBuilder.setContent("");
                    break;
            }
            consultBuilder.setTimeStamp(receiverMsg.getCreateDate());
            consultBuilder.setMsgId(receiverMsg.getMsgId());
            // A business id is set only for a positive order id, so for 0 or a negative id the
            // field stays unset.
            if(receiverMsg.getOrderId() > 0)
            {
                consultBuilder.setBusinessId(String.valueOf(receiverMsg.getOrderId()));
            }

            HYHome.HomeSession consultSession = consultBuilder.build();
            String [] arg = new String[2];
            arg[0] = consultSession.getMsgId();
            arg[1] = String.valueOf(consultSession.getAction().getNumber());
            sqlOperation.delete(SQLOperateImpl.DELETE_HOME_WITH_ID_TYPE_SQL, arg);
            Object[] objects = new Object[6];
            // As for home sessions, the row gets user id -1 when no user is logged in.
            objects[0] = HYUserSessionCacheBean.shareInstance().user != null ? HYUserSessionCacheBean.shareInstance().user.getId() : -1;
            objects[1] =consultSession.getMsgId();
            objects[2] = consultSession.toByteArray();
            objects[3] = consultSession.getAction().getNumber();
            objects[4] = 0;
            objects[5] = 0;
            sqlOperation.insert(SQLOperateImpl.INSERT_HOME_SQL, objects);
        }else{
            LogUtils.w("没有成功缓存receiver msg 数据");
        }
    }



    /*
     * 有效的消息id：固定值"1"，或由"_"连接的2部分
     */
    private static boolean getValidMsgId(String msgId) {
        if (msgId == null || msgId.length() == 0)
            return false;
        if (msgId.equals("1"))
            return true;
        // String.split drops trailing empty strings. For example, "12_34" gives two parts and
        // passes, "a_b_c" gives three and fails, and "12_" gives one and fails. However, "_12"
        // gives an empty part plus "12", which is two, so it passes.
        String[] ids = msgId.split("_");
        if (ids == null || ids.length != 2) {
            return false;
        }
        return true;
    }

    /**
     * Sends an empty banner request. On status 0 the banner list is stored on the cache bean and
     * written to the database; otherwise the server message is shown under a fixed title and the
     * call counts as failed.
     */
    public static HYSenderResultModel getHomeBanner(
            final HYUserSessionCacheBean cacheBean) {

        // 1、创建请求的对象
        HYHome.HomeBannerRequest.Builder builder = HYHome.HomeBannerRequest.newBuilder();
        HYHome.HomeBannerRequest request = builder.build();

        // 2、封装到数据层请求对象中
        HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);

        HYSenderResultModel resultModel = createSenderRequestModel(entity);

        // 3、回调
        HYSenderCallBack callBack = new HYSenderCallBack() {

            @Override
            public boolean senderSuccess(HYReceiveTask task) {

                HYHome.HomeBannerResponse response = (HYHome.HomeBannerResponse) task.responseEntity.entity;

                if (response.getStatus() != 0) {
                    task.responseEntity.errorTitle = "提示";
                    task.responseEntity.errorInfo = response.getMsg();

                    return false;
                } else {

                    cacheBean.homeBanner = response.getHomeBannerList();
                    saveHomeBannerToDb(cacheBean.homeBanner);

                    return true;
                }
            }

            @Override
            public boolean senderFailure(HYReceiveTask task) {

                return false;
            }
        };

        // 4、发送请求
        senderService(resultModel, callBack, entity);

        // 5、返回结果
        return resultModel;
    }

    /**
     * Replaces the cached banners as a whole: the table is cleared and then one row of id plus
     * serialized bytes is inserted per banner. An empty list leaves the table empty.
     */
    private static void saveHomeBannerToDb(List<HYHome.HomeBanner> banners) {
        if (sqlOperation != null && banners != null) {
            // 这里需要将数据缓存到数据库中
            sqlOperation.delete(SQLOperateImpl.DELETE_HOME_BANNER_SQL, null);
            for (int i = 0; i < banners.size(); i++) {
                HYHome.HomeBanner banner = banners.get(i);
            	Object[] objects = new Object[2];
                objects[0] = banner.getId();
				objects[1] = banner.toByteArray();
          	  	sqlOperation.insert(SQLOperateImpl.INSERT_HOME_BANNER_SQL, objects);
            }
        } else {
            LogUtils.w("没有成功缓存home banner数据");
        }
    }

    /**
     * Sends a scan request for the given barcode. On status 0 the returned target URL is stored on
     * the scan cache bean.
     */
    public static HYSenderResultModel senderScan(
            final HYScanCacheBean cacheBean, final String barCode) {

        // 1、创建请求的对象
        HYHome.ScanRequest.Builder builder = HYHome.ScanRequest.newBuilder();
        // A null barcode is not set, so the request goes out with the barcode field left unset.
        if (barCode != null) {
            builder.setBarcode(barCode);
        }
        LogUtils.e("barCode:" + barCode);
        HYHome.ScanRequest request = builder.build();

        // 2、封装到数据层请求对象中
        HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);

        HYSenderResultModel resultModel = createSenderRequestModel(entity);

        // 3、回调
        HYSenderCallBack callBack = new HYSenderCallBack() {

            @Override
            public boolean senderSuccess(HYReceiveTask task) {

                HYHome.ScanResponse response = (HYHome.ScanResponse) task.responseEntity.entity;

                if (response.getStatus() != 0) {
                    task.responseEntity.errorTitle = "提示";
                    task.responseEntity.errorInfo = response.getMsg();
                    return false;
                } else {

                    cacheBean.targetUrl = response.getTargetUrl();
                    return true;
                }
            }

            @Override
            public boolean senderFailure(HYReceiveTask task) {

                return false;
            }
        };

        // 4、发送请求
        senderService(resultModel, callBack, entity);

        // 5、返回结果
        return resultModel;
    }

    /**
     * Requests news days, using the date of the first cached day as the end date, or no end date
     * when nothing is cached yet. New days are put in front of the cached list, and the whole list
     * is then rewritten to the database.
     */
    public static HYSenderResultModel senderNews(
            final HYNewsCacheBean cacheBean) {

        // 1、创建请求的对象
        HYHome.NewsRequest.Builder builder = HYHome.NewsRequest.newBuilder();

        String endDate = null;
        // For example, with cached days [D2, D1], D2's date is sent as the end date.
        if (cacheBean.news.size() > 0) {
            HYHome.NewsByDay day = cacheBean.news.get(0);
            endDate = day.getDate();
        }

        if (endDate != null) {
            builder.setEndDate(endDate);
        }
        HYHome.NewsRequest request = builder.build();

        // 2、封装到数据层请求对象中
        HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);

        HYSenderResultModel resultModel = createSenderRequestModel(entity);

        // 3、回调
        HYSenderCallBack callBack = new HYSenderCallBack() {

            @Override
            public boolean senderSuccess(HYReceiveTask task) {
                HYHome.NewsResponse response = (HYHome.NewsResponse) task.responseEntity.entity;
                if (response.getStatus() != 0) {

                    task.responseEntity.errorInfo = response.getMsg();
                    task.responseEntity.errorTitle = "提示";
                    return false;
                } else {
                    // An empty reply sets errNo to -2 and fails when days are already cached. When
                    // nothing was cached either, it reports empty data but returns true.
                    if (response.getNewsCount() == 0) {
                        task.responseEntity.errorTitle = "提示";
                        task.responseEntity.errorInfo = "数据已经加载完毕.";
                        task.responseEntity.errNo = -2;

                        if (cacheBean.news.size() == 0) {
                            task.responseEntity.errorTitle = "提示";
                            task.responseEntity.errorInfo = "数据为空.";
                            return true;
                        }
                        return false;
                    }

                    // Inserting at index 0 puts the reply's days ahead of the cached ones, keeping
                    // both orders. For example, a reply of [D4, D3] and a cache of [D2, D1]
                    // becomes [D4, D3, D2, D1].
                    cacheBean.news.addAll(0, response.getNewsList());

                    // The full list is saved, not just the new days, because saveNewsToDb clears
                    // the table before inserting.
                    saveNewsToDb(cacheBean.news);
                    return true;
                }

            }

            @Override
            public boolean senderFailure(HYReceiveTask task) {

                return false;
            }
        };

        // 4、发送请求
        senderService(resultModel, callBack, entity);

        // 5、返回结果
        return resultModel;
    }

    /**
     * The whole news table is deleted first, then the given days are cached in their order.
     */
    private static void saveNewsToDb(List<HYHome.NewsByDay> newsByDays) {
        if (sqlOperation != null && newsByDays != null) {
            // 这里需要将数据缓存到数据库中
            sqlOperation.delete(SQLOperateImpl.DELETE_NEWS_ILLNESS_SQL, null);
            // One row per day: its date and its serialized bytes, inserted in list order.
            for (HYHome.NewsByDay newsByDay : newsByDays) {
                Object[] objects = new Object[2];
                objects[0] = newsByDay.getDate();
                objects[1] = newsByDay.toByteArray();
                sqlOperation.insert(SQLOperateImpl.INSERT_NEWS_ILLNESS_SQL,
                        objects);
            }
        } else {
            LogUtils.w("没有成功缓存home banner数据");
        }
    }

}
