/*
 * Collects the server addresses, local record folders and server error codes, along with small
 * HTTP helpers. Every URL is built once from SERVER_URL when the class loads, and qiniuConfig
 * redirects uploads when the same property is set. addHeader stores the saved account and token on
 * the shared asynchronous client in BabyApplication. getRequest performs a synchronous GET, and
 * the payment helpers build their query URLs for it.
 */
package com.taltavel.luckbaby.https;

import android.net.Uri;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.HttpGet;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.utils.Utils;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;

public class HttpUtils {
    // The system property luckbaby.server points the app at another server (the stand-in of stubs/)
    public final static String SERVER_URL = System.getProperty("luckbaby.server", "https://service.example/api");

    /**
     * Constants ending in '=' take a single value appended directly, and those ending in '?' take
     * a whole query string, e.g. PREGNANT_URL followed by a uid.
     */
    public final static String APP_VERSION_URL = SERVER_URL + "/appVersion/getAppVersion.do?app=";

    public final static String GET_CODE_REGIST_URL = SERVER_URL + "/user/getDnc.do?";

    public final static String REGIST_URL = SERVER_URL + "/user/pregnanReg.do?dnc=";

    public final static String PREGNANT_URL = SERVER_URL + "/user/getUserDetail.do?uid=";

    public final static String LOGIN_URL =  SERVER_URL + "/user/login.do?";

    public final static String UPDATE_USER_URL =  SERVER_URL + "/user/updateUser.do?";

    public final static String PASSWORD_URL = SERVER_URL + "/user/updateUserPassword.do?";

    public final static String LOGOUT_URL = SERVER_URL + "/user/logout.do?";

    public final static String GET_7C_TOKEN_URL = SERVER_URL + "/qiniu/getQiNiuToken.do?";

    public final static String UPLOAD_URL = SERVER_URL + "/record/saveRecord.do?";

    public final static String GET_RECORD_URL = SERVER_URL + "/record/getRecord.do?mid=";

    public final static String GET_RECORD_LIST_URL = SERVER_URL + "/record/getRecordList.do?";

    public final static String UPDATE_RECORD_URL = SERVER_URL + "/record/updateRecord.do?";

    public final static String REPLY_LIST_URL = SERVER_URL + "/interation/getInterationByMid.do?mid=";

    public final static String BP_LIST = SERVER_URL + "/bp/bpList.do";

    public final static String BP_UPLOAD = SERVER_URL + "/bp/addBPInfo.do";

    public final static String EXCEPTION_LOG = SERVER_URL + "/exceptionLog/addExceptionLog.do";

    public final static String AUTO_SCORE_INFO = SERVER_URL + "/appVersion/getPfServiceIp.do";

    public final static String AUTO_SCORE_HTML = SERVER_URL + "/pages/autoscore/autoScore.html?mid=";
    public final static String AUTO_SCORE_HTML_EN = SERVER_URL + "/pages/autoscore/autoScore.html?mid=";

    /**
     * Only a path and the start of a query, with no host, so it has to be joined to a base address
     * before use.
     */
    public final static String SCORE_LIST = "/getScoreList?";

    public final static String JSON_SUFFIX = "_fhr.json";

    public final static String ONLINE_IP = SERVER_URL + "/appVersion/getRealIp.do";

    public final static String UNIORDERWE_URL = SERVER_URL + "/uniorderwe?";

    public final static String UNIORDERALI_URL = SERVER_URL + "/uniorderali?";

    public final static String ORDERQUERYALI = SERVER_URL + "/orderqueryali?";

    /**
     * Not built from SERVER_URL, so the server property does not change it.
     */
    public final static String SHARE_DOWNLOADS_URL = "http://downloads.example/downloads";

    public final static String SHARE_URL = SERVER_URL + "/pages/share/share.html?mid=";

    /**
     * The SDK's default configuration; when the setting luckbaby.server is given, Qiniu form
     * uploads go to the host of SERVER_URL, so the same setting points them at the stand-in server.
     */
    public static Configuration qiniuConfig() {
        Configuration.Builder builder = new Configuration.Builder();
        if (System.getProperty("luckbaby.server") != null) {
            // The authority of SERVER_URL, the host plus the port when one is given, becomes the
            // only upload host of the fixed zone.
            builder.zone(new FixedZone(new String[]{Uri.parse(SERVER_URL).getEncodedAuthority()}));
        }
        return builder.build();
    }

    /**
     * Utils.RecordFile's string form plus a slash; the temp folder beneath it is emptied by
     * FileFormat.fhrFileCreat before each new JSON file.
     */
    public final static String DATA_FILE_PATH = Utils.RecordFile.toString() + "/";

    public final static String FORMAT_FILE_PATH = DATA_FILE_PATH + "temp/";

    public final static String NULL_FILE_PATH = DATA_FILE_PATH + "null/";

