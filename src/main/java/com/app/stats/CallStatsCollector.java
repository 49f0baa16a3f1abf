/*
 * Turns arrays of WebRTC StatsReport into string fields and scores the sending side's network from
 * them. updateStats sorts each report by type and id and hands its values to one of three extract
 * methods, which keep the newest value for each stat. Send-byte counters go through
 * calculateBitrate, which keeps per-counter state between calls. isNetworkGood later parses those
 * fields and adds penalty points. Until updateStats has filled the input frame fields, the
 * estimated capture bitrate is 0 and the result is always true.
 */
package com.app.stats;

import com.app.log.MveLog;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.StatsReport;

/**
 * collect data and network status for call sdk side.
 */
public class CallStatsCollector {

    /**
     * Because it uses getClass(), a subclass logs under its own simple name.
     */
    protected String tag = getClass().getSimpleName();
    /**
     * Holds the last result of isNetworkGood; it stays false until that method is first called.
     */
    public boolean networkGood;
    private final CpuMonitor cpuMonitor = new CpuMonitor();

    /**
     * Starting score; the very-poor value of 2 replaces it when rtt exceeds 1000.
     */
    private static final int NET_STATUS_GOOD = 0;
    private static final int NET_STATUS_VERY_POOR = 2;

    /**
     * Penalty added when the measured send rate of counter 1 falls below 30.
     */
    private static final int VIDEO_VALUE_BAD = 3;
    // Connection stats.
    private String sentFrameRate = null;
    /**
     * Each stat is kept as the raw string from the report and stays null until a report sets it.
     * isNetworkGood treats null as 0, but Integer.valueOf throws NumberFormatException on text
     * that is not an integer.
     */
    private String targetEncBitrate = null;
    private String actualEncBitrate = null;
    private String rtt = null;
    private String localCandidateType = null;
    private String remoteCandidateType = null;
    private String transportType = null;
    private String bytesReceivedKb = null;
    private String bytesSentKb = null;
    private String availableSendBandwidth = null;
    // Video send stats.
    private String frameRateInput = null;
    private String frameHeightInput = null;
    private String frameWidthInput = null;
    private String sentBitrate = null;
    private String frameRateSent = null;
    private String frameHeightSent = null;
    private String frameWidthSent = null;
    private String bytesSentKbps = null;

    // Last sample of each send-byte counter: index 0 for the ARDAMSv0 track, 1 for any other.
    private final long[] lastTimestamp = new long[2];
    /**
     * Both arrays start at 0, so the first call for a counter divides by the whole epoch time in
     * milliseconds, which yields 0 for any realistic byte count.
     */
    private final long[] lastBytesSent = new long[2];
    /**
     * caculate current sdk side network status from the latest collected stats.
     * @return current sdk network status
     */
    public boolean isNetworkGood() {
        // CPU load is only logged; it does not change the score.
        int cpuOverLoad = cpuMonitor.getCpuLoad();
        if (cpuOverLoad >= 80) {
            MveLog.logWarning(tag, "Device CPU using overLoad percentage = " + cpuOverLoad);
        }
        int netState = NET_STATUS_GOOD;
        if ((rtt == null ? 0 : Integer.valueOf(rtt)) > 1000) {//rtt just reference.
            netState = NET_STATUS_VERY_POOR;
        }
        Integer captureWidth = frameWidthInput == null ? 0 : Integer.valueOf(frameWidthInput);
        Integer captureHeight = frameHeightInput == null ? 0 : Integer.valueOf(frameHeightInput);
        Integer sendFps = frameRateInput == null ? 0 : Integer.valueOf(frameRateInput);
        // Estimated kbps for the captured video. For example, 640x480 at 30 fps gives
        // 307200*30*12/70000 = 1579.
        int captureVpBitrate = (int) ((long) (captureWidth * captureHeight) * sendFps * 12L / 70000L);
        MveLog.logWarning(tag, "caculate capture encoder bitrate" + captureVpBitrate + " kbps");
        // This comes from counter 0 in bits per millisecond, which equals kbit/s, so it is
        // compared directly with the kbps estimate above.
        Integer sentVpBitrate = sentBitrate == null ? 0 : Integer.valueOf(sentBitrate);
        // The bandwidth value is divided by 1000 to give kbps, so the threshold below is 150 kbps.
        Integer netAvailBand = availableSendBandwidth == null ? 0
            : Integer.valueOf(availableSendBandwidth) / 1000;
        // These tiers add up. With a capture estimate of 1579 and a sent rate of 400, the half
        // tier (789) adds 3 and the third tier (526) adds 2, but the quarter tier (394) does not,
        // so the score is 5.
        if (sentVpBitrate <= captureVpBitrate / 2 || netAvailBand < 150) {
            netState += 3;
        }
        if (sentVpBitrate <= captureVpBitrate / 3) {
            netState += 2;
        }
        if (sentVpBitrate <= captureVpBitrate / 4) {
            netState++;
        }
        Integer sentWidth = frameWidthSent == null ? 0 : Integer.valueOf(frameWidthSent);
        Integer sentHeight = frameHeightSent == null ? 0 : Integer.valueOf(frameHeightSent);
        // A sent frame smaller than the captured one in either dimension adds one point.
        if (captureWidth > sentWidth || captureHeight > sentHeight) {//send size will be less than capture.
            netState++;
        }
        if ((frameRateSent == null ? 0 : Integer.valueOf(frameRateSent)) < 5) {
            netState++;
        }
        if ((bytesSentKbps == null ? 0 : Integer.valueOf(bytesSentKbps)) < 30) {
            netState += VIDEO_VALUE_BAD;
        }

        MveLog.logWarning(tag, "caculate net status value = " + netState);
        // Continuing the example, 5 plus one point for downscaling makes 6, so the result is
        // false. When the capture estimate is 0, every bitrate tier fires at 0, and this check
        // keeps the result true.
        if (netState > 5 && captureVpBitrate != 0) {
            // net state larger than 5 with a known capture bitrate means a very poor network.
            networkGood = false;
        } else {
            networkGood = true;
        }
        return networkGood;
    }

