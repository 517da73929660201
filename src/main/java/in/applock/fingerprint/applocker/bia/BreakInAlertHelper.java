package in.applock.fingerprint.applocker.bia;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import in.applock.fingerprint.applocker.utils.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes an intruder photo with the front camera: init() finds the camera (at the first wrong
 * attempt), tackPicture() opens it, takes the photo, stores it and releases the camera. Without a
 * front camera, or when it cannot be opened, nothing is taken.
 */
public class BreakInAlertHelper {
    private final Context mContext;
    private final AppSettings mSettings;
    private int mCameraId = -1;

    public BreakInAlertHelper(Context context, AppSettings settings) {
        mContext = context;
        mSettings = settings;
    }

    public void init() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mCameraId = i;
                return;
            }
        }
    }

    public void tackPicture(final SnooperModel snooper) {
        if (mCameraId < 0)
            return;
        final Camera camera;
        try {
            camera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            // In use by another app, or no camera permission.
            return;
        }
        try {
            // Most devices take no picture without a running preview.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera c) {
                    camera.release();
                    save(data, snooper);
                }
            });
        } catch (IOException | RuntimeException e) {
            camera.release();
        }
    }

    private void save(byte[] data, SnooperModel snooper) {
        File file = new File(mContext.getFilesDir(), "snooper_" + snooper.getTime() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return;
        }
        snooper.setPicPath(file.getAbsolutePath());
        DBTools db = new DBTools(mContext);
        db.insertSnooper(snooper);
        db.close();
        mSettings.addSnooper();
    }
}
