/*
 * Maps the library's own priority levels to the integer priority constants of Google Play
 * services' LocationRequest. It does this through one lazily created shared instance whose entry
 * list is filled on the first lookup.
 */
package com.lorvivel.gms.location;

import java.util.ArrayList;

public class BasePriority {
	private static BasePriority instance;

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static BasePriority getInstance() {
		if (instance == null) {
			instance = new BasePriority();
		}

		return instance;
	}

	public ArrayList<PriorityEntry> entries;

	public enum PriorityLevel {
		PRIORITY_HIGH_ACCURACY, PRIORITY_BALANCED_POWER_ACCURACY, PRIORITY_LOW_POWER, PRIORITY_NO_POWER;
	}

	/**
	 * Fills the list on first use, then scans it linearly and returns the first entry whose level
	 * matches, or null when none does.
	 */
	public PriorityEntry getEntry(PriorityLevel level) {
		if (entries == null) {
			populate();
		}

		for (PriorityEntry entry : entries) {
			if (entry.level.equals(level)) {
				return entry;
			}
		}

		return null;
	}

	/**
	 * Adds one entry per enum level, each paired with the LocationRequest constant of the same
	 * name, so each of the four levels has a match.
	 */
	private void populate() {
		entries = new ArrayList<PriorityEntry>();

		entries.add(new PriorityEntry(PriorityLevel.PRIORITY_HIGH_ACCURACY,
				com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY));
		entries.add(new PriorityEntry(PriorityLevel.PRIORITY_BALANCED_POWER_ACCURACY,
				com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY));
		entries.add(new PriorityEntry(PriorityLevel.PRIORITY_LOW_POWER,
				com.google.android.gms.location.LocationRequest.PRIORITY_LOW_POWER));
		entries.add(new PriorityEntry(PriorityLevel.PRIORITY_NO_POWER,
				com.google.android.gms.location.LocationRequest.PRIORITY_NO_POWER));
	}

	// Location Client's requested Priority.
	public class PriorityEntry {
		private PriorityLevel level;
		private int value;

		public PriorityEntry(PriorityLevel level, int value) {
			this.level = level;
			this.value = value;
		}

		/**
		 * The Play services priority constant that a location request should be given for this
		 * entry's level.
		 */
		public int getValue() {
			return this.value;
		}
	}
}
