package io.dcloud.feature.uniapp;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the uni-app host's page instance (the host runtime is not served by any registry).
 * It holds the Context it was made with and hands each global event on to the page: it logs the
 * event as JSON and keeps it in {@link #events}, where the host (the example, the tests) reads it.
 */
public class UniSDKInstance {
    private final Context context;
    /** Every event fired, in order, each as {"event": name, "data": data}. */
    public final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Unlike the host, which delivers the event to the page's script listeners, this only records
     * and logs it.
     */
    public void fireGlobalEventCallback(String event, Map<String, Object> data) {
        Map<String, Object> fired = new LinkedHashMap<>();
        fired.put("event", event);
        fired.put("data", data);
        events.add(fired);
        Log.i("UniSDKInstance", JSON.toJSONString(fired));
    }
}
