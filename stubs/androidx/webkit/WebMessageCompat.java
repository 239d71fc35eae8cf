/*
 * Stand-in for androidx.webkit, which no registry here serves: a message the page posted.
 */
package androidx.webkit;

public class WebMessageCompat {
    private final String data;

    public WebMessageCompat(String data) {this.data = data;}

    public String getData() {return data;}
}
