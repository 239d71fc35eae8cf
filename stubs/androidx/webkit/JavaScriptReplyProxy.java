/*
 * Stand-in for androidx.webkit, which no registry here serves: named by the listener's signature
 * only. The stand-in has no engine to reply through, so listeners get null.
 */
package androidx.webkit;

public abstract class JavaScriptReplyProxy {}
