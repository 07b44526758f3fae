package org.syvivia.radartrap;

/**
 * Calls from BackgroundService to the bound screens.
 */
interface LocationCollectorListener {
    void handleLocationUpdated();
    void gpsLost();
    void radarsLoaded();
    void finishLoading();
    void pleaseRate();
    void pleaseBuyPro();
    void thanksBuyPro();
}
