/*
 * Shows one news headline at a time for a category the user picks. Tapping the category label
 * opens a dialog of seven categories. A pick shows a progress dialog and starts NewsAsync with the
 * request URL, and the downloaded list comes back through setData. setData stores the list, resets
 * counter and shows the first article. The next and previous buttons move counter around the list
 * with wrap-around, and updateNews redraws the title, relative publish time, description, image
 * and the "n Out of m" line for the article at counter, while tapping the image opens that same
 * article's page.
 */
package com.edu.uncc.inclass06;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Implementing NewsAsync.Data lets a finished download hand its list to setData, which AsyncTask
 * calls on the main thread so the views can be touched directly.
 */
public class MainActivity extends AppCompatActivity implements NewsAsync.Data {
    /**
     * Holds the category names offered in the chooser dialog; filled once in onCreate.
     */
    List<String> keywords = null;
    /**
     * Stays null until the first download finishes, then is replaced by each new result, including
     * a null or empty one.
     */
    List<Article> articleList = null;
    AlertDialog alertDialog = null;
    ProgressDialog progressDialog = null;
    /**
     * NewsAsync looks the request URL up under the literal "URL", so this key and that lookup must
     * stay equal or the request URL comes back null.
     */
    public static final String URL_KEY = "URL";
    public static final String KEYWORD_KEY = "KEYWORD";
    /**
     * Index of the article on screen; the wrap logic in the buttons keeps it between 0 and
     * articleList.size() - 1, and updateNews shows it plus one as the page number.
     */
    int counter=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_2);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);

        // Basic layout element initialization
        ImageView newsImageView = (ImageView)findViewById(R.id.newsimage);
        // The image doubles as the link to the current article, so it must be visible to receive
        // clicks.
        newsImageView.setVisibility(View.VISIBLE);
        newsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* On News Image Click:
                 * If article list exists and the size is greater than 0
                 * Then parse an intent (an intent is used to perform an operation on the operating system)
                 *    open the app or website URL on click of an news image
                 * Put that intent to activity.
                 */
                if(articleList != null && articleList.size() > 0) {
                    // Uses counter so the page opened is the article currently displayed, not the
                    // first one downloaded.
                    Uri uri = Uri.parse(articleList.get(counter).url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });

        // Add keywords
        keywords = new ArrayList<>();
        // The order of these adds sets the order in the dialog, so the dialog's which index maps
        // straight back to this list.
        keywords.add("Business");
        keywords.add("Entertainment");
        keywords.add("General");
        keywords.add("Health");
        keywords.add("Science");
        keywords.add("Sports");
        keywords.add("Technology");

        TextView searchKeyView = (TextView) findViewById(R.id.textView_searchKey);
        TextView attributionView = (TextView) findViewById(R.id.textView_attribureNewsApi);

        // NewsAPI link
        attributionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View attributeTextView) {
                // The attribution text opens the news service's home page in whatever app handles
                // web links.
                Uri uri = Uri.parse("https://newsapi.org/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // OnClick of Search Key
        searchKeyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (keywords != null && keywords.size() > 0) {
                    // Copied to an array because the dialog's setItems takes an array, and made
                    // final so the inner click listener can read keyword[which].
                    final String[] keyword = keywords.toArray(new String[keywords.size()]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.choose_category);
                    builder.setItems(keyword, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Check if there is internet connection
                            if(isConnected()) {
                                // Not cancelable, so the user cannot start another pick while
                                // waiting; setData is what dismisses it.
                                progressDialog = new ProgressDialog(MainActivity.this);
                                progressDialog.setTitle(R.string.loadingnews);
                                progressDialog.setCancelable(false);
                                progressDialog.show();

                                TextView searchKeyView = (TextView) findViewById(R.id.textView_searchKey);
                                // The label shows the chosen category so the user can see what the
                                // headlines belong to.
                                searchKeyView.setText(keyword[which]);
                                // The category name goes into the query exactly as listed, for
                                // example picking "Sports" yields category=Sports.
                                String url = "https://newsapi.org/v2/top-headlines?country=us&category=" + keyword[which] + "&apiKey=" + "YOUR_NEWS_API_KEY";
                                HashMap<String, String> urlData = new HashMap<>();
                                // The URL travels to the task as the single map argument, which
                                // NewsAsync reads as arr[0].
                                urlData.put(URL_KEY, url);
                                new NewsAsync(MainActivity.this).execute(urlData);
                            }
                            else {
                                // Without a connection no dialog or task is started, so the
                                // previous headlines stay on screen.
                                Toast.makeText(MainActivity.this, R.string.nointernetconnection,Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

        // OnClick Next button
        ImageButton nextButton = (ImageButton)findViewById(R.id.imageButton_next);
        // Disabled until setData receives at least two articles, since there is nothing to step
        // through before that.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if there is internet connection
                if (isConnected()) {
                    // Wraps forward: with 5 articles, counter 4 goes back to 0, any lower value
                    // goes up by one.
                    if(counter >= articleList.size() -1) {
                        counter = 0;
                    }
                    else {
                        counter++;
                    }
                    // Redraws the whole view for the new index, including the page number and
                    // image.
                    updateNews(articleList.get(counter));
                } else {
                    Toast.makeText(MainActivity.this, R.string.nointernetconnection, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // OnClick Previous button
        ImageButton previousButton = (ImageButton)findViewById(R.id.imageButton_back);
        // Disabled for the same reason as the next button, and re-enabled together with it in
        // setData.
        previousButton.setEnabled(false);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if there is internet connection
                if (isConnected()) {
                    // Wraps backward: at counter 0 with 5 articles it jumps to 4, otherwise it
                    // goes down by one.
                    if(counter <= 0) {
                        counter = articleList.size() -1;
                    }
                    else {
                        counter--;
                    }
                    updateNews(articleList.get(counter));
                } else {
                    Toast.makeText(MainActivity.this, R.string.nointernetconnection,Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns true only when the system reports an active network that is connected; with no
     * active network the info is null and the result is false.
     */
    public Boolean isConnected(){
        Boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected()){
            isConnected = true;
        }
        return isConnected;
    }

    @Override
    public void setData(ArrayList<Article> articleList, Boolean status) {
        // Stored before any check, so the image click and buttons always work on the latest
        // result.
        this.articleList = articleList;
        if(articleList != null && articleList.size() > 0) {
            ImageButton previousButton = (ImageButton)findViewById(R.id.imageButton_back);
            previousButton.setEnabled(true);
            ImageButton nextButton = (ImageButton)findViewById(R.id.imageButton_next);
            nextButton.setEnabled(true);

            // With a single article stepping would only redisplay the same one, so both buttons
            // are turned off again.
            if (articleList.size() == 1) {
                previousButton.setEnabled(false);
                nextButton.setEnabled(false);

            }

            // Dismissed and cleared so a later call does not dismiss the same dialog again.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Reset before updateNews because the page number and the image link both read
            // counter.
            counter = 0;
            updateNews(articleList.get(0));
        }
        else {
            // With a null or empty result the screen is cleared, navigation is disabled and a
            // message is shown, but only when progressDialog is set.
            if (progressDialog != null) {
                progressDialog.dismiss();
                TextView newsTitleText = (TextView) findViewById(R.id.newstitletext);
                TextView publishedText = (TextView) findViewById(R.id.publishedtext);
                TextView descriptionText = (TextView) findViewById(R.id.newsdescription);
                ImageView newsImageView = (ImageView) findViewById(R.id.newsimage);
                TextView pagination = (TextView) findViewById(R.id.paginationview);

                newsTitleText.setText("");
                publishedText.setText("");
                descriptionText.setText("");
                // Resource id 0 removes any image left from the previous category.
                newsImageView.setImageResource(0);
                pagination.setText("");
                ((ImageButton)findViewById(R.id.imageButton_back)).setEnabled(false);
                ((ImageButton)findViewById(R.id.imageButton_next)).setEnabled(false);
                Toast.makeText(this, R.string.nonewsfound, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads counter and articleList for the page number, so callers set counter to the article's
     * index and store the list before calling this.
     */
    public void updateNews(Article article) {
        TextView newsTitleText = (TextView) findViewById(R.id.newstitletext);
        TextView publishedText = (TextView) findViewById(R.id.publishedtext);
        TextView descriptionText = (TextView)findViewById(R.id.newsdescription);
        ImageView newsImageView = (ImageView) findViewById(R.id.newsimage);
        TextView pagination = (TextView) findViewById(R.id.paginationview);

        newsTitleText.setText(article.title);
        // Parse the publish time, given in UTC, to show it relative to now
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Starts as the current time, so a failed parse leaves the line reading as published just
        // now.
        Date publishedDate= new Date();
        try {
            publishedDate = sdf.parse(article.publishedAt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // PrettyTime turns the absolute date into a phrase relative to the present moment.
        publishedText.setText("Published " + new PrettyTime().format(publishedDate));
        // org.json's getString turns a JSON null into the text "null", which is why that literal
        // is checked as well as a Java null.
        if(article.description != null && !"null".equals(article.description)){
            descriptionText.setText(article.description);
        }
        else{
            descriptionText.setText(R.string.nodescriptionfound);
        }

        // For example, counter 2 with 5 articles shows "3 Out of 5".
        pagination.setText((counter+1) + " Out of " + articleList.size());

        if(article.urlToImage != null && !"null".equals(article.urlToImage)) {
            if (isConnected()) {
                // Picasso fetches the image asynchronously and puts it into the view when it
                // arrives, so this call returns at once.
                Picasso.with(this)
                        .load(article.urlToImage)
                        .into(newsImageView);
            }
            else {
                Toast.makeText(this, R.string.nointernetconnection,Toast.LENGTH_SHORT).show();
            }
        }
        else{
            // Clears the image of the previously shown article so it is not left beside the new
            // text.
            newsImageView.setImageResource(0);
            Log.i("Image Found", " False");
        }
    }
//MainActivity End
}
