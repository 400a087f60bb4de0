package com.fenrorex.travel3.common.utils;

import com.fenrorex.universal.app.FenrorexApplication;
import com.fenrorex.universal.utils.NetworkUtils;

/** Replacement for the common module's network check: it asks the ConnectivityManager. */
public class NetUtils {

    public interface NetUtilsCallBack {
        void netWorkResult(boolean isWorked);
    }

    public static void ping(NetUtilsCallBack callBack) {
        callBack.netWorkResult(NetworkUtils.hasNetwork(FenrorexApplication.getFenrorexContext()));
    }
}