    /**
     * Extract stats specific to a connection.
     */
    private void extractConnectionStats(Map<String, String> map) {
        // Keys that match no branch are ignored. The key comparisons are exact and case-sensitive.
        for (Map.Entry<String, String> data : map.entrySet()) {
            if (data.getKey().equals("googRtt")) {
                rtt = data.getValue();
            } else if (data.getKey().equals("googLocalCandidateType")) {
                localCandidateType = data.getValue();
            } else if (data.getKey().equals("googRemoteCandidateType")) {
                remoteCandidateType = data.getValue();
            } else if (data.getKey().equals("googTransportType")) {
                transportType = data.getValue();
            } else if (data.getKey().equals("bytesReceived")) {
                // Long.valueOf throws on non-numeric values.
                bytesReceivedKb = String.valueOf(Long.valueOf(data.getValue()) / 1000);
            } else if (data.getKey().equals("bytesSent")) {
                // Integer division, so values under 1000 bytes record as "0".
                bytesSentKb = String.valueOf(Long.valueOf(data.getValue()) / 1000);
            }
        }
    }
    /**
     * Extract video send specific stats.
     */
    private void extractVideoSendStats(Map<String, String> map) {
        for (Map.Entry<String, String> data : map.entrySet()) {
            if (data.getKey().equals("googCodecName")) {
                String videoSendCodec = data.getValue();
                MveLog.logDebug(tag, "videoSendCodec:" + videoSendCodec);
            } else if (data.getKey().equals("bytesSent")) {
                // Counter 1 is shared by every send track other than ARDAMSv0, so two such tracks
                // in one update feed the same counter one after the other.
                bytesSentKbps = String.valueOf(calculateBitrate(Long.valueOf(data.getValue()), 1));
            }
        }
    }
    /**
     * Extract video current sdk send and frame state.
     */
    private void extractVideoFrameStats(Map<String, String> map) {
        for (Map.Entry<String, String> data : map.entrySet()) {
            if (data.getKey().equals("googCodecName")) {
                String videoSendCodec = data.getValue();
                MveLog.logDebug(tag, "videoSendCodec:" + videoSendCodec);
            } else if (data.getKey().equals("googFrameHeightInput")) {
                frameHeightInput = data.getValue();
            } else if (data.getKey().equals("googFrameWidthInput")) {
                frameWidthInput = data.getValue();
            } else if (data.getKey().equals("googFrameRateInput")) {
                frameRateInput = data.getValue();
            } else if (data.getKey().equals("googFrameHeightSent")) {
                frameHeightSent = data.getValue();
            } else if (data.getKey().equals("googFrameWidthSent")) {
                frameWidthSent = data.getValue();
            } else if (data.getKey().equals("googFrameRateSent")) {
                frameRateSent = data.getValue();
            } else if (data.getKey().equals("googAvgEncodeMs")) {
                // Encode time is ignored.
            } else if (data.getKey().equals("bytesSent")) {
                // Counter 0 is used only for the ARDAMSv0 track, so its rate is measured between
                // successive reports of that track.
                sentBitrate = String.valueOf(calculateBitrate(Long.valueOf(data.getValue()), 0));
            }
        }
    }

    /**
     * If a report repeats a value name, the later value overwrites the earlier one.
     */
    private Map<String, String> toValueMap(StatsReport report) {
        Map<String, String> map = new HashMap<>();
        for (StatsReport.Value value : report.values) {
            map.put(value.name, value.value);
        }
        return map;
    }

