/*
 * Turns a list of HelpObject pages into views for an adapter-driven widget. Each view comes from
 * help_item_layout, and its text and image are set from the page's two resource ids. The list is
 * held by reference, so later changes to it show up in getCount and getView.
 */
package com.fenrira.wifidirect.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrira.wifidirect.HelpObject;
import com.fenrira.wifidirect.R;

import java.util.List;

/**
 * One view a help page: its text above its image.
 */
public class HelpListAdapter extends BaseAdapter {
	
	private List<HelpObject> mList;
	private Context mContext;
	
	public HelpListAdapter(List<HelpObject> list, Context context) {
		super();
		mList = list;
		mContext = context;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the position itself, so a page's id changes if the list is reordered.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled view already has the layout and is only refilled. A new one is inflated with
		// attachToRoot false because the parent adds it itself.
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.help_item_layout, parent, false);
		}
		((TextView) v.findViewById(R.id.txt_help)).setText(mList.get(position).getString());
		((ImageView) v.findViewById(R.id.img_help)).setImageResource(mList.get(position).getImage());
		return v;
	}
}
