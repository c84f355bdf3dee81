/*
 * Base activity that stores itself in the protected context field during onCreate, so subclasses
 * can use context only after calling super.onCreate.
 */
package io.dcloud.uniplugin.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * 界面基类，context 即界面本身
 */
public class XActivity extends Activity {
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }
}
