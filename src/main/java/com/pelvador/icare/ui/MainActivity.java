package com.pelvador.icare.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvador.icare.R;
import com.pelvador.icare.calendar.MessageDialog;
import com.pelvador.icare.service.CaredUserManager;
import com.pelvador.icare.ui.about.AboutFragment;
import com.pelvador.icare.ui.dashboard.DashboardFragment;
import com.pelvador.icare.ui.dashboard.DashboardFragment2;
import com.pelvador.icare.ui.dashboard.DashboardFragment3;
import com.pelvador.icare.ui.dashboard.DashboardFragment4;
import com.pelvador.icare.ui.map.MapFragment;
import com.pelvador.icare.ui.pals.LoginFragment;
import com.pelvador.icare.ui.settings.SettingsFragment;
import com.pelvador.ilib.AppAccount;
import com.pelvador.log.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * The launcher: a drawer of top-level screens beside one content container.
 */
public class MainActivity extends AppCompatActivity
{
	private static final String logTag = "MainActivity";

	private MaDrawerLayout drawerLayout;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;
	/** The titles of the screens under the sub-screens shown, the top one first. */
	private final ArrayDeque<CharSequence> coveredTitles = new ArrayDeque<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Held until the fragments are gone in onDestroy, whatever order they are destroyed in: a
		// hidden dashboard may go before the sub-screen over it, which still stops its monitor.
		CaredUserManager.getInstance().open(this);
		setContentView(R.layout.main_activity);

		drawerLayout = (MaDrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.drawer_items)));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawer(GravityCompat.START);
				showTopFragment(position);
			}
		});

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// The screen shown again gets back its title; a top-level one also the drawer.
				while (coveredTitles.size() > getSupportFragmentManager().getBackStackEntryCount())
					getSupportActionBar().setTitle(coveredTitles.pop());
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					drawerToggle.setDrawerIndicatorEnabled(true);
					drawerLayout.setDrawerLockMode(MaDrawerLayout.LOCK_MODE_UNLOCKED);
				}
			}
		});

		// ExportImportFragment opens the database, exports or imports it when asked, then calls
		// onInitialize.
		if (savedInstanceState != null)
			coveredTitles.addAll(savedInstanceState.getCharSequenceArrayList("coveredTitles"));
		else
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, ExportImportFragment.newInstance(savedInstanceState)).commit();
	}

	/**
	 * Continues the start once the database is open: shows the first screen.
	 */
	public void onInitialize(Bundle savedState)
	{
		Logger.verbose(logTag, "onInitialize");
		showDefaultFragment();
	}

	/** Shows the dashboard of the style chosen in the settings. */
	public void showDefaultFragment()
	{
		// Position 0 of drawer_items is the dashboard.
		showTopFragment(0);
	}

	private void showTopFragment(int position)
	{
		Fragment f;
		switch (position) {
		case 0:
			f = newDashboard(AppAccount.getInstance(this).getStyle());
			break;
		case 1:
			f = MapFragment.newInstance();
			break;
		case 2:
			f = SettingsFragment.newInstance();
			break;
		case 3:
			f = LoginFragment.newInstance(false);
			break;
		// Position 4 and any position beyond it show the About screen.
		default:
			f = AboutFragment.newInstance();
			break;
		}
		FragmentManager fm = getSupportFragmentManager();
		// Clears every sub-screen first. This fires the back-stack listener, which restores the
		// covered titles and unlocks the drawer; the title set below then overrides them.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction().replace(R.id.content_frame, f).commit();
		// position must have an entry in drawer_items.
		setActionBarState(false, getResources().getStringArray(R.array.drawer_items)[position]);
	}

	private static Fragment newDashboard(int style)
	{
		switch (style) {
		case 1:
			return DashboardFragment.newInstance();
		case 2:
			return DashboardFragment2.newInstance();
		case 3:
			return DashboardFragment3.newInstance();
		// A style other than 1 to 3 gives DashboardFragment4.
		default:
			return DashboardFragment4.newInstance();
		}
	}

	/** True when the carer cares for at least one person. */
	public boolean hasPairedDevices()
	{
		return !AppAccount.getInstance(this).getCaredItems().isEmpty();
	}

	/** True when the carer cares for someone; else tells that a pairing is needed. */
	public boolean ensurePaired()
	{
		if (hasPairedDevices())
			return true;
		// Keeps repeated calls from stacking a second copy of the dialog.
		if (getSupportFragmentManager().findFragmentByTag("DIALOG_PAIR_REQUIRED") == null)
			MessageDialog.newInstance(0, R.drawable.action_pair, getString(R.string.title_pairing),
					getString(R.string.msg_pairing_no_device), getString(android.R.string.ok), null)
					.show(getSupportFragmentManager(), "DIALOG_PAIR_REQUIRED");
		return false;
	}

	/**
	 * Shows a sub-screen over the current one, which is hidden and keeps its view and state; Back
	 * returns to it and its title.
	 */
	public void showFragment(Fragment f)
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment shown = fm.findFragmentById(R.id.content_frame);
		if (shown != null)
			ft.hide(shown);
		// Pushed before the sub-screen sets its own title. The back-stack listener pops it once
		// the stack gets shorter than coveredTitles.
		coveredTitles.push(getSupportActionBar().getTitle());
		// Added rather than replaced, so the hidden screen keeps its view.
		ft.add(R.id.content_frame, f).addToBackStack(null).commit();
	}

	/**
	 * @param subPage true shows Up for a sub-screen, false the drawer toggle of a top-level one
	 * @param title the title, or empty for the app's name
	 */
	public void setActionBarState(boolean subPage, String title)
	{
		drawerToggle.setDrawerIndicatorEnabled(!subPage);
		drawerLayout.setDrawerLockMode(subPage ? MaDrawerLayout.LOCK_MODE_LOCKED_CLOSED : MaDrawerLayout.LOCK_MODE_UNLOCKED);
		// A null or empty title shows the app's name.
		getSupportActionBar().setTitle(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);
	}

	/** Passes results (such as Google's or Facebook's sign-in) on to the fragments, as MALoginActivity does. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			// A fragment that throws does not stop the rest from getting the result.
			try {
				f.onActivityResult(requestCode, resultCode, intent);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Restored in onCreate, so the titles still pair with the back stack the fragment manager
		// restores.
		outState.putCharSequenceArrayList("coveredTitles", new ArrayList<>(coveredTitles));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the open in onCreate.
		CaredUserManager.getInstance().closeOnce();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Brings the indicator in line with the drawer state restored after onCreate.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toggle takes Home only while its indicator shows. On a sub-screen, Home acts as Back
		// instead.
		if (drawerToggle.isDrawerIndicatorEnabled() && drawerToggle.onOptionsItemSelected(item))
			return true;
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
