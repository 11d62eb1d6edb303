/*
 * Runs a camera demo with three modes: mode 0 sends 640x480 YUV frames to a HealthyProcessor task,
 * mode 1 sends 1280x720 frames to a DateProcessor detection task drawn on an overlay, and mode 2
 * closes the camera and runs an ExerciseProcessor over image files in a Downloads subfolder.
 * Opening starts in startBackgroundAndPreview or the texture listener, goes through openCamera,
 * setUpCameraOutputs and configureTransform, then through the device and session callbacks to a
 * repeating request. That request's frames arrive on the background thread in the two ImageReader
 * listeners. A single-permit semaphore orders camera opening against closing. A flag on
 * DemoActivity, set when a frame task starts, blocks new tasks until something clears it. Model
 * data comes from three raw resources, each prefixed with its length and passed with the device id
 * to DemoActivity methods before the processors are built.
 */
package com.privitia.ondevid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Fragment that owns the camera pipeline, the mode switching and the gallery batch run. It
 * receives permission results through FragmentCompat and is registered as a click listener, though
 * its own onClick body is empty.
 */
public class CameraDemoFragment extends Fragment
        implements FragmentCompat.OnRequestPermissionsResultCallback, View.OnClickListener {
    /**
     * Maps each display rotation constant to degrees. The static block below fills it once:
     * ROTATION_0 to 90, ROTATION_90 to 0, ROTATION_180 to 270 and ROTATION_270 to 180.
     */
    private static final SparseIntArray SENSOR_ORIENTATIONS = new SparseIntArray();
    /**
     * Target AE frame-rate range that onConfigured puts on the repeating request. Before the
     * camera opens, openCamera replaces this 30-to-30 default with the range
     * ResultUtils.selectFpsRange returns.
     */
    Range<Integer> fpsRange = new Range<>(30, 30);
    private RelativeLayout cameraLayout;
    private LinearLayout renderPadLayout;
    private RelativeLayout textureFrame;
    private RelativeLayout galleryLayout;
    private RelativeLayout fakeCardLayout;
    private ImageView fakeCardImage;
    private TextView fakeCardText;
    private TextView predictionText;
    private RectOverlayView predictionView;
    private AutoFitTextureView textureView;
    private Button pauseButton;
    private Button resumeButton;
    private TextView batchSummaryText;
    private TextView avgSummaryText;
    private Button scrollOnceButton;
    private Spinner modeSpinner;
    private Spinner langSpinner;
    private RecyclerView galleryRecyclerView;
    private GalleryAdapter galleryAdapter;
    private RecyclerView.LayoutManager galleryLayoutManager;
    /**
     * loadDemoData sets this to true for device indices 17 and 18. While it is true, the surface
     * listener and the mode menu item push the mode toward 2 instead of moving it one step.
     */
    private boolean isFakeCardMode = false;
    /**
     * Read on the same paths as isFakeCardMode, where it pushes the mode toward 1; every write to
     * it in this class sets it to false.
     */
    private boolean isGalleryMode = false;
    /**
     * Length-prefixed contents of R.raw.kiwi, R.raw.peach and R.raw.mustard. They are null until
     * the first load, and initModels and prepareGalleryFiles check for that; each loadDemoData
     * call reloads all three.
     */
    private ByteBuffer kiwiBuffer = null;
    private ByteBuffer peachBuffer = null;
    private ByteBuffer mustardBuffer = null;
    /**
     * Frame processors that initModels rebuilds: liveModel handles mode 0 frames and videoModel
     * handles mode 1 frames. resetCounters resets both timers, so both must exist before it runs.
     */
    private HealthyProcessor liveModel;
    private DateProcessor videoModel;
    /**
     * Settings object handed to every processor and to the gallery adapter; the language spinner
     * and the menu items change its fields in place.
     */
    private RenderSettings demoState;
    private String androidId;
    /**
     * Result of naGetDevInd. It stays -1 until loadDemoData runs, and a negative value skips both
     * naEatKiwi calls.
     */
    private int deviceIndex = -1;
    /**
     * setUpCameraOutputs sets this to the first camera that is not front-facing and has a stream
     * configuration map; openCamera opens this id.
     */
    private String cameraId;
    /**
     * The device and session callbacks write the current session and device, and closeCamera
     * clears both while holding cameraLock; null means there is no open session or device.
     */
    CameraCaptureSession captureSession;
    CameraDevice cameraDevice;
    private Size previewSize;
    private HandlerThread backgroundThread;
    /**
     * Handler on the CameraBackground thread, where the camera callbacks, both ImageReader
     * listeners and the repeating request run. It is null after closeCamera until
     * startBackgroundAndPreview makes a new thread.
     */
    Handler backgroundHandler;
    /**
     * Both readers are recreated on each setUpCameraOutputs call and are both targets of the same
     * repeating request, so each one receives frames in every camera mode.
     */
    private ImageReader smallImageReader;
    private ImageReader largeImageReader;
    /**
     * The builder and the request it builds are kept after onConfigured, so the resume button can
     * resend previewRequest without building it again.
     */
    CaptureRequest.Builder previewRequestBuilder;
    CaptureRequest previewRequest;
    private File picFile;
    private String galleryDirPath;
    private List<File> galleryFiles;
    private int sensorOrientation;
    /**
     * Frames each reader has received since the last resetCounters, counted whether or not the
     * frame gets processed; each task receives the current count as its frameCount.
     */
    private int smallFrameCount = 0;
    private int largeFrameCount = 0;
    /**
     * 0 is live processing, 1 is detection and 2 is the gallery. cycleMode and the spinner
     * listener change it, and both fall back to 0 when the gallery cannot open.
     */
    private int modeIndex = 0;
    /**
     * True once external storage write access is known, either when the view is created or through
     * the result for request code 2. cycleMode refuses to enter the gallery until it is set.
     */
    private boolean permissionsGranted = false;
    /**
     * State for the three-tap gesture on the probability menu item: the number of taps since
     * probTapWindowStart, which is -1 while no window is open.
     */
    private int probTapCount = 0;
    private long probTapWindowStart = -1;
    /**
     * Built with the no-argument constructor when the fragment is constructed, so it runs on that
     * thread's looper. Message code 3 shows the resume button, code 2 shows the pause button, and
     * other codes do nothing.
     */
    final Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                default:
                    break;
                case 3:
                    CameraDemoFragment.this.showStartButton();
                    break;
                // The session's onActive sends code 2, so the pause button appears only once the
                // session is actively running requests.
                case 2:
                    CameraDemoFragment.this.resumeButton.setEnabled(false);
                    CameraDemoFragment.this.resumeButton.setVisibility(View.GONE);
                    CameraDemoFragment.this.pauseButton.setVisibility(View.VISIBLE);
                    CameraDemoFragment.this.pauseButton.setEnabled(true);
                    break;
            }
        }
    };
    /**
     * Opens the camera once the view's surface exists; startBackgroundAndPreview installs this
     * listener when the texture is not yet available.
     */
    private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public final void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // Unlike the isAvailable path in startBackgroundAndPreview, this path opens the camera
            // without reloading the model data or rebuilding the processors.
            CameraDemoFragment.this.openCamera(width, height);
            // After the open request, the mode moves toward 2 when isFakeCardMode is set, or
            // toward 1 when isGalleryMode is set.
            if (CameraDemoFragment.this.isFakeCardMode) {
                CameraDemoFragment.this.advanceToGalleryMode();
            } else if (CameraDemoFragment.this.isGalleryMode) {
                CameraDemoFragment.this.advanceToFakeCardMode();
            }
        }

        @Override
        public final boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true tells the TextureView to release the SurfaceTexture itself after this
            // callback.
            return true;
        }

        @Override
        public final void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            // A resize only recomputes the transform; the preview size chosen when the camera
            // opened stays the same.
            CameraDemoFragment.this.configureTransform(width, height);
        }

        @Override
        public final void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };
    /**
     * Every callback first releases the permit that openCamera took before calling
     * CameraManager.openCamera, so a later open or closeCamera does not block on it.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public final void onDisconnected(CameraDevice device) {
            CameraDemoFragment.this.cameraLock.release();
            device.close();
            CameraDemoFragment.this.cameraDevice = null;
        }

        @Override
        public final void onError(CameraDevice device, int error) {
            // A device error finishes the whole activity, while a disconnect only closes the
            // device and clears the field.
            CameraDemoFragment.this.cameraLock.release();
            device.close();
            CameraDemoFragment.this.cameraDevice = null;
            Activity activity = CameraDemoFragment.this.getActivity();
            if (activity != null) {
                activity.finish();
            }

        }

        @Override
        public final void onOpened(CameraDevice device) {
            // The permit is released before any setup, so closeCamera can still proceed if the
            // steps below throw.
            CameraDemoFragment.this.cameraLock.release();
            CameraDemoFragment.this.cameraDevice = device;

            try {
                SurfaceTexture surfaceTexture = CameraDemoFragment.this.textureView.getSurfaceTexture();

                assert surfaceTexture != null;

                // Sizes the texture's buffers to previewSize so the preview stream has the
                // dimensions that configureTransform scales for.
                surfaceTexture.setDefaultBufferSize(CameraDemoFragment.this.previewSize.getWidth(), CameraDemoFragment.this.previewSize.getHeight());

                Surface surface = new Surface(surfaceTexture);
                // We set up a CaptureRequest.Builder with the output Surface.
                CameraDemoFragment.this.previewRequestBuilder = CameraDemoFragment.this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                // The request targets both readers and the preview surface. The session created
                // below lists the same three surfaces, because a request may only target outputs
                // of its session.
                CameraDemoFragment.this.previewRequestBuilder.addTarget(CameraDemoFragment.this.largeImageReader.getSurface());
                CameraDemoFragment.this.previewRequestBuilder.addTarget(CameraDemoFragment.this.smallImageReader.getSurface());

                CameraDemoFragment.this.previewRequestBuilder.addTarget(surface);
                CameraDemoFragment.this.cameraDevice.createCaptureSession(Arrays.asList(CameraDemoFragment.this.largeImageReader.getSurface(), CameraDemoFragment.this.smallImageReader.getSurface(), surface), new CameraCaptureSession.StateCallback() {
                    @Override
                    public final void onActive(CameraCaptureSession session) {
                        // The message comes from backgroundHandler's pool but is delivered to
                        // messageHandler, where code 2 swaps in the pause button.
                        Message message = CameraDemoFragment.this.backgroundHandler.obtainMessage();
                        message.what = 2;
                        CameraDemoFragment.this.messageHandler.sendMessage(message);
                    }

                    @Override
                    public final void onConfigureFailed(CameraCaptureSession session) {
                        // Only a toast is shown here; no repeating request is started for this
                        // session.
                        final Activity activity = CameraDemoFragment.this.getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    Toast.makeText(activity, "Failed", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }

                    @Override
                    public final void onConfigured(CameraCaptureSession session) {
                        // The device can be closed between session creation and this callback; in
                        // that case the session is ignored.
                        if (CameraDemoFragment.this.cameraDevice != null) {
                            CameraDemoFragment.this.captureSession = session;

                            try {
                                // Continuous-video autofocus and the fps range from openCamera are
                                // set after configuration. The built previewRequest therefore
                                // carries them both for the first start and for later resumes.
                                CameraDemoFragment.this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                                CameraDemoFragment.this.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, CameraDemoFragment.this.fpsRange);
                                CameraDemoFragment.this.previewRequest = CameraDemoFragment.this.previewRequestBuilder.build();
                                CameraDemoFragment.this.captureSession.setRepeatingRequest(CameraDemoFragment.this.previewRequest, null, CameraDemoFragment.this.backgroundHandler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public final void onReady(CameraCaptureSession session) {
                    }
                }, CameraDemoFragment.this.backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Mode 0 path. acquireLatestImage drops older queued frames, and a frame is processed only
     * when no task is running and the mode is 0.
     */
    private final ImageReader.OnImageAvailableListener smallImageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public final void onImageAvailable(ImageReader reader) {
            CameraDemoFragment.this.smallFrameCount++;
            Image image = reader.acquireLatestImage();
            if (image != null) {
                // Both listeners run on the background handler's single thread, so this check and
                // the set below cannot interleave with the other reader's listener. At most one
                // task starts from either reader until the flag is cleared.
                if (!((DemoActivity) CameraDemoFragment.this.getActivity()).isProcessing && CameraDemoFragment.this.modeIndex == 0) {
                    ((DemoActivity) CameraDemoFragment.this.getActivity()).isProcessing = true;
                    HealthyFrameTask task = new HealthyFrameTask(CameraDemoFragment.this.predictionText, CameraDemoFragment.this.liveModel);
                    task.frameCount = Math.max(0, CameraDemoFragment.this.smallFrameCount);
                    // Ownership of the image passes to the task, so it is not closed here.
                    task.execute(new Image[]{image});
                } else {
                    // Skipped frames must be closed; otherwise the reader reaches its three-image
                    // limit and no more images can be acquired.
                    image.close();
                }

            }
        }
    };
    /**
     * Mode 1 path with the same gating as the small reader, but frames go to a DetectionTask that
     * draws into predictionView and predictionText.
     */
    private final ImageReader.OnImageAvailableListener largeImageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public final void onImageAvailable(ImageReader reader) {
            CameraDemoFragment.this.largeFrameCount++;
            Image image = reader.acquireLatestImage();
            if (image != null) {
                if (!((DemoActivity) CameraDemoFragment.this.getActivity()).isProcessing && CameraDemoFragment.this.modeIndex == 1) {
                    ((DemoActivity) CameraDemoFragment.this.getActivity()).isProcessing = true;
                    DetectionTask task = new DetectionTask(CameraDemoFragment.this.predictionView, CameraDemoFragment.this.predictionText, CameraDemoFragment.this.videoModel);
                    task.frameCount = Math.max(0, CameraDemoFragment.this.largeFrameCount);
                    task.execute(new Image[]{image});
                } else {
                    image.close();
                }

            }
        }
    };
    /**
     * Only moves into and out of mode 2 change the camera or layout. A pick between modes 0 and 1
     * just stores the index.
     */
    private final AdapterView.OnItemSelectedListener modeSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public final void onItemSelected(AdapterView<?> adapterView, View itemView, int index, long id) {
            int previousMode = CameraDemoFragment.this.modeIndex;
            CameraDemoFragment.this.modeIndex = index;
            if (previousMode != 2 && CameraDemoFragment.this.modeIndex == 2) {
                // Entering the gallery needs at least one file; unlike cycleMode, this path does
                // not check permissionsGranted. The camera is closed before the gallery loads.
                if (CameraDemoFragment.this.prepareGalleryFiles()) {
                    CameraDemoFragment.this.closeCamera();
                    CameraDemoFragment.this.galleryRecyclerView.setAdapter(CameraDemoFragment.this.galleryAdapter);
                    CameraDemoFragment.this.cameraLayout.setVisibility(View.GONE);
                    new GalleryLoadTask((DemoActivity) CameraDemoFragment.this.getActivity(), CameraDemoFragment.this.galleryLayout, CameraDemoFragment.this.fakeCardLayout, CameraDemoFragment.this.galleryRecyclerView)
                            .execute(CameraDemoFragment.this.galleryFiles);
                } else {
                    // With no gallery files the mode falls back to 0 and the camera stays open.
                    CameraDemoFragment.this.modeIndex = 0;
                }
            } else if (previousMode == 2 && CameraDemoFragment.this.modeIndex != 2) {
                // Leaving the gallery clears the summaries and restarts the background thread and
                // the camera that closeCamera stopped on entry.
                CameraDemoFragment.this.batchSummaryText.setText("");
                CameraDemoFragment.this.avgSummaryText.setText("");
                CameraDemoFragment.this.galleryLayout.setVisibility(View.GONE);
                CameraDemoFragment.this.cameraLayout.setVisibility(View.VISIBLE);
                CameraDemoFragment.this.startBackgroundAndPreview();
            }

        }

        @Override
        public final void onNothingSelected(AdapterView<?> adapterView) {
        }
    };
    /**
     * Only indices 0 and 1 are copied into labelMode; any other index leaves it unchanged.
     */
    private final AdapterView.OnItemSelectedListener langSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public final void onItemSelected(AdapterView<?> adapterView, View itemView, int index, long id) {
            RenderSettings settings = CameraDemoFragment.this.demoState;
            if (index == 1 || index == 0) {
                settings.labelMode = index;
            }

        }

        @Override
        public final void onNothingSelected(AdapterView<?> adapterView) {
        }
    };
    /**
     * One permit orders opening against closing. openCamera takes it with a 5 s timeout and a
     * device callback returns it; closeCamera takes it for teardown and releases it in finally.
     */
    private Semaphore cameraLock = new Semaphore(1);

    static {
        SENSOR_ORIENTATIONS.append(Surface.ROTATION_0, 90);
        SENSOR_ORIENTATIONS.append(Surface.ROTATION_90, 0);
        SENSOR_ORIENTATIONS.append(Surface.ROTATION_180, 270);
        SENSOR_ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    public CameraDemoFragment() {
    }

    /**
     * Keeps the sizes that fit within the max bounds and whose height equals width*h/w. It returns
     * the smallest of these by area that covers the texture, else the largest smaller one, else
     * choices[0]. Example: ratio 4032x3024, texture 1280x960, max 1440x1080, choices 1920x1080,
     * 1440x1080, 1280x960 and 640x480. 1920x1080 is too wide, the other three match 4:3, 1440x1080
     * and 1280x960 are big enough, and 1280x960 is returned because its area is smaller.
     */
    private static Size chooseOptimalSize(Size[] choices, int textureWidth, int textureHeight, int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();

        for (Size option : choices) {
            // Integer arithmetic makes the ratio test an exact match: with ratio 4032x3024,
            // 1440*3024/4032 is exactly 1080, so 1440x1080 passes.
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight && option.getHeight() == option.getWidth() * h / w) {
                if (option.getWidth() >= textureWidth && option.getHeight() >= textureHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new PreviewSizeComparator());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new PreviewSizeComparator());
        } else {
            Log.e("Camera2BasicFragment", "Couldn't find any suitable preview size");
            // When nothing matches, the first listed size is used whatever its ratio or bounds.
            return choices[0];
        }
    }

    public static CameraDemoFragment newInstance() {
        return new CameraDemoFragment();
    }

    /**
     * Returns a little-endian direct buffer that holds a 4-byte length followed by the bytes. A
     * 10-byte resource gives 14 bytes, starting 0A 00 00 00; a null or empty read gives only a
     * zero length.
     */
    private ByteBuffer loadRawBuffer(int profileResId) {
        byte[] byteArray = this.readRawBytes(profileResId);
        ByteBuffer modelBuffer;
        if (byteArray != null && byteArray.length != 0) {
            modelBuffer = ByteBuffer.allocateDirect(byteArray.length + 4).order(ByteOrder.LITTLE_ENDIAN);
            modelBuffer.putInt(byteArray.length);
            modelBuffer.put(byteArray);
        } else {
            modelBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
            modelBuffer.putInt(0);
        }

        return modelBuffer;
    }

    /**
     * Picks the camera, builds both ImageReaders, chooses previewSize for a view of width by
     * height, and then sets the view's aspect ratio. Only the first camera that is not
     * front-facing and has a stream map is used, and the method returns after it. A camera that
     * reports no facing counts as usable.
     */
    private void setUpCameraOutputs(int width, int height) {
        // Upper bounds on the preview size, applied after any width and height swap.
        int maxPreviewWidth = 1440;
        int maxPreviewHeight = 1080;
        Activity activity = this.getActivity();
        // "camera" is the value of Context.CAMERA_SERVICE.
        CameraManager manager = (CameraManager)activity.getSystemService("camera");

        try {
            String[] cameraIds = manager.getCameraIdList();

            for (String cameraId : cameraIds) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_FRONT) {
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map == null) {
                        continue;
                    }

                    // The largest JPEG size by area sets the aspect ratio that chooseOptimalSize
                    // requires.
                    Size largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new PreviewSizeComparator());
                    // At most 3 images held. The 640x480 reader serves mode 0 and the 1280x720
                    // reader serves mode 1.
                    this.smallImageReader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 3);
                    this.smallImageReader.setOnImageAvailableListener(this.smallImageListener, this.backgroundHandler);
                    this.largeImageReader = ImageReader.newInstance(1280, 720, ImageFormat.YUV_420_888, 3);
                    this.largeImageReader.setOnImageAvailableListener(this.largeImageListener, this.backgroundHandler);
                    // Width and height swap when the display and the sensor are a quarter turn
                    // apart: ROTATION_0 with sensor 90 swaps, ROTATION_90 with sensor 90 does not.
                    int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                    this.sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    boolean swappedDimensions = false;
                    switch(displayRotation) {
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_180:
                            if (this.sensorOrientation == 90 || this.sensorOrientation == 270) {
                                swappedDimensions = true;
                            }
                            break;
                        case Surface.ROTATION_90:
                        case Surface.ROTATION_270:
                            if (this.sensorOrientation == 0 || this.sensorOrientation == 180) {
                                swappedDimensions = true;
                            }
                            break;
                        default:
                            // An unknown rotation is only logged and leaves the dimensions
                            // unswapped.
                            Log.e("Camera2BasicFragment", "Display rotation is invalid: " + displayRotation);
                    }

                    Point displaySize = new Point();
                    activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
                    int rotatedPreviewWidth = width;
                    int rotatedPreviewHeight = height;
                    int maxWidth = displaySize.x;
                    int maxHeight = displaySize.y;
                    // Example: on a 1080x1920 portrait display with sensor 90 the dimensions swap,
                    // giving maxWidth 1920 and maxHeight 1080. The caps below then reduce maxWidth
                    // to 1440.
                    if (swappedDimensions) {
                        rotatedPreviewWidth = height;
                        rotatedPreviewHeight = width;
                        maxWidth = displaySize.y;
                        maxHeight = displaySize.x;
                    }

                    if (maxWidth > maxPreviewWidth) maxWidth = maxPreviewWidth;
                    if (maxHeight > maxPreviewHeight) maxHeight = maxPreviewHeight;

                    Size[] sizesByTexture = map.getOutputSizes(SurfaceTexture.class);
                    this.previewSize = chooseOptimalSize(sizesByTexture, rotatedPreviewWidth, rotatedPreviewHeight, maxWidth, maxHeight, largest);
                    // In portrait the view's ratio is set height over width to match the rotated
                    // sensor image.
                    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        this.textureView.setAspectRatio(this.previewSize.getWidth(), this.previewSize.getHeight());
                    } else {
                        this.textureView.setAspectRatio(this.previewSize.getHeight(), this.previewSize.getWidth());
                    }

                    // Storing the id and returning ends the search at the first usable camera.
                    this.cameraId = cameraId;
                    return;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            ErrorDialogFragment.newInstance(this.getString(R.string.camera_error)).show(this.getChildFragmentManager(), "dialog");
        }
    }

    /**
     * Builds both processors from the current buffers and demoState, loading the data first if it
     * is missing. It then zeroes the counters and clears isProcessing so the next frame can start
     * a task. demoState must be set beforehand.
     */
    private void initModels() {
        if (this.kiwiBuffer == null || this.peachBuffer == null) {
            this.loadDemoData();
        }

        assert this.kiwiBuffer != null && this.peachBuffer != null;

        this.liveModel = new HealthyProcessor((DemoActivity) this.getActivity(), this.kiwiBuffer, this.demoState);
        this.videoModel = new DateProcessor((DemoActivity) this.getActivity(), this.peachBuffer, this.demoState);
        this.resetCounters();
        ((DemoActivity) this.getActivity()).isProcessing = false;
    }

    /**
     * Chooses a target size and an fps range, sets up the outputs and the transform, then asks
     * CameraManager to open cameraId with callbacks on backgroundHandler. backgroundHandler must
     * already exist, so startBackgroundAndPreview runs first.
     */
    private void openCamera(int width, int height) {
        // Without the camera grant, a rationale dialog or a request with code 1 is shown, and the
        // camera is not opened on this call.
        if (ContextCompat.checkSelfPermission(this.getActivity(), "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            if (FragmentCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
                (new PermissionRationaleDialog()).show(this.getChildFragmentManager(), "dialog");
            } else {
                FragmentCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 1);
            }
        } else {
            int rotatedWidth;
            int rotatedHeight;
            try {

                CameraManager manager = (CameraManager)this.getActivity().getSystemService("camera");
                String[] cameraIds = manager.getCameraIdList();

                // Size and fps are read from the first listed camera, which may differ from the
                // camera that setUpCameraOutputs picks to open.
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraIds[0]);

                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                assert map != null;

                // The view size is replaced by the size ResultUtils.closestSize picks among the
                // high-speed video sizes; that result, not the raw view size, feeds both setup
                // calls.
                Size targetSize = ResultUtils.closestSize(width, height, map.getHighSpeedVideoSizes());
                rotatedWidth = targetSize.getWidth();
                rotatedHeight = targetSize.getHeight();
                Range<Integer>[] availableFpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                this.fpsRange = ResultUtils.selectFpsRange(availableFpsRanges);

                map.getOutputSizes(ImageFormat.YUV_420_888);
                this.setUpCameraOutputs(rotatedWidth, rotatedHeight);
                this.configureTransform(rotatedWidth, rotatedHeight);
                // If the permit is not free within 5 s, a RuntimeException is thrown. Otherwise
                // the permit is held until whichever device callback fires releases it.
                if (!this.cameraLock.tryAcquire(5000L, TimeUnit.MILLISECONDS)) {
                    throw new RuntimeException("Time out waiting to lock camera opening.");
                }

                manager.openCamera(this.cameraId, this.cameraStateCallback, this.backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                // An interrupt while waiting for the permit is rethrown as an unchecked exception.
                throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
            }

        }
    }

    /**
     * Reads a raw resource fully in two passes because its length is not known in advance: the
     * first pass counts the bytes one at a time, then the resource is reopened and that many bytes
     * are read into an array.
     */
    private byte[] readRawBytes(int profileResId) {
        InputStream inputStream = this.getResources().openRawResource(profileResId);
        int rawBytes = 0;

        // First pass only counts the bytes of the resource.
        try {
            while (inputStream.read() != -1) {
                ++rawBytes;
            }

            inputStream.close();
        } catch (IOException e) {
        }

        inputStream = this.getResources().openRawResource(profileResId);
        byte[] byteArray = null;

        try {
            byteArray = new byte[rawBytes];
            // A single read call covers the whole length. The assert that checks the count only
            // runs when assertions are enabled.
            int readBytes = inputStream.read(byteArray, 0, rawBytes);

            assert readBytes == rawBytes;

            inputStream.close();
        } catch (IOException e) {
        }

        // IOExceptions in both passes are swallowed. The array exists before the second read, so a
        // failed read still returns an array of the counted length, filled with zeros.
        return byteArray;
    }

    /**
     * Builds the TextureView matrix for the current display rotation. ROTATION_0 gets the
     * identity, ROTATION_180 gets a half turn about the centre, and ROTATION_90 or ROTATION_270
     * get a fill scale plus a quarter turn. The method does nothing until textureView, previewSize
     * and the activity all exist.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        Activity activity = this.getActivity();
        if (this.textureView != null && this.previewSize != null && activity != null) {
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            Matrix matrix = new Matrix();
            RectF viewRect = new RectF(0.0F, 0.0F, viewWidth, viewHeight);
            // The buffer rectangle uses height by width because the buffer keeps the sensor's
            // orientation.
            RectF bufferRect = new RectF(0.0F, 0.0F, this.previewSize.getHeight(), this.previewSize.getWidth());
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            if (Surface.ROTATION_90 != rotation && Surface.ROTATION_270 != rotation) {
                if (Surface.ROTATION_180 == rotation) {
                    matrix.postRotate(180.0F, centerX, centerY);
                }
            } else {
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                // Example: for a 1920x1080 view and a 1440x1080 preview, max(1080/1080, 1920/1440)
                // is about 1.333. The image then covers the whole view, and the overflow is
                // cropped.
                float scale = Math.max((float)viewHeight / this.previewSize.getHeight(), (float)viewWidth / this.previewSize.getWidth());
                matrix.postScale(scale, scale, centerX, centerY);
                // ROTATION_90 is 1 and ROTATION_270 is 3, so this rotates by -90 or +90 degrees.
                matrix.postRotate(90 * (rotation - 2), centerX, centerY);
            }

            this.textureView.setTransform(matrix);
        }
    }

    /**
     * Lists the regular files in galleryDirPath sorted by absolute path, stores them, and builds a
     * new GalleryAdapter with an ExerciseProcessor over kiwiBuffer. It returns true only when at
     * least one file is found. A null directory path gives a null list and a missing or unreadable
     * folder gives an empty one, and both return false. The adapter is rebuilt even when the
     * result is false.
     */
    private boolean prepareGalleryFiles() {
        List<File> imgPaths = null;
        if (this.galleryDirPath != null) {
            List<String> sortedList = new ArrayList<>();
            File[] dirFiles = (new File(this.galleryDirPath)).listFiles();
            if (dirFiles != null) {
                for (File file : dirFiles) {
                    if (file.isFile()) {
                        sortedList.add(file.getAbsolutePath());
                    }
                }
            }

            // Sorting by string compares character codes, so img10 sorts before img2.
            Collections.sort(sortedList);
            imgPaths = new ArrayList<>(sortedList.size());

            for (String imgPath : sortedList) {
                imgPaths.add(new File(imgPath));
            }
        }

        this.galleryFiles = imgPaths;
        this.galleryAdapter = new GalleryAdapter((DemoActivity) this.getActivity(), this.galleryFiles, this.demoState);
        if (this.kiwiBuffer == null || this.peachBuffer == null) {
            this.loadDemoData();
        }

        assert this.kiwiBuffer != null && this.peachBuffer != null;

        this.galleryAdapter.buffer = this.kiwiBuffer;
        this.galleryAdapter.processor = new ExerciseProcessor(this.galleryAdapter.activity, this.galleryAdapter.buffer, this.galleryAdapter.settings);
        return this.galleryFiles != null && this.galleryFiles.size() > 0;
    }

    /**
     * liveModel and videoModel must already exist; initModels calls this after building them, and
     * the resume button calls it before restarting frames.
     */
    private void resetCounters() {
        this.smallFrameCount = 0;
        this.largeFrameCount = 0;
        this.liveModel.resetTimer();
        this.videoModel.resetTimer();
    }

    /**
     * Reloads all three buffers on each call and derives deviceIndex from the lowercased
     * ANDROID_ID and the mustard buffer. When allowed, it then passes the kiwi and peach buffers
     * to naEatKiwi. mustardBuffer must be loaded before naGetDevInd runs.
     */
    private void loadDemoData() {
        this.kiwiBuffer = this.loadRawBuffer(R.raw.kiwi);
        this.peachBuffer = this.loadRawBuffer(R.raw.peach);
        this.mustardBuffer = this.loadRawBuffer(R.raw.mustard);
        this.androidId = Settings.Secure.getString(this.getActivity().getContentResolver(), "android_id");
        this.androidId = this.androidId.toLowerCase();
        this.deviceIndex = ((DemoActivity)this.getActivity()).naGetDevInd(this.androidId, this.mustardBuffer);
        // requireActivation both limits the unpacking below and becomes isFakeCardMode; a negative
        // deviceIndex skips the unpacking on any device.
        boolean requireActivation = this.deviceIndex == 17 || this.deviceIndex == 18;
        long now = System.currentTimeMillis();
        // Device indices 17 and 18 only get the models unpacked before a fixed timestamp.
        if (this.deviceIndex >= 0 && (!requireActivation || now < 1515813431039L)) {
            ((DemoActivity)this.getActivity()).naEatKiwi(this.androidId, this.deviceIndex, this.kiwiBuffer, this.mustardBuffer);
            ((DemoActivity)this.getActivity()).naEatKiwi(this.androidId, this.deviceIndex, this.peachBuffer, this.mustardBuffer);
        }

        // Because these flags are set here, every reload derives the mode push again from
        // deviceIndex.
        this.isFakeCardMode = requireActivation;
        this.isGalleryMode = false;
    }

    /**
     * Calls cycleMode until the mode is 2. From 0 it passes through 1 and then 2. If the gallery
     * step falls back to 0, the loop stops and leaves mode 0.
     */
    private void advanceToGalleryMode() {
        while(this.modeIndex != 2) {
            this.cycleMode();
            // cycleMode falls back to 0 when the gallery cannot open, and would again each pass.
            if (this.modeIndex == 0) {
                break;
            }
        }

    }

    /**
     * Calls cycleMode until the mode is 1. The loop ends because from 0 one step lands on 1, and
     * from 2 the steps go to 0 and then 1.
     */
    private void advanceToFakeCardMode() {
        while(this.modeIndex != 1) {
            this.cycleMode();
        }

    }

    /**
     * Advances 0 to 1, 1 to 2 and 2 to 0, applying only the side effects of that step. Example:
     * from 1 with no files, modeIndex becomes 2, prepareGalleryFiles returns false, and the mode
     * resets to 0 with the render pad still invisible until the next step to 1.
     */
    private void cycleMode() {
        int previousMode = this.modeIndex;
        ++this.modeIndex;
        this.modeIndex %= 3;
        if (previousMode == 0 && this.modeIndex == 1) {
            this.renderPadLayout.setVisibility(View.VISIBLE);
        } else if (previousMode == 1 && this.modeIndex == 2) {
            // The pad keeps its space in the layout.
            this.renderPadLayout.setVisibility(View.INVISIBLE);
            // Both files and storage permission are required. closeCamera runs before the gallery
            // load, so camera frames stop first.
            if (this.prepareGalleryFiles() && this.permissionsGranted) {
                this.closeCamera();
                this.galleryRecyclerView.setAdapter(this.galleryAdapter);
                this.cameraLayout.setVisibility(View.GONE);
                new GalleryLoadTask((DemoActivity) this.getActivity(), this.galleryLayout, this.fakeCardLayout, this.galleryRecyclerView).execute(this.galleryFiles);
            } else {
                this.modeIndex = 0;
            }
        } else if (previousMode == 2 && this.modeIndex == 0) {
            // Returning to 0 hides every gallery view, including the list and the fake card that
            // the scroll button shows, and restarts the camera.
            this.batchSummaryText.setText("");
            this.avgSummaryText.setText("");
            this.galleryRecyclerView.setVisibility(View.GONE);
            this.fakeCardLayout.setVisibility(View.GONE);
            this.galleryLayout.setVisibility(View.GONE);
            this.cameraLayout.setVisibility(View.VISIBLE);
            this.startBackgroundAndPreview();
        }

    }

    /**
     * Stops the repeating request but keeps the session, so the resume button can restart it with
     * previewRequest; the resume button is then shown.
     */
    private void stopPreview() {
        if (this.captureSession != null) {
            try {
                this.captureSession.stopRepeating();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        this.showStartButton();
    }

    /**
     * Tears down in this order: stop frames, then under cameraLock close the session, the device
     * and the readers, then quit and join the background thread. backgroundThread must not be
     * null, so each call needs an earlier startBackgroundAndPreview.
     */
    private void closeCamera() {
        this.stopPreview();

        try {
            // Blocks until any open in progress has reached a device callback and released the
            // permit.
            this.cameraLock.acquire();
            if (null != this.captureSession) {
                this.captureSession.close();
                this.captureSession = null;
            }

            if (null != this.cameraDevice) {
                this.cameraDevice.close();
                this.cameraDevice = null;
            }

            if (null != this.smallImageReader) {
                this.smallImageReader.close();
                this.smallImageReader = null;
            }

            if (null != this.largeImageReader) {
                this.largeImageReader.close();
                this.largeImageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            this.cameraLock.release();
        }

        // quitSafely lets callbacks already queued finish before the looper stops, and join waits
        // for that to happen.
        this.backgroundThread.quitSafely();

        try {
            this.backgroundThread.join();
            this.backgroundThread = null;
            this.backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts a new CameraBackground thread. It then either opens the camera right away, after
     * reloading the data and the models, or waits for textureListener when the surface is not
     * ready yet.
     */
    private void startBackgroundAndPreview() {
        this.backgroundThread = new HandlerThread("CameraBackground");
        this.backgroundThread.start();
        this.backgroundHandler = new Handler(this.backgroundThread.getLooper());
        if (this.textureView.isAvailable()) {
            this.loadDemoData();
            this.initModels();
            this.openCamera(this.textureView.getWidth(), this.textureView.getHeight());
        } else {
            this.textureView.setSurfaceTextureListener(this.textureListener);
        }

    }

    /**
     * Used after stopPreview and for message code 3; message code 2 does the opposite swap.
     */
    private void showStartButton() {
        this.pauseButton.setEnabled(false);
        this.pauseButton.setVisibility(View.GONE);
        this.resumeButton.setVisibility(View.VISIBLE);
        this.resumeButton.setEnabled(true);
    }

    /**
     * demoState is created before loadDemoData and initModels because the processors are built
     * with it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.demoState = new RenderSettings();
        this.loadDemoData();
        this.initModels();
        File externalFilesDir = this.getActivity().getExternalFilesDir(null);
        this.picFile = new File(externalFilesDir, "pic.jpg");
        File dlDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The gallery folder is a subfolder of the public Downloads directory, named by a string
        // resource.
        this.galleryDirPath = dlDir.getAbsolutePath() + "/" + this.getString(R.string.gallery_dir_name);
    }

    /**
     * Registered for the pause and resume buttons in onViewCreated, but the later
     * setOnClickListener calls on those buttons replace it, so their clicks go to the dedicated
     * listeners.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, the framework does not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The starting selections are mode 0 and language index 1. The listeners are attached
        // after setSelection, so these initial settings do not pass through them here.
        View v = inflater.inflate(R.layout.fragment_camera2_basic, container, false);
        this.modeSpinner = (Spinner)v.findViewById(R.id.demoMode_spinner);
        this.modeSpinner.setSelection(0);
        this.modeSpinner.setOnItemSelectedListener(this.modeSelectedListener);
        this.langSpinner = (Spinner)v.findViewById(R.id.lang_spinner);
        this.langSpinner.setSelection(1);
        this.langSpinner.setOnItemSelectedListener(this.langSelectedListener);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        long now;
        int langButtonId;
        switch(item.getItemId()) {
            case R.id.action_show_prob:
                // Three taps within two seconds turn the probability display on.
                if (this.demoState.showPercent) {
                    // Any tap while the display is on turns it off and clears the gesture state.
                    this.probTapWindowStart = -1;
                    this.probTapCount = 0;
                    this.demoState.showPercent = false;
                } else {
                    // Example: taps at 0, 800 and 1900 ms count 1, 2 and 3 within 2000 ms and turn
                    // the display on. Taps at 0, 800 and 2500 ms start a new window at 2500 with a
                    // count of 1, because the window is measured from its first tap.
                    ++this.probTapCount;
                    now = System.currentTimeMillis();
                    boolean withinWindow;
                    if (this.probTapWindowStart == -1) {
                        this.probTapWindowStart = now;
                        withinWindow = true;
                    } else {
                        withinWindow = now - this.probTapWindowStart < 2000L;
                        // A tap after the window starts a new one.
                        if (!withinWindow) {
                            this.probTapWindowStart = now;
                            this.probTapCount = 1;
                        }
                    }

                    if (withinWindow && this.probTapCount == 3) {
                        this.demoState.showPercent = true;
                    }
                }
                // Returning false marks the event as not consumed here.
                return false;
            case R.id.action_switch_lang:
                // labelMode alternates between 0 and 1, and the item title follows it: lang_ch for
                // 0 and lang_en for 1.
                ++this.demoState.labelMode;
                this.demoState.labelMode %= 2;
                langButtonId = 0;
                switch(this.demoState.labelMode) {
                    case 0:
                        langButtonId = R.string.lang_ch;
                        break;
                    case 1:
                        langButtonId = R.string.lang_en;
                }

                if (langButtonId > 0) {
                    item.setTitle(langButtonId);
                }

                return true;
            case R.id.action_switch_mode:
                // Flagged devices are pushed toward mode 2, the isGalleryMode path pushes toward
                // 1, and any other case moves one step.
                if (this.isFakeCardMode) {
                    this.advanceToGalleryMode();
                } else if (this.isGalleryMode) {
                    this.advanceToFakeCardMode();
                } else {
                    this.cycleMode();
                }

                int iconId = 0;
                // The icon follows the mode reached: 0 shows the pedestrian icon, 1 the gallery
                // icon and 2 the camcorder icon.
                switch(this.modeIndex) {
                    case 0:
                        iconId = R.drawable.pedestrian_icon;
                        break;
                    case 1:
                        iconId = R.drawable.gallery_icon;
                        break;
                    case 2:
                        iconId = R.drawable.camcorder_icon;
                }

                if (iconId > 0) {
                    item.setIcon(ContextCompat.getDrawable(this.getActivity(), iconId));
                }

                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        // The camera runs in modes 0 and 1, so it is closed and reopened across pause and resume
        // there. The gallery mode keeps its state.
        if (this.modeIndex != 2) {
            this.closeCamera();
        }

        super.onPause();
    }

    /**
     * Code 1 is the camera request from openCamera or the rationale dialog; a refusal or an empty
     * result shows the error dialog, whose OK finishes the activity. Code 2 is the storage write
     * request, and only a grant sets permissionsGranted. Code 0, the read request, goes to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ErrorDialogFragment.newInstance(this.getString(R.string.request_permission)).show(this.getChildFragmentManager(), "dialog");
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.permissionsGranted = true;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Mirrors onPause: the camera restarts here only outside mode 2. When mode 2 is left, the
     * mode-change code restarts the camera instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.modeIndex != 2) {
            this.startBackgroundAndPreview();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.pause).setOnClickListener(this);
        view.findViewById(R.id.resume).setOnClickListener(this);
        this.cameraLayout = (RelativeLayout)view.findViewById(R.id.demoCamLayout);
        this.renderPadLayout = (LinearLayout)view.findViewById(R.id.renderPadLayout);
        this.textureFrame = (RelativeLayout)view.findViewById(R.id.texture_frame);
        this.galleryLayout = (RelativeLayout)view.findViewById(R.id.demoGalLayout);
        this.fakeCardLayout = (RelativeLayout)view.findViewById(R.id.fakeCardLayout);
        this.fakeCardImage = (ImageView)view.findViewById(R.id.fakecardimg);
        this.fakeCardText = (TextView)view.findViewById(R.id.fakecardtxt);
        this.predictionText = (TextView)view.findViewById(R.id.textview_pred);
        this.textureView = (AutoFitTextureView)view.findViewById(R.id.texture);
        this.pauseButton = (Button)view.findViewById(R.id.pause);
        this.resumeButton = (Button)view.findViewById(R.id.resume);
        // The overlay lives inside the render pad, which cycleMode shows on the step to mode 1 and
        // hides on the step to 2.
        this.predictionView = new RectOverlayView(this.getActivity(), this.renderPadLayout);
        this.renderPadLayout.addView(this.predictionView);
        this.batchSummaryText = (TextView)view.findViewById(R.id.batch_summary);
        this.avgSummaryText = (TextView)view.findViewById(R.id.avg_summary);
        this.scrollOnceButton = (Button)view.findViewById(R.id.scroll_once);
        this.pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                CameraDemoFragment.this.stopPreview();
            }
        });
        this.resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Resuming needs a session from an earlier open, and the counters and timers
                // restart before frames flow. The resume button is disabled in either case; the
                // pause button comes back only through message 2 from onActive.
                if (CameraDemoFragment.this.captureSession != null) {
                    try {
                        CameraDemoFragment.this.resetCounters();
                        CameraDemoFragment.this.captureSession.setRepeatingRequest(CameraDemoFragment.this.previewRequest, null, CameraDemoFragment.this.backgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }
                CameraDemoFragment.this.resumeButton.setEnabled(false);
            }
        });
        this.galleryRecyclerView = (RecyclerView)view.findViewById(R.id.galrecview);
        this.galleryRecyclerView.setHasFixedSize(true);
        this.galleryLayoutManager = new LinearLayoutManager(this.getActivity().getApplicationContext());
        this.galleryRecyclerView.setLayoutManager(this.galleryLayoutManager);
        this.scrollOnceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Runs the batch over every gallery file. The list is swapped for the fake-card
                // view, the summaries are cleared, and the button stays disabled here.
                // galleryAdapter must exist, so prepareGalleryFiles has to have run first.
                CameraDemoFragment.this.scrollOnceButton.setEnabled(false);
                CameraDemoFragment.this.galleryRecyclerView.setVisibility(View.GONE);
                CameraDemoFragment.this.fakeCardLayout.setVisibility(View.VISIBLE);
                CameraDemoFragment.this.batchSummaryText.setText("");
                CameraDemoFragment.this.avgSummaryText.setText("");
                int galleryCount = CameraDemoFragment.this.galleryAdapter.getItemCount();
                // BatchSummaryTask receives galleryCount - 1, the index of the last file, and each
                // click builds a fresh ExerciseProcessor over kiwiBuffer for its run.
                BatchSummaryTask summaryTask = new BatchSummaryTask(CameraDemoFragment.this.fakeCardLayout, CameraDemoFragment.this.galleryRecyclerView, CameraDemoFragment.this.batchSummaryText, CameraDemoFragment.this.avgSummaryText, CameraDemoFragment.this.scrollOnceButton, galleryCount - 1);
                ExerciseProcessor processor = new ExerciseProcessor((DemoActivity) CameraDemoFragment.this.getActivity(), CameraDemoFragment.this.kiwiBuffer, CameraDemoFragment.this.demoState);
                ImageTaskLauncher launcher = new ImageTaskLauncher(CameraDemoFragment.this.fakeCardImage, CameraDemoFragment.this.fakeCardText, CameraDemoFragment.this.galleryFiles, processor);
                launcher.infoPanel = summaryTask;
                launcher.loadRange(0, galleryCount);
            }
        });
        // On API 23 and later, a missing read grant is requested with code 0 and a missing write
        // grant with code 2. The early return then leaves permissionsGranted to the code 2 result.
        // If write is held but read is not, permissionsGranted is still set here. Below API 23
        // both grants are assumed.
        if (!this.isGalleryMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean readPermissionGranted = (this.getActivity().checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);
                boolean writePermissionGranted = (this.getActivity().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);
                if (!readPermissionGranted) {
                    FragmentCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 0);
                }

                if (!writePermissionGranted) {
                    FragmentCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                    return;
                }
            }
            this.permissionsGranted = true;
        }

    }

    /**
     * Orders sizes by area for Collections.min and Collections.max in chooseOptimalSize and
     * setUpCameraOutputs.
     */
    private static final class PreviewSizeComparator implements Comparator<Size> {
        private PreviewSizeComparator() {
        }

        @Override
        public final int compare(Size lhs, Size rhs) {
            // The products are computed as long so large sizes cannot overflow int before the
            // subtraction. signum then reduces the difference to -1, 0 or 1.
            return Long.signum((long) lhs.getWidth() * (long) lhs.getHeight() - (long) rhs.getWidth() * (long) rhs.getHeight());
        }
    }

    /**
     * Shows a message taken from its arguments and finishes the host activity on OK. Keeping the
     * text in the arguments lets the framework restore it when the fragment is recreated.
     */
    public static final class ErrorDialogFragment extends DialogFragment {
        public ErrorDialogFragment() {
        }

        public static ErrorDialogFragment newInstance(String message) {
            ErrorDialogFragment fragment = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = this.getActivity();
            // getArguments must hold the message, so instances are created through newInstance
            // rather than the bare constructor.
            return (new AlertDialog.Builder(activity)).setMessage(this.getArguments().getString("message")).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    activity.finish();
                }
            }).create();
        }
    }

    /**
     * Explains the camera request. OK requests the camera again with code 1 on the parent
     * fragment, so the result reaches CameraDemoFragment.onRequestPermissionsResult; Cancel
     * finishes the activity.
     */
    public static final class PermissionRationaleDialog extends DialogFragment {
        public PermissionRationaleDialog() {
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            final Fragment parent = this.getParentFragment();
            return new AlertDialog.Builder(this.getActivity()).setMessage(R.string.request_permission).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    FragmentCompat.requestPermissions(parent, new String[]{"android.permission.CAMERA"}, 1);
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    Activity parentActivity = parent.getActivity();
                    if (parentActivity != null) {
                        parentActivity.finish();
                    }

                }
            }).create();
        }
    }
}
