/*
 * Declares the push-info write permission name as a static string constant.
 */
package com.velnovan.smart.cunjin.activity;

public final class Manifest {
	
	public static final class permission { 
		public static final String activity = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.bxdz.smart.cunjin.activity";
	}
}
