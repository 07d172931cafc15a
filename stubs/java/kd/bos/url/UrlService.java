// Stand-in for the host platform: addresses of stored files.
package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlService {

    /**
     * The base URL from the setting kd.attachment.url followed by the URL-encoded file id.
     */
    public static String getAttachmentFullUrl(String fileId) {
        return System.getProperty("kd.attachment.url", "http://localhost:8080/attachment/")
                + URLEncoder.encode(fileId, StandardCharsets.UTF_8);
    }
}
