/*
 * Stand-in for okhttputils' FileCallBack: writes a response body to destDir/destName.
 */
package com.zhy.http.okhttp.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Response;

public abstract class FileCallBack {

    private final String destDir;
    private final String destName;

    public FileCallBack(String destDir, String destName) {
        this.destDir = destDir;
        this.destName = destName;
    }

    public abstract void onResponse(File response, int id);

    public abstract void onError(Call call, Exception e, int id);

    public File saveFile(Response response) throws IOException {
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code());
        }
        File dir = new File(destDir);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, destName);
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            // The body is copied without progress reports, while okhttputils' FileCallBack calls
            // inProgress as bytes arrive.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
