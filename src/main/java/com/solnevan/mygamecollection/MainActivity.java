/*
 * Main Android activity, with all behavior inherited from Capacitor's BridgeActivity.
 */
package com.solnevan.mygamecollection;

import com.getcapacitor.BridgeActivity;

/**
 * The empty body adds no overrides or extra setup.
 */
public class MainActivity extends BridgeActivity {}
