/*
 * Saves a receipt image, passed as a file path, into a folder under external storage, then closes.
 * onCreate decodes the receipt_image_file extra into a bitmap and reads the target name from
 * receipt_file_name. checkPermissionAndSave then either writes at once or asks for write-storage
 * permission, and onRequestPermissionsResult repeats the save when that answer arrives. Each path
 * shows a toast and finishes the activity.
 */
package com.zenvoto.mobile_terminal.activities;

import res.LayoutIds;
import res.StringIds;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.helpers.PrefsUtils;

public class SaveToGalleryActivity extends androidx.appcompat.app.AppCompatActivity {

    private String fileName;
    private Bitmap receiptBitmap;
    /**
     * Static, but onCreate sets it before any save reads it.
     */
    private static String folderName;

    private void checkPermissionAndSave() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 132 must match the case in onRequestPermissionsResult. The activity
            // stays open until that callback finishes it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 132);
        } else {
            boolean savedToGallery = saveBitmapToGallery();
            Toast.makeText(this, savedToGallery ? getResources().getString(StringIds.saveSuccess) : getResources().getString(StringIds.saveFailed), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Returns true only when a file name was given, the bitmap is non-null and no IOException
     * occurred. A null file name skips writing entirely. The result of mkdirs is ignored, so a
     * missing folder shows up as an IOException from the stream.
     */
    private boolean saveBitmapToGallery() {
        if (fileName != null) {
            File myDir = new File(Environment.getExternalStorageDirectory(), folderName);
            myDir.mkdirs();
            File file = new File(myDir, fileName);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The stream is opened before this check, so a null bitmap leaves an empty file
                // behind; the try closes the stream on every path.
                if (receiptBitmap != null) {
                    // Quality 100 is the highest JPEG setting. The boolean that compress returns
                    // is not checked, so success depends only on no exception being thrown.
                    receiptBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    // The try-with-resources closes the stream again afterwards; a second close on
                    // a FileOutputStream does nothing.
                    out.close();
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isMobileDevice = PrefsUtils.getBooleanPref(this, "is_mobile_device_key");
        if (isMobileDevice) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(LayoutIds.activitySaveToGallery);

        // Relative to the external storage root.
        folderName = "DONIG App/Receipts";
        Intent intent = getIntent();
        String imagePath = intent.getStringExtra("receipt_image_file");
        fileName = intent.getStringExtra("receipt_file_name");

        // A missing path or a file that does not decode gives a null bitmap.
        this.receiptBitmap = BitmapFactory.decodeFile(imagePath);
        checkPermissionAndSave();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        switch (requestCode) {
            case 132: {
                Toast toast;
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    boolean savedToGallery = saveBitmapToGallery();
                    toast = Toast.makeText(this, savedToGallery ? getResources().getString(StringIds.saveSuccess) : getResources().getString(StringIds.saveFailed), Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(this, getResources().getString(StringIds.permissionDenied), Toast.LENGTH_LONG);
                }
                toast.show();
                finish();
                break;
            }
        }
    }


}
