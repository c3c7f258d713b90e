// Stand-in for android.net.http.AndroidHttpClient, which left the Android SDK in API 23 and is not
// in android-all 15. Only getCompressedEntity is here: it gzips request bodies of at least
// MIN_GZIP_SIZE bytes (marked Content-Encoding: gzip) and sends smaller ones as they are.
package android.net.http;

import android.content.ContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public final class AndroidHttpClient {
    /** Bodies shorter than this are not worth compressing. */
    public static final int MIN_GZIP_SIZE = 256;

    private AndroidHttpClient() {
    }

    /**
     * The resolver is accepted for the platform's signature; the threshold here is fixed.
     */
    public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver) throws IOException {
        if (data.length < MIN_GZIP_SIZE) {
            return new ByteArrayEntity(data);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(data);
        }
        ByteArrayEntity entity = new ByteArrayEntity(bytes.toByteArray());
        entity.setContentEncoding("gzip");
        return entity;
    }
}
