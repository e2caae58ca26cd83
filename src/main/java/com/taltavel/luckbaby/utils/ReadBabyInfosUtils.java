/*
 * Parses an XML stream of gestation entries into BabyInfo objects and caches the resulting list in
 * a static field.
 */
package com.taltavel.luckbaby.utils;

import android.util.Xml;

import com.taltavel.luckbaby.bean.BabyInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ReadBabyInfosUtils {
    /**
     * Shared cache that stays null until a parse succeeds.
     */
    public static List<BabyInfo> babyInfoList = null;

    /**
     * Only the first successful call parses, and later calls ignore their stream and return the
     * cached list. If parsing throws, the exception is printed, the cache stays null and the next
     * call tries again.
     */
    public static List<BabyInfo> getBabyInfoList(InputStream xml){
        if(babyInfoList == null){
            try {
                babyInfoList = getPersons(xml);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return babyInfoList;
    }

    /**
     * Each gestation element becomes one BabyInfo, added to the list at its end tag. The list is
     * created at START_DOCUMENT, so a document with no gestation elements yields an empty list.
     */
    public static List<BabyInfo> getPersons(InputStream xml) throws Exception{
        List<BabyInfo> babyInfos = null;
        BabyInfo babyInfo = null;
        //由android.util.Xml创建一个XmlPullParser实例
        XmlPullParser pullParser = Xml.newPullParser();
        //设置输入流 并指明编码方式
        pullParser.setInput(xml, "UTF-8");
        int eventType = pullParser.getEventType();
        while(eventType!=XmlPullParser.END_DOCUMENT){
            switch(eventType){
                case XmlPullParser.START_DOCUMENT:
                    babyInfos = new ArrayList<BabyInfo>();
                    break;
                case XmlPullParser.START_TAG:
                    if("gestation".equals(pullParser.getName())){
                        babyInfo = new BabyInfo();
                        // Attributes are read by position, not by name: an integer day, then
                        // height, weight, baby change and mother change. A non-numeric day throws
                        // NumberFormatException.
                        babyInfo.setDay(Integer.valueOf(pullParser.getAttributeValue(0)));
                        babyInfo.setHigh(pullParser.getAttributeValue(1));
                        babyInfo.setWeight(pullParser.getAttributeValue(2));
                        babyInfo.setBabychange(pullParser.getAttributeValue(3));
                        babyInfo.setMotherchange(pullParser.getAttributeValue(4));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if("gestation".equals(pullParser.getName())){
                        babyInfos.add(babyInfo);
                        babyInfo = null;
                    }
                    break;
            }
            //用下一个元素替换当前元素
            eventType = pullParser.next();
        }
        return babyInfos;
    }
}
