/*
 * Builds main menu rows from MenuEntry objects, each row showing the entry's string resource as
 * its text and its drawable resource as its icon.
 */
package cc.diffusion.progression.android.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.MenuEntry;

import java.util.List;

public class MainMenuArrayAdapter extends ArrayAdapter {
	private final Activity context;
	private List<MenuEntry> menuEntries;
	
	public MainMenuArrayAdapter(Activity context, List<MenuEntry> menuEntries) {
		super(context, R.layout.main_menu_item, menuEntries);
		this.context = context;
		this.menuEntries = menuEntries;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		MenuEntry menuEntry = menuEntries.get(position);
		view = inflater.inflate(R.layout.main_menu_item, null, true);
		TextView txtTitle = (TextView) view.findViewById(R.id.txtMenu);
		ImageView imageView = (ImageView) view.findViewById(R.id.imgMenu);
		txtTitle.setText(menuEntry.getStringId());
		imageView.setImageDrawable(ContextCompat.getDrawable(context, menuEntry.getIcon()));
		// The entry's listener is attached to the whole row view, so clicks are handled per entry
		// rather than through the list.
		view.setOnClickListener(menuEntry.getHandler());
		return view;
	}
}
