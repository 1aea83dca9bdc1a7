/*
 * Empty Activity subclass that adds no behaviour to the platform Activity.
 */
package io.dcloud.HBuilder.Hello.wxapi;

import android.app.Activity;

public class WXEntryActivity extends Activity {
}
