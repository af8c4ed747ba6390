package app.com;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each item as a single text line in the bundled font. Every item is cast to String when its
 * row is built.
 */
class SortAdapter<S> extends ArrayAdapter {

    private LayoutInflater inflater;
    private List<S> items;
    private Typeface typeface;
    public SortAdapter(Context context, int resource, int textViewResourceId, List<S> items, Activity activity) {
        super(context, resource, textViewResourceId, items);
        this.items = items;
        // The inflater and the font both come from the activity, not from the context passed to
        // super.
        inflater =  (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/IRSans.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // assign the view we are converting to a local variable
        View view = convertView;

        // first check to see if the view is null. if so, we have to inflate it.
        // to inflate it basically means to render, or show, the view.
        if (view == null) {
            // A row is inflated and styled only when convertView is null, and filled on every call.
            view = inflater.inflate(R.layout.sort_base_adapter_layout, null);
            TextView textView = (TextView) view.findViewById(R.id.SortBaseTV);
            textView.setTypeface(typeface);
        }
        // Any element that is not a String throws ClassCastException here.
        ((TextView) view.findViewById(R.id.SortBaseTV)).setText((String) items.get(position));

        return view;
    }
}
