/*
 * Stand-in for the runtime permission library's request chain, under the names the screens call:
 * b_2.a(activity).a().a(groups...).a_() asks the activity for every permission of the groups.
 */
package com.yanzhenjie.permission;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class b_2 {

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private b_2(Activity activity) {
        this.activity = activity;
    }

    public static b_2 a(Activity activity) {
        return new b_2(activity);
    }

    public b_2 a() {
        return this;
    }

    public b_2 a(String[]... groups) {
        for (String[] group : groups) {
            permissions.addAll(Arrays.asList(group));
        }
        return this;
    }

    public void a_() {
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), 1);
    }
}
