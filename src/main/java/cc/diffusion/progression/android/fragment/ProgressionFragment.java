/*
 * Base fragment that applies the profile's language to its context when created and again after
 * each configuration change.
 */
package cc.diffusion.progression.android.fragment;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cc.diffusion.progression.android.utils.Utils;

public class ProgressionFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so setup done in the superclass call already sees the
        // profile language.
        Utils.setLanguageFromProfile(getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utils.setLanguageFromProfile(getContext());
    }

}
