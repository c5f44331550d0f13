/*
 * Requests the user's consult orders one page at a time and appends each page to the cached list
 * in the session cache bean. The next page starts after the id of the last cached order, so the
 * list must hold orders in the order they were received. The callback turns a nonzero status into
 * an error message. An empty page means the end of the list and sets errNo to -2.
 */
package com.j1.wireless.sender;

import com.j1.pb.model.HYTrade;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;

public class HYTradeSender extends HYSender{

    public static HYSenderResultModel sendMyConsultOrder(final HYUserSessionCacheBean cacheBean, int userId) {
        HYTrade.AllMyConsultOrdersRequest.Builder builder = HYTrade.AllMyConsultOrdersRequest.newBuilder();
        builder.setUserId(userId);

        int endId = -1;
        int ordersSize = cacheBean.myConsultOrderList.size();
        // Example: an empty cache gives -1, so no start id is sent and the first page is fetched;
        // if the last cached order has id 57, the request starts from 57.
        int startId = (ordersSize == 0 ? -1 : cacheBean.myConsultOrderList.get((ordersSize - 1)).getId());

        if(startId != -1) builder.setStartId(startId);
        if(endId != -1) builder.setEndId(endId);

        HYTrade.AllMyConsultOrdersRequest request = builder.build();
        HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
        HYSenderResultModel result = createSenderRequestModel(entity);

        HYSenderCallBack callback = new HYSenderCallBack(){

            @Override
            public boolean senderSuccess(HYReceiveTask task) {
                boolean isUpdateMainViews = false;
                HYTrade.AllMyConsultOrdersResponse res = (HYTrade.AllMyConsultOrdersResponse) task.responseEntity.entity;
                if (res.getStatus() != 0) {
                    task.responseEntity.errorTitle = "提示";
                    task.responseEntity.errorInfo = res.getMsg();
                } else {
                    // An empty page asks for a view update only when the cache is also empty, so a
                    // later empty page leaves the views as they are.
                    if(res.getOrdersCount() == 0){
                        task.responseEntity.errorTitle = "提示";
                        task.responseEntity.errorInfo = "数据已经加载完毕.";
                        task.responseEntity.errNo = -2;
                        if(cacheBean.myConsultOrderList.size() == 0){
                            isUpdateMainViews = true;
                        }
                    } else{
                        // Orders are appended in response order, so the last one becomes the start
                        // id of the next call.
                        cacheBean.myConsultOrderList.addAll(res.getOrdersList());
                        isUpdateMainViews = true;
                    }
                }

                return isUpdateMainViews;
            }

            @Override
            public boolean senderFailure(HYReceiveTask task) {
                boolean isUpdateMainViews = false;
                return isUpdateMainViews;
            }

        };

        senderService(result, callback, entity);
        return result;
    }

}
