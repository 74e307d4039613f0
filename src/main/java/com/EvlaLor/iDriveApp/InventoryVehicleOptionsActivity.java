/*
 * Lists a stored vehicle's options, one per row, taken from its comma-separated Options field. The
 * row is looked up by the "InventoryRecordId" extra, split into list, and OptionsListAdapter shows
 * list in order. Any failure is printed and leaves the ListView with no adapter.
 */
package com.EvlaLor.iDriveApp;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Models.InventoryVehicleSearchResults;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

public class InventoryVehicleOptionsActivity extends AppCompatActivity {

    /**
     * Filled once in onCreate before the adapter is created, so the adapter never sees it as null.
     */
    public List<String> list;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_list);
        getSupportActionBar().setTitle("Options");

        try {

            final long Id = getIntent().getExtras().getLong("InventoryRecordId");
            InventoryVehicleSearchResults vehicle = new Select()
                    .from(InventoryVehicleSearchResults.class)
                    .where("Id = ?", Id)
                    .executeSingle();

            list = new ArrayList<String>();
            // The split keeps surrounding spaces, so "Sunroof, Navigation" yields "Sunroof" and "
            // Navigation"; an empty Options string yields one empty row, and a null field throws
            // into the catch.
            String[] optionsArray = vehicle.Options.split(",");
            for(String it: optionsArray){
                list.add(it);
            }

            ListView listView = (ListView) findViewById(R.id.listView);
            // The adapter is set only after list is filled; if anything above throws, this line is
            // skipped and the list stays empty.
            listView.setAdapter(new OptionsListAdapter());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class OptionsListAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;
        private ViewHolder mHolder = null;

        public OptionsListAdapter() {
            mInflater = (LayoutInflater) InventoryVehicleOptionsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // No null check is needed here because the adapter is only created after list has been
            // built.
            return list.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled row and its holder, then sets the cell text to the option at this
         * position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.small_simple_cell, null);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            mHolder.topText = (TextView) convertView.findViewById(R.id.textCell);
            mHolder.topText.setText(list.get(position));
            return convertView;
        }

        private final class ViewHolder {
            TextView topText;

        }

    }
}
