/*
 * Process-wide holder of a single Timer that runs at most one pending task. Each scheduleTask call
 * cancels whatever was scheduled before and, for a positive delay, starts a fresh timer.
 */
package com.miterix.api.ads;

import java.util.Timer;
import java.util.TimerTask;

public class MiterixAdViewScheduler {

	private static MiterixAdViewScheduler instance = null;	
	
   
    private MiterixAdViewScheduler() {
    	this.timer = new Timer();
    }
    
    static MiterixAdViewScheduler getInstance() {   
        if(instance == null) {   
            synchronized(MiterixAdViewScheduler.class) {   
              if(instance == null) {   
                instance = new MiterixAdViewScheduler();   
              }  
            }   
        }   
        return instance;   
    } 	

	private Timer timer;	
		
	/**
	 * The delay is in seconds; e.g. 30 runs the task 30000 ms later. A delay of zero or less only
	 * cancels. A new Timer is built each time because a cancelled Timer cannot schedule again.
	 */
	synchronized void scheduleTask(TimerTask task, int delay){
		
		if (this.timer != null) {
			timer.cancel();
			timer = null;
		}			
		
		if (delay > 0) {
			timer = new Timer();
			timer.schedule(task, delay * 1000);
		}			
	}
}
