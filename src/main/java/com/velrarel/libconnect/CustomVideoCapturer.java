/*
 * Feeds camera preview frames into the video SDK's capturer base class. init opens the camera
 * picked by index, which the constructor sets to the first front camera. startCapture picks a
 * preview size, queues five reusable NV21 buffers and starts the preview. Each filled buffer then
 * reaches onPreviewFrame, which passes it on with a rotation worked out from the display and the
 * camera mount, and hands the buffer back. mPreviewBufferLock guards isCaptureRunning,
 * mExpectedFrameSize and the frozen frame against that callback. startCapture and
 * getCaptureSettings need mCamera opened by init or swapCamera first.
 */
package com.velrarel.libconnect;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.opentok.android.BaseVideoCapturer;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class CustomVideoCapturer extends BaseVideoCapturer implements Camera.PreviewCallback {
    private static final String LOGTAG = "customer-video-capturer";
    private static final int PIXEL_FORMAT = ImageFormat.NV21;
    private static final int PREFERRED_SMALL_CAPTURE_WIDTH = 640;
    private static final int PREFERRED_SMALL_CAPTURE_HEIGHT = 480;
    private static final int PREFERRED_BIG_CAPTURE_WIDTH = 1280;
    private static final int PREFERRED_BIG_CAPTURE_HEIGHT = 720;
    private enum PreviewSize {
        Small,
        Big,
        Best
    }
    /**
     * Size of the buffer pool queued in startCapture; while frozen one buffer is kept back and the
     * rest keep circulating.
     */
    private final int mNumCaptureBuffers = 5;
    private android.graphics.SurfaceTexture mSurfaceTexture;
    private int mCameraIndex = 0;
    private Camera.CameraInfo mCurrentDeviceInfo = null;
    /**
     * Byte length of every buffer queued by startCapture; onPreviewFrame drops any callback buffer
     * of another length.
     */
    private int mExpectedFrameSize = 0;
    private Camera mCamera;
    private ReentrantLock mPreviewBufferLock = new ReentrantLock();
    /**
     * These stay -1 until configureCaptureSize or setupCameraParameters sets them, and the FPS
     * stays -1 until configureCaptureSize runs.
     */
    private int mCaptureWidth = -1;
    private int mCaptureHeight = -1;
    private int mCaptureFPS = -1;
    private Display mCurrentDisplay;
    /**
     * isCaptureStarted is used without the lock and only blocks a second startCapture;
     * isCaptureRunning is changed under mPreviewBufferLock so the frame callback sees a stop
     * promptly.
     */
    private boolean isCaptureStarted = false;
    private boolean isCaptureRunning = false;
    /**
     * The buffer held while frozen; it is not given back to the camera, so its contents stay
     * unchanged while it is resent.
     */
    private byte[] mFrozenFrameData;
    private boolean mFrozen = false;
    @Override
    public void init() {

        // Opens the camera at mCameraIndex and caches its CameraInfo, which the rotation and
        // front-facing checks read on every frame.
        mCamera = Camera.open(mCameraIndex);

        mCurrentDeviceInfo = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(mCameraIndex, mCurrentDeviceInfo);
    }
    public CustomVideoCapturer(Context context) {
        // Falls back to camera 0 when no front camera exists; the display is kept so its current
        // rotation can be read for each frame.
        mCameraIndex = getFrontCameraIndex();
        mCurrentDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
    public int startCapture() {
        if (isCaptureStarted) {
            return -1;
        }

        final PreviewSize previewSize = PreviewSize.Big;

        // Frozen capture takes the largest supported size, and unfrozen capture takes the closest
        // supported size at or below 1280x720.
        setupCameraParameters(mFrozen?PreviewSize.Best:previewSize);

        PixelFormat info = new PixelFormat();
        PixelFormat.getPixelFormatInfo(PIXEL_FORMAT, info);

        // Buffer bytes come from the chosen size and the format's bits per pixel, rounded up to a
        // multiple of 4096. For 1280x720 at 12 bits per pixel: 1280*720*12/8 = 1,382,400, then
        // ((1,382,399/4096)+1)*4096 = 338*4096 = 1,384,448.
        int bufSize = mCaptureWidth * mCaptureHeight * info.bitsPerPixel / 8;
        bufSize = (((bufSize - 1) / 4096) + 1) * 4096;

        // Each buffer is queued once here and re-queued by onPreviewFrame after use, so the pool
        // size limits how many frames can be in flight.
        for (int i = 0; i < mNumCaptureBuffers; i++) {
            byte[] buffer = new byte[bufSize];
            mCamera.addCallbackBuffer(buffer);
        }

        try {
            // Gives the preview an offscreen target texture; the pixels this class uses arrive
            // only through the buffer callback. A failure here is printed and startup continues.
            mSurfaceTexture = new SurfaceTexture(42);
            mCamera.setPreviewTexture(mSurfaceTexture);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // With-buffer callbacks fill only queued buffers, and the camera drops frames when none is
        // queued, so the buffers are added before the preview starts.
        mCamera.setPreviewCallbackWithBuffer(this);
        mCamera.startPreview();

        // The expected size and the running flag are set together under the lock, so the callback
        // never sees the flag with a stale size.
        mPreviewBufferLock.lock();
        mExpectedFrameSize = bufSize;
        isCaptureRunning = true;
        mPreviewBufferLock.unlock();
        isCaptureStarted = true;

        return 0;
    }
    /**
     * Chooses the preview size into mCaptureWidth and mCaptureHeight. It then applies size, NV21
     * format, frame rate and focus mode in a single setParameters call.
     */
    private void setupCameraParameters(final PreviewSize previewSize) {
        Camera.Parameters parameters = mCamera.getParameters();

        int captureWidth;
        int captureHeight;
        switch (previewSize) {
            case Small:
                captureWidth = PREFERRED_SMALL_CAPTURE_WIDTH;
                captureHeight = PREFERRED_SMALL_CAPTURE_HEIGHT;
                configureCaptureSize(captureWidth, captureHeight);
                break;
            case Big:
                captureWidth = PREFERRED_BIG_CAPTURE_WIDTH;
                captureHeight = PREFERRED_BIG_CAPTURE_HEIGHT;
                configureCaptureSize(captureWidth, captureHeight);
                break;
            case Best:
                // Best takes the supported size with the largest area and keeps the first one seen
                // on ties. It needs a non-empty list, and mCaptureFPS keeps whatever an earlier
                // configureCaptureSize set.
                List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                Camera.Size largest = null;
                for (Camera.Size s: sizes) {
                    if ((largest == null) || (largest.width * largest.height < s.width * s.height)) {
                        largest = s;
                    }
                }
                mCaptureWidth = largest.width;
                mCaptureHeight = largest.height;
                break;
        }

        parameters.setPreviewSize(mCaptureWidth, mCaptureHeight);
        parameters.setPreviewFormat(PIXEL_FORMAT);
        parameters.setPreviewFrameRate(mCaptureFPS);

        // Continuous video focus comes first and auto focus second; with neither, the camera's
        // current mode is left alone.
        List<String> FocusModes = parameters.getSupportedFocusModes();
        if (FocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (FocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // A rejected parameter set is logged, and the camera keeps its own preview size, so
        // startCapture sizes its buffers and frames from that.
        try {
            mCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.e(LOGTAG, "setParameters failed", e);
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mCaptureWidth = size.width;
            mCaptureHeight = size.height;
        }
    }
    /**
     * Clears isCaptureRunning under the lock before stopping the preview, so a callback waiting on
     * the lock finds it false and ignores its frame. When not running, it only resets
     * isCaptureStarted. If stopping throws, it returns -1 and isCaptureStarted stays true.
     */
    public int stopCapture() {
        mPreviewBufferLock.lock();
        try {
            if (isCaptureRunning) {
                isCaptureRunning = false;
                mCamera.stopPreview();
                mCamera.setPreviewCallbackWithBuffer(null);
            }
        } catch (RuntimeException e) {
            Log.e(LOGTAG, "Failed to stop camera", e);
            mPreviewBufferLock.unlock();
            return -1;
        }

        mPreviewBufferLock.unlock();
        isCaptureStarted = false;

        return 0;
    }
    /**
     * Does nothing if no camera is open. Otherwise it stops capture and releases the camera, so
     * init or swapCamera must run again before the next start.
     */
    public void destroy() {
        if (mCamera == null)
            return;
        stopCapture();
        mCamera.release();
        mCamera = null;
    }
    public boolean isCaptureStarted() {
        return isCaptureStarted;
    }
    /**
     * Computed only from the 1280x720 preference, so the values can differ from what startCapture
     * uses when frozen or when the camera rejects the parameters.
     */
    public CaptureSettings getCaptureSettings() {
        configureCaptureSize(PREFERRED_BIG_CAPTURE_WIDTH, PREFERRED_BIG_CAPTURE_HEIGHT);
        CaptureSettings settings = new CaptureSettings();
        settings.fps = mCaptureFPS;
        settings.width = mCaptureWidth;
        settings.height = mCaptureHeight;
        settings.format = 1;
        settings.expectedDelay = 0;
        return settings;
    }
    public void onPause() {

    }
    public void onResume() {

    }
    /**
     * Returns 0 until init or swapCamera has loaded CameraInfo.
     */
    private int getNaturalCameraOrientation() {
        if (mCurrentDeviceInfo != null) {
            return mCurrentDeviceInfo.orientation;
        } else {
            return 0;
        }
    }
    public boolean isFrontCamera() {
        return ((mCurrentDeviceInfo != null) && (mCurrentDeviceInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT));
    }
    public int getCameraIndex() {
        return mCameraIndex;
    }
    /**
     * Remembers whether capture was started, releases the current camera, then opens and describes
     * the camera at index. If capture was started, it restarts it, which recomputes the size for
     * the new camera.
     */
    public void swapCamera(int index) {
        boolean wasCaptureStarted = isCaptureStarted;

        if (mCamera != null) {
            stopCapture();
            mCamera.release();
            mCamera = null;
        }

        mCameraIndex = index;
        mCamera = Camera.open(index);

        mCurrentDeviceInfo = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(index, mCurrentDeviceInfo);

        if (wasCaptureStarted) {
            startCapture();
        }
    }
    /**
     * Turns the display rotation into the rotation passed with each frame. The display angle is
     * negated (90 becomes 270), then added to the sensor mount angle for a back camera or
     * subtracted for a front one. Back camera mounted at 90 with ROTATION_90: (90+270)%360 = 0.
     * Front camera at 270 with ROTATION_90: (360-270)%360 = 90, then (270+90)%360 = 0.
     */
    private int compensateCameraRotation(int uiRotation) {
        int rotation = 0;
        switch (uiRotation) {
            case Surface.ROTATION_90:
                rotation = 270;
                break;
            case Surface.ROTATION_270:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            default:
                break;
        }

        int cameraRotation = getNaturalCameraOrientation();

        if (isFrontCamera()) {
            cameraRotation = (cameraRotation + ((360 - rotation) % 360)) % 360;
        } else {
            cameraRotation = (cameraRotation + (rotation)) % 360;
        }
        return cameraRotation;
    }
    /**
     * Returns the index of the first camera facing front, or 0 if none does.
     */
    private static int getFrontCameraIndex() {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                return i;
        }
        return 0;
    }
    /**
     * Sets mCaptureFPS to the highest listed preview rate, or 0 if the list is null, and picks a
     * size for the target box. A size replaces the current pick only if both sides are at least
     * the pick's and fit the box. For a 1280x720 box and sizes 1920x1080, 1280x720, 640x480, the
     * first is too big, the second is taken and the third is smaller, giving 1280x720. If nothing
     * fits, the first listed size is used.
     */
    private void configureCaptureSize(int captureWidth, int captureHeight) {
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        List<Integer> supportedFrameRates = parameters.getSupportedPreviewFrameRates();
        int targetFrameRate = 0;
        if (supportedFrameRates != null) {
            for (int fps: supportedFrameRates) {
                if (fps > targetFrameRate)
                    targetFrameRate = fps;
            }
        }
        mCaptureFPS = targetFrameRate;

        int fw = 0;
        int fh = 0;
        for (int i = 0; i < supportedPreviewSizes.size(); i++) {
            Camera.Size size = supportedPreviewSizes.get(i);
            if (size.width >= fw && size.height >= fh) {
                if (size.width <= captureWidth && size.height <= captureHeight) {
                    fw = size.width;
                    fh = size.height;
                }
            }
        }
        if ((fw == 0) || (fh == 0)) {
            Camera.Size size = supportedPreviewSizes.get(0);
            fw = size.width;
            fh = size.height;
        }
        mCaptureWidth = fw;
        mCaptureHeight = fh;
    }
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        mPreviewBufferLock.lock();

        if (isCaptureRunning) {
            if (data.length == mExpectedFrameSize) {
                int rotation = compensateCameraRotation(mCurrentDisplay.getRotation());

                // While frozen, the first accepted buffer is kept and resent on every later
                // callback. The fresh data is ignored, but its buffer is still re-queued.
                if (mFrozen) {
                    if(mFrozenFrameData == null)
                        mFrozenFrameData = data;

                    provideByteArrayFrame(mFrozenFrameData, 1, mCaptureWidth, mCaptureHeight, rotation, isFrontCamera());
                }else {
                    provideByteArrayFrame(data, 1, mCaptureWidth, mCaptureHeight, rotation, isFrontCamera());
                }

                // Every buffer except the kept frozen one goes back to the camera for a later
                // frame.
                if(mFrozenFrameData != data) {
                    camera.addCallbackBuffer(data);
                }
            }
        }

        mPreviewBufferLock.unlock();
    }
    /**
     * Holds the lock across the restart, which works because the lock is reentrant and stop and
     * start take it again. The restart applies the new size choice. The stored frame is cleared
     * while the lock is still held, so the next accepted frame becomes the stored one.
     */
    public void freezeCamera(boolean frozen){
        mPreviewBufferLock.lock();

        mFrozen = frozen;
        stopCapture();
        startCapture();

        mFrozenFrameData = null;

        mPreviewBufferLock.unlock();
    }
    /**
     * Switches torch mode on or off, and does nothing without an open camera.
     */
    public void toggleCameraFlash(boolean on) {
        if (mCamera == null)
            return;
        Camera.Parameters p = mCamera.getParameters();
        p.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(p);
    }
    /**
     * True only when an open camera lists torch among its flash modes; missing parameters or a
     * missing mode list count as no flash.
     */
    public boolean hasFlash() {
        if(mCamera == null)
            return false;
        Camera.Parameters p = mCamera.getParameters();
        if(p == null){
            return false;
        }
        final List<String> flashModes = p.getSupportedFlashModes();
        if (flashModes == null) {
            return false;
        }
        return flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }
}
