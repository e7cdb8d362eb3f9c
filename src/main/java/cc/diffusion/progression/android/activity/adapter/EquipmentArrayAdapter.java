/*
 * Shows Resource items as rows of the shared entity_item layout: the label on a single line, the
 * distance view always hidden, and a two-line detail naming the linked client and node whenever at
 * least one of them is set.
 */
package cc.diffusion.progression.android.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.ws.mobile.resource.Resource;

import java.util.List;

public class EquipmentArrayAdapter extends ArrayAdapter {

    private final Activity context;
    private List<Resource> resources;

    public EquipmentArrayAdapter(Activity context, List<Resource> resources) {
        super(context, R.layout.entity_item, resources);
        this.context = context;
        this.resources = resources;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = context.getLayoutInflater();
        // Inflated fresh for each position; the convertView argument is not reused.
        view = inflater.inflate(R.layout.entity_item, null, true);

        TextView txtLabel = (TextView) view.findViewById(R.id.label);
        Resource resource = resources.get(position);
        txtLabel.setText(resource.getLabel());
        txtLabel.setSingleLine();

        TextView txtDistance = (TextView) view.findViewById(R.id.distance);
        txtDistance.setVisibility(View.GONE);

        TextView txtDetailLine = (TextView) view.findViewById(R.id.details);
        // When at least one reference exists, both lines are written and the missing one reads
        // N/A; a resource with only a client shows the client's label on the first line and N/A on
        // the node line.
        if (resource.getClientRef() != null || resource.getNodeRef() != null) {

            StringBuilder sb = new StringBuilder();
            sb
                    .append(context.getString(R.string.client)).append(": ")
                    .append(resource.getClientRef() != null ? resource.getClientRef().getLabel() : "N/A")
                    .append('\n')
                    .append(context.getString(R.string.node)).append(": ")
                    .append(resource.getNodeRef() != null ? resource.getNodeRef().getLabel() : "N/A");

            txtDetailLine.setText(sb.toString());
            txtDetailLine.setMaxLines(2);
            txtDetailLine.setVisibility(View.VISIBLE);
        } else {
            txtDetailLine.setVisibility(View.GONE);
        }

        return view;
    }
}
