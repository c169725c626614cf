package it.smi.connection.http;

/**
 * HTTP settings handed to RetrieveInfo.getInformation.
 */
public class HttpSettings {
}
