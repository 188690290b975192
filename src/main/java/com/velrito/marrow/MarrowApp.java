/*
 * Application subclass adding no state or behavior to the platform base.
 */
package com.velrito.marrow;

import android.app.Application;

public class MarrowApp extends Application{

}
