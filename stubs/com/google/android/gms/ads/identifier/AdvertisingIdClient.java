// Stand-in for Google Play services' advertising id (a device / ad service, not served as a jar):
// without the package com.google.android.gms it throws; with it, an id made once and then kept.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        int result = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS)
            throw new GooglePlayServicesNotAvailableException(result);
        SharedPreferences sp = context.getSharedPreferences("gms_advertising_id", Context.MODE_PRIVATE);
        String id = sp.getString("id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("id", id).apply();
        }
        return new Info(id);
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
