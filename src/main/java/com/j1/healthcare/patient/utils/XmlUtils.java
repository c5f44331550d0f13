/*
 * Reads URL scheme rules from an XML pull parser into a list of UrlScheme objects. Each "item"
 * start tag creates a new object; on a "path" start tag, the path text and the texts of the next
 * two elements become path, target and authentication, and the object is added to the list there.
 * Parse and IO errors are printed, and the list built so far is returned.
 */
package com.j1.healthcare.patient.utils;

import com.j1.healthcare.patient.model.UrlScheme;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtils
{
    /**
     * Start tag that begins a new rule object.
     */
    private static final String SCHEME_ITEM_TAG = "item";
    
    /** 子元素 - 规则路径标签 */
    private static final String SCHEME_ITEM_PATH_TAG = "path";
    
    public static ArrayList<UrlScheme> ParseXml(XmlPullParser parser)
    {
        ArrayList<UrlScheme> schemeArray = new ArrayList<UrlScheme>();
        UrlScheme sTemp = null;

        int event;
        try
        {
            event = parser.getEventType(); // 产生第一个事件
            while (event != XmlPullParser.END_DOCUMENT)
            {
                switch (event)
                {
                // 判断当前事件是否是文档开始事件
                case XmlPullParser.START_DOCUMENT:
                    break;
                // 判断当前事件是否是标签元素开始事件
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName(); // 获取解析器当前指向的元素的名称
                    // A "path" element must come after an "item" start tag, since that is what
                    // creates sTemp.
                    if (tagName.equals(SCHEME_ITEM_TAG))
                    {
                        // 遇到item元素
                        sTemp=new UrlScheme();
                    }
                    else if (tagName.equals(SCHEME_ITEM_PATH_TAG))
                    {
                        // 遇到path元素
                        String path = parser.nextText(); // 获取path元素提供的文本数据
                        // nextText leaves the parser on path's end tag; nextText needs a start
                        // tag, so this step must land directly on the target element, and the same
                        // holds for authentication below.
                        parser.next(); // 移动到下一个事件
                        String target = parser.nextText(); // 获取下一个元素的元素文本数据
                        parser.next(); // 移动到下一个事件
                        // Only "true", in any letter case, gives true; any other text gives false.
                        boolean authentication=Boolean.parseBoolean(parser.nextText()); // 获取下一个元素的元素文本数据
                        sTemp.setPath(path);
                        sTemp.setTarget(target);
                        sTemp.setAuthentication(authentication);
                        // The object is added when path is read, not at the item's end tag, so a
                        // second path in one item adds the same object again.
                        schemeArray.add(sTemp);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                }
                event = parser.next(); // 移动到下一个事件
            }
        }
        catch (XmlPullParserException e)
        {
            // After an error the schemes parsed before it are still returned.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        return schemeArray;
    }
}
