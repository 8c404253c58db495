package com.motorola.android.locationproxy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The system service: joins the location process's socket to the SUPL data service.
 */
public class LocationProxyService extends Service {
    Supl mSupl;
    // Supl's registrants hold their handlers weakly, so the service keeps this one alive.
    SuplDataService mSuplDataService;

    @Override
    public void onCreate() {
        super.onCreate();
        mSupl = new Supl(this);
        mSuplDataService = new SuplDataService(mSupl);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
