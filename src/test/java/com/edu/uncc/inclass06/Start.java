package com.edu.uncc.inclass06;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: opens the app as the launcher does, with the NewsAPI stand-in up, and
 * prints what the screen shows. Run by `mvn test -Dtest=Start`; plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Activity activity = Host.launch();
        System.out.println("Title: " + activity.getTitle());
        int[] texts = {R.id.textView_searchKey, R.id.newstitletext, R.id.publishedtext,
                R.id.newsdescription, R.id.paginationview, R.id.textView_attribureNewsApi};
        for (int id : texts) {
            TextView view = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + view.getText());
        }
        for (int id : new int[] {R.id.imageButton_back, R.id.imageButton_next}) {
            View button = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id)
                    + (button.isEnabled() ? ": enabled" : ": disabled"));
        }
    }
}
