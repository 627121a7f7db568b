package com.vellano.g.ade.offline;

import android.app.Application;

/**
 * Stand-in for the AirBop push-messaging SDK's Application base class. The SDK is not part of this
 * build, so this is a plain Application and no push registration takes place.
 */
public class AirBopApplication extends Application {
}
