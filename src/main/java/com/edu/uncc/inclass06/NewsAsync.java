/*
 * Downloads a list of news articles off the main thread and hands it to a Data listener. The
 * caller passes a map with the request URL under "URL"; doInBackground connects, and on an HTTP
 * 200 reads the body as UTF-8, parses its "articles" array and builds one Article per entry. Any
 * other status, or a URL or IO error, yields null, and a JSON error keeps whatever articles were
 * already read. onPostExecute passes that result to setData on the main thread.
 */
package com.edu.uncc.inclass06;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the request map as input, publishes no progress, and produces the article list.
 */
public class NewsAsync extends AsyncTask<HashMap<String,String>, String, ArrayList<Article>> {
    HashMap<String,String> urlData = null;
    Data data;

    public NewsAsync(Data data){
        this.data = data;
    }

    /**
     * Callback the task reports to once finished; MainActivity implements it to redraw its screen.
     */
    public interface Data{
        void setData(ArrayList<Article> articlelist, Boolean status);
    }

    // Asynchronous task by doInBackground method
    @Override
    protected ArrayList<Article> doInBackground(HashMap<String, String>... arr) {

        HttpURLConnection urlConnection = null;
        // Stays null unless a 200 response arrives and an "articles" array is found; an error
        // partway through the loop keeps the articles read before it.
        ArrayList<Article> articleList =null;
        // This try catch block is used to connect with API and retrieving the required JSON data.
        try {
            // Url
            urlData = arr[0];
            // This key must match MainActivity.URL_KEY, which holds the same text.
            URL url = new URL(urlData.get("URL"));

            urlConnection =(HttpURLConnection) url.openConnection();

            urlConnection.connect();

            //Data manipulation to store it into arraylist
            if(urlConnection!=null && urlConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
                // The whole body is read into memory as one string before parsing.
                String json = IOUtils.toString(urlConnection.getInputStream(), "UTF8");

                JSONObject root = new JSONObject(json);

                JSONArray articles = root.getJSONArray("articles");
                articleList = new ArrayList<>();

                for (int i = 0; i <articles.length();i++){
                    JSONObject jsonObj = articles.getJSONObject(i);
                    Article article = new Article();
                    // getString throws JSONException when a key is absent, which stops the loop at
                    // that entry.
                    article.title = jsonObj.getString("title");
                    article.description = jsonObj.getString("description");
                    article.urlToImage = jsonObj.getString("urlToImage");
                    article.publishedAt = jsonObj.getString("publishedAt");
                    article.url = jsonObj.getString("url");
                    articleList.add(article);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finally {
            // close the connection to avoid a leak
            if (urlConnection != null) {
                // Runs on success and on every caught error, so the connection is released either
                // way.
                urlConnection.disconnect();
            }
        }

        return articleList;
    }

    @Override
    protected void onPostExecute(ArrayList<Article> articles) {
        // The status flag is always true, so the listener tells success from failure only by a
        // null or empty list.
        data.setData(articles, true);
    }
}
