/*
 * Sets up a swipeable help screen of three pages, each pairing a string resource with a drawable,
 * in the order they are added. The list goes to a HelpListAdapter, which feeds a ViewFlow that
 * opens on the first page. A CircleFlowIndicator is linked to the ViewFlow to show the current
 * page.
 */
package com.fenrira.wifidirect;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.fenrira.wifidirect.adapter.HelpListAdapter;
import com.fenrira.wifidirect.ui.CircleFlowIndicator;
import com.fenrira.wifidirect.ui.ViewFlow;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends Activity
{
	private List<HelpObject> mList;
	private ViewFlow viewFlow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_layout);
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		
		// Pages appear in the order they are added here: search, choose channel, then share.
		mList = new ArrayList<HelpObject>();
		
		{
			HelpObject page = new HelpObject();
			page.setString(R.string.press_seacrh);
			page.setImage(R.drawable.help_search);
			mList.add(page);
		}
		
		{
			HelpObject page = new HelpObject();
			page.setString(R.string.choose_channel);
			page.setImage(R.drawable.select_search);
			mList.add(page);
		}
		
		{
			HelpObject page = new HelpObject();
			page.setString(R.string.start_share);
			page.setImage(R.drawable.share);
			mList.add(page);
		}
		
		HelpListAdapter helpListAdapter = new HelpListAdapter(mList, this);
		// The second argument makes the flow open at index 0, the first help page.
		viewFlow.setAdapter(helpListAdapter, 0);
		CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
        // The indicator is linked only after the adapter is set, so the ViewFlow already holds all
        // three pages.
        viewFlow.setFlowIndicator(indic);
	}
	
	/**
	 * Closes the help screen. The View argument is ignored.
	 */
	public void backNow(View v){
		finish();
	}
}
