/*
 * Static sender methods for login, the three registration steps and user details, plus handlers
 * for pushed forced-logout and verify messages. Each sender builds a protobuf request, converts it
 * with HYBusiness.executeRequest, wraps it in a result model, pairs it with a callback through
 * senderService and returns the model at once; the callback runs when the response arrives. The
 * push handlers register with HYBusinessController.addReceiveWithResultModel and do not send
 * anything. Successful login, registration and detail responses update the session cache bean and
 * persist the user and token through one shared SQLOperateImpl. Every senderFailure here returns
 * false and changes nothing.
 */
package com.j1.wireless.sender;

import android.content.Context;

import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.AppContextObject;
import com.j1.pb.model.HYSystem;
import com.j1.pb.model.HYUser;
import com.j1.util.MD5Utils;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYBusinessController;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.j1.wireless.viewcache.HYViewCacheBean;
import com.lidroid.xutils.util.LogUtils;

public class HYUserSender
        extends HYSender
{
    /**
     * Created once in the static initializer from the application context; if it is null,
     * saveUserAndTokenToDb only logs a warning.
     */
    private static SQLOperateImpl sqlOperation;

    /**
     * 注册用户类型
     */
    private static final String REGISTER_USER_TYPE = "patient";

    static {
        AppContextObject.shareInstance();
        Context context = AppContextObject.appContext;

        sqlOperation = new SQLOperateImpl(context);
    }


    /**
     * The password is sent exactly as given; only setPassword hashes with MD5 before sending.
     */
    public static HYSenderResultModel sendLogin(final HYUserSessionCacheBean cacheBean, String userName, String password) {
        HYUser.LoginRequest.Builder builder = HYUser.LoginRequest.newBuilder();
        builder.setMobile(userName);
        builder.setPassword(password);
        HYUser.LoginRequest request = builder.build();
        HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
        HYSenderResultModel result = createSenderRequestModel(entity);
        HYSenderCallBack callback = getLoginCallback(cacheBean);
        senderService(result, callback, entity);
        return result;
    }

    public static HYUserSender onLoginWithCacheBean(HYViewCacheBean viewCacheBean, HYReceiveCallback callback){
        HYUserSender sender = new HYUserSender();
        return sender;
    }

    private void onLogin(HYViewCacheBean cacheBean){

    }

    /**
     * 获取短信验证码
     */
    public static HYSenderResultModel getSMSCode(HYViewCacheBean cacheBean, String mobile) {
        // First registration step: sends the mobile number with the fixed user type. On success
        // nothing is cached; the callback only asks for a view update.
        HYUser.RegisterRequest.Builder builder = HYUser.RegisterRequest.newBuilder();
        builder.setMobile(mobile);
        builder.setUserType(REGISTER_USER_TYPE);

        HYUser.RegisterRequest request = builder.build();
        HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
        HYSenderResultModel result = createSenderRequestModel(entity);
        HYSenderCallBack callback = new HYSenderCallBack(){
            @Override
            public boolean senderSuccess(HYReceiveTask task) {
                boolean isUpdateMainViews = false;
                HYUser.RegisterResponse res = (HYUser.RegisterResponse) task.responseEntity.entity;
                if (res.getStatus() != 0) {
                    task.responseEntity.errorTitle = "提示";
                    task.responseEntity.errorInfo = res.getMsg();
                } else {
                    isUpdateMainViews = true;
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

    /**
     * 输入短信验证码完成输入用户名跳转
     */
    public static HYSenderResultModel getUserNameByMmsCode(HYViewCacheBean cacheBean, String mobile, String verifyCode) {
        // Second registration step: sends the mobile number and the verification code. As in the
        // first step, success caches nothing.
        HYUser.RegisterStop2Request.Builder builder = HYUser.RegisterStop2Request.newBuilder();
        builder.setMobile(mobile);
        builder.setVerifyCode(verifyCode);
        HYUser.RegisterStop2Request request = builder.build();
        HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
        HYSenderResultModel result = createSenderRequestModel(entity);
        HYSenderCallBack callback = new HYSenderCallBack(){
            @Override
            public boolean senderSuccess(HYReceiveTask task) {
                boolean isUpdateMainViews = false;
                HYUser.RegisterStop2Response s2Res = (HYUser.RegisterStop2Response) task.responseEntity.entity;
                if (s2Res.getStatus() != 0) {
                    task.responseEntity.errorTitle = "提示";
                    task.responseEntity.errorInfo = s2Res.getMsg();
                } else {
                    isUpdateMainViews = true;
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

    /**
     * 输入密码并完成注册
     */
    public static HYSenderResultModel setPassword(final HYUserSessionCacheBean cacheBean, String mobile, String password) {
        HYUser.RegisterStop3Request.Builder builder = HYUser.RegisterStop3Request.newBuilder();
        builder.setMobile(mobile);
        builder.setUserType(REGISTER_USER_TYPE);
        // The password is MD5-hashed before sending; a null password leaves the field unset in the
        // request.
        if (null != password)
            builder.setPassword(MD5Utils.Md5(password));
        HYUser.RegisterStop3Request request = builder.build();
        HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
        HYSenderResultModel result = createSenderRequestModel(entity);
        HYSenderCallBack callback = new HYSenderCallBack(){
            @Override
            public boolean senderSuccess(HYReceiveTask task) {
                boolean isUpdateMainViews = false;
                HYUser.RegisterStop3Response s3Res = (HYUser.RegisterStop3Response) task.responseEntity.entity;
                if (s3Res.getStatus() != 0) {
                    task.responseEntity.errorTitle = "提示";
                    task.responseEntity.errorInfo = s3Res.getMsg();
                } else {
                    // Registration completes by storing the returned user and token in the cache
                    // bean and in the database, as a successful login does.
                    cacheBean.user = s3Res.getUser();
                    cacheBean.token = s3Res.getToken();
                    saveUserAndTokenToDb(cacheBean.user, cacheBean.token);
                    isUpdateMainViews = true;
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


    /**
     * On any nonzero status, the callback records the server message and logs out the cache bean;
     * status -9 also disconnects the keep-alive connection first. On status 0 it stores the user
     * and session token and persists them.
     */
    private static HYSenderCallBack getLoginCallback(final HYUserSessionCacheBean cacheBean) {
        HYSenderCallBack callBack = new HYSenderCallBack(){
            @Override
            public boolean senderSuccess(HYReceiveTask task) {
                boolean isUpdateMainViews = false;
                HYUser.LoginResponse response = (HYUser.LoginResponse)task.responseEntity.entity;
                if(response.getStatus() != 0){
                    task.responseEntity.errorTitle = "提示";
                    task.responseEntity.errorInfo = response.getMsg();
                    if(response.getStatus() == -9){
                        HYKeepAliveManager.shareInstance().disconnect();
                    }
                    cacheBean.logout();
                }else{
                    isUpdateMainViews = true;
                    cacheBean.user = response.getUser();
                    LogUtils.d("updating session token");
                    cacheBean.token = response.getToken();
                    LogUtils.d("session token updated");
                    saveUserAndTokenToDb(cacheBean.user, cacheBean.token);
                }
                return isUpdateMainViews;
            }
            @Override
            public boolean senderFailure(HYReceiveTask task) {
                boolean isUpdateMainViews = false;
                return isUpdateMainViews;
            }
        };
        return callBack;
    }

    /**
     * Skips all database work if the database handle, the user or the token is null. Otherwise it
     * runs the delete before the insert and stores the user id, the serialized protobuf user and
     * the token.
     */
    private static void saveUserAndTokenToDb(HYUser.User user, String token){
        if(null == sqlOperation || null == user || null == token){
            LogUtils.w("没有成功缓存user token数据");
            return;
        }
        sqlOperation.delete(SQLOperateImpl.DELETE_USERS_SQL);
        byte[] userBytes = user.toByteArray();
        Object[] params = new Object[]{user.getId(), userBytes, token};
        sqlOperation.insert(SQLOperateImpl.INSERT_USER_SQL, params);
    }

    /**
     * Registers a handler for pushed forced-offline messages. The handler copies the message into
     * errorInfo, logs out both the given cache bean and the shared session, clears the device
     * token and disconnects the keep-alive connection. It always returns true.
     */
    public static HYReceiveResultModel onForceLogout(final HYUserSessionCacheBean cacheBean){
        HYReceiveResultModel result = new HYReceiveResultModel(HYSystem.forceOfflineRequest.class);
        HYSenderCallBack callback = new HYSenderCallBack(){
            @Override
            public boolean senderSuccess(HYReceiveTask task) {
                HYSystem.forceOfflineRequest response = (HYSystem.forceOfflineRequest)task.responseEntity.entity;
                task.responseEntity.errorInfo = response.getMsg();
                cacheBean.logout();

                HYKeepAliveManager.shareInstance().disconnect();

                HYUserSessionCacheBean.shareInstance().deviceToken = null;

                HYUserSessionCacheBean.shareInstance().logout();

                return true;
            }
            @Override
            public boolean senderFailure(HYReceiveTask task) {
                boolean isUpdateMainViews = false;
                return isUpdateMainViews;
            }
        };


        HYBusinessController.shareInstance().addReceiveWithResultModel(result, callback);
        return result;
    }

    /**
     * Registers a handler for pushed verify responses. A nonzero status disconnects the keep-alive
     * connection and logs out the shared session. Status 0 stores the returned token as the device
     * token.
     */
    public static HYReceiveResultModel onVerifyUser(){
        HYReceiveResultModel result = new HYReceiveResultModel(HYSystem.VerifyResponse.class);
        HYSenderCallBack callback = new HYSenderCallBack(){
            @Override
            public boolean senderSuccess(HYReceiveTask task) {
                boolean isUpdateMainViews = false;
                HYSystem.VerifyResponse response = (HYSystem.VerifyResponse)task.responseEntity.entity;
                if(response.getStatus() != 0){
                    HYKeepAliveManager.shareInstance().disconnect();

                    HYUserSessionCacheBean.shareInstance().logout();
                }else{
                    HYUserSessionCacheBean.shareInstance().deviceToken = response.getToken();
                    isUpdateMainViews = true;
                }
                return isUpdateMainViews;
            }
            @Override
            public boolean senderFailure(HYReceiveTask task) {
                boolean isUpdateMainViews = false;
                return isUpdateMainViews;
            }
        };
        HYBusinessController.shareInstance().addReceiveWithResultModel(result, callback);
        return result;
    }

    /**
     * 取得指定用户的详细信息
     * @param userId 要取得的用户Id
     * @param cacheBean 缓存
     */
    public static HYSenderResultModel sendUserDetail(final HYUserSessionCacheBean cacheBean, Integer userId) {
        HYUser.UserDetailRequest.Builder builder = HYUser.UserDetailRequest.newBuilder();
        builder.setUserId(userId);
        HYUser.UserDetailRequest request = builder.build();
        HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
        HYSenderResultModel result = createSenderRequestModel(entity);
        HYSenderCallBack callback = getDetailCallback(cacheBean);
        senderService(result, callback, entity);
        return result;
    }

    /**
     * Works like the login callback, but on success it replaces only the user and saves it with
     * the token already cached. If that token is null, nothing is saved.
     */
    private static HYSenderCallBack getDetailCallback(final HYUserSessionCacheBean cacheBean) {
        HYSenderCallBack callBack = new HYSenderCallBack(){
            @Override
            public boolean senderSuccess(HYReceiveTask task) {
                boolean isUpdateMainViews = false;
                HYUser.UserDetailResponse response = (HYUser.UserDetailResponse)task.responseEntity.entity;
                if(response.getStatus() != 0){
                    task.responseEntity.errorTitle = "提示";
                    task.responseEntity.errorInfo = response.getMsg();
                    if(response.getStatus() == -9){
                        HYKeepAliveManager.shareInstance().disconnect();
                    }
                    cacheBean.logout();
                }else{
                    isUpdateMainViews = true;
                    cacheBean.user = response.getUser();
                    saveUserAndTokenToDb(cacheBean.user, cacheBean.token);
                }
                return isUpdateMainViews;
            }
            @Override
            public boolean senderFailure(HYReceiveTask task) {
                boolean isUpdateMainViews = false;
                return isUpdateMainViews;
            }
        };
        return callBack;
    }
}
