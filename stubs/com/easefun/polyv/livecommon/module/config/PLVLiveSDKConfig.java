// Stand-in for the Polyv video cloud SDK: its live-scene modules are served by no registry, and its VOD
// SDK loads a native library and talks only to Polyv's cloud, so this plays it on the device.
package com.easefun.polyv.livecommon.module.config;

import android.app.Application;

import com.plv.thirdpart.blankj.utilcode.util.Utils;

/** Sets the live SDK up in an application. */
public class PLVLiveSDKConfig {

    public static void init(Parameter parameter) {
        Utils.init(parameter.application);
    }

    public static class Parameter {
        private final Application application;

        public Parameter(Application application) {
            this.application = application;
        }

        /** The stand-in logs nothing and resolves no names, so these options change nothing. */
        public Parameter isOpenDebugLog(boolean openDebugLog) {
            return this;
        }

        public Parameter isEnableHttpDns(boolean enableHttpDns) {
            return this;
        }
    }
}
