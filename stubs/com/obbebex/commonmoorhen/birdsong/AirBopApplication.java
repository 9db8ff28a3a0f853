/*
 * Stand-in for the push-notification service's application base. The push service is not
 * rebuilt: this is a plain Application.
 */
package com.obbebex.commonmoorhen.birdsong;

import android.app.Application;

public class AirBopApplication extends Application
{
}
