/*
 * Shares a link through the Kakao SDK's default feed template and opens the resulting intent.
 * sendFeedLink builds the template and hands it to LinkClient, which reports back through
 * onLinkResult using the context given at construction.
 */
package com.zenvotro.mtsplus.security;

import android.content.Context;

import com.kakao.sdk.link.LinkClient;
import com.kakao.sdk.link.model.LinkResult;
import com.kakao.sdk.template.model.Button;
import com.kakao.sdk.template.model.Content;
import com.kakao.sdk.template.model.FeedTemplate;
import com.kakao.sdk.template.model.Link;

import com.zenvotro.mtsplus.support.LogKt;

import java.util.Arrays;

import kotlin.jvm.functions.Function2;

public class KakaoFeedSender {

    private Context context;

    public KakaoFeedSender(Context context) {
        this.context = context;
    }

    /**
     * Runs as the SDK's completion callback and returns true in every case to fill the Boolean
     * result of the Function2 type. A non-null error only logs; the success branch needs a
     * non-null result.
     */
    private Boolean onLinkResult(LinkResult linkResult, Throwable error) {
        if (error != null) {
            LogKt.logWarn("카카오링크 보내기 실패\n" + error);
        } else if (linkResult != null) {
            LogKt.logInfo("카카오링크 보내기 성공 " + linkResult.getIntent());
            // The SDK returns an intent instead of launching it, so nothing is shown to the user
            // unless it is started here with the stored context.
            context.startActivity(linkResult.getIntent());

            // 카카오링크 보내기에 성공했지만 아래 경고 메시지가 존재할 경우 일부 컨텐츠가 정상 동작하지 않을 수 있습니다.
            LogKt.logErorr("Warning Msg: " + linkResult.getWarningMsg());
            LogKt.logErorr("Argument Msg: " + linkResult.getArgumentMsg());
        }
        return true;
    }

    public void sendFeedLink(String title, String description, String url) {
        // The single url serves as both link arguments, as the content's second argument and,
        // through the same link object, as the target of the one button.
        Link link = new Link(url, url);
        FeedTemplate params = new FeedTemplate(
                new Content(title,
                        url,
                        link,
                        description
                ),
                null,
                Arrays.asList(
                        new Button("자세히 보기", link)
                )
        );

        // The method reference adapts onLinkResult to the Kotlin function type that
        // defaultTemplate expects.
        Function2<LinkResult, Throwable, Boolean> callback = this::onLinkResult;

        // 기본 피드 템플릿으로 카카오링크 보내기
        LinkClient.getInstance().defaultTemplate(context, params, callback);

    }
}
