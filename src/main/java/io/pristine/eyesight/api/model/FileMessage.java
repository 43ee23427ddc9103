/*
 * FileMessage describes a file sent over a WebRTC data channel: a JSON header made of a type, a
 * mimeType and a FileInfo (size, chunk count, chunk size, name), plus the raw bytes split into
 * fixed-size chunks. Outgoing messages are built from a File or from a ByteBuffer;
 * toDataChannelBuffer sends the header as a text buffer, and getChunk hands out binary slices of
 * the held buffer. Incoming headers go through parse, which resolves the named file inside a
 * downloads folder and rejects names that lead outside it. getChunk drops the buffer once it
 * returns the chunk that reaches the end, so the final chunk must be requested last.
 */
package io.pristine.eyesight.api.model;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;

import io.pristine.eyesight.api.device.FileHasher;
import io.pristine.eyesight.api.logging.FileLogger;

public class FileMessage {
    private File file;
    private boolean sending;
    private ByteBuffer buffer;

    private FileMessage() {

    }

    public FileMessage(File file){
        // info is assigned by its field initializer before this body runs, so it can be filled
        // here even though it is declared further down.
        info.totalSize = file.length();
        // Dividing with RoundingMode.UP gives the ceiling: 150000 bytes at 64000 per chunk is
        // 2.34, which becomes 3 chunks, and an empty file gives 0.
        info.chunkTotal = (new BigDecimal(info.totalSize)).divide(new BigDecimal(info.maxChunkSize), RoundingMode.UP).intValue();
        info.oid = file.getName();
        this.file = file;
        this.sending=true;
        String sha1 = FileHasher.computeHash(file);
        // info.mimeType holds the hash that FileHasher computes for the file, not a media type,
        // and it goes out in the header's data.mimeType.
        info.mimeType=sha1;

        FileLogger.info("[SNAP]", "Total Data Size ="+info.totalSize+"\tMax Chunk Size ="+info.maxChunkSize+"\tTotalSize/ChunkSize="+info.chunkTotal);
    }

    public FileMessage(ByteBuffer buffer, boolean sending, File file){
        // The size comes from the backing array, so the buffer must be array-backed; array()
        // throws for buffers that have no accessible array.
        info.totalSize = buffer.array().length;
        info.chunkTotal = (new BigDecimal(info.totalSize)).divide(new BigDecimal(info.maxChunkSize), RoundingMode.UP).intValue();
        info.oid = file.getName();
        this.file = file;
        this.sending=sending;
        this.buffer = buffer;
        FileLogger.info("[SNAP]", "Total Data Size ="+info.totalSize+"\tMax Chunk Size ="+info.maxChunkSize+"\tTotalSize/ChunkSize="+info.chunkTotal);
    }

    /**
     * These two become the header's "type" and "mimeType" in toDataChannelBuffer, and parse
     * overwrites them when the incoming JSON has those keys.
     */
    public String mimeTypeDefault = "data_engine";
    public String mimeType = "application/json";
    public FileInfo info = new FileInfo();


    public static class FileInfo {
        public long totalSize;
        public int chunkTotal;
        public String mimeType="image/jpeg";
        public String oid;
        /**
         * This is the default for outgoing messages; parse replaces it with the value the sender
         * put in the header.
         */
        public int maxChunkSize  = 64000;

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();

