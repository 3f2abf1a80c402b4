/*
 * Hosts a preference hierarchy inside a plain fragment by creating a PreferenceManager through
 * reflection. Its stop, destroy and activity-result hooks are also called through reflection.
 * onCreate builds the manager and inflates the root view once. When a preference XML id was saved,
 * it also inflates that XML and notifies an OnPreferenceAttackedListener. Binding the screen to
 * the list is posted through a Handler, so repeated requests collapse into a single bind.
 * onCreateView returns the same root view each time, and onDestroyView detaches it from its old
 * parent so it can be added again.
 */
package com.bosch.rrc.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;

import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.tt.bosch.control.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

// PreferenceManager's constructor and dispatch methods are hidden, so they are reached by reflection.
public abstract class PreferenceListFragment extends BaseRefreshFragment {
    private PreferenceManager preferenceManager;
    /**
     * Preference XML resource id, where 0 means none. It is assigned only when restoring saved
     * state in onCreate.
     */
    private int xmlResId;
    /**
     * Message 0 means bind the screen to the list; any other message is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message message) {
            if (message.what == 0) {
                bindPreferenceScreen();
            }
        }
    };
    private ListView listView;
    private View rootView;

    /**
     * A bind needs both a screen and a list. Once onDestroy has nulled listView, any queued bind
     * does nothing.
     */
    private void bindPreferenceScreen() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen == null || listView == null) {
            return;
        }
        preferenceScreen.bind(listView);
    }

    /**
     * Calls the hidden (Activity, int) constructor. On any failure it prints the trace and returns
     * null, after which the reflective calls below end up in their own catch blocks.
     */
    private PreferenceManager createPreferenceManager() {
        try {
            Constructor constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            return (PreferenceManager) constructor.newInstance(getActivity(), 100);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A bind that is already queued makes this return, so several calls before the handler runs
     * give a single bind.
     */
    private void scheduleBind() {
        if (handler.hasMessages(0)) {
            return;
        }
        handler.obtainMessage(0).sendToTarget();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same "xml" key that onCreate reads back.
        outState.putInt("xml", xmlResId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // A failure here only prints a stack trace, and the fragment's stop has already
            // completed.
            Method method = PreferenceManager.class.getDeclaredMethod("dispatchActivityStop");
            method.setAccessible(true);
            method.invoke(preferenceManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void inflatePreferences(final int preferencesResId) {
        try {
            // Inflates into the current screen and installs the result. Reflection wraps errors
            // thrown by the target, so the cause is logged when present to show the real error.
            Method method = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
            method.setAccessible(true);
            setPreferenceScreen((PreferenceScreen) method.invoke(preferenceManager, getActivity(),
                preferencesResId, getPreferenceScreen()));
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            Logger.error("PreferenceListFragment", "Error: " + cause.getMessage());
        }
    }

    /**
     * Returns null while no manager exists, instead of calling through a null reference.
     */
    public Preference findPreference2(CharSequence key) {
        if (preferenceManager == null) {
            return null;
        }
        return preferenceManager.findPreference(key);
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod("getPreferenceScreen");
            method.setAccessible(true);
            // Returns null if the reflective call fails in any way.
            return (PreferenceScreen) method.invoke(preferenceManager);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
            method.setAccessible(true);
            // A bind is queued only when setPreferences returns true and the screen is non-null.
            boolean success = (Boolean) method.invoke(preferenceManager, preferenceScreen);
            if (success && preferenceScreen != null) {
                scheduleBind();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            Method method = PreferenceManager.class.getDeclaredMethod("dispatchActivityResult", int.class, int.class, Intent.class);
            method.setAccessible(true);
            method.invoke(preferenceManager, requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML id is restored before the check further down decides whether to inflate
        // anything.
        if (savedInstanceState != null) {
            xmlResId = savedInstanceState.getInt("xml");
        }

        preferenceManager = createPreferenceManager();

        // The root view is inflated here rather than in onCreateView, so it outlives view
        // re-creation. It has no parent until a container adds it.
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.preference_with_header, null);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        // An empty footer that cannot be selected.
        listView.addFooterView(new View(getActivity()), null, false);
        UiHelper.applySelectorStyle(getActivity(), listView);

        // With an id, the screen is inflated and a bind is queued. The activity, or failing that
        // the fragment itself, must implement OnPreferenceAttackedListener, or creation fails with
        // a RuntimeException.
        if (xmlResId != 0) {
            inflatePreferences(xmlResId);
            scheduleBind();
            if (getActivity() instanceof OnPreferenceAttackedListener) {
                ((OnPreferenceAttackedListener) getActivity()).onPreferenceAttacked(getPreferenceScreen(),
                    xmlResId);
            } else {
                if (this instanceof OnPreferenceAttackedListener) {
                    ((OnPreferenceAttackedListener) this).onPreferenceAttacked(getPreferenceScreen(),
                        xmlResId);
                } else {
                    throw new RuntimeException("No OnPreferenceAttackedListener implemented.");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Queues a bind each time the view is requested; listView already exists from onCreate.
        scheduleBind();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before the destroy call so a bind still waiting in the handler finds no list and
        // returns.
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
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching lets the same rootView join a new container on the next onCreateView.
        ViewParent viewParent = rootView.getParent();
        if (viewParent != null) {
            ((ViewGroup) viewParent).removeView(rootView);
        }
    }

    /**
     * Receives the screen and XML id that onCreate has just inflated.
     */
    public interface OnPreferenceAttackedListener {
        void onPreferenceAttacked(PreferenceScreen preferenceScreen, int xml);
    }
}
