/*
 * Runnable that keeps one owner reference and passes it to a.access$3100 each time run is called.
 */
package com.cocos.analytics.b;

final class AnalyticsRunnableOne implements Runnable {
    private a owner;

    AnalyticsRunnableOne(a owner) {
        this.owner = owner;
    }

    public final void run() {
        a.access$3100(this.owner);
    }

}
