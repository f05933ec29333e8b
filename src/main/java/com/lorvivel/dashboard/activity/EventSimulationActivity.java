package com.lorvivel.dashboard.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;

import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.wtf.EventDefinitionManager;
import com.lorvivel.wtf.EventsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class EventSimulationActivity extends Activity {


    protected ArrayList<EventDefinition> events;
    protected ListView eventsList;
    protected EventsAdapter adapter;
    private Comparator<EventDefinition> comparator = new EventDefinitionComparator(this);

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorvivel_sdk_activity_event_simulation);
        eventsList = (ListView) findViewById(R.id.events_list);
        events = EventDefinitionManager.getInstance().getEventDefinitions(this);
        adapter = new EventsAdapter(this, events);
        // Drops definitions with a null or empty parent event id, so only child events remain to
        // be listed.
        Iterator<EventDefinition> iterator = events.iterator();
        while(iterator.hasNext()) {
            EventDefinition eventDefinition = iterator.next();
            if(TextUtils.isEmpty(eventDefinition.getParentEventLorvivelId())) {
                iterator.remove();
            }
        }
        // Sorted before the adapter is attached, so the list first appears in comparator order.
        Collections.sort(events, comparator);
        eventsList.setAdapter(adapter);
        eventsList.setOnItemClickListener(new EventItemClickListener(this));
    }



}
