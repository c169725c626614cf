/*
 * versionJsonData holds either the server's reply or an error message; port stays 0 when its text
 * is not a number.
 */
package it.smi.installer.info.internal.model;

/**
 * A jspider server listed in a strato library's ABJSC00F, with the version it answered.
 */
public class JSpiderData {
	public String stratoLibName;
	public String name;
	public String address;
	public int port;
	public String contextName;
	public String versionJsonData;
}
