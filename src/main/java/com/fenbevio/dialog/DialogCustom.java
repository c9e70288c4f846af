/*
 * Builds a dialog from constructor arguments: a title, a text, a list of strings and up to two
 * buttons, with each null part hidden. Every outcome goes to dialogResult with the given request
 * code. A list tap reports the position, the left button reports 0, the right button reports 1,
 * and a dismissal without a choice reports -1. dialogResultPerformed makes sure a choice is not
 * followed by a second -1 report when dismiss runs.
 */
package com.fenbevio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenbevio.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DialogCustom extends Dialog {

	private TextView textViewTitle;
	private LinearLayout linearLayoutTitle;
	private TextView textViewText;
	private ScrollView scrollViewText;
	private ListView listViewList;
	private FrameLayout frameLayoutLeft;
	private FrameLayout frameLayoutRight;
	private Button buttonLeft;
	private Button buttonRight;
	private LinearLayout linearLayoutButtons;

	private List<String> adapterList = new ArrayList<String>(); 
	private DialogListAdapter dialogListAdapter;
	
	private DialogResult dialogResult;
	/**
	 * Must be set to true before dismiss() is called in every handler; if the order were swapped,
	 * the overridden dismiss would also report -1.
	 */
	private boolean dialogResultPerformed = false;
	private int requestCode;
	
	public DialogCustom(final Context context, int theme, final int requestCodePar, final DialogResult dialogResultPar, String[] dataList, String text, 
			String title, String buttonLeftText, String buttonRightText) {

		super(context, theme);
		setContentView(R.layout.dialog);

		// force width of the dialog
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		linearLayoutTitle = (LinearLayout) findViewById(R.id.linearLayoutTitle);
		textViewText = (TextView) findViewById(R.id.textViewText);
		scrollViewText = (ScrollView) findViewById(R.id.scrollViewText);
		listViewList = (ListView) findViewById(R.id.listViewList);
		frameLayoutLeft = (FrameLayout) findViewById(R.id.frameLayoutLeft);
		frameLayoutRight = (FrameLayout) findViewById(R.id.frameLayoutRight);
		buttonLeft = (Button) findViewById(R.id.buttonLeft);
		buttonRight = (Button) findViewById(R.id.buttonRight);
		linearLayoutButtons = (LinearLayout) findViewById(R.id.linearLayoutButtons);
				
		requestCode = requestCodePar;
		dialogResult = dialogResultPar;
		
		// title
		if (title != null) {
			textViewTitle.setText(title);
		}
		else {
			linearLayoutTitle.setVisibility(View.GONE);
		}
		
		// text
		if (text != null) {
			textViewText.setText(text);
		}
		else {
			scrollViewText.setVisibility(View.GONE);
		}

		// list
		if (dataList != null) {
			// The array is copied into adapterList, and the adapter renders that list.
			Collections.addAll(adapterList, dataList);
			dialogListAdapter = new DialogListAdapter(context, adapterList);
			listViewList.setAdapter(dialogListAdapter); 
			listViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Entries starting with "#" are shown as disabled separators; tapping one
					// reports nothing and keeps the dialog open.
					if (!((String) parent.getItemAtPosition(position)).startsWith("#")) { // # means disabled
						dialogResult.dialogResult(requestCode, position);
						dialogResultPerformed = true;
						dismiss();
					}
				}

			});
		}
		else {
			listViewList.setVisibility(View.GONE);
		}
		
		// buttons
		if (buttonLeftText == null && buttonRightText == null) {
			linearLayoutButtons.setVisibility(View.GONE);
		}
		else {
			// button left
			if (buttonLeftText != null) {
				if (buttonRightText == null) {
					// When the left button is the only one, its frame takes the full width with
					// 20dp side margins. At density 3 the margin is 60.5, truncated to 60 px.
					LinearLayout.LayoutParams layoutPatams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					int padding = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
					layoutPatams.setMargins(padding, 0, padding, 0);
					frameLayoutLeft.setLayoutParams(layoutPatams);
				}
				buttonLeft.setText(buttonLeftText);
				// The click is handled on the surrounding frame, not on the button itself.
				frameLayoutLeft.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialogResult.dialogResult(requestCode, 0);
						dialogResultPerformed = true;
						dismiss();
					}
				});
			}
			else {
				frameLayoutLeft.setVisibility(View.GONE);
			}
			
			// button right
			if (buttonRightText != null) {
				// Mirrors the left-button case: a lone right button gets the full width and the
				// same margins.
				if (buttonLeftText == null) {
					LinearLayout.LayoutParams layoutPatams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					int padding = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
					layoutPatams.setMargins(padding, 0, padding, 0);
					frameLayoutRight.setLayoutParams(layoutPatams);
				}
				buttonRight.setText(buttonRightText);
				frameLayoutRight.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialogResult.dialogResult(requestCode, 1);
						dialogResultPerformed = true;
						dismiss();
					}
				});
			}
			else {
				frameLayoutRight.setVisibility(View.GONE);
			}
		}
	
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		
		// Runs after the dialog is dismissed, so the -1 report arrives only after a dismissal in
		// which no choice was made.
		if (!dialogResultPerformed) {
			dialogResult.dialogResult(requestCode, -1);
		}
	}
	
}
