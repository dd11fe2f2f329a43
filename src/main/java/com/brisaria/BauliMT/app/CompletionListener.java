/*
 * Single callback for signalling that some work has finished.
 */
package com.brisaria.BauliMT.app;

public interface CompletionListener {

    void onComplete();
}