    /**
     * The codes are strings, so compare them with equals, not as numbers.
     */
    public static final String ERRCODE = "errcode";
    public static final String ERRCODE_1000 = "1000";
    public static final String ERRCODE_1001 = "1001";
    public static final String ERRCODE_1002 = "1002";
    public static final String ERRCODE_1003 = "1003";
    public static final String ERRCODE_1004 = "1004";
    public static final String ERRCODE_2000 = "2000";
    public static final String ERRCODE_2001 = "2001";
    public static final String ERRCODE_2002 = "2002";
    public static final String ERRCODE_2003 = "2003";
    public static final String ERRCODE_2004 = "2004";
    public static final String ERRCODE_2005 = "2005";
    public static final String ERRCODE_2006 = "2006";
    public static final String ERRCODE_2007 = "2007";
    public static final String ERRCODE_2008 = "2008";
    public static final String ERRCODE_2009 = "2009";
    public static final String ERRCODE_2010 = "2010";
    public static final String ERRCODE_2011 = "2011";
    public static final String ERRCODE_2012 = "2012";
    public static final String ERRCODE_2013 = "2013";
    public static final String ERRCODE_2014 = "2014";
    public static final String ERRCODE_2015 = "2015";
    public static final String ERRCODE_2016 = "2016";
    public static final String ERRCODE_2017 = "2017";
    public static final String ERRCODE_2018 = "2018";
    public static final String ERRCODE_2019 = "2019";
    public static final String ERRCODE_2020 = "2020";
    public static final String ERRCODE_3000 = "3000";
    public static final String ERRCODE_3001 = "3001";

    // 把已保存的账号和token加入异步请求的头部
    public static void addHeader() {
        // An empty string passes the null check below, so empty values are still set as headers.
        String account = Pregnant.getStringValue(BabyApplication.mContext, "uid", "");
        String token = Pregnant.getStringValue(BabyApplication.mContext, "token", "");
        if (account != null && token != null) {
            // The shared client is created on first use; both branches then set the same two
            // headers.
            if (BabyApplication.asyncHttpClient == null) {
                BabyApplication.asyncHttpClient = new AsyncHttpClient();
                BabyApplication.asyncHttpClient.addHeader("account", account);
                BabyApplication.asyncHttpClient.addHeader("token", token);
            } else {
                BabyApplication.asyncHttpClient.addHeader("account", account);
                BabyApplication.asyncHttpClient.addHeader("token", token);
            }
        }
    }

    /**
     * Blocks the calling thread until a response or a failure. Returns the body only on status
     * 200, and null on any other status or on any exception, which is swallowed.
     */
    public static String getRequest(String httpUrl) {
        String strResult = null;
        HttpGet httpRequest = new HttpGet(httpUrl);
        HttpClient httpclient = null;

        try {
            // A new client is made for each call and shut down in finally, so no connection is
            // reused between requests.
            httpclient = new DefaultHttpClient();

            httpclient.getParams().setParameter("http.connection.timeout", 15000); //连接超时时间
            HttpResponse httpResponse = httpclient.execute(httpRequest);

            if (httpResponse.getStatusLine().getStatusCode() == 200) // 如果服务器成功地返回响应
            {
                strResult = EntityUtils.toString(httpResponse.getEntity()); // 获取服务器响应字符串
            }
        } catch (ClientProtocolException e) {

        } catch (IOException e) {

        } catch (Exception e) {

        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        return strResult;
    }

    /**
     * Returns a text message rather than null when an argument is null, so callers must tell that
     * apart from a server reply; a failed request gives null. For uid 7 and totalfee 100 the query
     * after UNIORDERWE_URL is uid=7&totalfee=100.
     */
    public static String getWeixin(String uid, String totalfee){
        if(uid == null){
            return "uid = null";
        }else {
            if(totalfee == null){
                return "totalfee = null";
            }else {
                StringBuilder strbuilder = new StringBuilder();

                strbuilder.append(UNIORDERWE_URL + "uid=" + uid + "&totalfee=" + totalfee);

                return getRequest(strbuilder.toString());
            }
        }
    }

    /**
     * Same checks and return values as getWeixin, with the query appended to UNIORDERALI_URL.
     */
    public static String getAliPay(String uid, String totalfee){
        if(uid == null){
            return "uid = null";
        }else {
            if(totalfee == null){
                return "totalfee = null";
            }else {
                StringBuilder strbuilder = new StringBuilder();

                strbuilder.append(UNIORDERALI_URL + "uid=" + uid + "&totalfee=" + totalfee);

                return getRequest(strbuilder.toString());
            }
        }
    }

    /**
     * Same pattern for an order query: out_trade_no and trade_no go after ORDERQUERYALI, and a
     * null argument yields a message naming it.
     */
    public static  String getAliPayTradeStade(String out_trade_no, String trade_no){
        if(out_trade_no == null){
            return "out_trade_no = null";
        }else {
            if(trade_no == null){
                return "trade_no = null";
            }else {
                StringBuilder strbuilder = new StringBuilder();

                strbuilder.append(ORDERQUERYALI + "out_trade_no=" + out_trade_no + "&trade_no=" +trade_no);

                return getRequest(strbuilder.toString());
            }
        }
    }

}
