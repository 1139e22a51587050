package com.torlatra.nuvuefree;

/**
 * Blocks off the UI thread until the activity's serverLatch reaches zero, then re-registers the
 * signed-in identities with the current purchase flags.
 */
class InitWaitThread extends Thread {
    final MainActivity activity;
    
    InitWaitThread(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            //wait until serverLatch changes to 0, then proceed
            this.activity.serverLatch.await();
        } catch (InterruptedException e) {
            //do nothing
        }
        
        activity.sessionManager.refreshLoginTokens();
    }
}
