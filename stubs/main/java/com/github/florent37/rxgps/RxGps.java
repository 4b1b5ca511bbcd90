// Small working replacement of RxGps (com.github.florent37), written from the app's calls
// (SelectCarActivity), not from the library's source. It works over the platform's
// LocationManager and Geocoder instead of Google Play services.
package com.github.florent37.rxgps;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * Location and reverse geocoding as Rx streams.
 */
public class RxGps {

    private final Activity mActivity;

    public RxGps(Activity activity) {
        mActivity = activity;
    }

    /**
     * Emits one location and completes. The last known location of an enabled provider (network
     * first, as it costs less power than gps) is emitted at once; without one, a single update is
     * requested from each enabled provider on the main looper and the first to come is emitted.
     * Errors with {@link NoProviderEnabledException} when neither provider is enabled, and with
     * SecurityException when location permission is missing. Disposing stops the updates.
     */
    public Observable<Location> locationBalancedPowerAcuracy() {
        return Observable.create(emitter -> {
            LocationManager locationManager =
                    (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = new ArrayList<>();
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    providers.add(provider);
                }
            }
            if (providers.isEmpty()) {
                emitter.onError(new NoProviderEnabledException());
                return;
            }
            for (String provider : providers) {
                Location lastKnown = locationManager.getLastKnownLocation(provider);
                if (lastKnown != null) {
                    emitter.onNext(lastKnown);
                    emitter.onComplete();
                    return;
                }
            }
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // The first provider to answer wins; the others are no longer needed.
                    locationManager.removeUpdates(this);
                    emitter.onNext(location);
                    emitter.onComplete();
                }

                // The three below are abstract before API 30 (minSdk is 21), so they are
                // implemented; a provider turned off just leaves the others to answer.
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            emitter.setCancellable(() -> locationManager.removeUpdates(listener));
            for (String provider : providers) {
                locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
            }
        });
    }

    /**
     * Emits the first address Geocoder finds for the location, or completes empty when it finds
     * none. Errors with the Geocoder's IOException (e.g. no network) or IllegalStateException
     * when no geocoder is present. Runs on the io scheduler, since the lookup blocks on the network.
     */
    public Maybe<Address> geocoding(Location location) {
        return Maybe.<Address>create(emitter -> {
            if (!Geocoder.isPresent()) {
                emitter.onError(new IllegalStateException("No geocoder present"));
                return;
            }
            Geocoder geocoder = new Geocoder(mActivity, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                emitter.onSuccess(addresses.get(0));
            } else {
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Neither the network nor the gps provider is enabled, so no location can come.
     */
    public static class NoProviderEnabledException extends Exception {
        public NoProviderEnabledException() {
            super("No location provider enabled");
        }
    }
}
