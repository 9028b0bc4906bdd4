/*
 * Stand-in for the runtime permission library's permission groups, under the names the screens call:
 * e.a.b camera (code scan), e.a.i storage (image download, upload), e.a.d location (GPS).
 */
package com.yanzhenjie.permission.e;

import android.Manifest;

public final class e {

    public static final class a {
        public static final String[] b = {Manifest.permission.CAMERA};
        public static final String[] i = {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        public static final String[] d = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
    }
}
