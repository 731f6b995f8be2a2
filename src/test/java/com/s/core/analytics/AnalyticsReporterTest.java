/*
 * Integration tests of AnalyticsReporter against the local API server from ApiStandIn. Successful
 * answers reach the listener, and the server's per-method count grows by one for each event,
 * including ones sent through reportSafely. Server-side errors and connection failures are only
 * logged under the SCore tag and never reach the listener. A final case checks that ApiResponse
 * turns a non-JSON body into a failed answer with an empty data object.
 */
package com.s.core.analytics;

import static com.s.core.ApiStandIn.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.s.core.ApiStandIn;
import com.s.core.model.ApiResponse;
import com.s.core.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsReporterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects each ApiResponse handed to a listener, in arrival order.
     */
    private final List<ApiResponse> answers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        ApiStandIn.start();
    }

    /**
     * Sends one report and waits until the listener has added a new entry. If none comes within 15
     * s, answers.get throws and fails the test.
     */
    private ApiResponse report(String method, Map<String, String> fields) throws Exception {
        int before = answers.size();
        AnalyticsReporter.report(context, method, fields, answers::add);
        idleUntil(() -> answers.size() > before);
        return answers.get(before);
    }

    /**
     * Searches the captured "SCore" log for an error-level entry containing text.
     */
    private static boolean loggedError(String text) {
        return ShadowLog.getLogsForTag("SCore").stream().anyMatch(item -> item.type == Log.ERROR && item.msg.contains(text));
    }

    @Test
    public void eventsReachTheServerAndItsCountComesBack() throws Exception {
        ApiResponse role = report("create_role", Map.of("role_name", "mage"));
        ApiResponse level = report("level_up", Map.of("level", "7"));
        assertTrue(role.success);
        assertTrue(level.success);

        // Fire-and-forget, so it goes unawaited; the level 9 report sent next and awaited lets the
        // count prove that it arrived.
        AnalyticsReporter.reportSafely(context, "level_up", Map.of("level", "8"));
        ApiResponse next = report("level_up", Map.of("level", "9"));
        // The server keeps counting for as long as it runs, so the check is relative. If level 7
        // came back with count n, level 8 makes n + 1 and level 9 answers n + 2.
        assertEquals(level.data.getInt("count") + 2, next.data.getInt("count"));
        String log = Files.readString(ApiStandIn.LOG.toPath());
        assertTrue(log.contains("/create_role {role_name=mage}"));
        assertTrue(log.contains("/level_up {level=8}"));
    }

    @Test
    public void failuresAreLoggedAndNotHandedOn() throws Exception {
        // Sending no fields makes the server answer idcardadd with code 1, whose message should
        // reach the error log.
        AnalyticsReporter.report(context, "idcardadd", Collections.emptyMap(), answers::add);
        idleUntil(() -> loggedError("Analytics idcardadd 提交失败"));
        assertTrue(loggedError("缺少 uid、name 或 idcard"));

        Field apiUrl = AppConfig.class.getDeclaredField("apiUrl");
        apiUrl.setAccessible(true);
        Object shipped = apiUrl.get(AppConfig.getInstance());
        // Nothing listens on port 1, so the connection fails and HttpClient reports code -1.
        apiUrl.set(AppConfig.getInstance(), "http://127.0.0.1:1/");
        try {
            AnalyticsReporter.report(context, "login", Map.of("uid", "u1"), answers::add);
            idleUntil(() -> loggedError("Analytics login 提交失败"));
        } finally {
            // Restored in finally because AppConfig is a process-wide singleton shared by the
            // other tests.
            apiUrl.set(AppConfig.getInstance(), shipped);
        }
        assertTrue(loggedError("Analytics login 提交失败"));
        // Neither the rejected certification nor the failed connection may reach the listener.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void aBodyThatIsNotApiJsonIsNoSuccess() {
        ApiResponse notJson = new ApiResponse("<html>502 Bad Gateway</html>");
        assertFalse(notJson.success);
        assertTrue(notJson.errorMessage.startsWith("服务器响应格式错误"));
        assertEquals(0, notJson.data.length());
    }
}
