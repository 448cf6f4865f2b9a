/*
 * Talks to the DingTalk APIs with the configured app credentials. It turns a login code into user
 * details, and it uploads a configured image file and sends it to a user as a work message. It can
 * also send a fixed action-card message. Every call gets its access token through getAccessToken,
 * which leaves caching to AccessTokenManager and fetches through the OAuth2 client only on a cache
 * miss. The token fetch uses apiUrl, while user lookup, upload and messaging build clients from
 * oapiUrl plus a path.
 */
package com.example.backend.service;

import com.aliyun.dingtalkoauth2_1_0.Client;
import com.aliyun.dingtalkoauth2_1_0.models.GetAccessTokenRequest;
import com.aliyun.dingtalkoauth2_1_0.models.GetAccessTokenResponse;
import com.aliyun.teaopenapi.models.Config;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiMediaUploadRequest;
import com.dingtalk.api.request.OapiMessageCorpconversationAsyncsendV2Request;
import com.dingtalk.api.request.OapiV2UserGetuserinfoRequest;
import com.dingtalk.api.response.OapiMediaUploadResponse;
import com.dingtalk.api.response.OapiMessageCorpconversationAsyncsendV2Response;
import com.dingtalk.api.response.OapiV2UserGetuserinfoResponse;
import com.example.backend.dto.DingtalkUserInfo;
import com.example.backend.exception.BizException;
import com.taobao.api.ApiException;
import com.taobao.api.FileItem;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DingtalkService {

    private static final Logger log = LoggerFactory.getLogger(DingtalkService.class);

    @Value("${dingtalk.clientId}")
    private String clientId;

    @Value("${dingtalk.clientSecret}")
    private String clientSecret;

    /**
     * Path of the local file uploaded by commitFile; the same file is sent on every call.
     */
    @Value("${dingtalk.filepath}")
    private String filepath;

    /**
     * Identifies the sending app in sendMes and actionSenMes.
     */
    @Value("${dingtalk.agentId}")
    private long agentId;

    @Value("${dingtalk.apiUrl}")
    private URI apiUrl;

    /**
     * Base for the topapi and media endpoints; each call appends a path beginning with '/'.
     */
    @Value("${dingtalk.oapiUrl}")
    private String oapiUrl;

    @Autowired
    private AccessTokenManager accessTokenManager;

    /**
     * 获取钉钉 OpenAPI 的 Config
     */
    private Config getDingTalkConfig() {
        Config config = new Config();
        config.protocol = apiUrl.getScheme();
        config.endpoint = apiUrl.getAuthority();
        config.regionId = "central";
        return config;
    }

    /**
     * 获取钉钉访问令牌，带缓存和过期刷新
     */
    private String getAccessToken() {
        // Fails before any network call when either credential was not injected.
        if (clientId == null || clientSecret == null) {
            throw new BizException("钉钉配置缺失：clientId 或 clientSecret 为空");
        }
        // The lambda runs only when AccessTokenManager holds no unexpired token for clientId, and
        // it builds a new Client each time.
        return accessTokenManager.getAccessToken(clientId, clientSecret, (appKey, appSecret) -> {
            try {
                Client client = new Client(getDingTalkConfig());
                GetAccessTokenRequest getAccessTokenRequest = new GetAccessTokenRequest()
                        .setAppKey(appKey)
                        .setAppSecret(appSecret);
                GetAccessTokenResponse resp = client.getAccessToken(getAccessTokenRequest);
                if (resp == null || resp.body == null || resp.body.accessToken == null) {
                    throw new BizException("获取钉钉访问令牌失败：响应为空");
                }
                return resp.body.accessToken;
            } catch (Exception err) {
                log.error("获取钉钉访问令牌失败", err);
                throw new BizException("获取钉钉访问令牌失败: " + err.getMessage());
            }
        });
    }

    /**
     * 根据 code 获取钉钉用户信息
     */
    public DingtalkUserInfo getUserInfo(String code, String corpId) {
        try {
            log.info("开始获取钉钉用户信息，code={}, corpId={}", code, corpId);
            DingTalkClient client = new DefaultDingTalkClient(oapiUrl + "/topapi/v2/user/getuserinfo");
            OapiV2UserGetuserinfoRequest req = new OapiV2UserGetuserinfoRequest();
            req.setCode(code);

            String accessToken = getAccessToken();
            OapiV2UserGetuserinfoResponse rsp = client.execute(req, accessToken);

            // Only ApiException is caught below, so this BizException reaches the caller
            // unchanged, carrying DingTalk's errmsg.
            if (!rsp.isSuccess()) {
                log.error("获取钉钉用户信息失败，errcode={}, errmsg={}", rsp.getErrcode(), rsp.getErrmsg());
                throw new BizException(rsp.getErrmsg());
            }

            OapiV2UserGetuserinfoResponse.UserGetByCodeResponse result = rsp.getResult();
            DingtalkUserInfo userInfo = new DingtalkUserInfo();
            userInfo.setName(result.getName());
            userInfo.setUserid(result.getUserid());
            userInfo.setUnionid(result.getUnionid());
            userInfo.setSys(result.getSys());
            // A missing sysLevel becomes 0 instead of failing on unboxing.
            userInfo.setSysLevel(result.getSysLevel() != null ? result.getSysLevel().intValue() : 0);
            log.info("获取钉钉用户信息成功，userid={}, name={}", userInfo.getUserid(), userInfo.getName());
            return userInfo;
        } catch (ApiException e) {
            log.error("获取钉钉用户信息异常", e);
            throw new BizException("获取用户信息失败: " + e.getMessage());
        }
    }

    public boolean commitFile(String userId){
        try {
            DingTalkClient client = new DefaultDingTalkClient(oapiUrl + "/media/upload");
            OapiMediaUploadRequest req = new OapiMediaUploadRequest();
            req.setType("image");
            FileItem item = new FileItem(filepath);
            req.setMedia(item);
            // Uploads the file as type image; the returned mediaId is what the message refers to.
            OapiMediaUploadResponse rsp = client.execute(req, getAccessToken());
            if (!rsp.isSuccess()) {
                throw new BizException(rsp.getErrmsg());
            }
            // A second token lookup, which normally hits the cache filled by the upload call.
            String accessToken = getAccessToken();
            sendMes(accessToken, rsp.getMediaId(), userId);
            return true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void sendMes(String accessToken, String mediaId, String userId){
        try {
            DingTalkClient client = new DefaultDingTalkClient(oapiUrl + "/topapi/message/corpconversation/asyncsend_v2");
            OapiMessageCorpconversationAsyncsendV2Request request = new OapiMessageCorpconversationAsyncsendV2Request();
            request.setAgentId(agentId);
            // The recipient list is passed as one string; toAllUser false limits delivery to it.
            request.setUseridList(userId);
            request.setToAllUser(false);

            OapiMessageCorpconversationAsyncsendV2Request.Msg msg = new OapiMessageCorpconversationAsyncsendV2Request.Msg();
            // Msg type image must match the image part set below, which carries the uploaded
            // mediaId.
            msg.setMsgtype("image");
            OapiMessageCorpconversationAsyncsendV2Request.Image image = new OapiMessageCorpconversationAsyncsendV2Request.Image();
            image.setMediaId(mediaId);
            msg.setImage(image);
            request.setMsg(msg);

            OapiMessageCorpconversationAsyncsendV2Response response = client.execute(request, accessToken);
            if (!response.isSuccess()) {
                throw new BizException(response.getErrmsg());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike sendMes, a failed response is reported by returning false rather than throwing; only
     * exceptions raised during the call surface as RuntimeException.
     */
    public boolean actionSenMes(String accessToken, String mediaId, String userId) {
        try {
            DingTalkClient client = new DefaultDingTalkClient(oapiUrl + "/topapi/message/corpconversation/asyncsend_v2");
            OapiMessageCorpconversationAsyncsendV2Request request = new OapiMessageCorpconversationAsyncsendV2Request();
            request.setAgentId(agentId);
            request.setUseridList(userId);
            request.setToAllUser(false);

            OapiMessageCorpconversationAsyncsendV2Request.Msg msg = new OapiMessageCorpconversationAsyncsendV2Request.Msg();
            // The action_card type pairs with the ActionCard set below, which holds a title, a
            // markdown body, a single link and a one-button list.
            msg.setMsgtype("action_card");

            OapiMessageCorpconversationAsyncsendV2Request.ActionCard actionCard = new OapiMessageCorpconversationAsyncsendV2Request.ActionCard();
            List<OapiMessageCorpconversationAsyncsendV2Request.BtnJsonList> btnJsonList = new ArrayList<>();
            OapiMessageCorpconversationAsyncsendV2Request.BtnJsonList btnJson = new OapiMessageCorpconversationAsyncsendV2Request.BtnJsonList();
            btnJson.setTitle("消息通知");
            btnJson.setActionUrl("https://img0.baidu.com/it/u=2684172837,4233049252&fm=253&app=138&f=JPEG?w=608&h=608");
            btnJsonList.add(btnJson);
            actionCard.setBtnJsonList(btnJsonList);
            actionCard.setBtnOrientation("1");
            actionCard.setTitle("媒体文件上传通知");
            actionCard.setMarkdown("### 有新文件上传~");
            actionCard.setSingleUrl("https://www.dingtalk.com");
            actionCard.setSingleTitle("文件上传");

            msg.setActionCard(actionCard);
            request.setMsg(msg);

            OapiMessageCorpconversationAsyncsendV2Response rsp = client.execute(request, accessToken);
            // Prints the raw response body to standard output before reporting success.
            System.out.println(rsp.getBody());
            return rsp.isSuccess();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
