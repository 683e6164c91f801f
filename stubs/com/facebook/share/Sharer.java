// Stand-in for the Facebook SDK's Sharer (Facebook's share screen is not rebuilt): holds the result
// type of a successful share.
package com.facebook.share;

public interface Sharer {

    final class Result {
    }
}