    /**
     * Fields set by earlier calls are not cleared, so a stat that is missing from this batch keeps
     * its previous value.
     */
    public void updateStats(StatsReport[] reports) {
        StringBuilder stats = new StringBuilder(128);
        StringBuilder bweStats = new StringBuilder();
        StringBuilder connectionStats = new StringBuilder();
        StringBuilder videoSendStats = new StringBuilder();
        StringBuilder videoRecvStats = new StringBuilder();
        for (StatsReport report : reports) {
            // A send report with no googTrackId is skipped entirely. ARDAMSv0 fills the frame
            // fields and counter 0; any other track only updates counter 1.
            if (report.type.equals("ssrc") && report.id.contains("ssrc")
                && report.id.contains("send")) {
                // Send video statistics.
                Map<String, String> reportMap = toValueMap(report);
                String trackId = reportMap.get("googTrackId");
                if (trackId != null && trackId.contains("ARDAMSv0")) {
                    sentFrameRate = reportMap.get("googFrameRateSent");
                    videoSendStats.append(report.id).append("\n");
                    for (StatsReport.Value value : report.values) {
                        String name = value.name.replace("goog", "");
                        videoSendStats.append(name).append("=").append(value.value).append("\n");
                    }
                    extractVideoFrameStats(reportMap);
                } else if (trackId != null) {
                    extractVideoSendStats(reportMap);
                }
            } else if (report.type.equals("ssrc") && report.id.contains("ssrc")
                && report.id.contains("recv")) {
                // Receive video statistics.
                Map<String, String> reportMap = toValueMap(report);
                String frameWidth = reportMap.get("googFrameWidthReceived");
                // Receive reports set no fields, so they do not affect isNetworkGood.
                if (frameWidth != null) {
                    videoRecvStats.append(report.id).append("\n");
                    for (StatsReport.Value value : report.values) {
                        String name = value.name.replace("goog", "");
                        videoRecvStats.append(name).append("=").append(value.value).append("\n");
                    }
                }
            } else if (report.id.equals("bweforvideo")) {
                // BWE statistics.
                Map<String, String> reportMap = toValueMap(report);
                targetEncBitrate = reportMap.get("googTargetEncBitrate");
                actualEncBitrate = reportMap.get("googActualEncBitrate");
                availableSendBandwidth = reportMap.get("googAvailableSendBandwidth");
                bweStats.append(report.id).append("\n");
                for (StatsReport.Value value : report.values) {
                    String name = value.name.replace("goog", "").replace("Available", "");
                    bweStats.append(name).append("=").append(value.value).append("\n");
                }
            } else if (report.type.equals("googCandidatePair")) {
                // Connection statistics.
                Map<String, String> reportMap = toValueMap(report);
                String activeConnection = reportMap.get("googActiveConnection");
                // Only the active candidate pair is used. If several are marked active, the last
                // one in the array wins.
                if (activeConnection != null && activeConnection.equals("true")) {
                    connectionStats.append(report.id).append("\n");
                    for (StatsReport.Value value : report.values) {
                        String name = value.name.replace("goog", "");
                        connectionStats.append(name).append("=").append(value.value).append("\n");
                    }
                    extractConnectionStats(reportMap);
                }
            }
        }
        // Because the fields persist, these lines can show values taken from an earlier call.
        if (sentFrameRate != null) {
            stats.append("Fps:  ").append(sentFrameRate).append("\n");
        }
        if (targetEncBitrate != null) {
            stats.append("Target BR: ").append(targetEncBitrate).append("\n");
        }
        if (actualEncBitrate != null) {
            stats.append("Actual BR: ").append(actualEncBitrate).append("\n");
        }

        // CPU figures are appended only once the monitor reports that it has stats.
        if (cpuMonitor.hasCpuStats()) {
            stats.append("CPU%: ").append(cpuMonitor.getCpuCurrent()).append("/")
                .append(cpuMonitor.getCpuAverage()).append("/").append(cpuMonitor.getCpuLoad());
        }
    }

    /**
     * Caculate webrtc bitrate
     * @param bytes: sent message data of bytes
     * @param counter: which send-byte counter, 0 or 1; each is measured against its own last call
     * @return bits sent per millisecond since the previous call for that counter
     */
    private long calculateBitrate(long bytes, int counter) {
        long currentTimestamp = System.currentTimeMillis();
        long bitrate = 0;
        // The first condition prevents division by zero when two calls fall in the same
        // millisecond. The second returns 0 when the counter has not grown. For example, 250000
        // more bytes over 1000 ms gives 8*250000/1000 = 2000.
        if (lastTimestamp[counter] < currentTimestamp && bytes > lastBytesSent[counter]) {
            bitrate = 8 * (bytes - lastBytesSent[counter]) / (currentTimestamp - lastTimestamp[counter]);
        }
        // The sample is stored even when the rate is 0, so a counter that resets or drops becomes
        // the new baseline.
        lastBytesSent[counter] = bytes;
        lastTimestamp[counter] = currentTimestamp;
        return bitrate;
    }
}
