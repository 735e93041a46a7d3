/*
 * Lets the user pick a location by tapping a map and returns its coordinates to the caller. The
 * map loads asynchronously; once ready it is centered on the "latitude" and "longitude" extras,
 * and a tap sets RESULT_OK with the tapped coordinates under the same keys and closes the
 * activity.
 */
package org.ralderel.rainpaper.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.ralderel.rainpaper.R;

public class LocationPickActivity extends AppCompatActivity implements OnMapReadyCallback {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_pick);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Without the fragment the map never loads and the activity stays open without a result.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        final Intent intent = getIntent();
        // Missing extras fall back to the built-in default coordinates.
        if (intent != null) {
            // Set initial location by intent
            LatLng startupLatLng = new LatLng(
                    intent.getDoubleExtra("latitude", 40.73),
                    intent.getDoubleExtra("longitude", -73.93));
            map.moveCamera(CameraUpdateFactory.newLatLng(startupLatLng));
        }

        map.setOnMapClickListener(latLng -> {
            Intent result = new Intent();
            result.putExtra("latitude", latLng.latitude);
            result.putExtra("longitude", latLng.longitude);
            setResult(RESULT_OK, result);

            finish();
        });
    }
}
