package cc.diffusion.progression.android.activity.component;

import android.text.util.Linkify;
import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What Linkify needs to turn the phone numbers of a text into tel: links.
 */
public class ProgressionLinkify {

    /**
     * Fewest digits a phone number has.
     */
    private static final int PHONE_NUMBER_MINIMUM_DIGITS = 7;

    public static final Pattern PHONE = Patterns.PHONE;

    /**
     * Keeps the matches with enough digits to be a phone number.
     */
    public static final Linkify.MatchFilter phoneNumberMatchFilter = new Linkify.MatchFilter() {
        @Override
        public boolean acceptMatch(CharSequence s, int start, int end) {
            int digitCount = 0;
            for (int i = start; i < end; i++) {
                if (Character.isDigit(s.charAt(i))) {
                    digitCount++;
                }
            }
            return digitCount >= PHONE_NUMBER_MINIMUM_DIGITS;
        }
    };

    /**
     * Keeps only the digits and the plus sign in the link's url.
     */
    public static final Linkify.TransformFilter phoneNumberTransformFilter = new Linkify.TransformFilter() {
        @Override
        public String transformUrl(Matcher match, String url) {
            return Patterns.digitsAndPlusOnly(match);
        }
    };
}
