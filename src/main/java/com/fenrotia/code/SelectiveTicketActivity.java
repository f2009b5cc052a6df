/*
 * Shows a list of tickets whose checked state the user toggles by tapping rows, with the list
 * itself kept as JSON in shared preferences. The adapter reads and parses the stored list once,
 * when it is built, and serves every row from that in-memory list. Each tap flips the item's flag,
 * updates the row's check mark and tag, and writes the whole list back as JSON, so the stored copy
 * matches what is on screen.
 */
package com.fenrotia.code;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.daldenix.util.TextFont;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SelectiveTicketActivity extends GlobalActivity {

	private String[] options = { "D1", "D2", "D3", "D4" };
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectiveticket);

		initComponents();
	}

	private void initComponents() {
		listView = (ListView) findViewById(R.id.listView_selectiveTickets);
		// Row count and row content come from the stored ticket list, not from the options strings
		// passed in here.
		listView.setAdapter(new SelectiveTicketActivity.CustomAdaptor(options, this));
	}

	private class CustomAdaptor extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private String[] data;
		private ArrayList<VBOTicketsType> ticketData;

		public CustomAdaptor(String[] data, Context context) {
			this.data = data;
			this.context = context;
			// get all selected tickets from preference
			SharedPreferences shared = getSharedPreferences("vbo_ticket_selected_event_response", MODE_PRIVATE);
			String eventResponse = shared.getString("vbo_ticket_selected_event_response_key", "");
			Gson gson = new Gson();
			Type type = new TypeToken<ArrayList<VBOTicketsType>>() {
			}.getType();
			// The TypeToken keeps the element type, so Gson builds VBOTicketsType objects; a plain
			// class literal would lose the generic type and yield untyped maps instead.
			ticketData = gson.fromJson(eventResponse, type);

			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return ticketData.size();
		}

		@Override
		public Object getItem(int i) {
			return ticketData.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			View rowView = view;
			// A recycled row is reused when the list offers one, so only rows with no view to
			// reuse inflate a new layout.
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.selectiveticketadaptor, null);
			}

			final LinearLayout parentLayout = (LinearLayout) rowView.findViewById(R.id.linearlayoutListSelectEvent);
			final ImageView imgCheck = (ImageView) rowView.findViewById(R.id.check);

			//check if ticket is checked or not
			if (ticketData.get(position).isChecked()) {
				imgCheck.setVisibility(View.VISIBLE);
				// The tag mirrors the checked state so the click handler can read the row's
				// current state from the view alone.
				parentLayout.setTag("selected");
			} else {
				parentLayout.setTag("nonselected");
				imgCheck.setVisibility(View.INVISIBLE);
			}

			TextView eventName = (TextView) rowView.findViewById(R.id.eventName);
			eventName.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));

			parentLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The second child of the row layout is taken as the check image, so the row
					// layout must keep that image at index 1.
					ImageView imgCheck = (ImageView) parentLayout.getChildAt(1);
					if (parentLayout.getTag().toString().equals("selected")) {
						parentLayout.setTag("nonselected");
						imgCheck.setVisibility(View.INVISIBLE);
						ticketData.get(position).setIsChecked(false);
						// The full list is saved on every toggle, so the preference holds the
						// latest flags even if the screen is closed right away.
						updatePreference(ticketData);

					} else {
						parentLayout.setTag("selected");
						imgCheck.setVisibility(View.VISIBLE);
						ticketData.get(position).setIsChecked(true);
						updatePreference(ticketData);
					}
				}
			});

			eventName.setText(ticketData.get(position).getTicketName());
			return rowView;
		}

		private void updatePreference(ArrayList<VBOTicketsType> ticketData) {
			Gson gson = new Gson();
			String json = gson.toJson(ticketData);
			SharedPreferences shared = getSharedPreferences("vbo_ticket_selected_event_response", MODE_PRIVATE);
			SharedPreferences.Editor editor = shared.edit();
			editor.putString("vbo_ticket_selected_event_response_key", json);
			// commit writes synchronously on the calling thread and waits for the result, unlike
			// apply.
			editor.commit();
		}
	}
}
