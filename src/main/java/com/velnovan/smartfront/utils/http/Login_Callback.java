/*
 * Single-method callback interface that hands an Intent to its implementer.
 */
package com.velnovan.smartfront.utils.http;

import android.content.Intent;

public interface Login_Callback {
	void callback(Intent intent);
}
