package com.torlatra.nuvuefree;

/**
 * Blocks off the UI thread until the activity's serverLatch reaches zero; it also clears new
 * messages if interrupted.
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
        
        activity.sessionManager.clearNewMessages();
    }
}
