package com.j1.wireless.viewcache;

/** 界面缓存数据的基类 */
public abstract class HYViewCacheBean {

}
