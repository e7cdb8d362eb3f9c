/*
 * Renders search results, each either a full Record or a lightweight RecordRef, as rows with a
 * label, an optional distance and an optional detail line of up to two lines. getView first
 * flattens the element into a map with the keys label, distance and detailLine, then fills the
 * row's views from that map. The conversion path depends on whether a property group name was
 * given at construction. With one, the detail line joins the configured property values, formatted
 * through their type definition for typed records. Without one, Clients and Nodes show their
 * address, and location searches add a distance taken from record metadata.
 */
package cc.diffusion.progression.android.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.component.SearchType;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.base.TypedRecord;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.validator.GenericValidator;

public class EntityArrayAdapter extends ArrayAdapter {
	private final Activity context;
	/**
	 * Same list handed to the ArrayAdapter superclass; each element must be a Record or a
	 * RecordRef, anything else fails the cast in getView.
	 */
	private List records;
	private String propGroupName;
	private String entityPropGroupName;
	/**
	 * Property names, each of which must contain a dot; only the part from the first dot onward is
	 * used, appended to entityPropGroupName.
	 */
	private ArrayList<String> props;
	private SearchType searchType;
	
	public EntityArrayAdapter(SearchType searchType, Activity context, List records, String propGroupName, String entityPropGroupName, ArrayList<String> props) {
		super(context, R.layout.entity_item, records);
		this.searchType = searchType;
		this.context = context;
		this.records = records;
		this.propGroupName = propGroupName;
		this.entityPropGroupName = entityPropGroupName;
		this.props = props;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Map<String, String> item;
		if (records.get(position) instanceof Record) {
			item = convertRecordToMap((Record) records.get(position));
		} else {
			item = convertRecordRefToMap((RecordRef) records.get(position));
		}
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on every call, and the recycled view passed in is ignored.
		view = inflater.inflate(R.layout.entity_item, null, true);
		TextView txtLabel = (TextView) view.findViewById(R.id.label);
		txtLabel.setText(item.get("label"));
		txtLabel.setSingleLine();
		TextView txtDistance = (TextView) view.findViewById(R.id.distance);
		String distance = item.get("distance");
		// Distance is shown only for location searches with a non-blank value, suffixed with m, so
		// 120 becomes "120m".
		if (searchType == SearchType.LOCATION && !GenericValidator.isBlankOrNull(distance)) {
			txtDistance.setVisibility(View.VISIBLE);
			txtDistance.setText(distance + "m");
		} else {
			txtDistance.setVisibility(View.GONE);
		}
		TextView txtDetailLine = (TextView) view.findViewById(R.id.details);
		String detailLine = item.get("detailLine");
		if (!GenericValidator.isBlankOrNull(detailLine)) {
			txtDetailLine.setText(detailLine);
			txtDetailLine.setMaxLines(2);
			txtDetailLine.setVisibility(View.VISIBLE);
		} else {
			txtDetailLine.setVisibility(View.GONE);
		}
		return view;
	}
	
	private Map<String, String> convertRecordToMap(Record record) {
		Map<String, String> map = new HashMap<>();
		// A non-null propGroupName selects the configured-property path; its value is not
		// otherwise read here.
		if (propGroupName != null) {
			map.put("label", (String) record.getPropertyValue("label"));
			StringBuilder sb = new StringBuilder();
			for (String prop : props) {
				// Keeps the text from the first dot, dot included: a prop "task.address" with
				// entityPropGroupName "client" looks up "client.address". A prop without a dot
				// makes indexOf return -1 and substring throw.
				prop = prop.substring(prop.indexOf("."));
				String propValue = (String) RecordsUtils.getPropertyValue(record, entityPropGroupName + prop);
				if (!GenericValidator.isBlankOrNull(propValue)) {
					if (record instanceof TypedRecord) {
						// The Type is fetched through the DAO again for each non-blank property of
						// a typed record.
						Type type = (Type) ProgressionDao.getInstance(context).get(((TypedRecord) record).getTypeRef());
						propValue = FieldFactory.formatProperty(RecordsUtils.getPropertyDefinitionByName(type, entityPropGroupName + prop), propValue, context);
					}
					// Values are joined with single spaces, and blank values are skipped, so no
					// doubled spaces appear.
					sb.append(sb.length() > 0 ? " " : "").append(propValue);
				}
			}
			map.put("detailLine", sb.toString());
		} else {
			if (record instanceof Client) {
				Client client = (Client) record;
				map.put("label", client.getLabel());
				if (client.getAddress() != null) {
					map.put("detailLine", client.getAddress().toString());
				} else {
					map.put("detailLine", null);
				}
			} else if (record instanceof Node) {
				Node node = (Node) record;
				map.put("label", node.getLabel());
				if (node.getAddress() != null) {
					map.put("detailLine", node.getAddress().toString());
				} else {
					map.put("detailLine", null);
				}
			} else {
				map.put("label", (String) record.getPropertyValue("label"));
			}
			// Distance is put in the map only on this path, so rows built from configured
			// properties never show one.
			if (searchType == SearchType.LOCATION) {
				Object distance = RecordsUtils.getMetaValue(record, "__DISTANCE_IN_METRES__");
				map.put("distance", distance != null ? String.valueOf(distance) : null);
			}
		}
		return map;
	}

	/**
	 * References carry only a label, so these rows get no detail line or distance.
	 */
	private Map<String, String> convertRecordRefToMap(RecordRef record) {
		Map<String, String> map = new HashMap<>();
		map.put("label", record.getLabel());
		return map;
	}
}
