/*
 * Builds menu list rows from MenuItem objects and picks a layout by each item's type: 0 for
 * regular entries, 1 for sub entries, and any other value for section titles. Title rows get only
 * styled title text. The other two kinds also get an icon and a description, and a few entries,
 * matched by exact title, get their icon's right margin nudged. One Typeface, loaded from the app
 * assets in the constructor, styles every row title.
 */
package app.com;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuAdapter extends ArrayAdapter<MenuItem> {
    private final Context context;
    /**
     * The same list is also handed to the superclass; getView reads rows from it by position.
     */
    private final ArrayList<MenuItem> items;
    private Typeface typeface;

    public MenuAdapter(Context context, ArrayList<MenuItem> items) {
        super(context, R.layout.menu_item, items);
        this.context = context;
        this.items = items;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/IRSans.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is left unused, which also keeps the
        // additive margin changes below from piling up on a recycled row.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        MenuItem s = items.get(position);
        View rowView;
        if (s.getType() == 0) {
            // For regular items, position 0 uses the menu_item_p0 layout and later positions use
            // menu_item.
            if (position == -1 || position == -2)
                rowView = (inflater).inflate(R.layout.menu_item_p5, parent, false);
            else if (position == 0)
                rowView = (inflater).inflate(R.layout.menu_item_p0, parent, false);
            else
                rowView = (inflater).inflate(R.layout.menu_item, parent, false);
        } else if (s.getType() == 1)
            rowView = (inflater).inflate(R.layout.menu_item_sub, parent, false);
        else
            rowView = (inflater).inflate(R.layout.menu_item_title, parent, false);

        // Rows inflated from menu_item_title are expected to hold only the item_title view.
        if (s.getType() != 0 && s.getType() != 1) {
            TextView tv = rowView.findViewById(R.id.item_title);
            tv.setText(s.getTitle());
            tv.setTypeface(typeface);
        } else {
            // Every layout used for types 0 and 1 must provide item_title, item_description and
            // item_icon, or the calls below get a null view.
            TextView txtTitle = rowView.findViewById(R.id.item_title);
            TextView description = rowView.findViewById(R.id.item_description);
            ImageView imageView = rowView.findViewById(R.id.item_icon);
            imageView.setImageResource(s.getIcon());

            txtTitle.setText(s.getTitle());
            txtTitle.setTypeface(typeface);
            description.setText(s.getDescription());

            // Matching is by exact title text. The cast needs the icon to sit in a RelativeLayout.
            // getDimension returns pixels as a float, and the int cast truncates the sum, e.g. a
            // margin of 10 plus 4.5 px gives 14.
            if (s.getTitle().equals("بازگشت")) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                        imageView.getLayoutParams();
                lp.rightMargin = (int) (lp.rightMargin + context.getResources().getDimension(R.dimen._1_5dip));
                imageView.setLayoutParams(lp);
            } else if (s.getTitle().equals("آلبوم")) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                        imageView.getLayoutParams();
                lp.rightMargin = (int) (lp.rightMargin - context.getResources().getDimension(R.dimen._6dip));
                imageView.setLayoutParams(lp);
            } else if (s.getTitle().equals("ویدئو")) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                        imageView.getLayoutParams();
                lp.rightMargin = (int) (lp.rightMargin - context.getResources().getDimension(R.dimen._3dip));
                imageView.setLayoutParams(lp);
            } else if (s.getTitle().equals("راهنما")) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                        imageView.getLayoutParams();
                lp.rightMargin = (int) (lp.rightMargin - context.getResources().getDimension(R.dimen._5dip));
                imageView.setLayoutParams(lp);
            } else if (s.getTitle().equals("کانال تلگرام ما")) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                        imageView.getLayoutParams();
                lp.rightMargin = (int) (lp.rightMargin + context.getResources().getDimension(R.dimen._2dip));
                imageView.setLayoutParams(lp);
            }

        }
        return rowView;
    }

}
