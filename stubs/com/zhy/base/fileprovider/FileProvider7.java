// Stand-in for the FileProvider7 helper library, which no registry here serves.
// It hands a file to another app through an intent: the intent's data is the file's URI.
package com.zhy.base.fileprovider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class FileProvider7 {
    public static void setIntentDataAndType(Context context, Intent intent, String type, File file, boolean writeAble) {
        // Always a file URI, unlike the library from Android 7.
        intent.setDataAndType(Uri.fromFile(file), type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (writeAble) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }
}
