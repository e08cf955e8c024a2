/*
 * Stand-in for Flutter's ActivityPluginBinding.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Flutter's binding also offers lifecycle and listener methods; this stub declares only
 * getActivity.
 */
public interface ActivityPluginBinding {
    @NonNull
    Activity getActivity();
}
