/*
 * Checks that AccessTokenManager calls the fetcher once per app key and answers repeat requests
 * from its cache.
 */
package com.example.backend.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AccessTokenManagerTest {
    @Test
    void fetchesOneTokenPerAppKeyAndCachesIt() {
        AccessTokenManager manager = new AccessTokenManager();
        List<String> fetched = new ArrayList<>();
        // Records each appKey the manager fetches for and returns a token built from it, so "a"
        // gives "token-a".
        AccessTokenManager.AccessTokenFetcher fetcher = (appKey, appSecret) -> {
            fetched.add(appKey);
            return "token-" + appKey;
        };
        assertEquals("token-a", manager.getAccessToken("a", "s", fetcher));
        assertEquals("token-a", manager.getAccessToken("a", "s", fetcher));
        assertEquals("token-b", manager.getAccessToken("b", "s", fetcher));
        // Three requests led to only two fetches: the second "a" request was served from the
        // cache, while "b" needed its own fetch.
        assertEquals(List.of("a", "b"), fetched);
    }
}
