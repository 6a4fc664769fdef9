/*
 * Stand-in for the Kakao SDK's link client (not served). defaultTemplate builds the share intent for
 * KakaoTalk from the feed template it is given and hands it to the callback, or an error when KakaoTalk
 * is not installed.
 */
package com.kakao.sdk.link;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.kakao.sdk.link.model.LinkResult;
import com.kakao.sdk.template.model.Button;
import com.kakao.sdk.template.model.FeedTemplate;

import java.util.Collections;

import kotlin.jvm.functions.Function2;

public class LinkClient {
    public static final String TALK_PACKAGE = "com.kakao.talk";
    private static final LinkClient instance = new LinkClient();

    public static LinkClient getInstance() {
        return instance;
    }

    public void defaultTemplate(Context context, FeedTemplate template, Function2<LinkResult, Throwable, ?> callback) {
        try {
            context.getPackageManager().getPackageInfo(TALK_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            callback.invoke(null, new IllegalStateException("KakaoTalk is not installed"));
            return;
        }
        // Builds the kakaolink URI locally from the content fields and button titles only,
        // dropping social and button links, unlike the Kakao SDK, which first validates the whole
        // template with Kakao's server.
        Uri.Builder uri = new Uri.Builder().scheme("kakaolink").authority("send")
                .appendQueryParameter("title", template.content.title)
                .appendQueryParameter("description", template.content.description)
                .appendQueryParameter("imageUrl", template.content.imageUrl)
                .appendQueryParameter("url", template.content.link.webUrl)
                .appendQueryParameter("mobileUrl", template.content.link.mobileWebUrl);
        for (Button button : template.buttons) {
            uri.appendQueryParameter("button", button.title);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build()).setPackage(TALK_PACKAGE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callback.invoke(new LinkResult(intent, Collections.<String, String>emptyMap(),
                Collections.<String, String>emptyMap()), null);
    }
}
