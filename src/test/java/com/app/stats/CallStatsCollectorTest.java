/*
 * Feeds CallStatsCollector two snapshots of fake getStats reports taken about 300 ms apart, then
 * reads isNetworkGood. Each snapshot holds an audio send report, a video send report with input
 * and sent frame sizes, and a bandwidth estimate report. Between the snapshots, the video
 * bytesSent grows by the chosen kbps over the real elapsed time.
 */
package com.app.stats;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.StatsReport;

@RunWith(RobolectricTestRunner.class)
public class CallStatsCollectorTest {

    /**
     * The audio send report comes first, as the engine may list it.
     */
    private static StatsReport[] sendReports(int width, int sentWidth, long bytesSent) {
        // Heights are width * 3 / 4, so 640 gives 480 and 320 gives 240. Frame rates are 15 both
        // in and out.
        StatsReport.Value[] values = {
                new StatsReport.Value("googTrackId", "ARDAMSv0"),
                new StatsReport.Value("googFrameWidthInput", String.valueOf(width)),
                new StatsReport.Value("googFrameHeightInput", String.valueOf(width * 3 / 4)),
                new StatsReport.Value("googFrameRateInput", "15"),
                new StatsReport.Value("googFrameWidthSent", String.valueOf(sentWidth)),
                new StatsReport.Value("googFrameHeightSent", String.valueOf(sentWidth * 3 / 4)),
                new StatsReport.Value("googFrameRateSent", "15"),
                new StatsReport.Value("bytesSent", String.valueOf(bytesSent))};
        StatsReport.Value[] bwe = {new StatsReport.Value("googAvailableSendBandwidth", "2000000")};
        // The audio report carries one tenth of the video bytes, so audio and video counters
        // differ.
        StatsReport.Value[] audio = {new StatsReport.Value("googTrackId", "ARDAMSa0"), new StatsReport.Value("bytesSent", String.valueOf(bytesSent / 10))};
        return new StatsReport[]{new StatsReport("ssrc_2_send", "ssrc", 0, audio), new StatsReport("ssrc_1_send", "ssrc", 0, values),
                new StatsReport("bweforvideo", "VideoBwe", 0, bwe)};
    }

    /**
     * Sends at kbps for a moment and returns the verdict on the second report.
     */
    private static boolean verdict(int width, int sentWidth, int kbps, long sentBefore) throws InterruptedException {
        CallStatsCollector collector = new CallStatsCollector();
        long start = System.currentTimeMillis();
        collector.updateStats(sendReports(width, sentWidth, sentBefore));
        Thread.sleep(300);
        // kbps * ms / 8 gives bytes: 500 kbps over 300 ms adds 500 * 300 / 8 = 18750 bytes. The
        // long from currentTimeMillis keeps this product in long arithmetic.
        collector.updateStats(sendReports(width, sentWidth, sentBefore + kbps * (System.currentTimeMillis() - start) / 8));
        return collector.isNetworkGood();
    }

    @Test
    public void sendingAtTheCaptureRateIsGoodAndFallingBehindIsBad() throws InterruptedException {
        // Sending the full 640 width at 500 kbps counts as good.
        assertTrue(verdict(640, 640, 500, 1));
        // Sending half the width at 50 kbps counts as bad.
        assertFalse(verdict(640, 320, 50, 1));
        // A long call's byte counts pass the int range.
        assertTrue(verdict(640, 640, 500, 3_000_000_000L));
        // A collector that has seen no reports counts as good.
        assertTrue(new CallStatsCollector().isNetworkGood());
    }
}
