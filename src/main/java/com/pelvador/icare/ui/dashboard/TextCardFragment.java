/*
 * Builds a dismissable card from a text and an integer taken from its arguments, with a close icon
 * that reports to a parent fragment implementing TextFragmentListener. Unlike the icon cards, the
 * number is always written into its view, and a negative number hides the center_view group
 * instead of swapping an icon.
 */
package com.pelvador.icare.ui.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvador.icare.R;

/** Card showing a text and a number. */
public class TextCardFragment extends Fragment {
	private static final String TAG = "aa";

	private View rootView;
	
	private String text;
	private int number;
	
	/**
	 * The keys "txt" and "number" must match those read in onCreate, and setArguments keeps the
	 * values across recreation.
	 */
	public static TextCardFragment newInstance(String text, int number) {
		TextCardFragment fragment = new TextCardFragment();
		Bundle args = new Bundle();
		args.putString("txt", text);
		args.putInt("number", number);
		fragment.setArguments(args);
		return fragment;
	}
	
	/** Reads the text and number arguments. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without arguments the text stays null and the number 0, so the card shows no text and a
		// visible "0".
		if (args != null) {
			this.text = args.getString("txt");
			this.number = args.getInt("number");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(2131361887,
				container, false);
		((TextView) rootView.findViewById(R.id.textText)).setText(this.text);
		((TextView) rootView.findViewById(R.id.textNumber)).setText(String
				.format("%d", this.number));
		ViewGroup badgeView = (ViewGroup) rootView.findViewById(R.id.center_view);
		// Example: -1 hides the group with INVISIBLE, which keeps its layout space, while 0 and up
		// show it.
		badgeView.setVisibility(this.number < 0 ? View.INVISIBLE : View.VISIBLE);
		View clearView = rootView.findViewById(R.id.close_icon);
		clearView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The parent is resolved at click time; with no matching listener the click is
				// ignored.
				Fragment frag = getParentFragment();
				if (frag instanceof TextFragmentListener) {
					((TextFragmentListener) frag).onDismissRequested();
				}
			}
		});
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	public interface TextFragmentListener {
		/** Close icon was clicked. */
		public void onDismissRequested();
	}
}
