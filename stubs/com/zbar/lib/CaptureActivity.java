/*
 * Plain stand-in for the camera code scanner (a device, not rebuilt here): it shows nothing;
 * the host delivers its result, the decoded text as the extra "scan_result".
 */
package com.zbar.lib;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
