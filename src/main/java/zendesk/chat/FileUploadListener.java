/*
 * Receives upload progress. FileUploader calls it only once, after the send succeeds, passing the
 * file length as both values.
 */
package zendesk.chat;

public interface FileUploadListener {

    void onProgress(long bytesUploaded, long contentLength);
}
