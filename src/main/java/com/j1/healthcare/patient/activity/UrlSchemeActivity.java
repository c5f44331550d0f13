/*
 * Handles a link opened with the custom j1wireless scheme: it rewrites the scheme to http so
 * java.net.URL can parse it, collects the query parameters and keeps the host in a static field.
 * The host is then compared, ignoring case, with the path of each entry read from the
 * scheme_config XML resource. A match starts the entry's target as an Intent action with the
 * non-blank parameters as string extras, unless the entry requires authentication and the user is
 * logged out, in which case LoginActivity starts instead. A parse failure, a launch failure or a
 * host with no match shows a "not found" toast, and every path ends by finishing this activity.
 */
package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.model.UrlScheme;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.utils.XmlUtils;
import com.j1.wireless.sender.HYKeepAliveManager;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * URL Scheme跳转页面
 */
public class UrlSchemeActivity extends BaseActivity {
    /**
     * 创建Context全局变量
     */
    private Context mContext;
    /**
     * 解析出的url文件名与主机名
     */
    private static String schemeFile = null;
    /**
     * Written by urlparse and read by the matching loop in onCreate, so urlparse must run first;
     * being static, the value is shared by all instances and persists between links.
     */
    private static String schemeHost = null;
    /**
     * xml解析后返回的对象的列表
     */
    private List<UrlScheme> schemeArray = new ArrayList<UrlScheme>();
    /**
     * 创建urlScheme全局变量
     */
    private String urlScheme = null;
    /**
     * intent 的参数键值对全局变量
     */
    private List<NameValuePair> parametersList = new ArrayList<NameValuePair>();
    /**
     * Set only when a config entry matches; because a match always returns, the check after the
     * loop sees false exactly when no entry matched.
     */
    private boolean booleanValidUrl = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);
        mContext = this;
        // A process that a link starts has no home page, which starts the reader of the replies
        HYKeepAliveManager.shareInstance();

        // 获取Url Scheme的Uri
        Intent intent = getIntent();
        // Null when the intent carries no data; replaceAll then throws, and the generic catch
        // below shows the toast and finishes.
        urlScheme = intent.getDataString();
        LogUtils.d("getScheme:" + intent.getScheme());
        LogUtils.d("urlScheme:" + urlScheme);

        try {
            //把自定义的URL后缀转为为HTTP后缀
            urlScheme=urlScheme.replaceAll("j1wireless:", "http:");
            URL u = new URL(urlScheme);
            // 获取intent的参数
            if (!URLEncodedUtils.parse(u.toURI(), "UTF-8").isEmpty()) {
                // Replaces the empty default list only when the query yields pairs;
                // URLEncodedUtils.parse decodes percent-escapes, so the values are already
                // decoded.
                parametersList = URLEncodedUtils.parse(u.toURI(), "UTF-8");
            }

            // 解析Uri
            urlparse(u);
        }
        catch (MalformedURLException e) {
            Toast.makeText(mContext, R.string.scheme_url_not_found, Toast.LENGTH_SHORT).show();
            // Finishing before the return keeps the welcome layout from staying on screen.
            this.finish();
            e.printStackTrace();
            return;
        }
        catch (Exception e) {
            Toast.makeText(mContext, R.string.scheme_url_not_found, Toast.LENGTH_SHORT).show();
            this.finish();
            LogUtils.e(e.toString());
            return;
        }

        // 将xml文件的数据全部读取到传入对象的属性中
         schemeArray = XmlUtils.ParseXml(getXMLFromResXml(R.xml.scheme_config));

           try {
            // 查找UrlScheme表
            for (UrlScheme u : schemeArray) {
                LogUtils.d(schemeHost + "----u:" + u.getPath() + "--" + u.getTarget());

                // 判断urlScheme是否相等
                if (schemeHost.equalsIgnoreCase(u.getPath())) {
                    booleanValidUrl = true;
                    LogUtils.e("u.isAuthentication()" + u.isAuthentication() + " login:"
                        + HYUserSessionCacheBean.shareInstance().isLogin());
                    // The login intent carries the original, unrewritten link under "reDirection",
                    // and this activity finishes without starting the target.
                    if (u.isAuthentication() && !HYUserSessionCacheBean.shareInstance().isLogin()) {
                        Intent iLogin = new Intent(mContext, LoginActivity.class);
                        iLogin.putExtra("reDirection", getIntent().getDataString());
                        startActivity(iLogin);
                        this.finish();
                        return;
                    }
                    LogUtils.e("u:" + u.getPath() + "--" + u.getTarget());
                    // The target string is used as an Intent action, so startActivity resolves
                    // only if some activity declares that action; if none does, the exception
                    // lands in the catch below and shows the toast.
                    intent = new Intent(u.getTarget());

                    Bundle bundle = new Bundle();
                    // Every matched target gets showBackButton=true alongside the link's
                    // parameters; a parameter with that same name would replace it with a string.
                    bundle.putBoolean("showBackButton", true);
                    for (NameValuePair nv : parametersList) {
                        // Pairs with a blank value, such as "a=", are dropped; for duplicate names
                        // the last one wins, because putString overwrites.
                        if (StringUtils.isNotBlank(nv.getValue())) {
                            // URLEncodedUtils.parse has decoded the value already
                            LogUtils.d("NameValuePair:" + nv.getName() + "--" + nv.getValue());
                            bundle.putString(nv.getName(), nv.getValue());
                        }
                    }
                    intent.putExtras(bundle);
                    startActivity(intent);
                    this.finish();
                    return;
                }

            }

        }
        catch (Exception e) {
            LogUtils.e("bad url error");
            e.printStackTrace();
            Toast.makeText(mContext, R.string.scheme_url_not_found, Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        // Reached only when no entry's path equals the host.
        if (!booleanValidUrl) {
            Toast.makeText(mContext, R.string.scheme_url_not_found, Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

    }

    /**
     * 读取资源中的xml文件
     */
    public XmlResourceParser getXMLFromResXml(int xmlId) {
        XmlResourceParser tagInfoXml = null;
        try {
            tagInfoXml = getResources().getXml(xmlId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Null if the resource lookup threw; the exception is only printed.
        return tagInfoXml;
    }

    /**
     * Returns null when the asset cannot be opened; on success the caller owns the stream and must
     * close it.
     */
    public InputStream getInputStreamFromAssets(String name) {
        InputStream stream = null;
        try {
            stream = getResources().getAssets().open(name);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return stream;
    }

    /**
     * URL解析
     */
    public static void urlparse(URL connURL) {
        // Only schemeHost and schemeFile are kept, in static fields; the other components are just
        // printed to standard output, and getPort gives -1 when the link names no port.
        String protocol = connURL.getProtocol(); // 协议名
        schemeHost = connURL.getHost(); // 主机名
        int port = connURL.getPort(); // 端口号
        schemeFile = connURL.getFile(); // 文件名
        String ref = connURL.getRef(); // 锚点
        String queryInfo = connURL.getQuery(); // 查询信息
        String urlPath = connURL.getPath(); // 路径
        String authorityInfo = connURL.getAuthority(); // 权限信息
        String userInfo = connURL.getUserInfo(); // 使用者信息
        System.out.println("协议名：" + protocol);
        System.out.println("主机名：" + schemeHost);
        System.out.println("端口号：" + port);
        System.out.println("文件名：" + schemeFile);
        System.out.println("锚点：" + ref);
        System.out.println("查询信息：" + queryInfo);
        System.out.println("路径：" + urlPath);
        System.out.println("权限信息：" + authorityInfo);
        System.out.println("使用者信息：" + userInfo);

    }
}
