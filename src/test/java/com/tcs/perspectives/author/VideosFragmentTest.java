/*
 * Robolectric tests for the Videos list, with a PrcpStubServer started before each test and
 * stopped after it. A tap on a row either plays a clip in the in-app player or opens a YouTube
 * page in a WebView. The list pages 10 at a time and stops after an empty page, and an empty
 * catalogue shows the no-data panel.
 */
package com.tcs.perspectives.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.github.rtoshiro.view.video.FullscreenVideoLayout;
import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.SimpleVideoActivity;
import com.tcs.perspectives.activity.YouTubeActivity;
import com.tcs.perspectives.stubs.PrcpStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideosFragmentTest {

    private PrcpStubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Home, drawer "Videos": the stand-in's videos, newest first (the list adds an empty footer row). */
    private RecyclerView videos(Activity home) throws InterruptedException {
        AppHost.tapDrawer(home, "Videos");
        RecyclerView list = AppHost.contentFragment(home).getView().findViewById(R.id.recycler_view);
        // Waits for the first page before handing the list back. The result of the wait is not
        // checked here.
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    private static void tap(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows
        // on screen can be tapped this way.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.lyt).performClick();
    }

    @Test
    public void aTapPlaysTheClipOrOpensTheYouTubeLink() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records every data source the media player is given, and describes each one as a
        // 10-second clip with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        Activity home = AppHost.home();
        RecyclerView list = videos(home);
        // The data file has two videos, 1004 and 1010, as the empty-state test shows. Together
        // with the footer row that makes 3.
        assertEquals(3, list.getAdapter().getItemCount());

        tap(list, 0);
        Activity player = AppHost.followNext();
        String clip = server.baseUrl() + "/media/clip.mp4";
        assertEquals(clip, player.getIntent().getStringExtra("SIMPLEVIDEOLINK"));
        // The player must have opened exactly one source, the URL passed to it in the
        // SIMPLEVIDEOLINK extra.
        assertEquals(List.of(DataSource.toDataSource(player, Uri.parse(clip))), played);
        FullscreenVideoLayout video = player.findViewById(R.id.videoview);
        // Going fullscreen hides the action bar, and a second tap restores both the video and the
        // bar.
        player.findViewById(R.id.vcv_img_fullscreen).performClick();
        assertTrue(video.isFullscreen());
        assertFalse(((AppCompatActivity) player).getSupportActionBar().isShowing());
        player.findViewById(R.id.vcv_img_fullscreen).performClick();
        assertFalse(video.isFullscreen());
        assertTrue(((AppCompatActivity) player).getSupportActionBar().isShowing());

        tap(list, 1);
        Activity youTube = AppHost.followNext();
        assertTrue(youTube instanceof YouTubeActivity);
        assertEquals("https://www.youtube.com/watch?v=pRcPstub0a1",
                shadowOf((WebView) youTube.findViewById(R.id.youtube_webview)).getLastLoadedUrl());
    }

    @Test
    public void videosArePagedUpToAnEmptyPage() throws Exception {
        // Eighteen more videos join the two in the data file, making 20, which is exactly two full
        // pages.
        AppHost.publish(server, "video", 18);
        Activity home = AppHost.home();
        RecyclerView list = videos(home);
        VideosFragment fragment = (VideosFragment) AppHost.contentFragment(home);
        // Each pass scrolls to the last row to ask for the next page. The pass for offset 20
        // receives an empty page.
        for (int offset : new int[]{10, 20}) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            AppHost.waitUntil(() -> server.lastBody("/article-list").contains("\"offset\":" + offset) && !fragment.isLoading);
        }
        // 20 videos plus the footer row. The empty third page adds nothing and does not bring up
        // the no-data panel.
        assertEquals(21, list.getAdapter().getItemCount());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.lyt_no_data).getVisibility());
    }

    @Test
    public void noVideosShowsTheEmptyState() throws Exception {
        // Both videos in the data file are withdrawn, so the stub's video filter returns an empty
        // first page.
        server.removeArticle("1004");
        server.removeArticle("1010");
        Activity home = AppHost.home();
        AppHost.tapDrawer(home, "Videos");
        View page = AppHost.contentFragment(home).getView();
        AppHost.waitUntil(() -> page.findViewById(R.id.lyt_no_data).getVisibility() == View.VISIBLE);
        assertEquals(List.of("No videos available", "Please check back later."),
                AppHost.visibleTexts(page.findViewById(R.id.lyt_no_data)));
    }
}
