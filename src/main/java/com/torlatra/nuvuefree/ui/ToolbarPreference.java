package com.torlatra.nuvuefree.ui;

import android.content.Context;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torlatra.nuvuefree.R;

/**
 * Implements a simple toolbar in the preference activity. This handles the back-button for us
 * and provides an easy to understand how to get back to the menu from a sub-menu.
 */
public class ToolbarPreference extends Preference {
    /**
     * Called when this toolbar preference is created.
     *
     * @param context The current application context.
     * @param attrs   The XML parameters in map form.
     */
    public ToolbarPreference(Context context, AttributeSet attrs) {
        //Call up the chain bottom.
        super(context, attrs);
    }

    /**
     * Creates the actual view for this preference.
     *
     * @param root The view group that represents the root of the <code>PreferenceScreen</code>
     *             which is using this preference object.
     * @return The view that represents this preference in the list.
     */
    @Override
    protected View onCreateView(ViewGroup root) {
        //Clear out padding since now only the toolbar is being used.
        root.setPadding(0, 0, 0, 0);

        //View
        LayoutInflater layoutInflater = (LayoutInflater)this.getContext()
                                                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing root with attachToRoot false gives the view the root's layout params; the
        // preference framework adds the returned view itself.
        View theView = layoutInflater.inflate(R.layout.settings_toolbar, root, false);

        //Set up for a back button.
        Toolbar toolbar = (Toolbar)theView.findViewById(R.id.toolbar);
        // The back icon is the navigation button whose clicks go to the dismiss listener installed
        // below.
        toolbar.setNavigationIcon(R.drawable.ic_back);

        //Give the toolbar the title of this preference.
        toolbar.setTitle(this.getTitle());

        //Install listener for the back navigation button.
        toolbar.setNavigationOnClickListener(new ToolbarDismissListener(this));

        // The title comes from getTitle, so the toolbar shows the title set for this preference in
        // XML.
        return theView;
    }
}
