package com.torlatra.nuvuefree.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Provides a dialog with a seek bar for the user to make changes to a preferences option. The
 * user's changes will be persisted immediately upon pressing the positive button of the dialog.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener,
                                                                  View.OnClickListener {
    //Instance Variables
    private Context context = null;
    private String message = null;
    private String suffix = null;
    private TextView messageView = null;
    private TextView valueView = null;
    private SeekBar seekBar = null;
    private int defaultValue = 0;
    /**
     * The default is 100, replaced by android:max when the XML provides it.
     */
    private int maxValue = 100;
    private int progress = 0;

    /**
     * Called by the Android framework in order to construct this preference object. The purpose of
     * this method is to retrieve the XML attributes that are attached to the
     * <preference> node within our XML. These attributes provide some parameters to help
     * control how this preference will appear and function.
     * @param context The current application context.
     * @param attrs An object that represents the set of attributes of the <preference> node.
     */
    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        //Copy the context to an instance variable. This is used in various places.
        this.context = context;

        //Attempt to retrieve the dialog message as a resource through the android namespace.
        int resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
                                                    "dialogMessage", 0);
        // A resource id of 0 means the attribute is not a resource reference, or is absent. The
        // literal read is then null when absent, and the dialog skips a null message.
        if (resId == 0) {
            //If the dialog message is not a resource, retrieve it as a literal string.
            this.message = attrs.getAttributeValue("http://schemas.android.com/apk/res/android",
                                                   "dialogMessage");

        } else {
            //If the dialog message *was* a resource, copy the wordings.
            this.message = this.context.getString(resId);
        }

        //Attempt to retrieve the "suffix" value which is a string that gets attached to the end of
        //the numeric value in the dialog (i.e. - feet, minutes, liters, etc).
        resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text",
                                                0);
        // The suffix comes from android:text. When it is absent, it stays null and only the number
        // is shown.
        if (resId == 0) {
            //If the suffix is not a resource, retrieve it as a literal string.
            this.suffix = attrs.getAttributeValue("http://schemas.android.com/apk/res/android",
                                                   "text");

        } else {
            //If the suffix *was* a resource, copy the wording.
            this.suffix = this.context.getString(resId);
        }

        //Retrieve the default value and max value for the seek bar.
        this.defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                                                       "defaultValue", 0);

        // android:defaultValue is read as an int here and used as the fallback when no value has
        // been persisted.
        this.maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                                                   "max", 100);
    }

    /**
     * Called when binding data to our dialog in order to customize various controls.
     * @param view Our dialog in the form of a view object.
     */
    @Override
    protected void onBindDialogView(View view) {
        //Call up the chain.
        super.onBindDialogView(view);

        //Set the maximum value of the seek bar and define the initial position.
        this.seekBar.setMax(this.maxValue);
        // The stored progress is reapplied on every bind, so reopening the dialog shows the last
        // saved value, not an abandoned drag.
        this.seekBar.setProgress(this.progress);
    }

    /**
     * Called when the user clicks on the OK button in the dialog.
     * @param view The button that was clicked.
     */
    @Override
    public void onClick(View view) {
        //Save the state if the "persist" option is enabled.
        if (this.shouldPersist()) {
            // Nothing is saved when persistence is off. The dialog still closes, but progress and
            // the listeners stay unchanged.
            this.progress = this.seekBar.getProgress();

            //Signal a change.
            this.callChangeListener(this.seekBar.getProgress());

            //Persist to storage.
            this.persistInt(this.seekBar.getProgress());
        }

        //Dismiss the dialog.
        ((AlertDialog)this.getDialog()).dismiss();
    }

    /**
     * Called when creating the view for the dialog that we want to customize.
     * @return A reference to the view object.
     */
    @Override
    protected View onCreateDialogView() {
        //Create the layout view and define the orientation and padding.
        LinearLayout layout = new LinearLayout(this.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // View padding is in pixels.
        layout.setPadding(6, 6, 6, 6);

        //Create a text view and fill it with a message.
        this.messageView = new TextView(this.context);
        this.messageView.setPadding(30, 10, 30, 10);
        if (this.message != null) {
            this.messageView.setText(this.message);
        }

        //Add the text view to the group.
        layout.addView(this.messageView);

        //Create a text view for the value only. Notice that we do this on a separate part of the
        //view from where we displayed the message. This is so we can bold/underline/italicize the
        //value without affecting/interfering with the message.
        this.valueView = new TextView(this.context);
        this.valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        // setTextSize with a bare number uses sp units.
        this.valueView.setTextSize(32);

        //Add the text view to the group.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(this.valueView, params);

        //Create the seek bar and add it to the group.
        this.seekBar = new SeekBar(this.context);
        // The listener is registered before setProgress below, so programmatic progress changes
        // also update the value text.
        this.seekBar.setOnSeekBarChangeListener(this);
        layout.addView(this.seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                   LinearLayout.LayoutParams.WRAP_CONTENT));

        //If persisting values, set the seek bar to the persisted value.
        if (this.shouldPersist()) {
            // The default value is returned when nothing has been stored yet.
            this.progress = this.getPersistedInt(this.defaultValue);
        }

        //Initialize the seek bar.
        this.seekBar.setMax(this.maxValue);
        // setMax must come before setProgress, because progress is clamped to the current max. For
        // example, with max 200 and a stored 150, setting progress first against the old max of
        // 100 would give 100.
        this.seekBar.setProgress(this.progress);

        return layout;
    }

    /**
     * Called when the user moves the scroll bar in order to update the displayed value.
     * @param seekBar The seek bar object that changed.
     * @param progress The new value of the seek bar.
     * @param fromUser Whether the progress changed due to a user interaction.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        //Copy the progress as a string.
        String strValue = String.valueOf(progress);

        //If we have been provided with a "suffix", append it.
        if (this.suffix != null) {
            // For example, progress 15 with the suffix "minutes" shows "15 minutes".
            strValue += " " + this.suffix;
        }

        //Update the displayed value.
        this.valueView.setText(strValue);
    }

    /**
     * Called when the user starts touching the seek bar.
     * @param seekBar A reference to the seek bar object.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //Nothing to do in this method.
    }

    /**
     * Called in order to set the initial value of this preference.
     * @param restoreValue Whether to restore the persisted value.
     * @param defaultValue The default value to use when not restoring.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        //Call up the chain.
        super.onSetInitialValue(restoreValue, defaultValue);

        // true means a value may already be stored. false means the framework passes the XML
        // default, which the cast below requires to be an Integer.
        if (restoreValue) {
            //If we are to restore the persisted value.
            if (this.shouldPersist()) {
                // This falls back to the android:defaultValue read in the constructor, not the
                // defaultValue argument.
                this.progress = this.getPersistedInt(this.defaultValue);

            } else {
                //If we don't persist to storage, simply go back with a value of 0.
                this.progress = 0;
            }

        } else {
            //If we are to initialize with a default value.
            this.progress = (Integer)defaultValue;
        }
    }

    /**
     * Called when signalling to us that a seek bar operation has stopped.
     * @param seekBar A reference to the seek bar object.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //Nothing to do in this method.
    }

    /**
     * Overriding this method allows us to handle the positive (OK) button of the dialog
     * ourselves.
     */
    @Override
    public void showDialog(Bundle state) {
        //Call up the chain.
        super.showDialog(state);

        //To this dialog, we manually assign the event that will trigger when clicked.
        Button button;

        //Retrieve the OK button and assign the onClick event.
        Dialog dialog = this.getDialog();
        // getButton only returns the button after the dialog has been shown, hence the call after
        // super.showDialog. Replacing its click listener also stops the automatic dismiss, so
        // onClick dismisses the dialog itself.
        button = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(this);
    }
}
