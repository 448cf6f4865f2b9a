/*
 * Caches one access token per appKey and refetches it through a caller-supplied fetcher when it is
 * missing or expired. getAccessToken is synchronized, so callers for any key wait while a fetch
 * runs. Each stored entry pairs the token with its expiry time in epoch milliseconds.
 */
package com.example.backend.service;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AccessTokenManager {
    private static final Logger log = LoggerFactory.getLogger(AccessTokenManager.class);

    private static class TokenInfo {
        private final String accessToken;
        private final long expireAt;
        public TokenInfo(String accessToken, long expireAt) {
            this.accessToken = accessToken;
            this.expireAt = expireAt;
        }
        public String getAccessToken() { return accessToken; }
        public long getExpireAt() { return expireAt; }
    }

    // 功能接口，用于获取新token
    @FunctionalInterface
    public interface AccessTokenFetcher {
        /**
         * Must return the token or throw; an exception propagates to the caller and leaves the
         * cache unchanged.
         */
        String fetch(String appKey, String appSecret);
    }

    // 多appKey缓存
    private final ConcurrentHashMap<String, TokenInfo> tokenCache = new ConcurrentHashMap<>();

    public synchronized String getAccessToken(String appKey, String appSecret, AccessTokenFetcher fetcher) {
        TokenInfo tokenInfo = tokenCache.get(appKey);
        long now = System.currentTimeMillis();
        // accessToken 缓存7200s
        if (tokenInfo != null && tokenInfo.getExpireAt() > now) {
            log.debug("accessToken 命中缓存，appKey={}", appKey);
            return tokenInfo.getAccessToken();
        }
        log.info("accessToken 过期或未命中，appKey={}，重新获取", appKey);
        String newToken = fetcher.fetch(appKey, appSecret);
        // Lifetime is taken as 7200 s minus 60 s, so with now = 0 the entry expires at 7,140,000
        // ms. Because now is read before the fetch, time spent fetching shortens it further.
        long expireAt = now + (7200 * 1000L) - 60_000L; // 提前60秒刷新
        tokenCache.put(appKey, new TokenInfo(newToken, expireAt));
        return newToken;
    }
}
