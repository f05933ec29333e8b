/*
 * The activity builds its content view in code: a FrameLayout given the android.R.id.content id,
 * which holds an EventsFragment. The fragment starts loader 0 with its arguments in
 * onActivityCreated, and onCreateLoader backs it with an EventsLoader. onLoadFinished stores the
 * delivered list through setEvents and refreshes the adapter; onLoaderReset clears the list and
 * refreshes again.
 */
package com.lorvivel.dashboard.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.lorvivel.android.object.LorvivelEvent;
import com.lorvivel.wtf.EventsLoader;

import java.util.ArrayList;

/**
 * Shows LorvivelEvent items in a list fragment filled by EventsLoader.
 */
public class RatatouilleEventsActivity extends FragmentActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create a container for the ListFragment
        FrameLayout frameLayout = new FrameLayout(RatatouilleEventsActivity.this);
        frameLayout.setId(android.R.id.content);
        setContentView(frameLayout);

        // On recreation the fragment manager restores the existing fragment, so adding one here as
        // well would put a second copy on top.
        if (savedInstanceState == null) {
            // Place an instance of the list fragment in the Activity
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.replace(android.R.id.content, new EventsFragment());
            fragmentTransaction.commit();
        }
    }
    public static class EventsFragment extends ListFragment implements LoaderManager.LoaderCallbacks{

        ArrayList<LorvivelEvent> events;

        /**
         * A single adapter, built with a reference to this fragment, is created with the fragment
         * and reused as the list adapter.
         */
        private BaseAdapter adapter = new EventsAdapter(this);

        public EventsFragment() {
        }

        @Override public Loader<ArrayList<LorvivelEvent>> onCreateLoader(int id, Bundle args) {
            return new EventsLoader(getActivity(), args);
        }

        @Override public void onLoadFinished(Loader loader, Object data) {
            // The callbacks interface is raw, so data arrives as Object and is cast to the list
            // type that EventsLoader produces.
            setEvents((Loader<ArrayList<LorvivelEvent>>) loader, (ArrayList<LorvivelEvent>) data);
        }

        public void setEvents(Loader<ArrayList<LorvivelEvent>> loader, ArrayList<LorvivelEvent> events) {
            this.events = events;
            adapter.notifyDataSetChanged();
        }

        @Override public void onLoaderReset(Loader loader) {
            // Clears the list that was held from the last delivery rather than dropping the
            // reference.
            events.clear();
            adapter.notifyDataSetChanged();
        }

        @Override public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // This is null here, because onCreate adds the fragment without calling setArguments,
            // so the loader receives null args.
            Bundle args = getArguments();

            // Start loading the events
            getLoaderManager().initLoader(0, args, this);
            setListAdapter(adapter);
        }
    }
}
