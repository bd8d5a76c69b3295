/*
 * Adapts a flat list of ListElement tree nodes to rows, indenting each row by its level and
 * picking icons by its place in the tree. Rows are inflated from the layout id given to the
 * constructor and reused through a ViewHolder kept as the view's tag. The list handed to
 * ArrayAdapter is the same object read by getCount and getItem here.
 */
package com.dh.mm.android.dssClient.hd.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dh.mm.android.dssClient.hd.ListElement;
import com.dh.mm.android.dssClient.hd.R;

import java.util.List;

public class DataAdapter extends ArrayAdapter<Object> {
    private LayoutInflater mInflater;
    private List<ListElement> listElements;
    private int mIconCollapse = R.drawable.list_unexpand;
    private int mIconExpand = R.drawable.list_expand;
    private int textViewResourceId;

    /**
     * Items are taken to be ListElement; another type fails only when a row reads it.
     */
    public DataAdapter(Context context,int textViewResourceId,List objects) {
        super(context,textViewResourceId,objects);

        mInflater = LayoutInflater.from(context);
        this.listElements = (List<ListElement>) objects;
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public int getCount() {
        return listElements.size();
    }

    @Override
    public Object getItem(int position) {
        return listElements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(textViewResourceId, null);
            holder = new ViewHolder();
            holder.Expandicon = (ImageView) convertView.findViewById(R.id.changel_id);
            holder.deviceIcon = (ImageView) convertView.findViewById(R.id.changel_icon);
            holder.textTitle = (TextView) convertView.findViewById(R.id.changel_item_desc);
            holder.chooseIcon = (ImageView) convertView.findViewById(R.id.change_item_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        convertView.setVisibility(View.VISIBLE);

        int level  = listElements.get(position).getLevel();
        // The indent is 20px per level, so level 2 pads the arrow by 40px; leaf rows below use
        // 16px per level instead.
        holder.Expandicon.setPadding(level * 20, holder.Expandicon.getPaddingTop(), 0, holder.Expandicon.getPaddingBottom());

        holder.textTitle.setText(listElements.get(position).getOutlineTitle());

        ListElement l = listElements.get(position);
        //recover the icon
        holder.Expandicon.setVisibility(View.VISIBLE);
        // A recycled row may still carry a leaf's hidden arrow or a root's hidden device icon, so
        // both are reset before the cases below.
        holder.Expandicon.setImageResource(mIconCollapse);
        holder.deviceIcon.setVisibility(View.VISIBLE);

        // Rows without a parent are top level: they show no device icon, only an arrow matching
        // their expanded state.
        if(!l.isMhasParent()) {
            holder.deviceIcon.setVisibility(View.GONE);
            if (!l.isExpanded()) {
                holder.Expandicon.setImageResource(mIconCollapse);
            } else {
                holder.Expandicon.setImageResource(mIconExpand);
            }
        } else {
            // A child with children of its own gets the device image and an arrow; a child without
            // children is a leaf.
            if (l.isMhasChild()) {
                holder.deviceIcon.setBackgroundResource(R.drawable.list_device);

                if (!l.isExpanded()) {
                    holder.Expandicon.setImageResource(mIconCollapse);
                } else {
                    holder.Expandicon.setImageResource(mIconExpand);
                }
            } else {
                holder.Expandicon.setPadding(level * 16, holder.Expandicon.getPaddingTop(), 0, holder.Expandicon.getPaddingBottom());
                // INVISIBLE rather than GONE keeps the arrow's space in the row's layout.
                holder.Expandicon.setVisibility(View.INVISIBLE);
                holder.deviceIcon.setBackgroundResource(R.drawable.list_channel);
            }
        }

        return convertView;
    }

    class ViewHolder {
        ImageView deviceIcon;
        ImageView Expandicon;
        TextView textTitle;
        ImageView chooseIcon;
    }

}
