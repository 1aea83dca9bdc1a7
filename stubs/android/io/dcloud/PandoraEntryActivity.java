package io.dcloud;

import android.app.Activity;

/**
 * Stand-in for the DCloud runtime's entry activity (the host program this app runs in, not served
 * by any registry): a plain Activity, so that the app's screens run without the host.
 */
public class PandoraEntryActivity extends Activity {
}
