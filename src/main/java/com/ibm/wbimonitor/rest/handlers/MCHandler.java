package com.ibm.wbimonitor.rest.handlers;

/**
 * The MC resource's handler. UDFHandler names this class for its logger; no URI is routed here.
 */
public class MCHandler {
}
