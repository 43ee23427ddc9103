/*
 * Receives an image file over a WebRTC data channel by appending each binary buffer to the target
 * file. After each chunk it re-reads the image bounds and EXIF orientation, and it publishes
 * progress through observable fields that UI bindings watch. saveImage separately writes a bitmap
 * as a full-quality JPEG into the public Pictures/EyeSight folder and asks the media scanner to
 * index it. Width and height are only meaningful once enough of the file has arrived to parse its
 * header.
 */
package io.pristine.eyesight.api.model;

import android.content.Context;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.webrtc.DataChannel;

import io.pristine.eyesight.api.logging.FileLogger;

public class Snapshot {

    /**
     * Resolved once at class load from the public Pictures directory, with a trailing slash so
     * file names can be appended.
     */
    public static final String saveDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/EyeSight/";
    private final String label;
    public final ObservableField<LineSet> selectedPreview = new ObservableField<>();
    public final ObservableField<LineSet> currentPreview = new ObservableField<>();
    public final int expectedSize;
    private File outputFile;
    private boolean keepFile;
    private boolean keepOriginal;
    private int width;
    private int height;
    private final int index;
    private Date date;

    public final ObservableInt bytesReceived = new ObservableInt(0);
    /**
     * Starts true and is then overwritten on the main thread after each written chunk.
     */
    public final ObservableBoolean complete = new ObservableBoolean(true);
    public final ObservableBoolean failed = new ObservableBoolean(false);

    /**
     * The creation time is captured here and later names the saved JPEG, so every save of one
     * snapshot reuses the same file name.
     */
    public Snapshot(FileMessage info, boolean keepOriginal, int index) {
        this.date = new Date();
        this.outputFile = info.getFile();
        this.keepFile = info.getSending();
        this.label = "Snapshot #" + index;
        this.keepOriginal = keepOriginal;
        // totalSize is narrowed to int, so sizes above Integer.MAX_VALUE would wrap.
        this.expectedSize = (int) info.info.totalSize;
        this.index = index;
    }

    public String getFileName() {
        return outputFile.getName();
    }

    public String getLabel() {
        return label;
    }

    public File getFile() {
        return outputFile;
    }

    public boolean isKeepOriginal() {
        return keepOriginal;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Takes the bounds decoded from the file and swaps them when EXIF says the image is rotated 90
     * or 270 degrees. For example, a 4000x3000 bitmap tagged ROTATE_90 is stored as width 3000 and
     * height 4000. The log line prints the raw, unswapped values.
     */
    public void updateDimensions(BitmapFactory.Options options, File file) throws IOException {
        int width = options.outWidth;
        int height = options.outHeight;
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        if (orient == ExifInterface.ORIENTATION_ROTATE_90 || orient == ExifInterface.ORIENTATION_ROTATE_270) {
            // Reversed for portrait mode
            this.setHeight(width);
            this.setWidth(height);
        } else {
            this.setWidth(width);
            this.setHeight(height);
        }
        FileLogger.info("[SNAP]", "Saved " + width + "x" + height + " image as" + file.getAbsolutePath());
    }

    /**
     * Appends one chunk to outputFile and returns a flag taken from comparing the file's new
     * length with expectedSize. A text buffer, or any exception while writing or reading bounds,
     * sets failed and leaves the returned flag true.
     */
    public boolean writeBuffer(DataChannel.Buffer buffer) {
        boolean complete = true;
        if (!buffer.binary) {
            FileLogger.error("[SNAP]", "failed to write buffer because we were expecting binary");
            failed.set(true);
        } else {
            try {
                // Opening in append mode adds each chunk after the previous ones, so chunks must
                // arrive in order and the file must start empty.
                FileOutputStream outputStream = new FileOutputStream(outputFile, true);
                try {
                    FileLogger.info("[SNAP]", "Attempting to write " + buffer.data.capacity() + " bytes to " + outputFile.getName());

                    // get(bytes) reads from the buffer's current position. If fewer than capacity
                    // bytes remain, it throws BufferUnderflowException, which ends up in the catch
                    // below after the stream is closed.
                    byte[] bytes = new byte[buffer.data.capacity()];
                    buffer.data.get(bytes);
                    outputStream.write(bytes);
                } finally {
                    outputStream.close();
                }
                // The length is read only after the stream is closed, so it includes this chunk.
                final int received = (int) outputFile.length();
                final boolean done = outputFile.length() < expectedSize;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Will return with raw width height, won't bother decoding file
                options.inJustDecodeBounds = true;
                // On a partial file BitmapFactory may be unable to read the header; it then
                // reports -1 for the bounds, and those values are stored as the dimensions.
                BitmapFactory.decodeFile(outputFile.getAbsolutePath(), options);
                // Now we can fetch measurements
                this.updateDimensions(options, outputFile);
                FileLogger.info("[SNAP]", "Bytes Received = " + received + " Total = " + outputFile.length());
                // Observable updates are posted to the main looper so bound views change on the UI
                // thread. failed, however, is set directly on the calling thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        bytesReceived.set(received);
                        Snapshot.this.complete.set(done);
                    }
                });
                complete = done;
            } catch (Exception e) {
                FileLogger.error("[SNAP]", "Failed to write binary to image file", e);
                failed.set(true);
            }
        }
        return complete;
    }

    public void saveImage(Context context, Bitmap bitmap, boolean recycle) {
        // mkdirs returns false when the folder already exists; its result is ignored, and a real
        // failure surfaces as an exception when the stream is opened.
        File dir = new File(Snapshot.saveDirectory);
        dir.mkdirs();
        FileOutputStream out = null;
        try {
            String dateFormat = "yyyy-MM-dd";
            SimpleDateFormat simpleDate = new SimpleDateFormat(dateFormat, Locale.getDefault());
            String timeFormat = "HH.mm.ss";
            SimpleDateFormat simpleTime = new SimpleDateFormat(timeFormat, Locale.getDefault());
            // The name follows the patterns yyyy-MM-dd and HH.mm.ss in the default locale. Two
            // snapshots created in the same second share a name, and createNewFile then leaves the
            // existing file for the stream to overwrite.
            String filename = String.format("EyeSight %s at %s.jpg", simpleDate.format(date), simpleTime.format(date));
            FileLogger.debug("[SNAP]", "File name -> " + filename);
            File file = new File(dir, filename);
            file.createNewFile();
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // Recycling only after compress is required, because a recycled bitmap can no longer
            // be drawn or encoded.
            if (recycle) {
                bitmap.recycle();
            }
            // The scan runs asynchronously, so the gallery may list the file after this method
            // returns; the listener only logs the result.
            MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            FileLogger.debug("[SNAP]", "Scanned " + path + ":");
                            FileLogger.debug("[SNAP]", "-> uri=" + uri);
                        }
                    });
        } catch (Exception e) {
            FileLogger.error("[SNAP]", "Exception to save image", e);

        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public int getIndex() {
        return index;
    }
}
