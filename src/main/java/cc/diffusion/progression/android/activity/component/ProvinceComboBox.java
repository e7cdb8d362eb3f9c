/*
 * A combo box that lists Canadian provinces and territories and US regions from a fixed table.
 * Labels are in English when the locale language is "en" and in French otherwise. It converts
 * between display labels and two-letter region codes. setValue and setText show the label for a
 * code, getValue and getText return the code for the shown label, and text with no match passes
 * through unchanged. The activity locale is read again on each conversion.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import cc.diffusion.progression.android.activity.adapter.item.ProvinceSpinnerItem;

import java.util.ArrayList;
import java.util.List;

public class ProvinceComboBox extends ComboBox {

    /**
     * Column indexes into each four-element row: country code, region code, English label, French
     * label.
     */
    private static final int ISO_3166_REGIONS_COUNTRY_CODE = 0;
    public static final int ISO_3166_REGIONS_CODE = 1;
    public static final int ISO_3166_REGIONS_DISPLAY_EN = 2;
    public static final int ISO_3166_REGIONS_DISPLAY_FR = 3;

    /**
     * Lookups by code use only the second column, so "CA" resolves to California rather than to
     * the Canada country column.
     */
    public static final String[][] ISO_3166_REGIONS = {
            {"CA", "AB", "Alberta", "Alberta"},
            {"CA", "BC", "British Columbia", "Colombie-Britannique"},
            {"CA", "MB", "Manitoba", "Manitoba"},
            {"CA", "NB", "New Brunswick", "Nouveau-Brunswick"},
            {"CA", "NL", "Newfoundland", "Terre-Neuve"},
            {"CA", "NS", "Nova Scotia", "Nouvelle-Écosse"},
            {"CA", "NU", "Nunavut", "Nunavut"},
            {"CA", "ON", "Ontario", "Ontario"},
            {"CA", "PE", "Prince Edward Island", "Île-du-Prince-Édouard"},
            {"CA", "QC", "Quebec", "Québec"},
            {"CA", "SK", "Saskatchewan", "Saskatchewan"},
            {"CA", "NT", "Northwest Territories", "Territoires du Nord-Ouest"},
            {"CA", "YT", "Yukon Territory", "Territoire du Yukon"},
            {"US", "AK", "Alaska", "Alaska"},
            {"US", "AL", "Alabama", "Alabama"},
            {"US", "AR", "Arkansas", "Arkansas"},
            {"US", "AZ", "Arizona", "Arizona"},
            {"US", "CA", "California", "Californie"},
            {"US", "CO", "Colorado", "Colorado"},
            {"US", "CT", "Connecticut", "Connecticut"},
            {"US", "DE", "Delaware", "Delaware"},
            {"US", "FL", "Florida", "Floride"},
            {"US", "GA", "Georgia", "Géorgie"},
            {"US", "HI", "Hawaii", "Hawaii"},
            {"US", "IA", "Iowa", "Iowa"},
            {"US", "ID", "Idaho", "Idaho"},
            {"US", "IL", "Illinois", "Illinois"},
            {"US", "IN", "Indiana", "Indiana"},
            {"US", "KS", "Kansas", "Kansas"},
            {"US", "KY", "Kentucky", "Kentucky"},
            {"US", "LA", "Louisiana", "Louisiane"},
            {"US", "MA", "Massachusetts", "Massachusetts"},
            {"US", "MD", "Maryland", "Maryland"},
            {"US", "ME", "Maine", "Maine"},
            {"US", "MI", "Michigan", "Michigan"},
            {"US", "MN", "Minnesota", "Minnesota"},
            {"US", "MO", "Missouri", "Missouri"},
            {"US", "MS", "Mississippi", "Mississippi"},
            {"US", "MT", "Montana", "Montana"},
            {"US", "NC", "North Carolina", "Caroline du Nord"},
            {"US", "ND", "North Dakota", "Dakota du Nord"},
            {"US", "NE", "Nebraska", "Nebraska"},
            {"US", "NH", "New Hampshire", "New Hampshire"},
            {"US", "NJ", "New Jersey", "New Jerse"},
            {"US", "NM", "New Mexico", "Nouveau Mexique"},
            {"US", "NV", "Nevada", "Nevada"},
            {"US", "NY", "New York", "New York"},
            {"US", "OH", "Ohio", "Ohio"},
            {"US", "OK", "Oklahoma", "Oklahoma"},
            {"US", "OR", "Oregon", "Oregon"},
            {"US", "PA", "Pennsylvania", "Pennsylvanie"},
            {"US", "PR", "Puerto Rico", "Puerto Rico"},
            {"US", "RI", "Rhode Island", "Rhode Island"},
            {"US", "SC", "South Carolina", "Caroline du Sud"},
            {"US", "SD", "South Dakota", "Dakota du Sud"},
            {"US", "TN", "Tennessee", "Tennessee"},
            {"US", "TX", "Texas", "Texas"},
            {"US", "UT", "Utah", "Utah"},
            {"US", "VA", "Virginia", "Virginie"},
            {"US", "VI", "Virgin Islands", "Îles Vierges"},
            {"US", "VT", "Vermont", "Vermont"},
            {"US", "WA", "Washington", "Washington"},
            {"US", "DC", "Washington D.C.", "Washington D.C."},
            {"US", "WV", "West Virginia", "Virginie-Occidentale"},
            {"US", "WI", "Wisconsin", "Wisconsin"},
            {"US", "WY", "Wyoming", "Wyoming"}
    };

    /**
     * Cast to Activity in init and getLabelColumn, so the view must be created with an Activity
     * context.
     */
    private Context c;

    public ProvinceComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.c = context;
        this.init();
    }

    public ProvinceComboBox(Context context) {
        super(context);
        this.c = context;
        this.init();
    }

    public void init() {
        String language = ((Activity) c).getBaseContext().getResources().getConfiguration().locale
                .getLanguage();
        // Any language other than "en", such as "es", gets the French labels.
        int columnNumber = ISO_3166_REGIONS_DISPLAY_EN;
        if (!language.equalsIgnoreCase("en")) {
            columnNumber = ISO_3166_REGIONS_DISPLAY_FR;
        }

        // Builds one item per row in table order and shows the items with the platform's simple
        // spinner layout.
        List<ProvinceSpinnerItem> items = new ArrayList<ProvinceSpinnerItem>(ISO_3166_REGIONS.length);
        for (int i = 0; i < ISO_3166_REGIONS.length; i++) {
            items.add(new ProvinceSpinnerItem(ISO_3166_REGIONS[i][ISO_3166_REGIONS_COUNTRY_CODE],
                    ISO_3166_REGIONS[i][ISO_3166_REGIONS_CODE],
                    ISO_3166_REGIONS[i][columnNumber]));
        }
        this.setAdapter(
                new ArrayAdapter<ProvinceSpinnerItem>(c, android.R.layout.simple_spinner_item,
                        items));
    }

    /**
     * Matches the shown text against the current-locale labels, ignoring case; with a French
     * locale, "québec" returns "QC". An unmatched text is returned as is, including a label from
     * the other language, such as "Québec" under an English locale.
     */
    public String getValue() {
        String region = super.getText();
        for (int i = 0; i < ISO_3166_REGIONS.length; i++) {
            if (region.equalsIgnoreCase(ISO_3166_REGIONS[i][this.getLabelColumn()])) {
                // Index 1 is ISO_3166_REGIONS_CODE.
                return ISO_3166_REGIONS[i][1];
            }
        }
        return region;
    }

    /**
     * Maps a code to its label, ignoring case; "qc" under an English locale shows "Quebec". An
     * unknown value is displayed verbatim, and null clears the text.
     */
    public void setValue(String value) {
        if (value != null) {
            for (int i = 0; i < ISO_3166_REGIONS.length; i++) {
                if (value.equalsIgnoreCase(ISO_3166_REGIONS[i][1])) {
                    // Calls super.setText because this class's setText delegates back to setValue;
                    // calling it here would recurse.
                    super.setText(ISO_3166_REGIONS[i][this.getLabelColumn()]);
                    return;
                }
            }
            super.setText(value);
        } else {
            super.setText("");
        }
    }

    /**
     * Overriding getText and setText routes every caller through the code conversion.
     */
    @Override
    public String getText() {
        return this.getValue();
    }

    @Override
    public void setText(String text) {
        this.setValue(text);
    }

    /**
     * Repeats the column choice made in init, so lookups use the same column as the list as long
     * as the locale has not changed since init.
     */
    private int getLabelColumn() {
        String language = ((Activity) c).getBaseContext().getResources().getConfiguration().locale
                .getLanguage();
        int columnNumber = ISO_3166_REGIONS_DISPLAY_EN;
        if (!language.equalsIgnoreCase("en")) {
            columnNumber = ISO_3166_REGIONS_DISPLAY_FR;
        }
        return columnNumber;
    }
}
