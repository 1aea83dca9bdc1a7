/*
 * Forwards dismissal of the shared progress dialog to Tools.
 */
package com.velnovan.smartfront.utils;

public class DialogUtils {

	public static void centelProgressdialog() {
		Tools.centelProgressdialog();
	}
}
