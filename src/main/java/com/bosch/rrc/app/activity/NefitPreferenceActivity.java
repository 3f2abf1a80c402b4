/*
 * Hosts a preference hierarchy inside an ordinary activity by driving the platform
 * PreferenceManager through reflection on its non-public constructor and methods. onCreate builds
 * the manager, inflates a resource id restored from the saved state under "xml", and posts a
 * message so the handler binds the screen to the list view only after onCreate has set the content
 * view. Activity result, stop and destroy are forwarded to the manager by reflection. Each
 * reflective step catches its own exceptions, so a failure leaves a null manager or screen instead
 * of ending the activity. updateAllSummaries walks the screen and its categories, writing current
 * values into the summaries.
 */
package com.bosch.rrc.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.tt.bosch.control.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class NefitPreferenceActivity extends NefitActivity {
	private ListView listView;
	private PreferenceManager preferenceManager;
	private int xmlResId;

	/**
	 * Message 0 is the only one handled and means "bind the screen". It is processed later on the
	 * main thread, by which time onCreate has assigned listView.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				NefitPreferenceActivity.this.bindScreen();
			}
		}
	};

	/**
	 * A ListPreference shows the visible entry text rather than the stored value, and that is the
	 * only summary it gets from this method.
	 */
	private void updateSummary(Preference preference) {
		// Set the summary to reflect the new value.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.setSummary(listPreference.getEntry());
		} 
		if (preference instanceof EditTextPreference) {
			EditTextPreference editTextPreference = (EditTextPreference) preference;
			preference.setSummary(editTextPreference.getText());
		} 
		// This branch holds for every preference except list preferences, so a string stored under
		// the key replaces the summary set above. A non-string value under the key is ignored.
		if (!(preference instanceof ListPreference)) {
			SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
			Object stored = sharedPreferences.getAll().get(preference.getKey());
			String value = stored instanceof String ? (String) stored : null;
			if (value != null) {
				preference.setSummary(value);		
			}
		}
	}

	/**
	 * Binding silently does nothing while either the screen or the list view is still null.
	 */
	private void bindScreen() {
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		if (preferenceScreen != null) {
			if (listView != null) {
				preferenceScreen.bind(listView);
			}
		}
	}

	/**
	 * Only categories are descended into. Any other group, including a nested screen, is handed to
	 * updateSummary as one preference.
	 */
	private void updatePreferenceSummaries(Preference preference) {
		if (preference instanceof PreferenceCategory) {
			PreferenceCategory preferenceCategory = (PreferenceCategory) preference;
			int preferenceCount = preferenceCategory.getPreferenceCount();
			for (int i = 0; i < preferenceCount; i++) {
				Preference child = preferenceCategory.getPreference(i);
				updatePreferenceSummaries(child);
			}
		} else {
			updateSummary(preference);
		}
	}

	private PreferenceManager createPreferenceManager() {
		PreferenceManager manager = null;

		try {
			// The constructor is not public, so it is made accessible. On any failure the trace is
			// printed and null is returned, and every later reflective call then receives that
			// null manager.
			Constructor< PreferenceManager > constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			constructor.setAccessible(true);
			manager = constructor.newInstance(this, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return manager;
	}

	/**
	 * At most one bind message is queued at a time. The repeated calls in onCreate therefore
	 * collapse into a single bind.
	 */
	private void postBindScreen() {
		if (handler.hasMessages(0))
		{
			return;
		}
		handler.obtainMessage(0).sendToTarget();
	}

	public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
		try {
			Method setPreferencesMethod = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
			setPreferencesMethod.setAccessible(true);
			// The hidden setPreferences reports whether the screen actually changed, and a rebind
			// is scheduled only in that case.
			boolean result = (Boolean) setPreferencesMethod.invoke(preferenceManager, preferenceScreen);

			if (result && preferenceScreen != null) {
				postBindScreen();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			// Forwarded so that preferences which started activities through the manager receive
			// their results.
			Method method = PreferenceManager.class.getDeclaredMethod("dispatchActivityResult", int.class, int.class, Intent.class);
			method.setAccessible(true);
			method.invoke(preferenceManager, requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Only a recreated activity has a resource id here, taken from what onSaveInstanceState
		// stored under "xml". On a first start it stays 0 and nothing is inflated.
		if (bundle != null) {
			xmlResId = bundle.getInt("xml");
		}

		preferenceManager = createPreferenceManager();

		if (xmlResId != 0) {
			inflatePreferences(xmlResId);
			postBindScreen();
		}

		// This is a no-op when the call above already queued a bind, because postBindScreen skips
		// a pending message.
		postBindScreen();

		View contentView = getLayoutInflater().inflate(R.layout.activity_preference, null);

		listView = (ListView) contentView.findViewById(android.R.id.list);
		// An empty, non-selectable footer is added before the list view gets its selector style.
		listView.addFooterView(new View(this), null, false);
        UiHelper.applySelectorStyle(this, listView);

		setContentView(contentView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The list view is detached from its parent before the reference is dropped. After this
		// point listView is null, so addFooterView and removeFooterView must not be called.
		ViewParent parent = listView.getParent();
		if (parent != null) {
			((ViewGroup)parent).removeView(listView);
		}

		listView = null;

		try {
			Method method = PreferenceManager.class.getDeclaredMethod("dispatchActivityDestroy");
			method.setAccessible(true);
			method.invoke(preferenceManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putInt("xml", xmlResId);
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onStop() {
		super.onStop();

		try {
			Method method = PreferenceManager.class.getDeclaredMethod("dispatchActivityStop");
			method.setAccessible(true);
			method.invoke(preferenceManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void inflatePreferences(int resId) {
		try {
			Method inflateFromResourceMethod = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
			inflateFromResourceMethod.setAccessible(true);
			// The current screen is passed as the root, so the resource's preferences are merged
			// into it rather than replacing it.
			PreferenceScreen preferenceScreen = (PreferenceScreen) inflateFromResourceMethod.invoke(preferenceManager, this, resId, getPreferenceScreen());
			setPreferenceScreen(preferenceScreen);
		} catch (Exception e) {
			// Reflection failures other than invocation errors carry no cause
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			Logger.wtf("PreferenceListFragment", "Error: " + cause.getMessage());
		}
	}

	public void removeFooterView(View view) {
		// Removal is skipped while the list has no adapter.
		ListAdapter adapter = listView.getAdapter();
		if (adapter != null) {
			listView.removeFooterView(view);
		}
	}

	public Preference findPreference(CharSequence s1) {
		// A failed reflective construction leaves the manager null, and lookups then return null.
		if (preferenceManager == null) {
			return null;
		}

		return preferenceManager.findPreference(s1);
	}

	public PreferenceManager getPreferenceManager() {
		return preferenceManager;
	}

	public PreferenceScreen getPreferenceScreen() {
		PreferenceScreen preferenceScreen = null;

		try {
			Method method = PreferenceManager.class.getDeclaredMethod("getPreferenceScreen");
			method.setAccessible(true);
			preferenceScreen = (PreferenceScreen) method.invoke(preferenceManager);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return preferenceScreen;
	}

	public void addFooterView(View view, Object object, boolean b) {
		listView.addFooterView(view, object, b);
	}

	public void updateAllSummaries() {
		// A screen must be set, because it is fetched reflectively on every pass and dereferenced
		// without a null check.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			Preference preference = getPreferenceScreen().getPreference(i);
			updatePreferenceSummaries(preference);
		}
	}
}
