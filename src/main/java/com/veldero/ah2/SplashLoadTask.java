/*
 * Waits about 100 ms off the main thread, then onPostExecute calls returnToShelf on the owning
 * Splash.
 */
package com.veldero.ah2;

import android.os.AsyncTask;

public final class SplashLoadTask
   extends AsyncTask
   {
     final Splash splash;

     public SplashLoadTask(Splash splash)
   {
           super();
           this.splash = splash;
     }

     private String pauseBriefly() {
           try {
               Thread.sleep(100L);
           } catch (InterruptedException ie) {
               // An interrupt only cuts the pause short; the task still finishes and navigates.
               ie.getMessage();
           }
       return null;
   }

     protected final Object doInBackground(Object... params) {
           return pauseBriefly();
   }

     protected final void onCancelled() {
   }

     protected final void onPostExecute(Object result) {
           this.splash.switchManager.returnToShelf(this.splash);
   }

}
