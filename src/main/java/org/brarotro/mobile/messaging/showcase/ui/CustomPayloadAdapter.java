/*
 * Turns the top-level entries of a JSON object into "key : value" rows for a simple text list, and
 * a null object gives an empty list. Rows follow the object's key iteration order, and nested
 * values appear in their string form.
 */
package org.brarotro.mobile.messaging.showcase.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.brarotro.mobile.messaging.showcase.R;
import org.json.JSONObject;

public class CustomPayloadAdapter extends ArrayAdapter<String> {

    public CustomPayloadAdapter(@NonNull Context context, @Nullable JSONObject data) {
        super(context, R.layout.list_item_custom_payload, R.id.tv_custom_payload_text, buildPayloadList(data));
    }

    private static List<String> buildPayloadList(@Nullable JSONObject data) {
        if (data == null) {
            return new ArrayList<>();
        }

        List<String> result = new ArrayList<>();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.add(key + " : " + data.opt(key));
        }
        return result;
    }
}
