/*
 * Public, mutable holder for one request's display flags, loading texts, token and sending task;
 * the defaults show errors, the cancel button and the loading view.
 */
package com.j1.wireless.sender;

public class HYSenderResultModel
{
    public boolean isShowError     = true;//是否显示错误信息
    public boolean isShowCancel    = true;//是否显示取消按钮
    public boolean isShowLoadding  = true;//是否显示加载中控件
    public boolean isShowLoaddingAnyway = false;//此请求必定显示加载中控件

    public int token;
    public String textLoadding  = "正在加载中..";
    public String textLoaddingTitle  = "";

    public HYSenderTask task;
}
