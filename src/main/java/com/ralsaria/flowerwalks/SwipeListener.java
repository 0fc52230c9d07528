/*
 * Maps swipes on the web view to page navigation: left calls goNext(), right calls goPrevious().
 */
package com.ralsaria.flowerwalks;

import android.content.Context;
import android.util.Log;

class SwipeListener extends MainActivity.SwipeTouchListener {

    final MainActivity mainActivity;

    SwipeListener(MainActivity mainActivity, Context ctx){
        // The superclass is an inner class of MainActivity, so its constructor needs an enclosing
        // instance.
        mainActivity.super(ctx);
        this.mainActivity=mainActivity;
    }

    @Override
    public void onSwipeLeft() {
        Log.v("Flowerwalk", "Swipe left");
        this.mainActivity.runJavascript("goNext();");
    }

    @Override
    public void onSwipeRight() {
        Log.v("Flowerwalk", "Swipe right");
        this.mainActivity.runJavascript("goPrevious();");
    }
}