            json.put("maxChunkSize", maxChunkSize);
            json.put("totalSize",totalSize);
            json.put("chunkTotal",chunkTotal);
            json.put("mimeType", mimeType);
            json.put("oid",oid);
            return json;
        }
    }

    /**
     * Returns null for acknowledgements. Otherwise it reads the header, and without a "data"
     * object the message keeps a default FileInfo and a null file.
     */
    public static FileMessage parse(String rawText,  boolean sending, File downloads) throws JSONException {
        // The check is a plain substring match on the raw text, so it only catches the compact
        // form with no space around the colon.
        if(rawText.contains("type\":\"ack\"")){
            return null;
        }

        FileMessage message = new FileMessage();
        JSONObject jsonRoot = new JSONObject(rawText);

        if(jsonRoot.has("type")){
            message.mimeTypeDefault = jsonRoot.getString("type");
        }
        if(jsonRoot.has("mimeType")){
            message.mimeType = jsonRoot.getString("mimeType");
        }
        if(jsonRoot.has("data")) {
            message.info = new FileInfo();
            JSONObject data = jsonRoot.getJSONObject("data");
            message.info.totalSize = data.getLong("totalSize");
            message.info.chunkTotal = data.getInt("chunkTotal");
            message.info.maxChunkSize = data.getInt("maxChunkSize");
            message.info.mimeType = data.getString("mimeType");
            message.info.oid = data.getString("oid");
            // A name that resolves outside the downloads folder throws JSONException here, so the
            // caller sees it as a failed parse.
            message.file = resolveInDownloads(downloads, message.info.oid);
        }
        message.sending = sending;


        return message;
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. The trailing separator
     * keeps a sibling such as "/data/dl2" from passing as a prefix match of "/data/dl". For
     * example, "../x" under "/data/dl" resolves to "/data/x" and is rejected. A null folder checks
     * against the current directory.
     */
    private static File resolveInDownloads(File downloads, String name) throws JSONException {
        File target = new File(downloads, name);
        try {
            String base = (downloads == null ? new File("") : downloads).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            if (!target.getCanonicalPath().startsWith(base)) {
                throw new JSONException("File name outside downloads folder: " + name);
            }
        } catch (IOException e) {
            // getCanonicalPath failures are turned into JSONException so callers of parse handle
            // one exception type.
            throw new JSONException("Cannot resolve file name: " + name);
        }
        return target;
    }

    /**
     * Returns null if the header cannot be serialized. The false flag marks the buffer as text,
     * not binary.
     */
    public DataChannel.Buffer toDataChannelBuffer(){
        JSONObject jsonRoot = new JSONObject();

        DataChannel.Buffer buffer = null;
        try {
            jsonRoot.put("type", mimeTypeDefault);
            jsonRoot.put("mimeType", mimeType);
            jsonRoot.put("data", info.toJson());

            String jsonPut = jsonRoot.toString();
            FileLogger.info("[SNAP]","JSON to put into data channel buffer:"+jsonPut);

            buffer = new DataChannel.Buffer(ByteBuffer.wrap(jsonPut.getBytes(Charset.defaultCharset())), false);
        } catch (JSONException e) {
            FileLogger.error("[SNAP]", "Failed to serialize to json object",e);
        }
        return buffer;
    }

    public DataChannel.Buffer getChunk(int index) {
        // An out-of-range index also drops the buffer, so later calls cannot return chunks. A
        // negative index passes this check and makes ByteBuffer.wrap throw
        // IndexOutOfBoundsException.
        if(index >= info.chunkTotal){

            FileLogger.error("[SNAP]","Index out of bounds. Chunk "+index+" >= chunkTotal "+info.chunkTotal);
            buffer = null;

            return null;
        }

        DataChannel.Buffer chunk = null;

        // Determine mmStart offset
        int mmStart = index * info.maxChunkSize ;
        int chunkLen = info.maxChunkSize;
        int total = buffer.capacity();
        // Only the final chunk is short. For example, with a total of 150000 and chunks of 64000,
        // index 2 starts at 128000, and 128000 + 64000 runs past 150000, so its length becomes
        // 150000 % 64000 = 22000.
        if( mmStart + chunkLen > total){
            chunkLen = total %  chunkLen ;
        }

        FileLogger.info("[SNAP]", "Start at position:"+mmStart +"\tChunk Size:"+chunkLen+"\tTotal:"+total);
        // ByteBuffer.wrap shares the backing array rather than copying it, and the true flag marks
        // the chunk as binary.
        chunk = new DataChannel.Buffer(ByteBuffer.wrap(buffer.array(), mmStart, chunkLen), true);

        // Once the chunk covering the last byte is returned, the buffer is released, and any later
        // call with an index below chunkTotal throws NullPointerException.
        if ( mmStart + chunkLen >= total) {
            FileLogger.info("[SNAP]", "Clear byte buffer since it's already sent");
            buffer = null;
        }

        return chunk;
    }

    public boolean getSending() {
        return sending;
    }

    public File getFile() {
        return file;
    }
}
