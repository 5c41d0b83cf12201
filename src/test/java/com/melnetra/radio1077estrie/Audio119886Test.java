package com.melnetra.radio1077estrie;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import java.net.ServerSocket;

/** Audio119886: a live stream and a remote file track. */
public class Audio119886Test extends StationScreenTestBase {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio119886.class;
    }

    /** A stream whose server gives no statistics page (-3) or cannot be reached (-1) is marked bad. */
    @Test
    public void aStreamWithoutStatisticsIsMarkedBad() throws Exception {
        open();
        int stream = trackOfType("stream");
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler))
                .getAdapter()).getItem(stream);
        int[] ports = new int[2];
        for (int i = 0; i < ports.length; i++) {
            try (ServerSocket socket = new ServerSocket(0)) {
                ports[i] = socket.getLocalPort();
            }
        }
        RadioServer streamOnly = RadioServer.start(ports[0], false);
        try {
            for (int port : ports) {
                item.uri = "http://localhost:" + port + "/Audio119886/live";
                View info = trackInfo(stream);
                assertEquals(item.uri, ((Audio119886) screen).lastBadHtml);
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            }
        } finally {
            streamOnly.stop();
        }
    }
}
