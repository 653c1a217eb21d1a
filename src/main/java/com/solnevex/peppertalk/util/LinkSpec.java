/*
 * Holds one URL with its start and end offsets.
 */
package com.solnevex.peppertalk.util;

class LinkSpec {
    String url;
    int start;
    int end;
}
