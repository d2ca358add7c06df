/*
 * Holds one news article's title, description, image link, publish time and page link.
 */
package com.edu.uncc.inclass06;

import java.io.Serializable;

public class Article implements Serializable {
    public String title;
    public String description;
    public String urlToImage;
    public String publishedAt;
    public String url;
}
