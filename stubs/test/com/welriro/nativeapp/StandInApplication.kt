// Stands in for the device the app runs on, as far as Robolectric lacks it: installs the keystore stand-in
// (robolectric.properties names this class as every test's application).
package com.welriro.nativeapp

import android.app.Application

class StandInApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        StandInKeyStore.install()
    }
}
