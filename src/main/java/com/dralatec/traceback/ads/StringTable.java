/*
 * Holds a replaceable base string that is put in front of paths, and reads the SDK's name and
 * manifest version from DralatecTraceback's package.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.DralatecTraceback;

/**
 * The SDK's identity and the base of its server URLs: {@link #compose(String)} puts a path after the base.
 */
public final class StringTable {
    private String head = "";

    /** The URL of {@code path} on the server. */
    public synchronized String compose(String path) {
        // Plain concatenation with no separator added: head "a/" and path "b" give "a/b", while
        // head "a" and path "b" give "ab". Before setHead runs, the path comes back unchanged.
        return head + path;
    }

    /** Replaces the base of the server URLs. */
    public synchronized void setHead(String head) {
        // Null resets the base to an empty string, so compose never prints "null".
        this.head = head != null ? head : "";
    }

    /** The SDK's name (its package), also the name of its main store. */
    public String getSdkName() {
        // Not synchronized, because it reads no mutable field.
        return DralatecTraceback.class.getPackage().getName();
    }

    /** The base of the remote-value URLs. */
    public synchronized String getHead() {
        return head;
    }

    /** The SDK's version from its jar manifest, "" when unknown. */
    public String getSdkVersion() {
        String version = DralatecTraceback.class.getPackage().getImplementationVersion();
        // The package reports no version when the manifest lacks one, and that case becomes an
        // empty string.
        return version != null ? version : "";
    }
}
