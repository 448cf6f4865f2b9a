/*
 * Before the Spring context starts, dingtalk launches the stub server as a child JVM on a free
 * port, reads the port from its first line of output, and points the dingtalk.* properties at it.
 * stopStub kills that process after all tests have run. Tests reach the application over HTTP
 * through TestRestTemplate or by calling its beans directly, then read the stub's /stub/messages
 * record to see what was delivered. Each test uses its own userid, so messages sent by one test
 * never show up in another test's checks.
 */
package com.example.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.backend.controller.DingtalkController;
import com.example.backend.service.DingtalkService;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.ConstraintViolationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

// 整个应用对接 stubs/ 中的钉钉替身运行，每个功能一个测试
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DingtalkJobsTest {
    static Process stub;
    static String stubUrl;

    @Autowired
    TestRestTemplate rest;

    @Autowired
    DingtalkService dingtalkService;

    @Autowired
    DingtalkController dingtalkController;

    @Value("${dingtalk.filepath}")
    String filepath;

    @DynamicPropertySource
    static void dingtalk(DynamicPropertyRegistry registry) throws IOException {
        // Runs the stub in the JDK's single-file source mode using the current JVM's java binary.
        // The path is relative, so the tests must run from the project root. Port 0 lets the OS
        // pick a free port, and key, secret and 1001 match the properties registered below.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DingTalkStub.java",
                "0", "key", "secret", "1001").start();
        // Blocks until the stub prints its first line, which it does only after server.start(), so
        // the port is already listening before Spring uses it.
        String started = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        stubUrl = "http://localhost:" + started.substring(started.lastIndexOf(' ') + 1);
        registry.add("dingtalk.clientId", () -> "key");
        registry.add("dingtalk.clientSecret", () -> "secret");
        registry.add("dingtalk.agentId", () -> "1001");
        // Both base URLs point at the same process, which serves the /v1.0 paths as well as the
        // /topapi and /media paths.
        registry.add("dingtalk.apiUrl", () -> stubUrl);
        registry.add("dingtalk.oapiUrl", () -> stubUrl);
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    /**
     * Returns the JSON array of messages the stub recorded for userid; the array is empty if
     * nothing reached that user.
     */
    JsonNode messagesOf(String userid) {
        return rest.getForObject(stubUrl + "/stub/messages?userid=" + userid, JsonNode.class);
    }

    @Test
    void getUserInfoAnswersTheUserBehindTheCode() {
        // The stub removes a code once it is exchanged, so each run has to ask for a fresh code
        // for u1.
        String code = rest.postForObject(stubUrl + "/stub/authcode?userid=u1&name={name}", null, JsonNode.class,
                "Zhang San").get("code").asText();
        JsonNode answer = rest.getForObject("/api/getUserInfo?code={code}&corpId=x", JsonNode.class, code);
        assertEquals("u1", answer.at("/data/userid").asText());
        assertEquals("Zhang San", answer.at("/data/name").asText());
    }

    @Test
    void getUserInfoRejectsBlankAndRefusedCodes() {
        // Calling the controller bean directly lets the test assert the validation exception for a
        // blank code itself, instead of an HTTP error response.
        assertThrows(ConstraintViolationException.class, () -> dingtalkController.getUserInfo(" ", "x"));
        // The stub has no code "unknown" and answers errcode 40078, which the application has to
        // turn into an error status with no data field.
        ResponseEntity<JsonNode> refused = rest.getForEntity("/api/getUserInfo?code=unknown&corpId=x", JsonNode.class);
        assertTrue(refused.getStatusCode().isError());
        assertFalse(refused.getBody().has("data"));
    }

    @Test
    void commitFileSendsTheConfiguredImage() throws IOException {
        // The stub records an image's byte count, so matching it against the file size shows that
        // the configured file was uploaded whole.
        assertEquals(Boolean.TRUE, rest.postForObject("/api/commit-file?userId=u2", null, Boolean.class));
        JsonNode message = messagesOf("u2").get(0);
        assertEquals("image", message.get("msgtype").asText());
        assertEquals(Files.size(Path.of(filepath)), message.get("bytes").asLong());
    }

    /**
     * Gets a token straight from the stub, using the same key and secret the application is
     * configured with, for service methods that take a token as an argument.
     */
    String token() {
        return rest.postForObject(stubUrl + "/v1.0/oauth2/accessToken",
                Map.of("appKey", "key", "appSecret", "secret"), JsonNode.class).get("accessToken").asText();
    }

    @Test
    void actionSenMesSendsAnActionCard() {
        // The message recorded for u3 has to be an action card.
        assertTrue(dingtalkService.actionSenMes(token(), null, "u3"));
        assertEquals("action_card", messagesOf("u3").get(0).get("msgtype").asText());
    }

    @Test
    void refusedUploadsAndSendsAreNotReportedAsSent() throws IOException {
        // Points the service's private filepath at a fresh empty temp file, so the stub refuses
        // the upload with "empty media file".
        ReflectionTestUtils.setField(dingtalkService, "filepath", Files.createTempFile("empty", ".png").toString());
        try {
            assertTrue(assertThrows(RuntimeException.class, () -> dingtalkService.commitFile("u4")).getMessage()
                    .contains("empty media file"));
        } finally {
            // Restored in finally because this service bean is shared by every test running in the
            // same Spring context.
            ReflectionTestUtils.setField(dingtalkService, "filepath", filepath);
        }
        // Here a refused send surfaces as an exception from sendMes, whereas actionSenMes below
        // reports the same kind of refusal as false.
        assertThrows(RuntimeException.class, () -> dingtalkService.sendMes(token(), "unknown", "u4"));
        // The stub never issued "expired" as a token, so it answers errcode 40014.
        assertFalse(dingtalkService.actionSenMes("expired", null, "u4"));
        // None of the three refused calls may leave a message for u4.
        assertTrue(messagesOf("u4").isEmpty());
    }
}
