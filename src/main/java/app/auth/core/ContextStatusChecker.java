package app.auth.core;

import android.content.Context;

/**
 * 간편인증 호출 환경 점검용 클래스이다.
 */
public class ContextStatusChecker {

    /**
     * 생성자
     */
    public ContextStatusChecker(Context context) {
    }

    /**
     * 리셋
     */
    private void reset() {
    }



    /**
     * 점검 결과코드를 리턴한다. 현재는 항상 0을 리턴한다.
     */
    public int resolveCode(Context context) {
        return 0;

    }

    public void refresh() {
        //리셋
        reset();
    }

}
