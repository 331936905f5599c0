/*
 * Shared base for the bridge tests. Each test fills picked, and the Bridge's picker callback hands
 * that list to addSources, so a /pick call behaves as if those files had been chosen. call goes
 * straight into bridge.call with the bridge's own token, without any socket. refused expects the
 * IOException that a refused request raises. slow and waitFor let a test catch a job in a given
 * status.
 */
package ixrorio.transfer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A test-mode Bridge joined to a Picker as DesktopMain joins it: picking hands over the sources in picked. */
abstract class BridgeTestBase {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    final List<MetadataReader.Source> picked = new ArrayList<>();
    /**
     * The lambda reads the bridge field only when the picker runs, after construction has
     * finished. Its folder argument is ignored.
     */
    final Bridge bridge = new Bridge(folder -> addPicked(), true);

    void addPicked() throws Exception { bridge.addSources(picked); }

    @After
    public void closeBridge() {
        bridge.close();
    }

    /** Walks each file under folder with DesktopMain.collect, picks them and returns the groups. */
    JSONArray pickAll(File folder) throws Exception {
        picked.clear();
        // Only the direct children of folder are walked, each passed to collect with its bare
        // name. listFiles gives null for a missing folder, which would throw here.
        for (File f : folder.listFiles()) DesktopMain.collect(f, f.getName(), picked);
        call("/pick", "{}");
        return call("/state", "{\"includeGroups\":true}").getJSONArray("groups");
    }

    JSONObject call(String path, String body) throws Exception {
        return bridge.call(path, new JSONObject(body), bridge.token());
    }

    void refused(String path, String body, String message) throws Exception {
        // fail throws an AssertionError, which the IOException catch does not take, so a request
        // that succeeds fails the test. Any other exception passes up unchanged.
        try { call(path, body); fail(path + " " + body); }
        catch (IOException e) { assertTrue(e.getMessage(), e.getMessage().contains(message)); }
    }

    /** A picked file that hands out its bytes slowly, so a transfer can be paused midway; opened records each start offset. */
    static MetadataReader.Source slow(String name, byte[] data, List<Long> opened) {
        return new MetadataReader.Source() {
            public String name() { return name; }
            public String relative() { return name; }
            public long size() { return data.length; }
            public InputStream open(long from) {
                opened.add(from);
                return new FilterInputStream(new ByteArrayInputStream(data, (int) from, data.length - (int) from)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Each read sleeps 10 ms and returns at most 32768 bytes, which caps
                        // throughput near 3.2 MB/s. A 4 MiB file needs at least 128 reads, about
                        // 1.3 s.
                        try { Thread.sleep(10); } catch (InterruptedException e) { throw new IOException(e); }
                        return super.read(b, off, Math.min(len, 32768));
                    }
                };
            }
        };
    }

    JSONObject waitFor(String jobId, String... statuses) throws Exception {
        // 400 polls 25 ms apart give a status at least about 10 s to appear.
        for (int i = 0; i < 400; i++) {
            JSONArray jobs = call("/state", "{\"includeGroups\":false}").getJSONArray("jobs");
            for (int j = 0; j < jobs.length(); j++)
                if (jobs.getJSONObject(j).getString("id").equals(jobId) && Arrays.asList(statuses).contains(jobs.getJSONObject(j).getString("status")))
                    return jobs.getJSONObject(j);
            Thread.sleep(25);
        }
        throw new AssertionError(jobId + " never " + Arrays.toString(statuses) + ": " + call("/state", "{}"));
    }

}
