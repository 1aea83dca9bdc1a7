/*
 * Keeps a name and one event observer. test prints the name and passes it to the observer's
 * onEventInvoked, while count is shared by all instances.
 */
package com.velnovan.smartfront.nj;

public class NjsHello {
	String name ;
	NjsHelloEvent observer ;
	//static 变量是应用于所有实例的	
	public static int count = 0 ;
	//final 变量是只读的
	public final String BIRTHDAY = "2013-01-13";
	//static final 为常量
	public static final int CTYPE = 1;
	public void updateName(String newname){
		this.name = newname ;
	}
	public void setEventObserver(NjsHelloEvent newobserver ){
		this.observer = newobserver ;
	}
	public void test(){
		System.out.printf("My name is: %s" , name) ;
		// setEventObserver must be called before test, or this line throws NullPointerException.
		observer.onEventInvoked(name);
	}
	public static void testCount(){
		System.out.printf("Static count is:%d" , count) ;
	}
}
