package com.torlatra.nuvuefree;

class TokenRefreshThread extends Thread {
    final Flags owner;

    TokenRefreshThread(Flags fg) {
        super();
        owner = fg;
    }

    @Override
    public void run() {
        owner.refreshLoginTokens();
    }
}
