/*
 * Callback that NjsHello.test invokes with its current name.
 */
package com.velnovan.smartfront.nj;

public interface NjsHelloEvent {
	//onEventInvoked 是模拟事件触发的函数
	public void onEventInvoked(String name) ;
}
