// Stand-in for the push messaging service's Application base class, which is not rebuilt here:
// it receives no messages and only lets the app's Application start.
package com.pritarex.canarybirdsounds;

import android.app.Application;

public class AirBopApplication extends Application
{
}
