/*
 * Opens a Street View panorama at the latitude and longitude passed in the launching intent's
 * "lat" and "lng" extras. The up button closes the activity.
 */
package tw.talmelio.gprs.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import tw.talmelio.gprs.old.R;

public class StreetViewPanoramaBasicDemoActivity extends FragmentActivity {

    /**
     * Static, so the value survives across instances, but onCreate overwrites it from the intent
     * before it is used.
     */
    private static LatLng position  = new LatLng(-33.87365, 151.20689);
    private StreetViewPanorama svp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The intent must carry extras. A missing "lat" or "lng" reads as 0.0 through
        // Bundle.getDouble.
        position  = new LatLng(getIntent().getExtras().getDouble("lat"),getIntent().getExtras().getDouble("lng"));
        
        ActionBar abar = getActionBar();
        abar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayUseLogoEnabled(false);
        abar.setDisplayShowTitleEnabled(true);
        abar.setDisplayShowHomeEnabled(false);
        abar.setTitle("返回");
        abar.show();  
        
        // The layout must be set before the panorama fragment can be found by id.
        setContentView(R.layout.street_view_panorama_basic_demo);
        setUpStreetViewPanoramaIfNeeded(savedInstanceState);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
		return super.onOptionsItemSelected(item);
	}

	private void setUpStreetViewPanoramaIfNeeded(Bundle savedInstanceState) {
        // The panorama is looked up only once per activity instance.
        if (svp == null) {
            svp = ((SupportStreetViewPanoramaFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.streetviewpanorama))
                    .getStreetViewPanorama();
            // The position is applied only on a fresh start. After a restore, the panorama keeps
            // its saved state, and a null panorama is skipped.
            if (svp != null && savedInstanceState == null) {
                svp.setPosition(position);
            }
        }
    }
}
