/*
 * Builds a dismissable card from a text and an integer kept in its argument bundle: newInstance
 * stores them, onCreate reads them back, and onCreateView shows the text, chooses an icon by the
 * number's sign, and shows the number only when it is zero or more. Tapping the close icon asks
 * the parent fragment to dismiss the card, provided that parent implements IconFragmentListener;
 * otherwise the tap does nothing.
 */
package com.pelvador.icare.ui.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.icare.R;

/** Card showing an icon, a text and a number. */
public class IconCardFragment extends Fragment {
	private static final String TAG = "ab";
	private ImageView iconView;
	private View rootView;
	
	private String text;
	private int number;
	
	/**
	 * The values go in the argument bundle so that they survive when the framework recreates the
	 * fragment; the keys must match those read in onCreate.
	 */
	public static IconCardFragment newInstance(String text, int number) {
		IconCardFragment fragment = new IconCardFragment();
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
		rootView = inflater.inflate(2131361888,
				container, false);
		iconView = (ImageView) rootView.findViewById(R.id.imageViewIcon);
		((TextView) rootView.findViewById(R.id.textText)).setText(this.text);
		TextView vNum = ((TextView) rootView.findViewById(R.id.textNumber));
		// Example: -1 sets the first icon and makes the count INVISIBLE, which still takes its
		// space; 0 sets the other icon and shows "0".
		if ( this.number < 0 ) {
			iconView.setImageDrawable(getActivity().getResources().getDrawable(2131165452));
			vNum.setVisibility(View.INVISIBLE);
		}
		else {
			iconView.setImageDrawable(getActivity().getResources().getDrawable(2131165476));
			vNum.setText(String.format("%d", this.number));
			vNum.setVisibility(View.VISIBLE);
		}
		View clearView = rootView.findViewById(R.id.close_icon);
		clearView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is resolved from the current parent at click time.
				Fragment frag = getParentFragment();
				if (frag instanceof IconFragmentListener) {
					((IconFragmentListener) frag).onDismissRequested();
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
	
	public interface IconFragmentListener {
		/** Close icon was clicked. */
		public void onDismissRequested();
	}
}
