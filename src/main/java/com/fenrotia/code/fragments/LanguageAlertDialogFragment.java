/*
 * Builds an alert dialog around a RecyclerView listing the language_arr entries. show attaches it
 * under the tag "language_alert" and returns the same fragment, so callers can chain
 * setOnListener. The listener must be set before either button is pressed, because both buttons
 * call it directly.
 */
package com.fenrotia.code.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrotia.code.R;
import com.fenrotia.code.adapter.LanguageAdapter;

/**
 * The first-run choice of English or German; LanguageAdapter stores the choice and restarts the
 * screen in it. Done and cancel both hand back to the listener.
 */
public class LanguageAlertDialogFragment extends DialogFragment {

    /**
     * Callback for the two buttons; the dialog closes after either one.
     */
    public interface DialogInterface {
        void onDone();

        void onCancel();
    }

    private DialogInterface listener;

    public LanguageAlertDialogFragment show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "language_alert");
        return this;
    }

    public void setOnListener(DialogInterface listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list is built in code and used as the dialog's whole content view.
        RecyclerView languages = new RecyclerView(getActivity());
        languages.setLayoutManager(new LinearLayoutManager(getActivity()));
        languages.setAdapter(new LanguageAdapter(getActivity(), getResources().getStringArray(R.array.language_arr)));
        // Back and outside taps do not dismiss it, so the user has to press one of the two
        // buttons.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_language)
                .setView(languages)
                .setPositiveButton(R.string.done, (dialog, which) -> listener.onDone())
                .setNegativeButton(R.string.cancel, (dialog, which) -> listener.onCancel())
                .create();
    }
}
