package com.mitedor.gazovikandroid;

import android.content.Context;
import android.widget.Filter;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter over the rows of a server reply, for the Spinners and the street
 * AutoCompleteTextView. Typing keeps the rows whose first "from" column starts with the text,
 * as the local street query does, and picking a row puts that column's value (the street name)
 * in the text field instead of the row map's toString.
 */
public class StreetsSimpleAdapter extends SimpleAdapter {
	private final List<? extends Map<String, ?>> allRows;
	// The list the SimpleAdapter shows; the filter replaces its contents.
	private final List<Map<String, ?>> shownRows;
	private final String field;
	private Filter filter;

	public StreetsSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		this(context, new ArrayList<Map<String, ?>>(data), data, resource, from, to);
	}

	private StreetsSimpleAdapter(Context context, List<Map<String, ?>> shown, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, shown, resource, from, to);
		allRows = data;
		shownRows = shown;
		field = from[0];
	}

	@Override
	public Filter getFilter() {
		if (filter == null)
			filter = new StreetsFilter();
		return filter;
	}

	private class StreetsFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			String prefix = constraint == null ? "" : constraint.toString().trim().toLowerCase();
			List<Map<String, ?>> rows = new ArrayList<Map<String, ?>>();
			for (Map<String, ?> row : allRows) {
				Object value = row.get(field);
				if (prefix.length() == 0 || (value != null && value.toString().toLowerCase().startsWith(prefix)))
					rows.add(row);
			}
			FilterResults results = new FilterResults();
			results.values = rows;
			results.count = rows.size();
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			shownRows.clear();
			shownRows.addAll((List<Map<String, ?>>) results.values);
			if (results.count > 0)
				notifyDataSetChanged();
			else
				notifyDataSetInvalidated();
		}

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			Object value = ((Map<?, ?>) resultValue).get(field);
			return value == null ? "" : value.toString();
		}
	}
}
