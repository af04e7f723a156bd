package com.melvotra.fqpassengergd.net;

import android.content.Context;

public class ErrorToaster {

    /**
     * ToastHelper cancels a toast that is still showing, so only the latest message is visible.
     */
    public static void showNetworkError(Context context) {
        ToastHelper.show(context, "网络异常，请检查网络后重试！");
    }

    public static void showServerError(Context context, int code) {
        String codeText = String.valueOf(code);
        // Integer.MIN_VALUE marks a response that could not be parsed as JSON
        if (code == Integer.MIN_VALUE)
            codeText = code + "，服务器返回的数据不是有效的JSON对象";

        ToastHelper.show(context, "服务器出错，请稍后重试！\n错误码：" + codeText);
    }

}
