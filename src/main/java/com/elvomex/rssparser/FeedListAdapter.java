/*
 * Binds a list of feed Message objects to rows of list_item_podcast, each showing a title, a short
 * description and two icons for favourite and downloaded. Rows are recycled through convertView,
 * and the row position doubles as its id.
 */
package com.elvomex.rssparser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvomex.radio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ListAdapter to show the RSS feed in a list
 */
public class FeedListAdapter extends BaseAdapter {

    private Context context;
    private List<Message> messages = new ArrayList<Message>();
    private LayoutInflater li;

    /**
     * Constructor
     *
     * @param context  The context
     * @param list     The messages to show
     */
    public FeedListAdapter(Context context, List<Message> list) {
        // A null list keeps the empty list, so getCount() returns 0; any exception from the
        // inflater lookup is swallowed.
        try{
            this.context = context;
            li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(null != list){
                messages = list;
            }
        }catch (Exception e){

        }

    }

    @Override
    public int getCount() {
        if (null != messages) {
            return messages.size();
        } else
            return 0;
    }

    /**
     * Only swaps the list reference; the caller has to call notifyDataSetChanged() for the list
     * view to redraw. Passing null makes getCount() return 0.
     */
    public void setData(List<Message> msg){
        messages = msg;
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow position, so they change when the data is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message message = messages.get(position);
        View itemView = convertView;
        if(convertView == null)
            itemView = li.inflate(R.layout.list_item_podcast, null);

        ((TextView)itemView.findViewById(R.id.mLine1)).setText(message.getTitle());
        ((TextView)itemView.findViewById(R.id.mLine2)).setText(message.getDescription());

        ImageView fav = itemView.findViewById(R.id.favorited);
        // Both branches set visibility because a recycled row keeps whatever visibility it had for
        // its previous item; GONE also removes the icon's space.
        if(message.isFavrorite()){
            fav.setVisibility(View.VISIBLE);
        } else{
            fav.setVisibility(View.GONE);
        }

        ImageView dwn = itemView.findViewById(R.id.downloaded);
        if(message.isDownload()){
            dwn.setVisibility(View.VISIBLE);
        } else{
            dwn.setVisibility(View.GONE);
        }

        return itemView;
    }
}
