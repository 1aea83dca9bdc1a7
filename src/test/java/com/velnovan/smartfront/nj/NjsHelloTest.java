/*
 * Checks that NjsHello.test() hands the name given to updateName to the observer registered
 * afterwards and prints it. It also checks that the static testCount() prints the static count.
 * System.out is swapped for a buffer and restored in finally. The expected text has no line
 * breaks, so both prints end without a newline.
 */
package com.velnovan.smartfront.nj;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class NjsHelloTest {

	@Test
	public void nameGoesToTheObserverAndCountIsPrinted() {
		String[] got = new String[1];
		NjsHello hello = new NjsHello();
		hello.updateName("小明");
		hello.setEventObserver(name -> got[0] = name);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			hello.test();
			NjsHello.count = 3;
			NjsHello.testCount();
		} finally {
			System.setOut(out);
		}
		assertEquals("小明", got[0]);
		assertEquals("My name is: 小明Static count is:3", printed.toString());
	}
}
