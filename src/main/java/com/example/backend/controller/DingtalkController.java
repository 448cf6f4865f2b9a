/*
 * Exposes two HTTP endpoints under /api that pass validated query parameters straight to
 * DingtalkService. One exchanges a login code and corpId for user details wrapped in ApiResponse.
 * The other triggers an image upload and sends it as a message to one user. @Validated makes blank
 * parameters fail before the service runs.
 */
package com.example.backend.controller;

import com.example.backend.common.ApiResponse;
import com.example.backend.dto.DingtalkUserInfo;
import com.example.backend.service.DingtalkService;

import jakarta.validation.constraints.NotBlank;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Cross-origin requests are accepted from any origin.
 */
@CrossOrigin(origins = "*")
@RestController
@RequestMapping("/api")
@Validated
public class DingtalkController {

    private final DingtalkService dingtalkService;

    public DingtalkController(DingtalkService dingtalkService) {
        this.dingtalkService = dingtalkService;
    }

    /**
     * 获取钉钉用户信息
     * GET /api/getUserInfo?code=xxx&corpId=xxx
     */
    @GetMapping("/getUserInfo")
    public ApiResponse<DingtalkUserInfo> getUserInfo(
            @RequestParam @NotBlank String code,
            @RequestParam @NotBlank String corpId) {
        DingtalkUserInfo userInfo = dingtalkService.getUserInfo(code, corpId);
        return ApiResponse.ok(userInfo);
    }

    /**
     * 上传图片并发送图片消息
     * POST /api/commit-file?userId=xxx
     */
    @PostMapping("/commit-file")
    public boolean commitFile(@RequestParam @NotBlank String userId) {
        // Returns the bare boolean rather than ApiResponse; the service either returns true or
        // throws, so false is never sent.
        return dingtalkService.commitFile(userId);
    }
}
