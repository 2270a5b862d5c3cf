/*
 * A single call to PayloadEncoder.encodeString; the path is not normalised here, so callers must
 * pass it exactly as listed.
 */
package app.library;

/**
 * Names a photo or video for an upload. It is the relative path exactly as GetPhotosToUpload /
 * GetVideosToUpload listed it ('/' separators), as a length-prefixed UTF-8 string, so the host can
 * match the upload to the list entry.
 */
public class RemotePath {
    public static byte[] encode(String relativePath) {
        return PayloadEncoder.encodeString(relativePath);
    }
}
