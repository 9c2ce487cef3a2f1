/*
 * Runs the spot map: a Google sign-in, cached or fresh, leads to createMap, and the map's async
 * onMapReady callback styles it, restores the saved camera and brush, starts tracking and calls
 * initMap. initMap builds one cluster manager per FishData group, plus the personal and cloud
 * collections; the cloud collection takes the account's ID token, so the account must be set
 * first. A long click checks on a marker-free snapshot that the point looks like water before a
 * new record goes to the cloud collection. createMarkerAt and removeMarker put common spots into
 * cluster managers and others into per-group marker maps. Visibility is controlled per group and
 * by one common toggle. The camera and brush persist in the default SharedPreferences.
 */
package com.dorratec.codmap;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.collections.MarkerManager;

import java.util.HashMap;
import java.util.concurrent.Callable;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback,
        GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraIdleListener {
    private static final String TAG = "MapsActivity";
    private static final int DEFAULT_ZOOM = 15;
    /**
     * Must equal the request code LocationServicer uses in SummonPermission, because
     * onRequestPermissionsResult matches on it.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    public Helper helper;
    public int APP_VERSION;
    UILayout ui;
    public LocationServicer locServices;
    public CloudCollection cloud;
    public PersonalCollection personal;
    public CClock cClock;
    GoogleSignInClient mGoogleSignInClient;
    /**
     * ShowingCommon toggles all cluster-managed markers; MapEnabled gates cluster clicks and
     * gestures and is set through SetMapActive.
     */
    public boolean ShowingCommon = true, MapEnabled;
    public GoogleMap mMap;
    /**
     * Index of the active marker group, used as the type of new records; saved under fish_brush
     * and used as an array index, so it must stay below FishData.TypesOfFish.
     */
    public long fishBrush = 1;
    public GoogleSignInAccount account;
    /**
     * One flag per group; SetFilters replaces the whole array with the caller's array rather than
     * copying it.
     */
    public boolean[] VisibilityFilter;
    /**
     * Request code for the sign-in activity, checked in onActivityResult.
     */
    final int RC_SIGN_IN = 1001;

    private Marker currentLocationMarker;
    /**
     * Per group, holds non-common markers keyed by their data so that removeMarker can find and
     * remove them.
     */
    private HashMap<FishData, Marker>[] personalMarkers;
    /**
     * One cluster manager per group, all sharing markerManager so a single marker-click listener
     * serves every collection.
     */
    private ClusterManager[] clusterManagers;
    private final LatLng defaultLocation = new LatLng(-33.8523341, 151.2106085);
    MarkerManager markerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Helper(this);
        try {
            // On failure APP_VERSION keeps its default of 0.
            APP_VERSION = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        cClock = new CClock();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) { actionBar.hide(); }
        setContentView(R.layout.activity_maps);
        // The ID token requested here is handed to CloudCollection later, in initMap.
        mGoogleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build());

        findViewById(R.id.button_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });

        ui = findViewById(R.id.uiLayout);
        ui.Init(getBaseContext(),this);

        // Location fixes are forwarded to locationChanged; status events get an empty handler.
        locServices = new LocationServicer(new LocationServicer.LocationStatusEvent() {
            @Override
            public void onLocationChange(Location location) {
                locationChanged(location);
            }

            @Override
            public void onStatusChange(boolean active) {

            }
        },this);
    }

    @Nullable
    @Override
    public View onCreateView(String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        try {
            return super.onCreateView(name, context, attrs);
        } catch (Exception e) {
            Log.e(TAG, "onCreateView", e);
            // Logs the failure with the view name and rethrows it, so inflation errors still reach
            // the caller.
            throw e;
        }
    }

    /**
     * Each call adds a new map fragment to map_container; onMapReady runs later, once the map is
     * ready.
     */
    void createMap() {
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        mapFragment.getMapAsync(this);
        getSupportFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // With a cached account, the map is built once without showing the sign-in screen. A later
        // start keeps that map and only restarts the tracking that onPause stopped.
        if (account != null && this.account == null) {
            loginAs(account, false);
        } else if (mMap != null && locServices.permissionCheck(this.getBaseContext()) && !locServices.enabled) {
            locServices.Enable(this);
        }
        // Recorded after the check, so the branch above compares the cached account with the one
        // from the previous start or sign-in.
        this.account = account;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remove the current location marker.
        if (mMap != null && currentLocationMarker != null) {
            // Nulled so that locationChanged creates a fresh marker on the next fix.
            currentLocationMarker.remove();
            currentLocationMarker = null;
        }

        // Tracking stops on pause. onResume does not restart it. Only onMapReady, onStart after a
        // stop, MoveCameraToLocation or a permission grant do.
        if (locServices.enabled) {
            locServices.Disable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // Parses the result even when sign-in failed or was cancelled; handleSignInResult
            // turns failures into a message.
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException for a failed sign-in, which is shown as a toast with
            // its status code.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            loginAs(account, true);
        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            PopUpMessage(R.string.error_google_signin, Integer.toString(e.getStatusCode()));
        }
    }

    void loginAs(GoogleSignInAccount account, boolean usr) {
        // Set before createMap, because initMap, reached through onMapReady, reads this account's
        // ID token.
        this.account = account;
        createMap();
        PopUpMessage(R.string.message_login_successful, account.getEmail());
    }

    @Override
    public void onMapReady(GoogleMap map) {
        AdView adBanner = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        AdSize adSize = adBanner.getAdSize();
        String adUnitId = adBanner.getAdUnitId();
        // Loads a banner ad into the layout's ad view each time the map becomes ready.
        adBanner.loadAd(adRequest);

        int height = AdSize.BANNER.getHeight();

        mMap = map;

        try {
            // Customize the styling of the base map using a JSON object defined
            // in a raw resource file.
            boolean success = mMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(this, R.raw.gmaps_style));

            // A false return is only logged; the map keeps its default styling.
            if (!success) {
                Log.e(TAG, "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Can't find style. Error: ", e);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Only the longitude key is checked, because onCameraIdle writes latitude, longitude and
        // zoom together.
        if (preferences.contains("default_lng")) {
            LatLng latLng = new LatLng(
                    Double.parseDouble(preferences.getString("default_lat", "33.86")),
                    Double.parseDouble(preferences.getString("default_lng", "69.47")));
            // Zoom falls back to 0 when the key is absent.
            float zoom = preferences.getFloat("default_zoom", 0.0f);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
        }
        if (preferences.contains("fish_brush")) {
            fishBrush = preferences.getLong("fish_brush", 1);
        }

        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setOnMapClickListener(this);
        mMap.setOnMapLongClickListener(this);
        mMap.setOnCameraIdleListener(this);

        // Tracking starts here only if permission was granted earlier; otherwise it waits for
        // MoveCameraToLocation to ask for it.
        if (locServices.permissionCheck(this.getBaseContext()) && !locServices.enabled) {
            locServices.Enable(this);
        }

        // Must run after mMap is set, because the marker manager and every cluster manager are
        // bound to it.
        initMap();
        SetMapActive(true);
    }

    void initMap() {
        // The arrays are rebuilt on each call, so any earlier managers are no longer referenced
        // here.
        personalMarkers = new HashMap[FishData.TypesOfFish];
        VisibilityFilter = new boolean[FishData.TypesOfFish];
        clusterManagers = new ClusterManager[FishData.TypesOfFish];
        markerManager = new MarkerManager(mMap);
        // The marker manager passes each marker click on to the collection that owns the marker.
        mMap.setOnMarkerClickListener(this.markerManager);

        for (int i = 0; i < FishData.TypesOfFish; i ++) {
            VisibilityFilter[i] = true;
            personalMarkers[i] = new HashMap<FishData, Marker>();
            clusterManagers[i] = new ClusterManager(getBaseContext(), mMap, markerManager);
            clusterManagers[i].setRenderer(new FClusterRenderer(getBaseContext(), getResources(), mMap, clusterManagers[i],i));

            clusterManagers[i].setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener() {
                @Override public boolean onClusterItemClick(ClusterItem item) {
                    FishData fishData = (FishData) item;

                    // While the map is inactive, returning true consumes the click, so the camera
                    // stays put and no record is queued.
                    if (!MapEnabled) { return true; }

                    if (ui.SelectedRecord != null) {
                        ui.HideMarkerControls();
                    }

                    // Hands the tapped spot's record to the cloud collection.
                    cloud.QueRecordInterface(fishData.ToDBRecord());
                    // return false to leave map move to center
                    return false;
                }
            });
        }

        personal = new PersonalCollection(getBaseContext(), this);
        String token = account.getIdToken();
        // Built after the personal collection because it takes personal.Spots.
        cloud = new CloudCollection(token, this, personal.Spots);
        // Applies the restored brush, which forces that group's filter on and pushes all filters
        // to the map.
        SetActiveBrush(fishBrush);
        SetFilters(VisibilityFilter);

        ui.SuccessfulLogin();
    }

    public void SetMapActive(boolean value) {
        MapEnabled = value;
        mMap.getUiSettings().setAllGesturesEnabled(value);
    }

    /**
     * Example: val 2 sets filter 2 to visible, highlights brush button 2, reapplies every filter
     * and saves 2 under fish_brush.
     */
    public void SetActiveBrush(long val) {
        fishBrush = val;
        VisibilityFilter[(int) val] = true;
        ui.BrushButtonHighlight((int)fishBrush);
        SetFilters(VisibilityFilter);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        editor.putLong("fish_brush", fishBrush);
        editor.apply();
    }

    /**
     * SetFilter writes back into the same array it iterates over, so each element keeps its value.
     */
    public void SetFilters(boolean[] flags) {
        VisibilityFilter = flags;
        for (int i = 0; i < VisibilityFilter.length; i++) {
            SetFilter(i, VisibilityFilter[i]);
        }
    }

    public void SetFilter(int index, boolean state) {
        // Indexes at or beyond the array length are ignored.
        if (VisibilityFilter.length > index) {
            VisibilityFilter[index] = state;
            ui.FilterButtonHighlight(index, VisibilityFilter[index]);

            // Acts on both the cluster icons and the single markers of that group; markers in
            // personalMarkers are not touched.
            if (VisibilityFilter[index]) {
                clusterManagers[index].getClusterMarkerCollection().showAll();
                clusterManagers[index].getMarkerCollection().showAll();
            } else {
                clusterManagers[index].getClusterMarkerCollection().hideAll();
                clusterManagers[index].getMarkerCollection().hideAll();
            }
        }
    }

    public void SetShowCommon(boolean val) {
        // Does nothing when the value is unchanged. Turning common markers back on shows every
        // group, whatever VisibilityFilter says.
        if (ShowingCommon != val) {
            ShowingCommon = val;
            for (int i = 0; i < clusterManagers.length; i++) {
                if (ShowingCommon) {
                    clusterManagers[i].getClusterMarkerCollection().showAll();
                    clusterManagers[i].getMarkerCollection().showAll();
                } else {
                    clusterManagers[i].getClusterMarkerCollection().hideAll();
                    clusterManagers[i].getMarkerCollection().hideAll();
                }
            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (ui.SelectedRecord != null) {
            ui.HideMarkerControls();
        }
    }

    // Decides whether a point is water by the hue of its pixel on a map snapshot taken with markers hidden
    void isWater(LatLng point, Callable<Void> success, Callable<Void> fail) {

        // Markers are hidden so that none covers the pixel under the point in the snapshot.
        for (int i = 0; i < clusterManagers.length; i++) {
            clusterManagers[i].getClusterMarkerCollection().hideAll();
            clusterManagers[i].getMarkerCollection().hideAll();
        }

        GoogleMap.SnapshotReadyCallback snapshotReadyCallback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {

                // Markers come back through the filters, so filtered-out groups stay hidden, and
                // with ShowingCommon false all stay hidden.
                if (ShowingCommon) {
                    SetFilters(VisibilityFilter);
                }

                // Converts the tapped coordinates to the pixel position in the snapshot.
                Point screenPoint = mMap.getProjection().toScreenLocation(point);

                // For a point off screen, or on the first row or column, neither callback runs.
                if (screenPoint.x > 0 && screenPoint.x < snapshot.getWidth() && screenPoint.y > 0 && screenPoint.y < snapshot.getHeight()) {
                    int pixel = snapshot.getPixel(screenPoint.x, screenPoint.y);
                    float hsv[] = new float[3];
                    Color.colorToHSV(pixel, hsv);

                    // Example: a pixel with hue 200 degrees and saturation 0.5 counts as water;
                    // hue 120, or saturation 0.1, does not.
                    boolean water = hsv[0] < 245 && hsv[0] > 163 && hsv[1] > 0.2;
                    if (water) {
                        try {
                            success.call();
                        } catch (Exception e) { e.printStackTrace(); }
                    } else {
                        try {
                            fail.call();
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                }
            }
        };
        // The callback runs later, once the map has rendered the snapshot.
        mMap.snapshot(snapshotReadyCallback);
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        findViewById(android.R.id.content).getRootView().playSoundEffect(SoundEffectConstants.CLICK);
        isWater(latLng, () -> {
            // The new record uses the tapped coordinates, the active brush and the current
            // timestamp.
            FishDBRecord dbRecord = new FishDBRecord(latLng.latitude, latLng.longitude, fishBrush, cClock.GetTimestampFULL());
            cloud.AddData(dbRecord);
            return null;
        }, () -> {
            PopUpMessage(R.string.error_invalid_location);
            return null;
        });
        // Runs at once, before the snapshot callback has decided whether the point is water.
        if (ui.SelectedRecord != null) {
            ui.HideMarkerControls();
        }

    }

    @Override
    public void onCameraIdle() {
        // Clusters are recomputed only while the map is active, but the camera position is saved
        // on every idle.
        if (MapEnabled) {
            for (int i = 0; i < clusterManagers.length; i++) {
                clusterManagers[i].onCameraIdle();
            }
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        LatLng pos = mMap.getCameraPosition().target;
        float zoom = mMap.getCameraPosition().zoom;

        // Stored as strings because SharedPreferences has no double type; onMapReady parses them
        // back.
        editor.putString("default_lat", Double.toString(pos.latitude));
        editor.putString("default_lng", Double.toString(pos.longitude));
        editor.putFloat("default_zoom", zoom);
        editor.apply();
    }

    /**
     * Common spots join their group's cluster manager and are reclustered; others become plain
     * markers with the private icon, tagged with their data.
     */
    public void createMarkerAt(FishData marker) {
        if (marker.OType == FishData.OwnershipType.common) {
            clusterManagers[marker.FTypeGroup()].addItem(marker);
            clusterManagers[marker.FTypeGroup()].cluster();
        } else {
            MarkerOptions options = new MarkerOptions().
                    position(marker.position).
                    title(marker.position.toString());
            Marker priv = mMap.addMarker(options);
            priv.setTag(marker);
            priv.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_private));
            // Keyed by the data object, so removeMarker needs an equal FishData to find this
            // marker.
            personalMarkers[marker.FTypeGroup()].put(marker, priv);
        }
    }

    public void removeMarker(FishData marker) {
        if (marker.OType == FishData.OwnershipType.common) {
            clusterManagers[marker.FTypeGroup()].removeItem(marker);
            clusterManagers[marker.FTypeGroup()].cluster();
        } else {
            // Personal markers that were never added are ignored.
            if (personalMarkers[marker.FTypeGroup()].containsKey(marker)) {
                personalMarkers[marker.FTypeGroup()].get(marker).remove();
                personalMarkers[marker.FTypeGroup()].remove(marker);
            }
        }
    }

    /**
     * Each call moves one step: ask for permission, then start tracking, and only once tracking is
     * on and a fix exists, animate the camera there. With no fix yet, nothing happens.
     */
    public void MoveCameraToLocation() {
        if (!locServices.permissionCheck(getBaseContext())) {
            locServices.SummonPermission(this);
        } else if (!locServices.enabled) {
            locServices.Enable(this);
        } else if (locServices.LastKnownLocation != null) {
            LatLng latLng = new LatLng(
                    locServices.LastKnownLocation.getLatitude(),
                    locServices.LastKnownLocation.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    void locationChanged(Location location) {
        // Update current location marker
        if (mMap != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Created on the first fix after start or after onPause removed it; later fixes only
            // move it.
            if (currentLocationMarker == null) {
                MarkerOptions options = new MarkerOptions().
                        position(latLng).
                        title("Current location:" + latLng.toString());
                currentLocationMarker = mMap.addMarker(options);
                currentLocationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
            }
            currentLocationMarker.setPosition(latLng);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant starts tracking directly; a refusal or cancelled request leaves it
                    // off.
                    locServices.Enable(this);
                }
            }
        }
    }

    private void updateLocationUI() {
    }
    public void PopUpMessage(String text) {
        Context context = getBaseContext();

        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }
    public void PopUpMessage(int idsText) {
        String msg = getString(idsText);
        if (msg != null) {
            PopUpMessage(getString(idsText));
        } else {
            PopUpMessage(getString(R.string.error_unknown_error));
        }
    }
    /**
     * Joins the resource text and the comment with a colon, as for a sign-in error followed by its
     * status code.
     */
    public void PopUpMessage(int idsText, String comment) {
        String msg = getString(idsText);
        if (msg != null) {
            msg = getString(idsText) + ":";
        } else {
            msg = getString(R.string.error_unknown_error) + ":";
        }

        msg += comment;

        PopUpMessage(msg);
    }
    /**
     * With fullRestart, signs out of the cloud collection and the Google client before
     * relaunching; otherwise the sign-in is kept.
     */
    public void RestartActivity(boolean fullRestart) {
        if (fullRestart) {
            if (cloud != null) {
                cloud.Signout();
            }
            if (mGoogleSignInClient != null) {
                mGoogleSignInClient.signOut();
            }
        }

        Intent intent = getIntent();
        // Finishing and then starting the same intent recreates the activity, with a new map and
        // new managers.
        finish();
        startActivity(intent);
    }

}
