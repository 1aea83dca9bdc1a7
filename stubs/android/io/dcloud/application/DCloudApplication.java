package io.dcloud.application;

import android.app.Application;

/**
 * Stand-in for the DCloud runtime's Application (the host program, not served by any registry):
 * a plain Application.
 */
public class DCloudApplication extends Application {
}
