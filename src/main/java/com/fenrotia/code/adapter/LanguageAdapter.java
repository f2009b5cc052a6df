/*
 * Shows a radio-button list of language names and stores the user's pick. Each row is labelled
 * from the dataset passed in, but it is checked by comparing the stored "language" preference with
 * SUPPORTED_LOCALES at the same position. The dataset's order must therefore match that array. A
 * tap sets a new locale on the activity and saves the matching name under the same "language" key
 * that binding reads.
 */
package com.fenrotia.code.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.daldenix.util.Utilities;
import com.fenrotia.code.R;
import com.fenrotia.code.utils.DataHandler;
import com.fenrotia.code.utils.ThemeCustomization;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.MyViewHolder> {
    private String[] mDataset;
    /**
     * Position-aligned with mDataset: index 0 stands for "en", and any other index is treated as
     * "de" by the click handler.
     */
    String[] SUPPORTED_LOCALES = {"English", "German"};
    private Activity mActivity;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public AppCompatRadioButton radioButton;
        public MyViewHolder(AppCompatRadioButton v) {
            super(v);
            radioButton = v;
        }
    }

    public LanguageAdapter(Activity activity, String[] myDataset) {
        this.mActivity = activity;
        mDataset = myDataset;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout's root view must be an AppCompatRadioButton, or this cast fails.
        AppCompatRadioButton v = (AppCompatRadioButton) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_language, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.radioButton.setText(mDataset[position]);
        // English is the default when no language has been stored yet
        if(DataHandler.getLanguagePreference("language").equalsIgnoreCase(SUPPORTED_LOCALES[position])){
            holder.radioButton.setChecked(true);
        }
        else if(TextUtils.isEmpty(DataHandler.getLanguagePreference("language")) && position == 0){
            holder.radioButton.setChecked(true);
        }
        ThemeCustomization.setBodyColorRadioButton(mActivity, holder.radioButton);
        holder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only two cases exist: position 0 selects English, and every other position
                // selects German.
                if(position == 0){
                    Utilities.setNewLocale(mActivity, "en");
                    DataHandler.updateLanguagePreference("language", "English");
                }
                else{
                    Utilities.setNewLocale(mActivity, "de");
                    DataHandler.updateLanguagePreference("language", "German");
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.length;
    }

}
