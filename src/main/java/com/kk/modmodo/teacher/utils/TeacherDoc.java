package com.kk.modmodo.teacher.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.kk.modmodo.teacher.personal.http.AsyncHttpClient;
import com.kk.modmodo.teacher.personal.http.AsyncHttpResponseHandler;
import com.kk.modmodo.teacher.personal.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.Header;

/**
 * Each helper passes the response body to uiHandler as a String. The Message.what code runs from
 * 101 to 106, and the Bundle key is the helper's name. Success and failure send identical
 * messages, so the receiver cannot tell them apart by code.
 */
public class TeacherDoc {

    public static void getUnRead(AsyncHttpClient client, int tid, final Handler uiHandler) {
        final String url = "https://server.example/kkServer20/homework/msg/teacher/orders/count?tid=" + tid;
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                sendMessage(uiHandler, responseBody, "getUnRead", 101);
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                sendMessage(uiHandler, responseBody, "getUnRead", 101);
            }
        });
    }

    public static void userTokenFull(AsyncHttpClient client, int orderId, final Handler uiHandler) {
        final String url = Constants.USER_TOKEN_FULL;
        RequestParams params = new RequestParams();
        params.put("orderId", orderId);
        client.get(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    sendMessage(uiHandler, responseBody, "userTokenFull", 102);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    sendMessage(uiHandler, responseBody, "userTokenFull", 102);
                }
        });
    }

    public static void chatSwitch(AsyncHttpClient client, int tid, int orderId, int state, final Handler uiHandler) {
        final String url = Constants.CHAT_SWITCH;
        RequestParams params = new RequestParams();
        params.put("tid", tid);
        params.put("orderId", orderId);
        params.put("state", state);
        Logger.i("chatSwitch : " + url + params.toString());
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                sendMessage(uiHandler, responseBody, "chatSwitch", 103);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                sendMessage(uiHandler, responseBody, "chatSwitch", 103);
            }
        });
    }

    public static void getStart(AsyncHttpClient client, int orderId, final Handler uiHandler) {
        // GET_START is joined directly to "orderId=", so the constant must already end with "?" or
        // "&".
        final String url = Constants.GET_START + "orderId="+orderId;
        Logger.i("getStart : " + url);
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                sendMessage(uiHandler, responseBody, "getStart", 104);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                sendMessage(uiHandler, responseBody, "getStart", 104);
            }
        });
    }

    public static void sendMsg(AsyncHttpClient client, int tid, int orderId, int msgType, String msg, String file, final Handler uiHandler) throws URISyntaxException {
        final String url = Constants.SEND_MSG;
        RequestParams params = new RequestParams();
        params.put("tid", tid);
        params.put("orderId", orderId);
        params.put("msgType", msgType);
        if(msgType == 1) {
            params.put("msg", msg);
        } else {
            try {
                params.put("file", new File(new URI(file)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Logger.i(e.toString());
            }
        }
        Logger.i("sendMsg : " + url + params.toString());
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                sendMessage(uiHandler, responseBody, "sendMsg", 105);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                sendMessage(uiHandler, responseBody, "sendMsg", 105);
            }
        });
    }

    public static void homeworkOrderFull(AsyncHttpClient client, int uid, String seconds, int subject, int pageCount, List<String> pages, String audioMsg, final Handler uiHandler) {
        final String url = Constants.USER_HOMEWORK_FULL;
        RequestParams params = new RequestParams();
        params.put("uid", ""+uid);
        // Only an empty string skips this field. A null seconds still reaches params.put.
        if(!"".equals(seconds)){
            params.put("seconds",seconds);
        }
        params.put("subject", ""+subject);
        params.put("pageCount",""+pageCount);
        // pages must not be null. Every page is sent with type image/jpeg and the name img.jpeg.
        // An empty list gives an empty array.
        File[] files=new File[pages.size()];
        for(int i=0;i<pages.size();i++){
            files[i] = new File(pages.get(i));
        }
        try {
            // If this put throws, no pages are attached and the upload still goes ahead.
            params.put("pages",files,"image/jpeg","img.jpeg");
        }catch (FileNotFoundException e1){e1.printStackTrace();}
        try {
            if(!"".equals(audioMsg)){
                params.put("audioMsg", new File(audioMsg));
            }
        }catch (FileNotFoundException e){e.printStackTrace();}

        Logger.i("上传work params: " + params.toString());
        // 300000 ms is 5 minutes, to allow for large uploads. These timeouts stay on the passed
        // client after this call returns.
        client.setConnectTimeout(300000);
        client.setResponseTimeout(300000);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String content = new String(responseBody);
                Logger.i("上传作业：  "+content);
                // Same message shape as sendMessage: what 106, with key homeworkOrderFull.
                Message msg = new Message();
                msg.what=106;
                Bundle mBundle = new Bundle();
                mBundle.putString("homeworkOrderFull", content);
                msg.setData(mBundle);
                uiHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                sendMessage(uiHandler, responseBody, "homeworkOrderFull", 106);
            }
        });
    }

    /**
     * A null body sends nothing to uiHandler and is only logged, so the UI hears nothing for that
     * request.
     */
    private static void sendMessage(Handler uiHandler, byte[] responseBody, String msgName, int msgCode){
        if (responseBody != null) {
            String content = new String(responseBody);
            Logger.i(msgName+"   :" + content);
            Message msg = new Message();
            msg.what=msgCode;
            Bundle mBundle = new Bundle();
            mBundle.putString(msgName, content);
            msg.setData(mBundle);
            uiHandler.sendMessage(msg);
        }else{
            Logger.i(msgName+"   请求失败:");
        }
    }
}
