/* Stand-in for the Kakao SDK's feed template (not served). */
package com.kakao.sdk.template.model;

import java.util.List;

public class FeedTemplate {
    public final Content content;
    public final Object social;
    public final List<Button> buttons;

    public FeedTemplate(Content content, Object social, List<Button> buttons) {
        this.content = content;
        this.social = social;
        this.buttons = buttons;
    }
}
