/*
 * Shows a list of Subtitle objects as rows of name, URL and language, reusing recycled rows and
 * creating the inflater on first use.
 */
package app.com;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class SubtitleAdapter extends BaseAdapter {

    private Context context;
    private Activity activity;
    private LayoutInflater inflater;
    private List<Subtitle> subtitles;
    /**
     * Static, so it is shared by every SubtitleAdapter and holds whichever subtitle was bound
     * last, not a user's choice.
     */
    private static Subtitle currentSubtitle;

    public SubtitleAdapter(Context context,Activity activity, List<Subtitle> subtitles) {
        this.context = context;
        this.activity = activity;
        this.subtitles = subtitles;
    }

    @Override
    public int getCount() {
        return subtitles.size();
    }

    @Override
    public Object getItem(int location) {
        return subtitles.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        currentSubtitle = subtitles.get(position);

        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is refilled as it is; only a missing one is inflated from the layout.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.subtitle_item, null);

        TextView sub_lang = (TextView) convertView.findViewById(R.id.sub_lang);
        TextView sub_name = (TextView) convertView.findViewById(R.id.sub_name);
        TextView sub_url = (TextView) convertView.findViewById(R.id.sub_url);

        sub_name.setText(currentSubtitle.getName());
        sub_url.setText(currentSubtitle.getUrl());
        sub_lang.setText(currentSubtitle.getLang());

        return convertView;
    }
}
