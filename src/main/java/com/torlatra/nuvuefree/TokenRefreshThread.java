/*
 * Runs refreshLoginTokens on the given Flags off the calling thread; savePurchaseState starts it.
 */
package com.torlatra.nuvuefree;

class TokenRefreshThread extends Thread {
    final Flags owner;

    TokenRefreshThread(Flags owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.refreshLoginTokens();
    }
}
