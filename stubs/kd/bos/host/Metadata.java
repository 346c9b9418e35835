// Stand-in for the platform's metadata store: reads a form's JSON file from src/main/resources/metadata.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class Metadata {
    /** The form's metadata, or an empty object for an entity that has no file. */
    public static JSONObject read(String formId) {
        try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + formId + ".json")) {
            return in == null ? new JSONObject() : JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
