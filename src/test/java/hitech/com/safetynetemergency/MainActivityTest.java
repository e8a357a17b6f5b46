package hitech.com.safetynetemergency;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.AddressGeocoder.class)
public class MainActivityTest extends AppTestSupport {

    /** The phone's geocoder: every position is on one street. */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Av. Madero 100, Aguascalientes, 20000");
            address.setLocality("Aguascalientes");
            address.setPostalCode("20000");
            return Collections.singletonList(address);
        }
    }

    static Location locate(MainActivity main, double latitude, double longitude) {
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(lm.getBestProvider(new Criteria(), false));
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(lm).simulateLocation(location);
        return location;
    }

    @Test
    public void startShowsButtonsLabelsAndAddress() {
        MainActivity main = startMain();

        assertEquals(View.GONE, main.lblRegistration.getVisibility());
        for (int i = 0; i < 7; i++) {
            assertEquals(View.VISIBLE, main.buttons[i].getVisibility());
            assertEquals(main.getString(hitech.com.safetynetemergency.Config.buttons[i].labelStringResource), main.buttonLabels[i].getText().toString());
            assertEquals(View.VISIBLE, main.buttonLabels[i].getVisibility());
        }

        locate(main, 21.88, -102.29);
        waitFor(() -> main.lblInfo.getText().toString().equals("Av. Madero 100\nAguascalientes 20000"));
        assertEquals(21.88, CallInformation.latitude, 1e-9);
    }
}
