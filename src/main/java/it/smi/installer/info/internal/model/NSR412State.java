/*
 * The constructor takes the four fields already split, in order; a shorter array throws
 * ArrayIndexOutOfBoundsException.
 */
package it.smi.installer.info.internal.model;

/**
 * The four fields of the SMNSRDTA data area: NSR, AS, VPG and build.
 */
public class NSR412State {
	public String nsr;
	public String as;
	public String vpg;
	public String build;

	public NSR412State(String[] values) {
		nsr = values[0];
		as = values[1];
		vpg = values[2];
		build = values[3];
	}
}
