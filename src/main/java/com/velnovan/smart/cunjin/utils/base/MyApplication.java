/*
 * Application subclass that keeps a static reference to itself in appContext and, after the DCloud
 * base setup, starts Bugly crash reporting with its debug mode switched off.
 */
package com.velnovan.smart.cunjin.utils.base;

import android.content.Context;

import com.velnovan.smartfront.utils.db.Config;
import com.tencent.bugly.crashreport.CrashReport;

import io.dcloud.application.DCloudApplication;

public class MyApplication extends DCloudApplication {

	public static Context appContext;

	@Override
	public void onCreate() {

		super.onCreate();
		appContext = this;

		// ----bugly数据收集---------------
		// 第三个参数为SDK调试模式开关，调试模式的行为特性如下：
		// 输出详细的Bugly SDK的Log；
		// 每一条Crash都会被立即上报；
		// 自定义日志将会在Logcat中输出。
		// 建议在测试阶段建议设置成true，发布时设置为false。
		CrashReport.initCrashReport(getApplicationContext(), Config.BUGLY_APPID, false);

	}

}
