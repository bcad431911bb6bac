package me.taltevio.coach;

import com.loopj.android.http.SyncHttpClient;

/**
 * loopj's blocking client: its handlers run on the calling thread, so the modules call it from their own
 * background threads.
 */
public class MySyncHttpClient extends SyncHttpClient {
}
