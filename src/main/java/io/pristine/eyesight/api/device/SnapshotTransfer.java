/*
 * Moves photos between call participants over a WebRTC data channel. takeSnapshot captures a JPEG,
 * either by opening the camera on its own executor on DeviceModels.isGlass2() devices or through
 * the call's current camera, and importImage takes an image picked through an Intent. Both hand
 * the work to a background handler thread, which sends a header message followed by binary chunks.
 * onMessage rebuilds incoming snapshots from a text header and the binary buffers after it, and
 * onBufferedAmountChange tracks how much of the outgoing snapshot has left the send buffer. The
 * incoming, outgoing and inProgress fields gate new captures through hasActiveTransfer, and the
 * snapshots list is changed only on the main thread.
 */
package io.pristine.eyesight.api.device;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.databinding.ObservableArrayList;
import android.databinding.ObservableField;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;

import io.pristine.resources.R;
import io.pristine.eyesight.api.connection.WebRtcCall;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.FileMessage;
import io.pristine.eyesight.api.model.Snapshot;
import io.pristine.eyesight.api.service.CallEventListener;
import io.pristine.eyesight.api.service.CallService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.webrtc.DataChannel;

/**
 * Registered in the constructor as the data channel's observer, so the three callbacks below
 * receive both state changes and incoming bytes.
 */
public class SnapshotTransfer implements DataChannel.Observer {

    /**
     * Snapshots shown to the user, newest first: every add inserts at index 0 and is posted to the
     * main looper, so observers of this observable list are notified on the UI thread.
     */
    private ObservableArrayList<Snapshot> snapshots = new ObservableArrayList<>();
    private WebRtcCall callController;
    private CallService callService;
    private DataChannel dataChannel;
    /**
     * Runs on a background-priority HandlerThread; capture processing, imports and buffer-amount
     * updates are all posted here, so they execute one at a time in the order posted.
     */
    private Handler processingHandler;

    private File photoDir;
    /**
     * Passed to FileMessage.parse, and reset to false after every header that parses to a message.
     */
    private boolean awaitingPayload = false;

    /**
     * True from the start of takeSnapshot until the captured image has been processed and sent, or
     * until the capture is refused; it is part of hasActiveTransfer.
     */
    boolean inProgress = false;

    /**
     * A single thread for the isGlass2 capture path, so opening, waiting on and releasing the
     * camera never block the caller.
     */
    private final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();

    /**
     * Shared with the caller and updated in onStateChange; the send loops read it before each
     * message and stop once it is not OPEN.
     */
    public ObservableField<DataChannel.State> channelState;

    /**
     * Snapshot whose header has arrived but whose bytes are still arriving; null when there is
     * none.
     */
    private Snapshot incoming;
    /**
     * Snapshot currently being sent, cleared once the data channel reports an empty send buffer.
     */
    private Snapshot outgoing;

    /**
     * Held by the capture task from submission until the camera is released, so a second isGlass2
     * capture is refused rather than queued.
     */
    private final ReentrantLock cameraLock = new ReentrantLock();

