/*
 * Adapts a list of countries for an Android list or drop-down and lets the user narrow it with
 * typed text. The constructor keeps two copies of the input: a full one that never changes, and a
 * shown one. getCount, getItem and getView read only the shown copy. The filter rebuilds that copy
 * from the full one by a case-insensitive substring match on name or code, then tells the view to
 * redraw.
 */
package com.soldatra.acledapush.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.soldatra.acledapush.R;
import com.soldatra.acledapush.model.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends ArrayAdapter<Country> {
    private Context context;
    /**
     * Holds every country; each filter pass starts from this list, so clearing the search brings
     * all countries back.
     */
    private List<Country> countries;
    /**
     * Starts equal to the full list, so every country shows before any filtering.
     */
    private List<Country> filteredCountries;

    public CountryAdapter(Context context, List<Country> countryList) {
        super(context, 0, countryList);
        this.context = context;
        this.countries = new ArrayList<>(countryList);
        this.filteredCountries = new ArrayList<>(countryList);
    }

    /**
     * Overriding getCount and getItem makes the view see only the shown copy, not the list handed
     * to super.
     */
    @Override
    public int getCount() {
        return filteredCountries.size();
    }

    @Override
    public Country getItem(int position) {
        return filteredCountries.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when there is none to recycle; a reused row has both texts
        // overwritten below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_country, parent, false);
        }

        Country country = filteredCountries.get(position);

        TextView countryName = convertView.findViewById(R.id.countryName);
        TextView countryCode = convertView.findViewById(R.id.countryCode);

        // A name X with short code ab is shown as "X (AB)"; getShort must not return null.
        countryName.setText(country.getName() + " ("+country.getShort().toUpperCase()+")");
        countryCode.setText(country.getCode());

        return convertView;
    }

    private Filter countryFilter = new Filter() {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            List<Country> filtered = new ArrayList<>();

            // A null or empty query restores the full list.
            if (constraint == null || constraint.length() == 0) {
                filtered.addAll(countries);
            } else {
                // The query is lowercased and trimmed, so " CA" matches any name or code
                // containing "ca"; the short code is not searched.
                String filterPattern = constraint.toString().toLowerCase().trim();

                for (Country country : countries) {
                    if (country.getName().toLowerCase().contains(filterPattern) ||
                            country.getCode().toLowerCase().contains(filterPattern)) {
                        filtered.add(country);
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Clears and refills the same list object in place, because getCount and getView keep
            // reading this instance.
            filteredCountries.clear();
            filteredCountries.addAll((List<Country>) results.values);
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return countryFilter;
    }
}
