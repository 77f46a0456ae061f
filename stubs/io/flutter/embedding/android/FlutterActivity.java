/*
 * Stand-in for the Flutter embedding's FlutterActivity: not the real Flutter embedding. A plain
 * Android activity that hosts the (stand-in) engine.
 */
package io.flutter.embedding.android;

import android.app.Activity;

/**
 * Empty here, whereas the real FlutterActivity starts a Flutter engine and shows its view.
 */
public class FlutterActivity extends Activity {}