    /**
     * Creates the photosInCall folder under the service's files directory, which holds captured
     * and copied images, and starts the processing thread before registering as observer.
     */
    public SnapshotTransfer(CallService service, WebRtcCall callController,
                            DataChannel dataChannel, ObservableField<DataChannel.State> channelState){
        this.callController = callController;
        this.callService = service;
        this.dataChannel = dataChannel;
        photoDir = new File(service.getFilesDir(), "photosInCall");
        photoDir.mkdirs();
        HandlerThread thread =
                new HandlerThread("Snapshots Image Processing and IO Thread",
                        Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        processingHandler = new Handler(thread.getLooper());
        dataChannel.registerObserver(this);
        this.channelState = channelState;
    }

    /**
     * Runs on processingHandler. Writes the JPEG bytes to file, reads their dimensions, then sends
     * the FileMessage header and each chunk; the snapshot joins the list only if the header is
     * accepted and the channel stays open through the chunk loop.
     */
    private void processAndSend(byte[] data, boolean sdcard, File file){
        ByteBuffer buffer = ByteBuffer.wrap(data);
        FileMessage message = new FileMessage(buffer, sdcard, file);

        // The index is one past the current list size, so 3 listed snapshots give index 4; the
        // list itself grows only later, on the main thread.
        final Snapshot snapshot = new Snapshot(message, true, (snapshots.size()+1));
        // Set before sending so that onBufferedAmountChange can attribute buffered bytes to this
        // snapshot.
        outgoing = snapshot;
        callController.updateMediaState();
        lastSnapshotTime = System.currentTimeMillis();
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                // buffer wraps data, so this writes the same bytes the camera delivered.
                outputStream.write(buffer.array());
            } finally {
                outputStream.close();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels; the
            // file is passed along with them.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            snapshot.updateDimensions(options, file);
        } catch (IOException e) {
            FileLogger.error("[SNAP]", "Failed to get image size", e);
            snapshot.failed.set(true);
        }
        DataChannel.Buffer msg = message.toDataChannelBuffer();
        // With the channel not open nothing is sent and the snapshot never reaches the list,
        // though the file stays on disk.
        if(channelState.get() == DataChannel.State.OPEN) {
            boolean success = dataChannel.send(msg);
            FileLogger.info("[SNAP]", success ? "Successfully sent data engine" : "Failed to send data engine");
            snapshot.complete.set(success);
            if (success) {
                // chunkTotal chunks follow the header in order; the receiver appends them to the
                // snapshot that its last header created.
                for (int i = 0; i < message.info.chunkTotal; i++) {
                    // A channel that leaves OPEN mid-loop ends the send without listing the
                    // snapshot or updating progress.
                    if (channelState.get() != DataChannel.State.OPEN) {
                        return;
                    }
                    boolean chunkSending = dataChannel.send(message.getChunk(i));
                    String label = "chunk/total = " + (i + 1) + "/" + message.info.chunkTotal;
                    FileLogger.info("[SNAP]", chunkSending ? "Successfully posted " + label : "Failed to post " + label);
                    // A failed chunk marks the snapshot failed, but the remaining chunks are still
                    // tried.
                    if (!chunkSending) {
                        snapshot.failed.set(true);
                    }
                }
                // Set the buffered amount we last know snapshot was successfully sent
                onBufferedAmountChange(dataChannel.bufferedAmount());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        snapshots.add(0, snapshot);
                    }
                });

            } else {
                // The channel refused the header, so no chunks go out and the snapshot is not
                // listed.
                snapshot.failed.set(true);
            }
        }

    }

    /**
     * Used only by the isGlass2 path, and set and cleared on cameraExecutor.
     */
    Camera camera = null;

    /**
     * Returns true once a capture has started; processing and sending finish later on
     * processingHandler. Returns false when a transfer is active, the capture lock is held, the
     * call has no camera, or takePicture throws, resetting inProgress in the last three cases.
     */
    public boolean takeSnapshot(boolean sdcard){
        if(hasActiveTransfer()) {
            FileLogger.info("[SNAP]", "Transfer in progress skip local snapshot");
            return false;
        }
        inProgress = true;
        callController.updateMediaState();

        // Named after the millisecond clock, inside photoDir.
        final String filename = System.currentTimeMillis()+".jpg";
        final File file = new File(photoDir, filename);
        // A preview target with no display, needed because preview must be running before
        // takePicture.
        final SurfaceTexture dummyTexture = new SurfaceTexture(10);
        if (DeviceModels.isGlass2()) {
            // Only one Glass capture runs at a time. If the lock is already held, no work is
            // submitted and the capture is refused.
            if (cameraLock.tryLock()) {
                // Counted down once the camera is open and once the picture is processed
                final CountDownLatch latch = new CountDownLatch(2);
                // Video is paused so this task can open the camera itself; the finally block
                // resumes it whatever the outcome.
                callController.pauseVideo();
                cameraExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Retries Camera.open, ignoring its exceptions, until a camera is
                        // returned; the loop has no limit.
                        do {
                            try {
                                camera = Camera.open();
                            } catch (Exception e){}
                        } while (camera == null);
                        FileLogger.debug("[SNAP]", "got camera " + Process.myTid());
                        // The first of the two countdowns.
                        latch.countDown();
                        Camera.Parameters params = camera.getParameters();
                        Camera.CameraInfo info = new Camera.CameraInfo();
                        Camera.getCameraInfo(0, info);
                        params.setJpegQuality(100);
                        // A 0x0 thumbnail size asks for no EXIF thumbnail in the JPEG.
                        params.setJpegThumbnailSize(0, 0);
                        // Both the JPEG rotation and the display orientation follow camera 0's
                        // mounting orientation.
                        params.setRotation(info.orientation);
                        // Fixed picture size for this device
                        params.setPictureSize(1524, 2706);
                        camera.setParameters(params);
                        camera.setDisplayOrientation(info.orientation);
                        try {
                            camera.setPreviewTexture(dummyTexture);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        camera.startPreview();
                        camera.takePicture(new Camera.ShutterCallback() {
                            @Override
                            public void onShutter() {
                                // Shutter sound, released once played
                                MediaPlayer shutter = MediaPlayer.create(callService, R.raw.camera_click);
                                shutter.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer player) {
                                        player.release();
                                    }
                                });
                                shutter.start();
                            }
                        }, null, new Camera.PictureCallback() {
                            @Override
                            public void onPictureTaken(byte[] data, Camera camera) {
                                // Processing moves to processingHandler so the camera callback
                                // returns at once; the second countdown comes only after sending
                                // ends.
                                processingHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        processAndSend(data, sdcard, file);
                                        // Cleared after processAndSend returns, whether or not the
                                        // send succeeded.
                                        inProgress = false;
                                        latch.countDown();
                                    }
                                });
                            }
                        });
                        boolean await = false;
                        try {
                            // Waits up to 5 seconds for the remaining countdown. If processing
                            // takes longer, the camera is still released and the failure is only
                            // logged, while the posted processing keeps running.
                            await = latch.await(5, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            FileLogger.error("[SNAP]", e.getMessage());
                        } finally {
                            if (!await) {
                                FileLogger.error("[SNAP]", "Snapshot failed!");
                            }
                            // The camera is released before the lock is unlocked, so the next
                            // capture can open it.
                            camera.stopPreview();
                            camera.release();
                            camera = null;
                            callController.resumeVideo();
                            cameraLock.unlock();
                        }
                    }
                });
            } else {
                // The lock is held by a running capture, so the inProgress flag is undone and
                // refusal is reported.
                inProgress = false;
                callController.updateMediaState();
                return false;
            }
        } else {
            // Other devices take the photo with the camera the call already streams from.
            if (callController.getCamera() == null) {
                FileLogger.info("[SNAP]", "Failed to take a local snapshot since we don't have a camera");
                inProgress = false;
                callController.updateMediaState();
                return false;
            }
            final Camera camera = callController.getCamera();
            Camera.Parameters params = camera.getParameters();
            // SetSize to max size
            List<Camera.Size> cameraSizes = params.getSupportedPictureSizes();
            // Picks the largest size by pixel area: of 640x480 (307200) and 1920x1080 (2073600),
            // 1920x1080 wins, and a tie keeps the earlier entry.
            Camera.Size largest = cameraSizes.get(0);
            for(int i = 0; i < cameraSizes.size(); i++){
                if (cameraSizes.get(i).width * cameraSizes.get(i).height > largest.width * largest
                        .height) {
                    largest = cameraSizes.get(i);
                }
            }
            params.setJpegQuality(100);
            params.setJpegThumbnailSize(0, 0);
            // R7 keeps its own picture size
            if (!DeviceModels.isR7()) {
                params.setPictureSize(largest.width, largest.height);
            }
            FileLogger.info("[SNAP]", "Requesting local snapshot at size = "+params.getPictureSize().width+
                    "x"+params.getPictureSize().height);
            CameraDisplayRotation.applyDisplayRotation(camera, params, callService, callController.getCameraInfo());
            try {
                camera.takePicture(new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                        // Do nothing
                    }
                }, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(final byte[] data, Camera camera) {
                        // takePicture stops the preview, so it is restarted here for the ongoing
                        // call video.
                        camera.startPreview();
                        // post returns false once the processing looper has quit, in which case
                        // the image is dropped with a log entry.
                        if (!processingHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                processAndSend(data, sdcard, file);
                                inProgress = false;
                            }
                        })) {
                            FileLogger.error("[SNAP]", "Failed to post snapshot on processing handler");
                        }
                    }
                });
            } catch (Exception e){
                FileLogger.error("[SNAP]", "Failed to take picture", e);
                inProgress = false;
                callController.updateMediaState();
                return false;
            }
        }
        return true;
    }

    /**
     * Sends an image chosen through an Intent. All work runs on processingHandler, so the outer
     * catch covers only what happens before the post; exceptions inside run are thrown on the
     * processing thread.
     */
    public void importImage(final Intent data, final Context context){
        final Uri selectedImage = data.getData();
        try {

            processingHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Verify that we can imported thru Import Intent
                    File resolvedFile = FileHasher.resolveFile(context, selectedImage);
                    FileOutputStream out = null;
                    // When the Uri doesn't resolve to a file, the MediaStore DATA column is
                    // queried for a path; if that is null too, the content is copied into photoDir
                    // under a millisecond name.
                    if (resolvedFile == null) {
                        Uri imageUri = data.getData();
                        FileLogger.info("selectedImage", "selectedImage: " + imageUri.toString());
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = context.getContentResolver().query(imageUri, filePathColumn, null, null, null);
                        // Move to first row
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                        cursor.moveToFirst();
                        FileLogger.info("columnIndex", "columnIndex: " + columnIndex);
                        String imagePath = cursor.getString(columnIndex);
                        if (imagePath != null) {
                            FileLogger.info("picturePath", "picturePath: " + imagePath);
                            cursor.close();
                            resolvedFile = new File(imagePath);
                        } else {
                            cursor.close();
                            // manually write the image over
                            // Get input stream and output stream to move file over
                            final String fileName = System.currentTimeMillis() + ".jpg";
                            photoDir.mkdirs();
                            resolvedFile = new File(photoDir, fileName);
                            try {
                                boolean success = resolvedFile.createNewFile();
                                FileLogger.info("[SNAP]", "File " + fileName + " created " + (success ? " successfully" : " " +
                                        "unsuccesfully"));
                                out = new FileOutputStream(resolvedFile);
                                // try-with-resources closes the input stream, and the finally
                                // block closes out, even when copying fails.
                                try (InputStream in = context.getContentResolver().openInputStream(selectedImage)) {
                                    copyStream(in, out);
                                } finally {
                                    out.close();
                                }
                            } catch (IOException e) {
                                FileLogger.error("[SNAP]", "Failed to copy image over", e);
                                // Nothing whole to send
                                return;
                            }
                        }
                    }

                    // Finally send image over
                    // Transmit processedImge to be sent thru data channels
                    final FileMessage message = new FileMessage(resolvedFile);
                    final Snapshot snapshot = new Snapshot(message, true, (snapshots.size()+
                            1));
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // Unlike processAndSend, a failure here is only logged, and the snapshot is
                    // still sent.
                    try {
                        BitmapFactory.decodeFile(resolvedFile.getAbsolutePath(), options);
                        snapshot.updateDimensions(options, resolvedFile);
                    } catch (IOException e) {
                        FileLogger.error("[SNAP]", "Failed to get width and height of image", e);
                    }
                    DataChannel.Buffer msg = message.toDataChannelBuffer();

                    // Here the snapshot is listed and the chunks are sent whether or not the
                    // header send succeeded, and the chunks are read from the file rather than
                    // from memory.
                    if(channelState.get() == DataChannel.State.OPEN) {
                        boolean success = dataChannel.send(msg);
                        FileLogger.info("[SNAP]", success ? "Successfully sent data engine" : "Failed to send data engine");
                        snapshot.complete.set(success);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                snapshots.add(0, snapshot);
                            }
                        });
                        // outgoing is set only after the header send, just before the chunks go
                        // out.
                        outgoing = snapshot;
                        callController.updateMediaState();
                        lastSnapshotTime = System.currentTimeMillis();
                        try (FileChannel inChannel = new RandomAccessFile(resolvedFile, "r").getChannel()) {

                            int offset = 0;
                            int len = 0;
                            // Each pass maps the next region read-only and sends it. With
                            // maxChunkSize 16384 and a 40000-byte file, the chunks are 16384,
                            // 16384 and 7232 bytes, and offset ends at 40000.
                            while (offset < resolvedFile.length()) {
                                if (channelState.get() != DataChannel.State.OPEN) {
                                    return;
                                }
                                len = message.info.maxChunkSize;
                                if (resolvedFile.length() - offset < message.info.maxChunkSize) {
                                    len = (int) (resolvedFile.length() - offset);
                                }
                                MappedByteBuffer chunk = inChannel.map(FileChannel.MapMode.READ_ONLY, offset, len);
                                // The mapped capacity equals len, so offset moves exactly past the
                                // bytes just sent.
                                offset += chunk.capacity();
                                DataChannel.Buffer buffer = new DataChannel.Buffer(chunk, true);
                                boolean chunkSending = dataChannel.send(buffer);
                                FileLogger.info("[SNAP]", chunkSending ? "Successfully posted bytes " + len : "Failed to post bytes " + len);
                                if (!chunkSending) {
                                    snapshot.failed.set(true);
                                }
                            }
                        } catch (Exception e) {
                            // A mapping or channel error marks the snapshot failed and ends the
                            // loop.
                            FileLogger.error("[SNAP]", "Snapshots failed to upload image", e);
                            snapshot.failed.set(true);
                        }
                    }
                }
            });
        } catch (Exception e) {
            FileLogger.error("[SNAP]", "Failed to open input stream", e);
        }
    }

    /**
     * Copies until end of stream in 8 KiB reads and returns the byte count; a null stream on
     * either side copies nothing and returns 0. Neither stream is closed here.
     */
    @SuppressWarnings("WeakerAccess")
    public static long copyStream(InputStream input, OutputStream output) throws IOException {

        long count = 0;
        if(input == null || output == null){
            return 0;
        } else {
            int n = 0;
            byte[] buffer = new byte[8 * 1024];
            while (-1 != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
                count += n;
            }
            return count;
        }
    }

    public ObservableArrayList<Snapshot> getSnapshots() {
        return snapshots;
    }

    private long bufferedAmount = 0;

    /**
     * Called by the data channel, and also directly after a chunk loop; the work is posted so it
     * is ordered with the sends on processingHandler.
     */
    @Override
    public void onBufferedAmountChange(final long amount) {
        // Handle buffer changes on the snapshot processing thread
        if (!processingHandler.post(new Runnable() {
            @Override
            public void run() {
                bufferedAmount = amount;
                FileLogger.info("[SNAP]", "Buffered amount = " + dataChannel.bufferedAmount());
                // With no outgoing snapshot, only the media state is refreshed.
                if (outgoing == null) {
                    callController.updateMediaState();
                    return;
                }
                int buffered = (int) amount;
                // Bytes already sent are the expected size minus what is still queued: 50000
                // expected with 20000 buffered gives 30000.
                int transferred = outgoing.expectedSize - buffered;
                FileLogger.info("[SNAP]", "Bytes transferred = " + transferred);
                outgoing.bytesReceived.set(transferred);
                // Here complete holds whether bytes are still queued, matching the "Is
                // transferring" log. Once the amount reaches 0, listeners get ATTACHMENT_ADDED
                // with the snapshot's index.
                outgoing.complete.set(amount > 0);
                if(!outgoing.complete.get()){
                    for (CallEventListener listener : callService.getCallListeners()) {
                        listener.onCallEvent(CallService.CallEvent.ATTACHMENT_ADDED,
                                outgoing.getIndex());
                    }
                }
                FileLogger.info("[SNAP]", "Bytes sent " + outgoing.bytesReceived.get() + "\tIs " +
                        "transferring " + outgoing.complete.get());
                if(!outgoing.complete.get()){
                    // Nothing left in the buffer, so the outgoing snapshot is done
                    outgoing = null;
                }
                callController.updateMediaState();
            }
        })) {
            FileLogger.error("[SNAP]", "Failed to handle buffer change on processing handler");
        }
    }

    @Override
    public void onStateChange(){
        FileLogger.info("[SNAP]", "Data Channel State Change to "+ dataChannel.state().name());
        channelState.set(dataChannel.state());
        if(dataChannel.state().equals(DataChannel.State.CLOSED)){
        }
    }

    /**
     * Set to the clock when an outgoing send begins in processAndSend or importImage.
     */
    private long lastSnapshotTime;
    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        if (buffer.binary) {
            FileLogger.info("[SNAP]", "Received binary buffer with size:" + buffer.data.capacity());

            if(incoming == null){
                FileLogger.error("[SNAP]", "Received a binary data with no associated snapshot... dropping");
                return;
            }
            if(!incoming.writeBuffer(buffer)){
                FileLogger.info("[SNAP]", "Finished downloading snapshot");
                for(CallEventListener listener: callService.getCallListeners()){
                    listener.onCallEvent(CallService.CallEvent.ATTACHMENT_ADDED, incoming.getIndex());
                }
                incoming = null;
            }
            if(incoming != null) {
                FileLogger.info("[SNAP]", "Snapshot progress  = " + (incoming.bytesReceived.get()
                        + 1) + "/" + incoming.expectedSize + " " + incoming.complete.get());
            }
        } else {
            // The header bytes are decoded as UTF-8 JSON; on a JSONException the error is logged
            // and no new snapshot starts.
            byte[] array = new byte[buffer.data.capacity()];
            buffer.data.get(array);
            Charset charset = Charset.forName("UTF-8");
            String data = new String(array, charset);
            FileLogger.info("[SNAP]", "Received text buffer\n" + data + "\nwith size:" + buffer
                    .data.capacity());

            if (incoming != null) {
                // The previous snapshot did not finish; mark it failed
                FileLogger.error("[SNAP]", "Received a new snapshot while last one hasnt finished");
                incoming.failed.set(true);
            }
            try {
                FileMessage message = FileMessage.parse(data, awaitingPayload, photoDir);
                // A null parse result is ignored without touching awaitingPayload.
                if (message == null) {
                    FileLogger.info("[SNAP]", "Ignoring null data channel");
                    return;
                }
                awaitingPayload = false;
                // Assigned to incoming at once so that the binary buffers that follow land in it;
                // the list add waits for the main thread.
                final Snapshot received = incoming = new Snapshot(message, false, (snapshots.size() +
                        1));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        snapshots.add(0, received);
                    }
                });
            } catch (JSONException e) {
                FileLogger.error("[SNAP]", "Failed to parse data engine", e);
            }
        }
        // Runs for each handled message; the early returns for binary data with no header and for
        // null headers skip it.
        callController.updateMediaState();
    }

    public Snapshot getIncoming() {
        return incoming;
    }

    public Snapshot getOutgoing() {
        return outgoing;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * True while any capture, download or upload is pending; takeSnapshot refuses new captures
     * while it holds.
     */
    public boolean hasActiveTransfer(){
        return (incoming != null) || (outgoing != null) || inProgress;
    }


}
