/*
 * Provides a country picker built on ComboBox. A static table holds every ISO 3166 country code
 * with its US English and Canadian French names. The list shows the names in the language of the
 * activity's locale, with Canada and the United States first and the rest sorted by name, ignoring
 * case. getText and setText are overridden to work with country codes and convert to and from the
 * displayed name.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import cc.diffusion.progression.android.activity.adapter.item.SpinnerSimpleItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryComboBox extends ComboBox {
    /**
     * Each row holds the code, the English name and the French name, indexed by the constants
     * below.
     */
    public final static String[][] ISO_3166_COUNTRIES;

    public final static int ISO_3166_COUNTRIES_CODE = 0;
    public final static int ISO_3166_COUNTRIES_DISPLAY_EN = 1;
    public final static int ISO_3166_COUNTRIES_DISPLAY_FR = 2;

    private Context context;

    static {
        String[] countries = Locale.getISOCountries();
        Locale fr = new Locale("fr", "CA");
        Locale en = new Locale("en", "US");

        ISO_3166_COUNTRIES = new String[countries.length][3];
        Locale locale;
        for (int i = 0; i < countries.length; i++) {
            ISO_3166_COUNTRIES[i][0] = countries[i];

            // A locale with an empty language and only the country lets getDisplayCountry give the
            // country's name in the target language.
            locale = new Locale("", countries[i]);
            ISO_3166_COUNTRIES[i][1] = locale.getDisplayCountry(en);
            ISO_3166_COUNTRIES[i][2] = locale.getDisplayCountry(fr);
        }
    }

    public CountryComboBox(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CountryComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public void init() {
        List<SpinnerSimpleItem> countryList = new ArrayList<SpinnerSimpleItem>(ISO_3166_COUNTRIES.length);
        for (int i = 0; i < ISO_3166_COUNTRIES.length; i++) {
            countryList.add(new SpinnerSimpleItem(ISO_3166_COUNTRIES[i][0], ISO_3166_COUNTRIES[i][getLabelColumn()]));
        }
        Collections.sort(countryList, new Comparator<SpinnerSimpleItem>() {
            @Override
            public int compare(SpinnerSimpleItem lhs, SpinnerSimpleItem rhs) {
                // CA sorts before everything and US next, so the list opens with Canada and then
                // the United States.
                if (lhs.getValue().equalsIgnoreCase("CA")) {
                    return -1;
                } else if (rhs.getValue().equalsIgnoreCase("CA")) {
                    return 1;
                } else if (lhs.getValue().equalsIgnoreCase("US")) {
                    return -1;
                } else if (rhs.getValue().equalsIgnoreCase("US")) {
                    return 1;
                } else {
                    return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
                }
            }
        });

        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, countryList);
        setAdapter(adapter);
    }

    public String getValue() {
        // Matches the text against the current language column, ignoring case. For example,
        // "Canada" gives CA, while text that matches no name is returned as typed.
        String value = super.getText();
        for (int i = 0; i < ISO_3166_COUNTRIES.length; i++) {
            if (value.equalsIgnoreCase(ISO_3166_COUNTRIES[i][getLabelColumn()])) {
                value = ISO_3166_COUNTRIES[i][ISO_3166_COUNTRIES_CODE];
                break;
            }
        }
        return value;
    }

    public void setValue(String code) {
        if (code != null) {
            // A found code shows its name; otherwise the code itself stays in the field. A null
            // code clears the field.
            for (int i = 0; i < ISO_3166_COUNTRIES.length; i++) {
                if (code.equalsIgnoreCase(ISO_3166_COUNTRIES[i][ISO_3166_COUNTRIES_CODE])) {
                    super.setText(ISO_3166_COUNTRIES[i][getLabelColumn()]);
                    break;
                } else {
                    super.setText(code);
                }
            }
        } else {
            super.setText("");
        }
    }

    private int getLabelColumn() {
        // Uses English names when the configured language is en; every other language gets French
        // names.
        if (((Activity) context).getBaseContext().getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("en")) {
            return ISO_3166_COUNTRIES_DISPLAY_EN;
        }
        return ISO_3166_COUNTRIES_DISPLAY_FR;
    }

    /**
     * Routing through getValue means callers of the base getText receive a code, not a name.
     */
    @Override
    public String getText() {
        return getValue();
    }

    @Override
    public void setText(String text) {
        setValue(text);
    }
}
