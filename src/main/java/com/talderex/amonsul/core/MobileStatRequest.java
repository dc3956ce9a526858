/*
 * Talks to the statistics server over HTTPS through one URLClient per instance. requestConfig
 * sends a GET to the check2 path with app, key, SDK version and device parameters, and turns a
 * successful body into a StatConfig. sendEventsRequest and sendErrors POST a byte payload as a
 * multipart part named ziplogs, to the root path and the crash path, with the same identity fields
 * plus an optional user id and token. Every method catches all exceptions and reports failure as
 * null or false instead of throwing, so callers must check the result.
 */
package com.talderex.amonsul.core;

import android.content.Context;

import com.talderex.amonsul.constant.AppInfo;
import com.talderex.amonsul.constant.DeviceInfo;
import com.talderex.amonsul.constant.StatConstant;
import com.talderex.amonsul.http.BaseNameValuePair;
import com.talderex.amonsul.http.Method;
import com.talderex.amonsul.http.MultipartParameter;
import com.talderex.amonsul.http.Response;
import com.talderex.amonsul.http.URLClient;
import com.talderex.amonsul.model.StatConfig;
import com.talderex.amonsul.util.ToolUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 完成跟服务器交互的数据请求
 */
public class MobileStatRequest {

    /**
     * Used only by requestConfig; the two send methods read app and device data from the context
     * passed to them.
     */
    private Context context;
    /**
     * Created once in the constructor and reused for every request made through this instance.
     */
    private URLClient mClient;
    
    public MobileStatRequest(Context context){
        this.context = context;
        mClient = new URLClient();
    }
    
    /**
     * 获取云端配置
     * @return 返回云端配置信息
     */
    public StatConfig requestConfig(){
        // Stays null unless the server answers with a code from 1 to 299; any exception, including
        // one thrown while building the parameters, also leaves it null.
        StatConfig config = null;
        try {
            String appname = AppInfo.getProductName(this.context);
            String apikey = AppInfo.getApikey(this.context);
            List<NameValuePair> p = new ArrayList<NameValuePair>();
            p.add(new BaseNameValuePair("app_name", appname));
            p.add(new BaseNameValuePair("apikey", apikey));
            p.add(new BaseNameValuePair("sdkVersion", "1.2.1"));
            p.add(new BaseNameValuePair("did", DeviceInfo.generateDeviceInfo(this.context)));
            String url = this.getUrl(StatConstant.BASE_HOST, "check2");
            Response res = mClient.fetch(url, Method.GET, p, null);
            ToolUtils.debug(res.toString());
            
            // Codes 1 to 299 count as success here, so 1xx codes also pass; the body then goes to
            // StatConfig, and a failure there is caught below.
            if(res.getResponseCode() > 0 && res.getResponseCode() < 300){
                String content = res.getResponseContent();
                config = new StatConfig(content);
            }
        } catch (Exception e) {
            e.printStackTrace();            
        }
        return config;
    }
    
    /**
     * 发送事件数据到服务器
     * @param context 程序上下文
     * @param events 事件
     * @return 是否成功提交到服务器
     */
    public boolean sendEventsRequest(Context context, byte[] events){
        boolean success = false;
        //当数据为空时，直接返回失败
        if(events == null){
            return success;
        }
        //当events 长度为空时，直接返回失败状态
        if(events.length == 0){
            return success;
        }
        try{
            List<NameValuePair> p = new ArrayList<NameValuePair>();
            p.add(new BaseNameValuePair("apikey", AppInfo.getApikey(context)));
            p.add(new BaseNameValuePair("app_name", AppInfo.getProductName(context)));
            p.add(new BaseNameValuePair("did",DeviceInfo.generateDeviceInfo(context)));
            String tmpuid = AppInfo.userid;
            // The user id is sent only when it is set and non-empty; otherwise the field is left
            // out entirely.
            if(tmpuid != null && !tmpuid.equals("")){
                p.add(new BaseNameValuePair("userid", tmpuid));
            }
            String tmptoken = MobileStatImp.getInstance(context).getToken();
            // token不为空时，上传AppInfo中的token
            if(tmptoken != null && !tmptoken.equals("")){
                tmptoken = AppInfo.token;
                p.add(new BaseNameValuePair("token", tmptoken));
            }
            
            String url = this.getUrl(StatConstant.BASE_HOST, "");
            // The payload is sent as it is, under part name ziplogs with type text/plain; this
            // method does not build or compress it.
            MultipartParameter mp = new MultipartParameter("ziplogs", "text/plain", events);
            Response res = mClient.fetch(url, Method.POST, p, null , mp);
            ToolUtils.debug(res.toString());
            if(res.getResponseCode() > 0 && res.getResponseCode() < 300){
                String resCode = res.getResponseContent();
                // Success needs both a code from 1 to 299 and a body equal to ok ignoring case, so
                // OK also counts; a null body throws, is caught, and leaves false.
                if(resCode.equalsIgnoreCase("ok")){
                    success = true;
                }
            }
            
        }catch(Exception e){
            e.printStackTrace();
        }
        return success;
    }
    
    
    /**
     * 发送数据到服务器
     * @param context 上下文
     * @param errors error资料
     * @param info 信息
     * @return 返回是否成功发送给服务器
     */
    public boolean sendErrors(Context context, byte[] errors, String info){
        boolean success = false;
        //当事件为空时，直接返回失败
        if(errors == null){
            return success;
        }
        //当事件长度为空时，直接返回失败状态
        if(errors.length == 0){
            return success;
        }
        try{
            List<NameValuePair> p = new ArrayList<NameValuePair>();
            p.add(new BaseNameValuePair("apikey", AppInfo.getApikey(context)));
            p.add(new BaseNameValuePair("app_name", AppInfo.getProductName(context)));
            p.add(new BaseNameValuePair("did", DeviceInfo.generateDeviceInfo(context)));
            String tmpuid = AppInfo.userid;
            if(tmpuid != null && !tmpuid.equals("")){
                p.add(new BaseNameValuePair("userid", tmpuid));
            }
            String tmptoken = MobileStatImp.getInstance(context).getToken();
            // token不为空时，上传AppInfo中的token
            if(tmptoken != null && !tmptoken.equals("")){
                tmptoken = AppInfo.token;
                p.add(new BaseNameValuePair("token",tmptoken));
            }
            // Only null skips the field; an empty info string is still sent.
            if(info != null){
                p.add(new BaseNameValuePair("info",info));
            }
            // Errors go to the crash path, not the root path used for events.
            String url = this.getUrl(StatConstant.BASE_HOST, "crash");
            MultipartParameter mp = new MultipartParameter("ziplogs", "text/plain", errors);
            Response res = mClient.fetch(url, Method.POST, p, null, mp);
            ToolUtils.debug(res.toString());
            if(res.getResponseCode() > 0 && res.getResponseCode() < 300){
                String resCode = res.getResponseContent();
                if(resCode.equalsIgnoreCase("ok")){
                    success = true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return success;
    }
    

    /**
     * 拼接根路径和接口获取请求的url
     * @param base 根url
     * @param path 接口
     * @return 请求的url
     */
    private String getUrl(String base,String path){
        return "https://" + base + "/" +path;
    }
}
