package com.ralranor.sweethome3d.tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import com.ralranor.sweethome3d.model.Content;

/**
 * Content read from a URL, possibly an entry of a JAR or ZIP file.
 */
public class URLContent implements Content {
  private static final long serialVersionUID = 1L;

  private final URL url;

  public URLContent(URL url) {
    this.url = url;
  }

  public URL getURL() {
    return this.url;
  }

  public InputStream openStream() throws IOException {
    URLConnection connection = this.url.openConnection();
    if (connection instanceof JarURLConnection) {
      // Don't keep the archive open in the cache, so it can be replaced or deleted
      connection.setUseCaches(false);
    }
    return connection.getInputStream();
  }

  /**
   * Returns <code>true</code> if this content is an entry of a JAR or ZIP file.
   */
  public boolean isJAREntry() {
    return "jar".equals(this.url.getProtocol());
  }

  /**
   * Returns the URL of the archive holding this entry.
   */
  public URL getJAREntryURL() {
    String file = this.url.getFile();
    try {
      return new URL(file.substring(0, file.indexOf("!/")));
    } catch (MalformedURLException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Returns the name of this entry in its archive, URL-encoded.
   */
  public String getJAREntryName() {
    String file = this.url.getFile();
    return file.substring(file.indexOf("!/") + 2);
  }

  /**
   * Throws an exception unless the URL designates a local file or an entry of a local archive.
   */
  public static void requireLocalURL(URL url) throws IOException {
    URL target = url;
    if ("jar".equals(url.getProtocol())) {
      target = new URLContent(url).getJAREntryURL();
    }
    if (!"file".equals(target.getProtocol())) {
      throw new IOException("Local URL required: " + url);
    }
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof URLContent && ((URLContent)obj).url.toExternalForm().equals(this.url.toExternalForm());
  }

  @Override
  public int hashCode() {
    return this.url.toExternalForm().hashCode();
  }
}
