/*
 * Plain holder; nsrStates can be empty while nsr412 is filled, as for S801412PAL in the tests.
 */
package it.smi.installer.info.internal.model;

import java.util.List;

/**
 * A palmax library (holding ABPMP00F) with its NSR state, custom levels, favourites and layouts.
 */
public class PalmaxLibrary {
	public String palmaxName;
	public List<NSRState> nsrStates;
	public NSR412State nsr412;
	public List<CustomLevel> customLevels;
	public List<UserPerspectivePair> favorites;
	public List<UserPerspectivePair> layouts;
}
