/*
 * Checks form input. When a check fails, it shows an OK-only alert with the caller's title and
 * message and returns false. Each method stands alone and shows its own dialog, so the caller
 * decides how many checks to run. The text, spinner, radio and checkbox checks also move focus to
 * the failing widget. isValid also colours the text using getValidColor and getinvalidColor.
 */
package com.daldenix.validator;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.fenrotia.code.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class FormValidator {

    /**
     * Empty or whitespace-only text passes, so pair it with required when the field must be
     * filled. Pattern.matches needs the whole trimmed value to match, so "\d+" accepts "12" but
     * rejects "12a".
     */
    public boolean isValid(Context context, EditText field, String regex, String title, String msg) {
        String value = field.getText().toString().trim();
        boolean valid = true;
        // The colour is reset to valid first, so a field that was marked red loses that colour
        // once its value passes.
        field.setTextColor(getValidColor());
        if (value.length() > 0 && !Pattern.matches(regex, value)) {
            valid = false;
        }

        if (!valid) {
            field.setTextColor(getinvalidColor());
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton(context.getString(R.string.ok_), null);
            alertDialog.show();
            field.requestFocus();
        }
        return valid;
    }

    /**
     * Text is trimmed first, so a field holding only spaces counts as empty.
     */
    public boolean required(Context context, EditText field, String title, String msg) {
        boolean valid = true;
        String value = field.getText().toString().trim();
        if (value.length() == 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton(context.getString(R.string.ok_), null);
            alertDialog.show();
            field.requestFocus();
            valid = false;
        }

        return valid;
    }

    /**
     * Fails when the selected item's text is empty or equals ddText, ignoring case, so a
     * placeholder row passed as ddText counts as no choice.
     */
    public boolean required(Context context, Spinner field, String title, String msg, String ddText) {
        boolean valid = true;
        String text = field.getItemAtPosition(field.getSelectedItemPosition()).toString();
        if (text.equalsIgnoreCase("") || text.equalsIgnoreCase(ddText)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton(context.getString(R.string.ok_), null);
            alertDialog.show();
            field.requestFocus();
            valid = false;
        }
        return valid;
    }

    /**
     * Passes when at least one of the two buttons is checked. On failure, focus goes to the first
     * button.
     */
    public boolean required(Context context, RadioButton field1, RadioButton field2, String title, String msg) {
        boolean valid = true;
        if (!field1.isChecked() && !field2.isChecked()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton(context.getString(R.string.ok_), null);
            alertDialog.show();
            field1.requestFocus();
            valid = false;
        }
        return valid;
    }

    public boolean required(Context context, CheckBox field, String title, String msg) {
        boolean valid = true;
        if (!field.isChecked()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton(context.getString(R.string.ok_), null);
            alertDialog.show();
            field.requestFocus();
            valid = false;
        }
        return valid;
    }

    /**
     * Passes when the MM/dd/yyyy date lies between min and max, inclusive, so a date equal to
     * either bound passes. If any string fails to parse, the exception is printed and valid stays
     * true. No focus change is made here.
     */
    public boolean validateDate(Context context, String checkStr, String minStr, String maxStr, String title, String msg) {
        boolean valid = true;
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        Date checkDate = null, minDate = null, maxDate = null;
        try {
            checkDate = sdf.parse(checkStr);
            minDate = sdf.parse(minStr);
            maxDate = sdf.parse(maxStr);

            if (checkDate.before(minDate)){
                valid = false;
            } else if (checkDate.after(maxDate)) {
                valid = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!valid) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton(context.getString(R.string.ok_), null);
            alertDialog.show();
        }
        return valid;
    }

    /**
     * These fixed colours are used by isValid: black for accepted text and red for rejected text.
     */
    public int getValidColor() {
        return Color.BLACK;
    }

    public int getinvalidColor() {
        return Color.RED;
    }

}
