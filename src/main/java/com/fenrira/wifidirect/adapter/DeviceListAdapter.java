/*
 * Adapts a list of WifiP2pDevice objects to list rows. Each row shows the device name and a
 * readable status word. getCount and getItem read the caller's list directly, so changes to that
 * list show up the next time the view asks for rows. The list must be non-null.
 */
package com.fenrira.wifidirect.adapter;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrira.wifidirect.R;
import com.fenrira.wifidirect.interfaces.ListButtonListener;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter{

	private List<WifiP2pDevice> mList;
	private Context mContext;
	private ListButtonListener listButtonListener;
	
	/**
	 * Keeps the caller's list by reference rather than copying it. The listener is stored
	 * alongside it.
	 */
	public DeviceListAdapter(List<WifiP2pDevice> mList,
			Context context, ListButtonListener disc) {
		super();
		this.mList = mList;
		this.mContext = context;
		this.listButtonListener = disc;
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
		// A row's id is its position, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = li.inflate(R.layout.list_device_item, null);
		
		TextView txt_dev_name = (TextView) v.findViewById(R.id.dev_name);
		TextView txt_dev_status = (TextView) v.findViewById(R.id.dev_status);
		
		txt_dev_name.setText(mList.get(position).deviceName);
		txt_dev_status.setText(getDeviceStatus(mList.get(position).status));
		
		
		return v;
	}
	
	/**
	 * Maps the WifiP2pDevice status constants to English labels. Any other value becomes
	 * "Unknown".
	 */
	private static String getDeviceStatus(int deviceStatus) {
        String stat;
        switch (deviceStatus) {
            case WifiP2pDevice.AVAILABLE:
            	stat = "Available";
            	break;
            case WifiP2pDevice.INVITED:
            	stat = "Invited";
            	break;
            case WifiP2pDevice.CONNECTED:
            	stat = "Connected";
            	break;
            case WifiP2pDevice.FAILED:
            	stat = "Failed";
            	break;
            case WifiP2pDevice.UNAVAILABLE:
            	stat = "Unavailable";
            	break;
            default:
            	stat = "Unknown";
            	break;
        }
        return stat;
    }

}
