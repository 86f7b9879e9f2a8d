package com.lanviza.http;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of one POST. With no file part it is sent as a URL-encoded form; a file part (the
 * feedback screenshot, a PNG) makes it multipart.
 */
public class RequestParams {
    private final List<NameValuePair> fields = new ArrayList<NameValuePair>();
    private final Map<String, InputStream> files = new LinkedHashMap<String, InputStream>();

    /**
     * A null value is left out.
     */
    public void put(String name, String value) {
        if (value != null) {
            fields.add(new BasicNameValuePair(name, value));
        }
    }

    public void put(String name, InputStream file) {
        files.put(name, file);
    }

    public HttpEntity toEntity() {
        if (files.isEmpty()) {
            return new UrlEncodedFormEntity(fields, StandardCharsets.UTF_8);
        }
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
        for (NameValuePair field : fields) {
            builder.addTextBody(field.getName(), field.getValue(), text);
        }
        for (Map.Entry<String, InputStream> file : files.entrySet()) {
            builder.addBinaryBody(file.getKey(), file.getValue(), ContentType.create("image/png"), file.getKey() + ".png");
        }
        return builder.build();
    }
}
