package cc.diffusion.progression.android.activity.adapter.item;

/**
 * A province (region) of a country, shown by its label.
 */
public class ProvinceSpinnerItem extends SpinnerSimpleItem {

    private String countryCode;

    public ProvinceSpinnerItem(String countryCode, String code, String label) {
        super(code, label);
        this.countryCode = countryCode;
    }
}
