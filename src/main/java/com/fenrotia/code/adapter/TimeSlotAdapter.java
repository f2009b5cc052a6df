/*
 * Shows a list of time strings. Every bind draws a slot with a grey background and struck-through
 * text, and a tap on a slot switches only that view to a green background without the
 * strike-through. The chosen slot is kept nowhere except on the view itself. Rebinding a recycled
 * holder puts back the grey, struck look, and tapping one slot does not reset the others.
 * Backgrounds come from Context.getDrawable(int), which needs API level 21, hence the LOLLIPOP
 * annotations.
 */
package com.fenrotia.code.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrotia.code.R;

import java.util.ArrayList;

public class TimeSlotAdapter extends RecyclerView.Adapter<TimeSlotAdapter.ViewHolder> {
    private ArrayList<String> mTimes;
    private Context mContext;

    public TimeSlotAdapter(Context context, ArrayList<String> times){
        this.mContext = context;
        this.mTimes = times;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_time_slot, parent, false);
        return new ViewHolder(view);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        viewHolder.time_slot_field.setText(mTimes.get(position));
        // Applied on every bind, so a holder reused from a tapped row loses its green state.
        strikeThroughText(viewHolder.time_slot_field);
        viewHolder.time_slot_field.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View view) {
                // Mark the slot as selected: green background, no strike-through
                viewHolder.time_slot_field.setBackground(mContext.getDrawable(R.drawable.btn_in_green));
                // ANDing with the complement clears only the strike-through flag and keeps any
                // other paint flags already set.
                viewHolder.time_slot_field.setPaintFlags(viewHolder.time_slot_field.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));

            }
        });
    }

    @Override
    public int getItemCount() {
        return mTimes.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView time_slot_field;

        public ViewHolder(View itemView) {
            super(itemView);
            time_slot_field = itemView.findViewById(R.id.time_slot_field);
        }
    }

   @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void strikeThroughText(TextView textView){
        textView.setBackground(mContext.getDrawable(R.drawable.btn_grp_grey));
        textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

}
