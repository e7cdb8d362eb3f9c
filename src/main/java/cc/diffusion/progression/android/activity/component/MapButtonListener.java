/*
 * On click, opens the stored address in a maps app through a geo: URI. If no app handles that URI,
 * it tries a web map URL instead. The address position is used when it has one; otherwise the
 * address text, flattened to a single line, becomes the query.
 */
package cc.diffusion.progression.android.activity.component;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.ws.mobile.base.Address;

/**
 * An on-click listener that will open an Address in an external Maps application
 */
public class MapButtonListener implements View.OnClickListener {

    private Address address;
    private ProgressionActivity activity;

    public MapButtonListener(ProgressionActivity activity, Address address) {
        this.address = address;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        String data;

        if (address.getPosition() != null) {
            // Centers on the coordinates and labels the pin with the address text in parentheses;
            // for example, 45.5,-73.6 gives "geo:45.5,-73.6?q=45.5,-73.6(text)&z=15", where z is
            // the zoom level.
            data = "geo:" + address.getPosition().getLatitude() + "," + address.getPosition()
                                .getLongitude() +
                    "?q=" + address.getPosition().getLatitude() + "," +
                    address.getPosition().getLongitude() + "(" +
                    address.toString().replaceAll("\n", " ") + ")&z=15";
        } else {
            // geo:0,0 with a q parameter asks the maps app to search for the address text.
            // Newlines become spaces to keep the query on one line.
            data = "geo:0,0?q=" + address.toString().replaceAll("\n", " ") + "&z=15";
        }

        try {

            Uri uri = Uri.parse(data);
            Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(myIntent);

        } catch (ActivityNotFoundException e) {

            // No app handles geo: URIs, fall back to the web map
            if (address.getPosition() != null) {
                data = "http://www.google.com/maps?q=" + address.getPosition().getLatitude() + "," +
                        address.getPosition()
                                .getLongitude() + "&z=15";
            } else {
                // Here newlines become commas, so the parts of the address stay separated in the
                // web search.
                data =
                        "http://www.google.com/maps?q=" + address.toString().replaceAll("\n", ",") +
                                "&ie=UTF8&z=15";
            }

            try {

                Uri uri = Uri.parse(data);
                Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(myIntent);
            } catch (ActivityNotFoundException e2) {

            }

            // Runs whenever the geo: intent failed, whether or not the web fallback then started.
            Toast.makeText(activity, R.string.noGoogleMap, Toast.LENGTH_LONG).show();

        }
    }

}
